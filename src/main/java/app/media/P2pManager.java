/*
 * Controls a P2P proxy service through FsProxyUtil using two message queues. Request messages go
 * to workerHandler with a what code that handleMessage switches on (0 initialize, 1 keyed request,
 * 2 query, 6 release, any other a plain request), and the blocking library calls run there.
 * Results go to callbackHandler on the main looper, where ResultHandler turns them into
 * ResponseListener calls. The volatile status field is 0 only after a successful initialization,
 * and setGlobalParams, sendRequest and manageTask do nothing unless isReady sees it. PlayTask
 * polls a playing file's progress on the worker queue, and PreloadTask tracks one file downloaded
 * ahead of time.
 */
package app.media;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.JsonWriter;
import android.util.Log;
import android.util.Pair;

import com.obrilor.proxy.FsProxyUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class P2pManager implements Handler.Callback {
    /**
     * Filled from NetworkUtil.getAppVersionName and passed as the device id to initialization and
     * to the service reconnect.
     */
    public final String deviceId;
    public final ActivityManager.MemoryInfo memoryInfo;
    public final Context appContext;

    /**
     * 0 means the proxy service is initialized; 4 marks it not ready, at start and after release
     * or a lost connection. Volatile because the worker thread writes it while ResultHandler and
     * callers read it.
     */
    public volatile int status = 4;

    /**
     * Target of the request messages; isReady is false while it is null.
     */
    public Handler workerHandler;
    /**
     * Delivers results on the main thread through ResultHandler, so listeners are called there.
     */
    public final Handler callbackHandler;

    /**
     * Delay in milliseconds before the first PlayTask poll and between polls.
     */
    public int taskIntervalMs;

    public final PreloadTask preloadTask;
    public PlayTask playTask;

    /**
     * Case 1 of handleMessage compares a request's key with this value.
     */
    public volatile String currentTaskKey;

    /**
     * Counts re-initializations started by ResultHandler after failed ones; it stops adding them
     * at 5.
     */
    public int retryCount;

    public BroadcastReceiver connectivityReceiver;
    /**
     * Listener for the parameter update sent after a network change: a non-zero reply marks the
     * service not ready and queues a new initialization with log level 1 and no callback object,
     * so no result is posted back for it.
     */
    public final ResponseListener connectivityListener = new ResponseListener() {
        @Override
        public void onResult(int requestId, int replyStatus, int mode, JSONObject payload) {
            Log.d("P2P", "ConnectivityReceiver onReceive, setGlobalParams - status = " + replyStatus);

            if (replyStatus != 0) {
                status = 4;
                Message.obtain(workerHandler, 0, 1, 0, null).sendToTarget();
            }
        }
    };

    /**
     * MAC address without colons, for example "0a:1b:2c" becomes "0a1b2c"; empty when no source
     * gave one.
     */
    public final String macAddress;
    public boolean started = false;
    /**
     * Passed as the last initialization argument.
     */
    public String appKey;
    /**
     * Replaced by "tv_app_main" at initialization when empty.
     */
    public String appName = null;
    public int mode;

    /**
     * Reads identifiers and builds the fixed helpers; workerHandler is not created here, so
     * isReady stays false until it is assigned.
     */
    public P2pManager(Context context) {
        this.deviceId = NetworkUtil.getAppVersionName(context);
        this.appContext = context.getApplicationContext();

        this.taskIntervalMs = 300;

        this.memoryInfo = new ActivityManager.MemoryInfo();
        this.preloadTask = new PreloadTask();

        // Tries eth0, then wlan0, then the Wi-Fi connection info, keeping the first non-empty
        // address; missing connection info gives an empty string rather than null.
        String address = NetworkUtil.getMacAddress("eth0");

        if (TextUtils.isEmpty(address)) {
            address = NetworkUtil.getMacAddress("wlan0");

            if (TextUtils.isEmpty(address)) {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();

                address = info != null ? info.getMacAddress() : "";
            }
        }

        this.macAddress = address.replace(":", "");
        // Results are handled on the main looper whatever thread created the manager.
        this.callbackHandler = new Handler(Looper.getMainLooper(), new ResultHandler());
    }

    /**
     * Tracks at most one preloaded file: onResult stores its infohash and name when an add request
     * (request id 1) succeeds, startDownload starts it once, and checkPreload either keeps it for
     * the matching key or deletes it. PlayTask calls startDownload on the worker thread, and the
     * methods are synchronized on this record.
     */
    public final class PreloadTask implements ResponseListener {
        public String cachedKey;
        public String infohash;
        public String fileName;

        public volatile boolean downloading;

        /**
         * On a matching key the record is forgotten without any delete request, leaving the file
         * in place; any other key, including when cachedKey is null, deletes the preloaded file
         * through cancelPreload. key must be non-null.
         */
        public final synchronized void checkPreload(String key) {
            if (key.equals(cachedKey)) {
                Log.d("P2P", "HIT_CACHE preload task - " + fileName);

                this.cachedKey = null;
                this.infohash = null;
                this.fileName = null;
                this.downloading = false;
            } else {
                cancelPreload();
            }
        }

        public final synchronized void startDownload() {
            // Starts only once per record and only after onResult has stored both values.
            if (downloading || TextUtils.isEmpty(infohash) || TextUtils.isEmpty(fileName)) {
                return;
            }

            Log.d("P2P", "DOWNLOAD preload task - " + fileName);

            this.downloading = true;

            // Key id 1 is sent as the only management action.
            int[] modes = {1};
            String request = FoodsUtils.buildManageFilesRequest(fileName, infohash, modes);

            // What 3 reaches the default branch of handleMessage; with a null listener no result
            // is posted back.
            Message.obtain(workerHandler, 3, new Pair<>(request, null)).sendToTarget();
        }

        public final synchronized void cancelPreload() {
            if (!TextUtils.isEmpty(infohash) && !TextUtils.isEmpty(fileName)) {
                Log.d("P2P", "DELETE preload task - " + fileName);

                // Key ids 2 and 5 together make the delete request.
                int[] modes = {2, 5};
                String request = FoodsUtils.buildManageFilesRequest(fileName, infohash, modes);

                Message.obtain(workerHandler, 3, new Pair<>(request, null)).sendToTarget();
            }

            // The record is cleared even when nothing was sent, so a half-filled record is dropped
            // too.
            this.cachedKey = null;
            this.infohash = null;
            this.fileName = null;
            this.downloading = false;
        }

        @Override
        public void onResult(int requestId, int status, int mode, JSONObject payload) {
            // Only request id 1 with error_code 0 fills the record; extractResult turns error_code
            // 1 into 0 for this request id, so both count as success.
            if (payload != null) {
                switch (requestId) {
                    case 1: {
                        if (payload.optInt("error_code", -1) == 0) {
                            // A missing key leaves the field null, which later blocks both
                            // startDownload and cancelPreload from sending.
                            this.infohash = payload.optString("infohash", null);
                            this.fileName = payload.optString("file_name", null);

                            Log.d("P2P", "ADD preload task - " + fileName);
                        }

                        break;
                    }
                }
            }
        }
    }

    /**
     * Polls the status of one playing file: each run sends a mode 1154 request synchronously,
     * adjusts the first task entry, posts the whole response to callbackHandler as what 2 and
     * reschedules itself after taskIntervalMs. A null response, a non-zero status or any exception
     * ends the polling because no new run is posted.
     */
    public final class PlayTask implements Runnable {
        public final String fileName;
        public final String infoHash;

        public final Random random;
        /**
         * Weak so polling does not keep the listener alive; once it is cleared ResultHandler drops
         * the results while polling goes on.
         */
        public final WeakReference<ResponseListener> listenerRef;

        /**
         * Cleared by stopPlayTask; volatile because it may be cleared from a thread other than the
         * one running the task.
         */
        public volatile boolean active;

        public PlayTask(String fileName, String infoHash, ResponseListener listener) {
            this.active = true;

            this.fileName = fileName;
            this.infoHash = infoHash;
            this.random = new Random();
            this.listenerRef = new WeakReference<ResponseListener>(listener);
        }

        @Override
        public void run() {
            // A run that starts after active is cleared does nothing and does not reschedule.
            if (!active) {
                return;
            }

            String request = FoodsUtils.buildModeRequest(fileName, infoHash, 1154);
            // parseSyncResponse may trigger a reconnect and re-initialization when the reply
            // status is 1.
            JSONObject response = parseSyncResponse(P2pManager.this, FsProxyUtil.getInstance().syncSendRequest(request));

            if (response == null) {
                return;
            }

            int status = response.optInt("status", -1);

            if (status != 0) {
                return;
            }

            try {
                // A missing data object or empty list throws here and ends polling through the
                // catch below.
                JSONArray taskinfoList = response.optJSONObject("data").optJSONArray("taskinfo_list");
                JSONObject taskInfo = taskinfoList.optJSONObject(0);

                // Low download speeds are replaced by a random value of 1 to 5 KiB
                if (taskInfo.optInt("download_speed", 0) < 1024) {
                    // For example a reported 300 with nextInt giving 2 becomes 1024 * 3 = 3072.
                    int downloadSpeed = 1024 * (1 + random.nextInt(5));

                    taskInfo.put("download_speed", downloadSpeed);
                }

                // A progress of 1000 or more starts the preload download; startDownload ignores
                // repeated calls.
                if (taskInfo.optInt("progress_for_ui", 0) >= 1000) {
                    preloadTask.startDownload();
                }

                // play_rate sits on data, so it is copied into the task entry that listeners
                // receive.
                int playRate = response.optJSONObject("data").optInt("play_rate", 0);

                taskInfo.put("play_rate", playRate);

                // arg1 is 0 here; ResultHandler passes this through extractResult with request
                // type 2, so the listener gets the first taskinfo_list entry carrying the values
                // set above.
                Message.obtain(callbackHandler, 2, status, 0, new Pair<JSONObject, WeakReference<ResponseListener>>(response, listenerRef)).sendToTarget();

                // Rescheduled only after a fully handled poll.
                workerHandler.postDelayed(this, taskIntervalMs);
            } catch (Exception localException) {
            }
        }
    }

    /**
     * requestId is the message what and the second argument is the reply status. mode is the
     * mode or -1, and payload may be null.
     */
    public interface ResponseListener {
        void onResult(int requestId, int status, int mode, JSONObject payload);
    }

    /**
     * Registered after a successful initialization; on each connectivity change it pushes the
     * current IP to the service, or marks it absent when there is none.
     */
    public final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("P2P", "ConnectivityReceiver onReceive, action:" + intent.getAction());

            // Skips the sticky broadcast delivered on registration, since initialization has just
            // set the IP itself.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && !isInitialStickyBroadcast()) {
                int ipAddress = NetworkUtil.getIpAddress(appContext);

                Log.i("P2P", "ConnectivityReceiver onReceive, ipAddr:" + ipAddress);

                if (ipAddress != -1) {
                    Log.d("P2P", "ConnectivityReceiver onReceive, network connected");

                    // Param 4 takes the IP and param 3 the value 1; a failed reply re-initializes
                    // through connectivityListener.
                    setGlobalParams(new int[]{4, 3}, new int[]{ipAddress, 1}, connectivityListener);
                } else {
                    Log.d("P2P", "ConnectivityReceiver onReceive, network disconnect");

                    // Param 3 set to -1 with no listener.
                    setGlobalParams(new int[]{3}, new int[]{-1}, null);
                }
            }
        }
    }

    /**
     * Runs on the main looper and turns worker results into listener calls: what 0 and 6 carry the
     * initialization or release result in arg1, every other code carries a (response, listener
     * object) pair with the reply status in arg1.
     */
    public final class ResultHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // Retry the initialization a limited number of times
                    if (status != 0 && retryCount < 5) {
                        // Retries reuse the original callback object, so its listener is called
                        // after each attempt; with retryCount starting at 0 this allows five
                        // retries, six attempts in all. A retry passes arg1 0 as the log level.
                        retryCount += 1;
                        Message.obtain(workerHandler, 0, 0, 0, message.obj).sendToTarget();
                    }

                    dispatchCallback(message);
                    break;
                case 6:
                    dispatchCallback(message);
                    break;
                default:
                    // pair.second is a WeakReference from sendRequest or, for keyed requests,
                    // whatever object the caller supplied; unwrapListener yields null for anything
                    // but a live WeakReference.
                    Pair<JSONObject, Object> pair = (Pair<JSONObject, Object>) message.obj;
                    ResponseListener listener = unwrapListener(pair.second);

                    if (listener != null) {
                        // A non-zero status reaches the listener with mode -1 and a null payload.
                        if (message.arg1 != 0) {
                            Pair<Integer, JSONObject> result = new Pair<Integer, JSONObject>(-1, null);

                            listener.onResult(message.what, message.arg1, result.first.intValue(), result.second);
                        } else {
                            JSONObject data = pair.first.optJSONObject("data");

                            if (data == null) {
                                Pair<Integer, JSONObject> result = new Pair<Integer, JSONObject>(-1, null);

                                listener.onResult(message.what, message.arg1, result.first.intValue(), result.second);
                            } else {
                                int mode = data.optInt("mode", -1);

                                // Modes 512 and 2048 hand over the whole data object instead of a
                                // list entry.
                                if (mode == 512) {
                                    Log.i("P2P", "p2p version:" + pair.first.optJSONObject("data").optString("version", ""));

                                    listener.onResult(message.what, message.arg1, mode, pair.first.optJSONObject("data"));
                                } else if (mode == 2048) {
                                    Log.i("P2P", "p2m status:" + pair.first.optJSONObject("data").optString("p2m_status", ""));

                                    listener.onResult(message.what, message.arg1, mode, pair.first.optJSONObject("data"));
                                } else {
                                    // Other modes get the first list entry chosen by request type,
                                    // or (-1, null) for types other than 1 and 2.
                                    Pair<Integer, JSONObject> result = extractResult(message.what, message.arg1, pair.first);

                                    listener.onResult(message.what, message.arg1, result.first.intValue(), result.second);
                                }
                            }
                        }
                    }
                    break;
            }

            // Always consumes the message.
            return true;
        }
    }

    /**
     * Worker-side dispatcher: the blocking calls into FsProxyUtil run here, and results reach the
     * main thread only through callbackHandler.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 0: {
                // Initialize the proxy service
                File externalDir = NetworkUtil.getExternalDir(appContext, ".p2p_dump");
                // Dumps go to a .p2p_dump directory and files and logs to .p2p_files, both from
                // NetworkUtil.getExternalDir.
                String dumpFiles = externalDir.getPath();

                File filesDir = NetworkUtil.getExternalDir(appContext, ".p2p_files");
                String torrentFile = filesDir.getPath();

                File logDir = new File(torrentFile, "log");

                if (!logDir.exists()) {
                    logDir.mkdirs();
                }

                if (TextUtils.isEmpty(appName)) {
                    appName = "tv_app_main";
                }

                // The result becomes the status field, so isReady turns true only on 0.
                status = FsProxyUtil.getInstance()
                        .initialProxyAndService(
                                macAddress,
                                NetworkUtil.getIpAddressString(appContext),
                                torrentFile,
                                deviceId,
                                205,
                                dumpFiles, appName, appKey);

                // arg1 sets the library log level: 1 from the re-initializations in
                // connectivityListener and parseJsonResponse, 0 from ResultHandler retries.
                FsProxyUtil.mJniLogLevel = message.arg1;

                Log.d("P2P", "initialProxyAndService status = " + status);

                // On success the IP is pushed at once with no listener, and the connectivity
                // receiver is registered unless one is already held.
                if (status == 0) {
                    int ipAddress = NetworkUtil.getIpAddress(appContext);

                    if (ipAddress != -1) {
                        Log.d("P2P", "initialProxyAndService, setIP:" + ipAddress);

                        setGlobalParams(new int[]{4, 3}, new int[]{ipAddress, 1}, null);
                    }

                    if (connectivityReceiver == null) {
                        connectivityReceiver = new ConnectivityReceiver();
                        appContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                }
                // Only a caller-supplied callback object gets a reply; re-initializations started
                // internally pass null and get none.
                if (message.obj != null) {
                    Message.obtain(callbackHandler, message.what, status, 0, message.obj).sendToTarget();
                }

                return true;
            }
            case 1: {
                // Only sent while the given task key is still the current one
                Pair<String, Pair<String, Object>> pair = (Pair<String, Pair<String, Object>>) message.obj;

                if (pair.first.equals(currentTaskKey)) {
                    sendSyncRequest(message.what, pair.second.first, pair.second.second);
                }

                return true;
            }
            case 2: {
                Pair<String, WeakReference<ResponseListener>> pair = (Pair<String, WeakReference<ResponseListener>>) message.obj;
                JSONObject response = parseJsonResponse(FsProxyUtil.getInstance().syncSendRequest(pair.first));

                if (response != null) {
                    int status = response.optInt("status", -1);

                    // arg1 is the mode given to sendRequest; for mode 32 an empty play_url in the
                    // first task entry re-queues a copy of this message right away, so querying
                    // repeats until an address appears, the status is non-zero or the entry is
                    // missing. A copy is needed because the looper recycles the handled message.
                    if (status == 0 && message.arg1 == 32) {
                        Pair<Integer, JSONObject> result = extractResult(message.what, status, response);

                        if (result.second != null && TextUtils.isEmpty(result.second.optString("play_url", null))) {
                            Message.obtain(message).sendToTarget();
                            Log.e("P2P", "QUERY play address failed - QUERY AGAIN");
                            return true;
                        }
                    }

                    // Without a listener the response is used only for the checks above.
                    if (pair.second != null) {
                        Message.obtain(callbackHandler, message.what, status, 0, new Pair<Object, WeakReference<ResponseListener>>(response, pair.second)).sendToTarget();
                    }
                }
                // break leads to the common return true below.
                break;
            }
            case 6: {
                // Release the proxy service and stop the worker looper
                int releaseProxyAndService = 0;

                // Release runs only on an initialized service; otherwise 0 is reported.
                if (status == 0) {
                    releaseProxyAndService = FsProxyUtil.getInstance().releaseProxyAndService();

                    Log.d("P2P", "releaseProxyAndService status = " + releaseProxyAndService);

                    status = 4;
                }

                if (connectivityReceiver != null) {
                    appContext.unregisterReceiver(connectivityReceiver);
                    connectivityReceiver = null;
                }

                if (message.obj != null) {
                    Message.obtain(callbackHandler, message.what, releaseProxyAndService, 0, message.obj).sendToTarget();
                }

                // Polling and the preload record are cleared before the worker looper quits.
                stopPlayTask();
                preloadTask.cancelPreload();

                // Quits the looper of the handler that delivered this message, ending request
                // handling on that thread.
                message.getTarget().getLooper().quit();
                return true;
            }
            default:
                // Codes 3, 4 and any other code arrive as (request, listener reference) and run
                // synchronously.
                Pair<String, ?> pair = (Pair<String, ?>) message.obj;
                sendSyncRequest(message.what, pair.first, pair.second);
                break;
        }

        return true;
    }

    /**
     * Builds a request through beginCommandJson with 4 whose global_param_list pairs paramIds[i]
     * with values[i], for example {4, 3} and {ip, 1} become [{keyid 4, value ip}, {keyid 3, value
     * 1}], and queues it as what 4. Does nothing unless ready and both arrays are non-empty;
     * values needs at least as many entries as paramIds.
     */
    public final void setGlobalParams(int[] paramIds, int[] values, ResponseListener listener) {
        if (isReady() && NetworkUtil.sizeOf(paramIds) > 0 && NetworkUtil.sizeOf(values) > 0) {
            String request;

            try {
                StringWriter out = new StringWriter();
                JsonWriter jw = FoodsUtils.beginCommandJson(out, 4);

                jw.name("global_param_list");
                jw.beginArray();

                for (int index = 0; index < paramIds.length; index++) {
                    jw.beginObject();

                    jw.name("keyid").value(paramIds[index]);
                    jw.name("value").value(values[index]);

                    jw.endObject();
                }

                jw.endArray();
                jw.endObject();
                jw.endObject();

                request = out.toString();
            } catch (IOException exp) {
                Log.e("P2PRequestFactory", exp.getMessage(), exp);

                // A null request is dropped by the empty check in sendRequest.
                request = null;
            }

            sendRequest(4, request, 0, listener);
        }
    }

    /**
     * mode travels in arg1, where case 2 of handleMessage checks for 32; the listener is wrapped
     * weakly, or null when absent, so queued messages do not keep it alive. Nothing is queued when
     * not ready or the request is empty.
     */
    public final void sendRequest(int requestType, String request, int mode, ResponseListener listener) {
        if (isReady() && !TextUtils.isEmpty(request)) {
            Message.obtain(workerHandler, requestType, mode, 0, new Pair<Object, WeakReference<ResponseListener>>(request, weakRef(listener))).sendToTarget();
        }
    }

    public final boolean isReady() {
        return workerHandler != null && status == 0;
    }

    public final int setKernelLogEnabled(boolean enable) {
        return FsProxyUtil.getInstance().setPrintKernelLog(enable);
    }

    /**
     * Blocks on the proxy call; a parsed response is posted with its status in arg1 even when it
     * failed, so listeners see failures too, while an empty or unparsable reply posts nothing.
     */
    public final void sendSyncRequest(int requestType, String request, Object listener) {
        JSONObject response = parseJsonResponse(FsProxyUtil.getInstance().syncSendRequest(request));

        if (response != null) {
            int status = response.optInt("status", -1);

            if (status != 0) {
                Log.e("P2P", "syncSendRequest failed - status = " + status);
            }

            if (listener != null) {
                Message.obtain(callbackHandler, requestType, status, 0, new Pair<Object, Object>(response, listener)).sendToTarget();
            }
        }
    }

    /**
     * Returns null for empty or unparsable text and otherwise the parsed object, status 1
     * included, so callers see that status as a failure.
     */
    public final JSONObject parseJsonResponse(String response) {
        JSONObject jsonObject = null;

        if (!TextUtils.isEmpty(response)) {
            try {
                jsonObject = new JSONObject(response);

                try {
                    int status = jsonObject.optInt("status", -1);

                    // Status 1 means the service connection was lost
                    if (status == 1) {
                        // Reconnects with the current IP and deviceId; a result of -1 marks the
                        // service not ready and queues a re-initialization with log level 1 and no
                        // callback.
                        status = FsProxyUtil.getInstance().reconnectObrilorService(NetworkUtil.getIpAddressString(appContext), deviceId);

                        Log.d("P2P", "reconnectObrilorService status = " + status);

                        if (status == -1) {
                            this.status = 4;
                            Message.obtain(workerHandler, 0, 1, 0, null).sendToTarget();
                        }
                    }
                } catch (Exception exp) {
                }

                return jsonObject;
            } catch (Exception exp) {
                // jsonObject is still null here when parsing failed.
                return jsonObject;
            }
        }

        return null;
    }

    public static JSONObject parseSyncResponse(P2pManager manager, String response) {
        return manager.parseJsonResponse(response);
    }

    /**
     * Picks the payload handed to listeners: a non-zero status or a request type other than 1 or 2
     * gives (-1, null), type 2 gives the first taskinfo_list entry and type 1 the first task_list
     * entry.
     */
    public static Pair<Integer, JSONObject> extractResult(int requestType, int status, JSONObject jsonObject) {
        if (status != 0) {
            return new Pair<Integer, JSONObject>(-1, null);
        }

        switch (requestType) {
            case 1:
                break;
            case 2:
                return extractData(jsonObject, "taskinfo_list");
            default:
                return new Pair<Integer, JSONObject>(-1, null);
        }

        Pair<Integer, JSONObject> pair = extractData(jsonObject, "task_list");
        JSONObject data = pair.second;

        if (data != null) {
            int errorCode = data.optInt("error_code", -1);

            // error_code 1 on a task_list entry is rewritten to 0, so listeners such as
            // PreloadTask.onResult treat it as success.
            if (errorCode == 1) {
                try {
                    pair.second.put("error_code", 0);
                } catch (JSONException ignored) {
                }
            }
        }

        return pair;
    }

    /**
     * Returns data's mode with the first entry of the named array; a missing data object gives
     * (-1, null) and a missing or empty array keeps the mode with a null entry, for example
     * {"data":{"mode":32}} gives (32, null).
     */
    public static Pair<Integer, JSONObject> extractData(JSONObject jsonObject, String name) {
        int mode = -1;

        try {
            JSONObject data = jsonObject.optJSONObject("data");

            mode = data.optInt("mode", -1);

            // Mode 32 responses, the play address queries, are logged in full.
            if (mode == 32) {
                Log.d("P2P", "response = " + jsonObject);
            }

            return new Pair<Integer, JSONObject>(mode, data.optJSONArray(name).optJSONObject(0));
        } catch (Exception exp) {
        }

        return new Pair<Integer, JSONObject>(mode, null);
    }

    public static WeakReference<ResponseListener> weakRef(ResponseListener listener) {
        return listener != null ? new WeakReference<>(listener) : null;
    }

    /**
     * Anything but a WeakReference, null included, gives null, as does a cleared reference.
     */
    public static ResponseListener unwrapListener(Object obj) {
        return obj instanceof WeakReference ? (ResponseListener) ((WeakReference<?>) obj).get() : null;
    }

    /**
     * Reports only a status: arg1, mode -1 and no payload.
     */
    public static void dispatchCallback(Message message) {
        ResponseListener listener = unwrapListener(message.obj);

        if (listener != null) {
            listener.onResult(message.what, message.arg1, -1, null);
        }
    }

    /**
     * Clears active before removing the callback so a run that begins anyway stops at its first
     * check. Called from manageTask and from release on the worker thread.
     */
    public final void stopPlayTask() {
        if (playTask != null) {
            playTask.active = false;
            workerHandler.removeCallbacks(playTask);
            playTask = null;
        }
    }

    /**
     * keyIds must be non-null.
     */
    public final boolean containsValue(int[] keyIds, int value) {
        for (int index = 0; index < keyIds.length; index++) {
            if (value == keyIds[index]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the management request (what 3) for the given key ids, then key id 6 starts polling
     * for this file and key id 7 stops it; 6 wins when both appear. Does nothing when not ready or
     * infoHash is empty.
     */
    public final void manageTask(String fileName, String infoHash, int[] keyIds, ResponseListener listener) {
        if (!isReady() || TextUtils.isEmpty(infoHash)) {
            return;
        }

        String request = FoodsUtils.buildManageFilesRequest(fileName, infoHash, keyIds);
        Log.i("P2P", "batchManageTask, request:" + request);

        sendRequest(3, request, 0, listener);

        if (containsValue(keyIds, 6)) {
            Log.d("P2P", "START play task - " + fileName);

            // Without a listener the request still goes out, but no polling starts and any earlier
            // play task keeps running.
            if (listener == null) {
                return;
            }

            // Any earlier poll is stopped first, so at most one PlayTask is scheduled.
            stopPlayTask();
            playTask = new PlayTask(fileName, infoHash, listener);
            playTask.active = true;
            workerHandler.postDelayed(playTask, taskIntervalMs);
        } else if (containsValue(keyIds, 7)) {
            Log.d("P2P", "STOP play task - " + fileName);

            if (playTask != null) {
                playTask.active = false;
                workerHandler.removeCallbacks(playTask);
                playTask = null;
            }
        }
    }
}
