/*
 * Keeps one socket to the server and routes incoming lines to listeners by service name. connect
 * and send queue their work on one single-thread executor. A connect therefore finishes before any
 * later send writes: it closes the old socket, opens the new one, writes the login line and starts
 * a reader. Each connection's reader thread parses lines and posts them to the main thread through
 * UIHandler. The caller's threads, the reader and the main thread all reach the listener map, so
 * it is touched only in synchronized methods, and delivery works on copies.
 */
package cube.impl.connection;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cube.utils.UIHandler;
import cube.utils.log.LogUtil;
import genie.api.TalkError;

/**
 * The connection to the server: one JSON object a line. Commands go out as
 * {service, action, data}; each line that comes back, {service, action, state, data}, reaches the
 * listeners registered under its service on the main thread.
 */
public class ConnectionService {

    private static final String TAG = "ConnectionService";

    private static final ConnectionService instance = new ConnectionService();

    /**
     * Service name to its listeners in registration order; a listener added twice is called twice.
     * Guarded by this object's lock.
     */
    private final Map<String, List<ConnectionListener>> listeners = new HashMap<>();

    // Connecting and writing happen one after another on this thread, never on the main thread.
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    /**
     * volatile because the writer thread sets socket and out while a reader thread compares socket
     * against its own.
     */
    private volatile Socket socket = null;

    private volatile PrintWriter out = null;

    public static ConnectionService getInstance() {
        return instance;
    }

    public synchronized void addConnectionListener(String service, ConnectionListener listener) {
        if (!listeners.containsKey(service)) {
            listeners.put(service, new ArrayList<ConnectionListener>());
        }
        listeners.get(service).add(listener);
    }

    /**
     * An unknown service is ignored; ArrayList.remove takes out the first equal entry only, and an
     * emptied list stays in the map.
     */
    public synchronized void removeConnectionListener(String service, ConnectionListener listener) {
        if (listeners.containsKey(service)) {
            listeners.get(service).remove(listener);
        }
    }

    /**
     * Opens the connection as the given user, closing the one before it.
     */
    public void connect(final String host, final int port, final String cubeId) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // Closing first makes the old reader's loop end, and that reader then finds socket
                // no longer equal to its own, so it reports nothing.
                close();
                try {
                    final Socket s = new Socket(host, port);
                    socket = s;
                    out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                    JSONObject login = new JSONObject();
                    login.put("action", "login");
                    login.put("data", new JSONObject().put("cubeId", cubeId));
                    out.println(login.toString());
                    // readLine blocks, so each connection reads on its own thread; reading on the
                    // writer thread would hold up every later send.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            read(s);
                        }
                    }, TAG).start();
                } catch (IOException | JSONException e) {
                    LogUtil.e(TAG, "connect:" + e.getMessage());
                    // Code -1 marks a failed connect and reaches every listener of every service
                    // on the main thread.
                    dispatchError(new TalkError(-1, "connect failed: " + e.getMessage()));
                }
            }
        });
    }

    public void send(final String service, final String cmd, final JSONObject params) {
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // A send before the first connect, or after one that failed, is logged and dropped
                // rather than kept for later.
                if (out == null) {
                    LogUtil.e(TAG, "send " + cmd + ": not connected");
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("service", service);
                    json.put("action", cmd);
                    json.put("data", params);
                    out.println(json.toString());
                } catch (JSONException e) {
                    LogUtil.e(TAG, "send:" + e.getMessage());
                }
            }
        });
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "close:" + e.getMessage());
            }
            socket = null;
            out = null;
        }
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine returns null once the server closes the stream; a line that is not JSON is
            // logged and skipped without ending the loop.
            while ((line = in.readLine()) != null) {
                try {
                    dispatch(new JSONObject(line));
                } catch (JSONException e) {
                    LogUtil.e(TAG, "read:" + e.getMessage());
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "read:" + e.getMessage());
        }
        // A connection closed by connect() for the next one is no error.
        if (s == socket) {
            // Code -2 marks a lost connection, as against -1 for a failed connect.
            dispatchError(new TalkError(-2, "connection lost"));
        }
    }

    private void dispatch(final JSONObject message) {
        final String service = message.optString("service");
        final JSONObject data = message.optJSONObject("data");
        // The listeners are looked up on the main thread at delivery time. One added between
        // receipt and delivery still gets the message, and a callback may add or remove listeners.
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener listener : listenersOf(service)) {
                    // The service name fills the from argument; a message without data arrives
                    // with an empty object, while state is null when absent.
                    listener.dispatchMessage(service, message.optString("action"), message.optJSONObject("state"),
                            data != null ? data : new JSONObject());
                }
            }
        });
    }

    private void dispatchError(final TalkError error) {
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                for (String service : services()) {
                    for (ConnectionListener listener : listenersOf(service)) {
                        listener.onConnectionError(service, error);
                    }
                }
            }
        });
    }

    /**
     * A copy, so callers loop outside the lock while other threads change the map.
     */
    private synchronized List<String> services() {
        return new ArrayList<>(listeners.keySet());
    }

    private synchronized List<ConnectionListener> listenersOf(String service) {
        return listeners.containsKey(service)
                ? new ArrayList<>(listeners.get(service)) : new ArrayList<ConnectionListener>();
    }
}
