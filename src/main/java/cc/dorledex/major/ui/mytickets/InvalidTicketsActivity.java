/*
 * Shows three tabbed ViewPager pages of ticket lists for the ticketType given in the launching
 * intent, one page each for coupon status 0, 1 and -1. An underline beneath the tabs follows the
 * scroll. Tab clicks and page changes both go through updateTabColors, so the highlighted tab
 * matches the page. When the saved language is "fa" or "ar", the underline is positioned with a
 * right margin instead of a left one. Fragment callbacks show the base activity's token error or
 * start a server refresh; ticket count changes are ignored.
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

public class InvalidTicketsActivity extends BaseActivity implements
        View.OnClickListener, TicketsListFragment.TicketCallback {

    private String TAG = "InvalidTicketsActivity";

    private ViewPager viewPager;
    private TextView unusedTab, usedTab, overdueTab;
    private View tabLine;
    private List<Fragment> fragments;
    private CouponViewPagerAdapter pagerAdapter;
    /**
     * currentPage is the settled page, updated in onPageSelected. tabWidth and tabOffset are set
     * in initTabLine and used by the scroll listener to place the underline.
     */
    private int currentPage, tabWidth, tabOffset = 0;
    private int ticketType = 0;
    private boolean isRtl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invalid_tickets);

        // 获取当前语言
        String language = Utils.getStringPreference(getApplicationContext(),
                "language", "auto");
        // Compared ignoring case, with "auto" as the default. Only "fa" and "ar" switch to
        // right-to-left placement.
        if (language.equalsIgnoreCase("fa")
                || language.equalsIgnoreCase("ar")) {
            isRtl = true;
        }

        // isRtl must be set before initViews, because the scroll listener installed there reads
        // it.
        initViews();
    }

    private void initViews() {
        // Defaults to 0 when the intent has no ticketType extra.
        ticketType = getIntent().getIntExtra("ticketType", 0);
        findViewById(R.id.id_title_bottom_line).setVisibility(View.GONE);// 去掉标题栏下边的线
        TextView titleView = findViewById(R.id.actionbar_title);
        titleView.setText(getString(R.string.mine_card_str));

        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);

        viewPager = findViewById(R.id.invalid_tickets_viewpager);
        unusedTab = findViewById(R.id.id_tv_unused);
        usedTab = findViewById(R.id.id_tv_used);
        overdueTab = findViewById(R.id.id_tv_overdue);
        unusedTab.setOnClickListener(this);
        usedTab.setOnClickListener(this);
        overdueTab.setOnClickListener(this);

        fragments = new ArrayList<Fragment>();
        // One fragment per tab, in tab order. All share ticketType and differ by the coupon
        // status 0, 1 or -1.
        int[] statuses = {0, 1, -1};
        for (int i = 0; i < statuses.length; i++) {
            fragments.add(TicketsListFragment.newInstance(ticketType, statuses[i]));
        }
        pagerAdapter = new CouponViewPagerAdapter(getSupportFragmentManager(),
                fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 with three pages keeps all three fragments' views alive, so switching tabs
        // does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabColors(position);
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // position is the left page of the pair on screen, and positionOffset runs from 0
                // to 1. The margin is the current tab's start, plus the scrolled fraction of a
                // tab, plus tabOffset to centre the line. Example: tabWidth 360, tabOffset 130,
                // currentPage 0 and offset 0.5 give 0 + 180 + 130 = 310.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabLine
                        .getLayoutParams();
                if (currentPage == 0 && position == 0) {// 0->1
                    if (isRtl) {
                        lp.rightMargin = (int) (currentPage * tabWidth + tabWidth
                                * positionOffset) + tabOffset;
                    } else {
                        lp.leftMargin = (int) (currentPage * tabWidth + tabWidth
                                * positionOffset) + tabOffset;
                    }

                } else if (currentPage == 1 && position == 0) {// 1向0

                    if (isRtl) {
                        // Moving back from page 1, position is 0 and the offset falls from 1
                        // toward 0, so (offset - 1) is negative. Example: offset 0.25 gives 360 -
                        // 270 + 130 = 220.
                        lp.rightMargin = (int) (currentPage * tabWidth + (positionOffset - 1)
                                * tabWidth) + tabOffset;
                    } else {
                        lp.leftMargin = (int) (currentPage * tabWidth + (positionOffset - 1)
                                * tabWidth) + tabOffset;
                    }
                } else if (currentPage == 1 && position == 1) {// 1向2
                    if (isRtl) {
                        lp.rightMargin = (int) (currentPage * tabWidth + tabWidth
                                * positionOffset) + tabOffset;
                    } else {
                        lp.leftMargin = (int) (currentPage * tabWidth + tabWidth
                                * positionOffset) + tabOffset;
                    }
                } else if (currentPage == 2 && position == 1) {// 2向1
                    if (isRtl) {
                        lp.rightMargin = (int) (currentPage * tabWidth + (positionOffset - 1)
                                * tabWidth) + tabOffset;
                    } else {
                        lp.leftMargin = (int) (currentPage * tabWidth + (positionOffset - 1)
                                * tabWidth) + tabOffset;
                    }
                }

                // A page and position pair not matched above leaves the margin as it was, though
                // the params are still applied again.
                tabLine.setLayoutParams(lp);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        initTabLine();
    }

    private void initTabLine() {
        tabLine = findViewById(R.id.id_view_tabline);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Each of the three tabs takes a third of the screen width. tabOffset centres the
        // fixed-width line in a tab; for example, width 1080 and line width 100 give tabWidth 360
        // and tabOffset 130.
        tabWidth = displayMetrics.widthPixels / 3;
        ViewGroup.LayoutParams lp = tabLine.getLayoutParams();
        tabOffset = (tabWidth - lp.width) / 2;
    }

    @Override
    public void onClick(View v) {
        // The three tabs map to pages 0, 1 and 2; the back button closes the activity.
        switch (v.getId()) {
            case R.id.id_tv_unused:
                selectTab(0);
                break;
            case R.id.id_tv_used:
                selectTab(1);
                break;
            case R.id.id_tv_overdue:
                selectTab(2);
                break;
            case R.id.actionbar_back_btn:
                finish();
                break;
        }
    }

    /**
     * 用于从TAB试试选择到viewpager,跳转
     */
    private void selectTab(int page) {
        // Colours are set at once. When the page actually changes, setCurrentItem also fires
        // onPageSelected, which repeats the colouring and updates currentPage.
        updateTabColors(page);
        viewPager.setCurrentItem(page);

    }

    /**
     * 更新TAB 颜色变化
     */
    private void updateTabColors(int page) {
        // All tabs are reset to the common colour before one is highlighted. A page outside 0 to 2
        // leaves every tab in the common colour.
        unusedTab.setTextColor(getResources().getColor(R.color.cl_common_text_color));
        usedTab.setTextColor(getResources().getColor(R.color.cl_common_text_color));
        overdueTab.setTextColor(getResources().getColor(R.color.cl_common_text_color));
        switch (page) {
            case 0:
                unusedTab.setTextColor(getResources().getColor(R.color.title_bg));
                break;
            case 1:
                usedTab.setTextColor(getResources().getColor(R.color.title_bg));
                break;
            case 2:
                overdueTab.setTextColor(getResources().getColor(R.color.title_bg));
                break;
        }
    }

    @Override
    public void onTicketCountChanged(int index, int count) {
        //这个方法在本Activity用不到
    }

    @Override
    public void onTokenInvalid() {
        showTokenError();
    }

    @Override
    public void onRefreshRequested() {
        // Starts a server refresh with no result callback.
        new ServerApi().refreshData(getApplicationContext(), null);
    }

    /**
     * Serves the prebuilt fragments from initViews, returning the same instances each time instead
     * of creating new ones.
     */
    public class CouponViewPagerAdapter extends FragmentStatePagerAdapter {
        private List<Fragment> fragments;

        CouponViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
         * The empty override means the superclass never removes a page's fragment, so pages that
         * leave the offscreen range keep their fragments.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

        }
    }


}
