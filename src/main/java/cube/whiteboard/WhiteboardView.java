/*
 * Keeps each board it has seen, by id, as a list of pages of strokes, and draws the shown page of
 * the current board. Local actions and finished finger strokes become commands that perform
 * applies to the current board and hands to the engine's whiteboard service. handleCommand runs
 * incoming commands through the same apply, so sender and receiver build the same page state.
 * Points are stored in board units (screen position divided by zoom) and onDraw scales back, so
 * strokes keep their place when zoom changes.
 */
package cube.whiteboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cube.service.CubeEngine;
import cube.utils.log.LogUtil;

/**
 * The board that the members draw on. Every change, drawn here or sent by another member, is a
 * command ({type, page, ...}) applied to the board that it names; the changes made here also go
 * out to the other members.
 */
public class WhiteboardView extends View {

    private static final String TAG = "WhiteboardView";

    /**
     * In board units; at zoom 2 the lines fall 80 pixels apart.
     */
    private static final float GRID_SPACING = 40;

    /**
     * toggleFullscreen tests only the FULLSCREEN bit to decide which way to switch.
     */
    @SuppressWarnings("deprecation")
    private static final int FULLSCREEN_FLAGS = SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Filled on first use by board(), whether the id comes from a command, a switch or a draw;
     * nothing here removes entries.
     */
    private final Map<String, Board> boards = new HashMap<>();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final PorterDuffXfermode clear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    private String whiteboardId;

    // The stroke that the finger is drawing now.
    private Stroke drawing = null;

    private float zoom = 1f;

    private int strokeWidth = 4;

    /**
     * Blocks touch drawing, undo, redo and clear; gotoPage is not checked against it.
     */
    private boolean locked = false;

    private boolean touchEnabled = true;

    private boolean eraser = false;

    private boolean grid = false;

    public WhiteboardView(Context context, String whiteboardId) {
        super(context);
        this.whiteboardId = whiteboardId;
        // The paint stays in stroke style for grid and strokes; colour, width and xfermode are set
        // before each use.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Applies another member's command to the board that it names, without sending it again.
     */
    public void handleCommand(String commandJson, String whiteboardId, String fromCubeId) {
        try {
            // A malformed command is logged, but board() and page() may already have added an
            // empty board or pages.
            apply(board(whiteboardId), new JSONObject(commandJson));
        } catch (JSONException e) {
            LogUtil.e(TAG, "command from " + fromCubeId + ":" + e.getMessage());
        }
        // Commands for other boards are stored, but only one for the shown board forces a redraw.
        if (whiteboardId.equals(this.whiteboardId)) {
            invalidate();
        }
    }

    public void gotoPage(int pageNo) {
        // Sent like any command, so a receiving view's handleCommand moves its shown page too.
        perform(command("page", pageNo));
    }

    public void undo() {
        if (!locked) {
            perform(command("undo", board(whiteboardId).shown));
        }
    }

    public void redo() {
        if (!locked) {
            perform(command("redo", board(whiteboardId).shown));
        }
    }

    public void clearCanvas() {
        if (!locked) {
            perform(command("clear", board(whiteboardId).shown));
        }
    }

    /**
     * Shows the board at the page it was left on.
     */
    public void switchWhiteboard(String whiteboardId) {
        this.whiteboardId = whiteboardId;
        invalidate();
    }

    /**
     * Shows the board from its first page.
     */
    public void loadWhiteboard(String whiteboardId) {
        // Resets the page only here; no page command is sent.
        board(whiteboardId).shown = 0;
        switchWhiteboard(whiteboardId);
    }

    public void lockCanvas() {
        locked = true;
    }

    public void unlockCanvas() {
        locked = false;
    }

    public void showGrid() {
        grid = true;
        invalidate();
    }

    public void hideGrid() {
        grid = false;
        invalidate();
    }

    public void enableEraser() {
        eraser = true;
    }

    public void disableEraser() {
        eraser = false;
    }

    public void enableTouch() {
        touchEnabled = true;
    }

    public void disableTouch() {
        touchEnabled = false;
    }

    @SuppressWarnings("deprecation")
    public void toggleFullscreen() {
        // If FULLSCREEN is set all flags are cleared (VISIBLE is 0), otherwise the three immersive
        // flags are set.
        boolean fullscreen = (getSystemUiVisibility() & SYSTEM_UI_FLAG_FULLSCREEN) != 0;
        setSystemUiVisibility(fullscreen ? SYSTEM_UI_FLAG_VISIBLE : FULLSCREEN_FLAGS);
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
        invalidate();
    }

    public float getZoom() {
        return zoom;
    }

    public void setStrokeWidth(int width) {
        // Affects strokes started later; a stroke's width is fixed when ACTION_DOWN creates it.
        strokeWidth = width;
    }

    /**
     * Writes the shown page, as it is drawn, to a PNG file.
     */
    public void saveImage(File file) {
        // Uses the view's current size, so the view must be laid out; draw() includes the grid and
        // any stroke in progress. PNG ignores the quality 100.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtil.e(TAG, "saveImage:" + e.getMessage());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN refuses the gesture, so its later events are not
        // delivered here.
        if (locked || !touchEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            drawing = new Stroke(strokeWidth, eraser);
        }
        if (drawing != null) {
            // Points are stored flat in board units: at zoom 2, a touch at (100, 60) stores 50,
            // 30.
            drawing.points.add(event.getX() / zoom);
            drawing.points.add(event.getY() / zoom);
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                try {
                    // On finger up the stroke is sent as a command for the shown page; apply
                    // rebuilds it as a new Stroke, and the in-progress one is dropped.
                    JSONObject command = command("stroke", board(whiteboardId).shown);
                    command.put("width", drawing.width);
                    command.put("eraser", drawing.eraser);
                    command.put("points", new JSONArray(drawing.points));
                    perform(command);
                } catch (JSONException e) {
                    LogUtil.e(TAG, "stroke:" + e.getMessage());
                }
                drawing = null;
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Restoring to this count undoes both the scale and the stroke layer saved below.
        int count = canvas.save();
        canvas.drawColor(Color.WHITE);
        canvas.scale(zoom, zoom);
        if (grid) {
            paint.setXfermode(null);
            paint.setColor(Color.LTGRAY);
            paint.setStrokeWidth(1);
            // With width 200 and zoom 2, x runs 0, 40, 80 (below 100), so zooming in shows fewer
            // lines.
            for (float x = 0; x < getWidth() / zoom; x += GRID_SPACING) {
                canvas.drawLine(x, 0, x, getHeight() / zoom, paint);
            }
            for (float y = 0; y < getHeight() / zoom; y += GRID_SPACING) {
                canvas.drawLine(0, y, getWidth() / zoom, y, paint);
            }
        }
        // The strokes have a layer of their own, so that an eraser stroke clears strokes only.
        canvas.saveLayer(null, null);
        Board board = board(whiteboardId);
        // page() appends empty pages when shown is past the end, so drawing a new page creates it.
        for (Stroke stroke : board.page(board.shown).strokes) {
            draw(canvas, stroke);
        }
        if (drawing != null) {
            draw(canvas, drawing);
        }
        canvas.restoreToCount(count);
    }

    private void draw(Canvas canvas, Stroke stroke) {
        Path path = new Path();
        path.moveTo(stroke.points.get(0), stroke.points.get(1));
        // The loop starts at index 0 as well, so the first segment has zero length; pairs are read
        // as (x, y).
        for (int i = 0; i + 1 < stroke.points.size(); i += 2) {
            path.lineTo(stroke.points.get(i), stroke.points.get(i + 1));
        }
        paint.setXfermode(stroke.eraser ? clear : null);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(stroke.width);
        canvas.drawPath(path, paint);
    }

    /**
     * The caller adds type-specific fields, e.g. {type: stroke, page: 0, width: 4, eraser: false,
     * points: [...]}.
     */
    private JSONObject command(String type, int page) {
        JSONObject command = new JSONObject();
        try {
            command.put("type", type);
            command.put("page", page);
        } catch (JSONException e) {
            LogUtil.e(TAG, type + ":" + e.getMessage());
        }
        return command;
    }

    /**
     * Applies a command made here to the shown board and sends it to the other members.
     */
    private void perform(JSONObject command) {
        try {
            // Applied before the payload is built, so a JSONException there still leaves the
            // change on the local board.
            apply(board(whiteboardId), command);
            JSONObject payload = new JSONObject();
            payload.put("whiteboardId", whiteboardId);
            payload.put("command", command);
            CubeEngine.getInstance().getWhiteboardService().sendVgCommand(payload);
        } catch (JSONException e) {
            LogUtil.e(TAG, "perform:" + e.getMessage());
        }
        invalidate();
    }

    private void apply(Board board, JSONObject command) throws JSONException {
        // Runs first for every type, so even an undo naming page 5 creates pages 0 to 5.
        Page page = board.page(command.getInt("page"));
        switch (command.getString("type")) {
            case "stroke":
                Stroke stroke = new Stroke((float) command.getDouble("width"), command.getBoolean("eraser"));
                JSONArray points = command.getJSONArray("points");
                for (int i = 0; i < points.length(); i++) {
                    stroke.points.add((float) points.getDouble(i));
                }
                page.strokes.add(stroke);
                // A new stroke drops its page's redo history.
                page.undone.clear();
                break;
            case "undo":
                // E.g. strokes [a, b, c]: undo twice gives [a] with undone [c, b]; redo then gives
                // [a, b].
                move(page.strokes, page.undone);
                break;
            case "redo":
                move(page.undone, page.strokes);
                break;
            case "clear":
                // Both lists are emptied, so a clear cannot be undone.
                page.strokes.clear();
                page.undone.clear();
                break;
            case "page":
                board.shown = command.getInt("page");
                break;
            default:
                // Unknown types are logged and ignored, though their page was still created.
                LogUtil.e(TAG, "unknown command:" + command);
                break;
        }
    }

    private static void move(List<Stroke> from, List<Stroke> to) {
        if (!from.isEmpty()) {
            to.add(from.remove(from.size() - 1));
        }
    }

    private Board board(String whiteboardId) {
        if (!boards.containsKey(whiteboardId)) {
            boards.put(whiteboardId, new Board());
        }
        return boards.get(whiteboardId);
    }

    /**
     * A board's pages and the page that is shown.
     */
    private static class Board {

        final List<Page> pages = new ArrayList<>();

        int shown = 0;

        Page page(int index) {
            // E.g. page(2) on an empty list adds three pages, 0 to 2.
            while (pages.size() <= index) {
                pages.add(new Page());
            }
            return pages.get(index);
        }
    }

    /**
     * A page's strokes, oldest first, and the undone ones that redo brings back.
     */
    private static class Page {

        final List<Stroke> strokes = new ArrayList<>();

        final List<Stroke> undone = new ArrayList<>();
    }

    private static class Stroke {

        final List<Float> points = new ArrayList<>();

        final float width;

        final boolean eraser;

        Stroke(float width, boolean eraser) {
            this.width = width;
            this.eraser = eraser;
        }
    }
}
