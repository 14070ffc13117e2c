package org.zenrovel.cloud.network.tun;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-interface DNS settings (DNS_INTERFACE_SETTINGS) through the IP Helper API.
 */
public class WindowsDNSManager {
    // DNS_INTERFACE_SETTINGS as on 64-bit Windows: 64 bytes, aligned to 8.
    private static final long SETTINGS_SIZE = 64;
    private static final long VERSION = 0;
    private static final long FLAGS = 8;
    private static final long NAME_SERVER = 24;

    // DWORD SetInterfaceDnsSettings(GUID Interface, const DNS_INTERFACE_SETTINGS *Settings);
    private static final MethodHandle SET_INTERFACE_DNS_SETTINGS = WindowsIpHelper.find(
            "SetInterfaceDnsSettings",
            FunctionDescriptor.of(ValueLayout.JAVA_INT, WindowsInterfaceConverter.GUID.LAYOUT, ValueLayout.ADDRESS));
    // DWORD GetInterfaceDnsSettings(GUID Interface, DNS_INTERFACE_SETTINGS *Settings);
    private static final MethodHandle GET_INTERFACE_DNS_SETTINGS = WindowsIpHelper.find(
            "GetInterfaceDnsSettings",
            FunctionDescriptor.of(ValueLayout.JAVA_INT, WindowsInterfaceConverter.GUID.LAYOUT, ValueLayout.ADDRESS));
    // VOID FreeInterfaceDnsSettings(DNS_INTERFACE_SETTINGS *Settings);
    private static final MethodHandle FREE_INTERFACE_DNS_SETTINGS = WindowsIpHelper.find(
            "FreeInterfaceDnsSettings", FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));

    /**
     * Version, flags and name servers of DNS_INTERFACE_SETTINGS. Flags: DNS_SETTING_IPV6 = 1,
     * DNS_SETTING_NAMESERVER = 2.
     */
    public static class DnsInterfaceSettings {
        // DNS_INTERFACE_SETTINGS_VERSION1 unless set otherwise.
        private int version = 1;
        private long flags;
        private List<String> nameServers = new ArrayList<>();

        public void setVersion(int version) {
            this.version = version;
        }

        public void setFlags(long flags) {
            this.flags = flags;
        }

        public void setNameServers(List<String> nameServers) {
            this.nameServers = nameServers;
        }

        public List<String> getNameServers() {
            return nameServers;
        }
    }

    private static MemorySegment toNative(DnsInterfaceSettings settings, Arena arena) {
        MemorySegment segment = arena.allocate(SETTINGS_SIZE, 8);
        segment.set(ValueLayout.JAVA_INT, VERSION, settings.version);
        segment.set(ValueLayout.JAVA_LONG, FLAGS, settings.flags);
        return segment;
    }

    /**
     * The name servers go to Windows as one wide string of comma-separated addresses.
     */
    public static void setInterfaceDnsSettings(WindowsInterfaceConverter.GUID guid, DnsInterfaceSettings settings) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment segment = toNative(settings, arena);
            segment.set(ValueLayout.ADDRESS, NAME_SERVER,
                    arena.allocateFrom(String.join(",", settings.getNameServers()), StandardCharsets.UTF_16LE));
            WindowsIpHelper.call(SET_INTERFACE_DNS_SETTINGS, "SetInterfaceDnsSettings",
                    guid.toMemorySegment(arena), segment);
        }
    }

    /**
     * Reads the settings of the family that settings' flags name; the servers read back replace
     * settings' name servers, and settings is returned.
     */
    public static DnsInterfaceSettings getInterfaceDnsSettings(WindowsInterfaceConverter.GUID guid, DnsInterfaceSettings settings) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment segment = toNative(settings, arena);
            WindowsIpHelper.call(GET_INTERFACE_DNS_SETTINGS, "GetInterfaceDnsSettings",
                    guid.toMemorySegment(arena), segment);
            MemorySegment nameServer = segment.get(ValueLayout.ADDRESS, NAME_SERVER);
            // Windows separates the servers with commas or spaces.
            String servers = nameServer.equals(MemorySegment.NULL) ? ""
                    : nameServer.reinterpret(Long.MAX_VALUE).getString(0, StandardCharsets.UTF_16LE);
            WindowsIpHelper.call(FREE_INTERFACE_DNS_SETTINGS, "FreeInterfaceDnsSettings", segment);
            settings.setNameServers(new ArrayList<>());
            for (String server : servers.split("[, ]")) {
                if (!server.isEmpty()) {
                    settings.getNameServers().add(server);
                }
            }
            return settings;
        }
    }
}
