/*
 * Gives an auto-complete field the same clear icon as ClearEditText by calling its static helpers
 * from the same four hooks. The constructor picks and hides the icon, focus and text changes show
 * it only when the field is focused and not empty, and a touch released on it empties the field.
 */
package cc.dorledex.major.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 带清除按钮的联想输入框
 * The clear icon of ClearEditText on an input that offers completions from its adapter.
 */
public class ClearEditTextAutoComplete extends AppCompatAutoCompleteTextView {

    private Drawable clearDrawable;

    public ClearEditTextAutoComplete(Context context) {
        this(context, null);
    }

    public ClearEditTextAutoComplete(Context context, AttributeSet attrs) {
        // Uses the platform auto-complete style, so the field keeps its usual look and dropdown.
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public ClearEditTextAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        clearDrawable = ClearEditText.clearIcon(this);
        ClearEditText.showClear(this, clearDrawable, false);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        ClearEditText.showClear(this, clearDrawable, focused && length() > 0);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // onTextChanged can run during the super constructor, before clearDrawable is set.
        if (clearDrawable != null) {
            ClearEditText.showClear(this, clearDrawable, hasFocus() && text.length() > 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && ClearEditText.tapsClear(this, event)) {
            // As in ClearEditText, super still gets the event after the text is cleared.
            setText("");
        }
        return super.onTouchEvent(event);
    }
}
