/*
 * Drives MainActivity under Robolectric with AsyncTasks run inline and the main looper idled after
 * each step, so every click completes before the next screen print. Each -Dpress word is tried
 * against all four buttons of every row, then against the latest dialog's positive button. A play
 * command the activity starts is fed into a single ServicePlayCustom instance, whose results reach
 * the rows through the looper.
 */
package com.landerex.download;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// Not a test (surefire's default run skips it): starts the app in Robolectric as a user would, with the share of
// the links in -Dlinks (none: a plain launch), presses each row's or the dialog's button that reads each word of
// -Dpress (Audio,Play,Stop), if given, and prints what the screen shows. Its media player plays any source.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * The four row buttons, printed and pressed in this order.
     */
    private static final int[] BUTTONS = {R.id.button_001, R.id.button_002, R.id.button_003, R.id.button_004};

    private MainActivity activity;
    private ServicePlayCustom service;

    @Test
    public void launch() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Every source reports a 180000 ms length with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        String links = System.getProperty("links");
        // MainActivityTest.sendIntent wraps the links in an ACTION_SEND text share; without
        // -Dlinks, a plain ACTION_MAIN launch lists no rows.
        Intent intent = links == null ? new Intent(Intent.ACTION_MAIN) : MainActivityTest.sendIntent(links);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.list);
        print();
        // Without -Dpress, the split gives one empty word, which only matches a button that shows
        // no text.
        for (String press : System.getProperty("press", "").split(",")) {
            for (int row = 0; row < list.getChildCount(); row++) {
                for (int id : BUTTONS) {
                    press(list.getChildAt(row).findViewById(id), press);
                }
            }
            // After the rows, the same word is tried on the positive button of the latest dialog
            // that is still showing.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                press(dialog.getButton(DialogInterface.BUTTON_POSITIVE), press);
            }
        }
    }

    private void press(TextView button, String press) {
        if (button.getText().toString().equals(press)) {
            System.out.println("Pressed " + press);
            button.performClick();
            // The first service start builds the service with start id 1. Later ones go to that
            // same instance with start id 2, because a stop must reach the player that is running.
            Intent command = shadowOf(activity).getNextStartedService();
            if (command != null && service == null) {
                service = Robolectric.buildService(ServicePlayCustom.class, command).create().startCommand(0, 1).get();
            } else if (command != null) {
                service.onStartCommand(command, 0, 2);
            }
            // Idling delivers posted work, such as playReceiver results, before the screen is
            // printed.
            shadowOf(getMainLooper()).idle();
            print();
        }
    }

    private void print() {
        RecyclerView list = activity.findViewById(R.id.list);
        // Measuring and laying out at 1080x4000 makes the RecyclerView create its row views, which
        // getChildCount then counts.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int row = 0; row < list.getChildCount(); row++) {
            View view = list.getChildAt(row);
            StringBuilder line = new StringBuilder("Row " + (row + 1) + ": ");
            line.append(((TextView) view.findViewById(R.id.textView)).getText()).append(" | ")
                    .append(((TextView) view.findViewById(R.id.textView2)).getText()).append(" |");
            for (int id : BUTTONS) {
                line.append(" [").append(((TextView) view.findViewById(id)).getText()).append(']');
            }
            System.out.println(line);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Taking the next started activity removes it, so each opened link or install is printed
        // once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("Opens: " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
    }
}
