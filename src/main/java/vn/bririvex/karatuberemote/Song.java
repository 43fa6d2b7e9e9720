package vn.bririvex.karatuberemote;

/**
 * One song of the player's. toString() is the record the player reads and writes: id, title,
 * singer and thumbnail URL joined by a tab.
 */
public class Song {
    public String id;
    public String title;
    public String singer;
    public String thumbnail;

    public Song(String id, String title, String singer, String thumbnail) {
        this.id = id;
        this.title = title;
        this.singer = singer;
        this.thumbnail = thumbnail;
    }

    @Override
    public String toString() {
        // No field may hold a tab, because the reader splits on every tab. A null field is written
        // as "null".
        return id + '\t' + title + '\t' + singer + '\t' + thumbnail;
    }
}
