// Stand-in for Apache Cordova's Android host: only what this plug-in calls. See README.md.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
