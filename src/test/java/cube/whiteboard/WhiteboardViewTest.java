/*
 * Exercises the drawing surface with synthetic touches and reads single pixels back. Alice's view
 * comes from the manager after createBoard and is laid out before each test; a drag draws a black
 * stroke on a white page. Sharing is checked by feeding what bob's socket receives into a second
 * view through handleCommand, then comparing the same pixel in both views.
 */
package cube.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

/**
 * The view that the manager creates for alice's board; "bob" is a plain socket on the same board,
 * whose view is a second WhiteboardView fed with what he receives.
 */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardViewTest extends EngineTest {

    private String wb;

    private WhiteboardView view;

    @Before
    public void createView() {
        wb = createBoard("Plan", "g1");
        view = (WhiteboardView) manager.getView();
        layout(view);
    }

    /**
     * Builds a stroke command on page 0 with width 6 and no eraser. It needs at least four values,
     * x1, y1, x2, y2, for one segment; for example, 50, 20, 50, 180 is a vertical line at x 50.
     */
    private static JSONObject stroke(int... points) throws Exception {
        return json("type", "stroke", "page", 0, "width", 6, "eraser", false, "points", new JSONArray(Arrays.asList(points[0], points[1], points[2], points[3])));
    }

    /**
     * Bob joins before his view is built so that he receives the board's drawing commands. His
     * view is made directly for wb rather than through the manager.
     */
    private WhiteboardView bobsView(Client bob) throws Exception {
        bob.call("join-whiteboard", json("whiteboardId", wb));
        WhiteboardView bobsView = new WhiteboardView(RuntimeEnvironment.getApplication(), wb);
        layout(bobsView);
        return bobsView;
    }

    /**
     * Waits for the next drawing command sent to bob and replays its command, board id and sender
     * in his view.
     */
    private static void receive(Client bob, WhiteboardView bobsView) throws Exception {
        JSONObject data = bob.await("vg-cmd-whiteboard-notify");
        bobsView.handleCommand(data.getJSONObject("command").toString(), data.getString("whiteboardId"),
                data.getJSONObject("from").getString("cubeId"));
    }

    /**
     * The point 100,100 lies on the horizontal drag from 20,100 to 180,100, so black there means
     * the stroke is shown and white means it is gone.
     */
    private void assertBothShow(int color, WhiteboardView bobsView) {
        assertEquals(color, pixel(view, 100, 100));
        assertEquals(color, pixel(bobsView, 100, 100));
    }

    @Test
    public void strokesTravelBetweenMembers() throws Exception {
        Client bob = client("bob");
        WhiteboardView bobsView = bobsView(bob);
        drag(view, 20, 100, 180, 100);
        receive(bob, bobsView);
        assertBothShow(Color.BLACK, bobsView);

        // Bob's stroke reaches alice's engine over the socket, so the test polls until 50,30,
        // which lies on the segment from 50,20 to 50,180, turns black.
        bob.call("vg-cmd-whiteboard", json("whiteboardId", wb, "command", stroke(50, 20, 50, 180)));
        until(new Condition() {
            @Override
            public boolean met() {
                return pixel(view, 50, 30) == Color.BLACK;
            }
        });
    }

    @Test
    public void undoRedoClearAndPagesAreFollowed() throws Exception {
        Client bob = client("bob");
        WhiteboardView bobsView = bobsView(bob);
        drag(view, 20, 100, 180, 100);
        receive(bob, bobsView);
        // Each manager action sends one command, so each receive replays one step in bob's view
        // before both views are compared.
        manager.undo();
        receive(bob, bobsView);
        assertBothShow(Color.WHITE, bobsView);
        manager.redo();
        receive(bob, bobsView);
        assertBothShow(Color.BLACK, bobsView);
        // Page 1 is empty, so the stroke vanishes there and comes back with gotoPage(0).
        manager.gotoPage(1);
        receive(bob, bobsView);
        assertBothShow(Color.WHITE, bobsView);
        manager.gotoPage(0);
        receive(bob, bobsView);
        assertBothShow(Color.BLACK, bobsView);
        manager.clearCanvas();
        receive(bob, bobsView);
        assertBothShow(Color.WHITE, bobsView);
    }

    @Test
    public void lockAndDisabledTouchStopDrawing() {
        // A lock and disabled touch each make the drag draw nothing. Once both are lifted, the
        // same drag draws.
        manager.lockCanvas();
        drag(view, 20, 100, 180, 100);
        assertEquals(Color.WHITE, pixel(view, 100, 100));
        manager.unlockCanvas();
        manager.disableTouch();
        drag(view, 20, 100, 180, 100);
        assertEquals(Color.WHITE, pixel(view, 100, 100));
        manager.enableTouch();
        drag(view, 20, 100, 180, 100);
        assertEquals(Color.BLACK, pixel(view, 100, 100));
    }

    @Test
    public void lockedCanvasKeepsItsStrokesAndStillFollowsOthers() throws Exception {
        drag(view, 20, 100, 180, 100);
        // While the canvas is locked, undo and clear leave the stroke drawn just before. A stroke
        // from bob handed in through handleCommand is still drawn at 50,30.
        manager.lockCanvas();
        manager.undo();
        manager.clearCanvas();
        assertEquals(Color.BLACK, pixel(view, 100, 100));
        view.handleCommand(stroke(50, 20, 50, 180).toString(), wb, "bob");
        assertEquals(Color.BLACK, pixel(view, 50, 30));
    }

    @Test
    public void gridShowsAndEraserTakesStrokesAway() {
        // Grid lines make 40,10 differ from white, and hiding the grid brings white back.
        manager.showGrid();
        assertNotEquals(Color.WHITE, pixel(view, 40, 10));
        manager.hideGrid();
        assertEquals(Color.WHITE, pixel(view, 40, 10));

        drag(view, 20, 100, 180, 100);
        // The vertical eraser drag crosses the stroke at 100,100 and clears it there, while
        // 60,100, away from the eraser's path, stays black.
        manager.enableEraser();
        drag(view, 100, 20, 100, 180);
        assertEquals(Color.WHITE, pixel(view, 100, 100));
        assertEquals(Color.BLACK, pixel(view, 60, 100));
    }

    @Test
    public void zoomScalesAndStrokeWidthChangesTheNextStroke() {
        // A drag at zoom 2 is stored at half its screen coordinates, so y 100 becomes 50 and x
        // 20..180 becomes 10..90. That is why, back at zoom 1, 50,50 is black and 50,100 is white.
        manager.setZoom(2f);
        assertEquals(2f, manager.getZoom(), 0f);
        drag(view, 20, 100, 180, 100);
        assertEquals(Color.BLACK, pixel(view, 100, 100));
        manager.setZoom(1f);
        assertEquals(Color.BLACK, pixel(view, 50, 50));
        assertEquals(Color.WHITE, pixel(view, 50, 100));

        // The point 156 is 6 below the line at 150. The default width leaves it white, while width
        // 20, reaching 10 on each side, covers it.
        drag(view, 20, 150, 180, 150);
        assertEquals(Color.WHITE, pixel(view, 100, 156));
        manager.setStrokeWidth(20);
        drag(view, 20, 150, 180, 150);
        assertEquals(Color.BLACK, pixel(view, 100, 156));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void toggleFullscreenHidesAndShowsTheSystemBars() {
        // Each call flips the fullscreen system UI flag on the view.
        manager.toggleFullscreen();
        assertNotEquals(0, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        manager.toggleFullscreen();
        assertEquals(0, view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void switchShowsTheLeftPageAndLoadTheFirst() {
        drag(view, 20, 100, 180, 100);
        manager.gotoPage(1);
        drag(view, 20, 50, 180, 50);
        // Another board shows an empty page. Switching back shows page 1, where the test left off,
        // with only the stroke at y 50, and loadWhiteboard then returns to page 0 with the stroke
        // at y 100.
        manager.switchWhiteboard("other");
        assertEquals(Color.WHITE, pixel(view, 100, 50));
        manager.switchWhiteboard(wb);
        assertEquals(Color.BLACK, pixel(view, 100, 50));
        assertEquals(Color.WHITE, pixel(view, 100, 100));
        manager.loadWhiteboard(wb);
        assertEquals(Color.BLACK, pixel(view, 100, 100));
    }

    @Test
    public void saveImageWritesThePageAsPng() throws Exception {
        drag(view, 20, 100, 180, 100);
        File file = File.createTempFile("board", ".png");
        // The saved PNG holds the current page, so the decoded pixel at 100,100 is the stroke's
        // black.
        manager.saveImage(file);
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(Color.BLACK, BitmapFactory.decodeStream(in).getPixel(100, 100));
        }
    }
}
