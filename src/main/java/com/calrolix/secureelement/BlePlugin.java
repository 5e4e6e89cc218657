package com.calrolix.secureelement;

/**
 * A secure element reached through a BLE plugin, which the host hands to the SDK.
 */
public interface BlePlugin extends SecureElement {
}
