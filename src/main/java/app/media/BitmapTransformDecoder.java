/*
 * Decodes a bitmap shaped by a request object taken from the decode arguments, and tries to reuse
 * a bitmap supplied by the transformation as inBitmap. If the platform rejects that bitmap, it
 * decodes again into a fresh one.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

import com.obrilor.graphics.BitmapUtils;

import java.io.IOException;

public class BitmapTransformDecoder<Image> extends BitmapDecoder<Image> {

	public final ReusableBitmapDecoder transformation;

	public BitmapTransformDecoder(Context ctx, Pool<Options> optionsPool, ReusableBitmapDecoder transformation) {
		super(ctx, optionsPool);
		// A null transformation falls back to FoodsUtils.DefaultBitmapDecoder.DEFAULT_DECODER.
		this.transformation = transformation != null ? transformation : FoodsUtils.DefaultBitmapDecoder.DEFAULT_DECODER;
	}

	@Override
	public Image decodeInternal(Object source, Object target,
			Object[] args, int flags, Options opts) throws IOException {
		final BaseBitmapTransformer request = DrawableUtils.extractRequest(args);
		opts.inMutable = request.mutable;
		opts.inPreferredConfig = request.config;
		request.apply(target, opts);
		// Set after request.apply, so the transformation sees the final options.
		opts.inBitmap = transformation.decode(request, opts);
		Bitmap result = null;
		try {
			result = BitmapUtils.decodeBitmap(appContext, source, opts);
		} catch (IllegalArgumentException e) {
			// BitmapFactory throws IllegalArgumentException when it can't decode into inBitmap.
			// Only then is one retry made without it; other failures propagate.
			if (opts.inBitmap != null) {
				opts.inBitmap = null;
				Log.w(getClass().getName(), e.getMessage());
				result = BitmapUtils.decodeBitmap(appContext, source, opts);
			} else {
				throw e;
			}
		}
		return (Image) result;
	}

}
