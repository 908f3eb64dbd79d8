/*
 * Robolectric tests for the app's small helpers: the download records, duration formatting and
 * file lookup of a download item, the AES round trip, the typeface cache, ID3 tagging, the hosts
 * check, and the update, APK and feedback tasks. The async tasks run inline after setUp, so
 * execute() does the background work at once, and idling the main looper then delivers the results
 * to the callbacks. Each callback appends a short string to the shared calls list, and the tests
 * compare that list's toString, so the order of the calls is checked too. Tests that need HTTP
 * start StandInServer on localhost:8642, serving the temporary folder, and tearDown stops it.
 */
package com.landerex.download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared log of callback invocations for one test; every entry is one call, so "[start,
     * failed]" means exactly those two calls in that order.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Stays null in tests that use no HTTP, which is why tearDown checks it before stopping.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // Background work runs synchronously inside execute(), and the results are posted to the
        // main looper, so each execute() is followed by idling that looper.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        // Every server here binds the fixed port 8642, so it has to be stopped at once for the
        // next test to bind the port again.
        if (server != null) server.stop(0);
    }

    @Test
    public void downloadRecordsAreKeptPerVideoAndType() {
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        // The last argument is the download type, so video "a" gets two separate records, one for
        // type 0 and one for type 1.
        db.insertDownload("a", "/x/a.mp3", "A", 0);
        db.insertDownload("a", "/x/a.mp4", "A", 1);
        db.insertDownload("b", "/x/b.mp3", "B", 0);
        assertTrue(db.hasDownload("a", 1));
        assertFalse(db.hasDownload("b", 1));
        assertEquals("/x/a.mp4", db.getDownloadPath("a", 1));
        // listDownloads(0) gives only type-0 records with the newest first, so "b", inserted last,
        // comes before "a"; the LocalTrack's id is the video id.
        LocalTrack newest = db.listDownloads(0).get(0);
        assertEquals("B /x/b.mp3 b", newest.title + " " + newest.filePath + " " + newest.id);

        // Deleting uses both the id and the type, so removing ("a", 0) leaves ("a", 1) in place.
        db.deleteDownload("a", 0);
        assertFalse(db.hasDownload("a", 0));
        assertTrue(db.hasDownload("a", 1));
    }

    @Test
    public void durationIsFormattedAndFilesAreResolvedThroughTheDatabase() throws Exception {
        DownloadItem item = new DownloadItem(context, "T", "S", null, "link", "resolve", false, false);
        // With no duration set the placeholder is shown instead of "00:00".
        assertEquals("--:--", item.formatDuration());
        item.durationMillis = 65000;
        assertEquals("01:05", item.formatDuration());
        // 3665000 ms is 3665 s, which is 1 h 1 min 5 s, so an hour field is added; at 65 s (just
        // above) there are only minutes and seconds.
        item.durationMillis = 3665000;
        assertEquals("01:01:05", item.formatDuration());

        // No record exists yet for id "resolve", so the lookup gives null.
        assertNull(item.resolveFile(context, 0));
        File file = folder.newFile("t.mp3");
        DownloadDatabase.getInstance(context).insertDownload("resolve", file.getPath(), "T", 0);
        // Once a type-0 record points at an existing file, resolveFile returns that file and also
        // stores it in audioFile.
        assertEquals(file, item.resolveFile(context, 0));
        assertEquals(file, item.audioFile);
        assertNull(item.resolveFile(context, 1));
    }

    @Test
    public void aesDecryptsWhatItEncryptsAndRefusesEmptyInput() throws Exception {
        AesCipher aes = new AesCipher();
        // encrypt yields raw bytes and decrypt takes the hex form, so bytesToHex joins the two
        // steps.
        String code = AesCipher.bytesToHex(aes.encrypt("hello world"));
        assertEquals("hello world", new String(aes.decrypt(code), "UTF-8"));
        // An empty plaintext must make encrypt throw rather than return an empty cipher.
        assertThrows(Exception.class, () -> aes.encrypt(""));
    }

    @Test
    public void typefacesComeFromAssetsOnceAndMissingOnesAreNull() {
        Typeface font = TypefaceCache.loadTypeface(context, "fontawesome.ttf");
        assertNotNull(font);
        // A second load returns the same instance, so the typeface is read from the assets only
        // once.
        assertSame(font, TypefaceCache.loadTypeface(context, "fontawesome.ttf"));
        // A missing asset gives null rather than an exception.
        assertNull(TypefaceCache.loadTypeface(context, "missing.ttf"));
    }

    @Test
    public void titleWithoutADashGetsTheUnknownArtistWithCoverArtAndAMissingFileIsRefused() throws Exception {
        // Puts a real PNG in the served folder so the tagger can fetch it as cover art from
        // /cover.png.
        Files.copy(new File("src/main/res/mipmap-mdpi/ic_launcher.png").toPath(), folder.getRoot().toPath().resolve("cover.png"));
        // A latest version of 0 never offers an update; only the file serving is used here.
        server = StandInServer.start(folder.getRoot().toPath(), 0);
        File file = folder.newFile("plain.mp3");
        Files.write(file.toPath(), MainActivityTest.mp3Bytes());
        // The title has no dash, so the tagger can't split an artist from it and falls back to
        // "Unknown artist"; the cover URL points at the local server.
        DownloadItem item = new DownloadItem(context, "Plain title", "S", "http://localhost:8642/cover.png", "link", "plain", false, false);
        TrackTagger tagger = new TrackTagger(item, file, context, true);
        // applyTags runs on its own thread, and join blocks until it ends, so the tag is read only
        // after tagging has finished.
        Thread background = new Thread(tagger::applyTags);
        background.start();
        background.join();
        ID3v2 tag = new Mp3File(file).getId3v2Tag();
        assertEquals("Plain title", tag.getTitle());
        assertEquals("Unknown artist", tag.getArtist());
        assertEquals("image/png", tag.getAlbumImageMimeType());
        // Only cover.png and plain.mp3 remain, so tagging leaves no extra files in the folder.
        assertEquals(2, folder.getRoot().list().length);

        // Building a tagger for a file that doesn't exist throws at construction, before any
        // tagging.
        assertThrows(Exception.class, () -> new TrackTagger(item, new File(folder.getRoot(), "gone.mp3"), context, false));
    }

    @Test
    public void hostsCheckFindsAnAdEntry() throws Exception {
        final File hosts = folder.newFile("hosts");
        final Resources base = context.getResources();
        // HostsChecker gets the path of the hosts file from the string R.string.etc_hosts, so this
        // Resources redirects that one string to the temporary file and passes every other id
        // through.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.etc_hosts ? hosts.getPath() : base.getString(id);
            }
        };
        Context withHosts = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // Only a localhost entry: no ad host is found.
        Files.writeString(hosts.toPath(), "127.0.0.1 localhost\n");
        assertFalse(HostsChecker.hasAdHostEntry(withHosts));
        Files.writeString(hosts.toPath(), "127.0.0.1 localhost\n0.0.0.0 googleads.g.doubleclick.net pagead2.admob.com\n");
        assertTrue(HostsChecker.hasAdHostEntry(withHosts));
    }

    @Test
    public void updateCheckKeepsTheIdAndShowsNoAdAgainWithinADay() throws Exception {
        // The server adds this JSON as the "ad" field of its /info answer unless the query has
        // d=1.
        Files.writeString(folder.newFile("ad.json").toPath(), "{\"id\":3,\"title\":\"T\",\"text\":\"X\",\"url\":\"u\"}");
        // With latest version 0, the "v < latestVersion" test never holds, so onUpdateReceived is
        // never expected.
        server = StandInServer.start(folder.getRoot().toPath(), 0);
        UpdateChecker.UpdateCallback callback = new UpdateChecker.UpdateCallback() {
            public void onAdReceived(int id, String title, String text, String url) {
                calls.add("ad " + id);
            }

            public void onUpdateReceived(String packageName, boolean forced, boolean optional) {
                calls.add("update");
            }

            public void onCheckComplete() {
                calls.add("done");
            }
        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        new UpdateChecker(context, callback).execute();
        shadowOf(getMainLooper()).idle();
        // The id kept from the first check; the second check must leave it unchanged.
        String id = prefs.getString("id", null);
        new UpdateChecker(context, callback).execute();
        shadowOf(getMainLooper()).idle();
        // The ad is reported only by the first check; the second, on the same day, reports only
        // completion.
        assertEquals("[ad 3, done, done]", calls.toString());
        assertNotNull(id);
        assertEquals(id, prefs.getString("id", null));
    }

    /**
     * Progress is logged as "N%" and completion as the file name and its length in bytes.
     */
    private final ApkDownloader.DownloadCallback apkCallback = new ApkDownloader.DownloadCallback() {
        public void onDownloadStart() {
            calls.add("start");
        }

        public void onDownloadProgress(int progress) {
            calls.add(progress + "%");
        }

        public void onDownloadComplete(File apk) {
            calls.add(apk.getName() + " " + apk.length());
        }

        public void onDownloadFailed() {
            calls.add("failed");
        }
    };

    @Test
    public void apkDownloadReportsProgressOrFailure() throws Exception {
        // No server is running yet, so this download starts and then fails.
        new ApkDownloader(context, apkCallback).execute();
        shadowOf(getMainLooper()).idle();
        Files.write(folder.newFile("update.apk").toPath(), new byte[2048]);
        server = StandInServer.start(folder.getRoot().toPath(), 0);
        // The server has the APK now, but with no external files directory there is nowhere to
        // save it, so this run also fails.
        new ApkDownloader(new ContextWrapper(context) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        }, apkCallback).execute();
        shadowOf(getMainLooper()).idle();
        new ApkDownloader(context, apkCallback).execute();
        shadowOf(getMainLooper()).idle();
        // The number of progress entries between start and completion may vary, so only the first
        // five and the last two entries are checked.
        assertEquals("[start, failed, start, failed, start]", calls.subList(0, 5).toString());
        assertEquals("[100%, update.apk 2048]", calls.subList(calls.size() - 2, calls.size()).toString());

        calls.clear();
        // The file server is stopped first so this handler can take port 8642.
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
        server.createContext("/", exchange -> {
            // A length of 0 sends the body chunked, with no Content-Length header.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[2048]);
            exchange.close();
        });
        server.start();
        new ApkDownloader(context, apkCallback).execute();
        shadowOf(getMainLooper()).idle();
        // With the total size unknown, no progress percentages are reported, yet the file still
        // arrives in full at 2048 bytes.
        assertEquals("[start, update.apk 2048]", calls.toString());
    }

    @Test
    public void emptyFeedbackAnswerIsAFailure() throws Exception {
        // For an empty text, the server's /feedback answers 200 with no body.
        server = StandInServer.start(folder.getRoot().toPath(), 0);
        new FeedbackTask(context, new FeedbackTask.FeedbackCallback() {
            public void onSuccess() {
                calls.add("success");
            }

            public void onFailure() {
                calls.add("failure");
            }
        }, "").execute();
        shadowOf(getMainLooper()).idle();
        // An empty answer counts as failure, even with status 200.
        assertEquals("[failure]", calls.toString());
    }
}
