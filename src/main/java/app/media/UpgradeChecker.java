/*
 * Asks a server whether a newer build is offered and, if so, downloads and installs it through a
 * dialog. check starts an UpgradeChecker that posts the current version and channel as JSON. Its
 * result either opens an UpgradeDialog or hands the upgrade directory to FileUtils.deleteFiles.
 * The dialog's OK button starts a DownloadTask that fetches the package into a file, resuming from
 * the file's current length with a Range request and reporting byte progress back to the dialog.
 * Once the file length matches the advertised size, the dialog launches the package installer.
 */
package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.JsonWriter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilor.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLConnection;

import tv.fun.foods.FoodsModule;
import tv.fun.foods.R;

public final class UpgradeChecker extends ConnectionTask implements Runnable {
    /**
     * Set by check and cleared only by run, so at most one check is in flight across the whole
     * process.
     */
    public static boolean upgrading;
    public final boolean showFailure;

    public UpgradeChecker(Activity activity, boolean showFailure) {
        super(activity);
        this.showFailure = showFailure;
    }

    public static void check(Activity activity, boolean showFailure) {
        // Unsupported channels never contact the server, and they only show the no-upgrade message
        // when asked to.
        if (FoodsModule.instance.isChannelSupported()) {
            if (!upgrading) {
                upgrading = true;
                new UpgradeChecker(activity, showFailure).executeOnExecutor(FoodsModule.executor, null);
            }
        } else if (showFailure) {
            Toast.makeText(activity, R.string.app_no_upgrade, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPostExecute(Object o) {
        DataMap response = (DataMap) o;
        // Clearing the in-flight flag is delayed by 500 ms, so a check requested right after a
        // result is ignored.
        MainThreadHandler.instance.postDelayed(this, 500L);
        Activity activity = getActivity();
        if (activity != null) {
            File dir = FileUtils.getStorageDir(activity, "._foods_upgrade");
            // A missing retCode counts as 0 and so as failure, as does any code other than 200.
            if (JsonUtil.getInt(response, "retCode", 0) == 200) {
                DataMap info = JsonUtil.getObject(response, "result");
                if (info != null) {
                    new UpgradeDialog(activity, dir, info).show();
                }
            } else {
                if (this.showFailure) {
                    Toast.makeText(activity, R.string.app_no_upgrade, Toast.LENGTH_LONG).show();
                }
                FileUtils.deleteFiles(dir.getPath(), false);
            }
        }
    }

    // Allows a new check once the delay posted after the previous result has passed
    @Override
    public void run() {
        upgrading = false;
    }

    @Override
    public BaseConnection createLoader(Object[] os) throws IOException {
        StringWriter stringWriter = new StringWriter();
        // The request body is a single JSON object with the built-in version code, the package
        // name and the module's channel.
        new JsonWriter(stringWriter).beginObject().name("verCode").value(10002L).name("pkgName").value("tv.fun.foods").name("channel").value(FoodsModule.instance.channel).endObject();
        HttpPostRequest httpPostRequest = new HttpPostRequest("http://ota.example/ottauth-service/app/outgoing/update/index");
        httpPostRequest.body = stringWriter.toString();
        httpPostRequest.connection.setConnectTimeout(60000);
        httpPostRequest.connection.setReadTimeout(60000);
        httpPostRequest.connection.setRequestProperty("Content-Type", "application/json");
        return httpPostRequest;
    }

    /**
     * Its params are, in order: the package URL, the target file path and the byte offset already
     * on disk.
     */
    public static final class DownloadTask extends ConnectionTask<Object, Integer, Object> {
        public DownloadTask(UpgradeDialog dialog) {
            super(dialog);
        }

        @Override
        public Object handle(URLConnection connection, int code, Object[] params) throws IOException {
            if (code != 200) {
                // 206: the server resumed from the requested offset, so append
                if (code == 206) {
                    download(connection, (String) params[1], true);
                }
            } else {
                // A full answer starts the file over, so the progress drops back by the old offset
                publishProgress(new Integer[]{-(Integer) params[2]});
                download(connection, (String) params[1], false);
            }
            // Any other status writes nothing, so onPostExecute sees a size mismatch and reports
            // failure.
            return null;
        }

        public final UpgradeDialog getDialog() {
            UpgradeDialog dialog = (UpgradeDialog) ref.get();
            // Returns null once the dialog is gone or no longer showing, so late results are
            // dropped instead of touching a closed window.
            return dialog == null || !dialog.isShowing() ? null : dialog;
        }

        @Override
        public void onPostExecute(Object o) {
            UpgradeDialog dialog = getDialog();
            if (dialog != null) {
                // Success is judged only by the file length matching pkgSize. A short or overlong
                // file is deleted, and downloadTask is cleared so OK can start again.
                if ((int) dialog.apkFile.length() == dialog.totalSize) {
                    dialog.install();
                } else {
                    Toast.makeText(dialog.getContext(), R.string.app_download_failed, Toast.LENGTH_LONG).show();
                    dialog.apkFile.delete();
                    dialog.downloadTask = null;
                }
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            UpgradeDialog dialog = getDialog();
            if (dialog != null) {
                int delta = values[0];
                // Values are byte deltas that the bar accumulates. For example, 1024 bytes of a
                // 4096-byte total shows 25 percent, and the +0.5 rounds 49.95 up to 50.
                int progress = dialog.progressBar.getProgress() + delta;
                dialog.progressBar.setProgress(progress);
                dialog.progressText.setText(dialog.getContext().getResources()
                        .getString(R.string.upgrade_progress_text, Integer.valueOf((int) (progress * 100.0F / dialog.totalSize + 0.5F))));
            }
        }

        @Override
        public BaseConnection createLoader(Object[] params) throws IOException {
            BaseConnection loader = new BaseConnection((String) params[0]);
            loader.connection.setConnectTimeout(60000);
            loader.connection.setReadTimeout(60000);
            int offset = (Integer) params[2];
            // Requests everything from the offset on. For example, offset 4096 sends bytes=4096-,
            // and offset 0 asks for the whole file.
            loader.connection.setRequestProperty("Range", "bytes=" + offset + "-");
            return loader;
        }

        public final void download(URLConnection connection, String path, boolean append) throws IOException {
            byte[] buffer = ByteBufferPool.BYTE_POOL.acquire();
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                FileUtils.mkdirs(path, 1);
                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(path, append);
                while (true) {
                    int read = inputStream.read(buffer, 0, buffer.length);
                    // Stops at end of stream or once cancelled. After a cancel the partial file
                    // stays on disk, so the next attempt resumes from its length.
                    if (read <= 0 || isCancelled()) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    // Each chunk's size is published, so the bar advances by the bytes actually
                    // written.
                    publishProgress(new Integer[]{read});
                }
            } finally {
                FileUtils.close(inputStream);
                FileUtils.close(outputStream);
                // The buffer returns to the pool only after both streams are closed, even when
                // reading or writing throws.
                ByteBufferPool.BYTE_POOL.release(buffer);
            }
        }
    }

    public static final class UpgradeDialog extends Dialog implements View.OnClickListener {
        public TextView progressText;
        public ProgressBar progressBar;
        public DownloadTask downloadTask;
        public final DataMap info;
        /**
         * Expected package size in bytes, taken from pkgSize and defaulting to 1 when missing.
         */
        public final int totalSize;
        public final File apkFile;

        public UpgradeDialog(Context context, File dir, DataMap info) {
            super(context, R.style.UpgradeDialogTheme);
            this.info = info;
            totalSize = JsonUtil.asInt(info.entries.get("pkgSize"), 1);
            // The file name carries the offered verCode, so a partial download is resumed only for
            // the same version.
            apkFile = new File(dir, LogHelper.newBuilder("TVFoods-").append(JsonUtil.asInt(info.entries.get("verCode"), 0)).toString());
        }

        public final void install() {
            Context context = getContext();
            try {
                File file = this.apkFile;
                Intent intent = new Intent("android.intent.action.VIEW");
                Uri uri;
                // Before Android N a file URI is passed. From N on, a FileProvider content URI
                // with a read grant is used, because file URIs may not be exposed to other apps
                // there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(file);
                } else {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(context, "tv.fun.foods.fileProvider", file);
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception ex) {
                // On any failure the file is deleted, so the next OK click downloads it again.
                Toast.makeText(context, R.string.app_upgrade_failed, Toast.LENGTH_LONG).show();
                this.apkFile.delete();
            }
            // Calls the base dismiss, not the override, so no cancel is sent to downloadTask.
            super.dismiss();
        }

        @Override
        public void dismiss() {
            super.dismiss();
            AsyncTask task = this.downloadTask;
            if (task != null) {
                // cancel(false) does not interrupt the thread; the read loop in download sees
                // isCancelled and stops after the current chunk.
                task.cancel(false);
            }
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id != R.id.cancel) {
                if (id == R.id.ok) {
                    // A complete file installs at once. Otherwise a click while downloadTask is
                    // set is ignored, so only one download runs per dialog.
                    if ((int) apkFile.length() == totalSize) {
                        install();
                    } else if (downloadTask == null) {
                        // Bytes already on disk become both the resume offset and the starting
                        // progress. For example, 2048 of 8192 starts the bar at 25 percent.
                        int downloaded = (int) apkFile.length();
                        progressBar.setMax(totalSize);
                        progressBar.setProgress(downloaded);
                        progressBar.setVisibility(View.VISIBLE);
                        progressText.setText(getContext().getResources()
                                .getString(R.string.upgrade_progress_text,
                                Integer.valueOf((int) (downloaded * 100.0F / totalSize + 0.5F))));
                        progressText.setVisibility(View.VISIBLE);
                        downloadTask = new DownloadTask(this);
                        // The argument order must match what DownloadTask reads: URL, path,
                        // offset.
                        downloadTask.executeOnExecutor(FoodsModule.executor, JsonUtil.asText(info.entries.get("apkUrl"), ""), apkFile.getPath(), downloaded);
                    }
                }
            } else {
                dismiss();
            }
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            setContentView(R.layout.upgrade_dialog);
            Resources resources = getContext().getResources();
            // Width is a fixed dimension and height wraps the content.
            getWindow().setLayout(resources.getDimensionPixelOffset(R.dimen.dimen_792), ViewGroup.LayoutParams.WRAP_CONTENT);
            findViewById(R.id.ok).setOnClickListener(this);
            findViewById(R.id.cancel).setOnClickListener(this);
            // progressBar and progressText are only assigned here, so onClick and the progress
            // callbacks rely on the dialog having been created.
            progressBar = (ProgressBar) findViewById(R.id.upgrade_progress);
            progressText = (TextView) findViewById(R.id.upgrade_progress_text);
            ((TextView) findViewById(R.id.description)).setText(JsonUtil.asText(info.entries.get("updateLog"), "").trim());
            ((TextView) findViewById(R.id.title))
                    .setText(resources.getString(R.string.upgrade_title, JsonUtil.asText(info.entries.get("verName"), "")));
        }
    }
}
