package com.telmerex.net.response;

import com.google.gson.Gson;
import com.elrevia.params.Status;
import com.elrevia.params.StatusCodes;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the status object at the root or one level down, then sends the payload holding it to
 * onSuccess or the status to onFailure.
 */
public abstract class ResponseHandler {

    private JSONObject payload = null;

    public final void handleResponse(JSONObject response) {
        if (response == null) {
            onFailure(StatusCodes.SERVER_INVALID_RESPONSE,"No response from server");
            return;
        }

        Status status = null;
        boolean success;

        try {

            status = this.parseStatus(response);

            // Only status code 29000 counts as success.
            success = status != null && status.getCode() == StatusCodes.OK;

        } catch (Throwable e) {
            if (status != null) {
                onFailure(status.getCode(), status.getDescription());
            } else {
                onFailure(StatusCodes.SERVER_INVALID_RESPONSE,"Response does not contain status");
            }
            // The failure is reported and the exception is still rethrown to the caller.
            throw e;
        }
        if (success) {
            onSuccess(this.payload);
            return;
        }
        if (status != null) {
            onFailure(status.getCode(), status.getDescription());
            return;
        }
        onFailure(StatusCodes.SERVER_INVALID_RESPONSE,"Response does not contain status");
    }

    /**
     * Payload becomes root if status is a top-level key; otherwise the first nested object that
     * holds a status. Without either the result is null.
     */
    private Status parseStatus(JSONObject root) {// Get Status of request
        try {

            //Just here for logging...
            root.toString(5);
            this.payload = null;
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("status")) //Our object is at the root
                {
                    this.payload = root;
                    break;
                }

                // Otherwise the payload is the nested object that holds the status
                JSONObject nested = root.optJSONObject(key);
                if (nested != null && nested.has("status")) {
                    this.payload = nested;
                    payload.toString(5);
                    break;
                }

            }
            if (payload == null) {
                return null;
            }

            JSONObject status = (JSONObject) payload.get("status");

            final Gson g = new Gson();
            return g.fromJson(status.toString(), Status.class);
        } catch (JSONException e) {
            // handleResponse reports this status as the failure.
            return new Status(StatusCodes.SERVER_INVALID_RESPONSE,"Incorrectly formatted response from server");
        }
    }

    protected abstract void onFailure(int code, String msg);

    protected abstract void onSuccess(JSONObject payload);
}
