package cube.data.model.common;

import cube.service.common.model.State;

/**
 * The body of an HTTP answer: its state and its data.
 */
public class ResultData<T> {

    /**
     * Filled by Gson from the body. Check code 200 before reading data.
     */
    public State state;

    public T data;
}
