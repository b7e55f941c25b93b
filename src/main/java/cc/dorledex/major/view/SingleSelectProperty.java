/*
 * Shows one named group of mutually exclusive property options. setData turns each Property into a
 * styled PropertyRadio inside a RadioGroup and takes the title from the first entry. This view
 * listens to the group, records that a choice has been made and forwards the event to an optional
 * OnSingleChecked. The getters then read the checked button's label or property id, returning ""
 * or 0 until a selection has happened.
 */
package cc.dorledex.major.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.IdRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.entity.Property;

import java.util.List;

public class SingleSelectProperty extends LinearLayout implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG = SingleSelectProperty.class.getSimpleName();

    private RadioGroup mRadioGroup;
    private TextView mCategoryNameTv;
    private Context mContext;
    private View mBottomLine;

    public SingleSelectProperty(Context context) {
        this(context, null);
    }

    public SingleSelectProperty(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleSelectProperty(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init();
    }

    private void init() {
        // The layout is inflated into this view; its radio group, title and bottom divider are the
        // views later code in this class touches.
        View mRootView = View.inflate(mContext, R.layout.layout_single_select_property, this);
        mRadioGroup = mRootView.findViewById(R.id.id_property_radio_group);
        mCategoryNameTv = mRootView.findViewById(R.id.id_tv_sigle_select_name);
        mBottomLine = mRootView.findViewById(R.id.id_single_bottom_line);
        // Registering this view as the listener is what sets isSelect, which both getters require.
        mRadioGroup.setOnCheckedChangeListener(this);
    }


    /**
     * 设置属性值
     *
     * @param properties     属性值
     * @param isHideDivision 是否影藏分割线
     */
    public void setData(List<Property> properties, boolean isHideDivision) {
        Logger.logError(TAG, "properties:" + properties);
        // A null or empty list leaves the view unchanged, including the divider.
        if (properties != null && properties.size() > 0) {
            // The title comes from the first entry only; property names of later entries are not
            // read.
            mCategoryNameTv.setText(properties.get(0).getPropertyName());
            // Buttons are appended to whatever the group already holds; nothing is removed first,
            // so a second call adds a second set.
            for (int i = 0; i < properties.size(); i++) {
                Property property = properties.get(i);
                PropertyRadio mRadio = new PropertyRadio(mContext);
                // The property id is stored on the button so getCheckedPropertyId can return it
                // later.
                mRadio.setPropertyId(property.getId());
                mRadio.setText(property.getShowValue());
                mRadio.setBackgroundResource(R.drawable.selector_redio_button_category_bg);
                // A transparent button drawable hides the radio circle, so the selector background
                // and text colour alone show the checked state.
                mRadio.setButtonDrawable(ContextCompat.getDrawable(mContext, android.R.color.transparent));
                // A bare size of 13 is taken in scaled pixels.
                mRadio.setTextSize(13);
                mRadio.setTextColor(ContextCompat.getColorStateList(mContext, R.color.selector_redio_button_category_text));
                mRadio.setPadding(DeviceUtil.dpToPx(mContext, 20),
                        DeviceUtil.dpToPx(mContext, 2),
                        DeviceUtil.dpToPx(mContext, 20),
                        DeviceUtil.dpToPx(mContext, 2));
                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(DeviceUtil.dpToPx(mContext, 7), DeviceUtil.dpToPx(mContext, 4),
                        DeviceUtil.dpToPx(mContext, 7), DeviceUtil.dpToPx(mContext, 4));
                mRadio.setLayoutParams(lp);
                mRadioGroup.addView(mRadio);
            }
            // The divider is only ever hidden here, never shown again, and only when the list was
            // non-empty.
            if (isHideDivision) {
                mBottomLine.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // The flag is set on any change and never reset, so after the first choice the getters
        // stay active.
        isSelect = true;
        if (mCheckedListener != null) {
            mCheckedListener.onChecked();
        }
    }

    public interface OnSingleChecked {
        void onChecked();
    }

    private OnSingleChecked mCheckedListener;

    private boolean isChecked() {
        return isSelect;
    }

    public String getCheckedContent() {
        if (isSelect && mRadioGroup != null) {
            // With nothing checked the group reports -1, the lookup returns null and the method
            // falls through to the empty string.
            RadioButton radioButton = mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());
            if (radioButton != null) return radioButton.getText().toString();
        }
        return "";
    }


    public long getCheckedPropertyId() {
        if (isSelect && mRadioGroup != null) {
            // The found view is typed as PropertyRadio, matching the buttons setData creates; 0 is
            // returned when nothing is selected.
            PropertyRadio radioButton = mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());
            if (radioButton != null) return radioButton.getPropertyId();
        }
        return 0;
    }


    private boolean isSelect;

    public void setCheckedListener(OnSingleChecked checkedListener) {
        this.mCheckedListener = checkedListener;
    }
}
