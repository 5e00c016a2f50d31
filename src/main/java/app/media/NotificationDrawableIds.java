/*
 * Holds named int constants for notification backgrounds, some set inline and some in the static
 * block.
 */
package app.media;

public final class NotificationDrawableIds {
    public static final int notification_bg;
    public static final int notification_bg_low;
    public static final int notification_bg_low_normal = 2131230782;
    public static final int notification_bg_low_pressed = 2131230783;
    public static final int notification_bg_normal = 2131230784;
    public static final int notification_bg_normal_pressed = 2131230785;
    public static final int notification_icon_background;
    public static final int notification_template_icon_bg;
    public static final int notification_template_icon_low_bg;
    public static final int notification_tile_bg = 2131230789;
    public static final int notify_panel_notification_icon_bg = 2131230790;
    public static final int notification_action_background = 2131230779;

    static {
        // Fields assigned here are not compile-time constants, so other classes read them at run
        // time; the inline ones are copied into callers when those compile, so changing them needs
        // the callers rebuilt.
        notification_bg = 2131230780;
        notification_bg_low = 2131230781;
        notification_icon_background = 2131230786;
        notification_template_icon_bg = 2131230787;
        notification_template_icon_low_bg = 2131230788;
    }
}
