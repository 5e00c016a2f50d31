/*
 * Static helpers for the app's screens. They bind a play-state icon to a title, open the detail,
 * list, history and player activities, and load images through the shared loader. They also trim
 * stream lists on low-memory devices and format play counts, descriptions and player errors. Most
 * open methods report the click with a copy of the navigation path plus the item's id and a type
 * code.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;
import tv.fun.foods.ui.AnchorDetailActivity;
import tv.fun.foods.ui.HistoryActivity;
import tv.fun.foods.ui.RecipeDetailActivity;
import tv.fun.foods.ui.RecipeListActivity;
import tv.fun.foods.ui.TopicGroupActivity;
import tv.fun.foods.ui.VideoDetailActivity;
import tv.fun.foods.ui.VideoPlayerActivity;

public final class PlayerUtils {

    public static void bindPlayingState(View list, TextView text, DataMap data) {
        if (data == null) {
            text.setText(null);
            list.setSelected(false);
        } else {
            // A missing name yields an empty title rather than null.
            String title = JsonUtil.asText(data.entries.get("name"), "");
            // @state 1 shows the animated playing icon and 2 the pause icon. Anything else, or a
            // missing value, shows just the title; only the first two mark the list as selected.
            int s = JsonUtil.asInt(data.entries.get("@state"), 0);
            switch (s) {
            case 1: {
                AnimatedViewDrawable d = new AnimatedViewDrawable(text, R.drawable.playing);
                // The '@' is only a placeholder covered by the span over [0, 1).
                SpannableStringBuilder cs = new SpannableStringBuilder("@ ");
                cs.setSpan(d, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                cs.append(title);
                text.setText(cs);
                list.setSelected(true);
                break;
            }
            case 2: {
                DrawableSpan d = new DrawableSpan(text.getResources(), R.drawable.ic_pause);
                // Same placeholder scheme as case 1, with a static pause drawable.
                SpannableStringBuilder cs = new SpannableStringBuilder("@ ");
                cs.setSpan(d, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                cs.append(title);
                text.setText(cs);
                list.setSelected(true);
                break;
            }
            default: {
                text.setText(title);
                list.setSelected(false);
                break;
            }
            }
        }
    }

    /**
     * Brand and model joined by an underscore with all spaces removed, computed once at class
     * load.
     */
    public static final String deviceName = (Build.BRAND + "_" + Build.MODEL).replaceAll(" ", "");

    public static ContentValues getPathValues(Intent intent) {
        ContentValues values = intent.getParcelableExtra("path");
        // Never null, so callers can copy the result with new ContentValues(path).
        return values == null ? new ContentValues() : values;
    }

    public static void openHistory(Context ctx, int defaultPage, ContentValues path, int pos) {
        Intent intent = new Intent(ctx, HistoryActivity.class);
        intent.putExtra("default_page", defaultPage);
        intent.putExtra("path", path);
        // Starts directly, without the network check the other open methods use.
        ctx.startActivity(intent);
        FoodsUtils.reportFoodClick(new ContentValues(path), "6", pos);
    }

    public static void openAnchorDetailFromItem(Context ctx, DataMap data, ContentValues path, int pos) {
        String anchorId = JsonUtil.asText(data.entries.get("anchor_id"), "");
        // A missing anchor_id becomes the empty string, which is still opened and reported.
        openAnchorDetail(ctx, anchorId, path, pos);
    }

    public static void openAnchorDetail(Context ctx, String anchorId, ContentValues path, int pos) {
        Intent intent = new Intent(ctx, AnchorDetailActivity.class);
        intent.putExtra("anchorId", anchorId);
        intent.putExtra("path", path);
        startIfNetworkAvailable(ctx, intent);
        // The id goes into a copy, so the path placed in the intent keeps only its original keys.
        ContentValues values = new ContentValues(path);
        values.put("anchor_id", anchorId);
        // Reported even when startIfNetworkAvailable only showed the no-network toast.
        FoodsUtils.reportFoodClick(values, "3", pos);
    }

    public static void openRecipeList(Context ctx, int channelId, String label, ContentValues path, int pos) {
        Intent intent = new Intent(ctx, RecipeListActivity.class);
        intent.putExtra("id", channelId);
        intent.putExtra("path", path);
        intent.putExtra("name", label);
        startIfNetworkAvailable(ctx, intent);
        ContentValues values = new ContentValues(path);
        values.put("content_id", channelId);
        FoodsUtils.reportFoodClick(values, "5", pos);
    }

    public static void openTopicGroupFromItem(Context ctx, DataMap data, ContentValues path, int pos) {
        ContentValues values = new ContentValues(path);
        // Unlike the other openers, this method also passes the copy with sp_id to the activity as
        // its path.
        values.put("sp_id", JsonUtil.asText(data.entries.get("content_id"), ""));
        Intent intent = new Intent(ctx, TopicGroupActivity.class);
        intent.putExtra("url", JsonUtil.asText(data.entries.get("url"), ""));
        // default_index falls back to 1 when the item lacks it.
        intent.putExtra("default_index", JsonUtil.asInt(data.entries.get("default_index"), 1));
        intent.putExtra("path", values);
        startIfNetworkAvailable(ctx, intent);
        FoodsUtils.reportFoodClick(values, "4", pos);
    }

    public static void openRecipeDetail(Context ctx, int recipeId, ContentValues path, int pos) {
        Intent intent = new Intent(ctx, RecipeDetailActivity.class);
        intent.putExtra("id", recipeId);
        intent.putExtra("path", path);
        startIfNetworkAvailable(ctx, intent);
        ContentValues values = new ContentValues(path);
        values.put("content_id", recipeId);
        FoodsUtils.reportFoodClick(values, "1", pos);
    }

    public static void openVideoDetail(Context ctx, String mediaId, ContentValues path, int pos) {
        Intent intent = new Intent(ctx, VideoDetailActivity.class);
        intent.putExtra("mediaId", mediaId);
        intent.putExtra("path", path);
        startIfNetworkAvailable(ctx, intent);
        ContentValues values = new ContentValues(path);
        values.put("content_id", mediaId);
        FoodsUtils.reportFoodClick(values, "2", pos);
    }

    public static void openVideoDetailFromItem(Context ctx, DataMap data, ContentValues path, int pos) {
        String mediaId = JsonUtil.asText(data.entries.get("media_id"), "");
        openVideoDetail(ctx, mediaId, path, pos);
    }

    public static void openVideoPlayerFromItem(Context ctx, DataMap data, ContentValues path, int pos) {
        String mediaId = JsonUtil.asText(data.entries.get("media_id"), "");
        Intent intent = new Intent(ctx, VideoPlayerActivity.class);
        intent.putExtra("mediaId", mediaId);
        intent.putExtra("path", path);
        startIfNetworkAvailable(ctx, intent);
        ContentValues values = new ContentValues(path);
        values.put("content_id", mediaId);
        // Reported with the same type code as openVideoDetail.
        FoodsUtils.reportFoodClick(values, "2", pos);
    }

    public static void startIfNetworkAvailable(Context ctx, Intent intent) {
        Context appCtx = ctx.getApplicationContext();
        ConnectivityManager cm =
                (ConnectivityManager) (appCtx == null ? ctx : appCtx).getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline and shows the toast
        // instead.
        boolean connected = ni != null && ni.isConnected();
        if (connected) {
            ctx.startActivity(intent);
        } else {
            Toast.makeText(ctx, R.string.app_no_network, Toast.LENGTH_LONG).show();
        }
    }

    public static void loadImageWithTransform(String url, int res, int tHash, int defRes, View view) {
        // Every request starts from the default_loader config resource for the url.
        ImageLoader.RequestBuilder req = FoodsModule.instance.imageLoader.newRequest(R.xml.default_loader, url);
        // The callback is looked up in the loader's config by tHash and must be a LoadCallback, or
        // the cast throws.
        req.callback = (CachedAsyncLoader.LoadCallback) req.loader.config.getConfig(tHash);
        req.setTransformer(res);
        req.setErrorImage(defRes);
        req.into(view);
    }

    public static void loadImage(String url, int defRes, ImageView view) {
        ImageLoader.RequestBuilder req = FoodsModule.instance.imageLoader.newRequest(R.xml.default_loader, url);
        // Uses a fixed callback and the anchor_params transformer instead of caller-supplied ones.
        req.callback = OvalImageCallback.INSTANCE;
        req.setTransformer(R.xml.anchor_params);
        req.setErrorImage(defRes);
        req.into(view);
    }

    public static void loadImageSized(String url, int res, int defRes, View view) {
        ImageLoader.RequestBuilder req = FoodsModule.instance.imageLoader.newRequest(R.xml.default_loader, url);
        req.setTransformer(res);
        req.setErrorImage(defRes);
        req.into(view);
    }

    public static ObjectList getTorrents(DataMap info) {
        ObjectList torrents = info.getList("torrents");
        // Only applies in low-memory mode; a missing list comes back as null.
        if (torrents != null && FoodsModule.instance.lowMemory) {
            // Drop the first 1080P stream.
            Iterator<Object> it = torrents.iterator();
            while (it.hasNext()) {
                DataMap torrent = (DataMap) it.next();
                String clarity = JsonUtil.asText(torrent.entries.get("clarity"), "");
                if ("1080P".equalsIgnoreCase(clarity)) {
                    // Removes through the iterator, so the returned list lacks that entry. The
                    // break keeps any further 1080P entries.
                    it.remove();
                    break;
                }
            }
        }
        return torrents;
    }

    public static int playerErrorResource(int what) {
        switch (what) {
        case -269488145:
            // Logs, then shares the data-error message with the next case.
            Log.e("P2PLoader", "MEDIA_P2P_ERROR");
            // fall through
        case -269488146:
            return R.string.player_data_error;
        case -110:
            return R.string.player_timeout_error;
        // Any other code maps to the generic stop message.
        default:
            return R.string.player_stop_error;
        }
    }

    public static String formatPlayCount(long count) {
        Resources res = FoodsModule.instance.imageLoader.context.getResources();
        // e.g. 5000 prints as 5000 with the basic format.
        if (count < 10000) {
            return res.getString(R.string.video_play_count, Long.valueOf(count));
        } else if (count > 10000 && count < 1000000) {
            // Scales to units of ten thousand as a double, e.g. 25000 gives 2.5.
            return res.getString(R.string.video_play_count_middle, (double) count * 0.0001d);
        } else {
            // Reached for counts of 1000000 and above, and also for exactly 10000. Integer
            // division truncates, e.g. 2345678 gives 234 and 10000 gives 1.
            return res.getString(R.string.video_play_count_large, (Long.valueOf(count / 10000)));
        }
    }

    public static String formatVideoDesc(DataMap data) {
        String duration = JsonUtil.asText(data.entries.get("duration"), "");
        // create_time is in seconds and is scaled to milliseconds; a missing value formats the
        // epoch. Month and day aren't zero-padded.
        String date = DateFormat.format("yyyy-M-d", JsonUtil.asLong(data.entries.get("create_time"), 0L) * 1000L).toString();
        return FoodsModule.instance.imageLoader.context.getResources().getString(R.string.video_desc, duration, date);
    }

    public static void loadVideoInfo(DataLoader<String, DataMap> loader, String mediaId, DataLoader.LoadCallback<String, DataMap> callback, Object tag) {
        String url = buildPlayUrl(mediaId);
        // EncodedJsonLoader decodes the response, which goes to callback along with tag.
        loader.load(url, EncodedJsonLoader.INSTANCE, callback, tag);
    }

    public static String buildPlayUrl(String id) {
        // The nanoTime parameter makes each URL differ, so repeated loads of one id don't produce
        // identical requests.
        return Uri.parse("http://media.example/orange/play").buildUpon()
                .appendQueryParameter("id", id)
                .appendQueryParameter("timestamp", Long.toString(System.nanoTime()))
                .toString();
    }

}
