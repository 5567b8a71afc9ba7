/*
 * Builds a headless Robolectric activity so the plug-in gets a real Context, then makes the calls
 * one after another. After each call it polls the result queues of every call made so far until
 * the pause ends. This lets results that arrive later on other threads, such as datagrams for an
 * earlier recvUDP, still print under the call they belong to.
 */
package fi.wellelor.cozysocket;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Cordova host's part: runs each call of -Dcalls ("ACTION JSON-ARRAY;...") through
 * CozySocket.execute() and prints every result its callbacks receive. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class CozySocketExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CozySocket plugin = new CozySocket();
        plugin.initialize(() -> activity);
        // The pause property is in seconds and may be fractional; pause=0.5 gives 500 ms of
        // polling after each call, and the default is 1 s.
        long pauseMillis = (long) (Double.parseDouble(System.getProperty("pause", "1")) * 1000);
        List<String> calls = new ArrayList<String>();
        List<CallbackContext> callbacks = new ArrayList<CallbackContext>();
        for (String call : System.getProperty("calls", "").split(";")) {
            call = call.trim();
            if (call.isEmpty()) {
                continue;
            }
            String[] actionAndArgs = call.split("\\s+", 2);
            CallbackContext callbackContext = new CallbackContext();
            calls.add(call);
            callbacks.add(callbackContext);
            // A call written with no arguments gets an empty array.
            JSONArray args = new JSONArray(actionAndArgs.length > 1 ? actionAndArgs[1] : "[]");
            System.out.println(call + " -> execute() returned " + plugin.execute(actionAndArgs[0], args, callbackContext));
            long end = System.currentTimeMillis() + pauseMillis;
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < calls.size(); i++) {
                    PluginResult result;
                    while ((result = callbacks.get(i).results.poll()) != null) {
                        System.out.println("  " + calls.get(i) + " <- " + result.getStatus()
                                + (result.getMessage() != null ? " " + result.getMessage() : "")
                                + (result.getKeepCallback() ? " (callback kept)" : ""));
                    }
                }
                Thread.sleep(20);
            }
        }
    }
}
