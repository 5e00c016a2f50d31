/*
 * Static helpers grouped by subject. The only shared state is the lazily loaded clarityLevels
 * array and the geometry and font-metrics objects borrowed from RectFactory, RectFFactory and
 * FontMetricsCache. Database helpers work on the favorite, subscribe and history tables through
 * FoodsModule.instance.database, and the insert helpers notify observers through
 * FoodsDatabase.notifyChange after a successful insert. bindArguments is the common step that maps
 * Java values onto SQLite parameters for those inserts. The JSON builders write objects of the
 * form {"cmd":n,"param":{...}}, and getSpanCount and createViewHolder must agree on the same view
 * types.
 */
package app.media;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.JsonWriter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obrilor.statistic.StatisticService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.List;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

/**
 * Static helpers for cursors, SQL binding, JSON requests, drawing, scrolling, device ids and view
 * holders.
 */
public final class FoodsUtils {
    /**
     * A null cancellable becomes the shared instance that never reports cancellation, so callers
     * can skip null checks.
     */
    public static Cancellable orNeverCancelled(Cancellable cancellable) {
        return cancellable == null ? NeverCancelled.INSTANCE : cancellable;
    }

    /**
     * A null cache becomes the shared NullCache, which stores nothing and always misses.
     */
    public static <K, V> KeyValueCache<K, V> orEmptyCache(KeyValueCache<K, V> cache) {
        return cache == null ? (KeyValueCache<K, V>) NullCache.INSTANCE : cache;
    }

    /**
     * Unlike the two helpers above, this returns null (not an empty provider) for a null or empty
     * list.
     */
    public static <E> ItemProvider<E> asNonEmptyList(List<?> items) {
        return sizeOf(items) > 0 ? new ListDataAdapter<>(items) : null;
    }

    // Number of grid columns an item of the given view type spans.
    public static int getSpanCount(int itemType) {
        // The view types here must match those in createViewHolder; any other type throws.
        switch (itemType) {
            case 1:
            case 3:
                return 2;

            case 2:
            case 6:
            case 8:
            case 9:
            case 10:
                return 3;

            case 4:
                return 4;

            case 0:
            case 5:
            case 7:
                return 12;
        }
        throw new IllegalArgumentException("Unknown view type = " + itemType);
    }

    /**
     * Newest first: insertFavorite passes NULL for _id, so SQLite assigns the row id, and newer
     * rows normally get larger ids; limit caps the number of rows.
     */
    public static Cursor queryFavorites(int limit) {
        return FoodsModule.instance.database.selectOrdered("favorite", limit, "_id DESC");
    }

    public static int deleteFavoriteById(long id) {
        return FoodsModule.instance.database.deleteRowSafe("favorite", id);
    }

    public static long findFavoriteId(String itemId, int mediaType) {
        // mediaType is an int, so concatenating it cannot inject text; only itemId is bound.
        return FoodsModule.instance.database.findRowId("favorite",
                "media_id=? AND source=" + mediaType, new Object[]{itemId});
    }

    /**
     * Filled from R.array.report_clarity on the first getClarityLevels call and shared by all
     * callers afterwards, guarded by the class lock.
     */
    public static String[] clarityLevels;

    public static String[] getClarityLevels(Context context) {
        // The first call's Context supplies the array; later calls reuse it and ignore their
        // context.
        synchronized(FoodsUtils.class) {
            if (clarityLevels == null) {
                clarityLevels = context.getResources().getStringArray(R.array.report_clarity);
            }
            return clarityLevels;
        }
    }

    public static void applyGravity(int gravity, int width, int height, Rect bounds, RectF out) {
        // Borrows a pooled Rect and hands it back after copying, so nothing outside keeps it.
        Rect gravityRect = (Rect) RectFactory.instance.get();
        // Gravity.apply places a width by height box inside bounds with no extra offsets. Example:
        // CENTER with a 20 by 10 box in bounds 0,0,100,100 gives 40,45,60,55.
        Gravity.apply(gravity, width, height, bounds, 0, 0, gravityRect);
        out.set(gravityRect);
        RectFactory.instance.set(gravityRect);
    }

    /**
     * The min check runs first, so with min above max a low value returns min. Example: clamp(5,
     * 10, 3) gives 10, and clamp(20, 10, 3) gives 3.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static void reportFoodClick(ContentValues values, String clickType, int addr) {
        // Writes into the caller's ContentValues, so click_type and the common fields stay in that
        // object after reporting.
        values.put("click_type", clickType);
        putCommonParams(values, addr);
        Log.i("StatisticUtils", "food_click = " + values.toString());
        StatisticService.report(FoodsModule.instance.imageLoader.context, "fun_ott", "food_click", values);
    }

    public static void putCommonParams(ContentValues values, int addr) {
        // put replaces any earlier value under these keys, so a caller's own addr, app_ver or
        // channel is overwritten.
        values.put("addr", addr);
        values.put("app_ver", "1.0.0.2");
        values.put("channel", FoodsModule.instance.channel);
    }

    public static void bindArguments(SQLiteProgram program, Object... arguments) {
        int length = arrayLength(arguments);
        // SQLite bind indexes start at 1, so argument i-1 goes to slot i. A null array binds
        // nothing.
        for (int i = 1; i <= length; i++) {
            Object argument = arguments[i - 1];
            if (argument == null) {
                program.bindNull(i);
            } else if ((argument instanceof Float) || (argument instanceof Double)) {
                // Float and Double are tested before the general Number branch, which would
                // truncate them; 2.5 binds as REAL 2.5 here but would become 2 through longValue.
                program.bindDouble(i, ((Number) argument).doubleValue());
            } else if (argument instanceof Number) {
                // Every other Number, including Integer, Long and BigDecimal, binds as an integer
                // by way of longValue.
                program.bindLong(i, ((Number) argument).longValue());
            } else if (argument instanceof byte[]) {
                program.bindBlob(i, (byte[]) argument);
            } else if (argument instanceof Boolean) {
                // SQLite has no boolean type; true binds as 1 and false as 0.
                program.bindLong(i, ((Boolean) argument).booleanValue() ? 1L : 0L);
            } else {
                // Any other object binds as its toString text.
                program.bindString(i, argument.toString());
            }
        }
    }

    /**
     * Returns the first column of the first row. A query with no rows throws SQLiteDoneException,
     * a subclass of SQLiteException, and so also gives null.
     */
    public static Long queryLongStatement(SQLiteDatabase database, String sql, Object... arguments) {
        SQLiteStatement statement = database.compileStatement(sql);
        try {
            bindArguments(statement, arguments);
            return statement.simpleQueryForLong();
        } catch (SQLiteException e) {
            return null;
        } finally {
            // Runs on every path, including the null return and exceptions.
            statement.close();
        }
    }

    public static long insertWithBindings(SQLiteDatabase database, String sql, Object... arguments) {
        // If compileStatement throws, the exception escapes before the try, and there is no
        // statement to close.
        SQLiteStatement statement = database.compileStatement(sql);
        try {
            bindArguments(statement, arguments);
            // executeInsert returns the new row id, or -1 if the insert fails; other SQLite errors
            // propagate.
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    public static int lengthOf(CharSequence str) {
        return str == null ? 0 : str.length();
    }

    public static final class NullCache implements KeyValueCache<Object, Object> {
        public static final NullCache INSTANCE = new NullCache();

        @Override
        public Object get(Object key) {
            // Never stores anything, so every lookup misses.
            return null;
        }

        @Override
        public Object put(Object key, Object value) {
            // Returns null as if no previous value existed, and the value passed in is not kept.
            return null;
        }

        @Override
        public void clear() {
        }

        @Override
        public ReusableBitmapDecoder getDecoder() {
            // The decoder is built around this empty cache, so it never finds a stored entry.
            return DecoderFactory.createDecoder(this);
        }
    }

    public static final class DefaultBitmapDecoder implements ReusableBitmapDecoder {
        public static final ReusableBitmapDecoder DEFAULT_DECODER = new DefaultBitmapDecoder();

        @Override
        public Bitmap decode(BaseBitmapTransformer transformer, BitmapFactory.Options options) {
            // Always yields null; callers must handle a missing bitmap.
            return null;
        }
    }

    public static int deleteSubscriptionById(long id) {
        return FoodsModule.instance.database.deleteRowSafe("subscribe", id);
    }

    public static int arrayLength(Object[] array) {
        return array == null ? 0 : array.length;
    }

    public static void submitTask(final DataMap item) {
        // Runs on the shared executor, not on the caller's thread.
        FoodsModule.executor.execute(new HistoryRecordTask(item));
    }

    public static String buildModeRequest(String fileName, String infoHash, int fileMode) {
        StringWriter stringWriter = new StringWriter();
        try {
            // cmd 2. Result:
            // {"cmd":2,"param":{"mode":m,"infohash_list":[{"infohash":h,"filename":f}]}}.
            JsonWriter jsonWriter = beginCommandJson(stringWriter, 2);
            jsonWriter.name("mode");
            jsonWriter.value(fileMode);
            jsonWriter.name("infohash_list");
            jsonWriter.beginArray();
            jsonWriter.beginObject();
            jsonWriter.name("infohash");
            // JsonWriter.value writes a null infoHash or fileName as JSON null.
            jsonWriter.value(infoHash);
            jsonWriter.name("filename");
            jsonWriter.value(fileName);
            jsonWriter.endObject();
            jsonWriter.endArray();
            // The two endObject calls close "param", then the outer object opened by
            // beginCommandJson.
            jsonWriter.endObject();
            jsonWriter.endObject();
            return stringWriter.toString();
        } catch (IOException e) {
            // Logs the failure and falls through to return null, so callers must handle a missing
            // request string.
            Log.e("P2PRequestFactory", e.getMessage(), e);
        }
        return null;
    }

    public static int sizeOf(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static InputStream openInputStream(Context context, Object arg) throws IOException {
        // Checked in this order: File, absolute path, file scheme, asset, then any other Uri. A
        // null arg throws at toString.
        if (arg instanceof File) {
            return new FileInputStream((File) arg);
        }
        String str = arg.toString();
        // lengthOf guards charAt, so an empty string is never indexed and goes on to the Uri
        // branch.
        boolean isAbsolutePath = lengthOf(str) > 0 && str.charAt(0) == '/';
        if (isAbsolutePath) {
            return new FileInputStream(str);
        }
        if ("file".regionMatches(true, 0, str, 0, 4)) {
            return new FileInputStream(str.substring(7));
        }
        if ("android.asset".regionMatches(true, 0, str, 0, 13)) {
            return context.getAssets().open(str.substring(16), AssetManager.ACCESS_STREAMING);
        }
        // A Uri arg is used as it is; any other value is parsed from its text, and content and
        // other schemes are opened through the ContentResolver.
        Uri uri = arg instanceof Uri ? (Uri) arg : Uri.parse(str);
        ContentResolver resolver = context.getContentResolver();
        return resolver.openInputStream(uri);
    }

    public static Object getStyleableValue(String packageName, String fieldName) {
        try {
            // Any lookup failure becomes an AssertionError, so a missing field fails loudly.
            return Class.forName(packageName + ".R$styleable").getField(fieldName).get(null);
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }

    /**
     * keyIds must not be null: its length is read inside the loop, and a NullPointerException
     * there is not caught by the IOException handler.
     */
    public static String buildManageFilesRequest(String fileName, String infoHash, int[] keyIds) {
        StringWriter stringWriter = new StringWriter();
        try {
            JsonWriter jsonWriter = new JsonWriter(stringWriter);
            jsonWriter.beginObject();
            jsonWriter.name("cmd");
            // Same shape as beginCommandJson with cmd 3, written inline.
            jsonWriter.value(3);
            jsonWriter.name("param");
            jsonWriter.beginObject();
            jsonWriter.name("manage_param_list");
            jsonWriter.beginArray();
            // One entry per key id, each repeating the same infohash and file name; an empty array
            // gives an empty list.
            for (int index = 0; index < keyIds.length; ++index) {
                jsonWriter.beginObject();
                jsonWriter.name("infohash");
                jsonWriter.value(infoHash);
                jsonWriter.name("file_name");
                jsonWriter.value(fileName);
                jsonWriter.name("keyid");
                jsonWriter.value(keyIds[index]);
                jsonWriter.endObject();
            }
            // Example: key ids {7, 9} give
            // {"cmd":3,"param":{"manage_param_list":[{...,"keyid":7},{...,"keyid":9}]}}, where
            // both entries carry the same infohash and file_name.
            jsonWriter.endArray();
            jsonWriter.endObject();
            jsonWriter.endObject();
            return stringWriter.toString();
        } catch (IOException e) {
            Log.e("P2PRequestFactory", e.getMessage(), e);
            return null;
        }
    }

    // Opens the request object and its "param" object; the caller closes both.
    public static JsonWriter beginCommandJson(Writer writer, int cmd) throws IOException {
        JsonWriter jsonWriter = new JsonWriter(writer);
        jsonWriter.beginObject();
        jsonWriter.name("cmd");
        jsonWriter.value(cmd);
        jsonWriter.name("param");
        jsonWriter.beginObject();
        return jsonWriter;
    }

    /**
     * Checked reflection failures propagate to the caller, and getConfig wraps them. Because
     * generics are erased, the cast to T checks nothing here; a wrong type fails only where the
     * caller assigns the result.
     */
    public static <T> T newInstanceByName(String className, Class<?>[] paramTypes, Object... arguments) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(paramTypes);
        // Allows private constructors to be called as well.
        constructor.setAccessible(true);
        return (T) constructor.newInstance(arguments);
    }

    public static void startTaggedAnimator(View view, int animatorId, boolean invalidateParent) {
        if (invalidateParent) {
            // The parent is redrawn before the animator starts; a view with no parent skips that.
            View parent = (View) view.getParent();
            if (parent != null) {
                parent.invalidate();
            }
        }
        // loadTaggedAnimator returns the same Animator on later calls, so repeated calls for a
        // view and id restart one shared instance.
        loadTaggedAnimator(view, animatorId).start();
    }

    // Draws the focused child last so it stays on top of its siblings.
    public static void setFocusedChildDrawingOrder(RecyclerView recyclerView) {
        recyclerView.setChildDrawingOrderCallback((childCount, i) -> {
            // Looked up on every call, so the drawing order follows focus as it moves without
            // registering the callback again.
            View childFocused = recyclerView.getFocusedChild();
            if (childFocused != null) {
                // Swaps two draw slots: the focused child is drawn last, and the child that would
                // have been last takes the focused child's slot, so each child is still drawn
                // once.
                int pos = childCount - 1;
                // Example: 5 children with focus on index 1 give the draw order 0, 4, 2, 3, 1.
                if (recyclerView.getChildAt(i) == childFocused) {
                    i = childCount - 1;
                } else if (i == pos) {
                    i = recyclerView.indexOfChild(childFocused);
                }
            }
            return i;
        });
    }

    public static float drawAlignedText(Canvas canvas, Paint textPaint, CharSequence text, int start, int end, float x, float topY, float endX, float bottomY, int textAlignment) {
        // Pooled RectF; it is offered back to the pool at the end only if the pool slot is empty.
        RectF textBounds = (RectF) RectFFactory.instance.get();
        Paint.Align defaultAlign = textPaint.getTextAlign();
        Paint.Align align = defaultAlign;
        // Low bits match Gravity: 1 is CENTER_HORIZONTAL, 5 is RIGHT, anything else is left. The
        // paint's alignment is set to match so the x value is the anchor point.
        switch (textAlignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.CENTER_HORIZONTAL:
                // Anchors the text at the midpoint of x and endX with CENTER alignment. Example: x
                // 10 and endX 110 centre the text at 60.
                textBounds.left = (x + endX) * 0.5f;
                align = Paint.Align.CENTER;
                break;

            case Gravity.RIGHT:
                textBounds.left = endX;
                align = Paint.Align.RIGHT;
                break;

            default:
                textBounds.left = x;
                align = Paint.Align.LEFT;
                break;
        }
        // getAndSet(null) takes the cached metrics exclusively; compareAndSet below returns them
        // only if no one refilled the slot.
        Paint.FontMetrics metrics = FontMetricsCache.instance.getAndSet(null);
        if (metrics == null) {
            metrics = new Paint.FontMetrics();
        }
        // The metrics come from the paint's current text size and typeface, so the paint must be
        // configured before the call.
        textPaint.getFontMetrics(metrics);
        switch (textAlignment & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                // Centers ascent-to-bottom in the box. Example: topY 0, bottomY 100, ascent -30,
                // bottom 10 gives baseline 60, so the text spans 30 to 70.
                textBounds.top = (topY + bottomY - metrics.bottom - metrics.ascent) * 0.5f;
                break;

            case Gravity.BOTTOM:
                // Puts the baseline descent above bottomY, so descenders end at bottomY.
                textBounds.top = (bottomY - metrics.descent);
                break;

            default:
                // ascent is negative, so the baseline sits below topY and tall glyphs start at
                // topY. Example: topY 0 and ascent -30 give a baseline of 30.
                textBounds.top = (topY - metrics.ascent);
                break;
        }
        FontMetricsCache.instance.compareAndSet(null, metrics);
        textPaint.setTextAlign(align);
        // textBounds.top holds the baseline here, not the top edge of the text.
        float baseline = textBounds.top;
        canvas.drawText(text, start, end, textBounds.left, baseline, textPaint);
        // Restores the caller's alignment so the paint is left unchanged.
        textPaint.setTextAlign(defaultAlign);
        RectFFactory.instance.value.compareAndSet(null, textBounds);
        // Returns the baseline y used for drawing.
        return baseline;
    }

    public static String getNetworkTypeCode(Context context) {
        // Uses the application context for the service lookup when there is one, and otherwise
        // keeps the context passed in.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        String networkTypeCode;
        if (networkInfo != null) {
            // TYPE_WIFI (1) maps to "1", TYPE_MOBILE (0) to "3", any other type to "2", and no
            // active network to "4".
            switch (networkInfo.getType()) {
                default:
                    networkTypeCode = "2";
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                    networkTypeCode = "3";
                    break;

                case ConnectivityManager.TYPE_WIFI:
                    networkTypeCode = "1";
                    break;
            }
        } else {
            networkTypeCode = "4";
        }
        return networkTypeCode;
    }

    public static String getCoverImage(DataMap item) {
        // Falls back from img to still to cover_img. Only the last lookup defaults to null, so the
        // result is null when all three are missing or empty.
        String img = JsonUtil.asText(item.entries.get("img"), "");
        if (TextUtils.isEmpty(img)) {
            img = JsonUtil.asText(item.entries.get("still"), "");
            if (TextUtils.isEmpty(img)) {
                img = JsonUtil.asText(item.entries.get("cover_img"), null);
            }
        }
        return img;
    }

    public static void appendParam(StringBuilder builder, String key, Object value) {
        // Example: appendParam(b, "a", 1) followed by appendParam(b, "b", null) leaves a=1&b=& in
        // b.
        builder.append(key);
        builder.append('=');
        // A null value is written as an empty value. Every pair ends with '&', including the last.
        builder.append(value == null ? "" : value);
        builder.append('&');
    }

    public static long insertSubscription(DataMap subscription) {
        String id = JsonUtil.asText(subscription.entries.get("anchor_id"), "");
        String name = JsonUtil.asText(subscription.entries.get("anchor_name"), "");
        String icon = JsonUtil.asText(subscription.entries.get("anchor_icon"), "");
        // Missing anchor fields become empty strings; the row gets a SQLite-assigned id and a
        // fixed 0 in its last column. Like all inserts here, the values go through bindArguments.
        long result = insertWithBindings(FoodsModule.instance.database.getWritableDatabase(),
                "INSERT INTO subscribe VALUES (NULL,?,?,?,0)", id, name, icon);
        // Observers are notified only after a successful insert.
        if (result != -1) {
            FoodsDatabase.notifyChange("foods.db.subscribe");
        }
        return result;
    }

    public static boolean scrollChildIntoView(RecyclerView recyclerView, View view, Rect bounds, int offset, boolean immediate) {
        int paddingTop = recyclerView.getPaddingTop();
        // This is the y where the padded visible area ends (view height minus bottom padding), not
        // a height.
        int height = recyclerView.getHeight() - recyclerView.getPaddingBottom();
        // bounds is relative to the child, so adding the child's top and subtracting its scroll
        // converts it into the list's coordinates.
        int top = view.getTop() + bounds.top - view.getScrollY();
        int bottom = top + bounds.height();
        // Negative minusTop means the child's top is above the padding. minusBottom is how far its
        // bottom runs past the visible end.
        int minusTop = top - paddingTop;
        int minusHeight = Math.min(0, minusTop);
        int minusBottom = Math.max(0, bottom - height);
        if (minusHeight == 0) {
            // Positive only when the bottom overflows and the top sits below the padding. Example:
            // paddingTop 20, height 700, top 650, bounds height 100 give min(630, 50) = 50.
            minusHeight = Math.min(minusTop, minusBottom);
        }
        if (minusHeight > 0) {
            // Brings the top to paddingTop + offset. With the example and offset 40, it scrolls
            // 590 and the top lands at 60.
            int dy = minusTop - offset;
            // immediate jumps with scrollBy; otherwise smoothScrollBy animates, and true is
            // returned before the animation ends.
            if (immediate) {
                recyclerView.scrollBy(0, dy);
            } else {
                recyclerView.smoothScrollBy(0, dy);
            }
            return true;
        } else if (minusHeight < 0) {
            // Scrolls back so the bottom lands at offset pixels above the visible end.
            int dy = offset - height + bottom;
            // Example: paddingTop 20 and top 10 give minusTop -10; with height 700, bottom 110 and
            // offset 40, dy is 40 - 700 + 110 = -550, which moves the bottom to 660.
            if (immediate) {
                recyclerView.scrollBy(0, dy);
            } else {
                recyclerView.smoothScrollBy(0, dy);
            }
            return true;
        }
        // Reached when the child lies within the padded area, or overflows only at the bottom
        // while its top is at paddingTop; nothing is scrolled.
        return false;
    }

    public static String getDeviceMac(Context context) {
        // Tried in order: eth0, then wlan0, then the Wi-Fi service.
        String result = getMacAddressOf("eth0");
        if (!TextUtils.isEmpty(result)) {
            return result;
        } else {
            result = getMacAddressOf("wlan0");
            if (!TextUtils.isEmpty(result)) {
                return result;
            }
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo != null ? wifiInfo.getMacAddress() : "";
        }
    }

    public static String getClarityIndex(Context context, String level) {
        String[] levels = getClarityLevels(context);
        int i = 0;
        while (true) {
            if (i < levels.length) {
                if (levels[i].equals(level)) {
                    // The index is one-based and returned as text; the third entry in levels gives
                    // "3".
                    return Integer.toString(i + 1);
                }
                i = i + 1;
                continue;
            }
            // Also reached when level is null or not listed, so an unknown level and the first level
            // both give "1".
            return "1";
        }
    }

    public static String getMacAddressOf(String interfaceName) {
        String mac = "";
        try {
            // getByName returns null for an unknown interface name, which leaves the result empty.
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface != null) {
                byte[] address = networkInterface.getHardwareAddress();
                if (address != null) {
                    // Reads exactly six bytes. A shorter address throws, and the exception is
                    // swallowed, leaving "". For a byte, %02x prints the unsigned value, so -1
                    // becomes "ff".
                    mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x", address[0], address[1], address[2], address[3], address[4], address[5]);
                }
            }
        } catch (Exception e) {
        }
        // Logged on every call, including when the result is empty.
        Log.i("StatisticService", "mac = " + mac);
        return mac;
    }

    public static String getLocalIpAddress() {
        String ip = NetworkUtils.getInterfaceAddress("wlan0", null);
        // wlan0 is tried first with a null default so that a miss falls through to eth0. This is
        // the reverse of getDeviceMac.
        if (ip == null) {
            ip = NetworkUtils.getInterfaceAddress("eth0", "");
        }
        return ip;
    }

    public static long insertFavorite(DataMap favorite, int mediaType) {
        String title = JsonUtil.asText(favorite.entries.get("name"), "");
        String mainId;
        String img;
        // Type 1 stores recipe_id and cover_img; every other type stores media_id and still.
        // mediaType goes into the source column.
        if (mediaType == 1) {
            mainId = JsonUtil.asText(favorite.entries.get("recipe_id"), "");
            img = JsonUtil.asText(favorite.entries.get("cover_img"), "");
        } else {
            mainId = JsonUtil.asText(favorite.entries.get("media_id"), "");
            img = JsonUtil.asText(favorite.entries.get("still"), "");
        }
        // mediaType is bound as a Number, so bindArguments stores it through bindLong; missing
        // text fields become empty strings, and observers are notified only on success.
        long result = insertWithBindings(FoodsModule.instance.database.getWritableDatabase(),
                "INSERT INTO favorite VALUES (NULL,?,?,?,?,?)", mainId, title, img, mediaType,
                JsonUtil.asText(favorite.entries.get("duration"), ""));
        if (result != -1) {
            FoodsDatabase.notifyChange("foods.db.favorite");
        }
        return result;
    }

    public static String getPaddedDeviceId(Context context) {
        String mac = getDeviceMac(context);
        if (TextUtils.isEmpty(mac)) {
            return "0000000000000000000000000000000000000000000000000000000000000000";
        }
        // Colons are removed and zeros appended to 64 characters. Example: "aa:bb:cc:dd:ee:ff"
        // gives 12 hex digits followed by 52 zeros.
        StringBuilder sb = new StringBuilder(mac.replace(":", ""));
        // A MAC that is already 64 or more characters without colons is returned unchanged,
        // neither padded nor cut.
        int i = sb.length();
        while (i < 64) {
            sb.append('0');
            i = i + 1;
        }
        return sb.toString();
    }

    public static long findSubscriptionId(String anchorId) {
        // Unlike findFavoriteId, the source value is fixed at 0 in the SQL instead of passed in;
        // only anchorId is bound.
        return FoodsModule.instance.database.findRowId("subscribe",
                "anchor_id=? AND source=0", new Object[]{anchorId});
    }

    public static Cursor querySubscriptions(int limit) {
        return FoodsModule.instance.database.selectOrdered("subscribe", limit, "_id DESC");
    }

    // Loads the animator once and caches it in the view's tag under its resource id.
    public static Animator loadTaggedAnimator(View view, int animatorId) {
        // setTag(int, Object) requires an application resource id as key, which the animator id
        // is. One Animator instance is reused per view and id.
        Animator animator = (Animator) view.getTag(animatorId);
        if (animator == null) {
            animator = AnimatorInflater.loadAnimator(view.getContext(), animatorId);
            animator.setTarget(view);
            view.setTag(animatorId, animator);
        }
        return animator;
    }

    /**
     * History is ordered by update_time, newest first, unlike the _id order used for favorites and
     * subscriptions.
     */
    public static Cursor queryHistory(int limit) {
        return FoodsModule.instance.database.selectOrdered("history", limit, "update_time DESC");
    }

    public static TitleViewHolder createViewHolder(LayoutInflater inflater, int viewType, ViewGroup parent, View.OnClickListener listener) {
        // Types 0 and 7 get no click listener; 8 and 9 share a layout. These types must stay in
        // step with getSpanCount.
        switch (viewType) {
            case 0:
                // Title rows use TitleViewHolder itself, and every other case returns a holder
                // assignable to that declared return type.
                return new TitleViewHolder(
                        inflater.inflate(R.layout.title_item, parent, false));
            case 1: {
                VideoItemHolder ret = new VideoItemHolder(inflater.inflate(R.layout.image_item, parent, false));
                ret.itemView.setOnClickListener(listener);
                return ret;
            }
            case 2: {
                VideoViewHolder holder = new VideoViewHolder(inflater.inflate(R.layout.video_item, parent, false));
                holder.itemView.setOnClickListener(listener);
                return holder;
            }
            case 3: {
                NameIconHolder ret = new NameIconHolder(inflater.inflate(R.layout.anchor_item, parent, false));
                ret.itemView.setOnClickListener(listener);
                return ret;
            }
            case 4: {
                ZoomFocusHolder ret = new ZoomFocusHolder(inflater.inflate(R.layout.choice_item, parent, false));
                ret.itemView.setOnClickListener(listener);
                return ret;
            }
            case 5: {
                RecipeItemHolder ret = new RecipeItemHolder(inflater.inflate(R.layout.recipe_item, parent, false));
                ret.itemView.setOnClickListener(listener);
                return ret;
            }
            case 6: {
                TitleImageHolder ret = new TitleImageHolder(inflater.inflate(R.layout.recipe_favorite_item, parent, false));
                ret.itemView.setOnClickListener(listener);
                return ret;
            }
            case 7:
                return new RecommendItemHolder(inflater.inflate(R.layout.recommend_item, parent, false));
            case 8:
            case 9: {
                FocusZoomHolder ret = new FocusZoomHolder(inflater.inflate(R.layout.history_item_more, parent, false));
                ret.itemView.setOnClickListener(listener);
                return ret;
            }
            case 10: {
                SettingItemHolder ret = new SettingItemHolder(inflater.inflate(R.layout.setting_item, parent, false));
                ret.itemView.setOnClickListener(listener);
                return ret;
            }
        }
        // Reached by any type missing from the switch, including negative values, with the same
        // message as getSpanCount.
        throw new IllegalArgumentException("Unknown view type = " + viewType);
    }
}
