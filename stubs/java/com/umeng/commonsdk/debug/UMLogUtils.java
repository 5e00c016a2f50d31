package com.umeng.commonsdk.debug;

import android.net.Uri;

/**
 * Stand-in for Umeng's debug log helper (not served): only what LogHelper.appendUrl calls.
 */
public class UMLogUtils {
    /**
     * The text as a URL for the log: characters a URL can't hold are percent-encoded.
     */
    public static String makeUrl(String text) {
        return Uri.encode(text, ":/?#[]@!$&'()*+,;=%");
    }
}
