/*
 * Implements SecureElement without hardware by routing each exchange to a software applet chosen
 * by AID. open picks the applet, exchange calls open before every command and passes the command
 * to ApduProcessor.process, and close or release drop the current applet. A 10 ms sleep before
 * open and before each command imitates card latency.
 */
package com.calrolix.apdu;

import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Simulated Secure Element connection.
 */
public class SimulatedSeConnection
  implements SecureElement
{
  /**
   * Static, so every connection shares it; lookups use lower-cased AIDs.
   */
  private static Map<String, ApduProcessor> appletCache = new HashMap<String, ApduProcessor>();
  private ApduProcessor currentApplet;

  private static void delay()
  {
    try
    {
      java.lang.Thread.sleep(10);
    }
    catch (java.lang.InterruptedException ie)
    {
      // An interrupt is printed and swallowed, so the caller continues without the full delay.
      ie.printStackTrace();
    }
  }

  @Override
  public void close(String aid)
    throws SeConnectionException
  {
    currentApplet = null;
    appletCache.remove(aid.toLowerCase());
  }

  @Override
  public void enableContactlessInterface(boolean enable)
    throws SeConnectionException
  {
  }

  @Override
  public byte[] exchange(String aid, byte[] command)
    throws SeConnectionException
  {
    // open runs on every exchange, so the aid alone decides which applet receives the command.
    open(aid);
    delay();
    ByteArray.bytesToHexString(command);
    byte[] response = currentApplet.process(command);
    ByteArray.bytesToHexString(response);
    return response;
  }

  @Override
  public byte[] getSelectResponse(String aid)
  {
    return null;
  }

  @Override
  public int getType()
  {
    // Returns type 3, where DeviceFidelityConnection returns 2.
    return 3;
  }

  @Override
  public void open(String aid)
    throws SeConnectionException
  {
    delay();
    aid = aid.toLowerCase();
    currentApplet = appletCache.get(aid);
    if (currentApplet == null)
    {
      // The lower-cased AID must match exactly for the directory applet; the next two checks match
      // by prefix, and any other AID throws with REASON_APPLET_NOT_PRESENT.
      if (aid.equals("325041592e5359532e4444463031"))
        currentApplet = PaymentDirectoryApplet.getInstance();
      else if (aid.startsWith("a000000003"))
        currentApplet = PaymentApplet.getInstance(aid);
      else if (aid.startsWith("a000000004"))
        currentApplet = EmvApplet.getInstance(aid);
      else
        throw new SeConnectionException(null, "Applet not found", SeConnectionException.REASON_APPLET_NOT_PRESENT);
    }
  }

  @Override
  public void release()
  {
    currentApplet = null;
    appletCache.clear();
  }
}
