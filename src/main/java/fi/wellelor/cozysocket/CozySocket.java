/*
 * Sends single UDP datagrams and runs one background receiver per local port, passing each
 * received datagram to JavaScript as base64 with its sender address. execute dispatches the three
 * actions. sendUDP opens a short-lived socket for each call. recvUDP parses optional multicast
 * groups and hands off to recvUDPImpl, which first tears down any receiver already on that port;
 * stopRecvUDP reuses recvUDPImpl with a null callback so that it only tears down. The port-keyed
 * receiveThreads map and the reference-counted multicast lock are shared: each multicast receiver
 * acquires the lock once, and its teardown releases it once.
 */
package fi.wellelor.cozysocket;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.iharder.Base64;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CozySocket extends CordovaPlugin {
    private static final String LOG_TAG = "CozySocket";
    private static final String ACTION_SEND_UDP = "sendUDP";
    private static final String ACTION_RECV_UDP = "recvUDP";
    private static final String ACTION_STOP_RECV_UDP = "stopRecvUDP";

    /**
     * 65535 bytes covers the largest possible UDP datagram, so a received packet is not cut short
     * by the buffer.
     */
    private static final int MAX_DATAGRAM_SIZE = 65535;

    /**
     * Holds at most one receiver per local port; recvUDPImpl removes the old entry before putting
     * a new one.
     */
    private final HashMap<Integer, ReceiveThread> receiveThreads = new HashMap<Integer, ReceiveThread>();

    /**
     * Each acquire for a multicast receiver is matched by one release when recvUDPImpl replaces or
     * stops that receiver.
     */
    private WifiManager.MulticastLock multicastLock;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        WifiManager wifi = (WifiManager) cordova.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("CozySocket");
        // Use reference count,
        // so that multiple broadcast receivers relying on the multicast
        // socket can work properly without affecting one another
        multicastLock.setReferenceCounted(true);
    }

    /**
     * Returns false only for an unknown action, which Cordova reports as an invalid action; known
     * actions return true even when they report an error through the callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (ACTION_SEND_UDP.equals(action)) {
            sendUDP(args, callbackContext);
        } else if (ACTION_RECV_UDP.equals(action)) {
            recvUDP(args, callbackContext);
        } else if (ACTION_STOP_RECV_UDP.equals(action)) {
            stopRecvUDP(args, callbackContext);
        } else  {
            return false;
        }
        return true;
    }

    private void sendUDP(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args[0] = host (required), IP address four 8-bits numbers separated by periods like "192.0.2.166"
        // args[1] = port (required), int
        // args[2] = data (required), base64 encoded
        // args[3] = sendPort (optional), int
        int port = args.getInt(1);
        // A sendPort of 0 means no explicit local port is bound.
        int sendPort = args.optInt(3, 0);

        if (port < 0 || port > 65535) {
            callbackContext.error(new JSONObject().put("error", "Invalid port"));
            return;
        }
        if (sendPort < 0 || sendPort > 65535) {
            callbackContext.error(new JSONObject().put("error", "Invalid sendPort"));
            return;
        }

        PluginResult pluginResult;
        MulticastSocket socket = null;
        try {
            // A host that cannot be resolved throws UnknownHostException, an IOException, so it
            // ends in the catch below as an IO_EXCEPTION result, like a base64 decode failure or a
            // send error.
            InetAddress address = InetAddress.getByName(args.getString(0));
            byte[] dataBytes = Base64.decode(args.getString(2));

            // The socket is created unbound; when sendPort is 0, send binds it to an ephemeral
            // port.
            socket = new MulticastSocket(null);
            if (sendPort != 0) {
            	socket.bind(new InetSocketAddress(sendPort));
            }
            DatagramPacket packet = new DatagramPacket(dataBytes, dataBytes.length, address, port);
            socket.send(packet);
            socket.close();
            pluginResult = new PluginResult(PluginResult.Status.OK);
        } catch (IOException e) {
            if (socket != null) {
                socket.close();
            }
            pluginResult = new PluginResult(PluginResult.Status.IO_EXCEPTION, e.getMessage());
        }
        callbackContext.sendPluginResult(pluginResult);
    }

    private void recvUDP(JSONArray args, CallbackContext callbackContext) throws JSONException {
        int port = args.getInt(0);
        if (port < 0 || port > 65535) {
            callbackContext.error(new JSONObject().put("error", "Invalid port"));
            return;
        }
        List<InetAddress> groups = null;
        // args[1] may be one group string or an array of them; if it is absent or any other type,
        // groups stays null and the receiver is unicast.
        Object argGroups = args.opt(1);
        if (argGroups instanceof String) {
            // Handle single string scenario
            try {
                // An unresolvable single group is dropped silently, leaving a unicast receiver.
                groups = Collections.singletonList(InetAddress.getByName((String) argGroups));
            } catch (UnknownHostException e) {}
        } else if (argGroups instanceof JSONArray) {
            // Handle array of strings
            JSONArray groupsJSON = (JSONArray) argGroups;
            int len = groupsJSON.length();
            groups = new ArrayList<InetAddress>(len);
            for (int i = 0; i < len; i++) {
                String group = groupsJSON.optString(i, null);
                if (group != null) {
                    try {
                        groups.add(InetAddress.getByName(group));
                    } catch (UnknownHostException e) {}
                }
            }
            // If no entry resolved, the receiver falls back to unicast instead of multicast with
            // no groups.
            if (groups.size() <= 0) {
                groups = null;
            }
        }
        recvUDPImpl(port, groups, callbackContext);
    }
    
    private void stopRecvUDP(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Reports success even when no receiver was listening on this port.
        int port = args.getInt(0);
        recvUDPImpl(port, null, null);
        callbackContext.success();
    }

    private void recvUDPImpl(int port, List<InetAddress> groups, CallbackContext callbackContext) {
        // Removing and closing the old receiver first frees the port before it is bound again; for
        // example, calling recvUDP twice on port 5000 closes the first socket, sends NO_RESULT to
        // the first callback, then binds a new socket.
        ReceiveThread thread = receiveThreads.remove(port);
        if (thread != null) {
            thread.closeSocket();
            if (thread.isMulticast) {
                multicastLock.release();
            }
        }

        if (callbackContext == null) {
            // Used by stopRecvUDP
            return;
        }

        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket(null);
            socket.bind(new InetSocketAddress(port));
            boolean isMulticast = groups != null && groups.size() > 0;
            if (isMulticast) {
                // Multicast socket, join as many groups as given
                for (InetAddress group : groups) {
                    socket.joinGroup(group);
                }
                // Only multicast needs to acquire a multicast lock
                multicastLock.acquire();
            }
            // The thread is stored before it starts so that a later recvUDP or stopRecvUDP on this
            // port can find and close it.
            thread = new ReceiveThread(socket, callbackContext, isMulticast);
            receiveThreads.put(port, thread);
            thread.start();
        } catch (IOException e) {
            if (socket != null) {
                socket.close();
            }
            // On failure nothing is stored in receiveThreads, so a later stop for this port finds
            // no receiver to close.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION, e.getMessage()));
        }
    }
    
    private static class ReceiveThread extends Thread {
        private final MulticastSocket socket;
        /**
         * Guarded by this; set to null by closeSocket so that no result reaches the callback after
         * teardown.
         */
        private CallbackContext callbackContext;
        final boolean isMulticast;
        
        ReceiveThread(MulticastSocket socket, CallbackContext callbackContext, boolean isMulticast) {
            this.socket = socket;
            this.callbackContext = callbackContext;
            this.isMulticast = isMulticast;
        }
        
        void closeSocket() {
            // Closing the socket makes a blocked receive in run throw; the loop then sees isClosed
            // and exits.
            socket.close();
            synchronized (this) {
                if (callbackContext != null) {
                    // NO_RESULT is sent without keepCallback, which ends the JavaScript callback.
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
                    callbackContext = null;
                }
            }
        }

        @Override
        public void run() {
            byte[] buf = new byte[MAX_DATAGRAM_SIZE];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (!socket.isClosed()) {
                try {
                    // receive shrinks the packet length to the size of each datagram, so it is
                    // reset to the full buffer before every call.
                    packet.setLength(buf.length);
                    socket.receive(packet);
                    byte[] data = packet.getData();
                    int length = packet.getLength();
                    // Zero-length datagrams are skipped and produce no result.
                    if (data != null && length > 0) {
                        // buf is reused by the next receive, so the payload is copied out before
                        // it is encoded.
                        byte[] truncatedBytes = new byte[length];
                        System.arraycopy(data, 0, truncatedBytes, 0, length);
                        String dataStr = Base64.encodeBytes(truncatedBytes);
                        InetAddress returnAddr = packet.getAddress();
                        String address = returnAddr.getHostAddress();
                        // getHostName may do a reverse DNS lookup, which blocks this thread before
                        // the result is sent.
                        String hostName = returnAddr.getHostName();
                        try {
                            JSONObject dataObj = new JSONObject()
                            .put("data", dataStr)
                            .putOpt("address", address)
                            .putOpt("hostName", hostName);
                            PluginResult pr = new PluginResult(PluginResult.Status.OK, dataObj);
                            // keepCallback keeps the JavaScript callback registered so that later
                            // packets reach it as well.
                            pr.setKeepCallback(true);
                            // Synchronizing with closeSocket keeps a packet from being delivered
                            // after the callback has been cleared.
                            synchronized (this) {
                                if (callbackContext != null) {
                                    callbackContext.sendPluginResult(pr);
                                }
                            }
                        } catch (JSONException e) {
                            // A JSON failure drops only this packet; the loop keeps receiving.
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    // Receive errors are ignored; the loop ends once the socket is closed.
                }
            }
        }
    }
}
