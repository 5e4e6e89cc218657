package com.telmerex.ble.extensions;

/**
 * Implementing this interface allows for a bidirectional communication between the plugin
 * and the UI of a specific project.
 */
public interface SdkListener {
    /**
     * This function should be called to send a message to the UI of the application that
     * holds the BLE-plugin. The UI of a project should instance this interface to receive
     * those messages.
     *
     * @param messageType identifies the message type
     * @param pluginMessage the data that shall be transmitted to the UI
     */
    void sendMessageToUI (int messageType, byte[] pluginMessage);

    /**
     * This function can be used to read configuration parameter of the project. As a string
     * parameter name should be provided and the value will be null if the named parameter was
     * not found.
     *
     * @param name name of the parameter to read
     * @return the value as string
     */
    String getConfigParam (String name);
}
