/*
 * Builds a form body from every map entry except "url" and posts it to that url through one shared
 * OkHttpClient. OkHttp reports back on its own thread, so each outcome is moved to the activity's
 * UI thread. There the progress dialog is removed before the listener runs. The flag comes back
 * unchanged, so one listener can tell its requests apart.
 */
package co.bridalix;

import android.app.Activity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** POSTs the map as a form to its "url"; the answer reaches the listener on the main thread. */
public class OkhttpRequester {
    /**
     * Shared by all requests, so they reuse one connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public OkhttpRequester(final Activity activity, HashMap<String,String> map, final int flag, final AsyncTaskCompleteListener listener) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String,String> e : map.entrySet()) {
            // "url" names the target and is not sent as a field.
            if (!e.getKey().equals("url")) form.add(e.getKey(), e.getValue());
        }
        Request request = new Request.Builder().url(map.get("url")).post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            // Every I/O failure, such as a refused connection when the backend is stopped, reaches
            // the listener as onTimeOut.
            @Override public void onFailure(Call call, IOException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        GueUtils.removeSimpleProgressDialog();
                        listener.onTimeOut();
                    }
                });
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's thread, because that is blocking I/O; every
                // HTTP status, not only 200, goes to onTaskCompleted.
                final String body = response.body().string();
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        GueUtils.removeSimpleProgressDialog();
                        listener.onTaskCompleted(body, flag);
                    }
                });
            }
        });
    }
}
