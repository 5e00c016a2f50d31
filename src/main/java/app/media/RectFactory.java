/*
 * Creates a fresh Rect whenever ReusableValue asks for one; the static instance is the shared
 * factory.
 */
package app.media;

import android.graphics.Rect;

public final class RectFactory extends ReusableValue {

    public static final RectFactory instance = new RectFactory();

    //-----------------------------------------------------
    // ReusableValue implementation
    //-----------------------------------------------------

    @Override
    public Object create() {
        return new Rect();
    }

}
