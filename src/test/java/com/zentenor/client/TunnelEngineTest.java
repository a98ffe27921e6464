package com.zentenor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;

import tech.valtetro.freeproxy.vpn.net.Packets;
import tech.valtetro.freeproxy.vpn.net.SessionKey;

/** The engine as DragonService runs it: the app's traffic through the TUN stand-in and the core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TunnelEngineTest {
    private DragonService service;

    @Before
    public void connect() throws Exception {
        Device.setUp("stubs");
        service = Device.start(Device.connect("127.0.0.1"));
        assertTrue(AppLog.history(), DragonService.isActive());
    }

    @After
    public void stop() throws Exception {
        Device.stop(service);
    }

    @Test
    public void carriesSeveralConnectionsBothWaysAndClosesThem() throws Exception {
        int echo = Device.echo();
        Device.Tcp first = new Device.Tcp(echo, 65535);
        Device.Tcp second = new Device.Tcp(echo, 65535);
        assertTrue(Device.checksumsHold(first.open()));
        // Index 33 is the TCP flags byte, 20 bytes of IPv4 header plus offset 13, so the reply
        // must be exactly SYN|ACK.
        assertEquals(Packets.SYN | Packets.ACK, second.open()[33]);
        for (Device.Tcp tcp : new Device.Tcp[]{first, second}) {
            byte[] data = ("hello from " + tcp.key.getSrcPort()).getBytes();
            tcp.send(Packets.ACK | Packets.PSH, data);
            assertArrayEquals(data, tcp.read(data.length));
        }
        for (Device.Tcp tcp : new Device.Tcp[]{first, second}) {
            tcp.send(Packets.FIN | Packets.ACK, new byte[0]);
            // After our FIN, the read must return no further bytes and the connection must have
            // seen the FIN sent back.
            assertEquals(0, tcp.read(Integer.MAX_VALUE).length);
            assertTrue(tcp.fin);
        }
    }

    @Test
    public void downloadsMoreThanTheWindowWholeAndInOrder() throws Exception {
        byte[] file = new byte[200_000];
        // Adding i/251 shifts the 31-step pattern every 251 bytes, so data delivered at the wrong
        // offset no longer matches.
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 31 + i / 251);
        int server = Device.serve(s -> {
            try (s) {
                s.getOutputStream().write(file);
            } catch (Exception ignored) {
            }
        });
        // A 4000-byte window against 200,000 bytes forces at least 50 window refills.
        Device.Tcp tcp = new Device.Tcp(server, 4000);
        tcp.open();
        assertArrayEquals(file, tcp.read(Integer.MAX_VALUE));
        assertTrue(tcp.fin);
    }

    @Test
    public void refusedDestinationGetsResetAndOnlyTheCoreFailureIsLogged() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            // The socket closes before use, leaving a port that nothing listens on.
            closed = s.getLocalPort();
        }
        byte[] answer = new Device.Tcp(closed, 65535).open();
        // Masking tests only the RST bit, so RST|ACK passes too.
        assertEquals(Packets.RST, answer[33] & Packets.RST);
        Device.await(() -> AppLog.history().contains("failed"));
        assertFalse(AppLog.history().contains("listening on"));
    }

    @Test
    public void answersDnsThroughTheProxyAndDropsIpv6() throws Exception {
        byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        try (ServerSocket dns = new ServerSocket(53, 1, Device.LOOPBACK)) {
            new Thread(() -> {
                // DNS over TCP: the length, then the message, answered with its QR bit set.
                try (Socket s = dns.accept()) {
                    // 14 bytes: the 2-byte length prefix and the 12-byte header.
                    byte[] message = s.getInputStream().readNBytes(2 + query.length);
                    // Byte 4 is flags byte 2 of the message, after the prefix; its top bit is QR.
                    message[4] |= (byte) 0x80;
                    s.getOutputStream().write(message);
                } catch (Exception ignored) {
                }
            }).start();
            SessionKey key = new SessionKey(Device.APP, 5353, Device.LOOPBACK, 53);
            byte[] packet = Packets.INSTANCE.udp(key, query);
            // The same query over IPv6 gets no answer.
            packet[0] = 0x65;
            Device.send(packet);
            assertNull(Device.receive(1000));
            // 0x45 restores version 4 with a 20-byte header.
            packet[0] = 0x45;
            Device.send(packet);
            // The query gets the same QR bit, so it equals the expected reply.
            query[2] |= (byte) 0x80;
            // The reply runs back from port 53 to 5353, hence the reversed key.
            assertArrayEquals(Packets.INSTANCE.udp(key.reversed(), query), Device.receive(5000));
        }
    }
}
