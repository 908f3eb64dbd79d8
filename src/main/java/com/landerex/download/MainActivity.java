/*
 * Lists the links shared to the app and lets the user download each as audio or video, play it
 * through ServicePlayCustom, or see its details. Each row is a DownloadItem in a
 * DownloadListAdapter, which the activity updates by the item's key. MediaDownload moves a row's
 * download status through Wait, progress, and Done or Error, and playReceiver turns the service's
 * results into play status. On creation it also starts UpdateChecker, whose callbacks can show an
 * update or ad dialog and lead to ApkDownloader and an install prompt; the menu opens settings or
 * sends feedback through FeedbackTask.
 */
package com.landerex.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements DownloadListAdapter.ItemActionListener,
        UpdateChecker.UpdateCallback, ApkDownloader.DownloadCallback, FeedbackTask.FeedbackCallback {

    private DownloadListAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Created by onDownloadStart; the other ApkDownloader callbacks use it, so they rely on that
     * call coming first.
     */
    private ProgressDialog progressDialog;

    /**
     * The Handler is created on the main thread during field initialisation, so results arrive on
     * the main thread, where the adapter may be touched. The row key is read from the bundle under
     * the id_string_name resource string. 8201 sets play status 2 (shown as Stop), and 8200 resets
     * it to 0. 8204 instead finds the row by the bundle's video_id and resets that row, doing
     * nothing if no row matches.
     */
    private final ResultReceiver playReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            int key = data.getInt(Utils.getString(MainActivity.this, R.string.id_string_name));
            if (resultCode == 8201) {
                adapter.setPlayStatus(key, 2);
            } else if (resultCode == 8200) {
                adapter.setPlayStatus(key, 0);
            } else if (resultCode == 8204) {
                DownloadItem item = adapter.findByVideoId(data.getString("video_id"));
                if (item != null) {
                    adapter.setPlayStatus(item.key, 0);
                }
            }
        }
    };

    /**
     * The app-specific external Downloads folder; media downloads and the update APK both land
     * here.
     */
    public static File getStorageDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adapter = new DownloadListAdapter(sharedItems(getIntent()), this, this, false);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        new UpdateChecker(this, this).execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With the settings_clear preference on, a new share replaces the list; otherwise its rows
        // are appended.
        if (prefs.getBoolean(Utils.getString(this, R.string.settings_clear_key), false)) {
            adapter.setItems(sharedItems(intent));
        } else {
            adapter.addItems(sharedItems(intent));
        }
    }

    private ArrayList<DownloadItem> sharedItems(Intent intent) {
        ArrayList<DownloadItem> items = new ArrayList<>();
        String text = Intent.ACTION_SEND.equals(intent.getAction()) ? intent.getStringExtra(Intent.EXTRA_TEXT) : null;
        if (text == null) {
            return items;
        }
        DownloadDatabase db = DownloadDatabase.getInstance(this);
        for (String link : text.split("\\s+")) {
            if (link.matches("https?://.+")) {
                Uri uri = Uri.parse(link);
                String name = uri.getLastPathSegment();
                String title = name == null ? uri.getHost() : name.replaceFirst("\\.[^.]*$", "");
                String videoId = uri.getQueryParameter("v");
                if (videoId == null) {
                    videoId = title;
                }
                // The database flags say whether audio (type 0) and video (type 1) were already
                // downloaded under this video id.
                DownloadItem item = new DownloadItem(this, title, link, null, link, videoId,
                        db.hasDownload(videoId, 0), db.hasDownload(videoId, 1));
                item.streamUrl = link;
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void onAudioClick(DownloadItem item) {
        download(item, 0, item.audioStatus);
    }

    @Override
    public void onVideoClick(DownloadItem item) {
        download(item, 1, item.videoStatus);
    }

    /**
     * Starts only when the status is 0 or below and resolveFile finds no file for this type. Below
     * 0 covers -1, the error state, so a failed download can be retried. Statuses 5 (Wait), 4 (in
     * progress) and 3 (Done) are skipped, so a row is not fetched twice.
     */
    private void download(DownloadItem item, int type, int status) {
        if (status <= 0 && item.resolveFile(this, type) == null) {
            new MediaDownload(item, type).execute();
        }
    }

    @Override
    public void onPlayClick(DownloadItem item) {
        Intent intent = new Intent(this, ServicePlayCustom.class);
        // A stopped row (play status 0) is set to 1, shown as Wait, and the service gets the item
        // plus playReceiver to report back; any other status sends a stop command instead.
        if (item.playStatus == 0) {
            adapter.setPlayStatus(item.key, 1);
            startService(intent.putExtra("track", item).putExtra("receiver", playReceiver));
        } else {
            startService(intent.putExtra("stop", true));
        }
    }

    @Override
    public void onInfoClick(DownloadItem item) {
        // The message is the subtitle, the duration, then each file path and the status text that
        // isn't null; for a fresh row this is just the link and --:--.
        StringBuilder info = new StringBuilder(item.subtitle).append('\n').append(item.formatDuration());
        for (String line : new String[]{item.getFilePath(this, 0), item.getFilePath(this, 1), item.statusText}) {
            if (line != null) {
                info.append('\n').append(line);
            }
        }
        new AlertDialog.Builder(this).setTitle(item.title).setMessage(info).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Downloads item.sourceUrl into the storage folder as title.mp3 for type 0, or title.mp4
     * otherwise. doInBackground returns null on success or the exception's text on failure.
     * onPostExecute turns that into status 3 (Done) or -1 (Error), plus the status text.
     */
    private class MediaDownload extends AsyncTask<Void, Integer, String> {
        private final DownloadItem item;
        private final int type;

        MediaDownload(DownloadItem item, int type) {
            this.item = item;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            adapter.setDownloadStatus(item.key, 5, type);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                File file = new File(getStorageDir(MainActivity.this), item.title + (type == 0 ? ".mp3" : ".mp4"));
                file.getParentFile().mkdirs();
                URLConnection connection = new URL(item.sourceUrl).openConnection();
                int length = connection.getContentLength();
                InputStream in = connection.getInputStream();
                FileOutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Progress is published only when the server sent a length; an unknown length
                    // (-1) leaves the row at Wait. total is a long, so total * 100 can't overflow;
                    // after 4170 of 8340 bytes, this gives 50.
                    if (length > 0) {
                        publishProgress((int) (total * 100 / length));
                    }
                }
                out.close();
                in.close();
                // Recorded only after both streams close, so a download that throws leaves no
                // database entry. Only audio gets tagged, and the settings_thumb preference is
                // passed to the tagger.
                DownloadDatabase.getInstance(MainActivity.this).insertDownload(item.videoId, file.getAbsolutePath(), item.title, type);
                item.setFile(file, type);
                if (type == 0) {
                    new TrackTagger(item, file, MainActivity.this,
                            prefs.getBoolean(Utils.getString(MainActivity.this, R.string.settings_thumb_key), false)).applyTags();
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return e.toString();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            adapter.setDownloadStatus(item.key, 4, type);
            adapter.setProgress(item.key, progress[0], type);
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null) {
                adapter.setStatusText(item.key, error);
            }
            adapter.setDownloadStatus(item.key, error == null ? 3 : -1, type);
        }
    }

    @Override
    public void onUpdateReceived(String packageName, boolean forced, boolean optional) {
        // A forced update can't be dismissed with back; accepting it starts ApkDownloader, whose
        // callbacks follow below.
        new AlertDialog.Builder(this).setTitle(R.string.update_title).setMessage(R.string.update_message).setCancelable(!forced)
                .setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ApkDownloader(MainActivity.this, MainActivity.this).execute();
                    }
                }).show();
    }

    @Override
    public void onAdReceived(int id, String title, String text, final String url) {
        // The ad dialog is skipped when HostsChecker reports an ad host entry; its button opens
        // the ad URL.
        if (!HostsChecker.hasAdHostEntry(this)) {
            new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                    .setPositiveButton(R.string.ad_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }).show();
        }
    }

    @Override
    public void onCheckComplete() {
    }

    @Override
    public void onDownloadStart() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.update_title);
        // Called before show, so the dialog opens with a message already set.
        onDownloadProgress(0);
        progressDialog.show();
    }

    @Override
    public void onDownloadProgress(int progress) {
        progressDialog.setMessage(String.format(Utils.getString(this, R.string.downloading), progress));
    }

    @Override
    public void onDownloadComplete(File apk) {
        progressDialog.dismiss();
        // Opens the downloaded file with the package archive type so the system installer can
        // offer it; NEW_TASK is added to the intent.
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onDownloadFailed() {
        progressDialog.dismiss();
        Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (menuItem.getItemId() == R.id.action_feedback) {
            // Final so the click listener can read the text as typed when Send is pressed.
            final EditText text = new EditText(this);
            new AlertDialog.Builder(this).setTitle(R.string.menu_feedback).setView(text)
                    .setPositiveButton(R.string.feedback_send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new FeedbackTask(MainActivity.this, MainActivity.this, text.getText().toString()).execute();
                        }
                    }).show();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSuccess() {
        Toast.makeText(this, R.string.feedback_sent, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure() {
        Toast.makeText(this, R.string.feedback_failed, Toast.LENGTH_LONG).show();
    }
}
