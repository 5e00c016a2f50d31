/*
 * Queues usage events and uploads them. report hands a service name, a function name and key/value
 * pairs to this IntentService, whose worker thread flattens the pairs into a query string and
 * stores them as one row in a local SQLite table. Each handled intent, even one carrying no event,
 * then checks connectivity. If online, it tries to send every stored row as an HTTP GET, adding
 * device details and a persistent install id to each query. A row is deleted only after a 200
 * response, so failed uploads stay queued for a later intent.
 */
package com.obrilor.statistic;

import app.media.FoodsUtils;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * IntentService runs onHandleIntent for queued intents one at a time on a background thread.
 */
public class StatisticService extends IntentService {

    public StatisticService() {
        super("Statistic");
    }

    /**
     * Returns at once; the insert and the upload happen later in onHandleIntent.
     */
    public static void report(Context context, String service, String func, ContentValues values) {
        Intent intent = new Intent(context, StatisticService.class);
        intent.putExtra("service", service);
        intent.putExtra("func", func);
        intent.putExtra("values", values);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The shared helper keeps one database open for the process, and it is not closed
            // here.
            SQLiteDatabase db = DatabaseHelper.getInstance(this).getWritableDatabase();

            String service = intent.getStringExtra("service");
            String func = intent.getStringExtra("func");
            ContentValues values = intent.getParcelableExtra("values");

            // A caller-supplied mac entry is dropped because the upload appends its own mac
            // parameter.
            if (values != null) values.remove("mac");

            // An intent with a missing service or func, or with no values, stores nothing but
            // still triggers the upload pass below.
            if (!TextUtils.isEmpty(service) && !TextUtils.isEmpty(func) && values != null && values.size() > 0) {
                StringBuilder queryBuilder = new StringBuilder();
                for (Map.Entry<String, Object> entry : values.valueSet()) {
                    FoodsUtils.appendParam(queryBuilder, entry.getKey(), entry.getValue());
                }

                ContentValues newValues = new ContentValues();
                // The insertion time in milliseconds is the row key; it is later sent as ctime and
                // used to delete the row.
                newValues.put("_date", System.currentTimeMillis());
                newValues.put("service", service);
                newValues.put("func", func);
                newValues.put("_data", queryBuilder.toString());

                db.insert("statistics", null, newValues);
            }

            ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
            boolean connected = false;
            // With no active network this is null and counts as offline, so stored rows wait.
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                connected = info.isConnected();
            }
            if (connected) {
                Cursor cursor = db.rawQuery("SELECT * FROM statistics", null);
                if (cursor.getCount() > 0) {
                    // Device data is gathered once per pass and reused for every row.
                    String mac = FoodsUtils.getDeviceMac(this);

                    String memorySize = "";
                    try {
                        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                        am.getMemoryInfo(mi);
                        // Total RAM becomes a human-readable size; any failure leaves an empty
                        // string.
                        memorySize = Formatter.formatFileSize(this, mi.totalMem);
                    } catch (Throwable e) {
                        /* ignore */
                    }

                    ContentResolver cr = getContentResolver();
                    // The id is looked up first in system settings under the package name plus
                    // ".id", then in private preferences.
                    String idName = getPackageName() + ".id";
                    String sid = null;
                    try {
                        sid = Settings.System.getString(cr, idName);
                    } catch (Exception e) {
                        // IGNORE
                    }
                    if (TextUtils.isEmpty(sid)) {
                        SharedPreferences prefs = getSharedPreferences("ident.xml", MODE_PRIVATE);
                        sid = prefs.getString(idName, null);
                        if (TextUtils.isEmpty(sid)) {
                            try {
                                // A random UUID with its dashes removed gives a 32-character hex
                                // id. It is written to system settings, or to preferences if that
                                // write returns false or throws.
                                sid = UUID.randomUUID().toString().replace("-", "");
                                if (!Settings.System.putString(cr, idName, sid)) {
                                    prefs.edit().putString(idName, sid).apply();
                                }
                            } catch (Exception e) {
                                prefs.edit().putString(idName, sid).apply();
                            }
                        }
                    }
                    Log.d("StatisticService", "sid = " + sid);

                    String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                    while (cursor.moveToNext()) {
                        HttpURLConnection connection = null;
                        try {
                            // SELECT * returns columns in table order, so index 0 is _date, 1
                            // service, 2 func and 3 _data; for service "app" and func "open" the
                            // path is "/app/open".
                            StringBuilder path = new StringBuilder(32).append('/').append(cursor.getString(1)).append('/').append(cursor.getString(2));
                            StringBuilder query = new StringBuilder(cursor.getString(3));

                            long _date = cursor.getLong(0);
                            FoodsUtils.appendParam(query, "ctime", _date);
                            FoodsUtils.appendParam(query, "sid", sid);
                            FoodsUtils.appendParam(query, "rom_ver", Build.VERSION.SDK_INT);
                            FoodsUtils.appendParam(query, "h_mode", Build.MODEL);
                            FoodsUtils.appendParam(query, "memory_size", memorySize);
                            FoodsUtils.appendParam(query, "android_id", androidId);

                            query.append("mac=").append(mac);

                            // The multi-argument URI constructor quotes characters that are
                            // illegal in the path and query, and toASCIIString encodes non-ASCII
                            // ones, before the URL is built.
                            URI uri = new URI("http", "stat.example", path.toString(), query.toString(), null);
                            URL url = new URL(uri.toASCIIString());
                            connection = (HttpURLConnection)url.openConnection();
                            // Redirects are not followed, so a 3xx status counts as a non-200
                            // reply and the row stays.
                            connection.setInstanceFollowRedirects(false);
                            connection.setReadTimeout(60 * 1000);
                            connection.setConnectTimeout(60 * 1000);
                            connection.connect();

                            int status = connection.getResponseCode();
                            Log.d("StatisticService", "report statistic status code = " + status);

                            // Only a 200 removes the row, matched by its timestamp key. Other
                            // statuses and exceptions leave the row for a later pass, and the loop
                            // moves on to the next row.
                            if (status == HttpURLConnection.HTTP_OK) {
                                String where = "_date = " + _date;
                                db.delete("statistics", where, null);
                            }
                        } catch (Exception e) {
                            Log.e("StatisticService", "report statistics error", e);
                        } finally {
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Opens statistic.db at version 1 and creates the statistics table keyed by _date; onUpgrade
     * changes nothing.
     */
    public static final class DatabaseHelper extends SQLiteOpenHelper {

        public static DatabaseHelper instance;

        public DatabaseHelper(Context context) {
            super(context, "statistic.db", null, 1);
        }

        /**
         * Synchronized lazy creation lets concurrent callers share one helper; it holds the
         * application context rather than the calling component.
         */
        public synchronized static DatabaseHelper getInstance(Context context) {
            if (instance == null) {
                instance = new DatabaseHelper(context.getApplicationContext());
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS statistics (_date INTEGER PRIMARY KEY,service TEXT,func TEXT,_data TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // nothing
        }
    }
}
