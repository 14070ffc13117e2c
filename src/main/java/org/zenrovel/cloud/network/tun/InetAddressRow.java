package org.zenrovel.cloud.network.tun;

import java.net.InetAddress;
import java.util.Objects;

/**
 * An interface address with its prefix length. Two rows with the same address and prefix are
 * equal, so lists of rows can be compared with contains and remove.
 */
public class InetAddressRow {
    private final InetAddress address;
    private final int perfix;

    public InetAddressRow(InetAddress address, int perfix) {
        this.address = address;
        this.perfix = perfix;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPerfix() {
        return perfix;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof InetAddressRow row && perfix == row.perfix && address.equals(row.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(address, perfix);
    }
}
