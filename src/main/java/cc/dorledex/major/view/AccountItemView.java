/*
 * Builds one bindable sign-in platform row from a fixed layout and styled attributes, then lets
 * the owner fill in the bound state and nickname. A tap anywhere on the row goes to the single
 * AcItemClickListener along with the row itself.
 */
package cc.dorledex.major.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major.R;

/**
 * 账号绑定条目
 * One sign-in platform of the account page: its icon and name (attributes ac_item_icon and
 * ac_item_name), the bound nickname and whether it is bound. A tap on the row is reported to the
 * AcItemClickListener with this view, so the listener can tell the rows apart by id.
 */
public class AccountItemView extends LinearLayout implements View.OnClickListener {

    private TextView nickNameView;
    private TextView boundView;
    private AcItemClickListener itemClickListener;

    public AccountItemView(Context context) {
        this(context, null);
    }

    /**
     * attrs is null when the one-argument constructor is used; the styled attributes then hold no
     * values, so the icon and name stay empty.
     */
    public AccountItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Inflates the layout into this view, so its children become this row's children; the four
        // ids below must exist in it.
        View.inflate(context, R.layout.view_account_item, this);
        ImageView iconView = findViewById(R.id.id_iv_ac_item_icon);
        TextView nameView = findViewById(R.id.id_tv_ac_item_name);
        nickNameView = findViewById(R.id.id_tv_ac_item_nick);
        boundView = findViewById(R.id.id_tv_ac_item_bound);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AccountItemView);
        iconView.setImageDrawable(typedArray.getDrawable(R.styleable.AccountItemView_ac_item_icon));
        nameView.setText(typedArray.getString(R.styleable.AccountItemView_ac_item_name));
        // The attribute array is released after reading and must not be used again.
        typedArray.recycle();
        // The whole row is the click target, not only its text.
        setOnClickListener(this);
    }

    public void setItemClickListener(AcItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setBoundInfo(boolean bound) {
        boundView.setText(bound ? R.string.ac_item_bound : R.string.ac_item_unbound);
        // The selected state follows bound, so state-based drawables or colors on this view can
        // style the two cases.
        boundView.setSelected(bound);
    }

    public void setNickName(String nickName) {
        nickNameView.setText(nickName);
        // A null or empty nickname removes the view from the layout (GONE) instead of leaving a
        // blank gap.
        nickNameView.setVisibility(TextUtils.isEmpty(nickName) ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            // Passes the row itself, so one listener can tell several rows apart by their ids.
            itemClickListener.onClickAcItem(this);
        }
    }

    public interface AcItemClickListener {
        void onClickAcItem(View view);
    }
}
