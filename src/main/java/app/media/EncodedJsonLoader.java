/*
 * Fetches a URL and decodes a response body that is wrapped twice. The body is buffered for HTTP
 * 200 or 206, but only a 200 body is decoded. Decoding runs Base64, then XORs each character with
 * a repeating key, then runs Base64 again, parses the result as JSON and keeps the map only when
 * its retCode is 200.
 */
package app.media;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

public final class EncodedJsonLoader extends FoodsRequestLoader {
    public static final DataLoader.LoadRequest<String, DataMap> INSTANCE = new EncodedJsonLoader();

    @Override
    public DataMap loadResponse(Context context, String key, File file, Cancellable cancellable) throws IOException {
        ByteArrayBuilder outs = new ByteArrayBuilder();
        BaseConnection connection = createRequest(context, key);
        int code;
        try {
            code = connection.request(null);
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                connection.copyResponse(outs, cancellable, null);
            }
        } finally {
            connection.disconnect();
        }
        return code == HttpURLConnection.HTTP_OK ? decodeResponse(outs) : null;
    }

    public static DataMap decodeResponse(ByteArrayBuilder outs) throws IOException {
        String key = "RESPONSE_XOR_KEY";
        String first = new String(Base64.decode(outs.buffer, 0, outs.count, Base64.DEFAULT));
        StringBuilder result = new StringBuilder(first);
        int count = result.length();
        // Each character i is XORed with key character i % 16, because the key string is 16
        // characters long; for example i = 17 uses key index 1.
        for (int i = 0; i < count; i++) {
            char c = (char) (result.charAt(i) ^ key.charAt(i % key.length()));
            result.setCharAt(i, c);
        }
        first = new String(Base64.decode(result.toString(), 0));
        DataMap map = (DataMap) JsonUtil.parse(first, null);
        // A missing retCode defaults to 0, so an otherwise valid payload without it is rejected.
        return JsonUtil.getInt(map, "retCode", 0) == 200 ? map : null;
    }
}
