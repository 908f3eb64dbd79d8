/*
 * Runs MainActivity end to end under Robolectric: it shares links in an ACTION_SEND intent, clicks
 * row buttons, dialogs and menu items, and checks rows, files, the download database, started
 * intents and toasts. AsyncTasks run inline and idle() drains the main looper, so each click
 * finishes before the asserts. Tests that use the network first write the files to serve into the
 * temporary folder, then start the server on it; the shared URLs point at localhost:8642.
 */
package com.landerex.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The inline executor makes every AsyncTask, including downloads and update checks, finish
        // inside execute.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        // Stops the server at once, so the next test can bind the same port.
        if (server != null) server.stop(0);
    }

    /**
     * Twenty 417-byte blocks, each starting with the same three bytes and otherwise zero. These
     * 8340 bytes are read by Mp3File once tagged, and the video test expects them back unchanged.
     */
    static byte[] mp3Bytes() {
        byte[] bytes = new byte[417 * 20];
        for (int i = 0; i < bytes.length; i += 417) {
            bytes[i] = (byte) 0xFF;
            bytes[i + 1] = (byte) 0xFB;
            bytes[i + 2] = (byte) 0x90;
        }
        return bytes;
    }

    /**
     * serve(2) in the update test leads to an update dialog, and serve(1) with ad.json leads to an
     * ad dialog; the download and feedback tests use 0.
     */
    private void serve(int latestVersion) throws Exception {
        server = StandInServer.start(folder.getRoot().toPath(), latestVersion);
    }

    /**
     * setup runs onCreate with the share, and idling flushes the work that the started
     * UpdateChecker posts.
     */
    private ActivityController<MainActivity> share(String text) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, sendIntent(text)).setup();
        activity = controller.get();
        idle();
        return controller;
    }

    static Intent sendIntent(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Lays out the list at 480x2000 on each call, so row views exist for the current items.
     */
    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private String text(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Idles after the click, so an inline download's result and any posted updates are on screen.
     */
    private void click(int row, int id) {
        list().getChildAt(row).findViewById(id).performClick();
        idle();
    }

    @Test
    public void shareListsOneRowPerLink() {
        // Only the two links become rows; the first is titled Song from its path, with id abc from
        // its v parameter.
        ActivityController<MainActivity> controller = share("see https://example.org/a/Song.mp3?v=abc and http://example.org/film.mp4");
        assertEquals(2, list().getChildCount());
        assertEquals("Song", text(0, R.id.textView));
        assertEquals("https://example.org/a/Song.mp3?v=abc", text(0, R.id.textView2));
        assertEquals("abc", ((DownloadListAdapter) list().getAdapter()).getItem(0).videoId);
        assertEquals("Audio Video Play Info", text(1, R.id.button_001) + " " + text(1, R.id.button_002) + " "
                + text(1, R.id.button_003) + " " + text(1, R.id.button_004));

        // Without settings_clear, a new share adds one row to make three; with it on, the next
        // share replaces the list with a single row.
        controller.newIntent(sendIntent("https://example.org/more.mp3"));
        assertEquals(3, list().getAdapter().getItemCount());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("settings_clear", true).commit();
        controller.newIntent(sendIntent("https://example.org/other.mp3"));
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void audioDownloadStoresTagsAndRecordsOrShowsError() throws Exception {
        Files.write(folder.newFile("Artist - Title.mp3").toPath(), mp3Bytes());
        serve(0);
        // Artist%20-%20Title.mp3 is decoded to the title Artist - Title, which also becomes the
        // video id since there is no v parameter; missing.mp3 has no file in the folder.
        share("http://localhost:8642/Artist%20-%20Title.mp3 http://localhost:8642/missing.mp3");
        click(0, R.id.button_001);
        click(1, R.id.button_001);

        File file = new File(MainActivity.getStorageDir(activity), "Artist - Title.mp3");
        Mp3File mp3 = new Mp3File(file);
        assertEquals("Artist", mp3.getId3v2Tag().getArtist());
        assertEquals("Title", mp3.getId3v2Tag().getTitle());
        // Recorded under that title as the video id, with type 0 for audio.
        assertEquals(file.getAbsolutePath(), DownloadDatabase.getInstance(activity).getDownloadPath("Artist - Title", 0));
        assertEquals("Done", text(0, R.id.button_001));
        assertEquals("Error", text(1, R.id.button_001));
        // The failed row's status text holds the exception text, here a FileNotFoundException.
        assertTrue(((DownloadListAdapter) list().getAdapter()).getItem(1).statusText.contains("FileNotFound"));
    }

    @Test
    public void videoDownloadKeepsBytesAndRecords() throws Exception {
        // Type 1 gets no tags, so the stored bytes must equal the served ones.
        Files.write(folder.newFile("clip.mp4").toPath(), mp3Bytes());
        serve(0);
        share("http://localhost:8642/clip.mp4");
        click(0, R.id.button_002);

        File file = new File(MainActivity.getStorageDir(activity), "clip.mp4");
        assertArrayEquals(mp3Bytes(), Files.readAllBytes(file.toPath()));
        assertTrue(DownloadDatabase.getInstance(activity).hasDownload("clip", 1));
        assertEquals("Done", text(0, R.id.button_002));
        // The same row's audio button is left untouched.
        assertEquals("Audio", text(0, R.id.button_001));
    }

    @Test
    public void playThenStopDrivesTheRowThroughTheService() {
        // No server is needed: ShadowMediaPlayer gives this URL a 5000 ms length.
        share("http://localhost:8642/song.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8642/song.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        click(0, R.id.button_003);
        // Wait is play status 1, set before the service starts.
        assertEquals("Wait", text(0, R.id.button_003));

        Intent play = shadowOf(activity).getNextStartedService();
        // Starting the service with the recorded intent makes it report back, which turns the
        // button to Stop.
        ServicePlayCustom service = Robolectric.buildService(ServicePlayCustom.class, play).create().startCommand(0, 1).get();
        idle();
        assertEquals("Stop", text(0, R.id.button_003));

        click(0, R.id.button_003);
        // The stop command must reach the same service instance, with start id 2.
        service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, 2);
        idle();
        assertEquals("Play", text(0, R.id.button_003));
    }

    @Test
    public void infoShowsTheItemsDetails() {
        share("https://example.org/tune.mp3");
        click(0, R.id.button_004);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("tune", dialog.getTitle());
        // With no files or status text, the message is only the subtitle (the link) and --:-- for
        // an unknown duration.
        assertEquals("https://example.org/tune.mp3\n--:--", dialog.getMessage().toString());
    }

    @Test
    public void updateIsOfferedAndItsApkDownloadedAndInstalled() throws Exception {
        Files.write(folder.newFile("update.apk").toPath(), new byte[5000]);
        // This 5000-byte update.apk is what the update flow must fetch into the storage folder.
        serve(2);
        share("https://example.org/tune.mp3");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        File apk = new File(MainActivity.getStorageDir(activity), "update.apk");
        assertEquals(5000, apk.length());
        // The install intent points at that file with the package archive type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void adIsShownAndOpensItsUrl() throws Exception {
        Files.writeString(folder.newFile("ad.json").toPath(), "{\"id\":7,\"title\":\"Hello\",\"text\":\"Try it\",\"url\":\"https://example.org/ad\"}");
        // ad.json carries the ad's id, title, text and URL; the dialog's button must open that
        // URL.
        serve(1);
        share("https://example.org/tune.mp3");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try it", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://example.org/ad", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackFromTheMenuIsSent() throws Exception {
        serve(0);
        share("https://example.org/tune.mp3");
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Nice app");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
        // The feedback text arrives with a trailing newline, in feedback.txt in the folder.
        assertEquals("Nice app\n", Files.readString(folder.getRoot().toPath().resolve("feedback.txt")));
    }

    @Test
    public void settingsFromTheMenuShowTheStoredBoxes() {
        share("https://example.org/tune.mp3");
        // Stored before SettingsActivity opens, so its boxes must show the saved values: thumb
        // checked, clear unchecked.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("settings_thumb", true).commit();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        CheckBoxPreference thumb = (CheckBoxPreference) settings.findPreference("settings_thumb");
        CheckBoxPreference clear = (CheckBoxPreference) settings.findPreference("settings_clear");
        assertEquals("Cover art", thumb.getTitle().toString());
        assertEquals("A new share replaces the list instead of adding to it", clear.getSummary().toString());
        assertTrue(thumb.isChecked() && !clear.isChecked());
    }
}
