/*
 * A SQLite helper whose database is created by running the SQL statements of an asset file, then
 * read back as Radar objects or rewritten one country at a time. setupDatabase must run first on a
 * fresh install: it loads the asset text into schema, which onCreate needs, and then opens the
 * database so that onCreate fires if the file is new.
 */
package radar.gps.free.gratis.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.AppConstants;

/**
 * The radar database, made from the schema asset on the first start. It holds every downloaded
 * country's radars.
 */
public class DBUtils extends SQLiteOpenHelper {

    private static final String SCHEMA_ASSET = "database.sql";
    private static final String TABLE = "radars";

    private final Context context;
    /**
     * Filled only by setupDatabase, per instance; an instance that never called it relies on the
     * database already existing.
     */
    private String schema;

    public DBUtils(Context context) {
        super(context, AppConstants.DATABASE_NAME, null, AppConstants.DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the schema and creates the database when it does not exist yet.
     *
     * @throws IOException when the schema asset can't be read
     */
    public void setupDatabase() throws IOException {
        InputStream in = context.getAssets().open(SCHEMA_ASSET);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            schema = out.toString("UTF-8");
        } finally {
            in.close();
        }
        // Opening for writing makes SQLiteOpenHelper call onCreate when the database file does not
        // exist yet; otherwise the schema text goes unused.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Line comments are removed before splitting on semicolons: "CREATE TABLE a(x); -- note"
        // leaves "CREATE TABLE a(x)" and a blank piece, which the check below skips.
        for (String statement : schema.replaceAll("--[^\n]*", "").split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

    public List<Radar> getRadars() {
        List<Radar> radars = new ArrayList<>();
        // Rows come ordered by _id, and the column indexes below follow the order of this
        // projection.
        Cursor c = getReadableDatabase().query(TABLE,
                new String[]{"_id", "name", "latitude", "longitude", "type"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                radars.add(new Radar(c.getInt(0), c.getString(1), new LatLng(c.getDouble(2), c.getDouble(3)),
                        c.getString(4)));
            }
        } finally {
            c.close();
        }
        return radars;
    }

    /**
     * Replaces all the radars of a country with the given ones, in one transaction.
     */
    public void replaceCountryRadars(String countryCode, List<Radar> radars) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Deleting and inserting in one transaction means a failing insert leaves the
            // country's old radars in place; an empty list removes them all.
            db.delete(TABLE, "country_code = ?", new String[]{countryCode});
            for (Radar radar : radars) {
                ContentValues values = new ContentValues();
                values.put("country_code", countryCode);
                values.put("name", radar.getName());
                values.put("latitude", radar.getPosition().latitude);
                values.put("longitude", radar.getPosition().longitude);
                values.put("type", radar.getType());
                // The radar's id is not written, so each row gets the _id the table assigns.
                db.insertOrThrow(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
