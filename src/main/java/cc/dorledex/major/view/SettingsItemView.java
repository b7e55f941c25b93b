/*
 * Builds one row of a settings screen: the constructor copies styled XML attributes into fields,
 * then init inflates the row layout into this LinearLayout and applies those fields to the title,
 * left icon and right arrow. After construction, callers change only the extra views: a numeric
 * badge through setSetingNotify and a right-side text through setRightText and clearRightText.
 * Attribute reading must finish before init, because init uses the fields it fills.
 */
package cc.dorledex.major.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major.R;

/**
 * 自定义设置item自定义控件
 *
 */
public class SettingsItemView extends LinearLayout{

    private final String TAG = SettingsItemView.class.getSimpleName();
    private ImageView mSettingsItemIcon;
    private TextView mSettingsItemMsgTv;
    private Context context;
    private View mRightArrows;
    private String mMsgStr;//设置标题文本
    private int mIconHeight;//icon的高度
    private int mIconWidth;//icon的宽度
    private Drawable mItemBackgroud;//icon的背景
    private int mLineAvisiable = View.INVISIBLE;//item是否显示顶部的分割线
    private int mLineBvisiable = View.INVISIBLE;//item是否显示底部的分割线
    private int mClickViewVisibility = View.INVISIBLE;//右边的提示图片是否显示

    /**
     * Badge text that setSetingNotify fills; it is shown only for a positive count.
     */
    private TextView setingNotify;
    /**
     * Right-side text driven by setRightText and clearRightText.
     */
    private TextView mVipEndTimeTv;

    public SettingsItemView(Context context) {
        this(context, null);
    }

    public SettingsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context= context;

        // Resolves attributes from the XML tag and the given default style attribute against the
        // current theme; no default style resource is passed, hence the 0.
        TypedArray typedArray  =context.getTheme().obtainStyledAttributes(attrs,R.styleable.SettingsItemView,defStyleAttr,0);

        // getIndexCount covers only attributes present in the XML, so any attribute left out keeps
        // the field's initial value; for example, the arrow stays INVISIBLE.
        int count = typedArray.getIndexCount();
        for(int i = 0 ;i < count;i++){
            int attr = typedArray.getIndex(i);
            switch (attr){
                case R.styleable.SettingsItemView_item_msg_str:
                    mMsgStr = typedArray.getString(attr);
                    break;
                case R.styleable.SettingsItemView_item_background:
                    mItemBackgroud = typedArray.getDrawable(attr);
                    break;
                case R.styleable.SettingsItemView_isLineAvisiable:
                    // The int value is mapped through getSystemVisiable, so an XML value of 2
                    // becomes View.GONE.
                    mLineAvisiable = getSystemVisiable(typedArray.getInt(attr, 1));
                    break;
                case R.styleable.SettingsItemView_isLineBvisiable:
                    mLineBvisiable = getSystemVisiable(typedArray.getInt(attr, 1));
                    break;
                case R.styleable.SettingsItemView_item_height:
                    mIconHeight = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.SettingsItemView_item_width:
                    mIconWidth = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.SettingsItemView_ClickViewVisibility:
                    mClickViewVisibility = getSystemVisiable(typedArray.getInt(attr, 1));
                    break;
                default:
                    break;
            }
        }
        // Recycled before init; every value needed later has already been copied into fields.
        typedArray.recycle();
        init();
    }


    private void init(){
        // Inflating with this as root attaches the layout's children directly to this
        // LinearLayout, so the lookups below search inside this view.
        View view  = View.inflate(context, R.layout.layout_settings_item,this);
        mSettingsItemMsgTv = view.findViewById(R.id.settings_item_msg);
        mSettingsItemIcon = view.findViewById(R.id.settings_item_image);
        setingNotify = view.findViewById(R.id.seting_notify);
        mVipEndTimeTv = view.findViewById(R.id.id_item_vip_end_time);
        mRightArrows = view.findViewById(R.id.right_arrows);
        // An empty or missing title leaves whatever text the inflated layout defines.
        if(!TextUtils.isEmpty(mMsgStr)){
            mSettingsItemMsgTv.setText(mMsgStr);
        }
        if (mItemBackgroud != null) {
            mSettingsItemIcon.setBackgroundDrawable(mItemBackgroud);
        } else {
            // Without an icon drawable, the image is removed from layout with GONE and the title
            // gets new wrap_content params whose left margin comes from my_item_icon_margin, so
            // the text is indented without the icon.
            mSettingsItemIcon.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins((int) getResources().getDimension(R.dimen.my_item_icon_margin), 0, 0, 0);
            mSettingsItemMsgTv.setLayoutParams(params);
        }
        mRightArrows.setVisibility(mClickViewVisibility);
    }

    /**
     * Maps the attribute value to View constants: 1 gives INVISIBLE, 2 gives GONE, and any other
     * value, such as 0, gives VISIBLE.
     */
    private int getSystemVisiable(int id) {
        switch (id) {
            case 1:
                return View.INVISIBLE;
            case 2:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    /**
     * 设置未读消息提醒
     * @param num
     */
    public void setSetingNotify(int num){
        if(setingNotify != null){
            // A count of 3 shows the text "3"; zero or a negative count hides the badge with
            // INVISIBLE, which keeps its space in the row.
            if(num > 0){
                setingNotify.setText(String.valueOf(num));
                setingNotify.setVisibility(VISIBLE);
            }else{
                setingNotify.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * 设置右上角提示文本
     *
     * @param text
     */
    public void setRightText(String text) {
        mVipEndTimeTv.setVisibility(VISIBLE);
        mVipEndTimeTv.setText(text);
    }

    /**
     * 清除右上角提示文本
     */
    public void clearRightText() {
        // GONE, unlike the badge's INVISIBLE, releases the text's space in the row, and the old
        // text is emptied as well.
        mVipEndTimeTv.setVisibility(GONE);
        mVipEndTimeTv.setText("");
    }
}
