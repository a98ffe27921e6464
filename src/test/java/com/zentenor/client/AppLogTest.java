package com.zentenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AppLogTest {
    @Before
    public void empty() {
        AppLog.clear();
    }

    @Test
    public void foldsRunsIntoARepeatNoteOnceAnotherLineComes() {
        for (String line : new String[]{"a", " a ", "", null, "a", "b", "b"}) AppLog.append(line);
        assertEquals("a\n  (previous line repeated 2 more times)\nb\n", AppLog.history());
    }

    @Test
    public void keepsTheLast600Lines() {
        for (int i = 0; i < 601; i++) AppLog.append("line " + i);
        String history = AppLog.history();
        assertEquals(600, history.split("\n").length);
        assertTrue(history.startsWith("line 1\n"));
    }

    @Test
    public void clearForgetsLinesAndThePendingRepeat() {
        AppLog.append("a");
        AppLog.append("a");
        AppLog.clear();
        AppLog.append("a");
        AppLog.append("b");
        assertEquals("a\nb\n", AppLog.history());
    }

    @Test
    public void aThrowingListenerStopsNeitherTheOthersNorTheCaller() {
        List<String> heard = new ArrayList<>();
        AppLog.Listener thrower = line -> {
            throw new IllegalStateException();
        };
        AppLog.Listener listener = heard::add;
        AppLog.addListener(thrower);
        AppLog.addListener(listener);
        try {
            AppLog.append("x");
            AppLog.append("y");
        } finally {
            AppLog.removeListener(thrower);
            AppLog.removeListener(listener);
        }
        assertEquals(List.of("x", "y"), heard);
    }
}
