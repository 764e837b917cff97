/*
 * Adds an Other counterpart for each WhiteboardListener event except failure. Each counterpart
 * takes the same arguments as the plain callback it matches, so a listener can tell the two cases
 * apart by method alone.
 */
package cube.service.whiteboard;

import java.util.List;

import cube.service.user.model.User;
import cube.service.whiteboard.model.Whiteboard;

/**
 * Also hears what the same user did from another of its connections.
 */
public interface WhiteboardExtListener extends WhiteboardListener {

    void onWhiteboardCreatedOther(Whiteboard whiteboard, User from);

    void onWhiteboardDestroyedOther(Whiteboard whiteboard, User from);

    void onWhiteboardJoinedOther(Whiteboard whiteboard, User joinedMember);

    void onWhiteboardQuitedOther(Whiteboard whiteboard, User quitMember);

    void onWhiteboardInvitedOther(Whiteboard whiteboard, User from, List<User> invitees);

    void onWhiteboardAcceptInvitedOther(Whiteboard whiteboard, User from, User member);

    void onWhiteboardRejectInvitedOther(Whiteboard whiteboard, User from, User member);
}
