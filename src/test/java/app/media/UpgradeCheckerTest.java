/*
 * Tests the upgrade flow against the server's "version" entry. Raising verCode to 10003 makes
 * launch show UpgradeChecker's dialog, and OK downloads the package into the upgrade storage
 * directory and hands it to the installer. The tests change version values either before launch or
 * between the dialog and OK, and that timing decides what the app sees. The @After method puts
 * back the values the other tests rely on.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.obrilor.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import foods.stub.TvBox;
import tv.fun.foods.AppTestBase;
import tv.fun.foods.R;
import tv.fun.foods.ui.SettingActivity;

public class UpgradeCheckerTest extends AppTestBase {

    /**
     * The server and its catalogue are static and shared by every test in the class, so this
     * resets verCode and pkgSize after each test. Tests that run afterwards then see no upgrade,
     * whatever order JUnit picks.
     */
    @After
    public void noUpgrade() throws Exception {
        version().put("verCode", 10002).put("pkgSize", 204800);
    }

    private static JSONObject version() throws Exception {
        return server.cat.getJSONObject("version");
    }

    /**
     * The path the package is downloaded to. The first test writes to it in advance so it can
     * check that the download continues from the file's current length rather than starting over.
     */
    private static File apk() {
        return new File(FileUtils.getStorageDir(RuntimeEnvironment.getApplication(), "._foods_upgrade"), "TVFoods-10003");
    }

    /** Launch finds the upgrade; OK resumes the partial download and hands the package to the installer. */
    @Test
    public void launchOffersUpgradeThenResumesDownloadAndInstalls() throws Exception {
        version().put("verCode", 10003);
        // 1000 bytes of 7 stand as an already downloaded part; after OK the file must be 204800
        // bytes long, the pkgSize value, and still begin with these bytes.
        byte[] kept = new byte[1000];
        Arrays.fill(kept, (byte) 7);
        apk().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk())) {
            out.write(kept);
        }
        TvBox.launch();
        TvBox.waitFor(2000);
        UpgradeChecker.UpgradeDialog dialog = (UpgradeChecker.UpgradeDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(R.string.upgrade_title, "1.0.0.2"), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        TvBox.press("ok");
        TvBox.waitFor(2000);
        byte[] file = Files.readAllBytes(apk().toPath());
        assertEquals(204800, file.length);
        assertArrayEquals(kept, Arrays.copyOf(file, 1000));
        assertFalse(dialog.isShowing());
        // The first intent sent to other apps must be the install request, using a content URI
        // from the app's file provider rather than a plain file path.
        Intent install = TvBox.otherApps.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("tv.fun.foods.fileProvider", uri.getAuthority());
    }

    /** A download whose length differs from pkgSize is deleted and reported, never installed. */
    @Test
    public void wrongSizeDownloadIsDeletedNotInstalled() throws Exception {
        version().put("verCode", 10003);
        TvBox.launch();
        TvBox.waitFor(2000);
        // pkgSize is changed after the dialog is shown but before OK, so the length of the
        // finished download no longer matches it and the size check has to reject the file.
        version().put("pkgSize", 1000);
        TvBox.press("ok");
        TvBox.waitFor(2000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(apk().exists());
        assertTrue(TvBox.otherApps.isEmpty());
    }

    /** With no upgrade, the check from Settings says so. */
    @Test
    public void settingsCheckWithoutUpgradeShowsToast() {
        Activity home = TvBox.launch();
        TvBox.waitFor(2000);
        home.startActivity(new Intent(home, SettingActivity.class));
        TvBox.waitFor(1000);
        // Two downs and OK select the upgrade check in SettingActivity; with verCode back at 10002
        // the only result is the no-upgrade toast.
        TvBox.press("down");
        TvBox.press("down");
        TvBox.press("ok");
        TvBox.waitFor(1000);
        assertEquals(home.getString(R.string.app_no_upgrade), ShadowToast.getTextOfLatestToast());
    }
}
