package com.telmerex.ble.core;

import android.os.Build;

/**
 * Tells whether the library runs on the Android emulator, which has no Bluetooth LE radio.
 */
final class EmulatorDetector {
  /**
   * Any one of the three build markers is enough to count as an emulator.
   */
  static boolean isEmulator() {
    return Build.FINGERPRINT.startsWith("generic") || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
  }
}
