/*
 * Adapts an already opened tuntap4j TunDevice to TUNChannel. Construction switches the device
 * status on, and reads and writes pass straight through to the device. Close switches the status
 * off and drops the reference, after which every read or write throws SocketException.
 */
package org.zenrovel.cloud.network.tun;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;

import one.papachi.tuntap4j.TunDevice;

public class LinuxTUNChannel implements TUNChannel {
    private TunDevice device;

    protected LinuxTUNChannel(TunDevice device) throws IOException {
        this.device = device;
        device.setStatus(true);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        // Reading the field once into a local means a close on another thread, between the null
        // check and the call, cannot cause a NullPointerException.
        TunDevice device = this.device;
        if (device == null) {
            throw new SocketException("TUN session closed!");
        }
        return device.write(src);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        TunDevice device = this.device;
        if (device == null) {
            throw new SocketException("TUN session closed!");
        }
        return device.read(dst);
    }

    @Override
    public boolean isOpen() {
        if (device != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        if (device != null) {
            device.setStatus(false);
            device = null;
        }
    }
}
