/*
 * HttpPostTask calls this after the request with the response, which is null on failure.
 */
package com.telmerex.listener;

import org.apache.http.client.methods.CloseableHttpResponse;

public interface HttpResponseListener {
    void onHttpResponse(CloseableHttpResponse response);
}
