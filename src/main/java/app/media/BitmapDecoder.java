/*
 * Decodes an image in two passes with pooled BitmapFactory.Options: a bounds-only pass fills size
 * and MIME type, then the subclass's decodeInternal does the real decode. The options are held for
 * one call, then always reset and returned to the pool. Any exception is logged and yields null.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

import com.obrilor.graphics.BitmapUtils;

import java.io.IOException;

public abstract class BitmapDecoder<Image> implements ImageLoader.Decoder<Object> {

	public final Context appContext;
	public final Pool<Options> optionsPool;

	public BitmapDecoder(Context ctx, Pool<Options> optionsPool) {
		this.optionsPool = optionsPool;
		Context applicationContext = ctx.getApplicationContext();
		appContext = applicationContext != null ? applicationContext : ctx;
	}

	public Object decode(Object source, Object target, Object[] request,
			int flags, byte[] tempStorage) {
		Options opts = optionsPool.acquire();
		try {
			opts.inTempStorage = tempStorage;
			// The bounds pass fills outWidth, outHeight and outMimeType without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapUtils.decodeBitmap(appContext, source, opts);
			opts.inJustDecodeBounds = false;
			return decodeInternal(source, target, request, flags, opts);
		} catch (Exception e) {
			Log.e(getClass().getName(), "Couldn't decode image from - " + source + "\n" + e);
		} finally {
			resetOptions(opts);
		}
		return null;
	}

	public abstract Image decodeInternal(Object source, Object target,
			Object[] request, int flags, Options opts) throws IOException;

	/**
	 * Puts the fields back to BitmapFactory defaults before release, so the next acquirer starts
	 * clean; options must not be used after this call.
	 */
	public final void resetOptions(Options options) {
		options.inBitmap = null;
		options.inDensity = 0;
		options.outWidth = 0;
		options.outHeight = 0;
		options.inScaled = true;
		options.inMutable = false;
		options.inSampleSize = 0;
		options.outMimeType = null;
		options.inTempStorage = null;
		options.inTargetDensity = 0;
		options.inScreenDensity = 0;
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Config.ARGB_8888;
		optionsPool.release(options);
	}

}
