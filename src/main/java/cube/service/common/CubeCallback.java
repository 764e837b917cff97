/*
 * An asynchronous answer: the result on success, a CubeError on failure.
 */
package cube.service.common;

import cube.service.common.model.CubeError;

public interface CubeCallback<T> {

    void onSucceed(T data);

    void onFailed(CubeError error);
}
