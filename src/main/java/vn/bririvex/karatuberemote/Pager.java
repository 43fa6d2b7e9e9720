package vn.bririvex.karatuberemote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds one page per tab: the song list and the queue list.
 */
public class Pager extends FrameLayout {
    public Pager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Positions follow child order. A position out of range hides every page.
     */
    public void showPage(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == position ? View.VISIBLE : View.GONE);
        }
    }
}
