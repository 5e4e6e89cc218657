/*
 * Receives JSON messages from page scripts through the "Android" bridge and dispatches on the
 * upper-cased "action" field to the activity's vibrate, hub-connect or hub-disconnect methods;
 * other actions are ignored.
 */
package com.cynedor.app.WebView;

import android.webkit.JavascriptInterface;

import com.cynedor.app.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class WebAppInterface {

    private MainActivity mainActivity;

    public WebAppInterface(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }
    @JavascriptInterface
    public void NativeAppCommunication(String message){
        try{
            // Parse the JSON object
            JSONObject jsonObject = new JSONObject(message);

            // Access properties from the JSON object
            String action = jsonObject.getString("action").toUpperCase(Locale.ROOT);

            switch (action) {
                case "VIBRATE":
                    int vibrationTime = jsonObject.getInt("data");
                    mainActivity.Vibrate(vibrationTime);
                    break;
                case "HUBCONNECT":
                    mainActivity.HubConnect();
                    break;
                case "HUBDISCONNECT":
                    mainActivity.HubDisconnect();
                    break;
            }

        } catch (JSONException e){
            // Malformed JSON, a missing "action" or a non-numeric "data" lands here, so no
            // activity method is called.
            e.printStackTrace();
        }
    }


}
