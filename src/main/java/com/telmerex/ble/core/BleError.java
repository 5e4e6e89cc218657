package com.telmerex.ble.core;

/**
 * Subclass of BleDriverException that only carries a message.
 */
public class BleError extends BleDriverException {
  public BleError(String string) {
    super(string);
  }
}
