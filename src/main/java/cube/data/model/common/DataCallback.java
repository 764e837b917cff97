/*
 * A Retrofit Callback under the data layer's name; it adds nothing.
 */
package cube.data.model.common;

import retrofit2.Callback;

public interface DataCallback<T> extends Callback<T> {
}
