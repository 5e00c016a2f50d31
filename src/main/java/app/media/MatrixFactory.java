/*
 * Creates a fresh Matrix whenever ReusableValue asks for one; the static instance is the shared
 * factory.
 */
package app.media;

import android.graphics.Matrix;

public final class MatrixFactory extends ReusableValue {

    public static final MatrixFactory instance = new MatrixFactory();

    //-----------------------------------------------------
    // ReusableValue implementation
    //-----------------------------------------------------

    @Override
    public Object create() {
        return new Matrix();
    }

}
