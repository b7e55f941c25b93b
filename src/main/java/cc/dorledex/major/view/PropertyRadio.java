package cc.dorledex.major.view;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

/**
 * Radio button of SingleSelectProperty that carries the id of the property it stands for.
 */
public class PropertyRadio extends AppCompatRadioButton {

    private long valueA;

    public PropertyRadio(Context context) {
        super(context);
    }

    public PropertyRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValueA(long valueA) {
        this.valueA = valueA;
    }

    public long getValueA() {
        return valueA;
    }
}
