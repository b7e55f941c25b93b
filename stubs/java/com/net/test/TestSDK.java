package com.net.test;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the line test SDK (not served by any registry): a real TCP ping. pingServer times
 * a TCP connect to the host ("host" or "host:port"; port 443 when none is given) and returns the
 * milliseconds, or -1 when the host does not answer within the timeout. A refused connection is
 * an answer of the host too, so it counts as a reply.
 */
public class TestSDK {

    private static final String TAG = "TestSDK";
    private static final int DEFAULT_PORT = 443;
    private static final int TIMEOUT_MS = 3000;

    private static volatile boolean logEnabled;

    public static void switchLog(boolean enabled) {
        logEnabled = enabled;
    }

    public int pingServer(String host) {
        if (host == null || host.trim().isEmpty()) {
            return -1;
        }
        String name = host.trim();
        int port = DEFAULT_PORT;
        int colon = name.lastIndexOf(':');
        if (colon > 0 && name.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(name.substring(colon + 1));
                name = name.substring(0, colon);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        long start = System.nanoTime();
        int result;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(name, port), TIMEOUT_MS);
            result = elapsedMs(start);
        } catch (ConnectException e) {
            // refused: the host answered with a reset
            result = e.getMessage() != null && e.getMessage().contains("refused") ? elapsedMs(start) : -1;
        } catch (IOException | IllegalArgumentException e) {
            result = -1;
        }
        if (logEnabled) {
            Log.d(TAG, "ping " + name + ":" + port + " -> " + result);
        }
        return result;
    }

    private static int elapsedMs(long start) {
        return (int) ((System.nanoTime() - start) / 1000000L);
    }
}
