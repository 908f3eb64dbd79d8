package com.landerex.download;

import android.content.Context;
import android.graphics.Bitmap;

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
        File tmp = new File(f.getAbsolutePath() + Utils.getString(context, R.string.file_tmp_dir_tagger) + file.getName());
        try {
            if (file.exists() && file.renameTo(tmp)) {
                com.a.a.u audioFile = new com.a.a.u(tmp);
                if (audioFile.c()) {
                    audioFile.d();
                }
                com.a.a.i tag;
                if (audioFile.e()) {
                    tag = audioFile.f();
                } else {
                    tag = new com.a.a.m();
                    audioFile.a(tag);
                }

                if (org.a.a.a.d.a(track.title, Utils.getString(context, R.string.dash_string)) == 1) {
                    String[] t = track.title.split(Utils.getString(context, R.string.dash_string));
                    String artist = t[1];
                    String title = t[0];
                    tag.b(artist);
                    tag.a(title);
                } else {
                    tag.b(track.title);
                    tag.a(Utils.getUnknownArtist());
                }

                if (embedArt) {
                    try {
                        ByteArrayOutputStream d = new ByteArrayOutputStream();
                        ImageLoader.getInstance(context).load(track.imageUrl).getBitmap().compress(Bitmap.CompressFormat.PNG, 80, d);
                        tag.a(d.toByteArray(), Utils.getString(context, R.string.tagger_image_png));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                audioFile.a(file.getAbsolutePath());

                tmp.delete();
            }
        } catch (Exception e) {
            if (tmp.exists()) {
                tmp.renameTo(file);
            }
            e.printStackTrace();
        }
    }
}
