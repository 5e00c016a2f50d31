/*
 * Declares named dimension identifiers as int constants, one distinct value per name, in two
 * groups: compat button metrics and notification layout sizes. Because they are static final
 * primitives set from constants, the compiler inlines their values into the classes that reference
 * them.
 */
package app.media;

public final class DimenIds {
    /**
     * The five compat constants hold consecutive values in declaration order.
     */
    public static final int compat_button_inset_horizontal_material = 2131165184;
    public static final int compat_button_inset_vertical_material = 2131165185;
    public static final int compat_button_padding_horizontal_material = 2131165186;
    public static final int compat_button_padding_vertical_material = 2131165187;
    public static final int compat_control_corner_material = 2131165188;
    /**
     * The fifteen notification constants also hold consecutive values in declaration order, in a
     * range separate from the compat group.
     */
    public static final int notification_action_icon_size = 2131167115;
    public static final int notification_action_text_size = 2131167116;
    public static final int notification_big_circle_margin = 2131167117;
    public static final int notification_content_margin_start = 2131167118;
    public static final int notification_large_icon_height = 2131167119;
    public static final int notification_large_icon_width = 2131167120;
    public static final int notification_main_column_padding_top = 2131167121;
    public static final int notification_media_narrow_margin = 2131167122;
    public static final int notification_right_icon_size = 2131167123;
    public static final int notification_right_side_padding_top = 2131167124;
    public static final int notification_small_icon_background_padding = 2131167125;
    public static final int notification_small_icon_size_as_large = 2131167126;
    public static final int notification_subtext_size = 2131167127;
    public static final int notification_top_pad = 2131167128;
    public static final int notification_top_pad_large_text = 2131167129;
}
