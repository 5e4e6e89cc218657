/*
 * Builds a list of WalletApplication objects from the walletApplications array of a successful
 * response and passes it to an ApplicationsListener. onSuccess walks the array; for each entry it
 * parses optional metadata through parseMetadata, which reads each attribute's value with
 * parseValue and parseFieldValue, then normalizes status and technology text before building the
 * application. An entry that throws while being read is left out and the rest still load, so the
 * listener can get a shorter or empty list. Failures before the array is found go to fail().
 */
package com.telmerex.net.response;

import com.elrevia.params.AppStatus;
import com.elrevia.params.SeType;
import com.elrevia.params.StatusCodes;
import com.elrevia.params.Technologies;
import com.elrevia.params.WalletApplication;
import com.elrevia.params.WalletMetadata;
import com.elrevia.server.listeners.BaseListener;
import com.telmerex.listener.ApplicationsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WalletApplicationsResponseHandler extends ResponseHandler {

    private ApplicationsListener listener;

    public WalletApplicationsResponseHandler(BaseListener listener) {
        this.listener = (ApplicationsListener) listener;
    }

    /**
     * Lower-cases and strips underscores, so CARD_HOLDER and cardholder map to the same key.
     */
    private static String normalizeName(String name) {
        return name.toLowerCase().replace("_", "");
    }

    /**
     * Returns null both for an absent key and for an explicit JSON null.
     */
    private static String getOptionalString(JSONObject object, String key) throws JSONException {
        if (!object.has(key) || object.isNull(key)) {
            return null;
        }
        return object.getString(key);
    }

    /**
     * Returns null when there is no meta key. Each attribute goes to a system field when
     * systemParamName is set, otherwise into the custom map under customParamName; an attribute
     * with neither is dropped. The custom map is set even when empty.
     */
    private static WalletMetadata parseMetadata(JSONObject metaData) throws JSONException {
        WalletMetadata metadata = null;
        if (metaData.has("meta")) {
            metadata = new WalletMetadata();
            JSONArray metaAttributes = metaData.getJSONArray("meta");
            Map<String, Object> customParameters = new HashMap<String, Object>();
            Object[] attributeValues;
            for (int i = 0; i < metaAttributes.length(); i++) {
                attributeValues = null;
                boolean isArray = false;
                JSONObject jAttribute = metaAttributes.getJSONObject(i);
                // An empty listValue array counts as no list, so the attribute falls back to its
                // single value.
                if (jAttribute.has("listValue") && !jAttribute.isNull("listValue")
                        && !jAttribute.getJSONArray("listValue").toString().equals("[]")) {//The attribute value may be a list
                    isArray = true;
                    JSONArray arrayOfValues = jAttribute.getJSONArray("listValue");
                    attributeValues = new Object[arrayOfValues.length()];
                    for (int j = 0; j < arrayOfValues.length(); j++) {
                        attributeValues[j] = parseFieldValue(arrayOfValues.getJSONObject(j));
                    }
                }
                // isNull is also true for a missing key, so an attribute without systemParamName
                // goes to the custom branch.
                if (!jAttribute.isNull("systemParamName")) {
                    String systemParameter = jAttribute.getString("systemParamName");
                    if (isArray) {
                        metadata.setListField(normalizeName(systemParameter), Arrays.asList(attributeValues));
                    } else {
                        metadata.setField(normalizeName(systemParameter), parseValue(jAttribute));
                    }
                } else {
                    if (!jAttribute.isNull("customParamName")) {
                        String customParamName = jAttribute.getString("customParamName");
                        if (isArray) {
                            // Custom list values stay an Object array, while system list fields
                            // get a List view of it.
                            customParameters.put(normalizeName(customParamName), attributeValues);
                        } else {
                            customParameters.put(normalizeName(customParamName), parseValue(jAttribute));
                        }
                    }
                }
            }
            metadata.setCustomParameters(customParameters);

        }
        return metadata;

    }

    private static Object parseValue(JSONObject metaAttribute) throws JSONException {
        if (!metaAttribute.isNull("value")) {
            JSONObject field = metaAttribute.getJSONObject("value");
            return parseFieldValue(field);
        }
		return null;
    }

    /**
     * Takes the first non-null of base64BinaryValue, stringValue and longValue, in that order, and
     * returns it as stored, so Base64 text is not decoded here; with none present the result is
     * null.
     */
    private static Object parseFieldValue(JSONObject field) throws JSONException {
        String[] dataTypes = {"base64BinaryValue", "stringValue", "longValue"};
        for (int i = 0; i < dataTypes.length; i++) {
            if (!field.isNull(dataTypes[i])) {
                return field.get(dataTypes[i]);
            }
        }
        return null;
    }

    @Override
    protected final void onFailure(int code, String msg) {
        this.listener.fail(code, msg);
    }

    @Override
    protected final void onSuccess(JSONObject payload) {
        JSONArray responseApplications = null;
        try {
            // A payload without walletApplications fails instead of reporting an empty list.
            if (payload.has("walletApplications")) {
                responseApplications = payload.getJSONArray("walletApplications");
            } else {
                this.listener.fail(StatusCodes.SERVER_INVALID_RESPONSE, "Applications not returned by server.");
                return;
            }
        } catch (JSONException e) {
            this.listener.fail(StatusCodes.SERVER_INVALID_RESPONSE, "Incorrectly formatted response from server");
            return;
        }
        int numApps = responseApplications.length();
        List<WalletApplication> applications = new ArrayList<WalletApplication>();
        WalletApplication application;
        for (int i = 0; i < numApps; i++) {
            try {
                application = null;
                WalletMetadata metaData = null;
                JSONObject responseApp = responseApplications.getJSONObject(i);
                // Defaults to 0 when qualifier is absent or null.
                int qualifier = 0;
                if (!responseApp.isNull("metadata")) {
                    JSONObject metaDataObject = responseApp.getJSONObject("metadata");
                    metaData = parseMetadata(metaDataObject);
                }
                if (responseApp.has("qualifier") && !responseApp.isNull("qualifier")) {
                    qualifier = responseApp.getInt("qualifier");
                }
                String status = getOptionalString(responseApp, "appStatus");
                AppStatus appStatus = null;
                if (status != null) {
                    // Keeps only letters and digits, then lower-cases: for example ACTIVE_PENDING
                    // becomes activepending before lookup.
                    appStatus = AppStatus.fromString(status.replaceAll("[^\\p{L}\\p{Nd}]+", "").toLowerCase().trim());
                }
                String tech = getOptionalString(responseApp, "technologyName");
                Technologies technologyName = null;
                if (tech != null) {
                    technologyName = Technologies.fromString(tech.replaceAll("[^\\p{L}\\p{Nd}]+", "").toLowerCase().trim());
                }
                String walletAppId = getOptionalString(responseApp, "walletAppId");
                String parentId = getOptionalString(responseApp, "parentId");
                String metaDataVersion = getOptionalString(responseApp, "metadataVersion");
                String secureElementType = getOptionalString(responseApp, "seType");

                // SeType.fromString receives the raw seType text, unlike status and technology,
                // which are normalized first.
                application = new WalletApplication(walletAppId, parentId, appStatus,
                        metaDataVersion, metaData, technologyName, SeType.fromString(secureElementType), qualifier);
                applications.add(application);
            } catch (JSONException | IllegalArgumentException e) {

            }
        }
        // Reached even if every entry was skipped, in which case the list is empty.
        this.listener.onApplicationsLoaded(applications);
    }

}
