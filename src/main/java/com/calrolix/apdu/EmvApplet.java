/*
 * Simulates a payment applet in software. process reads the first two bytes of each command as one
 * instruction key, then accepts it, answers from fixed byte arrays, or throws
 * SeConnectionException carrying a status word. getInstance hands out one instance per AID, so the
 * PIN, try counter, verified flag and Put Data writes persist across calls for the same AID. A
 * successful Verify sets the verified flag, which changes the record Get Data DF47 returns and
 * allows Change offline PIN with P2 0x80; instruction 0x902D with P1P2 2 or 3 clears it.
 */
package com.calrolix.apdu;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.calrolix.utilities.TlvWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Software simulation of an EMV Applet.
 */
public final class EmvApplet implements ApduProcessor
{
  /**
   * Keyed by the upper-cased AID, so AIDs that differ only in letter case share one applet and its
   * PIN state; entries are never removed.
   */
  private static Map<String, EmvApplet> instances = new HashMap<String, EmvApplet>();
  /**
   * Latest command passed to process; most thrown exceptions carry it.
   */
  private byte[] lastCommand;
  /**
   * issuerData and defaultData are one byte each. Put Data overwrites them in place and Get Data
   * DF60 and DF48 return the same arrays, so writes show up in later reads.
   */
  private byte[] issuerData = { 0 };
  private byte[] defaultData = { 0 };
  private byte[] verifiedRecord = ByteArray.hexStrToBytes("110101120101012a130404393031160F000001000400000031303330373135161100000100040000003230303031303230350145171B000001000600000035343039203438343020303031332033353731170F00000100040000003132202f203132171500000100040000004e464320476f6c642054657374020D170B0000018002000000393939");
  private byte[] unverifiedRecord = ByteArray.hexStrToBytes("110101120101012A130404393031160F000001000400000031303330373135161100000100040000003230303031303230350134181B000001000600000035343039205858585820585858582033353731181500000100040000004e464320476f6c642054657374");
  private byte[] atc = { 00, 00 };
  /**
   * Starts at 3. Each failed Verify decrements it, and a successful Verify or Change offline PIN
   * resets it to 3. Get Data 9F17 returns this array itself.
   */
  private byte[] pinTryCounter = { 3 };
  /**
   * These literals are decimal, so 30 is stored as byte 0x1E.
   */
  private byte[] limitData = { 00, 30 };
  private byte[] thresholdData = { 00, 30 };
  private byte[] offlineLimit = { 00, 30 };
  private byte[] cardholderName = "Jane".getBytes();
  private byte[] cvmData = { 0x00, 0x00, (byte) 0xFC, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
  private byte[] statusFlag = { 0 };
  private byte[] flagData = { 0 };
  private byte[] balanceData = { 0, 0, 0, 0, 1, 0 };
  private byte[] vlpSupport = { 3 };
  private byte[] cumulativeData = { 0, 0, 0, 0, 2, 0 };
  private byte[] upperLimitIndicator = { 4 };
  private byte[] counterBuffer = new byte[4];
  private byte[] currencyCounter = new byte[4];
  private byte[] expiryDate = new byte[3];
  private byte[] logEntry = { 20, 6 };
  private byte[] logFormat = ByteArray.hexStrToBytes("9f36029f27019f02069f03065f2a029a039c019f4e14");
  private byte[] responseTag = { 8, 0x26 };
  private byte[] fciData = ByteArray.hexStrToBytes("800000000001000978121010005aa0400304b000");
  private byte[] altFciData = ByteArray.hexStrToBytes("800000000001000978121010005aa0400304b000");
  /**
   * Set by a successful Verify and cleared only by instruction 0x902D with P1P2 2 or 3; it picks
   * verifiedRecord over unverifiedRecord for Get Data DF47.
   */
  private boolean pinVerified = false;
  /**
   * Compared with 8 data bytes of Change offline PIN: at offset 5 when P2 is 0x00, at offset 13
   * when P2 is 0x01.
   */
  private byte[] unblockKey = { 49, 50, 51, 52, 53, 54, 55, 56 };
  /**
   * Eight bytes compared against the Verify data starting at offset 5; Change offline PIN with P2
   * 0x01 or 0x80 replaces them.
   */
  private byte[] pinValue = { 36, 18, 52, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1 };

  /**
   * Returns the applet for an AID and creates it on first use; aid must not be null because it is
   * upper-cased first.
   */
  public static EmvApplet getInstance(String aid)
  {
    aid = aid.toUpperCase();
    EmvApplet applet = instances.get(aid);
    if (null == applet)
    {
      applet = new EmvApplet();
      instances.put(aid, applet);
    }
    return applet;
  }

  @Override
  public byte[] process(byte[] command)
    throws SeConnectionException
  {
    lastCommand = command;

    // Default answer 90 00, kept by the instructions that only validate or accept.
    byte[] response = { (byte) 0x90, 0 };
    // CLA and INS form one key, e.g. bytes 80 CA give 0x80CA, so the same INS under another CLA
    // falls to the default branch with 6D00.
    int ins = ByteArray.getShortBE(command, 0);
    switch (ins)
    {
    case 0x802A:
    case 0x80AE:
    case 0x80D0:
    case 0xE002: //Accepted without processing
      break;

    case 0x80A8: //Get Processing Options
      // Only P1P2 00 00 with Lc 2 and data 83 00 passes; nothing else about the command is used.
      if (command[2] != 0 || command[3] != 0)
        throw new SeConnectionException(command, "Invalid P1 P2.", 0x6A86);
      if (command[4] != 2)
        throw new SeConnectionException(command, "Invalid Lc.", 0x6A86);
      if (ByteArray.getShortBE(command, 5) != 0x8300)
        throw new SeConnectionException(command, "Invalid data.", 0x6A86);
      break;

    case 0x0020: //Verify
      // A counter of 0 blocks verification before any comparison, so the PIN cannot be tried again
      // until Change offline PIN resets the counter.
      if (pinTryCounter[0] == 0)
        throw new SeConnectionException(lastCommand, "MPin Blocked.", 0x6A86);
      if (!(ByteArray.arrayCompare(pinValue, 0, command, 5, pinValue.length)))
      {
        // On a mismatch the counter drops and its new value goes into the low nibble of 63Cx: from
        // 3, a wrong PIN gives 2 and status 0x63C2; values above 15 are capped at 0x63CF.
        pinTryCounter[0] = (byte) (pinTryCounter[0] - 1);
        short sw = 0x63C0;
        if (pinTryCounter[0] > 0x0F)
          sw = 0x63CF;
        else
          sw |= pinTryCounter[0];
        throw new SeConnectionException(lastCommand, "Invalid passcode entry.", sw);
      }
      pinVerified = true;
      pinTryCounter[0] = 3;
      break;

    case 0x00B2: //Read Record
      // P2 0x5C selects fciData and any other P2 selects altFciData; the record number in P1 is
      // not used.
      if (command[3] != (byte) 0x5C)
        response = this.altFciData;
      else
        response = this.fciData;
      if (response != null)
      {
        // Copies the record into a buffer two bytes longer and appends 90 00.
        final byte[] r;
        r = new byte[2 + response.length];
        System.arraycopy(response, 0, r, 0, response.length);
        r[r.length - 2] = (byte) 0x90;
        r[r.length - 1] = 0;
        response = r;
      }
      else
        response = new byte[] { 0x6F, 0 };
      break;

    case 0x0084: //Get Challenge
      // Fixed eight bytes, returned without a status word.
      response = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
      break;

    case 0x80CA: //Get Data, tag in P1 P2
      // P1 and P2 together give the tag, e.g. 9F 36 gives 0x9F36; a one-byte tag such as 0xC9
      // needs P1 0x00.
      int tag = ByteArray.getShortBE(command, 2);
      byte[] value;
      switch (tag)
      {
      case 0xC9:
        value = responseTag;
        break;
      case 0x9F50:
        value = balanceData;
        break;
      case 0xDF60:
        value = issuerData;
        break;
      case 0x9F7A:
        value = vlpSupport;
        break;
      case 0x9F58:
        value = cumulativeData;
        break;
      case 0x9F59:
        value = upperLimitIndicator;
        break;
      case 0x5F24: //Expiry date
        value = expiryDate;
        break;
      case 0x9F17: //PIN try counter
        value = pinTryCounter;
        break;
      case 0xDF61:
        value = statusFlag;
        break;
      case 0xD5:
        value = counterBuffer;
        break;
      case 0xD7:
        value = currencyCounter;
        break;
      case 0xDF55:
        value = thresholdData;
        break;
      case 0xDF4A:
        value = offlineLimit;
        break;
      case 0xDF51:
        value = cvmData;
        break;
      case 0xDF50:
        value = cardholderName;
        break;
      case 0x9F36: //ATC
        value = atc;
        break;
      case 0xDF49:
        value = null;
        break;
      case 0x9F4D: //Log entry
        value = logEntry;
        break;
      case 0x9F4F: //Log format
        value = logFormat;
        break;
      case 0xDF48:
        value = defaultData;
        break;
      case 0xDF56:
        value = flagData;
        break;
      case 0xDF4D:
        value = limitData;
        break;
      case 0xDF47:
        if (pinVerified)
          value = verifiedRecord;
        else
          value = unverifiedRecord;
        break;              
      default:
        throw new SeConnectionException(lastCommand, "Unexpected error.", 0x6D00);
      }
      int tagLen;
      // A tag with any bit set above the low byte is written as two bytes; any other tag is
      // written as one.
      if ((tag & ~0xFF) != 0)
        tagLen = 2;
      else
        tagLen = 1;
      
      // DF49 maps to null and is answered with the tag and a zero length byte only, with no status
      // word.
      if (value == null)
      {
        byte[] r2 = new byte[tagLen + 1];
        r2[TlvWriter.writeTag(tag, r2, 0)] = 0;
        response = r2;
        break;
      }
      int rlen;
      // The size is the tag, an optional 0x81 prefix, one length byte, the value and 2 status
      // bytes. For ATC 9F36 with 2 bytes that is 2+2+3 = 7 bytes: 9F 36 02 00 00 90 00.
      if (value.length > 127)
        rlen = tagLen + value.length + 4;
      else
        rlen = tagLen + value.length + 3;
      response = new byte[rlen];
      // writeTag's return value is used as the next write position after the tag bytes.
      int rpos = TlvWriter.writeTag(tag, response, 0);
      if (value.length > 127)
        response[rpos++] = (byte) 0x81;
      response[rpos++] = (byte) value.length;
      System.arraycopy(value, 0, response, rpos, value.length);
      response[response.length - 2] = (byte) 0x90;
      response[response.length - 1] = 0;

      break;

    case 0x80D2: //Change offline PIN
      // P1 must be 0. P2 chooses the mode: 0x00 checks the PUK only, 0x01 takes a new PIN followed
      // by the PUK, and 0x80 takes a new PIN only if Verify has succeeded.
      if (command[2] != 0)
        throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid P1.", 0x6A86);
      switch (command[3])
      {
      case 0x00:
        if (command[4] != 8)
          throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid length.", 0x6A86);
        if (ByteArray.arrayCompare(this.unblockKey, 0, command, 5, this.unblockKey.length) == false)
          throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid PUK.", 0x6A86);
        break;

      case 0x01:
        if (command[4] != 16)
          throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid length.", 0x6A86);
        if (ByteArray.arrayCompare(this.unblockKey, 0, command, 13, this.unblockKey.length) == false)
          throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid PUK.", 0x6A86);
        // The new PIN is the first 8 data bytes; the PUK follows at offset 13.
        System.arraycopy(command, 5, this.pinValue, 0, this.pinValue.length);
        break;

      case (byte) 0x80:
        if (command[4] != 8)
          throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid length.", 0x6A86);
        if (this.pinVerified == false)
          throw new SeConnectionException(lastCommand, "changeOfflinePin: mPin not varified.", 0x6A86);
        System.arraycopy(command, 5, this.pinValue, 0, this.pinValue.length);
        break;

      default:
        throw new SeConnectionException(lastCommand, "changeOfflinePin: Invalid P2.", 0x6A86);
      }
      // Every mode that passes its checks resets the try counter to 3, which also unblocks a
      // counter that had reached 0.
      this.pinTryCounter[0] = 3;
      break;

    case 0x80DA: //Put Data
      byte[] cdi;

      // P1P2 names the target. The number of bytes copied from offset 5 comes from the target
      // array's size, not from Lc.
      switch (ByteArray.getShortBE(command, 2))
      {
      case 0xDF48:
        cdi = defaultData;
        break;
      case 0xDF49:
        // DF49 is accepted but its data is stored nowhere.
        cdi = null;
        break;
      case 0xDF60:
        cdi = issuerData;
        break;
      default:
        throw new SeConnectionException(lastCommand, "Unexpected error.", 0x6D00);
      }
      if (cdi != null)
        System.arraycopy(lastCommand, 5, cdi, 0, cdi.length);
      break;

    // These instructions are always refused with 6D00 here, as they are valid only inside an
    // issuer script.
    case 0x8418:
    case 0x841E:
    case 0x8424:
    case 0x84DA:
    case 0x84DC:
      throw new SeConnectionException(command, "Only valid in an issuer script.", 0x6D00);

    case 0x902D:
      // P1P2, read as one value, must be at most 4. Values 2 and 3 also clear the verified flag;
      // the others just succeed.
      tag = ByteArray.getShortBE(command, 2);
        if (tag > 4)
          throw new SeConnectionException(lastCommand, "Invalid P1 P2.", 0x6A86);
        if (tag == 2 || tag == 3)
          pinVerified = false;
      break;

    default:
      throw new SeConnectionException(command, "Unexpected instruction.", 0x6D00);
    }
    return response;
  }
}
