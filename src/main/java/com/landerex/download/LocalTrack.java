/*
 * Holds a track's title, file path and id as public fields; being Serializable, it can travel
 * whole in intents.
 */
package com.landerex.download;

import java.io.Serializable;

public class LocalTrack implements Serializable {
    public String title;
    public String filePath;
    public String id;

    public LocalTrack(String title, String filePath, String id) {
        this.title = title;
        this.filePath = filePath;
        this.id = id;
    }
}
