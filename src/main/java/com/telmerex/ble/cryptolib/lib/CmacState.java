package com.telmerex.ble.cryptolib.lib;

/**
 * Context for CmacAes128Impl.
 */
final class CmacState {
  /**
   * Ctor.
   */
  public CmacState() {
    // All arrays are one AES block of 16 bytes; CMAC code relies on this size.
    constantL = new byte[16];

    subkey2 = new byte[16];

    buffer = new byte[16];

    // Number of valid bytes in buffer, from 0 to 16.
    bufferLength = 0;
  }

  /**
   * Holds L during init, afterwards the subkey for a complete last block.
   */
  public byte[] constantL;
  /**
   * Subkey for a padded last block, derived from constantL.
   */
  public byte[] subkey2;
  /**
   * Store current incomplete cipher block for cmacUpdate and cmacFinal.
   */
  public byte[] buffer;
  /**
   * Use in cmacUpdate, representing the current length of the buffer.
   */
  public short bufferLength;
}
