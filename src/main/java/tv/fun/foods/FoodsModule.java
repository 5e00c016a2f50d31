/*
 * Holds the app's shared services, built once from the application context and stored in the
 * static instance. These are the database, the image loaders, the settings preferences, a P2P
 * manager with its own handler thread, and a shared background thread pool. The constructor also
 * queues a disk cache trim on the pool and sends the P2P worker its first message. ImageModule
 * keeps the image loaders keyed by the id of their XML config resource.
 */
package tv.fun.foods;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.concurrent.TimeUnit;

import app.media.DrawableUtils;
import app.media.FoodsDatabase;
import app.media.ImageLoader;
import app.media.P2pManager;
import app.media.PriorityThreadPool;
import app.media.Trimmable;

/**
 * The app's shared parts, created by FoodsApplication before any activity starts.
 */
public final class FoodsModule {

    public static FoodsModule instance;

    /**
     * The pool is static, so ImageModule's constructor can hand it to the loader before any
     * FoodsModule field is set.
     */
    public static final PriorityThreadPool executor = new PriorityThreadPool(4, 30, TimeUnit.SECONDS,
            "foods-", Process.THREAD_PRIORITY_BACKGROUND);

    public final FoodsDatabase database;
    public final P2pManager p2pManager;
    public final ImageModule imageLoader;
    public final SharedPreferences settings;
    public final String channel = "tv_fun";
    public final boolean lowMemory;
    public final Typeface iconFont;

    public FoodsModule(Context context) {
        // Only the application context is kept, so long-lived fields never hold on to a
        // shorter-lived context.
        context = context.getApplicationContext();
        database = new FoodsDatabase(context);
        imageLoader = new ImageModule(context);
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        lowMemory = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
        iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/iconfont.ttf");
        // getCache() is evaluated here on the calling thread, so imageLoader must already be set;
        // only trim runs on the pool.
        executor.execute(imageLoader.getCache()::trim);

        HandlerThread worker = new HandlerThread("p2p");
        worker.start();
        p2pManager = new P2pManager(context);
        // The manager is its handler's callback, so its messages are handled on the p2p thread.
        // workerHandler must be set before the first message is sent.
        p2pManager.workerHandler = new Handler(worker.getLooper(), p2pManager);
        // Queues a message with what, arg1 and arg2 all 0, which is handled on the p2p thread.
        Message.obtain(p2pManager.workerHandler, 0, 0, 0, null).sendToTarget();
    }

    public String getClarity() {
        // Returns the saved clarity, or the default_video_clarity string resource when none is
        // stored.
        return settings.getString("clarity", imageLoader.context.getString(R.string.default_video_clarity));
    }

    /**
     * Whether the upgrade service serves this channel.
     */
    public boolean isChannelSupported() {
        // channel is a fixed non-empty constant, so this always returns true.
        return !TextUtils.isEmpty(channel);
    }

    /**
     * The image loaders by their R.xml config, and the application context.
     */
    public static final class ImageModule {
        public final Context context;
        public final SparseArray<ImageLoader> loaders = new SparseArray<>();

        public ImageModule(Context context) {
            this.context = context;
            loaders.put(R.xml.default_loader, new DrawableUtils<>(context, executor).createLoader(R.xml.default_loader));
        }

        public ImageLoader.RequestBuilder newRequest(int loaderXml, String url) {
            // Only R.xml.default_loader is registered; any other id gets null from the array, and
            // the request call then throws NullPointerException.
            return loaders.get(loaderXml).request(url);
        }

        public Trimmable getCache() {
            // The default loader's fetcher must be an ImageLoader.DiskCacheFetcher, or this cast
            // throws ClassCastException.
            return ((ImageLoader.DiskCacheFetcher) loaders.get(R.xml.default_loader).fetcher).cache;
        }
    }
}
