/*
 * Holds the process-wide engine. startup must come before login, because login connects with the
 * host and port that startup stored. startup builds the whiteboard manager, registers it on the
 * connection and points the HTTP client at the same host and port. login records the user in the
 * session, then queues the socket connect as that user and returns before it is open.
 */
package cube.service;

import android.content.Context;

import cube.data.api.ApiFactory;
import cube.impl.connection.ConnectionService;
import cube.service.user.model.User;
import cube.service.whiteboard.WhiteboardService;
import cube.whiteboard.WhiteboardManager;

/**
 * The entry of the library: an app starts it up against a server, then logs a user in.
 */
public class CubeEngine {

    private static final CubeEngine instance = new CubeEngine();

    private final Session session = new Session();

    private WhiteboardManager whiteboardManager = null;

    private String host = null;

    private int port = 0;

    public static CubeEngine getInstance() {
        return instance;
    }

    public void startup(Context context, String host, int port) {
        this.host = host;
        this.port = port;
        whiteboardManager = new WhiteboardManager(context);
        whiteboardManager.registerConnectionListener();
        ApiFactory.getInstance().init("http://" + host + ":" + port + "/");
    }

    public void login(String cubeId) {
        session.user = new User(cubeId);
        ConnectionService.getInstance().connect(host, port, cubeId);
    }

    public Session getSession() {
        return session;
    }

    public WhiteboardService getWhiteboardService() {
        return whiteboardManager;
    }

    /**
     * Who is logged in.
     */
    public static class Session {

        /**
         * Set by login before it connects; null until then.
         */
        public User user = null;

        public User getUser() {
            return user;
        }
    }
}
