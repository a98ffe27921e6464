package com.zentenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class DragonServiceTest {
    @Test
    public void failedConnectsEndDisconnectedWithNothingRunning() throws Exception {
        Path empty = Files.createTempDirectory("core");
        Path early = Files.createTempDirectory("core");
        File core = early.resolve("libdragontcp_client.so").toFile();
        Files.writeString(core.toPath(), "#!/bin/sh\nexit 3\n");
        assertTrue(core.setExecutable(true));
        String[][] cases = {
                {"stubs", " ", "CONNECT failed: Server is required"},
                {empty.toString(), "127.0.0.1", "CONNECT failed: Embedded ZenteNor core is missing"},
                {early.toString(), "127.0.0.1", "CONNECT failed: ZenteNor core exited before proxy startup"}};
        for (String[] c : cases) {
            Device.setUp(c[0]);
            Device.start(Device.connect(c[1]));
            assertEquals("DISCONNECTED", DragonService.currentStatus());
            assertTrue(AppLog.history(), AppLog.history().contains(c[2] + "\nFailed\n"));
            assertNothingRuns();
        }
    }

    @Test
    public void stopEndsEngineTunAndCoreAfterASecondConnectRepublished() throws Exception {
        Device.setUp("stubs");
        DragonService service = Device.start(Device.connect("127.0.0.1"));
        service.onStartCommand(Device.connect("127.0.0.1"), 0, 2);
        assertEquals("CONNECTED", DragonService.currentStatus());
        assertEquals(1, ProcessHandle.current().children().count());
        Device.stop(service);
        assertTrue(AppLog.history().endsWith("Stopped\n"));
        assertEquals("DISCONNECTED", DragonService.currentStatus());
        assertNothingRuns();
    }

    @Test
    public void revokingTheVpnTearsDown() throws Exception {
        Device.setUp("stubs");
        DragonService service = Device.start(Device.connect("127.0.0.1"));
        service.onRevoke();
        assertTrue(AppLog.history().endsWith("VPN permission revoked\n"));
        assertFalse(DragonService.isActive());
        assertNothingRuns();
    }

    @Test
    public void coreDeathWhileConnectedTearsDown() throws Exception {
        Device.setUp("stubs");
        Device.start(Device.connect("127.0.0.1"));
        ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
        Device.await(() -> !DragonService.isActive());
        assertTrue(AppLog.history(), AppLog.history().endsWith("ZenteNor core exited: 137\nCore stopped\n"));
    }

    private static void assertNothingRuns() {
        assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8080).close());
    }
}
