/*
 * Drives the applet of a secure element with JSON commands and raw APDUs. activate, deactivate and
 * deactivateAll each build a JSON object with an operation field and hand it to send. send runs it
 * on a worker thread and routes the outcome through a TechnologyFactory callback to the listener.
 * transmit passes raw bytes to a separate worker whose reply goes to the caller's DataCallback,
 * while isBleSupported exchanges a command synchronously on the calling thread.
 */
package com.telmerex.core.technology;

import com.google.gson.Gson;
import com.calrolix.secureelement.SeConnectionException;
import com.elrevia.sdk.listeners.BLEListener;
import com.telmerex.core.SdkController;
import com.telmerex.core.ble.BLESupported;
import com.telmerex.core.callback.DataCallback;
import com.telmerex.core.callback.ResultCallback;
import com.telmerex.core.worker.ByteExchangeThread;
import com.telmerex.core.worker.JsonApduThread;

import org.json.JSONException;
import org.json.JSONObject;

public final class BleTechnology extends com.calrolix.secureelement.AppletConnection implements TechnologyControl {

    /**
     * Left package-private so TechnologyFactory can report worker results to this listener.
     */
    BLEListener listener;
    private com.calrolix.secureelement.SecureElement element;
    private SdkController callback;

    public BleTechnology(com.calrolix.secureelement.SecureElement e, BLEListener listener, SdkController callback) {

        // No AID is passed, unlike the other technologies built by TechnologyFactory.
        super(e, null);
        this.element = e;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public final void activate(String walletCustomerAppId, int qualifier) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("operation", "ACTIVATE");
            obj.put("walletCustomerAppId", walletCustomerAppId);
            obj.put("qualifier", qualifier);
        } catch (JSONException e) {
        }
        // A JSONException is ignored, so whatever fields were put before it are still sent.
        send(obj);
    }

    /**
     * Sends a json payload to the sdk applet
     * @param json json payload
     */
    public final void send(JSONObject json) {
        // A fresh callback per send ties the worker's success or failure back to this object's
        // listener.
        ResultCallback resultCallback = new TechnologyFactory(this);
        new JsonApduThread(json, this, element, resultCallback).start();
    }

    /**
     * Sends an apdu to the applet as a byte array
     * @param apdu : The Data Exchange apdu
     * @param dataCallback : Getting the response back from the Applet
     */
    public final void transmit(byte[] apdu, final DataCallback dataCallback) {
        new ByteExchangeThread(apdu, this
            .element, dataCallback).start();
    }

    @Override
    public final void deactivate(String walletCustomerAppId, int qualifier) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("operation", "DEACTIVATE");
            obj.put("walletCustomerAppId", walletCustomerAppId);
            obj.put("qualifier", qualifier);
        } catch (JSONException e) {
        }
        send(obj);
    }

    @Override
    public final void deactivateAll() {
        JSONObject obj = new JSONObject();
        try {
            // Same operation as deactivate, but with no id or qualifier field.
            obj.put("operation", "DEACTIVATE");
        } catch (JSONException e) {
        }
        send(obj);
    }

    /**
     * @return true if BLE is supported otherwise false.
     */
    public final boolean isBleSupported() {
        boolean supported = false;
        Gson gson = new Gson();
        byte[] response;
        JSONObject obj = new JSONObject();
        try {
            obj.put("operation", "BLUETOOTH_SUPPORTED");
        } catch (JSONException e) {
        }
        try {
            byte[] command = obj.toString().getBytes();
            // Opens with a null AID and sends the JSON text in the platform default charset; the
            // reply is read as a string and parsed by Gson into BLESupported.
            element.open(null);
            response = element.exchange(null, command);
            if (response != null) {
                BLESupported data = gson.fromJson(new String(response), BLESupported.class);
                if (data.isSupported()) {
                    supported = true;
                }

            } else {
                // A null reply becomes an exception so it falls to the same catch below and yields
                // false.
                throw new SeConnectionException(null, "No response data returned");
            }

        } catch (SeConnectionException se) {
            return false;
        }
        return supported;
    }
}
