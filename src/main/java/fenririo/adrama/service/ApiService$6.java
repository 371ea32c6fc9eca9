package fenririo.adrama.service;

import fenririo.adrama.R;
import fenririo.adrama.model.ApiResult;
import fenririo.adrama.model.Callback;

import android.content.Context;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

/**
 * Maps a JSON response to an ApiResult. callback and context must be set before the request
 * completes.
 */
class ApiService$6 implements JSONObjectRequestListener {

    Callback callback;
    Context context;

    @Override
    public void onResponse(JSONObject object) {

        String data;
        try {
            // Missing fields come out as "" and 0 through the opt getters.
            data = object.optString("data");
            String jsonLog = object.optString("msg");
            int statusCode = object.optInt("status");
            callback.run(new ApiResult(data, jsonLog, statusCode));
        } catch (Exception e) {

            callback.run(new ApiResult(null, context.getString(R.string.videos_loading_error), -1));

        }

    }


    @Override
    public void onError(ANError e) {
        // This uses the same error mapping as getVideos. A cancel gives a silent -1, a connection
        // error gives the connect message, and anything else gives the loading message plus the
        // code.
        String code = e.getErrorDetail();
        ApiResult result;

        if ("requestCancelledError".equalsIgnoreCase(code)) {
            result = new ApiResult(null, null, -1);
        } else if ("connectionError".equalsIgnoreCase(code)) {
            result = new ApiResult(null, context.getString(R.string.videos_connect_error), -1);
        } else {
            result = new ApiResult(null, context.getString(R.string.videos_loading_error) + " - code:" + e.getErrorCode(), -1);
        }

        callback.run(result);
    }
}
