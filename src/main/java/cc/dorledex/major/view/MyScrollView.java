/*
 * Forwards each scroll change of a ScrollView, with the new and old offsets, to one optional
 * ScrollViewLine.
 */
package cc.dorledex.major.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll position change to its ScrollViewLine.
 */
public class MyScrollView extends ScrollView {

    private ScrollViewLine scrollViewLine;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollViewLine(ScrollViewLine scrollViewLine) {
        this.scrollViewLine = scrollViewLine;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Base handling runs first, so the listener sees the view already at its new offset.
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, the view behaves as a plain ScrollView.
        if (scrollViewLine != null) {
            scrollViewLine.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * Arguments are scrollX and scrollY after and before the change, in pixels.
     */
    public interface ScrollViewLine {
        void onScrollChanged(int x, int y, int oldx, int oldy);
    }
}
