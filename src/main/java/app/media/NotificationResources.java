/*
 * Holds one integer resource id, assigned once in a static initializer.
 */
package app.media;

public final class NotificationResources {
    public static final int status_bar_notification_info_overflow;

    static {
        status_bar_notification_info_overflow = 2131558454;
    }
}
