package org.zenrovel.cloud.network.tun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.foreign.MemorySegment;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Waits on a Wintun session's read-wait event, on the stand-ins in stubs/.
 */
class WindowsWaitHandleTest {

    @Test
    void waitsOnReadWaitEvent() throws Exception {
        WintunDriver.WintunAdapterHandle adapter = WintunDriver.createAdapter("waittest0", "Wintun", null);
        // Without IPv6 the kernel sends nothing out of the interface by itself.
        Files.writeString(Path.of("/proc/sys/net/ipv6/conf/waittest0/disable_ipv6"), "1");
        WintunDriver.WintunSessionHandle session = WintunDriver.startSession(adapter, WintunDriver.WINTUN_MIN_RING_CAPACITY);
        try {
            MemorySegment event = WintunDriver.getReadWaitEvent(session);
            assertEquals(WindowsWaitHandle.WAIT_TIMEOUT, WindowsWaitHandle.waitForSingleObjectNoWait(event));
            assertEquals(WindowsWaitHandle.WAIT_TIMEOUT, WindowsWaitHandle.waitForSingleObject(event, Duration.ofMillis(20)));
            assertFalse(WindowsWaitHandle.waitWithRetry(event, 2, 10));

            WindowsIPAddressManager.addIpAddressToAdapter(WintunDriver.getAdapterLuid(adapter), InetAddress.getByName("192.0.2.1"), 24);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(new byte[8], 8, InetAddress.getByName("192.0.2.2"), 9));
            }
            assertEquals(WindowsWaitHandle.WAIT_OBJECT_0, WindowsWaitHandle.waitForSingleObject(event, 5000));
            assertEquals(WindowsWaitHandle.WAIT_OBJECT_0, WindowsWaitHandle.waitForSingleObject(event, (Duration) null));
            assertEquals(WindowsWaitHandle.WAIT_OBJECT_0, WindowsWaitHandle.waitForSingleObjectInfinite(event));
            assertTrue(WindowsWaitHandle.waitWithRetry(event, 2, 10));
        } finally {
            WintunDriver.endSession(session);
            WintunDriver.closeAdapter(adapter);
        }
    }

    @Test
    void classifiesAndDescribesResults() {
        assertTrue(WindowsWaitHandle.isWaitSuccess(0));
        assertTrue(WindowsWaitHandle.isWaitTimeout(258));
        assertTrue(WindowsWaitHandle.isWaitFailed(0xFFFFFFFFL));
        assertFalse(WindowsWaitHandle.isWaitSuccess(258));
        assertEquals("Event signaled (WAIT_OBJECT_0)", WindowsWaitHandle.getWaitResultDescription(0));
        assertEquals("Timeout (WAIT_TIMEOUT)", WindowsWaitHandle.getWaitResultDescription(258));
        assertEquals("Failed (WAIT_FAILED)", WindowsWaitHandle.getWaitResultDescription(0xFFFFFFFFL));
        assertEquals("Unknown result: 0x00000080", WindowsWaitHandle.getWaitResultDescription(0x80));
    }
}
