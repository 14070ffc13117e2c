package org.zenrovel.cloud.network.tun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/**
 * The Linux device and the two programs, in the test JVM's own network namespace.
 */
class LinuxTUNNetworkDeviceTest {

    static InetAddressRow row(String address, int prefix) throws IOException {
        return new InetAddressRow(InetAddress.getByName(address), prefix);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void deviceJobs() throws Exception {
        TUNNetworkDevice device = TUNNetworkDevice.createDevice("kltest0", "test");
        assertInstanceOf(LinuxTUNNetworkDevice.class, device);
        List<InetAddressRow> rows = List.of(row("192.0.2.1", 24), row("2001:db8::1", 64));
        device.setIPAddress(rows);
        assertTrue(device.getIPAddress().containsAll(rows));
        device.setMTU(1400);
        assertEquals(1400, device.getMTU());
        List<InetAddress> dns = List.of(InetAddress.getByName("2001:db8::53"), InetAddress.getByName("192.0.2.53"));
        device.setDNSAddress(dns);
        assertEquals(dns, device.getDNSAddress());

        TUNChannel channel = device.openSession();
        assertTrue(NetworkInterface.getByName("kltest0").isUp());
        Ping.echo(channel, "192.0.2.2", "192.0.2.1");
        device.close();
        assertFalse(channel.isOpen());
        assertFalse(device.isOpen());
        device.close();
        assertNull(NetworkInterface.getByName("kltest0"));
    }

    @Test
    void failedCommandsThrow() throws Exception {
        TUNNetworkDevice device = TUNNetworkDevice.createDevice("kltest1", "test");
        device.setIPAddress(List.of(row("192.0.2.1", 24)));
        assertThrows(SocketException.class, () -> device.setIPAddress(List.of(row("192.0.2.1", 24))));
        device.close();
        assertThrows(SocketException.class, device::getDNSAddress);
    }

    @Test
    void appBringsUpKlalb0() throws Exception {
        Thread app = new Thread(() -> {
            try {
                App.main(new String[0]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        app.setDaemon(true);
        app.start();
        await(() -> {
            try {
                NetworkInterface klalb0 = NetworkInterface.getByName("klalb0");
                return klalb0 != null && klalb0.isUp() && klalb0.getInterfaceAddresses().stream()
                        .anyMatch(ia -> ia.getAddress().getHostAddress().equals("10.0.0.0") && ia.getNetworkPrefixLength() == 8);
            } catch (SocketException e) {
                throw new UncheckedIOException(e);
            }
        });
        assertTrue(app.isAlive());
    }

    @Test
    void testTUNProgram() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            TestTUN.main(new String[0]);
            assertTrue(out.toString().startsWith("[/2486:1:0:0:0:0:0:8888, /8.8.8.8]"), out.toString());
            NetworkInterface klalb1 = NetworkInterface.getByName("klalb1");
            assertEquals(9000, klalb1.getMTU());
            assertTrue(klalb1.getInterfaceAddresses().stream()
                    .map(ia -> new InetAddressRow(ia.getAddress(), ia.getNetworkPrefixLength())).toList()
                    .containsAll(List.of(row("2486::1111", 120), row("3.3.3.3", 32))));
            // Once klalb1 is up, the kernel sends IPv6 router solicitations and MLD reports out of it.
            await(() -> out.toString().contains("readtime:"));
        } finally {
            System.setOut(stdout);
        }
    }
}
