package genie.api;

/**
 * Stand-in for the outside genie library's TalkError, which no registry serves: only what
 * ConnectionService uses, an error code and its description.
 */
public class TalkError {

    public final int code;

    public final String desc;

    public TalkError(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }
}
