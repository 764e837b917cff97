/*
 * Base for tests that run the real engine against a WhiteboardServer on the loopback address.
 * Before each test, the server is made with port 0 and run on its own thread, and the engine
 * starts on the port it reports and logs in as alice. A Recorder then joins the manager's
 * listeners. Afterwards the manager is unhooked, every extra client socket is closed and the
 * server is closed. Engine callbacks are posted to the main looper, which Robolectric runs only
 * when idled, so tests wait through until.
 */
package cube.whiteboard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import cube.service.CubeEngine;
import cube.service.common.model.CubeError;
import cube.service.user.model.User;
import cube.service.whiteboard.WhiteboardExtListener;
import cube.service.whiteboard.model.Whiteboard;
import cube.service.whiteboard.model.WhiteboardConfig;
import server.WhiteboardServer;

/**
 * Starts the server stand-in on a free port and the engine against it, logged in as "alice".
 */
public abstract class EngineTest {

    protected WhiteboardServer server;

    protected WhiteboardManager manager;

    /**
     * JUnit makes a new instance for each test method, so events start empty every time.
     */
    protected final Recorder recorder = new Recorder();

    private final List<Client> clients = new ArrayList<>();

    @Before
    public void startEngine() throws IOException {
        server = new WhiteboardServer(0);
        new Thread(server).start();
        // The engine is a process-wide singleton, so each test's startup replaces the manager, and
        // login closes any earlier socket before opening its own.
        CubeEngine.getInstance().startup(RuntimeEnvironment.getApplication(), "127.0.0.1", server.getPort());
        // login returns before the socket is open; sends through ConnectionService are queued
        // behind the connect on the same writer thread.
        CubeEngine.getInstance().login("alice");
        manager = (WhiteboardManager) CubeEngine.getInstance().getWhiteboardService();
        manager.addListener(recorder);
    }

    @After
    public void stopEngine() throws IOException {
        // The singleton connection outlives the test, so this test's manager is unhooked before
        // the next one registers its own.
        manager.unregisterConnectionListener();
        for (Client client : clients) {
            client.socket.close();
        }
        server.close();
    }

    protected String createBoard(String name, String groupId) {
        WhiteboardConfig config = new WhiteboardConfig();
        config.displayName = name;
        config.groupId = groupId;
        // The earlier count tells a new event from old ones; the id returned is that of
        // recorder.last, the latest recorded event once the count has grown.
        final int before = recorder.events.size();
        manager.createWhiteboard(config);
        until(new Condition() {
            @Override
            public boolean met() {
                return recorder.events.size() > before;
            }
        });
        return recorder.last.whiteboardId;
    }

    /**
     * Waits for an exact string such as "joined <id> bob".
     */
    protected void await(final String event) {
        until(new Condition() {
            @Override
            public boolean met() {
                return recorder.events.contains(event);
            }
        });
    }

    /**
     * Runs the main looper until the condition holds, for five seconds at the most.
     */
    protected static void until(Condition condition) {
        // 500 rounds with a 10 ms sleep give the five seconds; an already met condition returns
        // after one idle with no sleep.
        for (int i = 0; i < 500; i++) {
            // Runs the tasks that UIHandler posted, including listener calls from the connection's
            // reader thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    protected Client client(String cubeId) throws Exception {
        Client client = new Client(cubeId);
        clients.add(client);
        return client;
    }

    /**
     * Takes alternating keys and values: json("cubeId", "bob") gives {"cubeId":"bob"}.
     */
    protected static JSONObject json(Object... pairs) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    protected static String id(JSONObject data) throws Exception {
        return data.getJSONObject("whiteboard").getString("whiteboardId");
    }

    protected static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
    }

    /**
     * Renders through draw, grid and any stroke in progress included, and returns the ARGB colour
     * at one point; Color.WHITE where nothing is drawn.
     */
    protected static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /**
     * Sends down, one move at the midpoint, then up, giving three points: (10,10) to (30,30)
     * stores 10,10, 20,20, 30,30 at zoom 1.
     */
    protected static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    protected interface Condition {
        boolean met();
    }

    /**
     * Another connection to the server, as a plain socket.
     */
    protected class Client {

        final Socket socket;

        final PrintWriter out;

        final BufferedReader in;

        Client(String cubeId) throws Exception {
            socket = new Socket("127.0.0.1", server.getPort());
            // Reads time out after five seconds, so awaiting a message that never comes throws
            // SocketTimeoutException instead of hanging.
            socket.setSoTimeout(5000);
            out = new PrintWriter(socket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out.println(json("action", "login", "data", json("cubeId", cubeId)));
            // Once this is answered, the server knows the connection's user.
            call("quit-whiteboard", json());
        }

        JSONObject call(String action, JSONObject data) throws Exception {
            // The reply is awaited under the action plus "-ack", e.g. "quit-whiteboard-ack".
            out.println(json("service", "WhiteboardService", "action", action, "data", data));
            return await(action + "-ack");
        }

        /**
         * Reads up to the next message with this action and returns its data.
         */
        JSONObject await(String action) throws Exception {
            // Messages with other actions before the wanted one are read and dropped, so a later
            // await cannot find them.
            while (true) {
                JSONObject message = new JSONObject(in.readLine());
                if (message.getString("action").equals(action)) {
                    return message.getJSONObject("data");
                }
            }
        }
    }

    /**
     * Writes down each call as "event whiteboardId cubeId...".
     */
    protected static class Recorder implements WhiteboardExtListener {

        /**
         * In arrival order, e.g. "invited <id> alice bob carol" for an invitation from alice to
         * bob and carol.
         */
        final List<String> events = new ArrayList<>();

        /**
         * Set by add only, so failures leave it unchanged.
         */
        Whiteboard last = null;

        private void add(String event, Whiteboard whiteboard, User... users) {
            last = whiteboard;
            StringBuilder text = new StringBuilder(event).append(' ').append(whiteboard.whiteboardId);
            for (User user : users) {
                text.append(' ').append(user.cubeId);
            }
            events.add(text.toString());
        }

        private static User[] users(User from, List<User> invitees) {
            List<User> users = new ArrayList<>(invitees);
            users.add(0, from);
            return users.toArray(new User[0]);
        }

        @Override
        public void onWhiteboardCreated(Whiteboard whiteboard, User from) {
            add("created", whiteboard, from);
        }

        @Override
        public void onWhiteboardDestroyed(Whiteboard whiteboard, User from) {
            add("destroyed", whiteboard, from);
        }

        @Override
        public void onWhiteboardJoined(Whiteboard whiteboard, User joinedMember) {
            add("joined", whiteboard, joinedMember);
        }

        @Override
        public void onWhiteboardQuited(Whiteboard whiteboard, User quitMember) {
            add("quited", whiteboard, quitMember);
        }

        @Override
        public void onWhiteboardInvited(Whiteboard whiteboard, User from, List<User> invitees) {
            add("invited", whiteboard, users(from, invitees));
        }

        @Override
        public void onWhiteboardAcceptInvited(Whiteboard whiteboard, User from, User member) {
            add("accepted", whiteboard, from, member);
        }

        @Override
        public void onWhiteboardRejectInvited(Whiteboard whiteboard, User from, User member) {
            add("rejected", whiteboard, from, member);
        }

        @Override
        public void onWhiteboardFailed(Whiteboard whiteboard, CubeError error) {
            // The whiteboard is concatenated whole, not by id, so a null one prints as "null".
            events.add("failed " + whiteboard + " " + error.code + " " + error.desc);
        }

        @Override
        public void onWhiteboardCreatedOther(Whiteboard whiteboard, User from) {
            // Other variants record under their own names, e.g. "createdOther <id> alice", so
            // tests can tell them from the plain events.
            add("createdOther", whiteboard, from);
        }

        @Override
        public void onWhiteboardDestroyedOther(Whiteboard whiteboard, User from) {
            add("destroyedOther", whiteboard, from);
        }

        @Override
        public void onWhiteboardJoinedOther(Whiteboard whiteboard, User joinedMember) {
            add("joinedOther", whiteboard, joinedMember);
        }

        @Override
        public void onWhiteboardQuitedOther(Whiteboard whiteboard, User quitMember) {
            add("quitedOther", whiteboard, quitMember);
        }

        @Override
        public void onWhiteboardInvitedOther(Whiteboard whiteboard, User from, List<User> invitees) {
            add("invitedOther", whiteboard, users(from, invitees));
        }

        @Override
        public void onWhiteboardAcceptInvitedOther(Whiteboard whiteboard, User from, User member) {
            add("acceptedOther", whiteboard, from, member);
        }

        @Override
        public void onWhiteboardRejectInvitedOther(Whiteboard whiteboard, User from, User member) {
            add("rejectedOther", whiteboard, from, member);
        }
    }
}
