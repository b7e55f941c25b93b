/*
 * Shows the goods and detail tabs at the top of the goods page. Its alpha follows a 0–255 value
 * from the scrolling title bar. A tap both marks the tab and calls the listener, while
 * setSelectedTab only changes colors and underline, so callers can keep it in step with scrolling
 * without triggering callbacks.
 */
package cc.dorledex.major.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major.R;

/**
 * 商品详情页顶部tab
 * Two tabs, goods (256) and detail (258), that fade in with the title bar. A tap selects the tab
 * and reports it to the OnTabSelectListener; setSelectedTab only marks it.
 */
public class GoodsDetailTabView extends LinearLayout implements View.OnClickListener {

    /**
     * These values are what the listener receives and what setSelectedTab accepts; any value other
     * than TAB_GOODS is drawn as the detail tab.
     */
    private static final int TAB_GOODS = 256;
    private static final int TAB_DETAIL = 258;

    private TextView goodsTab;
    private TextView detailTab;
    private View goodsLine;
    private View detailLine;
    private OnTabSelectListener tabSelectListener;

    public GoodsDetailTabView(Context context) {
        this(context, null);
    }

    public GoodsDetailTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        View.inflate(context, R.layout.view_goods_detail_tab, this);
        goodsTab = findViewById(R.id.id_tv_tab_goods);
        detailTab = findViewById(R.id.id_tv_tab_detail);
        goodsLine = findViewById(R.id.id_tab_goods_line);
        detailLine = findViewById(R.id.id_tab_detail_line);
        goodsTab.setOnClickListener(this);
        detailTab.setOnClickListener(this);
    }

    /**
     * @param alpha 0 (hidden) to 255 (opaque)
     */
    public void setTabAlpha(int alpha) {
        // Maps the 0–255 range to a view alpha of 0–1; for example, 128 gives about 0.5.
        setAlpha(alpha / 255f);
    }

    public void setTabSelectListener(OnTabSelectListener tabSelectListener) {
        this.tabSelectListener = tabSelectListener;
    }

    public void setSelectedTab(int tab) {
        boolean goods = tab == TAB_GOODS;
        int selected = ContextCompat.getColor(getContext(), R.color.cl1cba9b);
        int normal = ContextCompat.getColor(getContext(), R.color.cl333333);
        goodsTab.setTextColor(goods ? selected : normal);
        detailTab.setTextColor(goods ? normal : selected);
        // INVISIBLE keeps the underline's space, so switching tabs does not shift the layout.
        goodsLine.setVisibility(goods ? VISIBLE : INVISIBLE);
        detailLine.setVisibility(goods ? INVISIBLE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the two tabs are wired, so any id other than the goods tab counts as detail.
        int tab = v.getId() == R.id.id_tv_tab_goods ? TAB_GOODS : TAB_DETAIL;
        setSelectedTab(tab);
        if (tabSelectListener != null) {
            tabSelectListener.onTabSelect(tab);
        }
    }

    public interface OnTabSelectListener {
        void onTabSelect(int tab);
    }
}
