// Stand-in for the Notification Hub client's registration (see NotificationHub).
package com.microsoft.windowsazure.messaging;

/**
 * Holds only the id and handle; the Azure class also carries tags.
 */
public class Registration {
    private final String registrationId;
    private final String pnsHandle;

    Registration(String registrationId, String pnsHandle) {
        this.registrationId = registrationId;
        this.pnsHandle = pnsHandle;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getPNSHandle() {
        return pnsHandle;
    }
}
