package org.zenrovel.cloud.network.tun;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;

/**
 * An IPv4 ICMP echo through a TUN channel: a request from a peer to the interface's own address,
 * then the kernel's reply read back.
 */
final class Ping {

    static void echo(TUNChannel channel, String peer, String own) throws IOException {
        byte[] src = InetAddress.getByName(peer).getAddress();
        byte[] dst = InetAddress.getByName(own).getAddress();
        ByteBuffer request = ByteBuffer.allocate(28);
        request.put((byte) 0x45).put((byte) 0).putShort((short) 28).putInt(0).put((byte) 64).put((byte) 1)
                .putShort((short) 0).put(src).put(dst);
        request.putShort(10, checksum(request.array(), 0, 20));
        request.put((byte) 8).put((byte) 0).putShort((short) 0).putInt(0x12340001);
        request.putShort(22, checksum(request.array(), 20, 8));
        channel.write(request.flip());
        ByteBuffer reply = ByteBuffer.allocate(65535);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            // Other packets, such as the kernel's IPv6 router solicitations, are passed over.
            do {
                channel.read(reply.clear());
            } while (reply.get(0) != 0x45 || reply.get(9) != 1 || reply.get(20) != 0
                    || !Arrays.equals(reply.array(), 12, 16, dst, 0, 4) || !Arrays.equals(reply.array(), 16, 20, src, 0, 4));
        });
    }

    private static short checksum(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i += 2) {
            sum += (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF;
        }
        sum = (sum & 0xFFFF) + (sum >> 16);
        return (short) ~(sum + (sum >> 16));
    }
}
