/*
 * Keeps a record of downloaded files in one SQLite table, dls, with video id, title, file path,
 * insert time and an integer type. Callers reach it through the getInstance singleton, and every
 * method works on that shared instance's database handles. Path lookup, listing and deletion all
 * filter on type, and all but listing also filter on video id, so audio and video records for one
 * video are kept apart.
 */
package com.landerex.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DownloadDatabase extends SQLiteOpenHelper {
    /**
     * Created lazily in getInstance and reused for the rest of the process.
     */
    private static DownloadDatabase instance = null;

    private DownloadDatabase(Context context) {
        super(context, "mydb", null, 4);
    }

    public static DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            // Holds the application context rather than the caller's, so a passed-in activity is
            // not retained by the singleton.
            instance = new DownloadDatabase(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table dls (id integer primary key autoincrement, vd text not null, ttl text not null, path text not null,dt integer not null, ty integer not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it, so every stored download record is
        // lost.
        db.execSQL("DROP TABLE IF EXISTS dls");
        onCreate(db);
    }

    public long insertDownload(String videoId, String downloadPath, String title, int type) {
        ContentValues downloadValues = new ContentValues();
        downloadValues.put("vd", videoId);
        downloadValues.put("path", downloadPath);
        downloadValues.put("ttl", title);
        downloadValues.put("ty", type);
        // dt is the insert time in epoch milliseconds.
        downloadValues.put("dt", System.currentTimeMillis());

        // Returns the new row id, or -1 if SQLite rejects the insert.
        return instance.getWritableDatabase().insert("dls", null, downloadValues);
    }

    public boolean hasDownload(String videoId, final int type) {
        Cursor value = instance.getReadableDatabase().rawQuery("select id from dls where vd=? and ty=?",
                new String[]{videoId, String.valueOf(type)});
        boolean result = value.getCount() > 0;

        value.close();
        return result;
    }

    public String getDownloadPath(String videoId, final int type) {
        // If several rows match, the loop keeps overwriting result, so the last row returned wins.
        // No match leaves null.
        String result = null;

        Cursor cursor = instance.getReadableDatabase().query("dls", new String[]{"path"}, "vd=? and ty=?", new String[]{videoId, String.valueOf(type)}, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result = cursor.getString(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public ArrayList<LocalTrack> listDownloads(final int type) {
        ArrayList<LocalTrack> results = new ArrayList<>();

        Cursor values = instance.getReadableDatabase().query("dls", new String[]{"ttl", "path", "vd"},
                "ty=?", new String[]{String.valueOf(type)}, null, null, "id desc");

        try {
            if (values != null && values.moveToFirst()) {
                do {
                    try {
                        // A row that fails to become a LocalTrack is logged and skipped, and the
                        // loop goes on with the next row.
                        results.add(new LocalTrack(values.getString(0), values.getString(1), values.getString(2)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (values.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (values != null && !values.isClosed()) {
                values.close();
            }
        }

        return results;
    }

    public boolean deleteDownload(String videoId, final int type) {
        // Returns true whenever delete completes, even if no row matched. Only an exception gives
        // false.
        try {
            instance.getWritableDatabase().delete("dls", "vd=? and ty=?", new String[]{videoId, String.valueOf(type)});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
