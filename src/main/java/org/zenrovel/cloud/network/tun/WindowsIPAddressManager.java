package org.zenrovel.cloud.network.tun;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unicast IP addresses (MIB_UNICASTIPADDRESS_ROW) through the IP Helper API.
 */
public class WindowsIPAddressManager {
    // MIB_UNICASTIPADDRESS_ROW as on 64-bit Windows: 80 bytes, aligned to 8. It starts with a
    // SOCKADDR_INET, whose family is at 0, an IPv4 address at 4 and an IPv6 address at 8.
    private static final long ROW_SIZE = 80;
    private static final long FAMILY = 0;
    private static final long IPV4_ADDRESS = 4;
    private static final long IPV6_ADDRESS = 8;
    private static final long INTERFACE_LUID = 32;
    private static final long ON_LINK_PREFIX_LENGTH = 60;
    // MIB_UNICASTIPADDRESS_TABLE: NumEntries, then the rows from offset 8.
    private static final long TABLE_ROWS = 8;

    // NETIO_STATUS GetUnicastIpAddressTable(ADDRESS_FAMILY Family, PMIB_UNICASTIPADDRESS_TABLE *Table);
    private static final MethodHandle GET_UNICAST_IP_ADDRESS_TABLE = WindowsIpHelper.find(
            "GetUnicastIpAddressTable",
            FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_SHORT, ValueLayout.ADDRESS));
    // VOID FreeMibTable(PVOID Memory);
    private static final MethodHandle FREE_MIB_TABLE = WindowsIpHelper.find(
            "FreeMibTable", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
    // NETIO_STATUS DeleteUnicastIpAddressEntry(const MIB_UNICASTIPADDRESS_ROW *Row);
    private static final MethodHandle DELETE_UNICAST_IP_ADDRESS_ENTRY = WindowsIpHelper.find(
            "DeleteUnicastIpAddressEntry", FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
    // VOID InitializeUnicastIpAddressEntry(PMIB_UNICASTIPADDRESS_ROW Row);
    private static final MethodHandle INITIALIZE_UNICAST_IP_ADDRESS_ENTRY = WindowsIpHelper.find(
            "InitializeUnicastIpAddressEntry", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
    // NETIO_STATUS CreateUnicastIpAddressEntry(const MIB_UNICASTIPADDRESS_ROW *Row);
    private static final MethodHandle CREATE_UNICAST_IP_ADDRESS_ENTRY = WindowsIpHelper.find(
            "CreateUnicastIpAddressEntry", FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));

    public enum AddressFamily {
        AF_UNSPEC(0), AF_INET(2), AF_INET6(23);

        private final short value;

        AddressFamily(int value) {
            this.value = (short) value;
        }
    }

    /**
     * A copy of one MIB_UNICASTIPADDRESS_ROW.
     */
    public static class UnicastIPAddressRow {
        private final MemorySegment row;

        UnicastIPAddressRow(MemorySegment row) {
            this.row = row;
        }

        public long getInterfaceLuid() {
            return row.get(ValueLayout.JAVA_LONG, INTERFACE_LUID);
        }

        public InetAddress getAddress() throws UnknownHostException {
            if (row.get(ValueLayout.JAVA_SHORT, FAMILY) == AddressFamily.AF_INET.value) {
                return InetAddress.getByAddress(row.asSlice(IPV4_ADDRESS, 4).toArray(ValueLayout.JAVA_BYTE));
            }
            return InetAddress.getByAddress(row.asSlice(IPV6_ADDRESS, 16).toArray(ValueLayout.JAVA_BYTE));
        }

        public int getOnLinkPrefixLength() {
            return Byte.toUnsignedInt(row.get(ValueLayout.JAVA_BYTE, ON_LINK_PREFIX_LENGTH));
        }
    }

    /**
     * The machine's unicast addresses of one family, or of both with AF_UNSPEC.
     */
    public static List<UnicastIPAddressRow> getUnicastIpAddressTable(AddressFamily family) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment tablePtr = arena.allocate(ValueLayout.ADDRESS);
            WindowsIpHelper.call(GET_UNICAST_IP_ADDRESS_TABLE, "GetUnicastIpAddressTable", family.value, tablePtr);
            MemorySegment table = tablePtr.get(ValueLayout.ADDRESS, 0);
            int count = table.reinterpret(TABLE_ROWS).get(ValueLayout.JAVA_INT, 0);
            table = table.reinterpret(TABLE_ROWS + count * ROW_SIZE);
            List<UnicastIPAddressRow> rows = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Each row is copied out, since the table is freed below.
                rows.add(new UnicastIPAddressRow(Arena.ofAuto().allocate(ROW_SIZE, 8)
                        .copyFrom(table.asSlice(TABLE_ROWS + i * ROW_SIZE, ROW_SIZE))));
            }
            WindowsIpHelper.call(FREE_MIB_TABLE, "FreeMibTable", table);
            return rows;
        }
    }

    public static void deleteUnicastIpAddressEntry(UnicastIPAddressRow row) {
        WindowsIpHelper.call(DELETE_UNICAST_IP_ADDRESS_ENTRY, "DeleteUnicastIpAddressEntry", row.row);
    }

    public static void addIpAddressToAdapter(long luid, InetAddress address, int prefixLength) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment row = arena.allocate(ROW_SIZE, 8);
            WindowsIpHelper.call(INITIALIZE_UNICAST_IP_ADDRESS_ENTRY, "InitializeUnicastIpAddressEntry", row);
            byte[] bytes = address.getAddress();
            boolean ipv4 = bytes.length == 4;
            row.set(ValueLayout.JAVA_SHORT, FAMILY, (ipv4 ? AddressFamily.AF_INET : AddressFamily.AF_INET6).value);
            row.asSlice(ipv4 ? IPV4_ADDRESS : IPV6_ADDRESS, bytes.length).copyFrom(MemorySegment.ofArray(bytes));
            row.set(ValueLayout.JAVA_LONG, INTERFACE_LUID, luid);
            row.set(ValueLayout.JAVA_BYTE, ON_LINK_PREFIX_LENGTH, (byte) prefixLength);
            WindowsIpHelper.call(CREATE_UNICAST_IP_ADDRESS_ENTRY, "CreateUnicastIpAddressEntry", row);
        }
    }
}
