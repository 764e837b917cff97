/*
 * Thin wrappers over android.util.Log; the error forms pass the message through String.valueOf, so
 * a null message logs as "null".
 */
package cube.utils.log;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "cube";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
