package com.telmerex.ble.core;

/**
 * Subclass of BleException2 that only carries a message.
 */
public class BleError extends BleException2 {
  public BleError(String string) {
    super(string);
  }
}
