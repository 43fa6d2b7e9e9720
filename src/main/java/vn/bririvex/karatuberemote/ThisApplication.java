package vn.bririvex.karatuberemote;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ThisApplication extends Application {
    /** The one connection to the player, shared by every send helper of MainActivity. */
    public static ConnectionThread connection;
    /** Shown while a thumbnail loads and for a song without one. */
    public static Bitmap placeholderImage;

    @Override
    public void onCreate() {
        super.onCreate();
        // Decoded once at start, before any activity, so every ThumbnailView reuses the same
        // bitmap.
        placeholderImage = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
    }
}
