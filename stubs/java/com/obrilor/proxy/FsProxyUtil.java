/*
 * The native P2P proxy downloads; this class fetches nothing. cmd 1 only records infohash and file
 * name, and cmd 2 reports each known task as finished at once.
 */
package com.obrilor.proxy;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's native P2P proxy: answers the JSON commands from its own task table
 * and gives the stand-in server's media URL of each task's file as its play_url.
 */
public final class FsProxyUtil {
    public static int mJniLogLevel;

    private static final FsProxyUtil INSTANCE = new FsProxyUtil();
    private static final String MEDIA_URL = "http://media.example/media/";

    /**
     * infohash to file name of every added task.
     */
    private final Map<String, String> tasks = new HashMap<>();

    public static FsProxyUtil getInstance() {
        return INSTANCE;
    }

    public int initialProxyAndService(String mac, String ip, String filesDir, String deviceId, int platform,
                                      String dumpDir, String appName, String appKey) {
        return 0;
    }

    public synchronized int releaseProxyAndService() {
        tasks.clear();
        return 0;
    }

    public int reconnectObrilorService(String ip, String deviceId) {
        return 0;
    }

    public int setPrintKernelLog(boolean print) {
        return 0;
    }

    /**
     * cmd 1 adds tasks, 2 queries them, 3 manages them (keyid 5 removes), 4 sets global params.
     * Status 2 answers an unknown task, 3 an unknown or malformed command.
     */
    public synchronized String syncSendRequest(String request) {
        try {
            JSONObject json = new JSONObject(request);
            JSONObject param = json.getJSONObject("param");
            JSONObject data = new JSONObject();
            switch (json.optInt("cmd")) {
                case 1:
                    data.put("mode", 0).put("task_list", addTasks(param.getJSONArray("task_list")));
                    break;
                case 2: {
                    int mode = param.getInt("mode");
                    JSONArray list = param.getJSONArray("infohash_list");
                    JSONArray infos = new JSONArray();
                    for (int i = 0; i < list.length(); i++) {
                        String infohash = list.getJSONObject(i).optString("infohash");
                        String name = tasks.get(infohash);
                        if (name == null) {
                            return reply(2, null);
                        }
                        JSONObject info = new JSONObject().put("infohash", infohash).put("file_name", name);
                        if (mode == 32) {
                            info.put("play_url", MEDIA_URL + Uri.encode(name));
                        } else if (mode == 1154) {
                            // Every known task reports progress_for_ui 1000 and download_speed 0
                            // as soon as it is added. A real P2P download would show its progress
                            // growing over time.
                            info.put("download_speed", 0).put("progress_for_ui", 1000);
                        }
                        infos.put(info);
                    }
                    data.put("mode", mode).put("play_rate", 0).put("taskinfo_list", infos);
                    break;
                }
                case 3: {
                    JSONArray list = param.getJSONArray("manage_param_list");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        String infohash = item.optString("infohash");
                        if (!tasks.containsKey(infohash)) {
                            return reply(2, null);
                        }
                        if (item.optInt("keyid") == 5) {
                            tasks.remove(infohash);
                        }
                    }
                    return reply(0, null);
                }
                case 4:
                    return reply(0, null);
                default:
                    return reply(3, null);
            }
            return reply(0, data);
        } catch (JSONException e) {
            return reply(3, null);
        }
    }

    /**
     * The infohash is the text between "://" and the first '|' of the url; the file name is the
     * request's file_name, else the url's mn= value, else the infohash.
     */
    private JSONArray addTasks(JSONArray list) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject task = list.getJSONObject(i);
            String url = task.optString("url");
            int start = url.indexOf("://") + 3;
            int end = url.indexOf('|');
            String infohash = start >= 3 && end > start ? url.substring(start, end) : "";
            String name = task.isNull("file_name") ? "" : task.optString("file_name");
            if (name.isEmpty()) {
                int mn = url.indexOf("|mn=");
                int mnEnd = mn < 0 ? -1 : url.indexOf('|', mn + 4);
                name = mn < 0 ? "" : Uri.decode(mnEnd < 0 ? url.substring(mn + 4) : url.substring(mn + 4, mnEnd));
            }
            if (name.isEmpty()) {
                name = infohash;
            }
            JSONObject entry = new JSONObject().put("infohash", infohash).put("file_name", name);
            if (infohash.isEmpty()) {
                entry.put("error_code", 2);
            } else {
                tasks.put(infohash, name);
                entry.put("error_code", 0);
            }
            result.put(entry);
        }
        return result;
    }

    private static String reply(int status, JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
            if (data != null) {
                json.put("data", data);
            }
        } catch (JSONException e) {
            // not reached: the keys are non-null
        }
        return json.toString();
    }
}
