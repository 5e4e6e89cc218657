/*
 * Converts between raw message bytes and JSON. Incoming bytes are read as ISO-8859-1 text and
 * parsed. Every response is a JSONObject with a numeric status, rendered with toString and encoded
 * back to ISO-8859-1 bytes, and binary fields go out as Base64 strings.
 */
package com.telmerex.bleplugin;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and parses the JSON messages exchanged by the plugin.
 */
public class JsonCodec
{
    public static JSONObject parseJson(byte[] data) throws JSONException
    {
        // ISO-8859-1 maps each byte to one character, so any byte sequence decodes without error;
        // malformed JSON throws JSONException to the caller.
        String jsonString = new String(data, Charset.forName("ISO-8859-1"));

        return new JSONObject(jsonString);
    }

    /**
     * General success return code.
     *
     * @return the response with status 0
     */
    public static byte[] successResponse()
    {
        JSONObject response = new JSONObject();
        try
        {
            response.put("status", 0);
        } catch (JSONException e)
        {
            // A put failure is only printed, and the object is still returned, possibly without a
            // status.
            e.printStackTrace();
        }

        return JsonCodec.toBytes(response);
    }

    /**
     * General return code contains only the status.
     *
     * @param status the status to report
     * @return the response with the given status
     */
    public static byte[] statusResponse(int status)
    {
        JSONObject response = new JSONObject();
        try
        {
            response.put("status", status);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return JsonCodec.toBytes(response);
    }

    public static byte[] apduResponse(Apdu apdu, int status)
    {
        JSONObject response = new JSONObject();
        try {
            response.put("status", status);
            // Base64.DEFAULT adds a trailing newline to each encoded value. All five byte fields
            // must be set on the Apdu.
            response.put("keyRO", ByteUtils.base64Encode(apdu.getKeyRO()));
            response.put("keyRW", ByteUtils.base64Encode(apdu.getKeyRW()));
            response.put("keyDeriveInfo", ByteUtils.base64Encode(apdu.getKeyDeriveInfo()));
            response.put("data", ByteUtils.base64Encode(apdu.getData()));
            response.put("precondition", ByteUtils.base64Encode(apdu.getPrecondition()));
            // need to convert the value from Java specific two's complement representation to unsigned 16 bit
            response.put("filesize", apdu.getFileSize() & 0xFFFF);
        } catch (JSONException e) {
            throw new PluginException(-200, "Error creating Apdu JSON: " + e.getMessage());
        }

        return JsonCodec.toBytes(response);
    }

    public static byte[] toBytes(Object obj)
    {
        // Characters outside ISO-8859-1 cannot be represented and are replaced during encoding.
        return obj.toString().getBytes(Charset.forName("ISO-8859-1"));
    }

    public static byte[] listFilesResponse(ArrayList<ProjectFile> fileEntries)
    {
        JSONObject response = new JSONObject();
        JSONArray array = new JSONArray();
        try
        {
            for (ProjectFile entry: fileEntries)
            {
                // fileId is held as hex and sent as the Base64 of its bytes, so "0000002A" becomes
                // "AAAAKg==" followed by the newline that Base64.DEFAULT appends.
                byte[] filename = ByteUtils.fromHex(entry.getFileId());
                JSONObject fileObject = new JSONObject();
                fileObject.put("filename", ByteUtils.base64Encode(filename));
                fileObject.put("walletCustomerAppId", entry.getWalletCustomerAppId());
                fileObject.put("qualifier", entry.getQualifier());

                array.put(fileObject);
            }
            // status 0 is added only after the array is filled, so a JSONException inside the loop
            // leaves the response without status or files.
            response.put("status", 0);
            response.put("files", array);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return JsonCodec.toBytes(response);
    }
}
