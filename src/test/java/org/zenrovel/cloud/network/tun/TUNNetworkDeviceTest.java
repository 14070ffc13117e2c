package org.zenrovel.cloud.network.tun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The choice of device by OS name.
 */
class TUNNetworkDeviceTest {

    /**
     * Runs a program of the project in a new JVM, in this JVM's network namespace.
     */
    static Process java(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "--enable-native-access=ALL-UNNAMED", "-cp", "target/classes"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    void otherOsIsUnsupported() {
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        try {
            assertThrows(UnsupportedOperationException.class, () -> TUNNetworkDevice.createDevice("kltest2", "test"));
        } finally {
            System.setProperty("os.name", os);
        }
    }

    @Test
    void missingNativeDriverIsIOException() throws Exception {
        // Without java.library.path there is no libwintun to load.
        Process run = java("-Dos.name=Windows", TestTUN.class.getName());
        String out = new String(run.getInputStream().readAllBytes());
        assertEquals(1, run.waitFor());
        assertTrue(out.contains("java.io.IOException: Load native driver failed!"), out);
    }
}
