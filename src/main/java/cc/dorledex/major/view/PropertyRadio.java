/*
 * Radio button that stores a long property id beside its checked state, so a selection can be
 * mapped back to a property.
 */
package cc.dorledex.major.view;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

/**
 * Radio button of SingleSelectProperty that carries the id of the property it stands for.
 */
public class PropertyRadio extends AppCompatRadioButton {

    /**
     * Stays 0 until setPropertyId is called.
     */
    private long propertyId;

    public PropertyRadio(Context context) {
        super(context);
    }

    public PropertyRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPropertyId(long propertyId) {
        this.propertyId = propertyId;
    }

    public long getPropertyId() {
        return propertyId;
    }
}
