package cube.service.common.model;

/**
 * The state that the server puts beside each answer; 200 means success.
 */
public class State {

    /**
     * Compare with 200 before using the data beside it.
     */
    public int code;

    public String desc;
}
