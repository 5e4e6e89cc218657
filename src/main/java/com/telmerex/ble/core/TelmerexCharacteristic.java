/*
 * Wraps a platform BluetoothGattCharacteristic and adds two fixed 250-byte buffers to hold its
 * value. Incoming data goes into the write buffer through write, and swapBuffers then publishes it
 * as the readable value that read and getData copy out. The constructor turns the access type into
 * the matching GATT properties and permissions. Identity, used by equals and hashCode, depends
 * only on the characteristic UUID and the service UUID.
 */
package com.telmerex.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

final class TelmerexCharacteristic {
  static {
    BleHandlerSingleton.getInstance();
  }

  /**
   * Both buffers are allocated before access is checked, so a NotSet access is rejected only after
   * that allocation.
   */
  public TelmerexCharacteristic ( UUID uuid, UUID serviceUuid, BleTypes.AccessType access)
      throws BleDriverException
    {
      this.uuid = uuid;
      maxLength = 250;
      this.access = access;
      this.serviceUuid = serviceUuid;
      this.readBuffer = new byte[this.maxLength];
      this.writeBuffer = new byte[this.maxLength];

      this.readLength = 0;
      this.writeLength = 0;
      if (access == BleTypes.AccessType.BleAccessNotSet) {
        throw new BleDriverException("Error during BluetoothCharacteristic init, set Access condition.");
      }

      int props = 0;
      int perms = 0;

      switch (this.access) {
        case BleAccessReadOnly:

          props = BluetoothGattCharacteristic.PROPERTY_READ;
          perms = BluetoothGattCharacteristic.PERMISSION_READ;
          break;

        case BleAccessWriteOnly:

          props = BluetoothGattCharacteristic.PROPERTY_WRITE;
          perms = BluetoothGattCharacteristic.PERMISSION_WRITE;
          break;

        case BleAccessReadWrite:
          // Read and write bits are ORed together, so ReadWrite sets both properties and both
          // permissions.
          props = (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ);
          perms = (BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
          break;

        default:
          throw new BleDriverException("Error during BluetoothCharacteristic init");
      }

      try
      {
        this.characteristic = new BluetoothGattCharacteristic(this.uuid, props, perms);
      }
      catch (Exception ex)
      {
        throw new BleDriverException("Error during BluetoothCharacteristic init", ex);
      }
    }

  public final UUID getUuid() {
    return this.characteristic.getUuid();
  }

  public final int getMaxLength() {
    return this.maxLength;
  }

  public final BluetoothGattCharacteristic getCharacteristic() {
    return this.characteristic;
  }

  public final void reset()
  {
    Arrays.fill(writeBuffer, 0, writeLength, (byte)0);
    writeLength = 0;
    Arrays.fill(readBuffer, 0, readLength, (byte)0);
    readLength = 0;
  }

  /**
   * Out-of-range input is silently ignored. Comparing data.length with maxLength - offset avoids
   * overflow in offset + length. For example, offset 240 accepts up to 10 bytes; 11 bytes are
   * rejected.
   */
  public final void write(byte[] data, int offset) {
    if (data == null || offset < 0 || offset > this.maxLength
        || data.length > this.maxLength - offset)
    {
      return;
    }
    System.arraycopy(data, 0, this.writeBuffer, offset, data.length);
    // Writes can arrive in any order, so writeLength tracks the highest byte written. Bytes
    // written at offsets 10 and then 0 still give a length covering both pieces.
    writeLength = Math.max(writeLength, offset + data.length);
  }

  /**
   * An offset equal to readLength yields an empty array through copyOfRange. A negative offset
   * makes copyOfRange throw.
   */
  public final byte[] read(int offset){
    if (offset > readLength)
    {
      return new byte[0];
    }
    return Arrays.copyOfRange(readBuffer, offset, readLength);
  }

  public final void clearWriteBuffer()
  {
    Arrays.fill(writeBuffer, 0, writeLength, (byte)0);
    writeLength = 0;
  }

  public final void swapBuffers()
  {
    // Readers see exactly the bytes last written. The old read buffer becomes the write buffer and
    // is zeroed over the old read length.
    final int oldLength = readLength;
    readLength = writeLength;

    byte[] tmp = readBuffer;
    readBuffer = writeBuffer;
    writeBuffer = tmp;

    writeLength = oldLength;
    clearWriteBuffer();
  }

  public final byte[] getData() {
    return Arrays.copyOfRange(this.readBuffer, 0, this.readLength);
  }

  public final int getLength() {
    return this.readLength;
  }

  @Override
  public final int hashCode() {
    // Combines the same two UUIDs that equals compares, so equal characteristics always produce
    // equal hashes.
    int hash = 1;
    int uuidHash = this.uuid != null ? this.uuid.hashCode() : 0;
    int serviceUuidHash = this.serviceUuid != null ? this.serviceUuid.hashCode() : 0;
    hash = 181 * hash + uuidHash;
    hash = 181 * hash + serviceUuidHash;

    return hash;
  }

  @Override
  public final boolean equals(Object obj) {
    // The instanceof test returns false for a null argument before any field is read.
    if (!(obj instanceof TelmerexCharacteristic)) return false;
    if (obj == this) return true;
    TelmerexCharacteristic other = (TelmerexCharacteristic)obj;
    if (!other.uuid.equals(this.uuid)) return false;
    if (!other.serviceUuid.equals(this.serviceUuid)) return false;

    return true;
  }

  @Override
  public final String toString()
  {
    return "Bluetooth Characteristic with UUID " + this.characteristic.getUuid() + " and " + this.maxLength + " Bytes";
  }

  /**
   * Identity fields; their values, not the buffer contents, decide equality.
   */
  private UUID uuid = null;
  private UUID serviceUuid = null;
  private BluetoothGattCharacteristic characteristic = null;
  private BleTypes.AccessType access;
  private int maxLength;
  private int readLength;
  private int writeLength;

  /**
   * Readers copy data from readBuffer while writes fill writeBuffer. swapBuffers exchanges the two
   * arrays, so the two arrays are never the same object.
   */
  private byte[] readBuffer;
  private byte[] writeBuffer;
}
