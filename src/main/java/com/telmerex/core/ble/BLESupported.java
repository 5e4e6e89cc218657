/*
 * Wraps an int flag; isSupported is true only when it equals 1.
 */
package com.telmerex.core.ble;

public class BLESupported {
    private int supported;

    public BLESupported(int val) {
        this.supported = val;
    }

    public boolean isSupported() {
        return this.supported == 1 ? true : false;
    }
}
