package cube.data.model.reponse;

import com.google.gson.JsonObject;

import cube.service.user.model.User;

/**
 * A drawing command that another member sent to a whiteboard.
 */
public class VGCommand {

    public String whiteboardId;

    /**
     * Gson's tree type, so the command's fields need no class of their own.
     */
    public JsonObject command;

    public User from;
}
