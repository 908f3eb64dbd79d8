/*
 * Writes ID3 tags for a DownloadItem into an MP3 file using mp3agic. The constructor throws if the
 * file does not exist. applyTags moves the file to a temporary name, reads it, drops any ID3v1
 * tag, fills an ID3v2 title and artist and optionally cover art, saves the result under the
 * original path and deletes the temporary copy. On failure the temporary file is renamed back.
 */
package com.landerex.download;

import android.content.Context;
import android.graphics.Bitmap;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.apache.commons.lang3.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class TrackTagger {

    private File file;
    private DownloadItem track;
    private Context context;
    private boolean embedArt;

    public TrackTagger(DownloadItem track, File file, Context con, boolean embedArt) throws Exception {
        this.track = track;
        this.file = file;
        this.context = con;
        this.embedArt = embedArt;
        if (this.file.exists() == false) {
            throw new Exception(Utils.getString(con, R.string.exception_file_doesnt_exists));
        }
    }

    public void applyTags() {
        File f = new File(file.getParent());
        // tmp is the parent path joined with a resource string and the file name, so the resource
        // supplies the separator and any subfolder.
        File tmp = new File(f.getAbsolutePath() + Utils.getString(context, R.string.file_tmp_dir_tagger) + file.getName());
        try {
            // mp3agic reads from tmp and writes a new file to the original path, so the original
            // must first be moved aside; a failed rename skips tagging entirely.
            if (file.exists() && file.renameTo(tmp)) {
                Mp3File audioFile = new Mp3File(tmp);
                if (audioFile.hasId3v1Tag()) {
                    audioFile.removeId3v1Tag();
                }
                ID3v2 tag;
                if (audioFile.hasId3v2Tag()) {
                    tag = audioFile.getId3v2Tag();
                } else {
                    tag = new ID3v24Tag();
                    audioFile.setId3v2Tag(tag);
                }

                // A title is split only when it holds exactly one separator: with separator S, "A"
                // S "B" gives artist A and title B. Zero or several separators keep the whole
                // title and use the unknown-artist value.
                if (StringUtils.countMatches(track.title, Utils.getString(context, R.string.dash_string)) == 1) {
                    String[] t = track.title.split(Utils.getString(context, R.string.dash_string));
                    String artist = t[0];
                    String title = t[1];
                    tag.setTitle(title);
                    tag.setArtist(artist);
                } else {
                    tag.setTitle(track.title);
                    tag.setArtist(Utils.getUnknownArtist());
                }

                // Art failures are caught separately so the tags are still saved without an image.
                if (embedArt) {
                    try {
                        ByteArrayOutputStream d = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 80 has no effect on the output.
                        ImageLoader.getInstance(context).load(track.imageUrl).getBitmap().compress(Bitmap.CompressFormat.PNG, 80, d);
                        tag.setAlbumImage(d.toByteArray(), Utils.getString(context, R.string.tagger_image_png));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                audioFile.save(file.getAbsolutePath());

                tmp.delete();
            }
        } catch (Exception e) {
            // Restores the original name if a step failed while the file was moved aside.
            if (tmp.exists()) {
                tmp.renameTo(file);
            }
            e.printStackTrace();
        }
    }
}
