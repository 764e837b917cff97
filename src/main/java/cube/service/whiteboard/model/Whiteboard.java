/*
 * A whiteboard's id, display name and the group it belongs to.
 */
package cube.service.whiteboard.model;

public class Whiteboard {

    public String whiteboardId;

    public String name;

    public String groupId;
}
