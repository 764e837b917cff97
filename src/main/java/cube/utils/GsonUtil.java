/*
 * Converts between Gson beans and org.json objects by going through a JSON string, with one shared
 * Gson instance. The JSONArray overload takes a Type so that generic lists such as List<User> can
 * be read.
 */
package cube.utils;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

public class GsonUtil {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static JSONObject toJSONObject(Object object) throws JSONException {
        return new JSONObject(toJson(object));
    }

    public static <T> T toBean(JSONObject json, Class<T> clazz) {
        return gson.fromJson(json.toString(), clazz);
    }

    public static <T> T toBean(JSONArray json, Type type) {
        return gson.fromJson(json.toString(), type);
    }
}
