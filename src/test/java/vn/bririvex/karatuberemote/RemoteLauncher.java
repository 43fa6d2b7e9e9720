/*
 * Loads the player's settings file into the system properties, brings MainActivity through its
 * launch lifecycle under Robolectric, and keeps the main looper level with wall-clock time until
 * the run length has passed. It then reads the tab names, the rows of whichever song list is
 * visible, the now-playing label and the latest dialog, and prints them to stdout.
 */
package vn.bririvex.karatuberemote;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileReader;
import java.io.Reader;
import java.util.concurrent.TimeUnit;
import java.util.Properties;

/**
 * The remote's host here: starts MainActivity the way Android does, runs the main looper in step
 * with real time for -Dseconds (10 by default), then prints what the screen shows. Its name keeps
 * it out of `mvn test`; run it by name: mvn test -Dtest=RemoteLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLauncher {

    @Test
    public void run() throws Exception {
        Properties settings = new Properties();
        try (Reader reader = new FileReader("stubs/player/player.properties")) {
            settings.load(reader);
        }
        // Values from the file replace any command-line -D property with the same key.
        System.getProperties().putAll(settings);
        // setup() takes the activity through create, start and resume and makes it visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long start = System.currentTimeMillis();
        long ran = 0;
        // The limit is re-read on each pass, so the default of 10 gives 10000 ms.
        while (ran < 1000L * Integer.getInteger("seconds", 10)) {
            Thread.sleep(10);
            long now = System.currentTimeMillis() - start;
            // Only the time since the last pass is idled, for example 12 ms, so delayed posts fire
            // close to their real due time.
            ShadowLooper.idleMainLooper(now - ran, TimeUnit.MILLISECONDS);
            ran = now;
        }

        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        ListView list = activity.findViewById(R.id.lvSongList);
        // If the song list is hidden, the queue list is read instead.
        if (list.getVisibility() != View.VISIBLE) {
            list = activity.findViewById(R.id.lvQueueList);
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each index.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + text(row, R.id.lblTitle) + " | " + text(row, R.id.lblSinger));
        }
        System.out.println("Now playing: " + text(activity.getWindow().getDecorView(), R.id.lblPlayingTitle));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that has already been dismissed, so the code checks
        // isShowing as well as null.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + text(dialog.getWindow().getDecorView(), R.id.alertTitle)
                    + " | " + text(dialog.getWindow().getDecorView(), android.R.id.message));
        } else {
            System.out.println("No dialog");
        }
    }

    private static CharSequence text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing view gives an empty string, so a row or dialog without that id prints blank.
        return view == null ? "" : view.getText();
    }
}
