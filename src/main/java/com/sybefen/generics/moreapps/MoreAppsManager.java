/*
 * Downloads the more-apps JSON and then every image it lists into one cache folder, on a
 * background thread named more-apps-preload. The JSON is written to disk first and read back from
 * that file before its "apps" array is walked, so the stored copy and the parsed one are the same.
 * Each image is stored under the last path segment of its URL.
 */
package com.sybefen.generics.moreapps;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;
import timber.log.Timber;

/**
 * The maker's "more apps" list: a JSON object whose "apps" each name an "image" URL. Preloading
 * stores the JSON and the images in the cache, off the main thread. The URL comes from the
 * more_apps_url resource; the system property "sybefen.moreapps.url" replaces it.
 */
public class MoreAppsManager {

    static final String JSON_FILE = "more_apps.json";

    private static MoreAppsManager sInstance;

    private final Context mContext;

    private MoreAppsManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized MoreAppsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MoreAppsManager(context);
        }
        return sInstance;
    }

    /** Where the JSON and the images are kept. */
    public File getCacheDir() {
        return new File(mContext.getCacheDir(), "more_apps");
    }

    public void preloadJsonAndImages() {
        // Resolved before the thread starts, so the worker only uses the final string.
        final String url = System.getProperty("sybefen.moreapps.url", mContext.getString(R.string.more_apps_url));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = getCacheDir();
                    dir.mkdirs();
                    File json = new File(dir, JSON_FILE);
                    // Any exception here or in the loop ends the whole run: images after a failing
                    // one are not fetched, but files written before it stay in the folder.
                    download(url, json);
                    JSONArray apps = new JSONObject(new String(readAll(json), "UTF-8")).getJSONArray("apps");
                    for (int i = 0; i < apps.length(); i++) {
                        String image = apps.getJSONObject(i).getString("image");
                        // An image ending in /img/app1.png is stored as app1.png; two URLs with
                        // the same last segment write to the same file.
                        download(image, new File(dir, Uri.parse(image).getLastPathSegment()));
                    }
                } catch (Exception e) {
                    Timber.w(e, "More apps not preloaded from %s", url);
                }
            }
        }, "more-apps-preload").start();
    }

    private static void download(String url, File to) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the copy.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // Sized from the file's length, so the loop stops once that many bytes are in or read
            // reports no more.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; ) {
                off += n;
            }
            return data;
        } finally {
            in.close();
        }
    }
}
