package cube.impl.connection;

import org.json.JSONObject;

import java.util.List;

import genie.api.TalkError;

/**
 * Receives, on the main thread, the messages that the server sends under the service name the
 * listener was registered with.
 */
public interface ConnectionListener {

    /**
     * ConnectionService passes a stateJson that is null when the line has no state, and a json
     * that is never null.
     */
    void dispatchMessage(String from, String action, JSONObject stateJson, JSONObject json);

    void onSyncMessage(String from, String action, JSONObject stateJson, JSONObject payload);

    void onNotifyMessage(String from, String action, JSONObject stateJson, JSONObject payload);

    void onMembersChanged(List<String> members);

    void onConnectionError(String serviceName, TalkError error);
}
