/*
 * Sends GIF sources to GIFImage instead of BitmapFactory. It detects them from the MIME type left
 * in opts by BitmapDecoder's bounds pass; other formats take the parent's bitmap path.
 */
package app.media;

import android.content.Context;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

import com.obrilor.graphics.GIFImage;
import com.obrilor.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;

public class GifDecoder extends BitmapTransformDecoder<Object> {

	public GifDecoder(Context ctx, Pool<Options> optionsPool,
			ReusableBitmapDecoder transformation) {
		super(ctx, optionsPool, transformation);
	}

	@Override
	public Object decodeInternal(Object source, Object target, Object[] request, int flags, Options opts) throws IOException {
		// Calling equalsIgnoreCase on the literal also handles a null outMimeType, which goes to
		// the parent path.
		if ("image/gif".equalsIgnoreCase(opts.outMimeType)) {
			InputStream stream = null;
			try {
				stream = FoodsUtils.openInputStream(appContext, source);
				return GIFImage.decode(stream, opts.inTempStorage);
			} catch (Exception e) {
				Log.e(GIFImage.class.getName(), "Couldn't decode from - " + source, e);
				return null;
			} finally {
				// Runs whether decoding succeeded or failed.
				FileUtils.close(stream);
			}
		} else {
			return super.decodeInternal(source, target, request, flags, opts);
		}
	}

}
