/*
 * Sends a JSON request to the secure element and turns its JSON reply into a success or failure
 * callback. run serializes the JSONObject to bytes, opens the element, exchanges the bytes and
 * parses the reply text into a Status with Gson. A zero code calls onSuccess. A null reply or a
 * nonzero code becomes an SeConnectionException passed to onFailure, with getDesc supplying a text
 * for the code.
 */
package com.telmerex.core.worker;

import com.google.gson.Gson;
import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.elrevia.params.Status;
import com.telmerex.core.callback.ResultCallback;
import com.telmerex.core.technology.BleTechnology;

import org.json.JSONObject;

/**
 * Transports a JSON-based APDU through the secure element and returns the result
 * with the ResultCallback.
 */
public final class JsonApduThread extends Thread {

    private SecureElement secureElement;
    private BleTechnology technologyAdapter;

    private Gson gson;
    private JSONObject apdu;
    private ResultCallback resultCallback;

    public JsonApduThread(final JSONObject apdu,
                          final BleTechnology technologyAdapter,
                          final SecureElement secureElement,
                          final ResultCallback resultCallback) {
        this.apdu = apdu;
        this.technologyAdapter = technologyAdapter;
        this.secureElement = secureElement;
        this.resultCallback = resultCallback;

        gson = new Gson();
    }

    public final void run() {
        // The request bytes come from the JSON text in the platform default charset, and the reply
        // is decoded the same way by the String constructor below.
        final byte[] apduData = apdu.toString().getBytes();

        // If the thread is already interrupted, run returns without opening the element and
        // without calling either callback.
        if (!isInterrupted()) {
            try {
                secureElement.open(null);
                final byte[] response = secureElement.exchange(null, apduData);

                if (response == null) {
                    // Thrown inside the try, so it lands in the same catch as connection errors
                    // and is reported through onFailure.
                    throw new SeConnectionException(null, "No response data returned");
                }

                final String responseToJsonString = new String(response);
                final Status status = gson.fromJson(responseToJsonString, Status.class);

                if (status.getCode() != 0) {
                    // The raw reply bytes travel with the exception, so the failure callback gets
                    // them together with the mapped description.
                    throw new SeConnectionException(response, getDesc(status));
                }

                resultCallback.onSuccess();
            } catch (SeConnectionException exception) {
                resultCallback.onFailure(exception);
            }
        }
    }

    /**
     * Maps a nonzero status code to a fixed message; for example, -101 gives the authentication
     * failure text. Any code without a case, such as -1, falls to default and yields "Unknown
     * Error". Placing default first does not change matching, because Java checks every case label
     * before falling back to default.
     */
    private String getDesc(Status status) {
        String desc;

        switch (status.getCode()) {
            default:
                desc = "Unknown Error";
                break;
            case -100:
                desc = "There was no file found with the given filename.";
                break;
            case -101:
                desc = "Authentication failed (access group is wrong etc.).";
                break;
            case -102:
                desc = "One of the parameters used to access the data in the storage was invalid.";
                break;
            case -103:
                desc = "The item already exists in the keychain.";
                break;
            case -104:
                desc = "The keychain access group is missing in the entitlements or has the wrong value in the code.";
                break;
            case -2:
                desc = "The precondition was sent (in a READ or DELETE) and did not " +
                        "match the hash computed from the data (= data has changed).";
                break;
            case -200:
                desc = "Internal (undefined) error.";
                break;
            case -202:
                desc = "A necessary key/value combination is missing in the JSON Apdu";
                break;
            case -201:
                desc = "The operation is not WRITE, READ, DELETE or INVENTORY " +
                        "(or the operation value is undefined)";
                break;
        }

        return desc;
    }
}
