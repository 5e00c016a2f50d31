/*
 * Static helpers that build diagnostic strings in a StringBuilder and write error-level log lines
 * under a tag the caller gives.
 */
package app.media;

import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.umeng.commonsdk.debug.UMLogUtils;

public class LogHelper {
    public static String appendViewLabel(RecyclerView recyclerView, StringBuilder sb) {
        // Appends the view itself, then its adapter, layout manager and context, and returns the
        // builder's whole text, including what it held before.
        sb.append(" ").append(recyclerView).append(", adapter:").append(recyclerView.getAdapter()).append(", layout:").append(recyclerView.getLayoutManager()).append(", context:").append(recyclerView.getContext());

        return sb.toString();
    }

    public static String concat(String s1, String s2) {
        return s1 + s2;
    }

    public static String appendUrl(String s, StringBuilder sb) {
        sb.append(UMLogUtils.makeUrl(s));

        return sb.toString();
    }

    public static StringBuilder newBuilder(String s) {
        StringBuilder sb = new StringBuilder();

        sb.append(s);

        return sb;
    }

    public static void logError(String s, Exception exp, String tag) {
        // String.valueOf prints "null" for a null exception instead of throwing.
        Log.e(tag, s + String.valueOf(exp));
    }

    public static void logThrowable(String s, Throwable exp, String tag) {
        Log.e(tag, s + String.valueOf(exp));
    }
}
