/*
 * Converts a successful response into a Status, an operation id and Base64-decoded data for a
 * StatusResultListener; failures go straight to fail().
 */
package com.telmerex.net.response;

import android.util.Base64;

import com.google.gson.Gson;
import com.elrevia.params.Status;
import com.elrevia.server.listeners.BaseListener;
import com.telmerex.listener.StatusResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class OperationResponseHandler extends ResponseHandler {
    private StatusResultListener listener;

    public OperationResponseHandler(BaseListener listener) {
        this.listener = (StatusResultListener) listener;
    }

    @Override
    protected final void onFailure(int code, String msg) {
        this.listener.fail(code, msg);
    }

    @Override
    protected final void onSuccess(JSONObject payload) {
        Status status = null;
        // optLong yields 0 when operationId is missing or not numeric.
        long operationId = payload.optLong("operationId");
        String dataStr = payload.optString("data");
        byte[] data = Base64.decode(dataStr, Base64.DEFAULT);

        try {
            // A missing or non-object status throws JSONException, leaving status null while the
            // id and data are still delivered.
            JSONObject obj = payload.getJSONObject("status");
            Gson g = new Gson();
            status = g.fromJson(obj.toString(), Status.class);
        } catch (
                JSONException e) {

        }

        this.listener.onStatusResult(status, operationId, data);
    }
}
