package org.zenrovel.cloud.network.tun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.zenrovel.cloud.network.tun.LinuxTUNNetworkDeviceTest.row;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

/**
 * The Windows device on the stand-ins in stubs/, in the test JVM's own network namespace.
 */
class WindowsTUNNetworkDeviceTest {

    /**
     * The stand-ins' LUID of an interface: its index, in the LUID's NetLuidIndex bits.
     */
    static long luid(String name) throws SocketException {
        return (long) NetworkInterface.getByName(name).getIndex() << 24;
    }

    @Test
    void deviceJobs() throws Exception {
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 11");
        TUNNetworkDevice device;
        try {
            device = TUNNetworkDevice.createDevice("wintest0", "Wintun");
        } finally {
            System.setProperty("os.name", os);
        }
        assertInstanceOf(WindowsTUNNetworkDevice.class, device);

        InetAddressRow kept = row("192.0.2.1", 24);
        InetAddressRow added = row("2001:db8::1", 64);
        device.setIPAddress(List.of(kept, row("198.51.100.1", 32)));
        device.setIPAddress(List.of(kept, added));
        assertEquals(Set.of(kept, added), Set.copyOf(device.getIPAddress()));

        // The smaller family MTU is reported. The link MTU stays 1500 at first, so only setting the
        // IPv6 MTU too brings it back; then the link MTU follows the IPv4 one.
        WindowsIPInterfaceManager.setInterfaceMtu(luid("wintest0"), 23, 1300);
        assertEquals(1300, device.getMTU());
        device.setMTU(1500);
        assertEquals(1500, device.getMTU());
        device.setMTU(1400);
        assertEquals(1400, NetworkInterface.getByName("wintest0").getMTU());

        InetAddress dns4 = InetAddress.getByName("192.0.2.53");
        InetAddress dns6 = InetAddress.getByName("2001:db8::53");
        InetAddress dns4b = InetAddress.getByName("198.51.100.53");
        device.setDNSAddress(List.of(dns4, dns6, dns4b));
        assertEquals(List.of(dns6, dns4, dns4b), device.getDNSAddress());

        TUNChannel channel = device.openSession();
        assertThrows(IllegalStateException.class, device::openSession);
        Ping.echo(channel, "192.0.2.2", "192.0.2.1");
        // A thread reading in a loop ends with SocketException when the device is closed under it.
        FutureTask<Void> reader = new FutureTask<>(() -> {
            while (true) {
                channel.read(ByteBuffer.allocate(65535));
            }
        });
        new Thread(reader).start();
        Thread.sleep(200);
        device.close();
        assertInstanceOf(SocketException.class, assertThrows(ExecutionException.class, reader::get).getCause());
        assertFalse(channel.isOpen());
        assertFalse(device.isOpen());
        device.close();
        assertThrows(SocketException.class, () -> channel.read(ByteBuffer.allocate(64)));
    }

    @Test
    void failedIpHelperCallRaisesItsCode() throws Exception {
        WintunDriver.WintunAdapterHandle adapter = WintunDriver.createAdapter("wintest1", "Wintun", null);
        try {
            long luid = WintunDriver.getAdapterLuid(adapter);
            InetAddress address = InetAddress.getByName("192.0.2.1");
            WindowsIPAddressManager.addIpAddressToAdapter(luid, address, 24);
            WindowsAPIException e = assertThrows(WindowsAPIException.class,
                    () -> WindowsIPAddressManager.addIpAddressToAdapter(luid, address, 24));
            // ERROR_OBJECT_ALREADY_EXISTS
            assertEquals(5010, e.getErrorCode());
        } finally {
            WintunDriver.closeAdapter(adapter);
        }
    }
}
