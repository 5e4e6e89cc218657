/*
 * Reads the operation named in a successful response and hands the matching CommandType to a
 * CommandListener. Every path ends in exactly one listener call: onCommand for a known name,
 * otherwise fail with SERVER_INVALID_RESPONSE.
 */
package com.telmerex.net.response;

import com.elrevia.params.StatusCodes;
import com.elrevia.server.listeners.BaseListener;
import com.telmerex.listener.CommandListener;
import com.telmerex.model.CommandType;

import org.json.JSONException;
import org.json.JSONObject;

public final class OperationTypeResponseHandler extends ResponseHandler {
    private CommandListener listener;

    public OperationTypeResponseHandler(BaseListener listener) {
        this.listener = (CommandListener) listener;
    }

    @Override
    protected final void onFailure(int code, String msg) {
        this.listener.fail(code, msg);
    }

    @Override
    protected final void onSuccess(JSONObject payload) {
        CommandType type;
        try {
            if (payload.has("operation")) {
                // valueOf needs the exact constant name; an unknown name throws
                // IllegalArgumentException, reported as a badly formatted response.
                type = CommandType.valueOf(payload.getString("operation"));
            } else {
                // A missing operation key gets its own message, separate from a malformed one.
                this.listener.fail(StatusCodes.SERVER_INVALID_RESPONSE, "Operation not returned by server.");
                return;
            }
        } catch (
                JSONException | IllegalArgumentException e) {
            // Covers an operation value getString can't read and a name with no CommandType
            // constant; returning here keeps onCommand from running with type unset.
            this.listener.fail(StatusCodes.SERVER_INVALID_RESPONSE, "Incorrectly formatted response from server");
            return;
        }

        this.listener.onCommand(type);
    }
}
