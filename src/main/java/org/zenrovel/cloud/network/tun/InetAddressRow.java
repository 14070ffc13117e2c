package org.zenrovel.cloud.network.tun;

import java.net.InetAddress;
import java.util.Objects;

/**
 * An interface address with its prefix length. Two rows with the same address and prefix are
 * equal, so lists of rows can be compared with contains and remove.
 */
public class InetAddressRow {
    private final InetAddress address;
    private final int prefix;

    public InetAddressRow(InetAddress address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPrefix() {
        return prefix;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof InetAddressRow row && prefix == row.prefix && address.equals(row.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, prefix);
    }
}
