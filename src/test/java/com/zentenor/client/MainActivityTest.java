package com.zentenor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import tech.valtetro.freeproxy.vpn.net.Packets;

/** The screen as a user drives it; the first test is the app's start here, with both stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowApplication app;

    @Before
    public void open() {
        Device.setUp("stubs");
        app = shadowOf(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void connectsCarriesARequestAndStops() throws Exception {
        type(R.id.server, "127.0.0.1");
        type(R.id.token, "secret");
        type(R.id.batch_max, "1000");
        activity.findViewById(R.id.connect).performClick();
        Intent connect = app.getNextStartedService();
        assertEquals(DragonService.ACTION_CONNECT, connect.getAction());
        assertEquals("secret", connect.getStringExtra(DragonService.EXTRA_TOKEN));
        assertEquals(1000, connect.getIntExtra(DragonService.EXTRA_BATCH_MAX, 0));
        assertEquals("auto", connect.getStringExtra(DragonService.EXTRA_WIRE));
        assertFalse(connect.hasExtra(DragonService.EXTRA_PORT));

        DragonService service = Device.start(connect);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CONNECTED", text(R.id.status));
        assertTrue(text(R.id.log), text(R.id.log).contains("Download batch: adaptive 1-256 records per request\n"));
        assertTrue(text(R.id.log).contains("VPN connected\n"));
        assertEquals(List.of("address 10.77.0.2/32", "route 0.0.0.0/0", "dns 1.1.1.1",
                "address fd77:6472:6167:6f6e::2/128", "route ::/0", "disallowed com.zentenor.client"),
                ShadowVpnBuilder.settings);

        Device.Tcp tcp = new Device.Tcp(Device.echo(), 65535);
        tcp.open();
        tcp.send(Packets.ACK | Packets.PSH, "ping".getBytes());
        assertArrayEquals("ping".getBytes(), tcp.read(4));

        activity.findViewById(R.id.stop).performClick();
        Intent stop = app.getNextStartedService();
        assertEquals(DragonService.ACTION_STOP, stop.getAction());
        service.onStartCommand(stop, 0, 2);
        Device.await(() -> !DragonService.isActive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DISCONNECTED", text(R.id.status));
        assertTrue(text(R.id.log).endsWith("Stopped\n"));
    }

    @Test
    public void asksForConsentAndNotificationsBeforeConnecting() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        activity.findViewById(R.id.connect).performClick();
        assertEquals("consent", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(app.getNextStartedService());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void showsNewLogLinesAndClearsThem() {
        AppLog.append("first line");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first line\n", text(R.id.log));
        activity.findViewById(R.id.clear).performClick();
        assertEquals("", text(R.id.log));
        assertEquals("", AppLog.history());
    }

    private void type(int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
