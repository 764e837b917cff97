/*
 * Connects the app's whiteboard calls to a server connection and to one shared drawing view.
 * Outgoing operations build a JSONObject and hand it to sendCommand, which sends it through
 * ConnectionService under the "WhiteboardService" name. Incoming actions reach dispatchMessage,
 * which routes each action string to a handler. Ack handlers dispatch success only when the state
 * code is 200 and report anything else through dispatchFailure; sync handlers reach only
 * WhiteboardExtListener instances through their "Other" methods; notify handlers reach every
 * listener. The dispatch helpers parse the payload inside a Runnable given to UIHandler.run, may
 * replace the shared whiteboardView, then fan out through UserCallback or UserPairCallback.
 * Drawing operations go to whiteboardView when one exists, and list queries go over HTTP through
 * ApiFactory.
 */
package cube.whiteboard;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import cube.core.CubeService;
import cube.data.api.ApiFactory;
import cube.data.model.common.DataCallback;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.VGCommand;
import cube.data.model.reponse.WhiteBoardData;
import cube.impl.connection.ConnectionListener;
import cube.impl.connection.ConnectionService;
import cube.impl.license.CubeLicense;
import cube.service.CubeEngine;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.State;
import cube.service.user.model.User;
import cube.service.whiteboard.WhiteboardExtListener;
import cube.service.whiteboard.WhiteboardListener;
import cube.service.whiteboard.WhiteboardService;
import cube.service.whiteboard.model.WhiteBoardInfo;
import cube.service.whiteboard.model.Whiteboard;
import cube.service.whiteboard.model.WhiteboardConfig;
import cube.service.whiteboard.model.WhiteboardSlide;
import cube.utils.GsonUtil;
import cube.utils.UIHandler;
import cube.utils.log.LogUtil;

import genie.api.TalkError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class WhiteboardManager implements CubeService, ConnectionListener, WhiteboardService {

    private static final String TAG = "fldywb";

    /**
     * Registered listeners, walked by index in every dispatch helper and in dispatchFailure.
     * addListener keeps nulls and duplicates out, so each listener receives at most one callback
     * per event. The field is public only so tests can inspect or seed it directly.
     */
    @VisibleForTesting
    public List<WhiteboardListener> listeners = new ArrayList<>();

    private CubeLicense license = null;

    /**
     * Context kept from construction; createView uses it for each new WhiteboardView, and getView
     * uses it for the placeholder TextView.
     */
    private Context context = null;

    /**
     * The single view that every drawing method delegates to. Within this class it is assigned
     * only by dispatchCreateEvent and dispatchJoinEvent, so it stays null until one of those runs.
     * Until then the delegate methods do nothing and getZoom returns null.
     */
    @VisibleForTesting
    public WhiteboardView whiteboardView = null;

    /**
     * Only stores the context; no view exists yet, so any drawing call before a create or join
     * event has no effect.
     */
    public WhiteboardManager(Context context) {
        this.context = context;
        LogUtil.i(TAG, "WhiteboardService:new");
    }

    @Override
    public void setLicense(CubeLicense license) {
        this.license = license;
    }

    @Override
    public void registerConnectionListener() {
        // The key "WhiteboardService" must match the one used in unregisterConnectionListener and
        // the service name in sendCommand. If the key changes in one place only, removal or
        // routing no longer pairs up with registration.
        ConnectionService.getInstance().addConnectionListener("WhiteboardService", this);
    }

    @Override
    public void unregisterConnectionListener() {
        ConnectionService.getInstance().removeConnectionListener("WhiteboardService", this);
    }

    // 添加监听器
    @Override
    public void addListener(WhiteboardListener listener) {
        // The contains check makes adding the same listener twice a no-op. Null is ignored so the
        // dispatch loops never have to check for it.
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // 移除监听器
    @Override
    public void removeListener(WhiteboardListener listener) {
        // Null is ignored; removing a listener that was never added leaves the list unchanged.
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    /**
     * The payload is the Gson form of the config wrapped under "whiteboard". If a JSONException
     * occurs, it is logged and the command is still sent with whatever keys were put before the
     * failure.
     */
    @Override
    public void createWhiteboard(WhiteboardConfig config) {
        //数据准备
        JSONObject json = new JSONObject();
        try {
            // The "name" key is added beside the Gson fields. For example, a config with
            // displayName "Plan" gives {"whiteboard":{...config fields..., "name":"Plan"}}.
            JSONObject whiteboard = GsonUtil.toJSONObject(config);
            whiteboard.put("name", config.displayName);
            json.put("whiteboard", whiteboard);
            LogUtil.i(TAG, json.toString());
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        sendCommand("create-whiteboard", json);
    }

    /**
     * Destroy, join and quit all send the same shape, {"whiteboardId": wbId}. Their replies come
     * back as "-ack", "-sync" and "-notify" actions that dispatchMessage routes to the matching
     * handlers.
     */
    @Override
    public void destroyWhiteboard(String wbId) {
        //数据准备
        JSONObject json = new JSONObject();
        try {
            json.put("whiteboardId", wbId);
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        sendCommand("destroy-whiteboard", json);
    }

    @Override
    public void joinWhiteboard(String wbId) {
        //数据准备
        JSONObject json = new JSONObject();
        try {
            json.put("whiteboardId", wbId);
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        sendCommand("join-whiteboard", json);

    }

    @Override
    public void quitWhiteboard(String wbId) {
        //数据准备
        JSONObject json = new JSONObject();
        try {
            json.put("whiteboardId", wbId);
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        sendCommand("quit-whiteboard", json);

    }

    /**
     * The cubeIds list becomes a JSON array under "members". For example, wbId "w1" with ["a","b"]
     * gives {"whiteboardId":"w1","members":["a","b"]}. dispatchInviteEvent reads the same
     * "members" key back from replies.
     */
    @Override
    public void inviteWhiteboard(String wbId, List<String> cubeIds) {
        //数据准备
        JSONObject json = new JSONObject();
        try {
            JSONArray memberArray = new JSONArray(cubeIds);
            json.put("whiteboardId", wbId);
            json.put("members", memberArray);
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        sendCommand("invite-whiteboard", json);

    }

    /**
     * The payload carries the board id and the rejecting cubeId. dispatchRejectEvent later expects
     * both "user" and "from" objects in the reply.
     */
    @Override
    public void rejectWhiteboardInvite(String wbId, String cubeId) {
        //数据准备
        JSONObject json = new JSONObject();
        try {
            json.put("whiteboardId", wbId);
            json.put("cubeId", cubeId);
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        sendCommand("reject-whiteboard-invite", json);

    }

    /**
     * The payload shape is the same as for a rejection. The reply is parsed by
     * dispatchAcceptEvent, which needs "whiteboard", "user" and "from".
     */
    @Override
    public void acceptWhiteboardInvite(String wbId, String cubeId) {
        //数据准备
        JSONObject json = new JSONObject();
        try {

            json.put("whiteboardId", wbId);
            json.put("cubeId", cubeId);
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        sendCommand("accept-whiteboard-invite", json);

    }

    /**
     * Every outgoing command passes through here under the one service name. dispatchMessage
     * handles action names formed from these command strings with "-ack", "-sync" or "-notify"
     * appended, so renaming a command means updating those cases too.
     */
    private void sendCommand(String cmd, JSONObject params) {
        ConnectionService.getInstance().send("WhiteboardService", cmd, params);
    }

    @Override
    public void gotoPage(int pageNo) {
        // Like the other drawing delegates below, this checks whiteboardView for null first. A
        // call made before a create or join event has built a view is dropped without any error.
        if (whiteboardView != null)
            whiteboardView.gotoPage(pageNo);
    }

    @Override
    public void switchWhiteboard(String whiteboardId) {
        if (whiteboardView != null)
            whiteboardView.switchWhiteboard(whiteboardId);
    }

    @Override
    public void undo() {
        if (whiteboardView != null)
            whiteboardView.undo();
    }

    @Override
    public void redo() {
        if (whiteboardView != null)
            whiteboardView.redo();
    }

    @Override
    public void clearCanvas() {
        if (whiteboardView != null)
            whiteboardView.clearCanvas();
    }

    @Override
    public void lockCanvas() {
        if (whiteboardView != null)
            whiteboardView.lockCanvas();
    }

    @Override
    public void unlockCanvas() {
        if (whiteboardView != null)
            whiteboardView.unlockCanvas();
    }

    @Override
    public void setBackground(String url) {

    }

    @Override
    public void showGrid() {
        if (whiteboardView != null)
            whiteboardView.showGrid();
    }

    @Override
    public void hideGrid() {

        if (whiteboardView != null)
            whiteboardView.hideGrid();
    }

    @Override
    public void enableEraser() {
        if (whiteboardView != null)
            whiteboardView.enableEraser();
    }

    @Override
    public void disableEraser() {
        if (whiteboardView != null)
            whiteboardView.disableEraser();
    }

    @Override
    public void toggleFullscreen() {
        if (whiteboardView != null)
            whiteboardView.toggleFullscreen();
    }

    @Override
    public void setZoom(float zoom) {
        if (whiteboardView != null)
            whiteboardView.setZoom(zoom);
    }

    @Override
    public void enableTouch() {
        if (whiteboardView != null)
            whiteboardView.enableTouch();
    }

    @Override
    public void disableTouch() {
        if (whiteboardView != null)
            whiteboardView.disableTouch();
    }

    @Override
    public void setStrokeWidth(int width) {
        if (whiteboardView != null)
            whiteboardView.setStrokeWidth(width);
    }

    /**
     * The return type is boxed Float, so the no-view case can return null. A caller that unboxes
     * into a float must check for null first.
     */
    @Override
    public Float getZoom() {
        if (whiteboardView != null)
            return whiteboardView.getZoom();

        return null;
    }

    @Override
    public void saveImage(File file) {
        if (whiteboardView != null) {
            whiteboardView.saveImage(file);
        }
    }

    /**
     * Returns the shared view detached from any current parent. Android lets a view have only one
     * parent, and adding a view that still has a parent throws IllegalStateException, so this
     * detach lets the caller attach it elsewhere.
     */
    @Override
    public View getView() {
        if (whiteboardView != null) {
            // The cast assumes any parent the view has is a ViewGroup; the null check handles a
            // view that is not yet attached.
            ViewGroup parent = (ViewGroup) whiteboardView.getParent();
            if (parent != null) {
                parent.removeView(whiteboardView);
            }
            return whiteboardView;
        } else {
            // When no view exists, a new red, centred TextView is built on every call and is not
            // stored. A later call after a view is created therefore returns the real view.
            TextView textView = new TextView(this.context);
            textView.setText("Whiteboard view is destroy ?");
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(android.graphics.Color.RED);
            return textView;
        }
    }

    @Override
    public void loadSlides(String wbId, CubeCallback<List<WhiteboardSlide>> callback) {
    }

    @Override
    public void fetchWhiteboardList(CubeCallback<String> callback) {

    }

    @Override
    public void checkPermission(String wbId, CubeCallback<Boolean> callback) {

    }

    @Override
    public void loadWhiteboard(String wbId) {
        if (whiteboardView != null)
            whiteboardView.loadWhiteboard(wbId);
    }

    @Override
    public void updateState(String driver, boolean driving, long timestamp) {

    }

    @Override
    public void updateProgress(String player, long position, long timestamp) {

    }

    @Override
    public boolean canOpen(Whiteboard whiteboard) {
        return false;
    }

    /**
     * The HTTP call runs through ApiFactory, and callback receives the result asynchronously. A
     * successful response with state code 200 gives onSucceed with the whiteboards list. Any other
     * state code gives onFailed with that code and desc. A non-2xx HTTP status gives code -1 with
     * the error body text, and a transport failure gives code 0.
     */
    @Override
    public void queryWhiteboardsByGroup(List<String> cubeIds, String groupId, CubeCallback<WhiteBoardInfo> callback) {
        ApiFactory.getInstance().queryWhiteBoardByGroupId(cubeIds, groupId, new DataCallback<ResultData<WhiteBoardData>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<WhiteBoardData>> call, @NonNull Response<ResultData<WhiteBoardData>> response) {
                ResultData<WhiteBoardData> obj;
                if (response.isSuccessful()) {
                    obj = response.body();
                    // An HTTP 200 response can still carry an application failure. For example, a
                    // body with state.code 404 reaches onFailed as CubeError(404, desc), not
                    // onSucceed.
                    if (obj.state.code == 200) {
                        WhiteBoardInfo info = new WhiteBoardInfo();
                        info.whiteboards = obj.data.whiteboards;
                        callback.onSucceed(info);
                    } else {
                        CubeError cubeError = new CubeError(obj.state.code, obj.state.desc);
                        callback.onFailed(cubeError);
                    }
                } else {
                    // Reading the error body can throw IOException. In that case the stack trace
                    // is printed and callback receives neither onSucceed nor onFailed.
                    try {
                        callback.onFailed(new CubeError(-1, response.errorBody().string()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<WhiteBoardData>> call, @NonNull Throwable t) {
                callback.onFailed(new CubeError(0, t.getMessage()));
                LogUtil.e(t);
            }
        });
    }

    /**
     * Paged by cube id: offset and limit are passed to ApiFactory unchanged. The response mapping
     * is identical to queryWhiteboardsByGroup: 200 gives success, another state code gives that
     * code, HTTP error gives -1 and transport failure gives 0.
     */
    @Override
    public void queryWhiteboardsByCube(String cubeId, int offset, int limit, CubeCallback<WhiteBoardInfo> callback) {
        ApiFactory.getInstance().queryWhiteBoardByCubeId(cubeId, offset, limit, new DataCallback<ResultData<WhiteBoardData>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<WhiteBoardData>> call, @NonNull Response<ResultData<WhiteBoardData>> response) {
                ResultData<WhiteBoardData> obj;
                if (response.isSuccessful()) {
                    obj = response.body();
                    if (obj.state.code == 200) {
                        WhiteBoardInfo info = new WhiteBoardInfo();
                        info.whiteboards = obj.data.whiteboards;
                        callback.onSucceed(info);
                    } else {
                        CubeError cubeError = new CubeError(obj.state.code, obj.state.desc);
                        callback.onFailed(cubeError);
                    }
                } else {
                    try {
                        callback.onFailed(new CubeError(-1, response.errorBody().string()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<WhiteBoardData>> call, @NonNull Throwable t) {
                callback.onFailed(new CubeError(0, t.getMessage()));
                LogUtil.e(t);
            }
        });
    }

    /**
     * Puts the current session user's cubeId under "from" in the caller's own JSONObject, so the
     * caller sees the added key afterwards. If that put fails, the error is logged and the payload
     * is still sent.
     */
    @Override
    public void sendVgCommand(JSONObject payload) {
        //from cubeId 信息补充
        try {
            payload.put("from", CubeEngine.getInstance().getSession().user.cubeId);
        } catch (JSONException e) {
            LogUtil.e(TAG, "vg:" + e.getMessage());
        }
        sendCommand("vg-cmd-whiteboard", payload);
    }

    /**
     * Unlike sendVgCommand, the send happens inside the try block. A string that is not valid JSON
     * is only logged, and nothing is sent.
     */
    @Override
    public void sendVgCommandJson(String json) {
        //from cubeId 信息补充
        try {
            JSONObject payload = new JSONObject(json);
            payload.put("from", CubeEngine.getInstance().getSession().user.cubeId);
            sendCommand("vg-cmd-whiteboard", payload);
        } catch (JSONException e) {
            LogUtil.e(TAG, "vg:" + e.getMessage());
        }
    }

    @Override
    public void restrainWhiteboard(JSONObject payload) {
        // The payload goes out exactly as given; unlike the vg commands, no "from" key is added.
        sendCommand("restrain-whiteboard", payload);
    }

    /**
     * Routes each incoming action to one handler; actions not listed fall to default and are
     * ignored. For each operation, the "-ack" case checks stateJson, the "-sync" case targets
     * extension listeners and the "-notify" case targets all listeners. Both vg sync and notify
     * feed the view directly. The restrain cases and vg ack have no effect.
     */
    @Override
    public void dispatchMessage(String from, String action, JSONObject stateJson, JSONObject json) {
        LogUtil.i("------->>wb:", action + "-" + stateJson +"-"+ json.toString());
        switch (action) {
            case "create-whiteboard-ack":
                onCreateAck(stateJson, json);
                break;
            case "create-whiteboard-sync":
                onCreateSync(stateJson, json);
                break;
            case "create-whiteboard-notify":
                onCreateNotify(stateJson, json);
                break;
            case "destroy-whiteboard-ack":
                onDestroyAck(stateJson, json);
                break;
            case "destroy-whiteboard-sync":
                onDestroySync(stateJson, json);
                break;
            case "destroy-whiteboard-notify":
                onDestroyNotify(stateJson, json);
                break;
            case "join-whiteboard-ack":
                onJoinAck(stateJson, json);
                break;
            case "join-whiteboard-sync":
                onJoinSync(stateJson, json);
                break;
            case "join-whiteboard-notify":
                onJoinNotify(stateJson, json);
                break;
            case "quit-whiteboard-ack":
                onQuitAck(stateJson, json);
                break;
            case "quit-whiteboard-sync":
                onQuitSync(stateJson, json);
                break;
            case "quit-whiteboard-notify":
                onQuitNotify(stateJson, json);
                break;
            case "invite-whiteboard-ack":
                onInviteAck(stateJson, json);
                break;
            case "invite-whiteboard-sync":
                onInviteSync(stateJson, json);
                break;
            case "invite-whiteboard-notify":
                onInviteNotify(stateJson, json);
                break;
            case "accept-whiteboard-invite-ack":
                onAcceptInviteAck(stateJson, json);
                break;
            case "accept-whiteboard-invite-sync":
                onAcceptInviteSync(stateJson, json);
                break;
            case "accept-whiteboard-invite-notify":
                onAcceptInviteNotify(stateJson, json);
                break;
            case "reject-whiteboard-invite-ack":
                onRejectInviteAck(stateJson, json);
                break;
            case "reject-whiteboard-invite-sync":
                onRejectInviteSync(stateJson, json);
                break;
            case "reject-whiteboard-invite-notify":
                onRejectInviteNotify(stateJson, json);
                break;
            case "vg-cmd-whiteboard-ack":
                onVgCmdAck(stateJson, json);
                break;
            case "vg-cmd-whiteboard-sync":
                onVgCmdSync(stateJson, json);
                break;
            case "vg-cmd-whiteboard-notify": // 收到白板绘制通知
                onVgCmdNotify(stateJson, json);
                break;
            case "restrain-whiteboard-ack":
                onRestrainAck(stateJson, json);
                break;
            case "restrain-whiteboard-sync":
                onRestrainSync(stateJson, json);
                break;
            case "restrain-whiteboard-notify":
                onRestrainNotify(stateJson, json);
                break;
            default:
                break;
        }

    }

    @Override
    public void onSyncMessage(String from, String action, JSONObject stateJson, JSONObject payload) {

    }

    @Override
    public void onNotifyMessage(String from, String action, JSONObject stateJson, JSONObject payload) {

    }

    @Override
    public void onMembersChanged(List<String> members) {

    }

    @Override
    public void onConnectionError(String serviceName, TalkError error) {

    }

    /**
     * A null stateJson means nothing is reported, neither success nor failure. Otherwise the state
     * is parsed, and only code 200 leads to the created event. For example, state {code:403,
     * desc:"x"} makes every listener receive onWhiteboardFailed with CubeError(403,"x").
     */
    private void onCreateAck(JSONObject stateJson, final JSONObject json) {
        if (null != stateJson) {
            final State state = GsonUtil.toBean(stateJson, State.class);
            if (state.code == 200) {
                dispatchCreateEvent(json, new UserCallback<User>() {
                    @Override
                    public void call(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                        listener.onWhiteboardCreated(whiteboard, user);
                    }
                });
            } else {
                dispatchFailure(json, state);
            }
        }
    }

    /**
     * stateJson is not read here. Only listeners that are also WhiteboardExtListener receive
     * onWhiteboardCreatedOther, and plain listeners are skipped.
     */
    private void onCreateSync(JSONObject stateJson, final JSONObject json) {
        dispatchCreateEvent(json, new UserCallback<User>() {
            @Override
            public void call(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                // 判断是否是该组件的监听器，否则不通知
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardCreatedOther(whiteboard, user);
                }
            }
        });
    }

    /**
     * No state check is made; every listener receives onWhiteboardCreated with whatever user the
     * payload gives, which may be null.
     */
    private void onCreateNotify(JSONObject stateJson, final JSONObject json) {
        dispatchCreateEvent(json, new UserCallback<User>() {
            @Override
            public void call(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                listener.onWhiteboardCreated(whiteboard, user);
            }
        });
    }

    /**
     * The "whiteboard" key is checked before the Runnable is posted, so a payload without it is
     * dropped right away. Here "from" is optional and user stays null without it. In the destroy
     * and quit paths, a missing "from" throws JSONException and the whole event is lost.
     */
    private void dispatchCreateEvent(final JSONObject json, final UserCallback<User> callback) {
        if (json == null || !json.has("whiteboard")) {
            return;
        }

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject wb = json.getJSONObject("whiteboard");
                    Whiteboard whiteboard = GsonUtil.toBean(wb, Whiteboard.class);
                    User user = null;
                    if (json.has("from")) {
                        JSONObject from = json.getJSONObject("from");
                        user = GsonUtil.toBean(from, User.class);
                    }
                    // The view is rebuilt only when the sender is the current session user. For
                    // other users' boards the existing view, and its board id, stays in place. A
                    // null user skips this branch.
                    if (user != null && user.cubeId.equals(CubeEngine.getInstance().getSession().getUser().cubeId)) {
                        if (whiteboardView != null) {
                            // The old view is removed from its parent before the reference is
                            // replaced, so the layout no longer shows it once the new view takes
                            // over.
                            ViewGroup parent = (ViewGroup) whiteboardView.getParent();
                            if (parent != null) {
                                parent.removeView(whiteboardView);
                            }
                        }
                        // From here on, every delegate method and getView target a new view bound
                        // to the payload's whiteboardId.
                        whiteboardView = createView(whiteboard.whiteboardId);
                    }

                    // The loop applies the same parsed whiteboard and user to each listener. The
                    // callback passed in decides which listener method is called and whether plain
                    // listeners are skipped.
                    for (int i = 0; i < listeners.size(); i++) {
                        WhiteboardListener listener = listeners.get(i);

                        callback.call(whiteboard, user, listener);
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "processCreateSync:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Each call builds a new view; nothing is cached, so the previous instance is dropped only
     * when whiteboardView is reassigned.
     */
    private WhiteboardView createView(final String wbId) {
        return new WhiteboardView(context, wbId);
    }

    /**
     * Same pattern as onCreateAck: a null stateJson reports nothing, code 200 dispatches
     * onWhiteboardDestroyed, and any other code goes to dispatchFailure. whiteboardView is not
     * cleared by any destroy path.
     */
    private void onDestroyAck(JSONObject stateJson, final JSONObject json) {
        if (null != stateJson) {
            final State state = GsonUtil.toBean(stateJson, State.class);
            if (state.code == 200) {
                dispatchDestroyEvent(json, new UserCallback<User>() {
                    @Override
                    public void call(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                        listener.onWhiteboardDestroyed(whiteboard, user);
                    }
                });
            } else {
                dispatchFailure(json, state);
            }
        }
    }

    /**
     * Only WhiteboardExtListener instances are told, through onWhiteboardDestroyedOther, and
     * stateJson is ignored.
     */
    private void onDestroySync(JSONObject stateJson, final JSONObject json) {
        dispatchDestroyEvent(json, new UserCallback<User>() {
            @Override
            public void call(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                // 判断是否是该组件的监听器，否则不通知
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardDestroyedOther(whiteboard, user);
                }
            }
        });
    }

    private void onDestroyNotify(JSONObject stateJson, final JSONObject json) {
        dispatchDestroyEvent(json, new UserCallback<User>() {
            @Override
            public void call(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                listener.onWhiteboardDestroyed(whiteboard, user);
            }
        });
    }

    /**
     * Both "whiteboard" and "from" are required. If "from" is missing, getJSONObject throws, the
     * error is logged, and no listener is called.
     */
    private void dispatchDestroyEvent(final JSONObject json, final UserCallback<User> callback) {
        if (json == null || !json.has("whiteboard")) {
            return;
        }

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject wb = json.getJSONObject("whiteboard");
                    Whiteboard whiteboard = GsonUtil.toBean(wb, Whiteboard.class);

                    JSONObject from = json.getJSONObject("from");
                    User user = GsonUtil.toBean(from, User.class);

                    for (int i = 0; i < listeners.size(); i++) {
                        WhiteboardListener listener = listeners.get(i);

                        callback.call(whiteboard, user, listener);
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "processDestroySync:" + e.getMessage());
                }
            }
        });
    }

    /**
     * On code 200 the join goes through dispatchJoinEvent, which also replaces the view. Other
     * codes go to dispatchFailure, and a null stateJson reports nothing.
     */
    private void onJoinAck(JSONObject stateJson, final JSONObject json) {
        if (null != stateJson) {
            final State state = GsonUtil.toBean(stateJson, State.class);
            if (state.code == 200) {
                dispatchJoinEvent(json, new UserCallback<User>() {
                    @Override
                    public void call(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                        listener.onWhiteboardJoined(whiteboard, user);
                    }
                });
            } else {
                dispatchFailure(json, state);
            }
        }
    }

    /**
     * Extension listeners get onWhiteboardJoinedOther. Because this goes through
     * dispatchJoinEvent, the view is replaced here as well.
     */
    private void onJoinSync(JSONObject stateJson, final JSONObject json) {
        dispatchJoinEvent(json, new UserCallback<User>() {
            @Override
            public void call(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                // 判断是否是该组件的监听器，否则不通知
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardJoinedOther(whiteboard, user);
                }
            }
        });
    }

    /**
     * Unlike dispatchJoinEvent, this leaves whiteboardView untouched and calls onWhiteboardJoined
     * on every listener. The joined user comes from "user" when present, otherwise from "from". If
     * neither key exists, JSONException is logged and nothing is delivered.
     */
    private void onJoinNotify(JSONObject stateJson, final JSONObject json) {
        if (json == null || !json.has("whiteboard")) {
            return;
        }

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject wb = json.getJSONObject("whiteboard");
                    Whiteboard whiteboard = GsonUtil.toBean(wb, Whiteboard.class);

                    User user = null;
                    if (json.has("user")) {
                        JSONObject member = json.getJSONObject("user");
                        user = GsonUtil.toBean(member, User.class);
                    } else {
                        JSONObject from = json.getJSONObject("from");
                        user = GsonUtil.toBean(from, User.class);
                    }
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onWhiteboardJoined(whiteboard, user);
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "processJoinSync:" + e.getMessage());
                }
            }
        });
    }

    /**
     * The user is taken from "user" when present, otherwise from "from". The view is rebuilt for
     * the payload's whiteboardId before any listener runs, so listeners see the new view through
     * getView.
     */
    private void dispatchJoinEvent(final JSONObject json, final UserCallback<User> callback) {
        if (json == null || !json.has("whiteboard")) {
            return;
        }

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject wb = json.getJSONObject("whiteboard");
                    Whiteboard whiteboard = GsonUtil.toBean(wb, Whiteboard.class);

                    User user = null;
                    if (json.has("user")) {
                        JSONObject member = json.getJSONObject("user");
                        user = GsonUtil.toBean(member, User.class);
                    } else {
                        JSONObject from = json.getJSONObject("from");
                        user = GsonUtil.toBean(from, User.class);
                    }
                    // Unlike the create path, every join ack or sync replaces the view regardless
                    // of who joined; the previous view is detached from its parent first.
                    if (whiteboardView != null) {
                        ViewGroup parent = (ViewGroup) whiteboardView.getParent();
                        if (parent != null) {
                            parent.removeView(whiteboardView);
                        }
                    }
                    whiteboardView = createView(whiteboard.whiteboardId);
                    for (int i = 0; i < listeners.size(); i++) {
                        WhiteboardListener listener = listeners.get(i);

                        callback.call(whiteboard, user, listener);
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "processJoinSync:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Code 200 dispatches onWhiteboardQuited to all listeners; any other code goes to
     * dispatchFailure. whiteboardView is kept after quitting.
     */
    private void onQuitAck(JSONObject stateJson, final JSONObject json) {
        if (null != stateJson) {
            final State state = GsonUtil.toBean(stateJson, State.class);
            if (state.code == 200) {
                dispatchQuitEvent(json, new UserCallback<User>() {
                    @Override
                    public void call(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                        listener.onWhiteboardQuited(whiteboard, user);
                    }
                });
            } else {
                dispatchFailure(json, state);
            }
        }
    }

    /**
     * Only extension listeners receive onWhiteboardQuitedOther.
     */
    private void onQuitSync(JSONObject stateJson, final JSONObject json) {
        dispatchQuitEvent(json, new UserCallback<User>() {
            @Override
            public void call(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                // 判断是否是该组件的监听器，否则不通知
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardQuitedOther(whiteboard, user);
                }
            }
        });
    }

    private void onQuitNotify(JSONObject stateJson, final JSONObject json) {
        dispatchQuitEvent(json, new UserCallback<User>() {
            @Override
            public void call(Whiteboard whiteboard, User user, WhiteboardListener listener) {
                listener.onWhiteboardQuited(whiteboard, user);
            }
        });
    }

    /**
     * Parsing is the same as in dispatchDestroyEvent: "whiteboard" and "from" are both required,
     * and a missing "from" drops the event after logging.
     */
    private void dispatchQuitEvent(final JSONObject json, final UserCallback<User> callback) {
        if (json == null || !json.has("whiteboard")) {
            return;
        }

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject wb = json.getJSONObject("whiteboard");
                    Whiteboard whiteboard = GsonUtil.toBean(wb, Whiteboard.class);

                    JSONObject from = json.getJSONObject("from");
                    User user = GsonUtil.toBean(from, User.class);

                    for (int i = 0; i < listeners.size(); i++) {
                        WhiteboardListener listener = listeners.get(i);

                        callback.call(whiteboard, user, listener);
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "processQuitSync:" + e.getMessage());
                }
            }
        });
    }

    /**
     * UserPairCallback carries the inviter as the second argument and the invitee list as the
     * third. Failure codes go to dispatchFailure.
     */
    private void onInviteAck(JSONObject stateJson, final JSONObject json) {
        if (null != stateJson) {
            final State state = GsonUtil.toBean(stateJson, State.class);
            if (state.code == 200) {
                dispatchInviteEvent(json, new UserPairCallback<User, List<User>>() {
                    @Override
                    public void call(Whiteboard whiteboard, User user, List<User> invitees, WhiteboardListener listener) {
                        listener.onWhiteboardInvited(whiteboard, user, invitees);
                    }
                });
            } else {
                dispatchFailure(json, state);
            }
        }
    }

    /**
     * Only extension listeners receive onWhiteboardInvitedOther with the inviter and invitees.
     */
    private void onInviteSync(JSONObject stateJson, final JSONObject json) {
        dispatchInviteEvent(json, new UserPairCallback<User, List<User>>() {
            @Override
            public void call(Whiteboard whiteboard, User user, List<User> invitees, WhiteboardListener listener) {
                // 判断是否是该组件的监听器，否则不通知
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardInvitedOther(whiteboard, user, invitees);
                }
            }
        });
    }

    private void onInviteNotify(JSONObject stateJson, final JSONObject json) {
        dispatchInviteEvent(json, new UserPairCallback<User, List<User>>() {
            @Override
            public void call(Whiteboard whiteboard, User user, List<User> invitees, WhiteboardListener listener) {
                listener.onWhiteboardInvited(whiteboard, user, invitees);
            }
        });
    }

    /**
     * Requires "whiteboard", "from" and "members"; a missing key aborts the event after logging.
     * An empty "members" array still reaches listeners, with an empty invitee list.
     */
    private void dispatchInviteEvent(final JSONObject json, final UserPairCallback<User, List<User>> callback) {
        if (json == null || !json.has("whiteboard")) {
            return;
        }

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject wb = json.getJSONObject("whiteboard");
                    Whiteboard whiteboard = GsonUtil.toBean(wb, Whiteboard.class);

                    JSONObject from = json.getJSONObject("from");
                    User user = GsonUtil.toBean(from, User.class);

                    JSONArray memberArray = json.getJSONArray("members");
                    // Members arrive as plain cubeId strings and are wrapped in User objects built
                    // from the id alone. For example, ["u1","u2"] gives two Users whose other
                    // fields are whatever User(String) leaves them.
                    List<String> cubeIds = GsonUtil.toBean(memberArray, new TypeToken<List<String>>() {
                    }.getType());
                    List<User> invitees = new ArrayList<>();
                    for (String id : cubeIds) {
                        invitees.add(new User(id));
                    }

                    for (int i = 0; i < listeners.size(); i++) {
                        WhiteboardListener listener = listeners.get(i);

                        callback.call(whiteboard, user, invitees, listener);
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "processInviteSync:" + e.getMessage());
                }
            }
        });
    }

    /**
     * On code 200 every listener receives onWhiteboardAcceptInvited with the sender and the
     * accepting member. Other codes go to dispatchFailure, and a null stateJson reports nothing.
     */
    private void onAcceptInviteAck(JSONObject stateJson, final JSONObject json) {
        if (null != stateJson) {
            final State state = GsonUtil.toBean(stateJson, State.class);
            if (state.code == 200) {
                dispatchAcceptEvent(json, new UserPairCallback<User, User>() {
                    @Override
                    public void call(Whiteboard whiteboard, User from, User member, WhiteboardListener listener) {
                        listener.onWhiteboardAcceptInvited(whiteboard, from, member);
                    }
                });
            } else {
                dispatchFailure(json, state);
            }
        }
    }

    /**
     * Extension listeners only, through onWhiteboardAcceptInvitedOther, in the same argument order
     * as the ack path.
     */
    private void onAcceptInviteSync(JSONObject stateJson, final JSONObject json) {
        dispatchAcceptEvent(json, new UserPairCallback<User, User>() {
            @Override
            public void call(Whiteboard whiteboard, User from, User member, WhiteboardListener listener) {
                // 判断是否是该组件的监听器，否则不通知
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardAcceptInvitedOther(whiteboard, from, member);
                }
            }
        });
    }

    private void onAcceptInviteNotify(JSONObject stateJson, final JSONObject json) {
        dispatchAcceptEvent(json, new UserPairCallback<User, User>() {
            @Override
            public void call(Whiteboard whiteboard, User from, User member, WhiteboardListener listener) {
                listener.onWhiteboardAcceptInvited(whiteboard, from, member);
            }
        });
    }

    /**
     * Both "user" and "from" must be present as objects; if either is missing, JSONException is
     * logged and no listener is told.
     */
    private void dispatchAcceptEvent(final JSONObject json, final UserPairCallback<User, User> callback) {
        if (json == null || !json.has("whiteboard")) {
            return;
        }

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject wb = json.getJSONObject("whiteboard");
                    Whiteboard whiteboard = GsonUtil.toBean(wb, Whiteboard.class);

                    JSONObject member = json.getJSONObject("user");
                    User user = GsonUtil.toBean(member, User.class);

                    JSONObject from = json.getJSONObject("from");
                    User fromUser = GsonUtil.toBean(from, User.class);


                    for (int i = 0; i < listeners.size(); i++) {
                        WhiteboardListener listener = listeners.get(i);

                        // Listeners get the "from" sender second and the "user" member third.
                        callback.call(whiteboard, fromUser, user, listener);
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "processCreateSync:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Follows the accept-ack pattern. Code 200 gives onWhiteboardRejectInvited with sender and
     * member, and other codes go to dispatchFailure.
     */
    private void onRejectInviteAck(JSONObject stateJson, final JSONObject json) {
        if (null != stateJson) {
            final State state = GsonUtil.toBean(stateJson, State.class);
            if (state.code == 200) {
                dispatchRejectEvent(json, new UserPairCallback<User, User>() {
                    @Override
                    public void call(Whiteboard whiteboard, User from, User member, WhiteboardListener listener) {
                        listener.onWhiteboardRejectInvited(whiteboard, from, member);
                    }
                });
            } else {
                dispatchFailure(json, state);
            }
        }
    }

    /**
     * Only extension listeners receive onWhiteboardRejectInvitedOther.
     */
    private void onRejectInviteSync(JSONObject stateJson, final JSONObject json) {
        dispatchRejectEvent(json, new UserPairCallback<User, User>() {
            @Override
            public void call(Whiteboard whiteboard, User from, User member, WhiteboardListener listener) {
                // 判断是否是该组件的监听器，否则不通知
                if (listener instanceof WhiteboardExtListener) {
                    ((WhiteboardExtListener) listener).onWhiteboardRejectInvitedOther(whiteboard, from, member);
                }
            }
        });
    }

    private void onRejectInviteNotify(JSONObject stateJson, final JSONObject json) {
        dispatchRejectEvent(json, new UserPairCallback<User, User>() {
            @Override
            public void call(Whiteboard whiteboard, User from, User member, WhiteboardListener listener) {
                listener.onWhiteboardRejectInvited(whiteboard, from, member);
            }
        });
    }

    /**
     * Parsing matches dispatchAcceptEvent: "whiteboard", "user" and "from" are all required before
     * any listener is called.
     */
    private void dispatchRejectEvent(final JSONObject json, final UserPairCallback<User, User> callback) {
        if (json == null || !json.has("whiteboard")) {
            return;
        }

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject wb = json.getJSONObject("whiteboard");
                    Whiteboard whiteboard = GsonUtil.toBean(wb, Whiteboard.class);

                    JSONObject member = json.getJSONObject("user");
                    User user = GsonUtil.toBean(member, User.class);

                    JSONObject from = json.getJSONObject("from");
                    User fromUser = GsonUtil.toBean(from, User.class);


                    for (int i = 0; i < listeners.size(); i++) {
                        WhiteboardListener listener = listeners.get(i);

                        // As in the accept path: the "from" sender second, the "user" member third.
                        callback.call(whiteboard, fromUser, user, listener);
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "processRejectInviteSync:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Unlike the dispatch helpers, the "whiteboard" check is made inside the posted Runnable, and
     * a missing or null payload still notifies listeners, with a null whiteboard. When the key
     * exists but is not an object, JSONException stops every notification.
     */
    private void dispatchFailure(final JSONObject json, final State state) {
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                if (json == null || !json.has("whiteboard")) {
                    for (int i = 0; i < listeners.size(); i++) {
                        // A new CubeError is built for each listener, so listeners never share one
                        // error instance. For example, state {code:500, desc:"busy"} gives
                        // CubeError(500,"busy") to each listener.
                        CubeError cubeError = new CubeError(state.code, state.desc);
                        listeners.get(i).onWhiteboardFailed(null, cubeError);
                    }
                } else {
                    Whiteboard whiteboard = null;
                    try {
                        JSONObject wb = json.getJSONObject("whiteboard");
                        whiteboard = GsonUtil.toBean(wb, Whiteboard.class);

                        for (int i = 0; i < listeners.size(); i++) {
                            CubeError cubeError = new CubeError(state.code, state.desc);
                            listeners.get(i).onWhiteboardFailed(whiteboard, cubeError);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // 向白板的通知
    private void onVgCmdAck(JSONObject stateJson, final JSONObject json) {
    }

    /**
     * Runs on the calling thread without UIHandler.run and reaches no listener; the command goes
     * straight to the view. The command field is serialized back to a JSON string and passed with
     * the board id and sender cubeId. When no view exists, the command is dropped.
     */
    private void onVgCmdSync(JSONObject stateJson, final JSONObject json) {
        VGCommand vgCmd = GsonUtil.toBean(json, VGCommand.class);
        if (whiteboardView != null)
            whiteboardView.handleCommand(GsonUtil.toJson(vgCmd.command), vgCmd.whiteboardId, vgCmd.from.cubeId);
    }

    private void onVgCmdNotify(JSONObject stateJson, final JSONObject json) {
        // Notify and sync vg commands take the same path, so both reach the view identically.
        onVgCmdSync(stateJson, json);
    }

    private void onRestrainAck(JSONObject stateJson, final JSONObject json) {

    }

    private void onRestrainSync(JSONObject stateJson, final JSONObject json) {

    }

    private void onRestrainNotify(JSONObject stateJson, final JSONObject json) {

    }

    /**
     * Lets each dispatch helper share the parsing and listener loop while the caller picks the
     * listener method. The parameter t receives the parsed user, which is null only in the create
     * path when "from" is absent.
     */
    public interface UserCallback<T> {

        void call(Whiteboard wb, T t, WhiteboardListener listener);
    }

    /**
     * Two-value form of UserCallback. The invite path uses a List of invitees as E; the accept and
     * reject paths use the member User, with the sender always passed as t.
     */
    public interface UserPairCallback<T, E> {

        void call(Whiteboard wb, T t, E e, WhiteboardListener listener);
    }
}
