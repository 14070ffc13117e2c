package org.zenrovel.cloud.network.tun;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;

/**
 * The Windows IP Helper library (iphlpapi) that the Windows managers call into.
 */
final class WindowsIpHelper {
    private static final Linker LINKER = Linker.nativeLinker();

    static {
        // Loaded before LOOKUP is created, as in WintunDriver: loaderLookup only sees libraries
        // that this class's loader has already loaded.
        System.loadLibrary("iphlpapi");
    }

    private static final SymbolLookup LOOKUP = SymbolLookup.loaderLookup();

    private WindowsIpHelper() {
    }

    static MethodHandle find(String function, FunctionDescriptor descriptor) {
        return LINKER.downcallHandle(LOOKUP.find(function).orElseThrow(), descriptor);
    }

    /**
     * Calls a function of the library. A non-zero NETIO_STATUS or DWORD result raises
     * WindowsAPIException with that code; functions that return nothing just return.
     */
    static void call(MethodHandle function, String name, Object... args) {
        Object result;
        try {
            result = function.invokeWithArguments(args);
        } catch (Throwable error) {
            throw new RuntimeException("Error calling " + name, error);
        }
        if (result instanceof Integer code && code != 0) {
            throw new WindowsAPIException(name + " failed", code);
        }
    }
}
