package com.telmerex.network;

import android.os.AsyncTask;

import com.telmerex.listener.HttpResponseListener;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Runs one HTTP post in the background; setRequest must be called before execute.
 */
public final class HttpPostTask extends AsyncTask {

    /** Listens to the response. */
    private HttpResponseListener listener;

    /** The http post request. */
    private HttpPost request;

    /**
     * The constructor method.
     *
     * @param listener the {@link HttpResponseListener} that handles the response.
     */
    public HttpPostTask(final HttpResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Actual post request to be run in background.
     *
     * @param httpClients array of http client objects; only the one at index 0 is used
     *
     * @return returns the HTTP response from the server
     */
    private CloseableHttpResponse executeRequest(final CloseableHttpClient... httpClients) {

        // Null is returned on any protocol or I/O failure, so the listener has to check for null.
        CloseableHttpResponse response = null;

        try {
            // The caller must pass at least one client, otherwise this throws
            // ArrayIndexOutOfBoundsException.
            response = httpClients[0].execute(request);
        } catch (ClientProtocolException e) {
            response = null;
        } catch (IOException e) {
            response = null;
        }

        return response;
    }

    /**
     * Sets the http request.
     *
     * @param request the request to set.
     */
    public final void setRequest(final HttpPost request) {
        this.request = request;
    }

    /**
     * Performs the http post request.
     *
     * @param httpClients as described by executeRequest()
     * @return the HTTP response
     */
    @Override
    public final Object doInBackground(final Object[] httpClients) {
        // execute(client) hands its argument over in an Object array.
        return executeRequest((CloseableHttpClient) httpClients[0]);
    }

    /**
     * Sends the response to be processed on the UI thread.
     *
     * @param httpResponseObject the response object sent to the appropriate listener
     */
    @Override
    public final void onPostExecute(final Object httpResponseObject) {
        final CloseableHttpResponse response = (CloseableHttpResponse) httpResponseObject;
        // The listener receives the response unclosed and is responsible for closing it.
        listener.onHttpResponse(response);
    }
}
