/*
 * Holds one list entry's metadata together with its mutable download and playback state, which
 * DownloadListAdapter reads when binding and updates by key or videoId. Type 0 means audio, and
 * any other type means video. resolveFile first prefers the cached File field for a type, then
 * asks DownloadDatabase for a stored path and caches that file through setFile when it exists.
 */
package com.landerex.download;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DownloadItem implements Serializable {
    public String title;
    public String subtitle;
    public String imageUrl;
    public String streamUrl = null;

    public String sourceUrl;
    public String videoId;

    public int priority = 0;
    public int audioProgress = 0;
    public int videoProgress = 0;
    public int attempts = 0;
    public int audioStatus = 0;
    public int videoStatus = 0;
    public int playStatus = 0;
    public String statusText = null;

    public File audioFile;
    public File videoFile;

    public boolean audioEnabled;
    public boolean videoEnabled;

    /**
     * -1 means unknown, and formatDuration shows it as "--:--".
     */
    public long durationMillis = -1;

    public String notes = "";
    public String sortKey = "";

    /**
     * Random identifier that the adapter stores in view tags and uses to find this item again. It
     * is not checked for uniqueness.
     */
    public int key = (int) (Math.random() * Integer.MAX_VALUE);

    public DownloadItem(Context context, String title, String subtitle, String imageUrl, String sourceUrl, String videoId, boolean audioEnabled, boolean videoEnabled) {
        this.title = title;
        this.subtitle = subtitle;
        this.imageUrl = imageUrl;
        this.sourceUrl = sourceUrl;
        this.videoId = videoId;
        this.audioEnabled = audioEnabled;
        this.videoEnabled = videoEnabled;
    }

    public String formatDuration() {
        if (durationMillis == -1) {
            return "--:--";
        } else {
            boolean isHourMode = durationMillis >= 3600000l;
            // Sets a calendar to midnight, then puts the total seconds into SECOND and lets the
            // lenient calendar roll them into minutes and hours. For example, 3725000 ms is 3725
            // s, which is at least an hour, so it prints "01:02:05". 125000 ms prints "02:05".
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, (int) (durationMillis / 1000l));
            return new SimpleDateFormat(isHourMode ? "HH:mm:ss" : "mm:ss", Locale.US).format(c.getTime());
        }
    }

    public String getFilePath(Context context, int type) {
        File f = resolveFile(context, type);
        return f != null ? f.getAbsolutePath() : null;
    }

    public File resolveFile(Context context, final int type) {
        try {
            if (type == 0 && audioFile != null && audioFile.exists()) {
                return audioFile;
            } else if (type == 1 && videoFile != null && videoFile.exists()) {
                return videoFile;
            } else {
                // Falls back to the database. When no path is stored, result is null, new
                // File(null) throws, and the catch turns that into a null return.
                String result = DownloadDatabase.getInstance(context).getDownloadPath(videoId, type);
                File f = new File(result);
                if (f.exists()) {
                    // Caches the found file so the next call for this type skips the database.
                    setFile(f, type);
                    return f;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setFile(File file, int type) {
        // Any type other than 0 is stored as the video file.
        if (type == 0) {
            this.audioFile = file;
        } else {
            this.videoFile = file;
        }
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }
}
