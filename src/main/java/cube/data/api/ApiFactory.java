package cube.data.api;

import java.util.List;
import java.util.concurrent.Executor;

import cube.data.model.common.DataCallback;
import cube.data.model.common.ResultData;
import cube.data.model.reponse.WhiteBoardData;
import cube.utils.UIHandler;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The HTTP queries to the server; its answers reach the callbacks on the main thread.
 */
public class ApiFactory {

    private static final ApiFactory instance = new ApiFactory();

    private WhiteboardApi api = null;

    public static ApiFactory getInstance() {
        return instance;
    }

    public void init(String baseUrl) {
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        UIHandler.run(command);
                    }
                })
                .build()
                .create(WhiteboardApi.class);
    }

    public void queryWhiteBoardByGroupId(List<String> cubeIds, String groupId, DataCallback<ResultData<WhiteBoardData>> callback) {
        // Retrofit sends the list as one cubeIds parameter per element, e.g. cubeIds=a&cubeIds=b.
        api.queryByGroupId(cubeIds, groupId).enqueue(callback);
    }

    public void queryWhiteBoardByCubeId(String cubeId, int offset, int limit, DataCallback<ResultData<WhiteBoardData>> callback) {
        api.queryByCubeId(cubeId, offset, limit).enqueue(callback);
    }

    interface WhiteboardApi {

        /**
         * Paths resolve against the base URL, which Retrofit requires to end in a slash.
         */
        @GET("whiteboard/group")
        Call<ResultData<WhiteBoardData>> queryByGroupId(@Query("cubeIds") List<String> cubeIds, @Query("groupId") String groupId);

        @GET("whiteboard/cube")
        Call<ResultData<WhiteBoardData>> queryByCubeId(@Query("cubeId") String cubeId, @Query("offset") int offset, @Query("limit") int limit);
    }
}
