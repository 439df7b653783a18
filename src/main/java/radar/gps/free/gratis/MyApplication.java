package radar.gps.free.gratis;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.firebase.FirebaseApp;

import java.io.File;

/**
 * The application: SybefenApplication's start plus the Volley queue that the update tasks send
 * their requests through, each under a tag so that a screen can cancel its own.
 */
public class MyApplication extends SybefenApplication {

    private static MyApplication sInstance;

    private RequestQueue mRequestQueue;

    public static synchronized MyApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        sInstance = this;
        // Remote Config reads its defaults through the Firebase app, so it exists before
        // SybefenApplication's start.
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // What Volley.newRequestQueue builds, without its pre-Gingerbread HttpClient path.
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? getClass().getSimpleName() : tag);
        getRequestQueue().add(request);
    }

    public void cancelpendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
