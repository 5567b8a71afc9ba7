// Stand-in for Apache Cordova's Android host: only what this plug-in calls. See README.md.
package org.apache.cordova;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class CallbackContext {
    /**
     * Every result sent to this callback, in the order sent from any thread, for the host to take.
     */
    public final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();

    public void sendPluginResult(PluginResult pluginResult) {
        results.add(pluginResult);
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void error(JSONObject message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
