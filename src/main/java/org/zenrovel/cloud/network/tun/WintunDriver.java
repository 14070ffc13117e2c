/*
 * Wraps the Wintun native library for Java through the Foreign Function and Memory API: at class
 * load it loads the library, looks up fourteen exported functions and binds each to a downcall
 * MethodHandle, and static methods then call those handles with invokeExact. The expected sequence
 * is to create or open an adapter, start a session on it with a ring capacity, receive and release
 * or allocate and send packets, then end the session and close the adapter. Adapters and sessions
 * travel as thin handle objects around the raw pointers the driver returns. Short-lived native
 * memory, such as wide-string arguments and out-parameters, comes from a confined Arena that
 * closes when each call returns. Each wrapper that calls a handle turns any Throwable into a
 * RuntimeException, while receivePacket and allocateSendPacket report a NULL result by returning
 * null.
 */
package org.zenrovel.cloud.network.tun;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class WintunDriver {
    // Type mappings
    public static final ValueLayout.OfInt DWORD = ValueLayout.JAVA_INT;
    /**
     * The layouts mirror Windows integer widths; DWORD is 32 bits, so capacities, packet sizes and
     * the driver version cross the boundary as Java int, and the descriptors below are built from
     * these names.
     */
    public static final ValueLayout.OfLong DWORD64 = ValueLayout.JAVA_LONG;
    public static final AddressLayout POINTER = ValueLayout.ADDRESS;
    public static final ValueLayout.OfByte BYTE = ValueLayout.JAVA_BYTE;
    public static final ValueLayout.OfShort WORD = ValueLayout.JAVA_SHORT;

    // Constants
    public static final int WINTUN_MIN_RING_CAPACITY = 0x20000;        // 128KiB
    /**
     * The minimum is 131072 bytes and the maximum 67108864 bytes; startSession enforces this
     * inclusive range and also requires a power of two.
     */
    public static final int WINTUN_MAX_RING_CAPACITY = 0x4000000;      // 64MiB
    /**
     * 65535 bytes; allocateSendPacket rejects any larger size before calling the driver.
     */
    public static final int WINTUN_MAX_IP_PACKET_SIZE = 0xFFFF;

    // Resource wrappers for handles
    public static class NativeHandle {
        /**
         * Raw pointer returned by the driver; nothing here frees it, so its lifetime ends only
         * through closeAdapter or endSession.
         */
        private final MemorySegment address;

        /**
         * Protected, so only the two handle subclasses build instances; in this class they are
         * created only from non-NULL native results.
         */
        protected NativeHandle(MemorySegment address) {
            this.address = address;
        }

        public MemorySegment address() {
            return address;
        }
    }

    /**
     * Produced by createAdapter or openAdapter and consumed by closeAdapter, getAdapterLuid and
     * startSession.
     */
    public static class WintunAdapterHandle extends NativeHandle {
        WintunAdapterHandle(MemorySegment address) {
            super(address);
        }
    }

    /**
     * Produced by startSession and consumed by endSession, getReadWaitEvent and the packet methods
     * and classes.
     */
    public static class WintunSessionHandle extends NativeHandle {
        WintunSessionHandle(MemorySegment address) {
            super(address);
        }
    }

    // Linker for native interop
    private static final Linker LINKER = Linker.nativeLinker();

    static {
        // Static initializers run in textual order, so the library is loaded before the lookups in
        // the later block; if it cannot be found on java.library.path, UnsatisfiedLinkError fails
        // initialization of the whole class.
        System.loadLibrary("wintun");
    }

    /**
     * The loader lookup searches libraries loaded through this class's loader, which includes the
     * one loaded just above.
     */
    private static final SymbolLookup LOOKUP = SymbolLookup.loaderLookup();
    // Function handles
    private static final MethodHandle WINTUN_CREATE_ADAPTER;
    /**
     * Each handle's Java type is fixed by its descriptor, so every invokeExact call below must
     * pass and cast to exactly those types.
     */
    private static final MethodHandle WINTUN_OPEN_ADAPTER;
    private static final MethodHandle WINTUN_CLOSE_ADAPTER;
    private static final MethodHandle WINTUN_DELETE_DRIVER;
    private static final MethodHandle WINTUN_GET_ADAPTER_LUID;
    private static final MethodHandle WINTUN_GET_RUNNING_DRIVER_VERSION;
    private static final MethodHandle WINTUN_SET_LOGGER;
    private static final MethodHandle WINTUN_START_SESSION;
    private static final MethodHandle WINTUN_END_SESSION;
    private static final MethodHandle WINTUN_GET_READ_WAIT_EVENT;
    private static final MethodHandle WINTUN_RECEIVE_PACKET;
    private static final MethodHandle WINTUN_RELEASE_RECEIVE_PACKET;
    private static final MethodHandle WINTUN_ALLOCATE_SEND_PACKET;
    private static final MethodHandle WINTUN_SEND_PACKET;

    static {
        // orElseThrow raises NoSuchElementException when an export is missing; the catch wraps it,
        // and an exception escaping a static initializer surfaces as ExceptionInInitializerError,
        // after which later uses of the class fail with NoClassDefFoundError.
        try {
            // Function descriptors
            FunctionDescriptor createAdapterDesc = FunctionDescriptor.of(
                    POINTER,           // Return type
                    POINTER,          // Name (wide string)
                    POINTER,          // TunnelType (wide string)
                    POINTER           // RequestedGUID (GUID*)
            );

            FunctionDescriptor openAdapterDesc = FunctionDescriptor.of(
                    POINTER,           // Return type
                    POINTER           // Name (wide string)
            );

            FunctionDescriptor closeAdapterDesc = FunctionDescriptor.ofVoid(POINTER);

            // The int return is read as a BOOL; deleteDriver maps nonzero to true.
            FunctionDescriptor deleteDriverDesc = FunctionDescriptor.of(ValueLayout.JAVA_INT);

            // Output goes through the second pointer, which getAdapterLuid points at an 8-byte
            // buffer.
            FunctionDescriptor getAdapterLuidDesc = FunctionDescriptor.ofVoid(
                    POINTER,          // Adapter handle
                    POINTER           // LUID pointer
            );

            FunctionDescriptor getDriverVersionDesc = FunctionDescriptor.of(DWORD);

            FunctionDescriptor setLoggerDesc = FunctionDescriptor.ofVoid(POINTER);

            // Capacity crosses as a 32-bit DWORD, matching the int parameter of startSession.
            FunctionDescriptor startSessionDesc = FunctionDescriptor.of(
                    POINTER,           // Return type
                    POINTER,          // Adapter handle
                    DWORD             // Capacity
            );

            FunctionDescriptor endSessionDesc = FunctionDescriptor.ofVoid(POINTER);

            FunctionDescriptor getReadWaitEventDesc = FunctionDescriptor.of(
                    POINTER,           // Return type
                    POINTER           // Session handle
            );

            // The second pointer is an out-parameter that receives the packet length in bytes.
            FunctionDescriptor receivePacketDesc = FunctionDescriptor.of(
                    POINTER,           // Return type
                    POINTER,          // Session handle
                    POINTER           // Packet size pointer
            );

            FunctionDescriptor releaseReceivePacketDesc = FunctionDescriptor.ofVoid(
                    POINTER,          // Session handle
                    POINTER           // Packet pointer
            );

            // The requested size is a DWORD; the return is the start of the buffer to fill.
            FunctionDescriptor allocateSendPacketDesc = FunctionDescriptor.of(
                    POINTER,           // Return type
                    POINTER,          // Session handle
                    DWORD             // Packet size
            );

            FunctionDescriptor sendPacketDesc = FunctionDescriptor.ofVoid(
                    POINTER,          // Session handle
                    POINTER           // Packet pointer
            );

            // Bind functions
            WINTUN_CREATE_ADAPTER = LINKER.downcallHandle(
                    LOOKUP.find("WintunCreateAdapter").orElseThrow(),
                    createAdapterDesc
            );

            WINTUN_OPEN_ADAPTER = LINKER.downcallHandle(
                    LOOKUP.find("WintunOpenAdapter").orElseThrow(),
                    openAdapterDesc
            );

            WINTUN_CLOSE_ADAPTER = LINKER.downcallHandle(
                    LOOKUP.find("WintunCloseAdapter").orElseThrow(),
                    closeAdapterDesc
            );

            WINTUN_DELETE_DRIVER = LINKER.downcallHandle(
                    LOOKUP.find("WintunDeleteDriver").orElseThrow(),
                    deleteDriverDesc
            );

            WINTUN_GET_ADAPTER_LUID = LINKER.downcallHandle(
                    LOOKUP.find("WintunGetAdapterLUID").orElseThrow(),
                    getAdapterLuidDesc
            );

            WINTUN_GET_RUNNING_DRIVER_VERSION = LINKER.downcallHandle(
                    LOOKUP.find("WintunGetRunningDriverVersion").orElseThrow(),
                    getDriverVersionDesc
            );

            WINTUN_SET_LOGGER = LINKER.downcallHandle(
                    LOOKUP.find("WintunSetLogger").orElseThrow(),
                    setLoggerDesc
            );

            WINTUN_START_SESSION = LINKER.downcallHandle(
                    LOOKUP.find("WintunStartSession").orElseThrow(),
                    startSessionDesc
            );

            WINTUN_END_SESSION = LINKER.downcallHandle(
                    LOOKUP.find("WintunEndSession").orElseThrow(),
                    endSessionDesc
            );

            WINTUN_GET_READ_WAIT_EVENT = LINKER.downcallHandle(
                    LOOKUP.find("WintunGetReadWaitEvent").orElseThrow(),
                    getReadWaitEventDesc
            );

            WINTUN_RECEIVE_PACKET = LINKER.downcallHandle(
                    LOOKUP.find("WintunReceivePacket").orElseThrow(),
                    receivePacketDesc
            );

            WINTUN_RELEASE_RECEIVE_PACKET = LINKER.downcallHandle(
                    LOOKUP.find("WintunReleaseReceivePacket").orElseThrow(),
                    releaseReceivePacketDesc
            );

            WINTUN_ALLOCATE_SEND_PACKET = LINKER.downcallHandle(
                    LOOKUP.find("WintunAllocateSendPacket").orElseThrow(),
                    allocateSendPacketDesc
            );

            WINTUN_SEND_PACKET = LINKER.downcallHandle(
                    LOOKUP.find("WintunSendPacket").orElseThrow(),
                    sendPacketDesc
            );

        } catch (Throwable error) {
            // Wraps whatever failed, whether library lookup or handle creation, with the cause
            // kept.
            throw new RuntimeException("Failed to initialize native function handles", error);
        }
    }

    // Helper methods for string conversion
    @SuppressWarnings({"resource", "SameParameterValue"})
    private static MemorySegment toWideString(String str, Arena arena) {
        // A null string becomes a NULL pointer instead of an empty string.
        if (str == null) return MemorySegment.NULL;

        // UTF-16LE matches Windows wide characters and writes no byte-order mark; "ab" gives 4
        // bytes.
        byte[] utf16Bytes = str.getBytes(StandardCharsets.UTF_16LE);
        // Two extra bytes hold the 16-bit terminator, so "ab" needs a 6-byte segment.
        MemorySegment segment = arena.allocate(utf16Bytes.length + 2); // +2 for null terminator

        // Copies the whole byte array to offset 0; the destination is 2 bytes longer, so it always
        // fits.
        segment.copyFrom(MemorySegment.ofArray(utf16Bytes));
        // With "ab" the terminator goes at offsets 4 and 5.
        segment.set(BYTE, utf16Bytes.length, (byte)0);
        segment.set(BYTE, utf16Bytes.length + 1, (byte)0);

        return segment;
    }

    // Adapter management methods
    public static WintunAdapterHandle createAdapter(String name, String tunnelType, MemorySegment requestedGuid) {
        // The confined arena frees both wide strings when the try block exits, after the native
        // call has returned.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment nameSegment = toWideString(name, arena);
            MemorySegment typeSegment = toWideString(tunnelType, arena);

            // invokeExact needs the cast and argument types to match the descriptor exactly, or it
            // throws WrongMethodTypeException. A null GUID is passed as a NULL pointer; the
            // conditional is cast, since as an argument of invokeExact it would be typed Object.
            MemorySegment result = (MemorySegment) WINTUN_CREATE_ADAPTER.invokeExact(
                    nameSegment,
                    typeSegment,
                    (MemorySegment) (requestedGuid != null ? requestedGuid : MemorySegment.NULL)
            );

            // The WindowsAPIException thrown here is caught by the catch below and rethrown
            // wrapped in a RuntimeException, so callers see RuntimeException with it as the cause.
            if (result.equals(MemorySegment.NULL)) {
                throw new WindowsAPIException("Failed to create adapter");
            }

            return new WintunAdapterHandle(result);
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunCreateAdapter", error);
        }
    }

    /**
     * Same pattern as createAdapter with only the name; a NULL result likewise ends as a wrapped
     * WindowsAPIException.
     */
    public static WintunAdapterHandle openAdapter(String name) {
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment nameSegment = toWideString(name, arena);

            MemorySegment result = (MemorySegment) WINTUN_OPEN_ADAPTER.invokeExact(nameSegment);
            if (result.equals(MemorySegment.NULL)) {
                throw new WindowsAPIException("Failed to open adapter");
            }

            return new WintunAdapterHandle(result);
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunOpenAdapter", error);
        }
    }

    public static void closeAdapter(WintunAdapterHandle adapter) {
        try {
            // A void handle can be invoked as a bare statement; invokeExact then expects no return
            // value.
            WINTUN_CLOSE_ADAPTER.invokeExact(adapter.address());
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunCloseAdapter", error);
        }
    }

    public static boolean deleteDriver() {
        try {
            // The cast to int is required for invokeExact to match the descriptor's return type.
            int result = (int) WINTUN_DELETE_DRIVER.invokeExact();
            return result != 0;
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunDeleteDriver", error);
        }
    }

    public static long getAdapterLuid(WintunAdapterHandle adapter) {
        try (Arena arena = Arena.ofConfined()) {
            // An 8-byte buffer the driver writes the LUID into; it is freed when the arena closes,
            // after the value has been read out.
            MemorySegment luidPtr = arena.allocate(ValueLayout.JAVA_LONG);
            WINTUN_GET_ADAPTER_LUID.invokeExact(adapter.address(), luidPtr);
            // The whole LUID is read as one long from offset 0.
            return luidPtr.get(ValueLayout.JAVA_LONG, 0);
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunGetAdapterLuid", error);
        }
    }

    public static int getRunningDriverVersion() {
        try {
            // The value is returned as the raw signed int from the driver.
            return (int) WINTUN_GET_RUNNING_DRIVER_VERSION.invokeExact();
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunGetRunningDriverVersion", error);
        }
    }

    // Logger callback interface
    @FunctionalInterface
    public interface LoggerCallback {
        @SuppressWarnings("unused")
        void log(int level, long timestamp, String message);
    }

    // Logger callback creation is not implemented; always returns a null pointer
    @SuppressWarnings("unused")
    public static MemorySegment createLoggerCallback(LoggerCallback callback, Arena arena) {
        return MemorySegment.ofAddress(0L);
    }

    @SuppressWarnings("unused")
    public static void setLogger(MemorySegment loggerCallback) {
        try {
            // Passes the pointer unchanged, including the null address from createLoggerCallback.
            WINTUN_SET_LOGGER.invokeExact(loggerCallback);
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunSetLogger", error);
        }
    }

    // Session management
    public static WintunSessionHandle startSession(WintunAdapterHandle adapter, int capacity) {
        try {
            // Validate capacity range
            if (capacity < WINTUN_MIN_RING_CAPACITY || capacity > WINTUN_MAX_RING_CAPACITY) {
                // Reached for example with 0x10000, below the minimum, or 0x8000000, above the
                // maximum; like every exception in this try, it is rewrapped by the catch below.
                throw new IllegalArgumentException(
                        String.format("Capacity must be between %d and %d",
                                WINTUN_MIN_RING_CAPACITY,
                                WINTUN_MAX_RING_CAPACITY)
                );
            }

            // Check if capacity is power of 2
            if ((capacity & (capacity - 1)) != 0) {
                // Reached when capacity has more than one bit set: 0x30000 & 0x2FFFF is 0x20000,
                // nonzero, while 0x20000 & 0x1FFFF is 0.
                throw new IllegalArgumentException("Capacity must be a power of two");
            }

            // Capacity has passed both checks, so the driver only sees in-range powers of two.
            MemorySegment result = (MemorySegment) WINTUN_START_SESSION.invokeExact(
                    adapter.address(),
                    capacity
            );

            // A NULL session is turned into an exception, unlike the packet methods, which return
            // null.
            if (result.equals(MemorySegment.NULL)) {
                throw new WindowsAPIException("Failed to start session");
            }

            return new WintunSessionHandle(result);
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunStartSession", error);
        }
    }

    public static void endSession(WintunSessionHandle session) {
        try {
            // After this call the session handle and any packets from it should no longer be
            // passed to the driver by this code.
            WINTUN_END_SESSION.invokeExact(session.address());
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunEndSession", error);
        }
    }

    public static MemorySegment getReadWaitEvent(WintunSessionHandle session) {
        try {
            // The event handle is returned as a raw address segment with no NULL check, for the
            // caller to wait on.
            return (MemorySegment) WINTUN_GET_READ_WAIT_EVENT.invokeExact(session.address());
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunGetReadWaitEvent", error);
        }
    }

    // Packet structure for receiving
    public static class Packet {
        /**
         * Kept so release can pass the same session back with the pointer.
         */
        private final WintunSessionHandle session;
        /**
         * A view of driver-owned memory sized to the packet length, not a Java-side copy.
         */
        private final MemorySegment data;
        private final int size;

        Packet(WintunSessionHandle session, MemorySegment data, int size) {
            this.session = session;
            this.data = data;
            this.size = size;
        }

        @SuppressWarnings("unused")
        public MemorySegment data() {
            return data;
        }

        @SuppressWarnings("unused")
        public int size() {
            return size;
        }

        /**
         * Returns the packet's memory to the driver by passing back the original pointer; main
         * calls this once per received packet, in a finally block.
         */
        public void release() {
            try {
                WINTUN_RELEASE_RECEIVE_PACKET.invokeExact(
                        session.address(),
                        data
                );
            } catch (Throwable error) {
                throw new RuntimeException("Error releasing packet", error);
            }
        }
    }

    // Packet reception
    public static Packet receivePacket(WintunSessionHandle session) {
        // The arena only holds the size out-parameter; the packet segment is not allocated in it,
        // so it stays usable after the arena closes.
        try (Arena arena = Arena.ofConfined()) {
            // A 4-byte buffer for the DWORD length written by the driver.
            MemorySegment packetSizePtr = arena.allocate(DWORD);

            MemorySegment packetPtr = (MemorySegment) WINTUN_RECEIVE_PACKET.invokeExact(
                    session.address(),
                    packetSizePtr
            );

            // A null return is ordinary, so every caller must check it; main simply polls again.
            if (packetPtr.equals(MemorySegment.NULL)) {
                return null; // No packet available
            }

            // The size is read only after the NULL check, since it is meaningful only when a
            // packet was returned.
            int packetSize = packetSizePtr.get(DWORD, 0);
            // Downcall results are zero-length segments; reinterpret gives them the packet's
            // length, so a 60-byte packet yields a 60-byte segment and reads past it throw
            // IndexOutOfBoundsException.
            MemorySegment packetData = packetPtr.reinterpret(packetSize);

            return new Packet(session, packetData, packetSize);
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunReceivePacket", error);
        }
    }

    // Send packet structure and methods
    public static class SendPacket {
        /**
         * Same layout as Packet, but the data segment is driver memory to be filled before send.
         */
        private final WintunSessionHandle session;
        private final MemorySegment data;
        private final int size;

        SendPacket(WintunSessionHandle session, MemorySegment data, int size) {
            this.session = session;
            this.data = data;
            this.size = size;
        }

        @SuppressWarnings("unused")
        public MemorySegment data() {
            return data;
        }

        @SuppressWarnings("unused")
        public int size() {
            return size;
        }

        /**
         * Submits the buffer by passing back the pointer from allocation; bytes written into data
         * before this call are what gets sent.
         */
        public void send() {
            try {
                WINTUN_SEND_PACKET.invokeExact(
                        session.address(),
                        data
                );
            } catch (Throwable error) {
                throw new RuntimeException("Error sending packet", error);
            }
        }
    }

    // Allocate send packet
    public static SendPacket allocateSendPacket(WintunSessionHandle session, int packetSize) {
        try {
            // Only the upper bound is checked here: 65535 passes and 65536 throws, wrapped by the
            // catch below.
            if (packetSize > WINTUN_MAX_IP_PACKET_SIZE) {
                throw new IllegalArgumentException(
                        String.format("Packet size exceeds maximum of %d", WINTUN_MAX_IP_PACKET_SIZE)
                );
            }

            MemorySegment packetPtr = (MemorySegment) WINTUN_ALLOCATE_SEND_PACKET.invokeExact(
                    session.address(),
                    packetSize
            );

            // Allocation failure yields null rather than an exception, so callers must check
            // before writing.
            if (packetPtr.equals(MemorySegment.NULL)) {
                return null; // Allocation failed
            }

            // Sized exactly to the request, so copying in more than packetSize bytes throws.
            MemorySegment packetData = packetPtr.reinterpret(packetSize);
            return new SendPacket(session, packetData, packetSize);
        } catch (Throwable error) {
            throw new RuntimeException("Error calling WintunAllocateSendPacket", error);
        }
    }

    // Example usage
    @SuppressWarnings("unused")
    public static void main(String[] args) {
        // Sample flow: print the driver version, create an adapter and session, configure DNS,
        // then echo every received packet back out.
        try {
            // Get driver version
            int version = getRunningDriverVersion();
            System.out.println("Wintun driver version: " + version);

            // Create adapter
            WintunAdapterHandle adapter = createAdapter("MyWintun", "Wintun", null);
            // The minimum capacity 0x20000 passes both the range and power-of-two checks.
            WintunSessionHandle session = startSession(adapter, WINTUN_MIN_RING_CAPACITY);

            try {
                WindowsInterfaceConverter.GUID guid = null;
                // Get adapter LUID
                long luid = getAdapterLuid(adapter);
                // The LUID printed here is the one later converted to a GUID for the DNS call.
                System.out.println("Adapter LUID: " + luid);

                // Convert to GUID
                guid = WindowsInterfaceConverter.convertLuidToGuid(luid);
                System.out.println("Adapter GUID: " + guid);
                // The segment is allocated in an automatic arena, freed by the garbage collector.
                guid.toMemorySegment(Arena.ofAuto());

                System.out.println("\n2. Setting DNS for Wintun adapter:");
                WindowsDNSManager.DnsInterfaceSettings settings = new WindowsDNSManager.DnsInterfaceSettings();
                settings.setNameServers(List.of("8.8.8.8"));
                settings.setFlags(2L);
                WindowsDNSManager.setInterfaceDnsSettings(guid, settings);
                System.out.println(settings);

                // Get wait event
                getReadWaitEvent(session);

                // The loop has no exit condition, so the finally block runs only when an exception
                // escapes it.
                while (true) {
                    // Receive packet
                    Packet packet = receivePacket(session);
                    // A null packet means nothing was returned; the loop polls again at once.
                    if (packet != null) {
                        try {
                            // Process packet
                            byte[] packetData = packet.data().toArray(ValueLayout.JAVA_BYTE);
                            System.out.println("Received packet size: " + packet.size());

                            // Send response packet
                            SendPacket sendPacket = allocateSendPacket(session, packet.size());
                            // Allocation may return null; in that case the packet is only
                            // released, not echoed.
                            if (sendPacket != null) {
                                // The send buffer has the received packet's size, so the copied
                                // array fills it exactly.
                                sendPacket.data().copyFrom(MemorySegment.ofArray(packetData));
                                sendPacket.send();
                            }
                        } finally {
                            // Release runs even if allocation or send throws, so each received
                            // packet goes back to the driver.
                            packet.release();
                        }
                    }
                }
            } finally {
                // Cleanup, also when the LUID, GUID or DNS steps above throw
                endSession(session);
                // The session is ended first, then the adapter it was started on is closed.
                closeAdapter(adapter);
            }
        } catch (Exception error) {
            // Wrapped RuntimeExceptions from the wrappers land here; Errors are not caught.
            error.printStackTrace();
        }
    }
}
