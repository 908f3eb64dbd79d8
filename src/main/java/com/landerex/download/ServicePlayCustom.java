/*
 * Runs a bound and started Android Service that plays one item at a time through a MediaPlayer.
 * The item is either a DownloadItem, played from a local audio file, a recorded download path or a
 * stream URL, or a LocalTrack file on disk. onStartCommand reads the intent extras and calls
 * prepareTrack or prepareTrackFile, which tear down the old player and build a fresh one, then
 * sets the new item and its data source and prepares it; the prepared listener starts playback and
 * the progress runnable. Status goes to a ResultReceiver taken from the intent, as numeric codes
 * with a Bundle, and an ongoing notification with id 0 offers a stop action. Each prepare method
 * nulls the other item field, so after a start only one of track and trackFile is set.
 */
package com.landerex.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;

public class ServicePlayCustom extends Service implements OnErrorListener {

    /**
     * Returned from onBind so a bound client can call getService and reach seekToPercent or
     * stopPlayback directly.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Replaced on every prepare call and nulled by stopPlayback and onDestroy, so code that uses
     * it checks for null between a stop and the next start.
     */
    MediaPlayer player;
    /**
     * Set from the receiver extra of a start intent and kept across later intents that omit it;
     * every status message is skipped while it is null.
     */
    ResultReceiver receiver;
    private DownloadItem track;
    private LocalTrack trackFile;
    /**
     * Field initialisers run before onCreate, so the listener already exists when onCreate
     * registers it, and onDestroy unregisters that same instance.
     */
    private final PhoneCallListener phoneListener = new PhoneCallListener();

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            mgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Builds an initial player with no previous item; receiver is still null here, so no
        // status message is sent.
        prepareTrack(null);
    }

    /**
     * Releases the current player. If the previous item was a DownloadItem, it sends 8200 only
     * when a different key replaces it; if it was a LocalTrack, it sends 8270. It then clears
     * trackFile and the notification and installs a new MediaPlayer with listeners. The caller
     * sets track and the data source afterwards, and the listeners read the track field when they
     * fire, so they see the newly assigned item.
     */
    private void prepareTrack(DownloadItem newTrack) {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }

                player.release();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (receiver != null && track != null) {
            // Restarting the same key sends no stop code, and a null newTrack sends none either.
            if (newTrack != null && newTrack.key != track.key) {
                Bundle b = new Bundle();
                b.putInt(Utils.getString(this, R.string.id_string_name), track.key);
                receiver.send(8200, b);
            }
        } else if (receiver != null && trackFile != null) {
            Bundle b = new Bundle();
            b.putString("video_id", trackFile.id);
            receiver.send(8270, b);
        }

        // Cleared after the LocalTrack stop message above, which still needed its id.
        trackFile = null;

        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Removes the previous item's ongoing notification; onStartCommand posts a new one under
        // the same id 0.
        notificationManager.cancel(0);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The service's own onError reports to the receiver and calls stopPlayback.
        player.setOnErrorListener(this);

        player.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaplayer) {

                // isNetwork is true when audioStatus is not 3 and isAudioEnabled is false, which
                // is the case where onStartCommand always plays streamUrl.
                if (receiver != null && track != null) {
                    Bundle b = new Bundle();
                    b.putInt(Utils.getString(ServicePlayCustom.this, R.string.id_string_name), track.key);
                    b.putString("title", track.title);
                    b.putBoolean("isNetwork", track.audioStatus != 3 && track.isAudioEnabled() == false);
                    receiver.send(8201, b);
                }
                player.start();
                // Starts the once-a-second progress loop, which stops rescheduling itself when the
                // player is no longer playing.
                handler.post(progressRunnable);
            }
        });
        player.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (receiver != null && track != null) {
                    Bundle b = new Bundle();
                    b.putInt(Utils.getString(ServicePlayCustom.this, R.string.id_string_name), track.key);
                    receiver.send(8200, b);
                }
                // Clears notification 0 when playback ends; the player stays allocated until the
                // next prepare or stop.
                NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notifManager.cancel(0);
            }
        });
        player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // percent is the buffered share of the source, forwarded with the track key as
                // code 8202.
                if (receiver != null && track != null) {
                    Bundle b = new Bundle();
                    b.putInt(Utils.getString(ServicePlayCustom.this, R.string.id_string_name), track.key);
                    b.putInt("progress", percent);
                    receiver.send(8202, b);
                }
            }
        });
    }

    /**
     * Does the same teardown and rebuild as prepareTrack, but for a LocalTrack. It sends 8270 for
     * the previous LocalTrack only when a different id replaces it, otherwise 8200 for a previous
     * DownloadItem, then nulls track. No buffering listener is installed here.
     */
    private void prepareTrackFile(LocalTrack newFile) {
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }

                player.release();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (receiver != null && trackFile != null) {
            // Ids are compared with equals, so restarting the same id sends nothing.
            if (newFile != null && !newFile.id.equals(trackFile.id)) {
                Bundle b = new Bundle();
                b.putString("video_id", trackFile.id);
                receiver.send(8270, b);
            }
        } else if (receiver != null && track != null) {
            Bundle b = new Bundle();
            b.putInt(Utils.getString(this, R.string.id_string_name), track.key);
            receiver.send(8200, b);
        }

        // Cleared only after the DownloadItem stop message above, which needed track.key.
        track = null;

        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.cancel(0);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnErrorListener(this);

        player.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaplayer) {
                if (receiver != null && trackFile != null) {
                    Bundle b = new Bundle();
                    b.putString("video_id", trackFile.id);
                    b.putString("title", trackFile.title);
                    // Always false because a LocalTrack plays from its filePath.
                    b.putBoolean("isNetwork", false);
                    receiver.send(8271, b);
                }
                player.start();
                handler.post(progressRunnable);
            }
        });
        player.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (receiver != null && trackFile != null) {
                    Bundle b = new Bundle();
                    b.putString("video_id", trackFile.id);
                    receiver.send(8270, b);
                }
                NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notifManager.cancel(0);
            }
        });
    }

    /**
     * Cached by the prepare methods and reassigned in onStartCommand; stopPlayback falls back to a
     * fresh lookup if it is still null.
     */
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;

    private int state = 0;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            // Defaults to asynchronous preparation so a network URL does not block onStartCommand,
            // which runs on the main thread; the local-path branches switch to the synchronous
            // prepare.
            boolean requireAsyncPrepare = true;

            if (intent != null) {

                // A stop intent, such as the one sent from the notification, ends playback and
                // ignores any other extras.
                if (intent.hasExtra("stop")) {
                    stopPlayback();
                    if (receiver != null && track != null) {
                        Bundle b = new Bundle();
                        b.putInt(Utils.getString(this, R.string.id_string_name), track.key);
                        receiver.send(8200, b);
                    }
                } else {

                    if (intent.hasExtra("receiver")) {
                        receiver = intent.getParcelableExtra("receiver");
                    }

                    // prepareTrack runs before track is reassigned so it can compare the outgoing
                    // item's key with the incoming one.
                    if (intent.hasExtra("track")) {
                        prepareTrack(((DownloadItem) intent.getExtras().get("track")));
                        track = (DownloadItem) intent.getExtras().get("track");

                        Intent stopIntent = new Intent(this, ServicePlayCustom.class);
                        stopIntent.putExtra("stop", true);

                        // Tapping the notification delivers the stop extra back to this method
                        // through the service.
                        PendingIntent pIntent = PendingIntent.getService(this, 0, stopIntent, 0);

                        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        notificationBuilder = new NotificationCompat.Builder(getBaseContext());

                        // setOngoing keeps the notification from being swiped away. It is
                        // cancelled by the prepare methods, onCompletion or stopPlayback.
                        notificationBuilder.setContentTitle(track.title).setContentText(Utils.getString(this, R.string.notification_playing)).setContentIntent(pIntent).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true);

                        notificationManager.notify(0, notificationBuilder.build());

                        // Source order: audioStatus 3 with an existing audioFile plays that file.
                        // Otherwise an audio-enabled item plays the database download path if that
                        // file exists, else streamUrl. Any other item streams streamUrl.
                        if (track.audioStatus == 3 && track.audioFile != null && track.audioFile.exists()) {
                            player.setDataSource(track.audioFile.getAbsolutePath());
                            requireAsyncPrepare = false;
                        } else if (track.isAudioEnabled()) {
                            try {
                                DownloadDatabase db = DownloadDatabase.getInstance(this);
                                // An exception from the database lookup, or a null path reaching
                                // new File, falls into the catch below and streams instead.
                                String path = db.getDownloadPath(track.videoId, 0);
                                if (new File(path).exists() == false) {
                                    player.setDataSource(track.streamUrl);
                                    requireAsyncPrepare = true;
                                } else {
                                    player.setDataSource(path);
                                    requireAsyncPrepare = false;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // requireAsyncPrepare is still true here, so the stream is
                                // prepared asynchronously.
                                player.setDataSource(track.streamUrl);
                            }
                        } else {
                            player.setDataSource(track.streamUrl);
                        }

                        // In either path the prepared listener starts playback and the progress
                        // loop.
                        if (requireAsyncPrepare) {
                            player.prepareAsync();
                        } else {
                            player.prepare();
                        }

                    } else if (intent.hasExtra("trackfile")) {
                        prepareTrackFile(((LocalTrack) intent.getExtras().get("trackfile")));
                        // prepareTrackFile runs before trackFile is reassigned so it can compare
                        // the outgoing id with the incoming one.
                        trackFile = (LocalTrack) intent.getExtras().get("trackfile");

                        Intent stopIntent = new Intent(this, ServicePlayCustom.class);
                        stopIntent.putExtra("stop", true);

                        PendingIntent pIntent = PendingIntent.getService(this, 0, stopIntent, 0);

                        String path = trackFile.filePath;
                        // If the file is missing, no data source is set and code 8274 is sent with
                        // the id and title instead; the fresh player from prepareTrackFile stays
                        // idle.
                        if (new File(path).exists()) {
                            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationBuilder = new NotificationCompat.Builder(getBaseContext());

                            notificationBuilder.setContentTitle(trackFile.title).setContentText(Utils.getString(this, R.string.notification_playing)).setContentIntent(pIntent).setSmallIcon(R.mipmap.ic_launcher).setOngoing(true);

                            notificationManager.notify(0, notificationBuilder.build());

                            player.setDataSource(path);
                            player.prepare();
                        } else {
                            if (receiver != null && trackFile != null) {
                                Bundle b = new Bundle();
                                b.putString("video_id", trackFile.id);
                                b.putString("title", trackFile.title);
                                receiver.send(8274, b);
                            }
                        }
                    }
                }
            }
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            // Setup failures go through onError, which sends code 8204 and stops playback.
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }

        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * Releases and nulls the player, reports the stop to the receiver (8200 for a DownloadItem,
     * otherwise 8270 for a LocalTrack) and cancels notification 0. It is called from stop intents,
     * onError and the ringing phone listener. track and trackFile are left set, so a later prepare
     * call still sees the stopped item.
     */
    public void stopPlayback() {
        try {
            if (player != null) {
                try {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                } finally {
                    // The finally block nulls the field even when stop or release throws, so later
                    // code never touches a released player.
                    player = null;
                }
            }

            if (receiver != null && track != null) {
                Bundle b = new Bundle();
                b.putInt(Utils.getString(this, R.string.id_string_name), track.key);
                receiver.send(8200, b);
            } else if (receiver != null && trackFile != null) {
                Bundle b = new Bundle();
                b.putString("video_id", trackFile.id);
                receiver.send(8270, b);
            }

            if (notificationManager != null) {
                notificationManager.cancel(0);
            } else {
                NotificationManager notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notifManager.cancel(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created when the service is constructed on the main thread, so the progress runnable and its
     * receiver sends run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Reposts itself every second while playing and stops once the player pauses, stops or is
     * nulled; each onPrepared starts it again.
     */
    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (receiver != null && track != null && player != null && player.isPlaying()) {
                Bundle b = new Bundle();
                b.putInt(Utils.getString(ServicePlayCustom.this, R.string.id_string_name), track.key);
                // Example: a position of 30000 ms in a 120000 ms duration gives 0.25 * 100 = 25.
                b.putInt("progress", (int) (((float) player.getCurrentPosition() / player.getDuration()) * 100f));
                receiver.send(8203, b);
                handler.postDelayed(progressRunnable, 1000);
            } else if (receiver != null && trackFile != null && player != null && player.isPlaying()) {
                Bundle b = new Bundle();
                b.putString("video_id", trackFile.id);
                b.putInt("progress", (int) (((float) player.getCurrentPosition() / player.getDuration()) * 100f));
                receiver.send(8273, b);
                handler.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Ignored unless the player is playing. Integer division comes first: a duration of 125430 ms
     * gives 1254 per percent, so value 50 seeks to 62700 ms and the remainder is dropped.
     */
    public void seekToPercent(int value) {
        if (player != null && player.isPlaying()) {
            player.seekTo((player.getDuration() / 100) * value);
        }
    }

    public class LocalBinder extends Binder {
        ServicePlayCustom getService() {
            return ServicePlayCustom.this;
        }
    }

    /**
     * Unregisters the phone listener, then releases the player; no status message is sent and the
     * notification is not cancelled here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            } finally {
                player = null;
            }
        }
    }

    /**
     * Code 8204 carries trackFile's id when it is set, otherwise track's videoId. Returning false
     * lets MediaPlayer also call the completion listener for this error.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (receiver != null) {
            Bundle b = new Bundle();
            b.putString("video_id", trackFile != null ? trackFile.id : track.videoId);
            receiver.send(8204, b);
        }
        stopPlayback();
        return false;
    }

    /**
     * Acts only on the ringing state, and playback does not resume when the call ends.
     */
    class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    stopPlayback();
                    break;
                default:
                    break;
            }
        }
    }
}
