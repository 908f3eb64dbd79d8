/*
 * Reads the hosts file, whose path comes from a string resource, one line at a time and returns
 * true as soon as a line contains the configured marker string. Any failure to open or read the
 * file is printed and yields false.
 */
package com.landerex.download;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class HostsChecker {

    public static boolean hasAdHostEntry(Context context) {
        boolean exists = false;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(Utils.getString(context, R.string.etc_hosts))))) {
            String line;
            do {
                line = reader.readLine();
                if (line == null) {
                    break;
                } else {
                    // This is a substring match, so the marker counts anywhere in a line,
                    // including commented-out lines.
                    if (line.contains(Utils.getString(context, R.string.admob_str))) {
                        exists = true;
                        break;
                    }
                }
            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }
}
