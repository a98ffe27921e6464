/*
 * Keeps a bounded, process-wide buffer of log lines and pushes each stored line to registered
 * listeners. append is the only writer: under the deque's lock it collapses runs of identical
 * lines into a single count note. history copies the buffer out under that same lock, and clear
 * resets both the buffer and the repeat tracking.
 */
package com.zentenor.client;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArrayList;

/** Thread-safe in-memory app log shared between the VPN service and the UI. Bounded; lines collapse-repeat-aware. */
public final class AppLog {
    private static final int MAX_LINES = 600;
    private static final ArrayDeque<String> lines = new ArrayDeque<>();
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static String lastLine;
    private static int repeatCount;

    public interface Listener { void onLine(String line); }

    private AppLog() {}

    /**
     * A repeat count is written out only when a different line arrives, so a trailing run stays
     * hidden. For example, "a","a","a","b" stores "a", then "(previous line repeated 2 more
     * times)", then "b".
     */
    public static void append(String message) {
        if (message == null) return;
        String line = message.trim();
        if (line.isEmpty()) return;
        synchronized (lines) {
            if (line.equals(lastLine)) {
                repeatCount++;
                return;
            }
            if (repeatCount > 0) {
                String note = "  (previous line repeated " + repeatCount + " more times)";
                repeatCount = 0;
                push(note);
                notifyListeners(note);
            }
            lastLine = line;
            push(line);
            // The new line, like the repeat note above, is sent while the lock is held, so
            // listeners get lines in buffer order.
            notifyListeners(line);
        }
    }

    private static void push(String line) {
        while (lines.size() >= MAX_LINES) lines.removeFirst();
        lines.addLast(line);
    }

    private static void notifyListeners(String line) {
        for (Listener l : listeners) {
            // Exceptions are swallowed so one failing listener cannot stop the others or fail the
            // caller.
            try { l.onLine(line); } catch (Throwable ignored) {}
        }
    }

    public static String history() {
        StringBuilder sb = new StringBuilder();
        synchronized (lines) {
            for (String line : lines) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    public static void clear() {
        synchronized (lines) {
            lines.clear();
            // Forgetting lastLine means the next line is never counted as a repeat. Any pending
            // repeat count is discarded without a note.
            lastLine = null;
            repeatCount = 0;
        }
    }

    public static void addListener(Listener l) { listeners.addIfAbsent(l); }
    public static void removeListener(Listener l) { listeners.remove(l); }
}
