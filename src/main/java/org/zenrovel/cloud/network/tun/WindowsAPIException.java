/*
 * Unchecked exception carrying a Windows error code. The two-argument form appends the code to the
 * message, for example "open failed (Error code: 5)", while the one-argument form stores 0.
 */
package org.zenrovel.cloud.network.tun;

public class WindowsAPIException extends RuntimeException {
    private static final long serialVersionUID = -8395315684612977860L;
    private final int errorCode;

    public WindowsAPIException(String message, int errorCode) {
        super(message + " (Error code: " + errorCode + ")");
        this.errorCode = errorCode;
    }

    public WindowsAPIException(String message) {
        super(message);
        this.errorCode = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
