package vn.bririvex.karatuberemote;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import vn.bririvex.karatuberemote.image.ThumbnailView;

/**
 * A song's dialog: its thumbnail, its title and the buttons of its layout. Each button names
 * onClick in the layout, so its click goes to MainActivity.onClick.
 */
public class ActionDialog extends Dialog {
    private ThumbnailView thumbnail;
    private TextView songTitle;

    public ActionDialog(Context context, int layout) {
        super(context);
        // The title feature has to be requested before setContentView; Android throws if it is
        // requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        thumbnail = findViewById(R.id.imgThumbnail);
        songTitle = findViewById(R.id.lblTitle);
    }

    public void setThumbnail(String url) {
        // The dialog reuses cached thumbnails and shows the placeholder while one loads, so the
        // last song's image never stays in view.
        thumbnail.loadImage(url, true, true);
    }

    public void setSongTitle(String title) {
        songTitle.setText(title);
    }
}
