/*
 * Wraps one URLConnection for a single exchange: the constructor opens it, request connects and
 * yields a status code, and fetch, downloadTo and execute each read the response their own way and
 * then disconnect in a finally block. Subclasses override request to send a body before the
 * response is read, while the reading methods stay final. copyResponse and parseJson only read the
 * already connected response and leave disconnecting to their callers.
 */
package app.media;

import android.util.JsonReader;

import com.obrilor.util.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class BaseConnection {

    /**
     * Opened but not yet connected by the constructor, so headers and timeouts can still be set on
     * it before request is called.
     */
    public final URLConnection connection;

    public interface ResponseHandler<Params, Result> {
        Result handle(URLConnection connection, int responseCode, Params[] params) throws IOException;
    }

    public BaseConnection(String url) throws IOException {
        this.connection = new URL(url).openConnection();
    }

    /**
     * The buffer is unused here; it is passed so that overrides can reuse it while sending a body.
     */
    public int request(byte[] buffer) throws IOException {
        this.connection.connect();
        // non-HTTP connections are treated as successful
        if (this.connection instanceof HttpURLConnection) {
            return ((HttpURLConnection) this.connection).getResponseCode();
        }
        return HttpURLConnection.HTTP_OK;
    }

    public final <T> T fetch(Cancellable cancellable) throws IOException {
        try {
            if (request(null) == HttpURLConnection.HTTP_OK) {
                // Only a 200 is parsed; any other code returns null without reading the body.
                return parseJson(cancellable);
            }
            return null;
        } finally {
            disconnect();
        }
    }

    public final int downloadTo(String outPath, Cancellable cancellable, byte[] buffer) throws IOException {
        try {
            int code = request(buffer);
            if (code == HttpURLConnection.HTTP_OK) {
                // A 200 replaces the whole file, because the stream below opens with append set to
                // false.
                FileUtils.mkdirs(outPath, 1);
                OutputStream fout = new FileOutputStream(outPath, false);
                try {
                    copyResponse(fout, cancellable, buffer);
                } finally {
                    fout.close();
                }
            } else if (code == HttpURLConnection.HTTP_PARTIAL) {
                // partial content is appended to the existing file
                FileUtils.mkdirs(outPath, 1);
                OutputStream fout = new FileOutputStream(outPath, true);
                try {
                    copyResponse(fout, cancellable, buffer);
                } finally {
                    fout.close();
                }
            }
            // Codes other than 200 and 206 write nothing, so the caller has to check the returned
            // value.
            return code;
        } finally {
            disconnect();
        }
    }

    public final <Params, Result> Result execute(ResponseHandler<Params, Result> handler, Params... params) throws IOException {
        try {
            // The handler receives the code whatever it is, and it must read from the connection
            // before returning, because disconnect runs right after.
            return handler.handle(this.connection, request(null), params);
        } finally {
            disconnect();
        }
    }

    public final void disconnect() {
        if (this.connection instanceof HttpURLConnection) {
            ((HttpURLConnection) this.connection).disconnect();
        }
    }

    public final void copyResponse(OutputStream output, Cancellable cancellable, byte[] buffer) throws IOException {
        InputStream input = this.connection.getInputStream();
        try {
            FileUtils.copy(input, output, cancellable, buffer);
        } finally {
            input.close();
        }
    }

    public final <T> T parseJson(Cancellable cancellable) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(this.connection.getInputStream()));
        try {
            return JsonUtil.parseValue(reader, cancellable);
        } finally {
            reader.close();
        }
    }
}
