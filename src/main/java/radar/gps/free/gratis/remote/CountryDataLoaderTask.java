/*
 * Downloads and stores radar data for each UpdateItem in turn, then reloads TrafficRadars once for
 * all of them. It runs on BaseCustomLoaderTask's background thread, so fetch may block there for
 * up to the request timeout.
 */
package radar.gps.free.gratis.remote;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import radar.gps.free.gratis.model.DBUtils;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.moreapps.BaseCustomLoaderTask;
import radar.gps.free.gratis.preferences.SystemConfiguration;

/**
 * Downloads each chosen country's radars, a JSON list of {"name", "lat", "lng", "type"} with an
 * SCDB type literal, replaces that country's radars in the database, saves its metadata and then
 * reloads the radars.
 */
public class CountryDataLoaderTask extends BaseCustomLoaderTask<UpdateItem, Void, Void> {

    public static final String TAG_REQUEST = "task_perform_update";

    public CountryDataLoaderTask(Context context) {
        super(context);
    }

    @Override
    protected Void doInBackgroundCustom(UpdateItem... items) throws Exception {
        DBUtils db = new DBUtils(context);
        for (UpdateItem item : items) {
            JSONArray data = UpdateDownloaderTask.fetch(item.getUrl(), TAG_REQUEST);
            List<Radar> radars = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject radar = data.getJSONObject(i);
                // Every new radar gets id 0. A missing key or a non-numeric coordinate throws
                // JSONException, which ends the task through the error listener.
                radars.add(new Radar(0, radar.getString("name"),
                        new LatLng(radar.getDouble("lat"), radar.getDouble("lng")), radar.getString("type")));
            }
            // If a later country fails, the ones before it stay replaced and saved, and loadRadars
            // below is skipped.
            db.replaceCountryRadars(item.getCountryCode(), radars);
            SystemConfiguration.getInstance(context).saveCountryMetadata(item);
        }
        TrafficRadars.getInstance(context).loadRadars();
        return null;
    }
}
