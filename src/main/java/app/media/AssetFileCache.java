/*
 * Copies a bundled asset into the app's private files directory the first time it is requested and
 * then parses that copy as JSON. getCacheFile builds the target path from the cache folder prefix
 * and assetPath, so the key is not used and every key maps to one file. An existing file is
 * returned as is. loadResponse reads whatever getCacheFile returned and keeps the parsed map only
 * when it reports retCode 200.
 */
package app.media;

import android.content.Context;

import com.obrilor.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetFileCache extends FoodsRequestLoader {

    public final String assetPath;

    public AssetFileCache(String path) {
        assetPath = path;
    }

    @Override
    public File getCacheFile(Context context, String key) {
        File file = new File(context.getFilesDir(), LogHelper.newBuilder("._foods_cache/").append(assetPath).toString());
        if (!file.exists()) {
            InputStream stream = null;
            OutputStream dest = null;
            try {
                String urlName = "android.asset://" + assetPath;
                String filePath = file.getPath();
                FileUtils.mkdirs(filePath, 1);
                // The output stream is opened before the asset is read, so the outer finally must
                // close dest even when opening or copying the asset fails.
                dest = new FileOutputStream(filePath);
                try {
                    stream = FoodsUtils.openInputStream(context, urlName);
                    FileUtils.copy(stream, dest, null, null);
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
            } catch (IOException e) {
                // copying is best effort; a partial copy is dropped, so the next load copies again
                file.delete();
            } finally {
                try {
                    if (dest != null) {
                        dest.close();
                    }
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        return file;
    }

    @Override
    public DataMap loadResponse(Context context, String key, File file, Cancellable cancellable) throws IOException {
        DataMap data = JsonUtil.parseStream(context, file, cancellable);
        // A missing retCode reads as 0, so a document without it also yields null.
        return JsonUtil.getInt(data, "retCode", 0) == 200 ? data : null;
    }
}
