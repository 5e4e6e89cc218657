/*
 * Unchecked exception carrying the int status code that CommandProcessor turns into its status
 * response; wrapping only a cause gives the general code -200.
 */
package com.telmerex.bleplugin;

public class PluginException extends RuntimeException {
    private int errorCode;

    public PluginException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public PluginException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }
    public PluginException(Throwable cause) {
        super(cause);
        this.errorCode = -200;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
