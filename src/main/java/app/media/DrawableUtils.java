/*
 * Shared image-loading context holding the Context, the executor and pools of three-slot arrays,
 * byte buffers and BitmapFactory.Options. It also turns R.xml config ids into objects.
 * createLoader reads the root tag's attributes into a fresh ImageLoader on every call. getConfig
 * reflectively builds the class named by the root tag once and caches it by id. The static helpers
 * read slots of a request array: slot 1 holds the transformer and slot 2 the placeholder.
 */
package app.media;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.util.concurrent.Executor;

/**
 * The image loaders' configuration. Each R.xml config names a class by its root tag and gives its
 * attributes: a loader (attributes diskCache, maxFiles, memoryBytes), a transformer or a binder.
 */
public class DrawableUtils<URI, Image> {

    public final Executor executor;
    public final Context context;
    public final SparseArray<Object> drawableCache = new SparseArray<>();
    /**
     * Built configs keyed by xml id; they are only read and written inside the synchronized
     * getConfig.
     */
    public final SparseArray<Object> configs = new SparseArray<>();
    /**
     * Three-element arrays matching the slots that extractRequest and getDrawable read, shared
     * across threads through SynchronizedPool.
     */
    public final Pool<Object[]> arrayPool = new SynchronizedPool<>(new ObjectPool<>(() -> new Object[3], 16));
    public final Pool<byte[]> bytePool = ByteBufferPool.BYTE_POOL;
    /**
     * Options objects for decoding; this same pool goes to each GifDecoder that createLoader
     * builds.
     */
    public final Pool<BitmapFactory.Options> optionsPool = new SynchronizedPool<>(new ObjectPool<>(BitmapFactory.Options::new, 4));

    public DrawableUtils(Context context, Executor executor) {
        this.context = context;
        this.executor = executor;
    }

    public ImageLoader<URI, Image> createLoader(int xmlId) {
        XmlResourceParser parser = openConfig(xmlId);
        try {
            // memoryBytes and maxFiles must be present integers: a missing attribute is null,
            // parseInt then throws NumberFormatException, and finally still closes the parser.
            return new ImageLoader(this,
                    new BitmapLruCache(Integer.parseInt(parser.getAttributeValue(null, "memoryBytes"))),
                    new CacheTrimmer(context, parser.getAttributeValue(null, "diskCache"), Integer.parseInt(parser.getAttributeValue(null, "maxFiles"))),
                    new GifDecoder(context, optionsPool, null));
        } finally {
            parser.close();
        }
    }

    public BaseBitmapTransformer createTransformer(int xmlId) {
        return (BaseBitmapTransformer) getConfig(xmlId);
    }

    /**
     * Inflates the object an R.xml config describes once, through the class's (Context,
     * AttributeSet) constructor.
     */
    public synchronized Object getConfig(int xmlId) {
        Object config = configs.get(xmlId);
        if (config == null) {
            XmlResourceParser parser = openConfig(xmlId);
            try {
                config = FoodsUtils.newInstanceByName(parser.getName(),
                        new Class<?>[]{Context.class, AttributeSet.class}, context, Xml.asAttributeSet(parser));
            } catch (ReflectiveOperationException e) {
                // Any reflective failure, including a missing class, a missing constructor or a
                // constructor that throws, surfaces as IllegalArgumentException carrying the tag
                // name.
                throw new IllegalArgumentException(parser.getName(), e);
            } finally {
                parser.close();
            }
            // Cached only after construction succeeds, so a failing config is tried again on the
            // next call.
            configs.put(xmlId, config);
        }
        return config;
    }

    private XmlResourceParser openConfig(int xmlId) {
        XmlResourceParser parser = context.getResources().getXml(xmlId);
        try {
            // Advances past the prolog so that getName and getAttributeValue refer to the root
            // element; on success the caller owns the parser and must close it.
            while (parser.next() != XmlPullParser.START_TAG) {
            }
        } catch (Exception e) {
            // Closed here because the caller never receives the parser when parsing fails.
            parser.close();
            throw new IllegalArgumentException("Bad config " + xmlId, e);
        }
        return parser;
    }

    public static BaseBitmapTransformer extractRequest(Object[] args) {
        return (BaseBitmapTransformer) args[1];
    }

    /**
     * The placeholder that setErrorImage stored for the request.
     */
    public static Drawable getDrawable(Object[] args) {
        return (Drawable) args[2];
    }
}
