package vn.bririvex.karatuberemote;

import android.content.Context;

/**
 * A song in the player's list: reserve, reserve first, unfavourite.
 */
public class FavoriteSongDialog extends ActionDialog {
    public FavoriteSongDialog(Context context) {
        // This dialog differs from the library one only in its layout's buttons.
        super(context, R.layout.dialog_favorite_song);
    }
}
