/*
 * Downloads one URL with OkHttp into a named file in the cache directory on a background thread,
 * reporting byte progress and the saved path to a listener. The constructor deletes any existing
 * file at that target. doInBackground streams the body to disk, publishing bytes-so-far and
 * total-length pairs that onProgressUpdate forwards. onPostExecute passes the absolute path, or
 * null on failure, to the listener unless the task was cancelled.
 */
package net.zalsarix.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The String result is the saved file's absolute path, or null when the download failed or was
 * cancelled.
 */
public class UpdateDownloader extends AsyncTask<Void, Long, String> {
    private static final String TAG = "UpdateDownloader";
    private final String url;
    private final File mediaFile;
    private final OnUpdateDownloaderChange listener;

    public interface OnUpdateDownloaderChange {
        void onPostExecute(String result);
        /**
         * values[0] is bytes written so far and values[1] the declared content length, which is -1
         * when the server sends none.
         */
        void onProgressUpdate(Long[] values);
    }

    public UpdateDownloader(String url, String target, OnUpdateDownloaderChange listener) {
        Log.v(TAG, "construct, source: " + url + ", target: " + target);
        this.url = url;
        this.mediaFile = new File(AppBase.getAppContext().getCacheDir(), target);
        this.listener = listener;

        // Removes a file left at the same target by an earlier run before this download begins.
        if (mediaFile != null && mediaFile.isFile()) {
            try {
                mediaFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.v(TAG, "doInBackground");
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(this.url)
                .get()
                .build();
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            // Only 200 and 201 count as success; any other code closes the response and yields
            // null.
            if (response.code() == 200 || response.code() == 201) {
                InputStream is = null;
                OutputStream output = null;
                try {
                    byte[] buffer = new byte[4096];
                    is = response.body().byteStream();
                    long total = 0;
                    long lengthOfFile = response.body().contentLength();
                    output = new FileOutputStream(mediaFile);
                    // Sending total 0 first lets the listener learn the expected size before any
                    // bytes arrive.
                    publishProgress(new Long[]{total, lengthOfFile});
                    int count;
                    while ((count = is.read(buffer)) != -1 ) {
                        output.write(buffer, 0, count);
                        total += count;
                        publishProgress(new Long[]{total, lengthOfFile});
                        // Cancellation is checked after each chunk of up to 4096 bytes, so a
                        // cancelled run stops within one read and keeps the partial file.
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    output.flush();
                    output.close();
                    try {
                        // Passing false for ownerOnly makes the file readable by everyone, not
                        // only the app; a failure here is only logged.
                        mediaFile.setReadable(true, false);
                    } catch (Exception e) {
                        Log.e(TAG, "doInBackground, setReadableException: " + e.getMessage());
                    }
                    // a length of -1 is an answer that gives none (chunked)
                    if (total == lengthOfFile || lengthOfFile == -1) {
                        // With a content length of 10000 and a stream that ends after 8192 bytes,
                        // the totals differ, so the code falls through to return null.
                        return mediaFile.getAbsolutePath();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground, download IOException: " + e.getMessage());
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                }
            } else {
                Log.e(TAG, "doInBackground, response code != 200 (201)");
                response.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "doInBackground, request IOException: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if (this.listener != null) {
            this.listener.onProgressUpdate(values);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.v(TAG, "onPostExecute: " + result + ", is canceled: " + isCancelled());
        // Skips the listener after cancellation, so a cancelled download never delivers a result.
        if (!isCancelled() && this.listener != null) {
            this.listener.onPostExecute(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.v(TAG, "onCancelled");
    }
}
