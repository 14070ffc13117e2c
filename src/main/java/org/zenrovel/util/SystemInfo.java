package org.zenrovel.util;

/**
 * Facts about the running system.
 */
public class SystemInfo {

    /**
     * The running OS's name, as the os.name system property gives it, e.g. "Linux" or "Windows 11".
     */
    public String getOsName() {
        return System.getProperty("os.name");
    }
}
