/*
 * Holds six fixed integer identifiers. The three assigned inline are compile-time constants, while
 * the three set in the static block are not.
 */
package app.media;

public final class NotificationIds {
    public static final int notification_action;
    public static final int notification_action_tombstone;
    public static final int notification_template_custom_big;
    public static final int notification_template_icon_group = 2131492888;
    public static final int notification_template_part_chronometer = 2131492889;
    public static final int notification_template_part_time = 2131492890;

    static {
        notification_action = 2131492885;
        notification_action_tombstone = 2131492886;
        notification_template_custom_big = 2131492887;
    }
}
