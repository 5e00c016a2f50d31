/*
 * Keeps a whole GIF in glide's StandardGifDecoder and renders a chosen frame into a bitmap the
 * caller supplies. decode reads the stream into memory and keeps the decoder only if it parses
 * with at least one frame. renderFrame moves the decoder forward one frame at a time and copies
 * just the requested frame into a shared pixel array, which it then writes into dst. The decoder's
 * position and the pixel array are shared state, and the synchronized renderFrame guards them.
 */
package com.obrilor.graphics;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A decoded GIF, backed by glide's pure-Java StandardGifDecoder. Frames are composed in order, so
 * the last composed frame is kept and only a jump backwards decodes again from frame 0.
 */
public final class GIFImage {
    /**
     * Allocates a new object on every request. Released bitmaps are recycled, and released arrays
     * are left to the garbage collector.
     */
    private static final GifDecoder.BitmapProvider PROVIDER = new GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    };

    public final int width;
    public final int height;
    private final StandardGifDecoder decoder;
    private final int[] pixels;
    /**
     * Index of the frame the decoder composed last; -1 means nothing has been composed since the
     * start or the last reset.
     */
    private int current = -1;

    private GIFImage(StandardGifDecoder decoder) {
        this.decoder = decoder;
        this.width = decoder.getWidth();
        this.height = decoder.getHeight();
        // One ARGB int per pixel, reused on every render; for example, a 100x50 GIF holds 5000
        // ints.
        this.pixels = new int[width * height];
    }

    /**
     * Reads the whole stream (tempStorage, if given, is the read buffer). Returns null when the
     * stream can't be read or holds no valid GIF.
     */
    public static GIFImage decode(InputStream in, byte[] tempStorage) {
        try {
            // Any reusable buffer size works, because the loop writes only the count each read
            // returns.
            byte[] buffer = tempStorage != null ? tempStorage : new byte[16384];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            StandardGifDecoder decoder = new StandardGifDecoder(PROVIDER);
            // A stream that parses but has zero frames is also rejected, so every GIFImage has at
            // least one frame.
            if (decoder.read(out.toByteArray()) != GifDecoder.STATUS_OK || decoder.getFrameCount() <= 0) {
                return null;
            }
            return new GIFImage(decoder);
        } catch (Exception e) {
            return null;
        }
    }

    public int getFrameCount() {
        return decoder.getFrameCount();
    }

    public int getFrameDelay(int index) {
        return decoder.getDelay(index);
    }

    /**
     * Draws the fully composed frame index into dst (width x height, mutable); false if it could
     * not be decoded.
     */
    public synchronized boolean renderFrame(Bitmap dst, int index) {
        if (index < 0 || index >= getFrameCount()) {
            return false;
        }
        // Asking for the current index skips the loop and rewrites the kept pixels. For example,
        // with current at 5 and index 2, the decoder resets and advances three times.
        if (index < current) {
            decoder.resetFrameIndex();
            current = -1;
        }
        while (current < index) {
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame == null) {
                // After a failed frame the decoder goes back to the start, so the next call never
                // continues from a broken position.
                decoder.resetFrameIndex();
                current = -1;
                return false;
            }
            // Only the target frame is copied out; the frames before it are composed and then
            // recycled.
            if (++current == index) {
                frame.getPixels(pixels, 0, width, 0, 0, width, height);
            }
            frame.recycle();
        }
        // dst must be mutable and at least width x height, or setPixels throws.
        dst.setPixels(pixels, 0, width, 0, 0, width, height);
        return true;
    }

    public Bitmap createBitmap() {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns a new, blank bitmap of the GIF's size, the same as createBitmap; it holds no frame
     * until renderFrame fills it.
     */
    public Bitmap fetchFrame() {
        return createBitmap();
    }
}
