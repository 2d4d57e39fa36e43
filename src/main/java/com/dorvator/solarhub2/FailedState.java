package com.dorvator.solarhub2;

/**
 * The failures of provisioning; getMessage() is what the Dart side receives with onFailed.
 */
public enum FailedState {
    IS_RUNNING("Configuration is already running"),
    SCAN_FAILED("Bluetooth scan failed"),
    CONNECTION_LOST("Bluetooth connection to the hub was lost"),
    SERVICE_NOT_FOUND("The hub has no configuration service"),
    WRITE_FAILED("The hub refused the Wi-Fi credentials");

    private final String message;

    FailedState(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
