/*
 * Holds named int constants for notification layout views, split between inline initializers and
 * the static block.
 */
package app.media;

public final class NotificationViewIds {
    public static final int action_container;
    public static final int action_divider;
    public static final int action_image;
    public static final int action_text;
    public static final int actions;
    /**
     * Constants set inline like this one are compile-time constants, copied into every class that
     * uses them and usable as switch case labels.
     */
    public static final int async = 2131361804;
    public static final int blocking = 2131361805;
    public static final int chronometer;
    public static final int forever = 2131361843;
    public static final int icon;
    public static final int icon_group = 2131361848;
    public static final int info;
    public static final int italic = 2131361851;
    public static final int line1;
    public static final int line3;
    public static final int normal = 2131361867;
    public static final int notification_background;
    public static final int notification_main_column;
    public static final int notification_main_column_container;
    public static final int right_icon;
    public static final int right_side;
    public static final int text;
    public static final int text2;
    public static final int time;
    public static final int title;

    static {
        // Each blank final must be assigned exactly once in this block; dropping or doubling an
        // assignment stops compilation. Values set here are read at run time, so they can't serve
        // as case labels elsewhere.
        action_container = 2131361792;
        action_divider = 2131361793;
        action_image = 2131361794;
        action_text = 2131361795;
        actions = 2131361796;
        chronometer = 2131361807;
        icon = 2131361847;
        info = 2131361850;
        line1 = 2131361855;
        line3 = 2131361856;
        notification_background = 2131361868;
        notification_main_column = 2131361869;
        notification_main_column_container = 2131361870;
        right_icon = 2131361902;
        right_side = 2131361903;
        text = 2131361914;
        text2 = 2131361915;
        time = 2131361916;
        title = 2131361917;
    }
}
