/*
 * Turns JSON requests, passed in as bytes, into JSON responses through processRequest. Each
 * request is parsed, then turned into an Apdu by parseCommand, which checks every field its
 * operation needs. The Apdu is then dispatched to one handler per operation type. File operations
 * use a FileStore held for the life of the instance, while activation, device registration and
 * settings go through the ProjectRegistry, BleManager and SettingsManager singletons. Handled
 * failures travel as PluginException and become a status response carrying that exception's error
 * code, so the caller gets bytes back rather than the exception.
 */
package com.telmerex.bleplugin;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandProcessor {
    /**
     * Store for written files, created in the constructor and set to null by release, so file
     * operations need an instance that has not been released.
     */
    private FileStore fileDatabase;


    public CommandProcessor() {
        fileDatabase = new FileStore();
    }

    /***
     * Takes an APDU of type WRITE, writes it to the database and also adds the project
     * to the BLE Lib.
     *
     * @param write             APDU of type WRITE
     * @return                  byte array containing a status message
     */
    private byte[] handleWrite(Apdu write) {
        // A precondition makes the write conditional: it goes ahead only if the stored entry for
        // the same filename carries an equal precondition byte array, and a mismatch returns
        // status -2 with nothing saved.
        try {
            /*
             * Verify precondition, if present.
             */
            if(write.getPrecondition() != null) {
                Apdu previousWrite = fileDatabase.parse(write.getFileName());
                if (Arrays.equals(write.getPrecondition(), previousWrite.getPrecondition()) == false) {
                    throw new PluginException(-2, "Error in WRITE: precondition is different, so do not write anything");
                }
            }
            // The file is saved before the project is registered, so it stays saved even if the
            // registration below ends in -200 or another code.
            fileDatabase.save(write);

            // ByteUtils turns the filename bytes into hex text and that text into an int, giving
            // the project number registered with BleManager.
            int projectNumber  = ByteUtils.hexToInt(ByteUtils.toHex(write.getFileName()));
            boolean doActivate = false;
            try {
                doActivate =  BleManager.getInstance().addDevice(projectNumber);
            } catch (Exception e) {
                throw  new PluginException(e);
            }
            if (doActivate == false) {
                throw new PluginException(-200, "could not add project " + projectNumber + " to the BleLib");
            }
        } catch (PluginException pe) {
            return JsonCodec.statusResponse(pe.getErrorCode());
        }
        return JsonCodec.successResponse();
    }

    /**
     * Decodes with Android's Base64 in DEFAULT mode; malformed input raises
     * IllegalArgumentException, which is reported as -102 with the JSON key named in the message.
     */
    public static byte[] decodeBase64Field(String base64, String jsonKeyName) throws PluginException {
        try {
            return android.util.Base64.decode(base64, android.util.Base64.DEFAULT);

        } catch (IllegalArgumentException e) {
            throw new PluginException(-102, String.format("'%s' in the json string has a non-base64 format", jsonKeyName));
        }
    }

    /**
     * Applies up to three optional settings in order, fileselectionmode, rssi and powerlevel, each
     * found by case-insensitive key matching. A present value must be a JSON string, else -102 is
     * returned; a setter that rejects its value returns that exception's code. Settings applied
     * before a failing one stay applied.
     */
    private byte[] handleConfigParams(JSONObject root) {
        try {
            Object currentValue = getValueIgnoreCase(root, "fileselectionmode");
            if( currentValue != null) {
                if (currentValue instanceof String) {
                    String param = (String) currentValue;
                    SettingsManager.getInstance().setBLECommunicationModeAsString(param);
                } else {
                    return JsonCodec.statusResponse(-102);
                }
            }
            currentValue = getValueIgnoreCase(root, "rssi");
            if( currentValue != null) {
                if (currentValue instanceof String) {
                    String param = (String) currentValue;
                    SettingsManager.getInstance().setRSSIAsString(param);
                } else {
                    return JsonCodec.statusResponse(-102);
                }
            }
            currentValue = getValueIgnoreCase(root, "powerlevel");
            if( currentValue != null) {
                if (currentValue instanceof String) {
                    String param = (String) currentValue;
                    SettingsManager.getInstance().setPowerLevelAsString(param);
                } else {
                    return JsonCodec.statusResponse(-102);
                }
            }
        } catch (PluginException e) {
            return JsonCodec.statusResponse(e.getErrorCode());
        }
        return JsonCodec.successResponse();
    }

    private static byte[] handleGetInfo(){
        byte[] version = SettingsManager.getInstance().getVersionNumber();

        String versionString = Byte.toString(version[0]) + "." +Byte.toString(version[1]) + "." +Byte.toString(version[2]) + "." +Byte.toString(version[3]);

        JSONObject response = new JSONObject();
        try {
            response.put("version", versionString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JsonCodec.toBytes(response);
    }

    /***
     * Takes an APDU of type READ, generates and returns a READ_RESPONSE.
     *
     * @param read              APDU of type READ
     * @return                  byte array containing READ_RESPONSE
     */
    private byte[] handleRead(Apdu read) {
        Apdu write;

        try {
            // The stored WRITE for this filename is sent back whole; a failed lookup returns that
            // PluginException's code instead.
            write = fileDatabase.parse(read.getFileName());
            return JsonCodec.apduResponse(write, 0);
        } catch (PluginException e) {
            return JsonCodec.statusResponse(e.getErrorCode());
        }
    }

    /**
     * Requires a deviceId key, else -202; any failure in decoding or storing it, whatever its
     * cause, becomes -102. SettingsManager keeps the bytes and persists them to shared
     * preferences.
     */
    private static byte[] handleSetDeviceId(JSONObject json)
    {

        if( json.has("deviceId") == false) {
            return JsonCodec.statusResponse(-202);
        }
        else {
            try {
                byte[] deviceId = decodeBase64Param(json,"deviceId");
                SettingsManager.getInstance().setDeviceId(deviceId);
            }
            catch (Exception e) {
                return JsonCodec.statusResponse(-102);
            }
            return JsonCodec.successResponse();
        }
    }

    /**
     * Reads a value that must be a JSON string and Base64-decodes it; a non-string value and a
     * missing key both surface as -102.
     */
    private static byte[] decodeBase64Param(JSONObject json, String id) throws PluginException {
        String valueString;
        try {
            if(json.get(id) instanceof String) {
                valueString = json.getString(id);
            }
            else
                throw new PluginException(-102,String.format("'%s' is not a string", id));

        } catch (JSONException e) {
            e.printStackTrace();
            throw new PluginException(-102, e);
        }

        return decodeBase64Field(valueString, id);
    }

    /**
     * Reports BLE support as {"supported": 1} or {"supported": 0}.
     */
    private static byte[] handleBluetoothSupported() {
        boolean ret = BleManager.getInstance().isBleSupported();
        JSONObject response = new JSONObject();
        try {
            response.put("supported", ret ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JsonCodec.toBytes(response);
    }

    /**
     * Builds an Apdu from the request, checking the keys each operation type needs: a missing
     * operation gives -201, other missing required keys -202, and wrongly typed or malformed
     * values -102. The checks use isNull, so a key present with JSON null counts as missing.
     */
    private static Apdu parseCommand(JSONObject json) throws PluginException {
        Apdu apdu;

        try {
            if (json.isNull("operation")) {
                throw new PluginException(-201, "No 'operation' key defined in the JSON string");
            }

            apdu = new Apdu(json.getString("operation"));

            // Only the file operations carry a filename, which arrives as Base64 and is stored as
            // the decoded bytes.
            if (apdu.getOperationType() == OperationType.WRITE
                    || apdu.getOperationType() == OperationType.READ
                    || apdu.getOperationType() == OperationType.DELETE) {

                if (json.isNull("filename")) {
                    throw new PluginException(-202, "No 'filename' key defined in the json string");
                }

                apdu.setFileName(decodeBase64Param(json, "filename"));
            }

            // walletCustomerAppId is required for WRITE and optional for every other operation,
            // but whenever present it must be a string.
            if( apdu.getOperationType() == OperationType.WRITE && json.isNull("walletCustomerAppId") ) {
                throw new PluginException(-202, "No 'walletCustomerAppId' key defined in the json string");
            }

            if(json.isNull("walletCustomerAppId") == false) {
                if (json.get("walletCustomerAppId") instanceof String) {
                    apdu.setWalletCustomerAppId(json.getString("walletCustomerAppId"));
                } else {
                    throw new PluginException(-102, "'walletCustomerAppId' key is not a string");
                }
            }

            if (apdu.getOperationType() == OperationType.WRITE
                    || apdu.getOperationType() == OperationType.ACTIVATE
                    || apdu.getOperationType() == OperationType.DEACTIVATE) {

                // qualifier is always required for WRITE; for ACTIVATE and DEACTIVATE it is
                // required only when a walletCustomerAppId was given, so an ACTIVATE carrying
                // neither passes this check.
                if (json.isNull("qualifier") &&
                        !(( apdu.getOperationType() == OperationType.ACTIVATE || apdu.getOperationType() == OperationType.DEACTIVATE)&&
                                (apdu.getWalletCustomerAppId() == null)) ) {
                    throw new PluginException(-202, "No 'qualifier' key defined in the json string");
                }
                if (json.has("qualifier")) {
                    try {
                        // The qualifier is kept as the Apdu's status, which the activate and
                        // deactivate handlers pass to ProjectRegistry.
                        apdu.setStatus(json.getInt("qualifier"));
                    } catch (JSONException e) {
                        throw new PluginException(-102, e.getMessage());
                    }
                }
            }

            // WRITE needs all four Base64 fields keyRO, keyRW, keyDeriveInfo and data, plus an
            // integer filesize.
            if (apdu.getOperationType() == OperationType.WRITE) {
                if (json.isNull("keyRO")) {
                    throw new PluginException(-202, "No valid 'keyRO' key defined in the json string");
                }
                apdu.setKeyRO(decodeBase64Param(json, "keyRO"));
                if (json.isNull("keyRW")) {
                    throw new PluginException(-202, "No valid 'keyRW' key defined in the json string");
                }
                apdu.setKeyRW(decodeBase64Param(json, "keyRW"));
                if (json.isNull("keyDeriveInfo")) {
                    throw new PluginException(-202, "No valid 'keyDeriveInfo' key defined in the json string");
                }
                apdu.setKeyDeriveInfo(decodeBase64Param(json, "keyDeriveInfo"));
                if (json.isNull("data")) {
                    throw new PluginException(-202, "No valid 'data' key defined in the json string");
                }
                apdu.setData(decodeBase64Param(json, "data"));

                if (json.isNull("filesize")) {
                    throw new PluginException(-202, "No valid 'filesize' key defined in the json string");
                }
                int fileSize;
                try {
                    fileSize = json.getInt("filesize");
                } catch (JSONException e) {
                    throw new PluginException(-102, e.getMessage());
                }
                // filesize must lie in the unsigned 16-bit range before it is stored through a
                // cast to short.
                if (fileSize < 0 || fileSize > 65535) {
                    throw new PluginException(-102, "'filesize' in the json string is outside of the valid range (0 - 65535)");
                }

                //Check whether filesize and data-field correspond with each other:
                int temp = (fileSize + 15);
                // data must be filesize rounded up to the next multiple of 16: filesize 20 gives
                // temp 35, and 35 - 3 = 32, so data must be 32 bytes; filesize 16 needs 16 bytes
                // and filesize 0 needs none.
                if (temp - (temp % 16) != apdu.getData().length) {
                    throw new PluginException(-102, "'filesize' and 'data' size in the json string do not correspond to each other");
                }
                apdu.setFileSize((short) fileSize);
            }

            // A precondition is optional and kept only for WRITE and DELETE, whose handlers
            // compare it with the stored entry.
            if( (apdu.getOperationType() == OperationType.WRITE
                    || apdu.getOperationType() == OperationType.DELETE)
                    && json.has("precondition") ) {
                apdu.setPrecondition(decodeBase64Param(json, "precondition"));
            }

        } catch (JSONException e) {
            // Any remaining JSON access error maps to -102.
            throw new PluginException(-102, e);
        }

        return apdu;
    }

    /**
     * Deletes a stored file after the same optional precondition check as WRITE. The entry is
     * looked up by the filename's hex form, giving -100 if it is absent. Its project is then
     * deactivated in ProjectRegistry using the entry's app id and qualifier, and only after that
     * is the entry removed; a failed removal gives -200.
     */
    private byte[] handleDelete(Apdu delete) {
        try {
            if (delete.getPrecondition() != null) {
                Apdu previousWrite = fileDatabase.parse(delete.getFileName());
                if (Arrays.equals(delete.getPrecondition(), previousWrite.getPrecondition()) == false) {
                    throw new PluginException(-2, "Error in DELETE: precondition is different, so do not delete anything");
                }
            }
            String filename         = ByteUtils.toHex(delete.getFileName());
            ProjectFile projectFile = fileDatabase.getEntry(filename);
            if( projectFile == null) {
                throw new PluginException(-100, "Error in DELETE: filename was not found in the database");
            }
            else {
                try {
                    ProjectRegistry.getInstance().deactivateFile(projectFile.getWalletCustomerAppId(), projectFile.getQualifier());
                } catch (Exception e) {
                    throw  new PluginException(e);
                }
            }
            if (!fileDatabase.remove(filename)) {
                return JsonCodec.statusResponse(-200);
            }
        } catch (PluginException pe) {
            return JsonCodec.statusResponse(pe.getErrorCode());
        }
        return JsonCodec.successResponse();
    }

    /**
     * Needs both the code and data keys, returning -202 if either is absent; only data is used. It
     * is Base64-decoded and appended to SettingsManager's message queue, which hands messages back
     * in arrival order.
     */
    private static byte[] handleIdcMessage(JSONObject json) {
        byte[] requestData;

        if (json.has("code") == false) {
            return JsonCodec.statusResponse(-202);
        }

        if (json.has("data") == false) {
            return JsonCodec.statusResponse(-202);
        }
        try {
            requestData = decodeBase64Param(json,"data");
        } catch (PluginException e) {
                    return JsonCodec.statusResponse(e.getErrorCode());
        }

        SettingsManager.getInstance().addMessageToQueue(requestData);
        return JsonCodec.successResponse();
    }

    /**
     * Activates the project named by walletCustomerAppId and the qualifier stored as status; a
     * registry error becomes its status code.
     */
    private static byte[] handleActivate(Apdu activate){
        try {
            ProjectRegistry.getInstance().activateFile(activate.getWalletCustomerAppId(), activate.getStatus());
        } catch (PluginException e) {
            return JsonCodec.statusResponse(e.getErrorCode());
        }
        return JsonCodec.successResponse();
    }

    /**
     * Mirrors handleActivate, with the same arguments and error handling, but deactivates.
     */
    private static byte[] handleDeactivate(Apdu deactivate){
        try {
            ProjectRegistry.getInstance().deactivateFile(deactivate.getWalletCustomerAppId(), deactivate.getStatus());
        } catch (PluginException e) {
            return JsonCodec.statusResponse(e.getErrorCode());
        }
        return JsonCodec.successResponse();
    }

    /**
     * Returns the value of the first key equal to key ignoring case, or null when no key matches
     * or reading fails; if keys differ only in case, the object's key iteration order decides
     * which one wins.
     */
    public Object getValueIgnoreCase(JSONObject jo, String key) {
        Iterator<String> i = jo.keys();
        while(i.hasNext()) {
            String next = i.next();
            if (next.equalsIgnoreCase(key)) {
                try {
                    // This reads the value under the matching key, whatever its case.
                    return jo.get(next);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Drops the file store and clears ProjectRegistry; PluginConnection sets its reference to this
     * instance to null right after calling this.
     */
    public void release() {
        fileDatabase = null;

        ProjectRegistry.getInstance().clear();
    }

    /**
     * Entry point for every request: null input or bytes that do not parse as JSON return -200,
     * and any PluginException from parsing or from a handler returns its code.
     */
    public byte[] processRequest(byte[] bytes) {
        if (bytes == null) {
            return JsonCodec.statusResponse(-200);
        }
        JSONObject json;
        try {
            json = JsonCodec.parseJson(bytes);
        } catch (JSONException e) {
            return JsonCodec.statusResponse(-200);
        }

        try {
            Apdu apdu = parseCommand(json);
            byte[] response = null;
            // INVENTORY, DELETE and WRITE return at once, the other cases set response and leave
            // the switch, and operation types without a case get a plain success response.
            switch (apdu.getOperationType()) {
                case INVENTORY:
                    return JsonCodec.listFilesResponse(fileDatabase.listEntries());
                case DELETE:
                    return handleDelete(apdu);
                case READ:
                    response = handleRead(apdu);
                    break;
                case ACTIVATE:
                    response = handleActivate(apdu);
                    break;
                case DEACTIVATE:
                    response = handleDeactivate(apdu);
                    break;
                case WRITE:
                    return handleWrite(apdu);
                case IDC_MESSAGE:
                    // IDC_MESSAGE, CONFIG_PARAM_UPDATED and SET_DEVICE_ID read their own keys from
                    // the raw JSON rather than from the parsed Apdu.
                    response = handleIdcMessage(json);
                    break;
                case CONFIG_PARAM_UPDATED:
                    response = handleConfigParams(json);
                    break;
                case SET_DEVICE_ID:
                    response = handleSetDeviceId(json);
                    break;
                case AFTER_REGISTRATION:
                    // AFTER_REGISTRATION clears storage through a new FileStore instance rather
                    // than through fileDatabase.
                    FileStore filestorage = new FileStore();
                    filestorage.clearAll();
                    response = JsonCodec.successResponse();
                    break;
                case GET_INFO:
                    response = handleGetInfo();
                    break;
                case BLUETOOTH_SUPPORTED:
                    response = handleBluetoothSupported();
                    break;
                default:
                    response = JsonCodec.successResponse();
                    break;
            }
            return response;
        } catch (PluginException e) {
            return JsonCodec.statusResponse(e.getErrorCode());
        }
    }
}
