/*
 * Sends a POST body before reading the response, choosing the encoding from the runtime type of
 * body: JSON for maps, lists and arrays, raw bytes for files, byte ranges, strings and streams, or
 * a custom BodyWriter. The inherited fetch, downloadTo and execute all call request, so setting
 * body first turns any of them into a POST. With no body set, the connection is made with the
 * default method instead.
 */
package app.media;

import android.util.JsonWriter;

import com.obrilor.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

public final class HttpPostRequest extends BaseConnection {

    /**
     * Cleared along with bodyArgs after each request, so a second request without a new body is
     * sent without one.
     */
    public Object body;
    /**
     * Read only for byte[] bodies and for BodyWriter.
     */
    public Object[] bodyArgs;

    public interface BodyWriter {
        /**
         * Called after the connection has been set to POST and connected; it writes the body
         * itself through the connection.
         */
        void write(URLConnection connection, Object[] args);
    }

    public HttpPostRequest(String url) throws IOException {
        super(url);
    }

    @Override // app.media.BaseConnection
    public int request(byte[] buffer) throws IOException {
        if ((this.body instanceof DataMap) || (this.body instanceof ObjectList) || (this.body instanceof Collection) || (this.body instanceof Map) || (this.body instanceof Object[])) {
            prepareRequest();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(this.connection.getOutputStream()));
            try {
                JsonUtil.writeValue(writer, this.body);
            } finally {
                writer.close();
            }
        } else if (this.body instanceof File) {
            prepareRequest();
            File file = (File) this.body;
            InputStream fin = new FileInputStream(file);
            try {
                OutputStream output = this.connection.getOutputStream();
                try {
                    FileUtils.copy(fin, output, null, buffer);
                } finally {
                    output.close();
                }
            } finally {
                fin.close();
            }
        } else if (this.body instanceof byte[]) {
            prepareRequest();
            byte[] bytes = (byte[]) this.body;
            // bodyArgs holds the offset and the length of the byte range to send
            int offset = ((Integer) this.bodyArgs[0]).intValue();
            int count = ((Integer) this.bodyArgs[1]).intValue();
            OutputStream output = this.connection.getOutputStream();
            try {
                output.write(bytes, offset, count);
            } finally {
                output.close();
            }
        } else if (this.body instanceof String) {
            // Encoded with the platform default charset.
            byte[] bytes = ((String) this.body).getBytes();
            prepareRequest();
            int length = bytes.length;
            OutputStream output = this.connection.getOutputStream();
            try {
                output.write(bytes, 0, length);
            } finally {
                output.close();
            }
        } else if (this.body instanceof InputStream) {
            prepareRequest();
            InputStream input = (InputStream) this.body;
            OutputStream output = this.connection.getOutputStream();
            try {
                // Only the output is closed here; the body stream is left open.
                FileUtils.copy(input, output, null, buffer);
            } finally {
                output.close();
            }
        } else if (this.body instanceof BodyWriter) {
            prepareRequest();
            BodyWriter writer = (BodyWriter) this.body;
            writer.write(this.connection, this.bodyArgs);
        } else {
            // Here the method is not set to POST and output is not enabled.
            this.connection.connect();
        }
        // Not reached if sending throws, so a failed body stays set.
        this.bodyArgs = null;
        this.body = null;
        // Requires an HTTP URL, since the cast fails otherwise.
        return ((HttpURLConnection) this.connection).getResponseCode();
    }

    public final void prepareRequest() throws IOException {
        ((HttpURLConnection) this.connection).setRequestMethod("POST");
        // The method and output flag must be set before connect, because HttpURLConnection refuses
        // these changes once it is connected.
        this.connection.setDoOutput(true);
        this.connection.connect();
    }
}
