/*
 * Stand-in for the TUN device, which the JVM lacks: a Robolectric shadow of VpnService.Builder. It
 * records what the service sets, and establish() returns one end of a connected pair of loopback
 * UDP channels; the other end, network, is the network side. One datagram is one IP packet.
 */
package com.zentenor.client;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** What builders were given, as "address 10.77.0.2/32", "route ::/0", "dns 1.1.1.1", "disallowed PACKAGE". */
    public static final List<String> settings = new CopyOnWriteArrayList<>();
    /** The network side of the last TUN established. */
    public static volatile DatagramChannel network;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return record("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("dns " + address);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return record("disallowed " + packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        DatagramChannel tun = DatagramChannel.open().bind(loopback);
        DatagramChannel net = DatagramChannel.open().bind(loopback);
        tun.connect(net.getLocalAddress());
        net.connect(tun.getLocalAddress());
        network = net;
        Field fd = tun.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(tun)) {
            @Override
            public void close() throws IOException {
                // As on a device, closing the TUN ends a blocked read: a byte that is no packet wakes it.
                net.write(ByteBuffer.allocate(1));
                tun.close();
                super.close();
            }
        };
    }

    private VpnService.Builder record(String setting) {
        settings.add(setting);
        return builder;
    }
}
