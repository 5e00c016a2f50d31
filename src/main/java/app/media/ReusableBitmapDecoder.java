package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Gives the bitmap that the decode of a request reuses as BitmapFactory.Options.inBitmap.
 */
public interface ReusableBitmapDecoder {
	
	/**
	 * Returns the bitmap for the decode of the given request to reuse, or null for none.
	 * 
	 * @param request Source of the bitmap
	 * @param dst Bitmap options used for decoding
	 * @return the bitmap to decode into
	 */
	Bitmap decode(BaseBitmapTransformer request, BitmapFactory.Options dst);

}
