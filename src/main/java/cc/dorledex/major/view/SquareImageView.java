/*
 * Image view that always measures as a square whose side is the width, logging the size before and
 * after the change.
 */
package cc.dorledex.major.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cc.dorledex.major.common.util.Logger;

public class SquareImageView extends AppCompatImageView {
    private static final String TAG = SquareImageView.class.getSimpleName();
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Squares the view: the height is set to the width the parent class measured.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Logger.logError(TAG,"w:"+getMeasuredWidth()+",h:"+getMeasuredHeight());
        // For a measured width of 300 and height of 200, the final size is 300 by 300; the height
        // spec is not consulted, so the view can come out taller than the parent offered.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        Logger.logError(TAG,"af w:"+getMeasuredWidth()+",h:"+getMeasuredHeight());
    }
}
