/*
 * Simulates the payment directory applet as one shared instance whose process answers by INS
 * alone. D4 returns the current FCI, A4 returns a fixed template, and D2 replaces the FCI that
 * later D4 calls return. Successful answers are the template bytes followed by 90 00; an unknown
 * instruction gets two zero bytes.
 */
package com.calrolix.apdu;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

/**
 * Software simulation of the Payment directory applet.
 */
public final class PaymentDirectoryApplet
  implements ApduProcessor
{
  private static PaymentDirectoryApplet instance;
  /**
   * Current FCI, returned by INS D4 and replaced by INS D2; starts with the same bytes as
   * defaultFciTemplate.
   */
  private byte[] fciTemplate = new byte[] { 111, 44, -124, 14, 50, 80, 65, 89, 46, 83, 89, 83, 46, 68, 68, 70, 48, 49, -91, 26, -65, 12, 23, 97, 21, 79, 7, -96, 0, 0, 0, 3, 16, 16, 80, 10, 86, 105, 115, 97, 32, 68, 101, 98, 105, 116 };
  private byte[] defaultFciTemplate = new byte[] { 111, 44, -124, 14, 50, 80, 65, 89, 46, 83, 89, 83, 46, 68, 68, 70, 48, 49, -91, 26, -65, 12, 23, 97, 21, 79, 7, -96, 0, 0, 0, 3, 16, 16, 80, 10, 86, 105, 115, 97, 32, 68, 101, 98, 105, 116 };
  private byte[] recordTemplate = new byte[] { 111, 32, -124, 14, 50, 80, 65, 89, 46, 83, 89, 83, 46, 68, 68, 70, 48, 49, -91, 14, -65, 12, 11, 97, 9, 79, 7, -96, 0, 0, 0, 3, 16, 16 };

  private PaymentDirectoryApplet()
  {
  }

  /**
   * Created lazily on the first call; all callers then share the same FCI state.
   */
  public static PaymentDirectoryApplet getInstance()
  {
    if (instance == null)
      instance = new PaymentDirectoryApplet();
    return instance;
  }

  @Override
  public byte[] process(byte[] command)
    throws SeConnectionException
  {
    int length = 0;
    byte[] message = new byte[256];
    // CLA and P2 are ignored.
    int ins = command[1] & 0xFF;
    int p1 = command[2] & 0xFF;
    // Only the header and Lc data bytes are copied, so the command must hold at least 5 + Lc bytes
    // or arraycopy throws.
    int cmdLen = 5 + (command[4] & 0xFF);
    byte[] tempApdu = new byte[cmdLen];
    System.arraycopy(command, 0, tempApdu, 0, cmdLen);
    
    switch (ins)
    {
    case 0xD4: //Return the current FCI
      length = this.fciTemplate.length;
      System.arraycopy(this.fciTemplate, 0, message, 0, this.fciTemplate.length);
      break;

    case 0xA4: //Select
      // Select ignores the AID in the command and always answers with recordTemplate.
      length = this.recordTemplate.length;
      System.arraycopy(this.recordTemplate, 0, message, 0, this.recordTemplate.length);
      break;

    case 0xD2: //Update the FCI, selected by P1
      // P1 5 installs a short 18-byte template and P1 4 restores the default; with any other P1,
      // Lc 3 gives a 21-byte FCI ending in the 3 data bytes.
      if(p1 == 05)
         this.fciTemplate = new byte[] { 111, 16, -124, 14, 50, 80, 65, 89, 46, 83, 89, 83, 46, 68, 68, 70, 48, 49 };
       else if(p1 == 04)
         this.fciTemplate = this.defaultFciTemplate;
       else {
    	   // The first 18 bytes of the default FCI are kept, and the command data is placed after
    	   // them.
    	   fciTemplate = new byte[18 + (tempApdu[4] & 0xFF)];
    	   System.arraycopy(this.defaultFciTemplate, 0, fciTemplate, 0, 18);
    	   System.arraycopy(tempApdu, 5, fciTemplate, 18, (tempApdu[4] & 0xFF));
       }
      break;

    default:
      return new byte[2];
    }
    // D2 leaves length at 0, so its answer is just 90 00.
    byte[] response = new byte[2 + length];
    if (length > 0)
      System.arraycopy(message, 0, response, 0, length);
    ByteArray.putShortBE(0x9000, response, length);
    return response;
  }
}
