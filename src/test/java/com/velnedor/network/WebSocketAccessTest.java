/*
 * Tests WebSocketAccess under Robolectric against a real java_websocket server started on a free
 * loopback port before each test and stopped after it. The server greets each new connection with
 * "welcome" and records every text frame, binary frame and close in received. A main-looper
 * Handler, passed to every WebSocketAccess, records the arg1 of each status message in statuses.
 * The tests act on the access object, check getMessageID straight after each call, and use
 * TestSupport.waitFor for results that arrive asynchronously.
 */
package com.velnedor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velnedor.hiLearningMobile.TestSupport;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class WebSocketAccessTest {
    /**
     * Copy-on-write lists, because server callbacks and the handler add entries on other threads
     * while the test thread polls them.
     */
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
    private WebSocketServer server;
    private Handler handler;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the system choose a free port; the real port is read back through
        // getPort().
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.send("welcome");
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                received.add("closed");
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                received.add("text:" + message);
            }

            @Override
            public void onMessage(WebSocket conn, ByteBuffer message) {
                received.add("bytes:" + message.remaining());
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
            }
        };
        server.start();
        // start() binds on a background thread, so getPort() stays 0 until the socket is bound;
        // the tests need the real port.
        while (server.getPort() == 0) {
            Thread.sleep(10);
        }
        // Every message posted to this handler must be a status message; its arg1, the status
        // code, is collected for the waits below.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                assertEquals(WebSocketAccess.MSG_WEBSOCKET_STATUS, msg.what);
                statuses.add(msg.arg1);
            }
        };
    }

    @After
    public void stopServer() throws Exception {
        server.stop(1000);
    }

    @Test
    public void connectSendAndClosePostEachStatus() throws Exception {
        final WebSocketAccess access = new WebSocketAccess("127.0.0.1", String.valueOf(server.getPort()), handler, false);
        // The constructor only builds the client; its outcome is read through getMessageID, not
        // thrown.
        assertEquals(WebSocketAccess.CREATE_WEBSOCKET_SUCCESS, access.getMessageID());

        access.connect();
        // Waits for the status 51001 and for the RECEIVE_MESSAGE status caused by the server's
        // "welcome".
        TestSupport.waitFor("open and welcome", () -> statuses.contains(51001) && statuses.contains(WebSocketAccess.RECEIVE_MESSAGE));

        access.sendString("answer 3");
        assertEquals(WebSocketAccess.SEND_STRING_SUCCESS, access.getMessageID());
        access.sendBytes(new byte[]{1, 2, 3});
        assertEquals(WebSocketAccess.SEND_BYTES_SUCCESS, access.getMessageID());
        // "bytes:3" comes from remaining() on the three-byte buffer the server received.
        TestSupport.waitFor("server got both", () -> received.contains("text:answer 3") && received.contains("bytes:3"));

        access.close();
        TestSupport.waitFor("close status", () -> statuses.contains(51004) && received.contains("closed"));
    }

    @Test
    public void badAddressesAndUnconnectedSendsAreReported() {
        // A null host and a host containing a space fail at construction with different codes.
        assertEquals(WebSocketAccess.INVALID_IPADDRESS_OR_PORT, new WebSocketAccess(null, "80", handler, false).getMessageID());
        assertEquals(WebSocketAccess.URL_FORMAT_ERROR, new WebSocketAccess("bad host", "80", handler, false).getMessageID());

        WebSocketAccess access = new WebSocketAccess("127.0.0.1", String.valueOf(server.getPort()), handler, false);
        access.sendString("too early");
        // Only checks that a send before connect() is not reported as success, leaving open which
        // error code is reported.
        assertTrue(access.getMessageID() != WebSocketAccess.SEND_STRING_SUCCESS);
    }
}
