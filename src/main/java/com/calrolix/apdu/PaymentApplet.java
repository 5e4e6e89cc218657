package com.calrolix.apdu;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Software simulation of a payment applet listed in the payment directory: it answers SELECT with
 * its FCI and leaves every other command to the EMV applet of its AID.
 */
public final class PaymentApplet implements ApduProcessor
{
  /**
   * One applet per AID, keyed by the upper-cased hex, so callers that differ only in letter case
   * share one instance and its EMV applet.
   */
  private static Map<String, PaymentApplet> instances = new HashMap<String, PaymentApplet>();
  private final byte[] aid;
  private final EmvApplet emvApplet;

  private PaymentApplet(String aid)
  {
    this.aid = ByteArray.hexStrToBytes(aid);
    this.emvApplet = EmvApplet.getInstance(aid);
  }

  public static PaymentApplet getInstance(String aid)
  {
    aid = aid.toUpperCase();
    PaymentApplet applet = instances.get(aid);
    if (null == applet)
    {
      applet = new PaymentApplet(aid);
      instances.put(aid, applet);
    }
    return applet;
  }

  @Override
  public byte[] process(byte[] command)
    throws SeConnectionException
  {
    // CLA and INS are read together: only class 00 with INS A4 counts as SELECT. P1, P2 and the
    // selected AID are not looked at.
    if (ByteArray.getShortBE(command, 0) != 0x00A4)
      return emvApplet.process(command);
    // FCI: 6F { 84 AID, A5 (empty proprietary template) } 90 00
    byte[] response = new byte[aid.length + 8];
    response[0] = 0x6F;
    // For a 7-byte AID, 6F has length 11 (84, 07, the AID, A5, 00), and the whole response is 15
    // bytes with 90 00.
    response[1] = (byte) (aid.length + 4);
    response[2] = (byte) 0x84;
    response[3] = (byte) aid.length;
    System.arraycopy(aid, 0, response, 4, aid.length);
    // The A5 length byte stays 0, as the new array was filled with zeros.
    response[aid.length + 4] = (byte) 0xA5;
    ByteArray.putShortBE(0x9000, response, aid.length + 6);
    return response;
  }
}
