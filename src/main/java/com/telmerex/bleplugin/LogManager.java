/*
 * Keeps an in-memory text log as a process-wide singleton and tells one listener when it changes.
 * writeToLog appends a line and posts the change notice to the main thread's looper, while clear
 * calls the listener directly on the calling thread.
 */
package com.telmerex.bleplugin;

import android.os.Handler;
import android.os.Looper;

public class LogManager {
    public static final String DEVWALLET_TAG = "TELMEREX-DevWallet";
    public static final String PLUGIN_TAG    = "TELMEREX-BLE-Plugin";

    private volatile static LogManager instance = null;
    private LogManagerListener listener = null;
    private StringBuffer       logBuffer;
    /**
     * Posted by writeToLog so that logHasChanged runs on the main thread; it reads listener when
     * it runs, not when it is posted.
     */
    private Runnable           notifier = new Runnable() {
        @Override
        public final void run() {
            if (listener != null)
                listener.logHasChanged();
        }
    };

    private LogManager(){
        logBuffer = new StringBuffer("");
    }

    /**
     * Renders each byte as uppercase hex followed by a space, so {0x0A, 0xFF} gives "0A FF "; null
     * gives an empty string.
     */
    public static String dataToByteString(byte[] data){
        StringBuffer buffer = new StringBuffer();
        if(data == null)
            return "";
        for(int i = 0; i < data.length; i++){
            buffer.append(String.format("%02X ", data[i]));
        }
        return buffer.toString();
    }

    public static LogManager getInstance(){
        if(instance == null) {
            synchronized (LogManager.class) {
                if (instance == null) {
                    instance = new LogManager();
                }
            }
        }
        return instance;
    }

    public void clear(){
        logBuffer.delete(0, logBuffer.length());
        if(listener != null){
            listener.logHasChanged();
        }
    }

    public String getLogText(){
        return logBuffer.toString();
    }

    public void setListener(LogManagerListener listener){
        this.listener = listener;
    }

    public void writeToLog(String message, String tag){
        Handler handler = new Handler(Looper.getMainLooper());

        if(logBuffer.length() > 0)
            logBuffer.append("\n");

        logBuffer.append(message);

        // Once the log passes 5000 characters only its last 100 are kept: at 5010 characters,
        // positions 0 to 4910 are deleted.
        if(logBuffer.length() > 5000)
            logBuffer.delete(0, logBuffer.length()-100);

        handler.post(notifier);
    }

}
