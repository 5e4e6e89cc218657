/*
 * Turns a server response into a device id for a BytesResultListener by decoding the Base64
 * deviceId field of the payload.
 */
package com.telmerex.net.response;

import android.util.Base64;

import com.elrevia.params.StatusCodes;
import com.elrevia.server.listeners.BaseListener;
import com.telmerex.listener.BytesResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceIdResponseHandler extends ResponseHandler {
    private BytesResultListener listener;

    public DeviceIdResponseHandler(BaseListener listener) {
        this.listener = (BytesResultListener) listener;
    }

    @Override
    protected final void onFailure(int code, String msg) {
        // An already-registered wallet counts as success, with null data since no id comes back.
        if (code == StatusCodes.WALLET_ALREADY_REGISTERED)
            listener.onBytesResult(true, null);
        else
            listener.fail(code, msg);
    }

    @Override
    protected final void onSuccess(JSONObject payload) {
        // Stays null if deviceId is missing, isn't a string or can't be read, yet success is still
        // reported.
        byte[] data = null;

        try {
            if (payload.has("deviceId")) {
                Object temp = payload.get("deviceId");
                if (temp instanceof String) {
                    data = Base64.decode(((String) temp).getBytes(), Base64.DEFAULT);
                }
            }
        } catch (
                JSONException e) {

        }

        listener.onBytesResult(true, data);
    }
}
