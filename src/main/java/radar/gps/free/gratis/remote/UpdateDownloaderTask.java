package radar.gps.free.gratis.remote;

import android.content.Context;

import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.RequestFuture;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import radar.gps.free.gratis.MyApplication;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.moreapps.BaseCustomLoaderTask;
import radar.gps.free.gratis.preferences.AppConstants;
import radar.gps.free.gratis.preferences.SystemConfiguration;

/**
 * Fetches the update index, a JSON list of countries ({"country", "code", "url", "date"}), and
 * returns the ones that are new or newer than the saved data. The system property
 * "radar.update.url" points the index elsewhere (AppConstants.URL_UPDATE by default).
 */
public class UpdateDownloaderTask extends BaseCustomLoaderTask<Void, Void, ArrayList<UpdateItem>> {

    public static final String TAG_REQUEST = "task_check_update";
    static final int TIMEOUT_SECONDS = 30;

    public UpdateDownloaderTask(Context context) {
        super(context);
    }

    @Override
    protected ArrayList<UpdateItem> doInBackgroundCustom(Void... params) throws Exception {
        JSONArray index = fetch(System.getProperty("radar.update.url", AppConstants.URL_UPDATE), TAG_REQUEST);
        ArrayList<UpdateItem> countries = new ArrayList<>();
        for (int i = 0; i < index.length(); i++) {
            JSONObject country = index.getJSONObject(i);
            countries.add(new UpdateItem(country.getString("url"), country.getString("country"),
                    country.getString("code"), country.getLong("date")));
        }
        return SystemConfiguration.getInstance(context).getAvailableUpdates(countries);
    }

    /**
     * GETs a JSON list through the application's request queue under the given tag.
     */
    static JSONArray fetch(String url, String tag) throws Exception {
        RequestFuture<JSONArray> future = RequestFuture.newFuture();
        MyApplication.getInstance().addToRequestQueue(new JsonArrayRequest(url, future, future), tag);
        try {
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
