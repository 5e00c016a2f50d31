/*
 * Loads a JSON response for a URL string, with no cache file. createRequest adds the channel,
 * device model and a fixed version as query parameters and sets timeouts. loadResponse fetches
 * through it and keeps the result only when retCode is 200. One shared instance is exposed.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;

import tv.fun.foods.FoodsModule;

public class FoodsRequestLoader implements DataLoader.LoadRequest<String, DataMap> {

    public static final FoodsRequestLoader instance = new FoodsRequestLoader();

    @Override
    public File getCacheFile(Context ctx, String request) {
        return null;
    }

    @Override
    public DataMap loadResponse(Context ctx, String request, File file, Cancellable signal)
            throws IOException {
        DataMap data = createRequest(ctx, request).fetch(signal);
        // A missing retCode reads as 0, so such responses also yield null.
        return JsonUtil.getInt(data, "retCode", 0) != 200 ? null : data;
    }

    @Override
    public BaseConnection createRequest(Context ctx, String url) throws IOException {
        Uri req = Uri.parse(url).buildUpon()
                .appendQueryParameter("channel", FoodsModule.instance.channel)
                .appendQueryParameter("model", Build.MODEL)
                .appendQueryParameter("version", "1.0.0.2")
                .build();
        BaseConnection request = new BaseConnection(req.toString());
        request.connection.setConnectTimeout(10000); // 10s
        request.connection.setReadTimeout(10000); // 10s
        return request;
    }

}
