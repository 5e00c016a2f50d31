/*
 * Loads a result over a connection in doInBackground: it asks the subclass for a BaseConnection,
 * keeps it in loader and executes it with this task as the response handler. That handler's handle
 * method then parses JSON through the same loader, so loader is set before handle can run.
 */
package app.media;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public abstract class ConnectionTask<Params, Progress, Result> extends WeakActivityTask<Params, Progress, Result> implements BaseConnection.ResponseHandler<Params, Result> {
    public BaseConnection loader;

    public ConnectionTask(Object ref) {
        super(ref);
    }

    public abstract BaseConnection createLoader(Params... paramsArr) throws IOException;

    @Override
    public Result handle(URLConnection urlConnection, int responseCode, Params... params) throws IOException {
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return this.loader.parseJson(this);
        }
        // Any status other than HTTP 200 yields null here.
        return null;
    }

    @Override
    public Result doInBackground(Params... paramsArr) {
        try {
            this.loader = createLoader(paramsArr);
            return this.loader.execute(this, paramsArr);
        } catch (Exception e) {
            // Failures from createLoader or from execute are logged with their stack trace and
            // turn into a null result.
            Log.e(getClass().getName(), Log.getStackTraceString(e));
            return null;
        }
    }
}
