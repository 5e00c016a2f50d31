/*
 * Loads images from a URI asynchronously on top of CachedAsyncLoader and binds each result to an
 * ImageView. A caller gets the shared RequestBuilder from request(), sets optional parts, and
 * calls into(), which passes the URL, the target and a pooled argument array to execute(). On a
 * worker, load() borrows a byte buffer, and loadFromSource() sends http, https and ftp sources to
 * the fetcher (disk cache or temp file) and decodes any other source directly. onResult() shows
 * the image or the error drawable, and publish() clears the argument array and returns it to its
 * pool.
 */
package app.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

import com.obrilor.util.FileUtils;
import com.obrilor.util.MessageDigests;

import java.io.File;
import java.util.Arrays;
import java.util.Formatter;

public class ImageLoader<URI, Image> extends CachedAsyncLoader<URI, Object, Image>
                                          implements CachedAsyncLoader.LoadCallback<Object, Object, Object>
{
    /**
     * Marker type only; every decode call casts the decoder to BitmapDecoder first.
     */
    public static interface Decoder<T> {}

    /**
     * Returns a decoded image for a remote URL string, or null; data is a scratch buffer shared by
     * the hashing, download and decode steps.
     */
    public static interface Fetcher {
        Object fetch(
                      BaseTaskLoader.CancellableTask task,
                      String string,
                      Object result,
                      Object[] args,
                      int options, byte[] data);
    }

    /**
     * Downloads into the cache directory under a file named after the current thread's hash code,
     * then decodes that file.
     */
    public final class TempFileFetcher implements Fetcher {
        public final File dir;

        public TempFileFetcher(Context context) {
            this.dir = FileUtils.getCacheDir(context, null);
        }

        @Override
        public Object fetch(
                             BaseTaskLoader.CancellableTask task,
                             String string,
                             Object result,
                             Object[] args, int options, byte[] data) {

            File dst = new File(this.dir, Integer.toString(Thread.currentThread().hashCode()));
            try {
                return ImageLoader.this.downloadAndDecode(
                        task, string, dst, result, args, options, data);
            }
            finally {
                // Runs whether decoding returned an image, returned null or threw, so no
                // downloaded file is left behind.
                dst.delete();
            }
        }
    }

    /**
     * Serves an image from the disk cache when a decodable file exists; otherwise downloads next
     * to the cache entry and moves the file into place only after a successful decode.
     */
    public final class DiskCacheFetcher implements Fetcher {
        public final Trimmable cache;

        public DiskCacheFetcher(Trimmable cache) {
            this.cache = cache;
        }

        @Override
        public Object fetch(
                             BaseTaskLoader.CancellableTask task,
                             String string,
                             Object object,
                             Object[] args, int index, byte[] data) {
            MessageDigests.DigestAlgorithm algorithm = MessageDigests.DigestAlgorithm.SHA1;
            if (string == null) {
                throw new NullPointerException("string == null");
            }
            int digestLength = algorithm.digestLength;
            int length = data.length;
            // The loop below reads the digest back from data starting at index 0, so data must
            // hold at least one full digest (20 bytes for SHA-1).
            if (digestLength < 0 || length < digestLength) {
                throw new IndexOutOfBoundsException("Index out of bounds - [ offset = 0, length = " + digestLength
                        + ", array length = " + length + " ]");
            }
            // The hex-encoded SHA-1 digest of the URL names the cache file
            int digestSize = MessageDigests.computeString(string, data, 0, algorithm.ordinal());
            // Each byte becomes two hex characters, so a 20-byte digest gives a 40-character name;
            // for example, byte 0x0a formats as "0a".
            StringBuilder builder = new StringBuilder(digestSize << 1);
            Formatter formatter = new Formatter(builder);
            for (int i = 0; i < digestSize; i++) {
                formatter.format("%02x", Byte.valueOf(data[i]));
            }
            String name = builder.toString();
            File file = ((DiskCache) this.cache).fileFor(name);
            Object bitmap = null;
            if (file.exists()) {
                // A cached file that fails to decode is deleted so that the download below can
                // replace it.
                bitmap = ((BitmapDecoder) ImageLoader.this.decoder).decode(file, object, args, index, data);
                if (bitmap != null) {
                    return bitmap;
                }
                ((DiskCache) this.cache).fileFor(name).delete();
            }
            // When the task should stop, no network request is made and null is returned.
            if (!ImageLoader.this.shouldStop(task)) {
                // A suffix of "." plus the thread hash keeps a partial download out of the entry's
                // own path.
                File tmp = new File(file.getPath() + "." + Thread.currentThread().hashCode());
                bitmap = ImageLoader.this.downloadAndDecode(task, string, tmp, object, args, index, data);
                // The entry is committed only when decoding succeeded and moveFile returned 0; in
                // every other case the temp file is deleted.
                if (bitmap != null && FileUtils.moveFile(tmp.getPath(), file.getPath()) == 0) {
                    ((DiskCache) this.cache).commit(name, file);
                } else {
                    tmp.delete();
                }
            }
            return bitmap;
        }
    }

    /**
     * Holds one request's URL, options, callback and argument array, with the transformer in slot
     * 1 and the error drawable in slot 2. The loader shares one instance, and the next request()
     * call overwrites these fields.
     */
    public static final class RequestBuilder {

        public RequestBuilder(ImageLoader loader) {
            this.loader = loader;
        }

        public final ImageLoader loader;
        public Object url;
        public CachedAsyncLoader.LoadCallback callback;
        public Object[] args;
        public int options;

        /**
         * Needs args from request(), and the transformer is built from the given XML resource id.
         */
        public final RequestBuilder setTransformer(int xmlId)
        {
            args[1] = loader.config.createTransformer(xmlId);
            return this;
        }

        public final RequestBuilder setErrorImage(int drawableId)
        {
            Object[] data = args;
            DrawableUtils config = loader.config;
            // Drawables are cached by resource id; the first use loads one from resources and
            // stores it for later requests.
            Object drawable = config.drawableCache.get(drawableId, null);
            if (drawable == null) {
                SparseArray cache = config.drawableCache;
                drawable = config.context.getResources().getDrawable(drawableId);
                cache.append(drawableId, drawable);
            }
            data[2] = drawable;
            return this;
        }

        public final void into(Object obj) {
            Object[] data = args;
            // If setTransformer() was not called, the default transformer is used.
            if (data[1] == null) {
                data[1] = BaseBitmapTransformer.Default.INSTANCE;
            }
            // The args array goes with the task; publish() clears such arrays and releases them to
            // the pool.
            loader.execute(url, obj, options, callback, args);
        }
    }


    public final RequestBuilder requestBuilder = new RequestBuilder(this);

    public final DrawableUtils<URI, Image> config;

    public final Fetcher fetcher;

    public final Decoder<Image> decoder;

    public ImageLoader(DrawableUtils<URI, Image> config, KeyValueCache<URI, Image> cache, Trimmable disk, Decoder<Image> decoder) {
        super(config.executor, FoodsUtils.orEmptyCache(cache), 48);
        this.decoder = decoder;
        this.config = config;
        // Without a disk cache, each download goes to a temporary file that is deleted after
        // decoding.
        this.fetcher = disk != null ? new DiskCacheFetcher(disk) : new TempFileFetcher(config.context);
    }

    public Image loadFromSource(BaseTaskLoader.CancellableTask task, URI source, Object context, Object[] args, int options, byte[] data) {
        String url = source instanceof Uri
                ? String.valueOf(((Uri)source).getScheme()) : source.toString();
        boolean byUrl = "http".regionMatches(true, 0, url, 0, "http".length()) ||
                "https".regionMatches(true, 0, url, 0, "https".length()) ||
                "ftp".regionMatches(true, 0, url, 0, "ftp".length());
        Image bitmap = null;
        if (byUrl) {
            bitmap = (Image) this.fetcher.fetch(task, source.toString(), context, args, options, data);
        }
        else {
            BitmapDecoder dec = (BitmapDecoder)this.decoder;
            bitmap = (Image) dec.decode(source, context, args, options, data);
        }
        return bitmap;
    }

    // Reuses the single builder instance for each request
    public RequestBuilder request(URI url)
    {
        // An empty string URL is stored as null.
        this.requestBuilder.url = url instanceof String && ((String)url).length() == 0 ? null : url;
        RequestBuilder builder = this.requestBuilder;
        // Options are reset to 0 and the callback is set to this loader, so onResult() handles the
        // result unless the caller changes it.
        builder.options = 0;
        builder.callback = this;
        builder.args = config.arrayPool.acquire();
        return this.requestBuilder;
    }

    @Override
    public void onResult(Object req, Object[] args, Object context, Object result, int error) {
        // The target passed to into() must be an ImageView, because it is cast here.
        ImageView image = ((ImageView)context);
        if (result != null) {
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            ImageViewBinder.setImage(image, result);
        }
        else {
            // On failure the placeholder is centred. It is null if setErrorImage() was not called.
            image.setScaleType(ImageView.ScaleType.CENTER);
            // args[2] may be null, which clears the view.
            image.setImageDrawable((Drawable)args[2]);
        }
    }

    public Image downloadAndDecode(BaseTaskLoader.CancellableTask task, String url, File dst, Object result, Object[] args, int options, byte[] data)
    {
        Image bitmap = null;
        try {
            BaseConnection connection = new BaseConnection(url);
            // Connect and read timeouts are both 30 seconds.
            connection.connection.setConnectTimeout(30000);
            connection.connection.setReadTimeout(30000);
            int responseCode = connection.downloadTo(dst.getPath(), task, data);
            // Only HTTP 200 is decoded, and only while the task is still running; any other code
            // gives null.
            if (responseCode == 200 && !this.shouldStop(task)) {
                BitmapDecoder dec = (BitmapDecoder)this.decoder;
                bitmap = (Image) dec.decode(dst, result, args, options, data);
            }
        }
        catch (Exception e) {
            // Any exception is logged and turned into a null result, so callers see it as no
            // image.
            Log.e(this.getClass().getName(),
                  "Couldn't load image data from - " + url + "\n" + e);
        }

        return bitmap;
    }

    @Override
    public Image load(BaseTaskLoader.CancellableTask task, URI source, Object[] args, int options) {
        // Each load borrows a buffer from the pool and releases it in finally, even when loading
        // throws.
        byte[] buffer = this.config.bytePool.acquire();
        try {
            return this.loadFromSource(task, source, this.getTag(task), args, options, buffer);
        }
        finally {
            this.config.bytePool.release(buffer);
        }
    }

    @Override
    public void publish(Object[] data) {
        // Slots are cleared so that pooled arrays do not keep transformers or drawables from
        // earlier requests.
        Arrays.fill(data, null);
        config.arrayPool.release(data);
    }
}
