/*
 * Sends a single activation command for a MIFARE emulation Service Object and reports the outcome
 * to a ResultCallback. run validates the optional SOID, opens the secure element on a fixed applet
 * identifier, builds the command bytes and sends them through the MifareTechnology transport. It
 * then maps the two-byte status at the end of the response to success or to a described
 * SeConnectionException. The transport is closed before the callback fires, and a run that ends
 * normally calls exactly one of onSuccess or onFailure.
 */
package com.telmerex.core.worker;

import com.calrolix.secureelement.SecureElement;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.utilities.ByteArray;
import com.telmerex.core.callback.ResultCallback;
import com.telmerex.core.technology.MifareTechnology;

/**
 * Activates the Service Object including a SOID for MIFARE emulation.
 */
public final class ServiceObjectActivationThread extends Thread {

    private MifareTechnology apduTransport;
    private ResultCallback resultCallback;
    private SecureElement secureElement;
    /**
     * Holds the exception caught during the exchange, so the callback can be made after the
     * transport is closed in the finally block.
     */
    private Exception error = null;
    private String soid;
    private boolean activate;


    /**
     * @param apduTransport  to send APDUs from this thread
     * @param resultCallback to report the status
     * @param secureElement  on which the service manager applet is opened
     * @param soid           unique ID for the service to be activated
     * @param activate       state of the applet after the operation
     */
    public ServiceObjectActivationThread(MifareTechnology apduTransport,
                                         ResultCallback resultCallback,
                                         SecureElement secureElement,
                                         String soid,
                                         boolean activate) {
        this.apduTransport = apduTransport;
        this.resultCallback = resultCallback;
        this.secureElement = secureElement;
        this.soid = soid;
        this.activate = activate;
    }


    public final void run() {
        byte[] soidBytes = (soid != null) ? soid.getBytes() : null;
        // Length is the byte count under the platform default charset, not the character count; a
        // null SOID gives length 0.
        int soidLength = (soidBytes != null) ? soidBytes.length : 0;

        if (soid != null && soidLength != 8) {
            // This check sits outside the try block: nothing is open yet, so only the callback hears.
            resultCallback.onFailure(new SeConnectionException(null, "Invalid SOID length"));
            return;
        }

        try {
            secureElement.open("A0000003964D6634");

            int op;

            // op is 0x01 when activate is true and 0x00 when it is false; with no SOID it is 0x02
            // and the activate flag is ignored.
            if (soid != null) {
                op = (activate) ? 0x01 : 0x00;
            } else {
                op = 0x02;
            }

            // header (5 bytes), SOID and trailing byte
            int dataLen = 1 + 1 + 1 + 1 + 1 + soidLength + 1;

            // Worked sizes: an 8-byte SOID gives 5 + 8 + 1 = 14 bytes, and a null SOID gives 6.
            // The trailing byte is never assigned and stays 0 from array initialization.
            byte[] data = new byte[dataLen];

            data[0] = (byte) 0x80;
            data[1] = (byte) 0x51;
            data[2] = (byte) op;
            data[3] = (byte) 0x00;
            // The fifth byte carries the SOID length, which is 8 or 0, the only two values that
            // reach this point.
            data[4] = (byte) soidLength;

            if (soid != null) {
                System.arraycopy(soidBytes, 0, data, 5, soidLength);
            }

            // The command goes out through apduTransport, not through secureElement, which is only
            // opened above.
            final byte[] response = apduTransport.transmit(data);

            if (response == null) {
                throw new SeConnectionException(null, "No response data returned");
            }

            // The status word is read big-endian from the last two bytes; for example, a response
            // ending 90 00 gives 0x9000. The response needs at least two bytes for this index to
            // be valid.
            final int responseCode = ByteArray.getShortBE(response, response.length - 2);

            switch (responseCode) {
                case 0x9000:
                    break;

                case -126:
                    throw new SeConnectionException(response,
                            "Application not found");

                case -96:
                    throw new SeConnectionException(response,
                            "A sector is defective and the Service Object has been deactivated.");

                case 6:
                    throw new SeConnectionException(response,
                            "The activation failed becasue another MIFARE4MOBILE Service Manager" +
                                    " owns the MIFARE Emulation. This error can be returned if a " +
                                    "SM which doesn't own the emulation try to activate or " +
                                    "deactivate a Service Object");

                case 7:
                    throw new SeConnectionException(response,
                            "The Service Manager cannot access some sectors because of mismatches " +
                                    "between Key A and B stored in theService Object and in the " +
                                    "MIFARE Emulation.");

                case 8:
                    throw new SeConnectionException(response,
                            "The Service Object cannot be activated because it is defective.");
                // Any status other than those listed is reported as a general applet error.
                default:
                    throw new SeConnectionException(response,
                            "General Error reported by applet");
            }
        } catch (SeConnectionException e) {
            error = e;
        } finally {
            // Runs on both the success and failure paths of the try, so the transport is always
            // closed before either callback below.
            apduTransport.close();
        }

        if (error != null) {
            resultCallback.onFailure(error);
        } else {
            resultCallback.onSuccess();
        }
    }
}
