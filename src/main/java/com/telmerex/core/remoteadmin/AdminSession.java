/*
 * Starts a remote administration session: sendRequest posts the first request to the admin server,
 * and the listener hands its response to AdminResponseTask, which carries the exchange on. The
 * retry counter and the 60-second retry timer are reached by those tasks through getRetriesLeft,
 * setRetriesLeft and scheduleRetry, so retries from any round draw on one budget that starts at
 * four.
 */
package com.telmerex.core.remoteadmin;

import com.calrolix.secureelement.SecureElement;
import com.telmerex.core.callback.StatusCallback;
import com.telmerex.listener.HttpResponseListener;
import com.telmerex.network.HttpPostTask;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AdminSession {

  /**
   * A null response costs one retry and schedules a non-resuming request; with none left the
   * client is closed and the failure reported. Otherwise the response goes to an AdminResponseTask
   * targeting selectAid, with this session as its retry owner.
   */
  private HttpResponseListener callback = new HttpResponseListener() {
    @Override
    public final void onHttpResponse(CloseableHttpResponse httpResponse) {
      if ((httpResponse == null) && (AdminSession.this.getRetriesLeft() > 0)) {
        AdminSession.this.getRetriesLeft();
        AdminSession.this.setRetriesLeft(AdminSession.this.getRetriesLeft() - 1);
        AdminSession.this.scheduleRetry(false);
        return;
      } else if ((httpResponse == null) && (0 == AdminSession.this.getRetriesLeft())) {
        try {
          AdminSession.this.httpClient.close();
        } catch (Exception e) {
        }
        Exception failure = new Exception("No response returned and retries exceeded");
        AdminSession.this.listener.onFailure(failure, AdminSession.this.applicationNotRunning);
        return;
      }
      new AdminResponseTask(AdminSession.this.secureElement, AdminSession.this.listener, httpResponse, AdminSession.this.httpClient, AdminSession.this.host, AdminSession.this.adminFrom, AdminSession.this.uri, AdminSession.this.selectAid, AdminSession.this.applicationNotRunning, AdminSession.this).execute(new Void[0]);
    }
  };
  private PushPayload payload;
  private StatusCallback listener;
  private String host;
  private boolean applicationNotRunning = false;
  private SecureElement secureElement;
  private Timer retryTimer;

  private String adminFrom;
  private String selectAid;
  private URI uri;
  private CloseableHttpClient httpClient;

  /**
   * Shared retry budget; AdminResponseTask decrements it too, and only a positive value allows
   * another scheduled attempt.
   */
  private int retriesLeft = 4;

  public AdminSession(SecureElement secureElement, StatusCallback listener, boolean applicationNotRunning, String url, PushPayload payload) {
    this.listener = listener;
    this.secureElement = secureElement;
    this.applicationNotRunning = applicationNotRunning;
    this.payload = payload;
    retryTimer = null;
    // The host is chosen by substring match on the URL and is reused for the Host header and every
    // later URI.
    if (url.contains("api.primary.example")) {
      host = "api.primary.example";
    } else {
      host = "api.secondary.example";
    }
  }

  public final int getRetriesLeft() {
    return retriesLeft;
  }

  public final void setRetriesLeft(int retriesLeft) {
    this.retriesLeft = retriesLeft;
  }

  /**
   * Each call, retries included, rebuilds the URI from the payload and replaces the HTTP client
   * after closing the previous one, so an attempt never reuses an earlier client. Any exception
   * closes the current client and reports through onFailure.
   */
  public final void sendRequest(boolean resume) {
    try {
      selectAid = "A000000003000000";
      adminFrom = payload.getAdminFrom();
      uri = new URIBuilder().setScheme("https").setHost(host).setPath(payload.getAdminPath()).build();
      RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(60000).setConnectionRequestTimeout(60000).setConnectTimeout(60000).setStaleConnectionCheckEnabled(true).build();
      IOUtils.closeQuietly(httpClient);
      httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
      HttpPost httpPost = new HttpPost(uri);
      httpPost.addHeader("Host", host);
      httpPost.addHeader("X-Admin-Protocol", "globalplatform-remote-admin/1.0");
      httpPost.addHeader("X-Admin-From", adminFrom);
      if (resume)
        httpPost.addHeader("X-Admin-Resume", "true");
      HttpPostTask sendPostTask = new HttpPostTask(callback);
      sendPostTask.setRequest(httpPost);
      sendPostTask.execute(httpClient);
      secureElement.open(selectAid);
    } catch (Exception ex) {
      try {
        httpClient.close();
      } catch (Exception e) {
      }

      listener.onFailure(ex, applicationNotRunning);
    }
  }

  /**
   * Keeps at most one pending retry: an existing timer is cancelled before a new one fires after
   * 60 seconds, and the task clears the timer before calling sendRequest.
   */
  public final void scheduleRetry(final boolean resume) {
    if (retryTimer != null) {
      retryTimer.cancel();
    }

    retryTimer = new Timer();
    retryTimer.schedule(new TimerTask() {
        @Override
        public final void run() {
            AdminSession.this.retryTimer.cancel();
            AdminSession.this.retryTimer = null;
            AdminSession.this.sendRequest(resume);
        }
     }, 60000L);
  }
}
