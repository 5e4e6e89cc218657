package com.telmerex.ble.core;

/**
 * Reports Bluetooth LE as supported where the system feature is missing: on the emulator, whose
 * EmulatedAdapter stands in for the radio.
 */
final class LeSupportOverride {
  /**
   * False whenever EmulatorDetector.isEmulator is false.
   */
  static boolean isActive() {
    return EmulatorDetector.isEmulator();
  }
}
