/*
 * Draws a two-button tab switch. The constructor reads the labels, per-button visibility and a
 * background colour from XML; init inflates the layout, applies labels and visibility, wires one
 * shared click listener and selects tab A. A click restyles the buttons through selectTabA or
 * selectTabB, then reports position 0 or 1 to the optional OnTabClickListener. showTabA and
 * showTabB switch to a single visible tab on a shadowed background.
 */
package cc.dorledex.major.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Logger;

public class TabTwoView extends LinearLayout{

    private final String TAG = TabTwoView.class.getSimpleName();
    private Button textA;
    private Button textB;
    private Context context;
    /**
     * Both tabs start visible unless the XML sets aViable or bViable to false.
     */
    private boolean aVisiable = true;
    private boolean bVisiable = true;
    private String strA;
    private String strB;
    /**
     * Stays 0 when the bgcolor attribute is absent; if the attribute is present but yields no
     * colour, the white colour resource is used.
     */
    private int bgcolor;
    private int selectColor;
    private View rootView;

    public TabTwoView(Context context) {
        this(context, null);
    }

    public TabTwoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabTwoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context= context;

        TypedArray typedArray  =context.getTheme().obtainStyledAttributes(attrs,R.styleable.TabTwoView,defStyleAttr,0);

        // Only attributes set in XML are visited; the other fields keep their initial values.
        int count = typedArray.getIndexCount();
        for(int i = 0 ;i < count;i++){
            int attr = typedArray.getIndex(i);
            switch (attr){
                case R.styleable.TabTwoView_stra:
                    strA = typedArray.getString(attr);
                    break;
                case R.styleable.TabTwoView_strb:
                    strB = typedArray.getString(attr);
                    break;
                case R.styleable.TabTwoView_aViable:
                    aVisiable = typedArray.getBoolean(attr,true);
                    break;
                case R.styleable.TabTwoView_bViable:
                    bVisiable = typedArray.getBoolean(attr,true);
                    break;
                case R.styleable.TabTwoView_bgcolor:
                    bgcolor = typedArray.getColor(attr,context.getResources().getColor(R.color.white));
                    break;
                default:
                    break;
            }
        }
        Logger.logError(TAG,"bgcolor:"+bgcolor);
        // Recycling happens before init, which reads only the copied fields.
        typedArray.recycle();
        init();
    }


    private void init(){
        // Inflated with this as root, so the buttons and the tabtwo_rootview container become
        // children of this view.
        View view  = View.inflate(context, R.layout.layout_two_tab,this);
        textA = view.findViewById(R.id.tab_btn_a);
        textB = view.findViewById(R.id.tab_btn_b);
        rootView = view.findViewById(R.id.tabtwo_rootview);
        if(!TextUtils.isEmpty(strA)){
            textA.setText(strA);
        }
        if(!TextUtils.isEmpty(strB)){
            textB.setText(strB);
        }
        // A hidden tab uses INVISIBLE, so it still occupies its space in the layout.
        if(aVisiable){
            textA.setVisibility(VISIBLE);
        }else{
            textA.setVisibility(INVISIBLE);
        }

        if(bVisiable){
            textB.setVisibility(VISIBLE);
        }else{
            textB.setVisibility(INVISIBLE);
        }
        Logger.logError(TAG,"setbgcolor:"+bgcolor);
        textA.setOnClickListener(btnOnclick);
        textB.setOnClickListener(btnOnclick);
        // Tab A is styled as selected during construction without any callback; the listener field
        // is always null at this point.
        selectTabA();
    }


    private OnTabClickListener onTabClickListener;

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    /**
     * One listener serves both buttons and dispatches by view id; restyling happens before the
     * callback, so a listener sees the new selection already applied.
     */
    private View.OnClickListener btnOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.tab_btn_a:
                    selectTabA();
                    if(onTabClickListener != null){
                        // Position 0 means tab A; tab B reports 1.
                        onTabClickListener.onTabClick(0);
                    }
                    break;
                case R.id.tab_btn_b:
                    selectTabB();
                    if(onTabClickListener != null){
                        onTabClickListener.onTabClick(1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The selected button gets the white shape and title_bg text colour, and the other gets
     * shape_rect with white text. selectTabB is the exact mirror; both methods restyle both
     * buttons, so exactly one looks selected.
     */
    public void selectTabA(){
        textA.setBackgroundResource(R.drawable.shape_rect_white);
        textA.setTextColor(context.getResources().getColor(R.color.title_bg));

        textB.setBackgroundResource(R.drawable.shape_rect);
        textB.setTextColor(Color.WHITE);
        invalidate();
    }


    public void selectTabB(){
        textB.setBackgroundResource(R.drawable.shape_rect_white);
        textB.setTextColor(context.getResources().getColor(R.color.title_bg));

        textA.setBackgroundResource(R.drawable.shape_rect);
        textA.setTextColor(Color.WHITE);
        invalidate();
    }

    /**
     * Single-tab mode: isSelect only chooses A's style, B is made INVISIBLE, and the container's
     * background switches to shape_rect_shadow. Nothing here makes B visible again.
     */
    public void showTabA(boolean isSelect){
        if(isSelect){
            textA.setBackgroundResource(R.drawable.shape_rect_white);
            textA.setTextColor(context.getResources().getColor(R.color.title_bg));
        }else{
            textA.setBackgroundResource(R.drawable.shape_rect);
            textA.setTextColor(Color.WHITE);
        }
        textB.setVisibility(INVISIBLE);
        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_shadow));
        invalidate();
    }
    /**
     * Mirror of showTabA for tab B, hiding A instead.
     */
    public void showTabB(boolean isSelect){
        if(isSelect){
            textB.setBackgroundResource(R.drawable.shape_rect_white);
            textB.setTextColor(context.getResources().getColor(R.color.title_bg));
        }else{
            textB.setBackgroundResource(R.drawable.shape_rect);
            textB.setTextColor(Color.WHITE);
        }
        textA.setVisibility(INVISIBLE);
        rootView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_rect_shadow));
        invalidate();
    }
}
