// Stand-in for Apache Cordova's Android host: only what this plug-in calls. See README.md.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;

    /**
     * The host hands in its CordovaInterface once, before the first execute().
     */
    public void initialize(CordovaInterface cordova) {
        this.cordova = cordova;
        pluginInitialize();
    }

    protected void pluginInitialize() {
    }

    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
