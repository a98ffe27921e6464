package com.zentenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import tech.valtetro.freeproxy.vpn.net.Packets;
import tech.valtetro.freeproxy.vpn.net.SessionKey;

/** The device around the tests: the stand-ins set up as an installer would, and the apps behind the TUN. */
final class Device {
    static final InetAddress APP = new InetSocketAddress("10.77.0.2", 0).getAddress();
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static int nextPort = 40000;

    /** Points the service at the core in coreDir, gives VPN consent and empties the log. */
    static void setUp(String coreDir) {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File(coreDir).getAbsolutePath();
        ShadowVpnService.setPrepareResult(null);
        ShadowVpnBuilder.settings.clear();
        AppLog.clear();
    }

    static Intent connect(String server) {
        return new Intent(DragonService.ACTION_CONNECT).putExtra(DragonService.EXTRA_SERVER, server);
    }

    /** Starts DragonService with the intent, as the system does, and waits until it has connected or failed. */
    static DragonService start(Intent intent) throws Exception {
        DragonService service = Robolectric.buildService(DragonService.class, intent).create().startCommand(0, 1).get();
        await(() -> AppLog.history().contains("VPN connected") || !DragonService.isActive());
        return service;
    }

    static void stop(DragonService service) throws Exception {
        service.onStartCommand(new Intent(DragonService.ACTION_STOP), 0, 2);
        await(() -> !DragonService.isActive());
    }

    static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out; log:\n" + AppLog.history());
            Thread.sleep(20);
        }
    }

    /** Serves each connection to a new loopback port with the handler, and returns the port. */
    static int serve(Consumer<Socket> handler) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> handler.accept(s)).start();
                }
            } catch (Exception ignored) {
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    static int echo() throws Exception {
        return serve(s -> {
            try (s) {
                s.getInputStream().transferTo(s.getOutputStream());
            } catch (Exception ignored) {
            }
        });
    }

    static void send(byte[] packet) throws Exception {
        ShadowVpnBuilder.network.write(ByteBuffer.wrap(packet));
    }

    /** The engine's next packet, or null when none comes in time. */
    static byte[] receive(int millis) throws Exception {
        ShadowVpnBuilder.network.socket().setSoTimeout(millis);
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        try {
            ShadowVpnBuilder.network.socket().receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** True when the IPv4 header checksum and the TCP or UDP checksum hold. */
    static boolean checksumsHold(byte[] p) {
        return sum(p, 0, 20, 0) == 0xffff && sum(p, 20, p.length - 20, sum(p, 12, 8, p[9] + p.length - 20)) == 0xffff;
    }

    private static long sum(byte[] b, int off, int len, long s) {
        for (int i = 0; i < len; i++) s += (b[off + i] & 0xffL) << (i % 2 == 0 ? 8 : 0);
        while (s >> 16 != 0) s = (s & 0xffff) + (s >> 16);
        return s;
    }

    /** A TCP connection of an app behind the TUN to a loopback port; it acknowledges a whole window at a time. */
    static final class Tcp {
        final SessionKey key;
        final int window;
        int seq = 1000;
        int ack;
        boolean fin;

        Tcp(int port, int window) {
            key = new SessionKey(APP, nextPort++, LOOPBACK, port);
            this.window = window;
        }

        /** Sends SYN and returns the engine's answer, acknowledging a SYN-ACK. */
        byte[] open() throws Exception {
            send(Packets.SYN, new byte[0]);
            byte[] answer = receive(5000);
            assertNotNull("no answer to SYN", answer);
            if (answer[33] == (Packets.SYN | Packets.ACK)) {
                assertEquals(seq, ByteBuffer.wrap(answer).getInt(28));
                ack = ByteBuffer.wrap(answer).getInt(24) + 1;
                send(Packets.ACK, new byte[0]);
            }
            return answer;
        }

        void send(int flags, byte[] data) throws Exception {
            Device.send(Packets.INSTANCE.tcp(key, seq, ack, flags, window, data, 0, data.length));
            seq += data.length + ((flags & (Packets.SYN | Packets.FIN)) != 0 ? 1 : 0);
        }

        /** Reads up to n bytes or the engine's FIN, which must come in order and within the window. */
        byte[] read(int n) throws Exception {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            int acked = ack;
            while (got.size() < n && !fin) {
                byte[] p = receive(5000);
                assertNotNull("stalled after " + got.size() + " bytes", p);
                fin = (p[33] & Packets.FIN) != 0;
                if (p.length == 40 && !fin) continue;
                assertEquals(ack, ByteBuffer.wrap(p).getInt(24));
                got.write(p, 40, p.length - 40);
                ack += p.length - 40 + (fin ? 1 : 0);
                assertTrue("beyond the window", ack - acked <= window + (fin ? 1 : 0));
                if (ack - acked >= window || fin || got.size() >= n) {
                    send(Packets.ACK, new byte[0]);
                    acked = ack;
                }
            }
            return got.toByteArray();
        }
    }
}
