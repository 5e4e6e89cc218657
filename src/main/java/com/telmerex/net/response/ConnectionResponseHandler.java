/*
 * Routes a parsed server response to a ConnectionListener: an OK status calls success() and
 * ignores the payload, and any other outcome passes its code and message to fail(). Construction
 * throws ClassCastException if the listener isn't a ConnectionListener.
 */
package com.telmerex.net.response;

import com.elrevia.server.listeners.BaseListener;
import com.elrevia.server.listeners.ConnectionListener;

import org.json.JSONObject;

public final class ConnectionResponseHandler extends ResponseHandler {
    private ConnectionListener listener;

    public ConnectionResponseHandler(BaseListener listener) {
        this.listener = (ConnectionListener) listener;
    }

    @Override
    protected final void onFailure(int code, String msg) {
        this.listener.fail(code, msg);
    }

    @Override
    protected final void onSuccess(JSONObject payload) {
        this.listener.success();
    }
}
