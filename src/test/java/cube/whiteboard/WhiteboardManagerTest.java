/*
 * Runs each membership command of WhiteboardManager three ways: through the manager itself,
 * through bob's socket and through alice's second socket. Each test then waits for the event
 * string that the listener records. In the expected strings the plain event name stands for an ack
 * or a notify, and the Other suffix stands for a sync. After the board id come the acting user and
 * then any members the command names. Boards are made with createBoard, and its returned id is
 * what later commands and expected events use.
 */
package cube.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Each command reaches the sender's listeners (ack), the other members' (notify) and the sender's
 * other connection (sync); "alice" is the engine, her second connection and "bob" plain sockets.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardManagerTest extends EngineTest {

    @Test
    public void createWhiteboard() throws Exception {
        String wb = createBoard("Plan", "g1");
        // The first recorded event is the create's own ack, carrying the new id and alice as the
        // creator.
        assertEquals("created " + wb + " alice", recorder.events.get(0));
        // The board carried by the latest event keeps the name and group that were passed to
        // createBoard.
        assertEquals("Plan", recorder.last.name);
        assertEquals("g1", recorder.last.groupId);
        assertTrue(manager.getView() instanceof WhiteboardView);

        // A create from alice's second socket reaches the engine as a sync, so it is recorded as
        // createdOther; id takes the new board's id from the call's reply.
        String other = id(client("alice").call("create-whiteboard", json("whiteboard", json("name", "Elsewhere"))));
        await("createdOther " + other + " alice");
    }

    @Test
    public void destroyWhiteboard() throws Exception {
        String wb = createBoard("Plan", "g1");
        Client bob = client("bob");
        // Bob joins first so that the destroy below has a second member to notify.
        bob.call("join-whiteboard", json("whiteboardId", wb));
        manager.destroyWhiteboard(wb);
        await("destroyed " + wb + " alice");
        bob.await("destroy-whiteboard-notify");

        // Bob makes his own board with an empty config, and alice joins it so that his destroy
        // reaches her as a notify, recorded with bob as the actor.
        String bobs = id(bob.call("create-whiteboard", json("whiteboard", json())));
        manager.joinWhiteboard(bobs);
        await("joined " + bobs + " alice");
        bob.call("destroy-whiteboard", json("whiteboardId", bobs));
        await("destroyed " + bobs + " bob");

        String mine = createBoard("Mine", "g1");
        client("alice").call("destroy-whiteboard", json("whiteboardId", mine));
        await("destroyedOther " + mine + " alice");
    }

    @Test
    public void joinWhiteboard() throws Exception {
        String wb = createBoard("Plan", "g1");
        // Bob's join reaches alice, the board's creator, as a notify; the same command is a sync
        // when it comes from her second socket and an ack when it comes from the manager.
        client("bob").call("join-whiteboard", json("whiteboardId", wb));
        await("joined " + wb + " bob");
        client("alice").call("join-whiteboard", json("whiteboardId", wb));
        await("joinedOther " + wb + " alice");
        manager.joinWhiteboard(wb);
        await("joined " + wb + " alice");
    }

    @Test
    public void quitWhiteboard() throws Exception {
        String wb = createBoard("Plan", "g1");
        Client bob = client("bob");
        // Bob joins and then quits, and alice hears the quit as a notify.
        bob.call("join-whiteboard", json("whiteboardId", wb));
        bob.call("quit-whiteboard", json("whiteboardId", wb));
        await("quited " + wb + " bob");
        client("alice").call("quit-whiteboard", json("whiteboardId", wb));
        await("quitedOther " + wb + " alice");
        manager.quitWhiteboard(wb);
        await("quited " + wb + " alice");
    }

    @Test
    public void inviteWhiteboard() throws Exception {
        String wb = createBoard("Plan", "g1");
        Client bob = client("bob");
        // Carol has no connection, yet both invitees appear in the ack, and bob, who is not a
        // member yet, is notified as an invitee.
        manager.inviteWhiteboard(wb, Arrays.asList("bob", "carol"));
        await("invited " + wb + " alice bob carol");
        bob.await("invite-whiteboard-notify");

        String bobs = id(bob.call("create-whiteboard", json("whiteboard", json())));
        // Alice is only an invitee of bob's board, yet her engine records the invite with bob as
        // the actor and herself as the invitee.
        bob.call("invite-whiteboard", json("whiteboardId", bobs, "members", new JSONArray(Collections.singletonList("alice"))));
        await("invited " + bobs + " bob alice");

        client("alice").call("invite-whiteboard", json("whiteboardId", wb, "members", new JSONArray(Collections.singletonList("dave"))));
        await("invitedOther " + wb + " alice dave");
    }

    @Test
    public void acceptWhiteboardInvite() throws Exception {
        Client bob = client("bob");
        String wb = id(bob.call("create-whiteboard", json("whiteboard", json())));
        // The ack lists alice as the actor and bob, the user named in the call, as the one
        // accepted; bob, who made the board, also gets a notify.
        manager.acceptWhiteboardInvite(wb, "bob");
        await("accepted " + wb + " alice bob");
        bob.await("accept-whiteboard-invite-notify");

        // Alice hears bob's accept naming carol as a notify.
        bob.call("accept-whiteboard-invite", json("whiteboardId", wb, "cubeId", "carol"));
        await("accepted " + wb + " bob carol");
        client("alice").call("accept-whiteboard-invite", json("whiteboardId", wb, "cubeId", "bob"));
        await("acceptedOther " + wb + " alice bob");
    }

    @Test
    public void rejectWhiteboardInvite() throws Exception {
        Client bob = client("bob");
        String wb = id(bob.call("create-whiteboard", json("whiteboard", json())));
        // Alice joins bob's board first so that his reject reaches her as a notify.
        manager.joinWhiteboard(wb);
        await("joined " + wb + " alice");

        bob.call("reject-whiteboard-invite", json("whiteboardId", wb, "cubeId", "alice"));
        await("rejected " + wb + " bob alice");
        client("alice").call("reject-whiteboard-invite", json("whiteboardId", wb, "cubeId", "bob"));
        await("rejectedOther " + wb + " alice bob");
        manager.rejectWhiteboardInvite(wb, "bob");
        await("rejected " + wb + " alice bob");
    }

    @Test
    public void addListenerIgnoresNullAndRepeatsAndRemoveListenerStopsTheCalls() {
        // Null is passed in, and recorder is added a second time, since it already gets events in
        // the other tests without being added. A single create must still record exactly one
        // event.
        manager.addListener(null);
        manager.addListener(recorder);
        createBoard("Plan", "g1");
        assertEquals(1, recorder.events.size());

        final Recorder other = new Recorder();
        manager.addListener(other);
        manager.removeListener(recorder);
        // The test waits for the new listener's event so that the create has surely been delivered
        // before checking that the removed recorder got nothing more.
        manager.createWhiteboard(new cube.service.whiteboard.model.WhiteboardConfig());
        until(new Condition() {
            @Override
            public boolean met() {
                return other.events.size() == 1;
            }
        });
        assertEquals(1, recorder.events.size());
    }

    @Test
    public void commandForAnUnknownBoardFails() {
        // An id the server does not know gives a failure event: null where the board id would be,
        // then the code 404 and its description.
        manager.joinWhiteboard("missing");
        await("failed null 404 whiteboard not found");
    }
}
