/*
 * Checks the two board queries of WhiteboardManager, both of which answer through a CubeCallback.
 * Result keeps whichever of the list or the error arrives, and awaited polls until one of them is
 * set, so each test starts a query and then reads its Result.
 */
package cube.whiteboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.whiteboard.model.WhiteBoardInfo;

@RunWith(RobolectricTestRunner.class)
public class WhiteboardQueryTest extends EngineTest {

    private static class Result implements CubeCallback<WhiteBoardInfo> {

        WhiteBoardInfo info = null;

        CubeError error = null;

        @Override
        public void onSucceed(WhiteBoardInfo data) {
            info = data;
        }

        @Override
        public void onFailed(CubeError error) {
            this.error = error;
        }

        Result awaited() {
            until(new Condition() {
                @Override
                public boolean met() {
                    return info != null || error != null;
                }
            });
            return this;
        }

        /**
         * Flattens the answer to "id name;" per board in answer order, so one string comparison
         * checks both which boards came back and their order. It reads info, so it suits
         * successful answers only.
         */
        String ids() {
            StringBuilder ids = new StringBuilder();
            for (cube.service.whiteboard.model.Whiteboard whiteboard : info.whiteboards) {
                ids.append(whiteboard.whiteboardId).append(' ').append(whiteboard.name).append(';');
            }
            return ids.toString();
        }
    }

    @Test
    public void queryByGroupFindsTheGroupsBoardsOfTheGivenMembers() throws Exception {
        String plan = createBoard("Plan", "g1");
        createBoard("Notes", "g2");
        client("bob").call("create-whiteboard", json("whiteboard", json("name", "Bobs", "groupId", "g1")));
        Result result = new Result();
        // Group g1 holds Plan and bob's Bobs, but only Plan has alice as a member, and Notes is in
        // g2, so the expected answer is Plan alone.
        manager.queryWhiteboardsByGroup(Collections.singletonList("alice"), "g1", result);
        assertEquals(plan + " Plan;", result.awaited().ids());
    }

    @Test
    public void queryByCubeHonoursOffsetAndLimit() throws Exception {
        createBoard("Plan", "g1");
        String notes = createBoard("Notes", "g2");
        createBoard("Draft", "g1");
        client("bob").call("create-whiteboard", json("whiteboard", json("name", "Bobs")));
        Result result = new Result();
        // Alice is in Plan, Notes and Draft, in that order. Offset 1 skips Plan and limit 1 stops
        // after Notes, while bob's board is never counted.
        manager.queryWhiteboardsByCube("alice", 1, 1, result);
        assertEquals(notes + " Notes;", result.awaited().ids());
    }

    @Test
    public void queryWithoutItsIdFails() {
        Result byGroup = new Result();
        // Each query lacks its id: this one checks the code 400, and the one below checks the
        // description.
        manager.queryWhiteboardsByGroup(Collections.singletonList("alice"), null, byGroup);
        assertEquals(400, byGroup.awaited().error.code);
        Result byCube = new Result();
        manager.queryWhiteboardsByCube(null, 0, 10, byCube);
        assertEquals("groupId or cubeId is missing", byCube.awaited().error.desc);
    }

    @Test
    public void queryByGroupReportsANetworkFailure() throws Exception {
        // With the server closed the request cannot reach it, and that failure is reported with
        // code 0.
        server.close();
        Result result = new Result();
        manager.queryWhiteboardsByGroup(Collections.singletonList("alice"), "g1", result);
        assertEquals(0, result.awaited().error.code);
    }
}
