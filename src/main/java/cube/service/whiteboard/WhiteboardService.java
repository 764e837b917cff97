/*
 * The whiteboard operations that CubeEngine.getWhiteboardService hands out. They cover membership
 * of a board: create, destroy, join, quit, invite, accept and reject. Most drawing controls share
 * a name with a WhiteboardView method: pages, undo and redo, lock, grid, eraser, zoom, touch,
 * stroke width, fullscreen and image export. Queries answer through a CubeCallback. Raw drawing
 * commands go out through sendVgCommand and sendVgCommandJson.
 */
package cube.service.whiteboard;

import android.view.View;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

import cube.service.common.CubeCallback;
import cube.service.whiteboard.model.WhiteBoardInfo;
import cube.service.whiteboard.model.Whiteboard;
import cube.service.whiteboard.model.WhiteboardConfig;
import cube.service.whiteboard.model.WhiteboardSlide;

public interface WhiteboardService {

    void addListener(WhiteboardListener listener);

    void removeListener(WhiteboardListener listener);

    void createWhiteboard(WhiteboardConfig config);

    void destroyWhiteboard(String wbId);

    void joinWhiteboard(String wbId);

    void quitWhiteboard(String wbId);

    void inviteWhiteboard(String wbId, List<String> cubeIds);

    void rejectWhiteboardInvite(String wbId, String cubeId);

    void acceptWhiteboardInvite(String wbId, String cubeId);

    void gotoPage(int pageNo);

    void switchWhiteboard(String whiteboardId);

    void undo();

    void redo();

    void clearCanvas();

    void lockCanvas();

    void unlockCanvas();

    void setBackground(String url);

    void showGrid();

    void hideGrid();

    void enableEraser();

    void disableEraser();

    void toggleFullscreen();

    void setZoom(float zoom);

    void enableTouch();

    void disableTouch();

    void setStrokeWidth(int width);

    Float getZoom();

    void saveImage(File file);

    View getView();

    void loadSlides(String wbId, CubeCallback<List<WhiteboardSlide>> callback);

    void fetchWhiteboardList(CubeCallback<String> callback);

    void checkPermission(String wbId, CubeCallback<Boolean> callback);

    void loadWhiteboard(String wbId);

    void updateState(String driver, boolean driving, long timestamp);

    void updateProgress(String player, long position, long timestamp);

    boolean canOpen(Whiteboard whiteboard);

    void queryWhiteboardsByGroup(List<String> cubeIds, String groupId, CubeCallback<WhiteBoardInfo> callback);

    void queryWhiteboardsByCube(String cubeId, int offset, int limit, CubeCallback<WhiteBoardInfo> callback);

    /**
     * WhiteboardView.perform calls this with {whiteboardId, command} for each change made on the
     * view.
     */
    void sendVgCommand(JSONObject payload);

    void sendVgCommandJson(String json);

    void restrainWhiteboard(JSONObject payload);
}
