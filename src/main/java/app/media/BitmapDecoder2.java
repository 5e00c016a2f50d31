package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a request's bitmap using caller-supplied BitmapFactory options.
 */
public interface BitmapDecoder2 {
	
	/**
	 * Decodes the bitmap of the given request.
	 * 
	 * @param request Source of the bitmap
	 * @param dst Bitmap options used for decoding
	 * @return the decoded bitmap
	 */
	Bitmap decode(BaseBitmapTransformer request, BitmapFactory.Options dst);

}
