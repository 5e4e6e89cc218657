// Stand-in for the Notification Hub client: the hub service is not reached here. It checks the
// listen connection string and keeps the hub's registrations in memory, one per push handle.
package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NotificationHub {
    private static final Map<String, Registration> REGISTRATIONS = new HashMap<>();
    private final String hubPath;
    private final String endpoint;

    public NotificationHub(String notificationHubPath, String connectionString, Context context) {
        Map<String, String> parts = new HashMap<>();
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                parts.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        if (notificationHubPath == null || notificationHubPath.isEmpty() || !parts.containsKey("Endpoint")
                || !parts.containsKey("SharedAccessKeyName") || !parts.containsKey("SharedAccessKey")) {
            throw new IllegalArgumentException("Invalid connection string or hub path");
        }
        this.hubPath = notificationHubPath;
        this.endpoint = parts.get("Endpoint");
    }

    /**
     * Tags are ignored and the hub is never contacted, unlike the Azure client, which sends the
     * registration with its tags to the hub.
     */
    public Registration register(String pnsHandle, String... tags) throws Exception {
        if (pnsHandle == null || pnsHandle.isEmpty()) {
            throw new IllegalArgumentException("pnsHandle");
        }
        synchronized (REGISTRATIONS) {
            return REGISTRATIONS.computeIfAbsent(endpoint + hubPath + "/" + pnsHandle,
                    key -> new Registration(UUID.randomUUID().toString(), pnsHandle));
        }
    }
}
