// Stand-in for Apache Cordova's Android host: only what this plug-in calls. See README.md.
package org.apache.cordova;

import org.json.JSONObject;

public class PluginResult {
    public enum Status { NO_RESULT, OK, ERROR, IO_EXCEPTION }

    private final Status status;
    private final String message;
    private boolean keepCallback;

    /**
     * Cordova fills the message with the status's text here; this stub leaves it null.
     */
    public PluginResult(Status status) {
        this(status, (String) null);
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public void setKeepCallback(boolean keepCallback) {
        this.keepCallback = keepCallback;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }
}
