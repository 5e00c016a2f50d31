/*
 * Creates a fresh RectF whenever ReusableValue asks for one; the static instance is the shared
 * factory.
 */
package app.media;

import android.graphics.RectF;

public final class RectFFactory extends ReusableValue {

    public static final RectFFactory instance = new RectFFactory();

    //-----------------------------------------------------
    // ReusableValue implementation
    //-----------------------------------------------------

    @Override
    public Object create() {
        return new RectF();
    }

}
