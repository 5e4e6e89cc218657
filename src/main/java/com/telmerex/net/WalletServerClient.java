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

/**
 * Client for the wallet server. Every call needs serverUrl, clientId and clientSecret to be set
 * first. Requests run asynchronously, and only the most recent task is kept for cancelRequest.
 */
public final class WalletServerClient {
    private JsonRequestTask activeTask;
    private String serverUrl = null;
    private String clientId = null;
    private String clientSecret = null;
    private String sessionCookie = null;
    private KeyStore trustStore = null;
    private Gson gson;

    public WalletServerClient(Context paramContext) {
        // Turns off keep-alive for the whole process, so each request opens a new connection.
        System.setProperty("http.keepAlive", "false");
        paramContext.getSystemService("phone");
        this.gson = new Gson();
    }

    /**
     * paramString1 is the HTTP method. paramString2 is the session cookie, or null to use basic
     * authentication. If any required setting or the URL is null, this throws ServerParamException
     * with flags showing which settings are present.
     */
    private HttpURLConnection createConnection(URL paramURL, String paramString1, String paramString2)
        throws ServerParamException {
        boolean bool = true;
        if ((paramURL == null) || (this.serverUrl == null) || (this.clientId == null) || (this.clientSecret == null)) {
            throw new ServerParamException(this.serverUrl != null, this.clientId != null, this.clientSecret != null ? bool : false);
        }
        HttpURLConnection localHttpURLConnection = null;
        try {
            TlsSocketFactory localObject = null;
            // When certificates have been added, only the custom trust store is used. Otherwise
            // the factory is built with its default trust managers.
            if (this.trustStore != null) {
                try {
                    TrustManagerFactory localObject3 = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    localObject3.init(this.trustStore);
                    localObject = new TlsSocketFactory(localObject3.getTrustManagers());
                } catch (KeyStoreException localKeyStoreException) {
                    localKeyStoreException.printStackTrace();
                    localObject = null;
                }
            } else {
                localObject = new TlsSocketFactory();
            }
            URL localObject2 = paramURL;
            localObject2.toString();
            localHttpURLConnection = (HttpURLConnection) localObject2.openConnection();
            // The socket factory and strict hostname check apply only to HTTPS connections.
            if ((localHttpURLConnection instanceof HttpsURLConnection)) {
                ((HttpsURLConnection) localHttpURLConnection).setSSLSocketFactory(localObject);
                ((HttpsURLConnection) localHttpURLConnection).setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            }
            // Read timeout of 65 s and connect timeout of 15 s.
            localHttpURLConnection.setReadTimeout(65000);
            localHttpURLConnection.setConnectTimeout(15000);
            localHttpURLConnection.setRequestProperty("Content-Type", "application/json");
            localHttpURLConnection.setRequestProperty("Accept", "application/json");
            localHttpURLConnection.setRequestMethod(paramString1);
            localHttpURLConnection.setDoOutput(true);
            // without a session cookie the request authenticates with basic credentials
            if (paramString2 == null) {
                paramString1 = this.clientId + ":" + this.clientSecret;
                // Flag 2 is Base64.NO_WRAP, which keeps the header value on one line. For example,
                // "id:secret" becomes "Basic aWQ6c2VjcmV0".
                paramString2 = Base64.encodeToString(paramString1.getBytes("UTF-8"), 2);
                localHttpURLConnection.setRequestProperty("Authorization", "Basic " + paramString2);
            } else {
                localHttpURLConnection.setRequestProperty("Cookie", paramString2);
                localHttpURLConnection.getRequestProperty("Cookie");
            }
        }
        catch (IOException localIOException) {
            localIOException.getMessage();
        }
        catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            localNoSuchAlgorithmException.getMessage();
        }
        catch (KeyManagementException localKeyManagementException) {
            localKeyManagementException.getMessage();
        }
        return localHttpURLConnection;
    }

    /**
     * Replaces activeTask, so cancelRequest afterwards only affects this latest request.
     */
    private void execute2(HttpURLConnection paramHttpURLConnection, ResponseHandler paramResponseHandler, JSONObject paramJSONObject) {
        this.activeTask = new JsonRequestTask(paramHttpURLConnection, paramResponseHandler, paramJSONObject, this);
        this.activeTask.execute(new Void[0]);
    }

    /**
     * After this call, later connections go back to default trust.
     */
    public final void clearTrustStore() throws CertificateException, NoSuchAlgorithmException, IOException {
        this.trustStore = null;
    }

    /**
     * Sends the SE result for an operation. The session cookie is used only when paramBoolean is
     * true, and basic authentication otherwise.
     */
    public final void exchangeSeDataResult(ConnectionListener paramConnectionListener, long paramLong, byte[] paramArrayOfByte, boolean paramBoolean)
            throws ServerParamException {
        URL localObject = null;
        try {
            localObject = new URL(this.serverUrl + "/WalletServer/ExchangeSEDataResult");
        } catch (MalformedURLException localMalformedURLException) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection localHttpURLConnection = createConnection(localObject, "POST", paramBoolean ? this.sessionCookie : null);
        JSONObject localJSONObject1 = new JSONObject();
        JSONObject localJSONObject2 = new JSONObject();
        try {
            // Flag 0 is Base64.DEFAULT, whose output may contain line breaks.
            String localObject1 = Base64.encodeToString(paramArrayOfByte, 0);
            localJSONObject2.put("operationId", paramLong);
            localJSONObject2.put("data", localObject1);
            localJSONObject1.put("exchangeSEDataResultRequest", localJSONObject2);
        } catch (JSONException localJSONException) {
            localJSONException.getMessage();
        }
        execute2(localHttpURLConnection, new ConnectionResponseHandler(paramConnectionListener), localJSONObject1);
    }

    /**
     * Unregisters the wallet instance, authenticating with basic credentials.
     */
    public final void unregisterWallet(ConnectionListener paramConnectionListener, String paramString)
            throws ServerParamException {
        URL localObject = null;
        try {
            localObject = new URL(this.serverUrl + "/WalletServer/UnregisterWallet");
        } catch (MalformedURLException localMalformedURLException) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection localHttpURLConnection = createConnection(localObject, "POST", null);
        JSONObject localJSONObject1 = new JSONObject();
        JSONObject localJSONObject2 = new JSONObject();
        try {
            localJSONObject2.put("walletInstanceId", paramString);
            localJSONObject1.put("unregisterWalletRequest", localJSONObject2);
        } catch (JSONException localJSONException) {
            localJSONException.getMessage();
        }
        execute2(localHttpURLConnection, new ConnectionResponseHandler(paramConnectionListener), localJSONObject1);
    }

    /**
     * Adds the application paramString2 to wallet instance paramString1.
     */
    public final void addAppFromWallet(ConnectionListener paramConnectionListener, String paramString1, String paramString2)
            throws ServerParamException {
        URL localObject = null;
        try {
            localObject = new URL(this.serverUrl + "/WalletServer/AddAppFromWallet");
        } catch (MalformedURLException localMalformedURLException) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection localHttpURLConnection = createConnection(localObject, "POST", null);
        JSONObject localJSONObject1 = new JSONObject();
        JSONObject localJSONObject2 = new JSONObject();
        try {
            localJSONObject2.put("walletInstanceId", paramString1);
            localJSONObject2.put("walletAppId", paramString2);
            localJSONObject1.put("addAppFromWalletRequest", localJSONObject2);
        } catch (JSONException localJSONException) {
            localJSONException.getMessage();
        }
        execute2(localHttpURLConnection, new ConnectionResponseHandler(paramConnectionListener), localJSONObject1);
    }

    /**
     * Removes the application identified by its id and qualifier from the wallet instance.
     */
    public final void removeAppFromWallet(ConnectionListener paramConnectionListener, String paramString1, String paramString2, int paramInt)
            throws ServerParamException {
        URL localObject = null;
        try {
            localObject = new URL(this.serverUrl + "/WalletServer/RemoveAppFromWallet");
        } catch (MalformedURLException localMalformedURLException) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection localHttpURLConnection = createConnection(localObject, "POST", null);
        JSONObject localJSONObject1 = new JSONObject();
        JSONObject localJSONObject2 = new JSONObject();
        try {
            localJSONObject2.put("walletInstanceId", paramString1);
            localJSONObject2.put("walletAppId", paramString2);
            localJSONObject2.put("qualifier", paramInt);
            localJSONObject1.put("removeAppFromWalletRequest", localJSONObject2);
        } catch (JSONException localJSONException) {
            localJSONException.getMessage();
        }
        execute2(localHttpURLConnection, new ConnectionResponseHandler(paramConnectionListener), localJSONObject1);
    }

    /**
     * paramString1 is the wallet instance id and paramString2 is the new push registration id. The
     * reply is handled by SimpleConnectionHandler.
     */
    public final void updatePushId(ConnectionListener paramConnectionListener, String paramString1, String paramString2, PushTypes paramPushTypes)
            throws ServerParamException {
        URL localObject2 = null;
        try {
            localObject2 = new URL(this.serverUrl + "/WalletServer/UpdatePushId");
        } catch (MalformedURLException localMalformedURLException) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection localHttpURLConnection = createConnection(localObject2, "POST", null);
        JSONObject localJSONObject1 = new JSONObject();
        JSONObject localJSONObject2 = new JSONObject();
        try {
            localJSONObject2.put("newRegistrationId", paramString2);
            localJSONObject2.put("walletInstanceId", paramString1);
            localJSONObject2.put("pushType", paramPushTypes.getPushTypeName());
            localJSONObject1.put("updatePushIdRequest", localJSONObject2);
        } catch (JSONException localJSONException) {
            localJSONException.getMessage();
        }
        execute2(localHttpURLConnection, new SimpleConnectionHandler(paramConnectionListener), localJSONObject1);
    }

    /**
     * Same endpoint as addAppFromWallet, but also sends name and value pairs. paramList must not
     * be null, because the loop iterates it directly.
     */
    public final void addAppFromWalletWithParameters(ConnectionListener paramConnectionListener, String paramString1, String paramString2, List<Pair<String, String>> paramList)
            throws ServerParamException {
        URL localObject2 = null;
        try {
            localObject2 = new URL(this.serverUrl + "/WalletServer/AddAppFromWallet");
        } catch (MalformedURLException localMalformedURLException) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection localHttpURLConnection = createConnection(localObject2, "POST", null);
        JSONObject localJSONObject1 = new JSONObject();
        JSONObject localJSONObject2 = new JSONObject();
        JSONArray parameters = new JSONArray();
        try {
            for (Pair<String, String> localPair : paramList) {
                JSONObject localJSONObject3 = new JSONObject();
                localJSONObject3.put("name", localPair.first);
                localJSONObject3.put("value", localPair.second);
                parameters.put(localJSONObject3);
            }
            localJSONObject2.put("walletInstanceId", paramString1);
            localJSONObject2.put("walletAppId", paramString2);
            localJSONObject2.put("parameters", parameters);
            localJSONObject1.put("addAppFromWalletRequest", localJSONObject2);
        } catch (JSONException localJSONException) {
            localJSONException.getMessage();
        }
        execute2(localHttpURLConnection, new ConnectionResponseHandler(paramConnectionListener), localJSONObject1);
    }

    /**
     * Replies are parsed by DeviceIdResponseHandler and passed to BytesResultListener.
     */
    public final void registerWallet(BytesResultListener paramListener, String paramString1, String paramString2)
            throws ServerParamException {
        URL localObject = null;
        try {
            localObject = new URL(this.serverUrl + "/WalletServer/RegisterWallet");
        } catch (MalformedURLException localMalformedURLException) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection localHttpURLConnection = createConnection(localObject, "POST", null);
        JSONObject localJSONObject1 = new JSONObject();
        JSONObject localJSONObject2 = new JSONObject();
        try {
            localJSONObject2.put("walletInstanceId", paramString1);
            localJSONObject2.put("token", paramString2);
            localJSONObject1.put("registerWalletRequest", localJSONObject2);
        } catch (JSONException localJSONException) {
            localJSONException.getMessage();
        }
        execute2(localHttpURLConnection, new DeviceIdResponseHandler(paramListener), localJSONObject1);
    }

    /**
     * Asks the server to begin an SE data exchange. The cookie is used when paramBoolean is true.
     */
    public final void exchangeSeData(StatusResultListener paramStatusResultListener, String paramString, boolean paramBoolean)
            throws ServerParamException {
        URL localObject = null;
        try {
            localObject = new URL(this.serverUrl + "/WalletServer/ExchangeSEData");
        } catch (MalformedURLException localMalformedURLException) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection localHttpURLConnection = createConnection(localObject, "POST", paramBoolean ? this.sessionCookie : null);
        JSONObject localJSONObject1 = new JSONObject();
        JSONObject localJSONObject2 = new JSONObject();
        try {
            localJSONObject2.put("walletInstanceId", paramString);
            localJSONObject1.put("exchangeSEDataRequest", localJSONObject2);
        } catch (JSONException localJSONException) {
            localJSONException.getMessage();
        }
        execute2(localHttpURLConnection, new OperationResponseHandler(paramStatusResultListener), localJSONObject1);
    }

    /**
     * Unlike the calls above, the session cookie is sent when paramBoolean is false, and basic
     * authentication is used when it is true.
     */
    public final void nextOperation(CommandListener paramCommandListener, String paramString, boolean paramBoolean)
            throws ServerParamException {
        URL localObject = null;
        try {
            localObject = new URL(this.serverUrl + "/WalletServer/NextOperation");
        } catch (MalformedURLException localMalformedURLException) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection localHttpURLConnection = createConnection(localObject, "POST", !paramBoolean ? this.sessionCookie : null);
        JSONObject localJSONObject1 = new JSONObject();
        JSONObject localJSONObject2 = new JSONObject();
        try {
            localJSONObject2.put("walletInstanceId", paramString);
            localJSONObject1.put("nextOperationRequest", localJSONObject2);
        } catch (JSONException localJSONException) {
            localJSONException.getMessage();
        }
        execute2(localHttpURLConnection, new OperationTypeResponseHandler(paramCommandListener), localJSONObject1);
    }

    /**
     * properties, profiles, pushType and confirmationMethod must not be null, since each is
     * dereferenced. If building the JSON fails, no request is sent.
     */
    public final void initiateWalletRegistration(StringResultListener paramStringResultListener, String registrationId, String walletId, String publicSeId, PushTypes pushType, String cud, List<ProfileIDs> profiles, String sdkVersion, List<Property> properties, ConfirmationMethod confirmationMethod)
            throws ServerParamException {
        URL localObject = null;
        try {
            localObject = new URL(this.serverUrl + "/WalletServer/InitiateWalletRegistration");
        } catch (MalformedURLException localMalformedURLException) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection localHttpURLConnection = createConnection(localObject, "POST", null);
        JSONObject jsonObject = new JSONObject();
        JSONObject propertyObject = new JSONObject();
        JSONArray propertiesArray = new JSONArray();
        JSONArray profilesArray = new JSONArray();
        boolean smcDefiPresent = false;
        try {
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
                profilesArray.put(profile.getType());
            }
            // An empty or null registrationId is left out of the request.
            if (registrationId != null && !registrationId.isEmpty()) {
                propertyObject.put("registrationId", registrationId);
            }
            propertyObject.put("walletId", walletId);
            propertyObject.put("pushType", pushType.getPushTypeName());
            propertyObject.put("profileId", profilesArray);
            propertyObject.put("sdkVersion", sdkVersion);
            propertyObject.put("info", propertiesArray);
            propertyObject.put("publicSEId", publicSeId);
            propertyObject.put("confirmationMethod", confirmationMethod.getType());
            // cud is sent only when SMC_DEFI is among the profiles.
            if (smcDefiPresent) {
                propertyObject.put("cud", cud);
            }
            jsonObject.put("initiateWalletRegistrationRequest", propertyObject);
        } catch (JSONException e) {
            e.getMessage();
            return;
        }
        execute2(localHttpURLConnection, new WalletTokenResponseHandler(paramStringResultListener), jsonObject);
    }

    /**
     * A null walletApps list sends an empty walletApplicationInfo array. Each application is
     * serialised with Gson.
     */
    public final void synchDeviceFromWallet(ApplicationsListener paramApplicationsListener, String paramString, List<WalletApplicationInfo> walletApps, boolean paramBoolean)
            throws ServerParamException {
        URL localObject = null;
        try {
            localObject = new URL(this.serverUrl + "/WalletServer/SynchDeviceFromWallet");
        } catch (MalformedURLException localMalformedURLException) {
            // a null URL is rejected by createConnection
        }
        HttpURLConnection localHttpURLConnection = createConnection(localObject, "POST", paramBoolean ? this.sessionCookie : null);
        JSONObject localJSONObject1 = new JSONObject();
        JSONObject localJSONObject2 = new JSONObject();
        JSONArray apps = new JSONArray();
        try {
        	if (walletApps != null) {
                for (WalletApplicationInfo walletApp : walletApps) {
                    JSONObject jsonObj = new JSONObject(gson.toJson(walletApp));
                    jsonObj.toString(5);
                    apps.put(jsonObj);
                }
        	}
            localJSONObject2.put("walletInstanceId", paramString);
            localJSONObject2.put("walletApplicationInfo", apps);
            localJSONObject1.put("synchDeviceFromWalletRequest", localJSONObject2);
        } catch (JSONException localJSONException) {
            localJSONException.getMessage();
        }
        execute2(localHttpURLConnection, new WalletApplicationsResponseHandler(paramApplicationsListener), localJSONObject1);
    }

    public final void setSessionCookie(String paramString)
    {
        this.sessionCookie = paramString;
    }

    public final void addTrustedCertificate(Certificate paramCertificate, String paramString)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // The BKS store is created lazily on first use and starts empty.
        if (this.trustStore == null)
        {
            this.trustStore = KeyStore.getInstance("BKS");
            this.trustStore.load(null);
        }
        // An existing entry under the same alias is replaced.
        this.trustStore.setCertificateEntry(paramString, paramCertificate);
        this.trustStore.size();
    }

    /**
     * Cancels only the most recently started task.
     */
    public final void cancelRequest()
    {
        if (this.activeTask != null) {
            this.activeTask.cancel(true);
        }
    }

    public final void setClientId(String paramString)
    {
        this.clientId = paramString;
    }

    public final String getClientId()
    {
        return this.clientId;
    }

    public final void setClientSecret(String paramString)
    {
        this.clientSecret = paramString;
    }

    public final String getClientSecret()
    {
        return this.clientSecret;
    }

    public final void setServerUrl(String paramString)
    {
        this.serverUrl = paramString;
    }

    public final String getServerUrl()
    {
        return this.serverUrl;
    }
}
