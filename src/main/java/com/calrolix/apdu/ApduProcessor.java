package com.calrolix.apdu;

import com.calrolix.secureelement.SeConnectionException;

/**
 * Handles one command APDU for a simulated applet.
 */
public interface ApduProcessor
{
  /**
   * Process an APDU.
   * @param command The command APDU.
   * @return The response APDU.
   */
  public byte[] process(byte[] command)
    throws SeConnectionException;
}
