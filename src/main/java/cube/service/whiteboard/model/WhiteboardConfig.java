package cube.service.whiteboard.model;

/**
 * What a new whiteboard is created with.
 */
public class WhiteboardConfig {

    /**
     * Set both before calling WhiteboardService.createWhiteboard.
     */
    public String displayName;

    public String groupId;
}
