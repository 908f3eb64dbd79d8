/*
 * Downloads one APK in the background from a URL held in string resources and writes it under a
 * fixed file name inside MainActivity.getStorageDir. Start, percentage progress and the outcome
 * all go to a DownloadCallback. AsyncTask calls onPreExecute, then doInBackground on a worker
 * thread, then onProgressUpdate and onPostExecute on the UI thread, and each override only
 * forwards to a named helper. The saved file is kept in apkFile so the success path can pass it to
 * the callback.
 */
package com.landerex.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader extends AsyncTask {

    private Context context;
    private DownloadCallback callback;
    /**
     * Set by downloadApk on the worker thread and read in onDownloadResult once the task finishes;
     * it stays null when the storage directory is unavailable.
     */
    private File apkFile;

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadApk(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onDownloadResult((String) result);
    }

    @Override
    protected void onProgressUpdate(Object[] progress) {
        reportProgress((Integer[]) progress);
    }

    public ApkDownloader(Context c, DownloadCallback l) {
        context = c;
        callback = l;
    }

    @Override
    protected void onPreExecute() {
        callback.onDownloadStart();
        super.onPreExecute();
    }

    /**
     * Returns the update_download_ok string on success, and null when the storage directory is
     * null or any IOException is thrown; onDownloadResult reports null as a failure.
     */
    protected String downloadApk(Object... params) {
        String res = null;

        try {
            URL url = new URL(Utils.getString(context, R.string.amdroidapps_apk_url));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(Utils.getString(context, R.string.update_string_get));
            c.setDoOutput(false);
            c.connect();

            File f = MainActivity.getStorageDir(context);
            if (f != null) {
                f.mkdirs();
                apkFile = new File(f, Utils.getString(context, R.string.update_string_filename));
                FileOutputStream fos = new FileOutputStream(apkFile);

                InputStream is = c.getInputStream();
                byte[] buffer = new byte[1024];
                long total = 0;
                int len1 = -1, last = -1;
                // getContentLength gives -1 when the server sends no length; progress then keeps
                // the value of last, so nothing is published.
                int length = c.getContentLength();
                while ((len1 = is.read(buffer)) != -1) {
                    total += len1;
                    // Example: length 50000 and total 10240 gives 10240*100/50000 = 20. total is a
                    // long, so total*100 does not overflow on large files.
                    final int progress = length > 0 ? ((int) ((total * 100) / length)) : last;
                    // Publishes only when the whole-number percentage changes, so a large file
                    // sends at most about a hundred updates instead of one per 1024-byte read.
                    if (last != progress) {
                        last = progress;
                        publishProgress(new Integer[]{progress});
                    }
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                is.close();
                res = Utils.getString(context, R.string.update_download_ok);
            }
        } catch (IOException e) {
            return res;
        }

        return res;
    }

    protected void onDownloadResult(String result) {
        if (result == Utils.getString(context, R.string.update_download_ok)) {
            callback.onDownloadComplete(apkFile);
        } else {
            callback.onDownloadFailed();
        }
    }

    /**
     * Only the first element is used because downloadApk always publishes a one-element array.
     */
    protected void reportProgress(final Integer... p) {
        callback.onDownloadProgress(p[0]);
        super.onProgressUpdate(p);
    }

    public interface DownloadCallback {
        public void onDownloadStart();

        public void onDownloadProgress(int progress);

        public void onDownloadComplete(File apk);

        public void onDownloadFailed();
    }
}
