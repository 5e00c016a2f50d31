/*
 * Holds one named int constant, assigned in the static block.
 */
package app.media;

public final class StatusBarIds {
    public static final int status_bar_notification_info_maxnum;

    static {
        status_bar_notification_info_maxnum = 2131427330;
    }
}
