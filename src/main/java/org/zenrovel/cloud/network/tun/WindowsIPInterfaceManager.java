package org.zenrovel.cloud.network.tun;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Per-family IP interface settings (MIB_IPINTERFACE_ROW) through the IP Helper API.
 */
public class WindowsIPInterfaceManager {
    // MIB_IPINTERFACE_ROW as on 64-bit Windows: 168 bytes, aligned to 8.
    private static final long ROW_SIZE = 168;
    private static final long FAMILY = 0;
    private static final long INTERFACE_LUID = 8;
    private static final long SITE_PREFIX_LENGTH = 144;
    private static final long NL_MTU = 152;
    private static final int AF_INET = 2;

    // VOID InitializeIpInterfaceEntry(PMIB_IPINTERFACE_ROW Row);
    private static final MethodHandle INITIALIZE_IP_INTERFACE_ENTRY = WindowsIpHelper.find(
            "InitializeIpInterfaceEntry", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
    // NETIO_STATUS GetIpInterfaceEntry(PMIB_IPINTERFACE_ROW Row);
    private static final MethodHandle GET_IP_INTERFACE_ENTRY = WindowsIpHelper.find(
            "GetIpInterfaceEntry", FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
    // NETIO_STATUS SetIpInterfaceEntry(PMIB_IPINTERFACE_ROW Row);
    private static final MethodHandle SET_IP_INTERFACE_ENTRY = WindowsIpHelper.find(
            "SetIpInterfaceEntry", FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));

    public static class MibIpInterfaceRow {
        private final MemorySegment row;

        MibIpInterfaceRow(MemorySegment row) {
            this.row = row;
        }

        public int getNlMtu() {
            return row.get(ValueLayout.JAVA_INT, NL_MTU);
        }
    }

    /**
     * Reads the interface's row for one address family (2 = IPv4, 23 = IPv6).
     */
    public static MibIpInterfaceRow getInterfaceInfo(long luid, int family) {
        MemorySegment row = Arena.ofAuto().allocate(ROW_SIZE, 8);
        WindowsIpHelper.call(INITIALIZE_IP_INTERFACE_ENTRY, "InitializeIpInterfaceEntry", row);
        row.set(ValueLayout.JAVA_SHORT, FAMILY, (short) family);
        row.set(ValueLayout.JAVA_LONG, INTERFACE_LUID, luid);
        WindowsIpHelper.call(GET_IP_INTERFACE_ENTRY, "GetIpInterfaceEntry", row);
        return new MibIpInterfaceRow(row);
    }

    public static void setInterfaceMtu(long luid, int family, int mtu) {
        MemorySegment row = getInterfaceInfo(luid, family).row;
        row.set(ValueLayout.JAVA_INT, NL_MTU, mtu);
        if (family == AF_INET) {
            // SetIpInterfaceEntry refuses an IPv4 row whose SitePrefixLength is not 0.
            row.set(ValueLayout.JAVA_INT, SITE_PREFIX_LENGTH, 0);
        }
        WindowsIpHelper.call(SET_IP_INTERFACE_ENTRY, "SetIpInterfaceEntry", row);
    }
}
