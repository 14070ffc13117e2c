package org.zenrovel.cloud.network.tun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zenrovel.cloud.network.tun.LinuxTUNNetworkDeviceTest.await;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.foreign.Arena;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * WintunDriver's calls and its example on the stand-ins in stubs/.
 */
class WintunDriverTest {

    @Test
    void adapterLifecycle() {
        assertTrue(WintunDriver.getRunningDriverVersion() > 0);
        WintunDriver.setLogger(WintunDriver.createLoggerCallback((level, time, message) -> { }, Arena.ofAuto()));
        WintunDriver.WintunAdapterHandle adapter = WintunDriver.createAdapter("wdtest0", "Wintun", null);
        WintunDriver.WintunAdapterHandle opened = WintunDriver.openAdapter("wdtest0");
        assertEquals(WintunDriver.getAdapterLuid(adapter), WintunDriver.getAdapterLuid(opened));
        WintunDriver.closeAdapter(opened);
        WintunDriver.closeAdapter(adapter);
        RuntimeException e = assertThrows(RuntimeException.class, () -> WintunDriver.openAdapter("wdtest0"));
        assertInstanceOf(WindowsAPIException.class, e.getCause());
        assertTrue(WintunDriver.deleteDriver());
    }

    @Test
    void sizesAreChecked() {
        WintunDriver.WintunAdapterHandle adapter = WintunDriver.createAdapter("wdtest1", "Wintun", null);
        try {
            for (int capacity : new int[] {WintunDriver.WINTUN_MIN_RING_CAPACITY / 2,
                    WintunDriver.WINTUN_MAX_RING_CAPACITY * 2, WintunDriver.WINTUN_MIN_RING_CAPACITY + 1}) {
                RuntimeException e = assertThrows(RuntimeException.class, () -> WintunDriver.startSession(adapter, capacity));
                assertInstanceOf(IllegalArgumentException.class, e.getCause());
            }
            WintunDriver.WintunSessionHandle session = WintunDriver.startSession(adapter, WintunDriver.WINTUN_MAX_RING_CAPACITY);
            RuntimeException e = assertThrows(RuntimeException.class,
                    () -> WintunDriver.allocateSendPacket(session, WintunDriver.WINTUN_MAX_IP_PACKET_SIZE + 1));
            assertInstanceOf(IllegalArgumentException.class, e.getCause());
            assertEquals(WintunDriver.WINTUN_MAX_IP_PACKET_SIZE,
                    WintunDriver.allocateSendPacket(session, WintunDriver.WINTUN_MAX_IP_PACKET_SIZE).size());
            WintunDriver.endSession(session);
        } finally {
            WintunDriver.closeAdapter(adapter);
        }
    }

    /**
     * Packets that MyWintun received, from the "Inter-face" table of /proc/net/dev.
     */
    private static long receivedPackets() {
        try {
            return Files.readAllLines(Path.of("/proc/net/dev")).stream().map(String::trim)
                    .filter(line -> line.startsWith("MyWintun:")).mapToLong(line -> Long.parseLong(line.split("[:\\s]+")[2]))
                    .findFirst().orElse(0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void exampleEchoesPackets() throws Exception {
        Process example = TUNNetworkDeviceTest.java("-Djava.library.path=target/native", WintunDriver.class.getName());
        try (BufferedReader out = example.inputReader()) {
            // Once the session is up, the kernel sends IPv6 router solicitations and MLD reports out
            // of MyWintun; the example writes each one back.
            String guid = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                String line;
                String guidLine = null;
                while ((line = out.readLine()) != null && !line.startsWith("Received packet size:")) {
                    guidLine = line.startsWith("Adapter GUID:") ? line : guidLine;
                }
                assertNotNull(line);
                return guidLine;
            });
            assertTrue(guid.matches("Adapter GUID: \\{[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}}"), guid);
            await(() -> receivedPackets() > 0);
        } finally {
            example.destroyForcibly().waitFor();
        }
    }
}
