/*
 * Sends wallet server requests: each public request method builds the endpoint URL from serverUrl,
 * gets a configured connection from createConnection, wraps its fields in a JSON object named
 * after the call, and hands connection, body and a reply handler to execute, which starts a
 * JsonRequestTask. serverUrl, clientId and clientSecret must all be set first, or createConnection
 * throws ServerParamException. A per-call choice sends either basic credentials or the stored
 * session cookie. Certificates added through addTrustedCertificate form a trust store whose trust
 * managers go to TlsSocketFactory for HTTPS. Only the latest task is kept for cancelRequest.
 */
package com.telmerex.net;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import com.google.gson.Gson;
import com.elrevia.params.ConfirmationMethod;
import com.elrevia.params.ProfileIDs;
import com.elrevia.params.Property;
import com.elrevia.params.PushTypes;
import com.elrevia.params.WalletApplicationInfo;
import com.elrevia.server.exceptions.ServerParamException;
import com.elrevia.server.listeners.ConnectionListener;
import com.telmerex.listener.ApplicationsListener;
import com.telmerex.listener.CommandListener;
import com.telmerex.listener.BytesResultListener;
import com.telmerex.listener.StatusResultListener;
import com.telmerex.listener.StringResultListener;
import com.telmerex.net.response.ConnectionResponseHandler;
import com.telmerex.net.response.DeviceIdResponseHandler;
import com.telmerex.net.response.OperationResponseHandler;
import com.telmerex.net.response.OperationTypeResponseHandler;
import com.telmerex.net.response.ResponseHandler;
import com.telmerex.net.response.SimpleConnectionHandler;
import com.telmerex.net.response.WalletApplicationsResponseHandler;
import com.telmerex.net.response.WalletTokenResponseHandler;
import com.telmerex.network.JsonRequestTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WalletServerClient {
    /**
     * Holds only the most recently started task; each execute call overwrites it, so an earlier
     * request can no longer be cancelled through this client.
     */
    private JsonRequestTask activeTask;
    /**
     * Endpoint paths such as /WalletServer/RegisterWallet are appended by plain concatenation, so
     * a value ending in a slash produces a double slash in every request URL.
     */
    private String serverUrl = null;
    /**
     * Joined with clientSecret as id:secret for the basic Authorization header; a null value in
     * either makes every request throw ServerParamException.
     */
    private String clientId = null;
    private String clientSecret = null;
    /**
     * Sent unchanged as the Cookie header on calls whose flag selects it; while it is null those
     * calls fall back to basic credentials, because createConnection treats a null cookie that
     * way.
     */
    private String sessionCookie = null;
    /**
     * Created on the first addTrustedCertificate call and reset by clearTrustStore; while null,
     * connections use TlsSocketFactory's no-argument constructor.
     */
    private KeyStore trustStore = null;
    /**
     * Used only by synchDeviceFromWallet, to turn each WalletApplicationInfo into JSON.
     */
    private Gson gson;

    public WalletServerClient(Context context) {
        // System.setProperty changes a process-wide setting, so disabling HTTP keep-alive here
        // affects every HttpURLConnection in the app, not only this client's.
        System.setProperty("http.keepAlive", "false");
        context.getSystemService("phone");
        this.gson = new Gson();
    }

    /**
     * cookie is the session cookie, or null to use basic authentication. If any required setting
     * or the URL is null, this throws ServerParamException with flags showing which settings are
     * present.
     */
    private HttpURLConnection createConnection(URL url, String method, String cookie)
        throws ServerParamException {
        if ((url == null) || (this.serverUrl == null) || (this.clientId == null) || (this.clientSecret == null)) {
            // Example: serverUrl and clientId set but clientSecret null gives flags true, true,
            // false; a null URL alone gives all three true.
            throw new ServerParamException(this.serverUrl != null, this.clientId != null, this.clientSecret != null);
        }
        HttpURLConnection connection = null;
        try {
            TlsSocketFactory socketFactory = null;
            // With a custom store, trust managers come from a factory using the platform's default
            // algorithm, initialised with only the certificates added to that store.
            if (this.trustStore != null) {
                try {
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init(this.trustStore);
                    socketFactory = new TlsSocketFactory(trustManagerFactory.getTrustManagers());
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                    socketFactory = null;
                }
            } else {
                socketFactory = new TlsSocketFactory();
            }
            connection = (HttpURLConnection) url.openConnection();
            // The socket factory and the strict host name verifier are applied only to HTTPS
            // connections; a plain http server URL gets neither.
            if ((connection instanceof HttpsURLConnection)) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                ((HttpsURLConnection) connection).setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            }
            // Timeouts are in milliseconds: 65 seconds to read a reply, 15 seconds to connect.
            connection.setReadTimeout(65000);
            connection.setConnectTimeout(15000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod(method);
            // Every caller passes POST and sends a JSON body, so output is enabled on each
            // connection.
            connection.setDoOutput(true);
            // without a session cookie the request authenticates with basic credentials
            if (cookie == null) {
                String credentials = this.clientId + ":" + this.clientSecret;
                // Base64.NO_WRAP keeps the header value on one line. For example, "id:secret"
                // becomes "Basic aWQ6c2VjcmV0".
                String encodedCredentials = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", "Basic " + encodedCredentials);
            } else {
                // The cookie string is set exactly as stored, with no name or attribute handling,
                // and no Authorization header is added.
                connection.setRequestProperty("Cookie", cookie);
            }
        }
        catch (IOException e) {
        }
        catch (NoSuchAlgorithmException e) {
        }
        catch (KeyManagementException e) {
        }
        return connection;
    }

    /**
     * Replaces activeTask with a new JsonRequestTask holding the connection, reply handler,
     * request body and this client, then starts it with an empty Void array.
     */
    private void execute(HttpURLConnection connection, ResponseHandler handler, JSONObject request) {
        this.activeTask = new JsonRequestTask(connection, handler, request, this);
        this.activeTask.execute(new Void[0]);
    }

    /**
     * Drops every certificate added so far; connections created afterwards use the no-argument
     * TlsSocketFactory, while ones already created keep their factory.
     */
    public final void clearTrustStore() throws CertificateException, NoSuchAlgorithmException, IOException {
        this.trustStore = null;
    }

    /**
     * Sends the SE result for an operation. The session cookie is used only when useSessionCookie
     * is true, and basic authentication otherwise.
     */
    public final void exchangeSeDataResult(ConnectionListener listener, long operationId, byte[] data, boolean useSessionCookie)
            throws ServerParamException {
        URL url = null;
        try {
            // A null serverUrl becomes the text null/WalletServer/..., which has no protocol, so
            // the URL stays null and createConnection rejects it.
            url = new URL(this.serverUrl + "/WalletServer/ExchangeSEDataResult");
        } catch (MalformedURLException e) {
            // a null URL is rejected by createConnection
        }
        // Example: with useSessionCookie true and sessionCookie sid=42, the request carries
        // Cookie: sid=42; with false it carries basic credentials.
        HttpURLConnection connection = createConnection(url, "POST", useSessionCookie ? this.sessionCookie : null);
        JSONObject request = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            // Base64.DEFAULT output may contain line breaks.
            String encodedData = Base64.encodeToString(data, Base64.DEFAULT);
            body.put("operationId", operationId);
            body.put("data", encodedData);
            // The body sent is {"exchangeSEDataResultRequest": {"operationId": ..., "data": ...}};
            // every request here nests its fields under one key named after the call this way.
            request.put("exchangeSEDataResultRequest", body);
        } catch (JSONException e) {
        }
        execute(connection, new ConnectionResponseHandler(listener), request);
    }

    public final void unregisterWallet(ConnectionListener listener, String walletInstanceId)
            throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/UnregisterWallet");
        } catch (MalformedURLException e) {
            // a null URL is rejected by createConnection
        }
        // The cookie argument is always null, so this call uses basic credentials even when a
        // session cookie is stored.
        HttpURLConnection connection = createConnection(url, "POST", null);
        JSONObject request = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put("walletInstanceId", walletInstanceId);
            request.put("unregisterWalletRequest", body);
        } catch (JSONException e) {
        }
        execute(connection, new ConnectionResponseHandler(listener), request);
    }

    /**
     * Adds the application walletAppId to wallet instance walletInstanceId.
     */
    public final void addAppFromWallet(ConnectionListener listener, String walletInstanceId, String walletAppId)
            throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/AddAppFromWallet");
        } catch (MalformedURLException e) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection connection = createConnection(url, "POST", null);
        JSONObject request = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put("walletInstanceId", walletInstanceId);
            body.put("walletAppId", walletAppId);
            // No qualifier is sent, unlike removeAppFromWallet, which names the app by id and
            // qualifier.
            request.put("addAppFromWalletRequest", body);
        } catch (JSONException e) {
        }
        execute(connection, new ConnectionResponseHandler(listener), request);
    }

    public final void removeAppFromWallet(ConnectionListener listener, String walletInstanceId, String walletAppId, int qualifier)
            throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/RemoveAppFromWallet");
        } catch (MalformedURLException e) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection connection = createConnection(url, "POST", null);
        JSONObject request = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put("walletInstanceId", walletInstanceId);
            body.put("walletAppId", walletAppId);
            // qualifier is added as a JSON number next to the two id strings.
            body.put("qualifier", qualifier);
            request.put("removeAppFromWalletRequest", body);
        } catch (JSONException e) {
        }
        execute(connection, new ConnectionResponseHandler(listener), request);
    }

    /**
     * registrationId is the new push registration id. The reply is handled by
     * SimpleConnectionHandler.
     */
    public final void updatePushId(ConnectionListener listener, String walletInstanceId, String registrationId, PushTypes pushType)
            throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/UpdatePushId");
        } catch (MalformedURLException e) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection connection = createConnection(url, "POST", null);
        JSONObject request = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            // The JSON key is newRegistrationId, not the parameter's name.
            body.put("newRegistrationId", registrationId);
            body.put("walletInstanceId", walletInstanceId);
            // pushType must be non-null: getPushTypeName() is called on it and the resulting
            // NullPointerException is not caught here.
            body.put("pushType", pushType.getPushTypeName());
            request.put("updatePushIdRequest", body);
        } catch (JSONException e) {
        }
        execute(connection, new SimpleConnectionHandler(listener), request);
    }

    /**
     * Same endpoint as addAppFromWallet, but also sends name and value pairs. pairs must not be
     * null, because the loop iterates it directly.
     */
    public final void addAppFromWalletWithParameters(ConnectionListener listener, String walletInstanceId, String walletAppId, List<Pair<String, String>> pairs)
            throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/AddAppFromWallet");
        } catch (MalformedURLException e) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection connection = createConnection(url, "POST", null);
        JSONObject request = new JSONObject();
        JSONObject body = new JSONObject();
        JSONArray parameters = new JSONArray();
        try {
            // An empty list sends an empty parameters array; pairs keep their list order.
            for (Pair<String, String> pair : pairs) {
                JSONObject parameter = new JSONObject();
                parameter.put("name", pair.first);
                // JSONObject.put drops a key whose value is null, so a pair whose second is null
                // yields {"name": ...} without a value key.
                parameter.put("value", pair.second);
                parameters.put(parameter);
            }
            body.put("walletInstanceId", walletInstanceId);
            body.put("walletAppId", walletAppId);
            body.put("parameters", parameters);
            request.put("addAppFromWalletRequest", body);
        } catch (JSONException e) {
        }
        execute(connection, new ConnectionResponseHandler(listener), request);
    }

    /**
     * Replies are parsed by DeviceIdResponseHandler and passed to BytesResultListener.
     */
    public final void registerWallet(BytesResultListener listener, String walletInstanceId, String registrationCode)
            throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/RegisterWallet");
        } catch (MalformedURLException e) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection connection = createConnection(url, "POST", null);
        JSONObject request = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put("walletInstanceId", walletInstanceId);
            // The registrationCode argument is sent under the key token.
            body.put("token", registrationCode);
            request.put("registerWalletRequest", body);
        } catch (JSONException e) {
        }
        execute(connection, new DeviceIdResponseHandler(listener), request);
    }

    /**
     * Asks the server to begin an SE data exchange. The cookie is used when useSessionCookie is
     * true.
     */
    public final void exchangeSeData(StatusResultListener listener, String walletInstanceId, boolean useSessionCookie)
            throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/ExchangeSEData");
        } catch (MalformedURLException e) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection connection = createConnection(url, "POST", useSessionCookie ? this.sessionCookie : null);
        JSONObject request = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put("walletInstanceId", walletInstanceId);
            request.put("exchangeSEDataRequest", body);
        } catch (JSONException e) {
        }
        execute(connection, new OperationResponseHandler(listener), request);
    }

    /**
     * Unlike the calls above, the session cookie is sent when newSession is false, and basic
     * authentication is used when it is true.
     */
    public final void nextOperation(CommandListener listener, String walletInstanceId, boolean newSession)
            throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/NextOperation");
        } catch (MalformedURLException e) {
            // a null URL is rejected by createConnection
        }
        // Example: newSession false with sessionCookie sid=42 sends Cookie: sid=42; newSession
        // true sends basic credentials even while that cookie is stored.
        HttpURLConnection connection = createConnection(url, "POST", !newSession ? this.sessionCookie : null);
        JSONObject request = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            body.put("walletInstanceId", walletInstanceId);
            request.put("nextOperationRequest", body);
        } catch (JSONException e) {
        }
        execute(connection, new OperationTypeResponseHandler(listener), request);
    }

    /**
     * Sends the registration request and passes the reply to WalletTokenResponseHandler.
     * properties, profiles, pushType and confirmationMethod must be non-null, since each is
     * iterated or called. Unlike the other requests, a JSONException here stops the call before
     * any task starts.
     */
    public final void initiateWalletRegistration(StringResultListener listener, String registrationId, String walletId, String publicSeId, PushTypes pushType, String cud, List<ProfileIDs> profiles, String sdkVersion, List<Property> properties, ConfirmationMethod confirmationMethod)
            throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/InitiateWalletRegistration");
        } catch (MalformedURLException e) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection connection = createConnection(url, "POST", null);
        JSONObject jsonObject = new JSONObject();
        JSONObject propertyObject = new JSONObject();
        JSONArray propertiesArray = new JSONArray();
        JSONArray profilesArray = new JSONArray();
        // Becomes true if any profile is SMC_DEFI; cud is sent only in that case.
        boolean smcDefiPresent = false;
        try {
            // Each Property becomes {"key": ..., "value": ...} in the array later sent as info.
            for (Property property : properties) {
                JSONObject object = new JSONObject();
                object.put("key", property.getKey());
                object.put("value", property.getValue());
                propertiesArray.put(object);
            }
            for (ProfileIDs profile : profiles) {
                if (profile == ProfileIDs.SMC_DEFI) {
                    smcDefiPresent = true;
                }
                // profileId holds each profile's getType() value in list order; duplicates are
                // kept.
                profilesArray.put(profile.getType());
            }
            // registrationId is left out entirely when null or empty rather than sent blank.
            if (registrationId != null && !registrationId.isEmpty()) {
                propertyObject.put("registrationId", registrationId);
            }
            // JSONObject.put removes the key for a null value, so a null walletId, sdkVersion or
            // publicSeId is omitted rather than sent as JSON null.
            propertyObject.put("walletId", walletId);
            propertyObject.put("pushType", pushType.getPushTypeName());
            propertyObject.put("profileId", profilesArray);
            propertyObject.put("sdkVersion", sdkVersion);
            propertyObject.put("info", propertiesArray);
            propertyObject.put("publicSEId", publicSeId);
            propertyObject.put("confirmationMethod", confirmationMethod.getType());
            // Example: profiles containing SMC_DEFI send cud; a list without it leaves cud out
            // even when cud is non-null.
            if (smcDefiPresent) {
                propertyObject.put("cud", cud);
            }
            jsonObject.put("initiateWalletRegistrationRequest", propertyObject);
        } catch (JSONException e) {
            // Returning here skips execute, so the listener is never called for this request.
            return;
        }
        execute(connection, new WalletTokenResponseHandler(listener), jsonObject);
    }

    public final void synchDeviceFromWallet(ApplicationsListener listener, String walletInstanceId, List<WalletApplicationInfo> walletApps, boolean useSessionCookie)
            throws ServerParamException {
        URL url = null;
        try {
            url = new URL(this.serverUrl + "/WalletServer/SynchDeviceFromWallet");
        } catch (MalformedURLException e) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection connection = createConnection(url, "POST", useSessionCookie ? this.sessionCookie : null);
        JSONObject request = new JSONObject();
        JSONObject body = new JSONObject();
        JSONArray apps = new JSONArray();
        try {
        	// A null walletApps list is accepted and sends an empty walletApplicationInfo array.
        	if (walletApps != null) {
                for (WalletApplicationInfo walletApp : walletApps) {
                    // Each app is serialized by Gson and reparsed, so its JSON keys follow Gson's
                    // field mapping for WalletApplicationInfo, and Gson's default leaves out null
                    // fields.
                    JSONObject jsonObj = new JSONObject(gson.toJson(walletApp));
                    apps.put(jsonObj);
                }
        	}
            body.put("walletInstanceId", walletInstanceId);
            body.put("walletApplicationInfo", apps);
            request.put("synchDeviceFromWalletRequest", body);
        } catch (JSONException e) {
        }
        execute(connection, new WalletApplicationsResponseHandler(listener), request);
    }

    /**
     * Read when each connection is created, so a new value affects only later requests; null
     * switches cookie-flagged calls back to basic credentials.
     */
    public final void setSessionCookie(String sessionCookie)
    {
        this.sessionCookie = sessionCookie;
    }

    /**
     * The first call creates an empty BKS key store; later calls add to it, and reusing an alias
     * replaces that alias's certificate.
     */
    public final void addTrustedCertificate(Certificate certificate, String alias)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        if (this.trustStore == null)
        {
            this.trustStore = KeyStore.getInstance("BKS");
            // Loading with null initialises an empty store, which KeyStore requires before
            // setCertificateEntry can be called.
            this.trustStore.load(null);
        }
        this.trustStore.setCertificateEntry(alias, certificate);
    }

    /**
     * Does nothing before the first request; otherwise only the latest task receives cancel(true),
     * even if it has already finished.
     */
    public final void cancelRequest()
    {
        if (this.activeTask != null) {
            this.activeTask.cancel(true);
        }
    }

    /**
     * clientId, clientSecret and serverUrl are read on each request, so changing them affects only
     * requests made afterwards.
     */
    public final void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public final String getClientId()
    {
        return this.clientId;
    }

    public final void setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
    }

    public final String getClientSecret()
    {
        return this.clientSecret;
    }

    /**
     * Not validated here; a value without a protocol, such as wallet.local, makes each later
     * request throw ServerParamException because its URL cannot be built.
     */
    public final void setServerUrl(String serverUrl)
    {
        this.serverUrl = serverUrl;
    }

    public final String getServerUrl()
    {
        return this.serverUrl;
    }
}
