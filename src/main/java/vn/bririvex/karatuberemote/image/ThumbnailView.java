package vn.bririvex.karatuberemote.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import vn.bririvex.karatuberemote.StringUtils;
import vn.bririvex.karatuberemote.ThisApplication;

/**
 * An image loaded from a URL off the main thread. List rows are reused, so a downloaded image is
 * set only while the view still waits for its URL.
 */
public class ThumbnailView extends ImageView {
    /**
     * Shared by every view and written from download threads, so each use holds its lock.
     */
    private static final Map<String, Bitmap> cache = new HashMap<>();
    private String url;

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param useCache        keeps the decoded image in memory and reuses it for the same URL
     * @param showPlaceholder shows the placeholder while the image loads instead of the last one
     */
    public void loadImage(final String url, final boolean useCache, boolean showPlaceholder) {
        // Set first, so a download still running for an earlier URL finds a mismatch and drops its
        // image.
        this.url = url;
        synchronized (cache) {
            if (useCache && cache.containsKey(url)) {
                setImageBitmap(cache.get(url));
                return;
            }
        }
        // An empty URL always shows the placeholder, whatever showPlaceholder says.
        if (showPlaceholder || StringUtils.isEmpty(url)) {
            setImageBitmap(ThisApplication.placeholderImage);
        }
        if (StringUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream input = new URL(url).openStream()) {
                    final Bitmap image = BitmapFactory.decodeStream(input);
                    // A body that does not decode leaves the view as it was.
                    if (image == null) {
                        return;
                    }
                    if (useCache) {
                        synchronized (cache) {
                            cache.put(url, image);
                        }
                    }
                    // setImageBitmap has to run on the main thread, not on this download thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(ThumbnailView.this.url)) {
                                setImageBitmap(image);
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
            }
        }).start();
    }
}
