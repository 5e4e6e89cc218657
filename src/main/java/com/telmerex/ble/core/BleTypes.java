/*
 * Holds the enumerations the BLE driver uses for its own state, service state, connection state,
 * adapter state, characteristic access and ATT error codes. Each constant carries an int value.
 * Every enum except AttErrorCode uses that value only in toString, to give a readable label, and
 * an unmatched value yields an "Unknown ..." string. AttErrorCode has no custom toString; it
 * exposes its number through getValue instead. The class is package-private, so only code in this
 * package can use these types, although the enums themselves are public.
 */
package com.telmerex.ble.core;

final class BleTypes {

  /**
   * Driver state machine values, set by controllers such as BleScanAdvertiseController through
   * BleDriver. The range 0 to 18 is contiguous, and the Error constants occupy 14 to 17.
   */
  public enum BleState {
    BleStateReset(0),
    BleStateTurningOff(1),
    BleStateTurningOffForced(2),
    BleStateWaitForRadio(3),
    BleStateBleAdapterReady(4),
    BleStateInitDone(5),
    BleStateDisabled(6),
    BleStateIdle(7),
    BleStateAdvertising(8),
    BleStateScanning(9),
    BleStateConnecting(10),
    BleStateConnected(11),
    BleStateDisconnecting(12),
    BleStateDisconnected(13),
    BleStateErrorNotActivated(14),
    BleStateErrorNotSupported(15),
    BleStateErrorGattServerNotFound(16),
    BleStateErrorGeneral(17),
    BleStateUnknown(18);

    private int value;

    private BleState(int value) {
      this.value = value;
    }

    @Override
    public String toString() {
      // Switches on the stored value rather than on the constant, so the label follows whatever
      // number the constructor was given.
      switch (this.value)
      {
        case 0: return "Ble State Reset";
        case 1: return "Ble State Turning off";
        case 2: return "Ble State Turning off forced";
        case 3: return "Ble State Wait For Radio";
        case 4: return "Ble State Ble Adapter Ready";
        case 5: return "Ble State Init Done";
        case 6: return "Ble State Disabled";
        case 7: return "Ble State Idle";
        case 8: return "Ble State Advertising";
        case 9: return "Ble State Scanning";
        case 10: return "Ble State Connecting";
        case 11: return "Ble State Connected";
        case 12: return "Ble State Disconnecting";
        case 13: return "Ble State Disconnected";
        case 14: return "Ble State Error Not Activated";
        case 15: return "Ble State Error Not Supported";
        case 16: return "Ble State Error Gatt Server Not Found";
        case 17: return "Ble State Error General";
        case 18: return "Ble State Unknown";
        default: break;
      }

      return "Unknown State";
    }
  }

  /**
   * Read and write values combine as bits: 1 read, 2 write, 3 both. NotSet (0) is rejected by
   * TelmerexCharacteristic.
   */
  public enum AccessType {
    /**
     * Zero means no access was chosen; TelmerexCharacteristic refuses this value when it is
     * constructed.
     */
    BleAccessNotSet(0),
    BleAccessReadOnly(1),
    BleAccessWriteOnly(2),
    BleAccessReadWrite(3);

    private int value;

    private AccessType(int value) {
      this.value = value;
    }

    @Override
    public String toString() {
      switch (this.value)
      {
        case 0: return "BLE Access Not Set";
        case 1: return "BLE Access Read Only";
        case 2: return "BLE Access Write Only";
        case 3: return "BLE Access Read/Write";
        default:
          break;
      }

      return "Unknown State";
    }
  }

  /**
   * Lifecycle of a GATT service. EnabledBleNotReady separates a service that is enabled while the
   * radio is unavailable from one that is fully enabled.
   */
  public enum ServiceState {
    ServiceStateInit(0),
    ServiceStateAdded(1),
    ServiceStateEnabled(2),
    ServiceStateEnabled_BLE_not_ready(3),
    ServiceStateDisabled(4);

    private int value;

    private ServiceState(int value) {
      this.value = value;
    }

    @Override
    public String toString() {
      switch (this.value)
      {
        case 0: return "BLE Service State Init";
        case 1: return "BLE Service State Added";
        case 2: return "BLE Service State Enabled";
        case 3: return "BLE Service State Enabled, BLE not ready";
        case 4: return "BLE Service State Disabled";
        default:
          break;
      }

      return "Unknown State";
    }
  }

  /**
   * Connection states as reported per link, coarser than the connection-related states of
   * BleState.
   */
  public enum ConnectionState {
    BleConnectionStateConnecting(0),
    BleConnectionStateConnected(1),
    BleConnectionStateDisconnected(2);

    private int value;

    private ConnectionState(int value) {
      this.value = value;
    }

    @Override
    public String toString() {
      switch (this.value)
      {
        case 0: return "BLE State connecting";
        case 1: return "BLE State connected";
        case 2: return "BLE State disconnected";
        default:
          break;
      }

      return "Unknown Status";
    }
  }

  /**
   * Values 10 to 13 match the platform BluetoothAdapter STATE_OFF, STATE_TURNING_ON, STATE_ON and
   * STATE_TURNING_OFF constants; 0 marks a state the wrapper could not map.
   */
  public enum AdapterState {
    BleAdapterStateUnknown(0),
    BleAdapterStateOff(10),
    BleAdapterStateTurningOn(11),
    BleAdapterStateOn(12),
    BleAdapterStateTurningOff(13);

    private int value;

    private AdapterState(int value) {
      this.value = value;
    }

    @Override
    public String toString() {
      switch (this.value)
      {
        case 0: return "BLE Adapter State Unknown";
        case 10: return "BLE Adapter State Off";
        case 11: return "BLE Adapter Turning On";
        case 12: return "BLE Adapter State On";
        case 13: return "BLE Adapter Turning Off";
        default:
          break;
      }

      return "Unknown Ble Adapter State";
    }
  }

  /**
   * Numbering follows the Bluetooth ATT protocol error codes, with 0 for success, so getValue can
   * be passed back as a GATT response status.
   */
  public enum AttErrorCode {
    AttErrorSuccess(0),
    AttErrorInvalidHandle(1),
    AttErrorReadNotPermitted(2),
    AttErrorWriteNotPermitted(3),
    AttErrorInvalidPdu(4),
    AttErrorInsufficientAuthentication(5),
    AttErrorRequestNotSupported(6),
    AttErrorInvalidOffset(7),
    AttErrorInsufficientAuthorization(8),
    AttErrorPrepareQueueFull(9),
    AttErrorAttributeNotFound(10),
    AttErrorAttributeNotLong(11),
    AttErrorInsufficientEncryptionKeySize(12),
    AttErrorInvalidAttributeValueLength(13),
    AttErrorUnlikelyError(14),
    AttErrorInsufficientEncryption(15),
    AttErrorUnsupportedGroupType(16),
    AttErrorInsufficientResources(17);

    private int value;

    private AttErrorCode(int value) {
      this.value = value;
    }

    /**
     * Only this enum exposes its numeric value, for callers that must report the raw code.
     */
    public final int getValue() {
      return this.value;
    }
  }
}
