/*
 * Adds a clear icon at the right end of a text field. It is shown only while the field has focus
 * and holds text, and a touch released on it empties the field. The icon is picked once in the
 * constructor, and the static helpers that read, show and hit-test it are shared with
 * ClearEditTextAutoComplete.
 */
package cc.dorledex.major.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 带清除按钮的输入框
 * While the field has focus and holds text, a clear icon shows at its right end; a tap on the icon
 * empties the field. The icon is the layout's drawableRight, or the system delete icon.
 */
public class ClearEditText extends AppCompatEditText {

    /**
     * Set once in the constructor and never null after it; holds the icon even while it is hidden.
     */
    private Drawable clearDrawable;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Picks the icon first, then hides it until focus and text call for it.
        clearDrawable = clearIcon(this);
        showClear(this, clearDrawable, false);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Shows the icon on gaining focus only if text is present, and hides it on losing focus.
        showClear(this, clearDrawable, focused && length() > 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also called from the super constructor, before the icon is known.
        if (clearDrawable != null) {
            showClear(this, clearDrawable, hasFocus() && text.length() > 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The touch is still passed to super, so focus and cursor handling go on after the field
        // is cleared.
        if (event.getAction() == MotionEvent.ACTION_UP && tapsClear(this, event)) {
            setText("");
        }
        return super.onTouchEvent(event);
    }

    /** The icon at the right end given in the layout, else the system delete icon. */
    static Drawable clearIcon(TextView view) {
        // Index 2 of getCompoundDrawables is the right-side drawable (left, top, right, bottom).
        Drawable drawable = view.getCompoundDrawables()[2];
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(view.getContext(), android.R.drawable.ic_delete);
        }
        // Bounds must be set because setCompoundDrawables draws with the drawable's own bounds.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    static void showClear(TextView view, Drawable clear, boolean visible) {
        Drawable[] drawables = view.getCompoundDrawables();
        // Only the right slot changes; the other three drawables are kept.
        view.setCompoundDrawables(drawables[0], drawables[1], visible ? clear : null, drawables[3]);
    }

    /** True when the touch lands on the shown clear icon (its width plus the right padding). */
    static boolean tapsClear(TextView view, MotionEvent event) {
        Drawable clear = view.getCompoundDrawables()[2];
        // Hit area runs from width minus total right padding to the right edge; for example, width
        // 600 and padding 80 give x from 520 to 600. While the icon is hidden the right drawable
        // is null, so no tap clears.
        return clear != null && event.getX() >= view.getWidth() - view.getTotalPaddingRight()
                && event.getX() <= view.getWidth();
    }
}
