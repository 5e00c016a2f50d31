/*
 * Declares named color identifiers as int constants, one distinct value per name.
 */
package app.media;

public final class ColorIds {
    public static final int notification_action_color_filter = 2131099655;
    public static final int notification_icon_bg_color = 2131099656;
    public static final int ripple_material_light = 2131099662;
    public static final int secondary_text_default_material_light = 2131099663;
}
