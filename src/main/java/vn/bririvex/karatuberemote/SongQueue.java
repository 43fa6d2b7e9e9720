package vn.bririvex.karatuberemote;

/**
 * The songs of the All tab: the player's song list (its favourites), or the search results shown
 * in its place until the filter is reset.
 */
public class SongQueue {
    private static SongQueue instance;
    private Song[] songs = new Song[0];
    /**
     * Both start as the same empty array, so the count is 0 until a list arrives.
     */
    private Song[] shown = songs;

    public static synchronized SongQueue getInstance() {
        if (instance == null) {
            instance = new SongQueue();
        }
        return instance;
    }

    /**
     * Leaves shown alone; the new list appears only after resetFilter.
     */
    public void setSongs(Song[] songs) {
        this.songs = songs;
    }

    public void resetFilter() {
        shown = songs;
    }

    public void addSongs(Song[] results) {
        shown = results;
    }

    public int getCount() {
        return shown.length;
    }

    public Song getSong(int position) {
        return shown[position];
    }

    /**
     * Compares ids against the player's list, even while search results are shown.
     */
    public boolean isFavorite(Song song) {
        for (Song favorite : songs) {
            if (favorite.id.equals(song.id)) {
                return true;
            }
        }
        return false;
    }
}
