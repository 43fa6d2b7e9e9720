package vn.bririvex.karatuberemote;

import android.content.Context;

/**
 * A queue entry: play now, move to first, remove.
 */
public class QueueItemDialog extends ActionDialog {
    public QueueItemDialog(Context context) {
        // Its layout's buttons act on the tapped queue row. Their clicks reach
        // MainActivity.onClick.
        super(context, R.layout.dialog_queue_item);
    }
}
