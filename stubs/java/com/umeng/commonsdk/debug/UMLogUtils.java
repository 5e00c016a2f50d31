package com.umeng.commonsdk.debug;

/**
 * Stand-in for Umeng's debug helper (not served).
 */
public class UMLogUtils {
    /**
     * The address of the Umeng developer document with the given id.
     */
    public static String makeUrl(String docId) {
        return "https://developer.umeng.com/docs/66632/detail/" + docId + "?um_channel=sdk";
    }
}
