/*
 * Runs one media task through P2pManager and reports playback statistics. addTask releases any
 * earlier task, rewrites the FSP URL according to its vt value, and builds a JSON add-task
 * command. It posts that command to the manager's worker handler together with this loader passed
 * through P2pManager.weakRef. Replies arrive in onResult: a successful add (type 1) stores
 * infohash and file name and sends a mode-32 query (type 2). That query's play_url goes to
 * onReady, and mode 1154 replies report progress. Each failure reaches onPlayError with the same
 * code. The two report methods send only while their start markers are set and reset them
 * afterwards, so each measurement is sent once.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonWriter;
import android.util.Log;
import android.util.Pair;

import com.obrilor.statistic.StatisticService;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

import tv.fun.foods.FoodsModule;

public final class P2pLoader implements P2pManager.ResponseListener {
    public final P2pManager taskManager;
    public final LoaderCallback listener;
    public String fileName;
    public String infoHash;
    public int startPosition;
    public int position;
    /**
     * -1 means no play session is pending; startPlayback sets it and reportPlayStatistics resets
     * it.
     */
    public int mediaTime = -1;
    public long startTimeMillis;
    public long bufferStartMillis;

    public P2pLoader(LoaderCallback callback) {
        listener = callback;
        // -1 marks both values as unset; taskManager is read from the FoodsModule singleton once,
        // at construction.
        startPosition = -1;
        bufferStartMillis = -1;
        taskManager = FoodsModule.instance.p2pManager;
    }

    public final void startPlayback(int time) {
        mediaTime = time;
        startTimeMillis = System.currentTimeMillis();
    }

    public final void reportPlayStatistics(DataMap info, ContentValues extra, String extraData, int endPos, String action) {
        // Both reports below need extra to be non-null once this guard passes, and food_play
        // fields are written into the caller's ContentValues.
        if (mediaTime != -1 && info != null) {
            // Milliseconds since startPlayback; e.g. startPlayback(120) then a call 5000 ms later
            // with endPos 60 gives play_time 5000, media_time 120, epos "60" and vtm "5000".
            long duration = System.currentTimeMillis() - startTimeMillis;
            String mediaId = JsonUtil.asText(info.entries.get("media_id"), "");
            extra.put("content_id", mediaId);
            int position = this.position;
            int mediaTime = this.mediaTime;
            extra.put("play_type", extraData);
            extra.put("play_start", Integer.valueOf(0));
            extra.put("play_end", Integer.valueOf(endPos));
            extra.put("play_time", Long.valueOf(duration));
            extra.put("media_time", Integer.valueOf(mediaTime));
            FoodsUtils.putCommonParams(extra, position);
            Log.i("StatisticUtils", "food_play = " + extra.toString());
            StatisticService.report(FoodsModule.instance.imageLoader.context, "fun_ott", "food_play", extra);
            String infoHash = this.infoHash;
            String mediaType = JsonUtil.asText(info.entries.get("mtype"), "");
            String clarity = FoodsModule.instance.getClarity();
            ContentValues values = new ContentValues(32);
            Context context = FoodsModule.instance.imageLoader.context;
            values.put("dev", Build.VERSION.RELEASE);
            values.put("ver", "1.0.0.2");
            values.put("nt", FoodsUtils.getNetworkTypeCode(context));
            values.put("fudid", FoodsUtils.getPaddedDeviceId(context));
            values.put("channel", FoodsModule.instance.channel);
            values.put("ih", infoHash);
            values.put("ptype", "2");
            values.put("rt", Long.valueOf(System.currentTimeMillis()));
            values.put("ip", FoodsUtils.getLocalIpAddress());
            values.put("cl", FoodsUtils.getClarityIndex(context, clarity));
            values.put("vt", "2");
            values.put("type", mediaType);
            values.put("mid", "");
            values.put("eid", "");
            values.put("vid", mediaId);
            values.put("rprotocol", "");
            values.put("stype", "2");
            values.put("apptype", "tv_app_food");
            values.put("spos", "0");
            values.put("epos", Integer.toString(endPos));
            values.put("vtm", Long.toString(duration));
            values.put("sc", "");
            values.put("st", "");
            values.put("pn", "");
            values.put("tu", "");
            values.put("pbre", action);
            Log.i("StatisticUtils", "food_playtm = " + values.toString());
            StatisticService.report(FoodsModule.instance.imageLoader.context, "fun_ott", "food_playtm", values);
            // A second call without a new startPlayback is a no-op.
            this.mediaTime = -1;
        }
    }

    public final void reportBufferStatistics(DataMap info, boolean flag) {
        // Only sends while bufferStartMillis is not -1, and resets it at the end, so one buffering
        // interval is reported once.
        if (bufferStartMillis != -1 && info != null) {
            String mediaType = JsonUtil.asText(info.entries.get("mtype"), "");
            String mediaId = JsonUtil.asText(info.entries.get("media_id"), "");
            String infoHash = this.infoHash;
            String clarity = FoodsModule.instance.getClarity();
            long duration = System.currentTimeMillis() - bufferStartMillis;
            ContentValues values = new ContentValues(32);
            Context context = FoodsModule.instance.imageLoader.context;
            values.put("dev", Build.VERSION.RELEASE);
            values.put("ver", "1.0.0.2");
            values.put("nt", FoodsUtils.getNetworkTypeCode(context));
            values.put("fudid", FoodsUtils.getPaddedDeviceId(context));
            values.put("channel", FoodsModule.instance.channel);
            values.put("server_ip", "127.0.0.1");
            values.put("bpos", "0");
            values.put("drate", "-1");
            values.put("nrate", "-1");
            values.put("msok", "");
            values.put("ptype", "2");
            values.put("rt", Long.valueOf(System.currentTimeMillis()));
            values.put("ip", FoodsUtils.getLocalIpAddress());
            values.put("mid", "");
            values.put("eid", "");
            values.put("vt", "2");
            values.put("messageid", "");
            values.put("lian", "0");
            values.put("stype", "2");
            values.put("apptype", "tv_app_food");
            values.put("rprotocol", "");
            values.put("tid", "");
            values.put("t_type", "");
            values.put("tsource", "");
            values.put("type", mediaType);
            String time = Long.toString(duration);
            values.put("rtm", time);
            values.put("btm", time);
            values.put("vid", mediaId);
            values.put("ih", infoHash);
            // true reports ok "0", false reports "-100"; rtm and btm carry the same duration
            // string.
            values.put("ok", flag ? "0" : "-100");
            values.put("cl", FoodsUtils.getClarityIndex(context, clarity));
            Log.i("StatisticUtils", "food_fbuffer = " + values.toString());
            StatisticService.report(FoodsModule.instance.imageLoader.context, "fun_ott", "food_fbuffer", values);
            bufferStartMillis = -1;
        }
    }

    public final void addTask(String fspUrl, int startPosition) {
        // Runs first, so an earlier task is released even when this call returns early below.
        releaseTask();

        this.startPosition = startPosition;
        final P2pManager manager = taskManager;
        // the file name is carried URL-encoded in the "|mn=...|" segment
        String fileName = null;
        if (fspUrl != null) {
            int start = fspUrl.indexOf("|mn=");
            if (start != -1) {
                start += 4;
                int end = fspUrl.indexOf('|', start);
                if (end != -1 && end > start) {
                    try {
                        fileName = URLDecoder.decode(fspUrl.substring(start, end), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        fileName = null;
                    }
                }
            }
        }
        // Returns before anything is sent, but after the previous task is released and
        // startPosition is updated. No callback fires on this path.
        if (!manager.isReady() || TextUtils.isEmpty(fspUrl)) {
            return;
        }

        int taskType = 0;
        String url = fspUrl;
        // "vt=3" is tested before "vt=2", and String.replace rewrites every occurrence of "vt=3"
        // to "vt=101".
        if (url.contains("vt=3")) {
            taskType = 3;
            Log.d("P2P", "ADD task fspUrl1111:" + url);
            url = url.replace("vt=3", "vt=101");
            int hashStart = url.indexOf("://") + 3;
            int hashEnd = url.indexOf('|');
            StringBuilder builder;
            // A missing "://" makes hashStart 2, and a missing '|' makes hashEnd -1. In either case
            // the URL is left unhashed.
            if (hashStart >= 3 && hashEnd < url.length() && hashStart < hashEnd) {
                // replace the info hash with the SHA-1 of info hash plus file name
                builder = new StringBuilder();
                String hash = url.substring(hashStart, hashEnd);
                // The hash text is concatenated with fileName, so a null fileName is appended as
                // the text "null".
                String sha1 = NetworkUtil.sha1(hash + fileName);
                Log.i("P2P", "ADD task infohash:" + hash + ", infohash_sha1:" + sha1);
                builder.append(url.substring(0, hashStart));
                builder.append(sha1);
                builder.append(url.substring(hashEnd));
                // The original hash is kept as fhash unless the URL already carries one.
                if (!url.contains("fhash=")) {
                    builder.append("|fhash=").append(hash);
                }
                url = builder.toString();
            }

            Log.d("P2P", "ADD task fspUrl2222:" + url);
        } else if (url.contains("vt=2")) {
            taskType = 2;
        } else {
            // Any other URL is type 1; "|vt=0" is appended only when no "vt=" appears at all, so
            // "vt=1" stays as written.
            if (!url.contains("vt=")) {
                url = new StringBuilder(url).append("|vt=0").toString();
            }
            taskType = 1;
        }

        // Renames every "|t=" to "|td="; "vt=" is unaffected because its "t=" is preceded by 'v',
        // not '|'.
        if (url.contains("|t=")) {
            url = url.replace("|t=", "|td=");
        }

        Log.d("P2P", "ADD task - " + fileName);
        manager.preloadTask.checkPreload(url);
        long mem = NetworkUtil.getAvailableMemory(manager.appContext, manager.memoryInfo, manager.started);
        String json = null;
        try {
            StringWriter out = new StringWriter();
            // The two endObject calls after endArray must match the two objects that
            // beginCommandJson leaves open. file_name may be null, which JsonWriter writes as a
            // JSON null.
            JsonWriter w = FoodsUtils.beginCommandJson(out, 1);
            w.name("task_list");
            w.beginArray();
            w.beginObject();
            w.name("task_type").value(taskType);
            w.name("url").value(url);
            w.name("file_name").value(fileName);
            w.name("media_store_type").value(1L);
            w.name("available_memory").value(mem);
            w.name("preloaded").value(false);
            w.name("media_type").value("mp4");
            w.endObject();
            w.endArray();
            w.endObject();
            w.endObject();
            json = out.toString();
        } catch (IOException e) {
            Log.e("P2PRequestFactory", e.getMessage(), e);
        }

        if (json != null) {
            String trimmed = url.trim();
            String taskKey = null;
            if (!TextUtils.isEmpty(trimmed)) {
                int slash = trimmed.indexOf("/");
                int bar = trimmed.indexOf("|");
                if (slash >= 0 && bar > 0 && slash < bar) {
                    taskKey = trimmed.substring(slash + 2, bar);
                }
            }
            manager.currentTaskKey = taskKey;
            // what=1 carries Pair(taskKey, Pair(json, weak reference to this)), and the reply
            // comes back through onResult with requestType 1.
            Message.obtain(manager.workerHandler, 1,
                    new Pair(manager.currentTaskKey,
                            new Pair(json, P2pManager.weakRef(this)))).sendToTarget();
        }
    }

    public final void releaseTask() {
        // Needs both values, which only a successful add-task reply sets; clearing them makes a
        // second call do nothing.
        if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(infoHash)) {
            taskManager.manageTask(fileName, infoHash, new int[]{7, 2, 5}, null);
            infoHash = null;
            fileName = null;
        }
    }

    @Override
    public void onResult(int requestType, int status, int mode, JSONObject result) {
        // A non-zero status fails any request type before the result is inspected.
        if (status != 0) {
            Log.e("P2PLoader", "onP2PResponse Error status = " + status + ", mode = " + mode);
            listener.onPlayError(-269488145);

            return;
        }

        switch (requestType) {
            case 1:
                if (result == null) {
                    Log.e("P2PLoader", "onAddTask Error result = null");
                    listener.onPlayError(-269488145);
                } else {
                    // A missing error_code defaults to -1 and is treated as a failure.
                    int code = result.optInt("error_code", -1);
                    if (code != 0) {
                        Log.e("P2PLoader", "onAddTask Error errorCode = " + code);
                        listener.onPlayError(-269488145);
                    } else {
                        // optString yields "" for absent keys, and an empty infohash ends the flow
                        // here with no callback.
                        infoHash = result.optString("infohash", "");
                        fileName = result.optString("file_name", "");
                        P2pManager manager = this.taskManager;
                        String fileName = this.fileName;
                        String infoHash = this.infoHash;
                        if (manager.isReady() && !TextUtils.isEmpty(infoHash)) {
                            manager.sendRequest(2, FoodsUtils.buildModeRequest(fileName, infoHash, 32), 32, this);
                        }
                    }
                }
                break;
            case 2:
                if (result == null) {
                    Log.e("P2PLoader", "onQueryTask Error result = null, mode = " + mode);
                    listener.onPlayError(-269488145);
                } else {
                    // Only mode 32 (address) and 1154 (progress) are handled; other modes and
                    // request types are ignored.
                    switch (mode) {
                        case 32:
                            String playUrl = result.optString("play_url", "");
                            Log.i("P2PLoader", "onQueryAddress playUrl = " + playUrl);
                            if (TextUtils.isEmpty(playUrl)) {
                                Log.e("P2PLoader", "onQueryAddress Error playUrl = null");
                                listener.onPlayError(-269488145);
                            } else
                                try {
                                    // onReady is reached only if manageTask succeeds. An exception
                                    // from manageTask, Uri.parse or onReady itself is reported
                                    // through onPlayError.
                                    this.taskManager.manageTask(this.fileName, this.infoHash, new int[]{1, 6}, this);
                                    listener.onReady(Uri.parse(playUrl));
                                } catch (Exception e) {
                                    listener.onPlayError(-269488145);
                                }
                            break;
                        case 1154:
                            this.listener.onProgress(result.optInt("download_speed", 0), result.optInt("progress_for_ui", 0));
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    public interface LoaderCallback {
        void onPlayError(int error);
        void onProgress(int speed, int progress);
        void onReady(Uri uri);
    }
}
