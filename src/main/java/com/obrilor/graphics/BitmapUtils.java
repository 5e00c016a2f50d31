/*
 * Opens a source through FoodsUtils.openInputStream, decodes it with BitmapFactory and closes the
 * stream.
 */
package com.obrilor.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.media.FoodsUtils;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decodes source (File, path, file:, android.asset:// or any Uri) with opts; with
     * inJustDecodeBounds only the out fields are filled and null is returned.
     */
    public static Bitmap decodeBitmap(Context context, Object source, BitmapFactory.Options opts) throws IOException {
        InputStream in = FoodsUtils.openInputStream(context, source);
        // The finally block closes the stream even when decoding throws, and the null check keeps
        // a null stream from failing there.
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
}
