/*
 * Binds one DownloadItem through a DownloadListAdapter and checks the button labels each status
 * gives, and that a passive card opens the item's video page.
 */
package com.landerex.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadListAdapterTest {
    private final Activity context = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Mutated by a test before each bind; JUnit makes a fresh instance per test.
     */
    private final DownloadItem item = new DownloadItem(context, "Title", "Subtitle", null, "link", "abc", false, false);

    /**
     * Sets the app theme, builds a one-row adapter with no listener, inflates a holder into a
     * throwaway FrameLayout parent, and binds row 0.
     */
    private DownloadListAdapter.DownloadViewHolder bind(boolean passiveMode) {
        context.setTheme(R.style.AppTheme);
        DownloadListAdapter adapter = new DownloadListAdapter(new ArrayList<>(Arrays.asList(item)), context, null, passiveMode);
        DownloadListAdapter.DownloadViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    private static String buttons(DownloadListAdapter.DownloadViewHolder holder) {
        return holder.audioButton.getText() + " " + holder.videoButton.getText() + " " + holder.playButton.getText();
    }

    @Test
    public void statusesAreShownOnTheButtons() {
        // Status 4 shows the progress, 5 shows Wait, and play status 2 shows Stop. Next, status 0
        // with audioEnabled shows Done, -1 shows Error, and play status 1 shows Wait.
        item.audioStatus = 4;
        item.audioProgress = 40;
        item.videoStatus = 5;
        item.playStatus = 2;
        assertEquals("40% Wait Stop", buttons(bind(false)));

        item.audioStatus = 0;
        item.audioEnabled = true;
        item.videoStatus = -1;
        item.playStatus = 1;
        assertEquals("Done Error Wait", buttons(bind(false)));
    }

    @Test
    public void passiveCardOpensTheVideoPage() {
        bind(true).cardRoot.performClick();
        // The URL is built from the video id abc.
        assertEquals("https://www.youtube.com/watch?v=abc",
                shadowOf(context).getNextStartedActivity().getDataString());
    }
}
