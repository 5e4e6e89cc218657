/*
 * Extracts the wallet instance id and token from a successful response for a StringResultListener;
 * each field arrives as null when missing or not a string, and success is still reported.
 */
package com.telmerex.net.response;

import com.elrevia.params.StatusCodes;
import com.elrevia.server.listeners.BaseListener;
import com.telmerex.listener.StringResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class WalletTokenResponseHandler extends ResponseHandler {
    private StringResultListener listener;

    public WalletTokenResponseHandler(BaseListener listener) {
        this.listener = (StringResultListener) listener;
    }

    @Override
    protected final void onFailure(int code, String msg) {
        // An already-registered wallet is treated as success with neither id nor token.
        if (code == StatusCodes.WALLET_ALREADY_REGISTERED)
            this.listener.onStringResult(true, null,null);
        else
            this.listener.fail(code, msg);
    }

    @Override
    protected final void onSuccess(JSONObject payload) {
        String walletInstanceId = null;
        String txToken = null;

        // A JSONException keeps whichever of the two values was read before it.
        try {
            if (payload.has("walletInstanceId")) {
                Object temp = payload.get("walletInstanceId");
                if (temp instanceof String) {
                    walletInstanceId = (String) temp;
                }

            }
            if(payload.has("token"))
            {
                Object temp = payload.get("token");
                if(temp instanceof String)
                    txToken = (String) temp;
            }
        } catch (
                JSONException e) {

        }

        // The success flag is always true on this path; failures come through onFailure.
        this.listener.onStringResult(true, walletInstanceId, txToken);
    }
}
