/*
 * Drives the plug-in through execute() on real loopback UDP sockets and checks what each
 * callback's result queue receives, along with the multicast lock count on a Robolectric shadow
 * WifiManager. Each test gets a fresh plug-in and a port found free by binding and closing a
 * socket. Results come from other threads, so next() waits for each one rather than reading the
 * queue at once. Where a failure must leave a port free, the test proves it by binding that port
 * afterwards.
 */
package fi.wellelor.cozysocket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class CozySocketTest {
    private static final String LOOPBACK = "127.0.0.1";
    /** All hosts: this machine has joined it already, so joining sends nothing off the machine. */
    private static final String GROUP = "224.0.0.1";

    private CozySocket plugin;
    private ShadowWifiManager wifi;
    private int port;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new CozySocket();
        plugin.initialize(() -> activity);
        // The shadow counts active multicast locks, which is how the tests see whether the plug-in
        // took or released one.
        wifi = shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        port = freePort();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so a receiver left on port does not outlive its test;
        // stopping a port with no receiver still gives OK, as
        // stopRecvUDPEndsReceivingAndReleasesLock checks.
        execute("stopRecvUDP", "[" + port + "]");
    }

    @Test
    public void sendUDPDeliversDecodedBytesFromSendPort() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName(LOOPBACK))) {
            receiver.setSoTimeout(2000);
            int sendPort = freePort();
            // Args are host, port, Base64 data and an optional local port to send from; the
            // receiver must read the data back as hello and see sendPort as the source.
            CallbackContext fromSendPort = execute("sendUDP", "[\"" + LOOPBACK + "\"," + receiver.getLocalPort() + ",\"aGVsbG8=\"," + sendPort + "]");
            DatagramPacket packet = new DatagramPacket(new byte[100], 100);
            receiver.receive(packet);
            assertEquals("hello", new String(packet.getData(), 0, packet.getLength(), UTF_8));
            assertEquals(sendPort, packet.getPort());
            assertEquals(Status.OK, next(fromSendPort).getStatus());

            // Without the fourth argument the source port is left to the plug-in, so only the
            // payload is checked.
            CallbackContext fromAnyPort = execute("sendUDP", "[\"" + LOOPBACK + "\"," + receiver.getLocalPort() + ",\"aGk=\"]");
            receiver.receive(packet);
            assertEquals("hi", new String(packet.getData(), 0, packet.getLength(), UTF_8));
            assertEquals(Status.OK, next(fromAnyPort).getStatus());
        }
    }

    @Test
    public void invalidPortsGiveErrorResults() throws Exception {
        // 70000 is above the largest UDP port, 65535, and -1 is below zero; each gives ERROR with
        // a JSON error naming the bad argument, not IO_EXCEPTION.
        assertError("Invalid port", execute("sendUDP", "[\"" + LOOPBACK + "\",70000,\"aGk=\"]"));
        assertError("Invalid sendPort", execute("sendUDP", "[\"" + LOOPBACK + "\"," + port + ",\"aGk=\",-1]"));
        assertError("Invalid port", execute("recvUDP", "[70000]"));
    }

    @Test
    public void sendUDPGivesIOExceptionForUnreadableDataOrHostOrFailedSend() throws Exception {
        // Data that is not valid Base64 and a host that cannot be parsed both give IO_EXCEPTION,
        // the same as a failed send.
        assertEquals(Status.IO_EXCEPTION, next(execute("sendUDP", "[\"" + LOOPBACK + "\"," + port + ",\"!!!!\"]")).getStatus());
        assertEquals(Status.IO_EXCEPTION, next(execute("sendUDP", "[\"[bad\"," + port + ",\"aGk=\"]")).getStatus());
        // A send that fails closes its socket, so the sendPort is free again.
        int sendPort = freePort();
        // Sending to port 0 fails; the bind below would throw if that failure had left sendPort's
        // socket open.
        assertEquals(Status.IO_EXCEPTION, next(execute("sendUDP", "[\"" + LOOPBACK + "\",0,\"aGk=\"," + sendPort + "]")).getStatus());
        new DatagramSocket(sendPort).close();
    }

    @Test
    public void recvUDPDeliversEachDatagramWholeAndKeepsCallback() throws Exception {
        CallbackContext receiving = execute("recvUDP", "[" + port + "]");
        // A 2000-byte payload checks that a datagram is not cut short by a small receive buffer.
        byte[] longer = new byte[2000];
        Arrays.fill(longer, (byte) 'x');
        for (byte[] data : new byte[][] {"hi".getBytes(UTF_8), longer}) {
            send(data);
            PluginResult result = next(receiving);
            assertEquals(Status.OK, result.getStatus());
            // The callback is kept so the same context gets one result per datagram.
            assertTrue(result.getKeepCallback());
            JSONObject message = new JSONObject(result.getMessage());
            assertArrayEquals(data, Base64.getDecoder().decode(message.getString("data")));
            assertEquals(LOOPBACK, message.getString("address"));
            // Compared with what the loopback address resolves to on this machine, so the test
            // does not depend on the host name itself.
            assertEquals(InetAddress.getByName(LOOPBACK).getHostName(), message.getString("hostName"));
        }

        // A zero-length datagram gives no result: the next one is the datagram sent after it.
        send(new byte[0]);
        send("end".getBytes(UTF_8));
        assertEquals(Base64.getEncoder().encodeToString("end".getBytes(UTF_8)),
                new JSONObject(next(receiving).getMessage()).getString("data"));
    }

    @Test
    public void recvUDPHoldsMulticastLockOnlyWhileJoinedToAGroup() throws Exception {
        CallbackContext groupAsString = execute("recvUDP", "[" + port + ",\"" + GROUP + "\"]");
        assertEquals(1, wifi.getActiveLockCount());
        send("hi".getBytes(UTF_8));
        assertEquals(Status.OK, next(groupAsString).getStatus());

        // A second recvUDP on the port replaces the first, releasing its lock before taking one.
        CallbackContext groupInArray = execute("recvUDP", "[" + port + ",[\"" + GROUP + "\"]]");
        // The replaced receiver's callback ends with NO_RESULT.
        assertEquals(Status.NO_RESULT, next(groupAsString).getStatus());
        assertEquals(1, wifi.getActiveLockCount());

        // A group that cannot be parsed still ends the previous receiver, and the lock count falls
        // to zero.
        execute("recvUDP", "[" + port + ",[\"[bad\"]]");
        assertEquals(Status.NO_RESULT, next(groupInArray).getStatus());
        assertEquals(0, wifi.getActiveLockCount());

        execute("recvUDP", "[" + port + ",\"[bad\"]");
        assertEquals(0, wifi.getActiveLockCount());

        // A group that can't be joined gives IO_EXCEPTION and leaves the port free.
        assertEquals(Status.IO_EXCEPTION, next(execute("recvUDP", "[" + port + ",\"" + LOOPBACK + "\"]")).getStatus());
        assertEquals(0, wifi.getActiveLockCount());
        // Binding the port proves the failed recvUDP did not keep it open; a leftover socket would
        // make this throw.
        new DatagramSocket(port).close();
    }

    @Test
    public void stopRecvUDPEndsReceivingAndReleasesLock() throws Exception {
        CallbackContext receiving = execute("recvUDP", "[" + port + ",\"" + GROUP + "\"]");
        CallbackContext stop = execute("stopRecvUDP", "[" + port + "]");
        assertEquals(Status.NO_RESULT, next(receiving).getStatus());
        assertEquals(Status.OK, next(stop).getStatus());
        assertEquals(0, wifi.getActiveLockCount());
        send("late".getBytes(UTF_8));
        // Once stopped, a datagram sent to the port must give no further result within 300 ms.
        assertNull(receiving.results.poll(300, TimeUnit.MILLISECONDS));

        assertEquals(Status.OK, next(execute("stopRecvUDP", "[" + freePort() + "]")).getStatus());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertFalse(plugin.execute("sendTCP", new JSONArray(), new CallbackContext()));
    }

    /**
     * Fails the test unless execute() accepts the action, then returns the context so the test can
     * wait on its results.
     */
    private CallbackContext execute(String action, String args) throws Exception {
        CallbackContext callbackContext = new CallbackContext();
        assertTrue(plugin.execute(action, new JSONArray(args), callbackContext));
        return callbackContext;
    }

    /**
     * Waits up to 2 s for the next result and fails the test if none comes.
     */
    private static PluginResult next(CallbackContext callbackContext) throws InterruptedException {
        PluginResult result = callbackContext.results.poll(2, TimeUnit.SECONDS);
        assertNotNull("no result within 2 s", result);
        return result;
    }

    private static void assertError(String error, CallbackContext callbackContext) throws Exception {
        PluginResult result = next(callbackContext);
        assertEquals(Status.ERROR, result.getStatus());
        assertEquals(error, new JSONObject(result.getMessage()).getString("error"));
    }

    private void send(byte[] data) throws IOException {
        // Sends from an ephemeral port to the test's port on loopback.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(LOOPBACK), port));
        }
    }

    /**
     * Binding port 0 lets the system choose a free port; the socket is closed and its number is
     * returned for the test to bind.
     */
    private static int freePort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(LOOPBACK))) {
            return socket.getLocalPort();
        }
    }
}
