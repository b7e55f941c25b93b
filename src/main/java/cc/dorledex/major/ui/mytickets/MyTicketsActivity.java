/*
 * Shows the user's coupons on two ViewPager pages, unused (status 0) and used (status 1), and
 * hides the third tab of the layout. An underline beneath the tabs follows page scrolling. The
 * opening page is 1 when the intent's "from" extra is "vip"; otherwise it is the page saved under
 * "lastShowPage" when the user last left with system back or the back button. Fragments report
 * their counts through onTicketCountChanged, which adds each count to its tab label.
 */
package cc.dorledex.major.ui.mytickets;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券订单列表
 */
public class MyTicketsActivity extends BaseActivity implements View.OnClickListener, TicketsListFragment.TicketCallback {

    /**
     * TAB_TYPE_UNUSED and TAB_TYPE_USED are given to the fragments as their type and come back as
     * the index in onTicketCountChanged.
     */
    public static final int TAB_TYPE_VIP = 1; //vip
    public static final int TAB_TYPE_UNUSED = 2;//未使用
    public static final int TAB_TYPE_USED = 3;//已使用/过期

    private ViewPager viewPager;
    private TextView unusedTab, usedTab;
    private View tabLine;
    private List<Fragment> fragments;
    private TicketsPagerAdapter pagerAdapter;
    private int tabWidth, tabOffset = 0;
    private int currentPage = 0;
    private String from = "";
    private String LAST_PAGE_KEY = "lastShowPage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mytickets);
        // May be null when the intent has no "from" extra; the check in initViews allows for that.
        from = getIntent().getStringExtra("from");
        initViews();
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.actionbar_title);
        titleView.setText(getString(R.string.mine_card_str));

        findViewById(R.id.id_title_bottom_line).setVisibility(View.GONE);// 去掉标题栏下边的线
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);

        viewPager = findViewById(R.id.id_tickets_viewpager);
        unusedTab = findViewById(R.id.id_tv_unused);
        unusedTab.setText(getString(R.string.coupon_0));
        usedTab = findViewById(R.id.id_tv_used);
        usedTab.setText(getString(R.string.coupon_1));
        findViewById(R.id.id_tv_overdue).setVisibility(View.GONE);
        unusedTab.setOnClickListener(this);
        usedTab.setOnClickListener(this);

        fragments = new ArrayList<Fragment>();
        //优惠券列表
        int[] statuses = {0, 1};
        for (int i = 0; i < statuses.length; i++) {
            // The first page gets TAB_TYPE_UNUSED with status 0, and the second gets TAB_TYPE_USED
            // with status 1.
            fragments.add(TicketsListFragment.newInstance(i == 0 ? TAB_TYPE_UNUSED : TAB_TYPE_USED, statuses[i]));
        }
        pagerAdapter = new TicketsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // Same margin arithmetic as the three-tab screen, but with tabs half the screen
                // wide. Example: tabWidth 540, line width 100, tabOffset 220, currentPage 0 and
                // offset 0.5 give 270 + 220 = 490.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabLine
                        .getLayoutParams();
                if (currentPage == 0 && position == 0) {// 0->1
                    lp.leftMargin = (int) (currentPage * tabWidth + tabWidth * positionOffset) + tabOffset;
                } else if (currentPage == 1 && position == 0) {// 1向0
                    lp.leftMargin = (int) (currentPage * tabWidth + (positionOffset - 1) * tabWidth) + tabOffset;
                } else if (currentPage == 1 && position == 1) {// 1向2
                    lp.leftMargin = (int) (currentPage * tabWidth + tabWidth * positionOffset) + tabOffset;
                } else if (currentPage == 2 && position == 1) {// 2向1
                    lp.leftMargin = (int) (currentPage * tabWidth + (positionOffset - 1) * tabWidth) + tabOffset;
                }

                tabLine.setLayoutParams(lp);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        initTabLine();

        // selectTab sets the tab colours directly because opening on page 0, already the current
        // item, does not fire onPageSelected.
        if (from != null && from.equalsIgnoreCase("vip")) {
            selectTab(1);
        } else {
            // Restores the page saved on the last exit, or 0 if none was saved.
            int page = Utils.getIntPreference(getApplicationContext(), LAST_PAGE_KEY, 0);
            selectTab(page);
        }

    }

    private void initTabLine() {
        tabLine = findViewById(R.id.id_view_tabline);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Two tabs, so each is half the screen width. tabOffset is half the space left beside the
        // line, which centres it in its tab.
        tabWidth = displayMetrics.widthPixels / 2;
        ViewGroup.LayoutParams lp = tabLine.getLayoutParams();
        tabOffset = (tabWidth - lp.width) / 2;
    }

    @Override
    public void onBackPressed() {
        // Saves the settled page before leaving so the next launch not from "vip" reopens it. The
        // back button in onClick saves it the same way.
        Utils.setIntPreference(getApplicationContext(), LAST_PAGE_KEY, currentPage);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_tv_unused:
                selectTab(0);
                break;
            case R.id.id_tv_used:
                selectTab(1);
                break;
            case R.id.actionbar_back_btn:
                Utils.setIntPreference(getApplicationContext(), LAST_PAGE_KEY, currentPage);
                finish();
                break;
        }
    }

    /**
     * 用于从TAB试试选择到viewpager,跳转
     */
    private void selectTab(int page) {
        updateTabColors(page);
        viewPager.setCurrentItem(page);

    }

    /**
     * 更新TAB 颜色变化
     */
    private void updateTabColors(int page) {
        // Both tabs are reset to the common colour before the selected one is highlighted.
        unusedTab.setTextColor(getResources().getColor(R.color.cl_common_text_color));
        usedTab.setTextColor(getResources().getColor(R.color.cl_common_text_color));
        switch (page) {
            case 0:
                unusedTab.setTextColor(getResources().getColor(R.color.cl2fc78e));
                break;
            case 1:
                usedTab.setTextColor(getResources().getColor(R.color.cl2fc78e));
                break;
        }
    }

    @Override
    public void onTokenInvalid() {
        showTokenError();

    }

    @Override
    public void onRefreshRequested() {
        new ServerApi().refreshData(getApplicationContext(), null);
    }

    @Override
    public void onTicketCountChanged(int index, int count) {
        //刷新tab
        if (index == TAB_TYPE_UNUSED) {
            unusedTab.setText(getString(R.string.coupon_0) + "(" + count + ")");
        } else if (index == TAB_TYPE_USED) {
            usedTab.setText(getString(R.string.coupon_1) + "(" + count + ")");
        }
    }

    class TicketsPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        TicketsPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Empty, as in the three-tab screen, so fragments are not removed when their pages leave
         * the offscreen range.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }
}
