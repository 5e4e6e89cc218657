package com.telmerex.network;

import android.os.AsyncTask;

import com.elrevia.params.StatusCodes;
import com.telmerex.net.WalletServerClient;
import com.telmerex.net.response.OperationTypeResponseHandler;
import com.telmerex.net.response.ResponseHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronously executes JSON requests against an HTTP server.
 */
public final class JsonRequestTask extends AsyncTask {

    /** The http connection. */
    private HttpURLConnection connection;

    /** The response handler. */
    private ResponseHandler listener;

    /** The json request. */
    private JSONObject request;

    /** The component wallet session manager. */
    private WalletServerClient sessionManager;

    /**
     * Creates a JSON request task against the wallet server.
     *
     * @param connection
     *            The connection to the server.
     * @param listener
     *            The {@link ResponseHandler} to handle the results.
     * @param request
     *            The JSON request.
     * @param sessionManager
     *            The component wallet session manager.
     */
    public JsonRequestTask(
            final HttpURLConnection connection,
            final ResponseHandler listener,
            final JSONObject request,
            final WalletServerClient sessionManager) {
        this.connection = connection;
        this.listener = listener;
        this.request = request;
        this.sessionManager = sessionManager;

        /* Pretty-prints the JSON request; the result is not used. */
        try {
            // Throws JSONException for an unserialisable request, which is swallowed so that
            // construction never fails here.
            request.toString(5);
        } catch (final JSONException e) { }
    }

    /**
     * The actual request to be fired asynchronously.
     *
     * @return Returns the JSON response using a JSONObject instance.
     */
    private JSONObject sendRequest() {
        StringBuilder json;
        BufferedReader reader = null;

        JSONObject responseJSON;

        json = new StringBuilder();

        try {
            /* Write the JSON request to the output stream. */
            final OutputStream outStream = connection.getOutputStream();

            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream,  "UTF-8"));

            writer.write(this.request.toString());
            writer.flush();
            writer.close();
            outStream.close();

            // Forces the request to be sent and the status line to be read before the headers are
            // inspected below.
            connection.getResponseCode();

            /* For operation type requests, pass the session cookie to the session manager. */
            if (listener instanceof OperationTypeResponseHandler) {

                // Only responses to operation type requests carry the session cookie that later
                // requests depend on.
                final List<String> cookieHeaders = this.connection.getHeaderFields().get("Set-Cookie");

                if (null != cookieHeaders) {
                    for (final String cookie : cookieHeaders) {
                        // Every matching cookie is passed on, so when several contain sessionId
                        // the last one wins.
                        if (cookie.contains("sessionId")) {
                            sessionManager.setSessionCookie(cookie);
                        }
                    }
                }
            }

            // Any status other than 200, including other 2xx codes, is reported as an error object
            // rather than parsed.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                /* Receive the JSON response from the server. */
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line = "";
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }

                // Lines are joined without separators, which is harmless for JSON but drops
                // newlines inside the body.
                responseJSON = new JSONObject(json.toString());

                try {
                    reader.close();
                } catch (IOException e) {
                    // Fail silently
                }
            }
            else {

                /* If an HTTP error occurred, build the error into the JSON response. */
                responseJSON = buildUnauthorisedResponse(connection.getResponseCode(), connection.getResponseMessage());
                // Setting this to null stops the finally block from closing a reader that was
                // never opened.
                reader = null;
            }
        } catch (final SSLHandshakeException e) {

            /* An SSL handshake failure is reported as a cancelled request. */
            try {
                // The code -999 lets the handler tell a handshake failure apart from a real HTTP
                // status.
                responseJSON = buildUnauthorisedResponse(StatusCodes.CERTIFICATE_NOT_VALID, "cancelled");
            } catch (final JSONException e2) {
                return null;
            }
        } catch (final IOException e) {

            // I/O and JSON parse failures both yield null, so the handler must accept a null
            // response.
            return null;
        } catch (final JSONException e) {

            return null;
        } finally {

            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Fail silently
                }
            }
            // The connection is always released and cleared, so each task instance can send only
            // one request.
            connection.disconnect();
            connection = null;
        }

        return responseJSON;
    }

    /**
     * Builds an error response object from the passed parameters.
     *
     * @param code the error code to build in to the response object
     * @param description the error description to build in to the response object
     * @return returns the unauthorised response object
     * @throws JSONException if any JSON building errors occur
     */
    private static JSONObject buildUnauthorisedResponse(final int code, final String description) throws JSONException {

        final JSONObject json = new JSONObject();
        final JSONObject authResponse = new JSONObject();
        final JSONObject statusObject = new JSONObject();

        statusObject.put("code", code);
        statusObject.put("description", description);

        authResponse.put("status", statusObject);
        json.put("unauthorisedResponse", authResponse);

        return json;
    }

    /**
     * Performs a request on a background thread.
     *
     * @param requests not used
     *
     * @return the JSON response, or null on error.
     */
    @Override
    protected final Object doInBackground(final Object... requests) {
        return sendRequest();
    }

    /**
     * Sends the response to be processed on the UI thread.
     *
     * @param value the JSON response object
     */
    @Override
    protected final void onPostExecute(final Object value) {
        // Runs on the UI thread and may pass null when the request failed.
        listener.handleResponse((JSONObject) value);
    }
}
