package vn.bririvex.karatuberemote;

import android.content.Context;

/**
 * A song that is not in the player's list: reserve, reserve first, favourite.
 */
public class LibrarySongDialog extends ActionDialog {
    public LibrarySongDialog(Context context) {
        // This dialog differs from FavoriteSongDialog only in its layout's buttons.
        super(context, R.layout.dialog_library_song);
    }
}
