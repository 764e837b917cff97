/*
 * Callbacks for board creation and destruction, members joining or quitting, invitations and their
 * acceptance or rejection, and failures carrying a CubeError; every one receives the Whiteboard
 * concerned.
 */
package cube.service.whiteboard;

import java.util.List;

import cube.service.common.model.CubeError;
import cube.service.user.model.User;
import cube.service.whiteboard.model.Whiteboard;

public interface WhiteboardListener {

    void onWhiteboardCreated(Whiteboard whiteboard, User from);

    void onWhiteboardDestroyed(Whiteboard whiteboard, User from);

    void onWhiteboardJoined(Whiteboard whiteboard, User joinedMember);

    void onWhiteboardQuited(Whiteboard whiteboard, User quitMember);

    void onWhiteboardInvited(Whiteboard whiteboard, User from, List<User> invitees);

    void onWhiteboardAcceptInvited(Whiteboard whiteboard, User from, User member);

    void onWhiteboardRejectInvited(Whiteboard whiteboard, User from, User member);

    void onWhiteboardFailed(Whiteboard whiteboard, CubeError error);
}
