/*
 * Sends a JSON body by HTTP POST on a background thread and reports the outcome through
 * ApiCallback on the main thread. getInstance hands out one shared client, so every postJson call
 * queues on the same single-thread executor and runs in the order it was submitted. Each call
 * opens its own connection, writes the body as UTF-8, reads the response or error body as text and
 * posts one callback, success or failure.
 */
package com.cynedor.app.Common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts JSON off the main thread and answers on the main thread.
 */
public class ApiClient {
    private static ApiClient instance;
    /**
     * With one worker thread, a slow request delays every request queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ApiCallback {
        void onSuccess(String body);
        void onFailure(String error);
    }

    private ApiClient() {
    }

    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public void postJson(String url, String json, ApiCallback callback) {
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Codes below 400 read the normal stream. From 400 up the body comes from the
                // error stream, which may be null and then reads as an empty string.
                String body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
                if (code < 400) {
                    mainHandler.post(() -> callback.onSuccess(body));
                } else {
                    mainHandler.post(() -> callback.onFailure("HTTP " + code + ": " + body));
                }
            } catch (Exception e) {
                // Any exception becomes one onFailure carrying the exception's text, for example a
                // 15-second connect or read timeout or a malformed URL.
                mainHandler.post(() -> callback.onFailure(e.toString()));
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
