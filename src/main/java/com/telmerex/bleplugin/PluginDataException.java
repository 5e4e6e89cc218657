/*
 * Unchecked exception carrying a single-byte code and, from one constructor only, a data byte
 * array; the other constructors leave data null.
 */
package com.telmerex.bleplugin;

public class PluginDataException extends RuntimeException {
    private byte code;
    private byte[] data;

    public PluginDataException(byte code) {
        this.code = code;
    }

    public PluginDataException(byte code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public PluginDataException(byte code, byte[] data) {
        this.code = code;
        this.data = data;
    }


    public byte getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }
}
