package org.zenrovel.cloud.network.tun;

import java.io.IOException;
import java.lang.foreign.MemorySegment;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class WindowsTUNChannel implements TUNChannel {
    private WintunDriver.WintunSessionHandle session;
    private MemorySegment waitevent;

    protected WindowsTUNChannel(WintunDriver.WintunSessionHandle session) {
        this.session = session;
        // The wait event is fetched once here; read waits on it between polls.
        waitevent = WintunDriver.getReadWaitEvent(session);
    }

    @Override
    public synchronized int write(ByteBuffer src) throws IOException {
        if (session == null) {
            throw new SocketException("TUN session closed!");
        }

        // The return value is always src's remaining byte count, whether or not a packet was
        // allocated and sent.
        int rem = src.remaining();
        WintunDriver.SendPacket sendPacket = WintunDriver.allocateSendPacket(session, rem);
        if (sendPacket != null) {
            sendPacket.data().asByteBuffer().put(src);
            sendPacket.send();
        }
        return rem;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        while (true) {
            if (session == null) {
                throw new SocketException("TUN session closed!");
            }
            // The 10 ms timeout lets the loop notice a closed session. The wait result is ignored;
            // receivePacket decides.
            WindowsWaitHandle.waitForSingleObject(waitevent, 10);

            // close ends the session only under this lock, so a session seen here stays alive
            // until its packet is released; one closed during the wait ends the loop above.
            synchronized (this) {
                if (session == null) {
                    continue;
                }
                WintunDriver.Packet packet = WintunDriver.receivePacket(session);
                if (packet != null) {
                    ByteBuffer bytebuf = packet.data().asByteBuffer();
                    // put throws BufferOverflowException when the packet exceeds dst's space, so
                    // dst must be able to hold a whole packet; the packet is released either way.
                    int rem = Math.min(bytebuf.remaining(), dst.remaining());

                    try {
                        dst.put(bytebuf);
                    } finally {
                        packet.release();
                    }
                    return rem;
                } 
            }
        }
    }

    @Override
    public boolean isOpen() {
        if (session != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        WintunDriver.WintunSessionHandle wsh = session;
        // session is cleared before ending, so a read looping in another thread throws on its next
        // pass; the lock keeps the end from falling inside a read's or write's use of it.
        session = null;
        WintunDriver.endSession(wsh);

    }
}
