/*
 * Drives ServicePlayCustom through onStartCommand intents that carry either a "track" DownloadItem
 * or a "trackfile" LocalTrack, along with a ResultReceiver. Each status code the service reports
 * is logged as "code id" in results, so the tests check the exact sequence of reports.
 * ShadowMediaPlayer is given media info for a temporary mp3 lasting 10 s, so the service's player
 * can prepare and play it. Idling the main looper runs the work the player posts, such as prepare
 * and seek completion.
 */
package com.landerex.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicePlayCustomTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> results = new ArrayList<>();
    /**
     * With a null handler, onReceiveResult runs directly inside send, so results is already filled
     * when onStartCommand returns.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            // A report carries its id either under "id" or under "video_id"; the error report 8204
            // shows the video id "vid", the others show the key 42.
            results.add(resultCode + " " + data.get(data.containsKey("id") ? "id" : "video_id"));
        }
    };
    private ServicePlayCustom service;
    private File file;

    @Before
    public void setUp() throws Exception {
        file = folder.newFile("song.mp3");
        // MediaInfo(10000, 0) means a 10 s duration with no preparation delay, so prepare
        // completes on the next looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // create() runs only onCreate; every start is done by calling onStartCommand directly.
        service = Robolectric.buildService(ServicePlayCustom.class).create().get();
    }

    private void start(String name, java.io.Serializable extra) {
        service.onStartCommand(new Intent().putExtra(name, extra).putExtra("receiver", receiver), 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private DownloadItem downloadedTrack() {
        // Key 42 is what most reports carry; the type-0 record points at the temporary file, which
        // the service resolves through the database.
        DownloadItem item = new DownloadItem(service, "Song", "link", null, "link", "vid", true, false);
        item.key = 42;
        DownloadDatabase.getInstance(service).insertDownload("vid", file.getAbsolutePath(), "Song", 0);
        return item;
    }

    @Test
    public void trackPlaysItsDownloadedFileAndStops() {
        start("track", downloadedTrack());
        // 8201 and then 8203 for key 42, with playback running and a notification titled "Song"
        // under notification id 0.
        assertEquals("[8201 42, 8203 42]", results.toString());
        assertTrue(service.player.isPlaying());
        assertEquals("Song", shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0).extras.getString("android.title"));

        // This stop intent carries no receiver, yet two 8200 reports reach the receiver passed in
        // the first start.
        service.onStartCommand(new Intent().putExtra("stop", true), 0, 2);
        assertEquals("[8201 42, 8203 42, 8200 42, 8200 42]", results.toString());
    }

    @Test
    public void trackFileReportsAMissingFileOrPlaysAndSeeks() {
        start("trackfile", new LocalTrack("Gone", folder.getRoot() + "/gone.mp3", "v1"));
        start("trackfile", new LocalTrack("Song", file.getAbsolutePath(), "v2"));
        // The missing file yields 8274 and then 8270 for v1; the existing one yields 8271 and then
        // 8273 for v2.
        assertEquals("[8274 v1, 8270 v1, 8271 v2, 8273 v2]", results.toString());

        ((ServicePlayCustom.LocalBinder) service.onBind(new Intent())).getService().seekToPercent(50);
        shadowOf(getMainLooper()).idle();
        // 50% of the 10000 ms duration is 5000 ms.
        assertEquals(5000, service.player.getCurrentPosition());
    }

    @Test
    public void incomingCallStopsPlayback() {
        start("track", downloadedTrack());
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call releases the player, leaving the field null, and sends a single 8200
        // report.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        assertEquals(null, service.player);
        assertEquals("[8201 42, 8203 42, 8200 42]", results.toString());
    }

    @Test
    public void playerErrorIsReported() {
        start("track", downloadedTrack());
        // Error what=1, extra=0 gives 8204 with the video id, followed by two 8200 reports.
        shadowOf(service.player).invokeErrorListener(1, 0);
        assertEquals("[8201 42, 8203 42, 8204 vid, 8200 42, 8200 42]", results.toString());
    }
}
