/*
 * Lets the user choose a VPN line from two list fragments shown in a ViewPager under a two-tab
 * header. On creation it reads the intent extras, builds both fragments and starts a background
 * line refresh in VpnLineManager, passing it an ActivityHandler. That handler cancels the progress
 * dialog on the main thread and passes a result to both fragments for messages with what 1 or 0.
 * The selected page is saved in the "line_selected_tab" preference and kept in step between the
 * tab view and the pager, whichever one the user touches. A three-page help overlay can be laid
 * over the whole window.
 */
package cc.dorledex.major.ui.vpnline;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.LinesViewPagerAdapter;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.StatusBarUtil;
import cc.dorledex.major.view.TabTwoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Tab控件线路
 */
public class SelectServiceActivity extends BaseActivity implements ViewPager.OnPageChangeListener, VpnLineFragment.RetryListener, VpnLineFragment.SwitchListener, TabTwoView.OnTabClickListener {
    private LinearLayout backButton;
    //选择tab对应到VpnLineFragment中
    private int selectedTab;
    /**
     * The two pages of linesViewPager, at index 0 and 1; both are created with the same position
     * extra and both receive every load result.
     */
    private VpnLineFragment fragmentA, fragmentB;
    private ActivityHandler handler;
    /**
     * Shows the progress dialog in loadLines; only ActivityHandler cancels it, and only while the
     * activity is still reachable.
     */
    private AppMessage appMessage;
    //是否正在连接
    private boolean starting;
    //线路位置
    private String linePosition;
    private TabTwoView tabView;
    ViewPager linesViewPager;
    private boolean helpPending;
    private ImageView rightImage;
    private TextView titleView;
    //维护线路的对象
    private VpnLineManager lineManager = VpnLineManager.getInstance();
    /**
     * Shows help for message 1 only while "first_show_help" is still true (it defaults to true);
     * showHelp writes false, so later messages do nothing until that preference is reset.
     */
    private Handler helpHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1 && Utils.getBooleanPreference(SelectServiceActivity.this, "first_show_help", true))
                showHelp();
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_service);
        initViews();
        // Must follow initViews, because the listeners attach to views that initViews looks up.
        bindClickListeners();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        Logger.logError(logTag, this + "onContentChanged");
        // onContentChanged runs when setContentView installs the layout, so the status bar is
        // coloured once the content view exists.
        StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.cl2fc78e), 0);
    }


    /**
     * @param isStarting 是否启动的时候加载服务器列表
     */
    private void loadLines(final boolean isStarting) {
        // The dialog is shown on the calling thread before the work moves to a worker thread.
        appMessage.showProgress(this, getString(R.string.common_loading));
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the handler was created on the main thread in
                // initViews, so its handleMessage runs there and can touch views.
                lineManager.refreshLines(getApplicationContext(), isStarting, handler);
            }
        });
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelp();
            }
        });
    }

    private void initViews() {

        backButton = findViewById(R.id.actionbar_back_btn);
        rightImage = findViewById(R.id.action_bar_right_img);
        rightImage.setVisibility(View.VISIBLE);
        tabView = findViewById(R.id.lines_tab);
        titleView = findViewById(R.id.actionbar_title);
        tabView.setOnTabClickListener(this);
        linesViewPager = findViewById(R.id.lines_viewpager);
        // starting defaults to false when the extra is missing; linePosition may be null and is
        // passed unchanged to both fragments.
        starting = getIntent().getBooleanExtra("isStarting", false);
        linePosition = getIntent().getStringExtra("position");
        Logger.logError(logTag, "line position:" + linePosition);
        fragmentA = VpnLineFragment.newInstance("fragmentA", linePosition);
        fragmentB = VpnLineFragment.newInstance("fragmentB", linePosition);
        Logger.logError("#####", "new fragmentA and fragmentB");
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(fragmentA);
        fragmentList.add(fragmentB);
        // The list order fixes the page indexes: fragmentA is page 0 and fragmentB is page 1, as
        // onPageSelected and restoreSelectedTab expect.
        LinesViewPagerAdapter adapter = new LinesViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        linesViewPager.setAdapter(adapter);
        linesViewPager.addOnPageChangeListener(this);
        // Assigned before loadLines below, so the refresh never receives a null handler.
        handler = new ActivityHandler(this);
        appMessage = new AppMessage();
        titleView.setText(getString(R.string.line_module_title));
        //调用加载服务器列表
        loadLines(starting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        helpPending = false;
        if (helpPending) {
            tabView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            rightImage.setVisibility(View.VISIBLE);
            restoreSelectedTab();
            helpHandler.sendEmptyMessageDelayed(1, 100);
        } else {
            tabView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            rightImage.setVisibility(View.GONE);
            linesViewPager.setCurrentItem(1);
        }
    }

    /**
     * 恢复线路选择状态
     */
    private void restoreSelectedTab() {
        // Reads the index saved by onPageSelected or onTabClick; any value other than 1, including
        // the default 0, selects tab A.
        int tab = Utils.getIntPreference(this, "line_selected_tab", 0);
        if (tab == 1) {
            tabView.selectTabB();
            linesViewPager.setCurrentItem(1);
        } else {
            tabView.selectTabA();
            linesViewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }


    @Override
    public void onPageSelected(int position) {
        // Keeps the field, the preference and the tab highlight in step with swipes, and refreshes
        // only the page now shown; for example, swiping to page 1 stores 1, highlights tab B and
        // refreshes fragmentB.
        selectedTab = position;
        Utils.setIntPreference(this, "line_selected_tab", position);
        if (position == 0) {
            tabView.selectTabA();
            fragmentA.refreshList();
        } else if (position == 1) {
            tabView.selectTabB();
            fragmentB.refreshList();
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onRetry() {
        // A retry reuses the starting flag read from the intent, so the reload behaves like the
        // first load.
        loadLines(starting);
    }


    @Override
    public void onLineSwitch() {

    }

    /**
     * @param result   加载线路结果
     * @param needTest 是否测试线路
     */
    public void updateFragments(int result, boolean needTest) {
        // Both fragments receive the same result and flag.
        try {
            fragmentA.showLoadResult(result, needTest);
            fragmentB.showLoadResult(result, needTest);
        } catch (Exception ignored) {
        }
    }

    /**
     * 显示帮助
     */
    public void showHelp() {
        Utils.setBooleanPreference(this, "first_show_help", false);
        // The overlay is added to the window's decor view so that it covers the whole screen,
        // action bar included; only the close button removes it.
        final FrameLayout rootView = (FrameLayout) getWindow().getDecorView();
        final View helperView = View.inflate(this, R.layout.layout_lines_help_aa, null);
        //底部小圆点
        LinearLayout pointsLayout = helperView.findViewById(R.id.introduce_bottom_points);
        // The points layout must have at least three ImageView children; a disabled dot marks the
        // current help page, so dot 0 starts disabled to match page 0.
        final ImageView[] views = new ImageView[3];
        for (int i = 0; i < 3; i++) {
            views[i] = (ImageView) pointsLayout.getChildAt(i);
            views[i].setEnabled(true);
            views[i].setTag(i);
        }
        views[0].setEnabled(false);
        final ViewPager helperViewPager = helperView.findViewById(R.id.id_viewpager_helper);
        View closeButton = helperView.findViewById(R.id.id_close_helper);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.removeView(helperView);
                // The broadcast is sent only after the overlay has been removed.
                sendBroadcast(new Intent("cc.speedin.international.global.show_stick"));
            }
        });
        View helpView1 = View.inflate(SelectServiceActivity.this, R.layout.layout_lines_helper_ba, null);
        View helpView2 = View.inflate(SelectServiceActivity.this, R.layout.layout_lines_helper_bb, null);
        View helpView3 = View.inflate(SelectServiceActivity.this, R.layout.layout_lines_helper_bc, null);
        // The adapter adds and removes these same three View instances, so isViewFromObject can
        // compare them by identity.
        final List<View> list = new ArrayList<>();
        list.add(helpView1);
        list.add(helpView2);
        list.add(helpView3);
        helperViewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                container.removeView(list.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(list.get(position));
                return list.get(position);
            }
        });
        helperViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Index of the dot that is currently disabled; for example, moving from page 0 to page
            // 2 disables views[2], enables views[0] again and stores 2.
            int selectedIndex = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position >= 0 && position <= 3) {
                    views[position].setEnabled(false);
                    views[selectedIndex].setEnabled(true);
                    selectedIndex = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        rootView.addView(helperView);
    }

    @Override
    public void onTabClick(int index) {
        // Saves the clicked index the same way a swipe does, then moves the pager.
        selectedTab = index;
        Utils.setIntPreference(this, "line_selected_tab", index);
        linesViewPager.setCurrentItem(index);
        // Both fragments refresh, whichever tab was clicked.
        fragmentA.refreshList();
        fragmentB.refreshList();
    }

    /**
     * Static and holding only a WeakReference, so pending messages do not keep a finished activity
     * reachable; a message that arrives after the activity is gone is dropped.
     */
    public static class ActivityHandler extends Handler {
        private final String tag = ActivityHandler.class.getSimpleName();
        WeakReference<SelectServiceActivity> activityRef;

        public ActivityHandler(SelectServiceActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SelectServiceActivity activity = activityRef.get();
            if (activity != null) {
                // The dialog is cancelled for any what value, but the fragments are updated only
                // for 1 and 0.
                activity.appMessage.cancelProgress();
                Logger.logError("#####", "收到请求线路结束的hanler,what" + msg.what);
                if (msg.what == 1) {
                    // The what value is passed on as the load result. The test flag is the inverse
                    // of starting, so when the screen was opened at startup both fragments receive
                    // false.
                    activity.updateFragments(1, !activity.starting);
                } else if (msg.what == 0) {
                    // A what of 0 reaches the fragments as result 0, with the same
                    // inverse-of-starting test flag.
                    activity.updateFragments(0, !activity.starting);
                }
            }
        }
    }

}
