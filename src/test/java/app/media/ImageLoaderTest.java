/*
 * Loads one image from the test server into an ImageView and checks both the decoded bitmap in the
 * view and the file left in the disk cache.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public class ImageLoaderTest extends AppTestBase {

    /** A downloaded image is decoded into its view and kept in the disk cache under the SHA-1 of its URL. */
    @Test
    public void imageIsDecodedAndCachedUnderTheSha1OfItsUrl() throws Exception {
        TvBox.launch();
        String url = "http://media.example/img/cached.png";
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        FoodsModule.instance.imageLoader.newRequest(R.xml.default_loader, url).setErrorImage(R.drawable.ic_placeholder).into(view);
        // Waits so the background download and decode can finish before the view is read.
        TvBox.waitFor(2000);
        assertEquals(160, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // The hex SHA-1 is padded to 40 digits. The file lies in a subdirectory named by the first
        // hex digit, so a hash starting "3f" goes to "3/3f...".
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))));
        File cacheDir = ((CacheTrimmer) FoodsModule.instance.imageLoader.getCache()).cacheDir;
        assertTrue(new File(cacheDir, sha1.charAt(0) + "/" + sha1).isFile());
    }
}
