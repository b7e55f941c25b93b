/*
 * Shows one tab of VPN lines, picked by the ARGUMENT string, using the list that VpnLineManager
 * keeps under that key; the FRAGMENT_A tab also gets an auto-select header row. Taps on a line row
 * arrive through linesItemListener. It saves the chosen line either at once or after a confirm
 * dialog, and may reset smart models on a worker thread, before finishHandler closes the host
 * activity with RESULT_OK. Load and refresh results reach uiHandler, which setupLines registers
 * with VpnLineManager and onDestroy unregisters. The host context must implement both
 * RetryListener and SwitchListener, because onAttach casts it to each. A one-time stick guide
 * popup and an optional banner ad sit on top of the list.
 */
package cc.dorledex.major.ui.vpnline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.dorledex.major.BaseFragment;
import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.LinesLVAdapter;
import cc.dorledex.major.callback.FlatListener;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.DeepLinkRouter;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.AppFlat;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.ui.MyVipActivity;
import cc.dorledex.major.ui.main.MainActivity;
import cc.dorledex.major.ui.user.login.LoginActivity;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.sweetalert.CommonDlg;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.util.Collections;
import java.util.List;

/**
 * Two click paths are used: onItemClick handles the list header row, and onClick handles the retry
 * button on the empty layout.
 */
public class VpnLineFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String FRAGMENT_A = "fragmentA"; //中国线路
    public static final String FRAGMENT_B = "fragmentB"; //其他线路
    /**
     * Bundle keys that newInstance fills. ARGUMENT names the line list shown here and is the key
     * passed to VpnLineManager. POSITION carries the notify message, which openMainIfNotified
     * compares with NOTIFY.
     */
    public static final String ARGUMENT = "argument";
    public static final String POSITION = "position";
    public static final String NOTIFY = "notify";
    private final String TAG = VpnLineFragment.class.getSimpleName();
    private ListView linesList;
    private LinesLVAdapter adapter;
    private Context appContext;
    private RetryListener retryListener;
    private View emptyLayout;
    private View noSupportLayout;
    private TextView emptyText;
    private ProgressBar progressBar;
    private LinearLayout retryLayout;
    private SwipeRefreshLayout swipeRefresh;//下拉刷新
    private CommonDlg switchDialog; //线路切换时进行提示
    private AppMessage progressMessage; //提示正在配置智能模式窗口
    private ImageView adImage;
    private PopupWindow stickPopup; //置顶引导提示的PopupWindow
    private View autoHeaderView;
    private TextView briefDes;
    private SwitchListener switchListener;
    /**
     * Set only from the arguments bundle in onCreate. initViews calls equalsIgnoreCase on it, so
     * the fragment must be built through newInstance or given the same arguments.
     */
    private String argument;
    /**
     * Holds the notify message from newInstance; when it equals NOTIFY, finishing the picker also
     * brings MainActivity forward.
     */
    private String position;
    /**
     * A pull-down only starts a line test when no VPN is connected (see onSwipeRefresh); the
     * spinner then waits for message 2 on uiHandler.
     */
    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Logger.logError(TAG, "swipe  onRefresh");
            onSwipeRefresh();
        }

    };

    /**
     * 广告加载回调
     */
    private FlatListener flatListener = new FlatListener() {
        @Override
        public void onRefreshed(String flat) {
            Logger.logError(TAG, "广告返回");
            loadTopAd();
        }
    };

    //列表项的点击事件回调
    private LinesLVAdapter.ItemEventListener linesItemListener = new LinesLVAdapter.ItemEventListener() {
        @Override
        public void onItemClick(View v, int position) {
            Logger.logError(TAG, "onItemClick,position:" + position);
            // 缓存之前的认为用户手动选择线路
            Utils.setStringPreference(getContext(), "auto_select_tab", "TabUser");
            VpnLine line = adapter.getItem(position);
            VpnLine selectLine = Utils.getSelectedLine(getContext().getApplicationContext());
            Logger.logError(TAG, "currentLine:" + line + "selectedLine:" + selectLine);
            // Tapping the line that is already saved does nothing, judged by VpnLine.equals. With
            // no saved line, any tap counts as a switch.
            if (selectLine == null || !selectLine.equals(line)) {
                // The host is told before the mode branches run, so it also hears of taps that end
                // at login or VIP screens. Lines whose mode is neither 0 nor 1 stop after this
                // call.
                switchListener.onLineSwitch();
                if (line.getMode() == 0) {  //手动换线
                    // With vpnConnected set, the user confirms in a dialog first. Otherwise the
                    // switch happens at once.
                    if (InVpnApplication.vpnConnected) {
                        showSwitchDialog(line);
                    } else {
                        switchLine(line);
                    }
                } else if (line.getMode() == 1) {//智能换线
                    // Smart lines need two checks in order: a positive user id, then VIP status. A
                    // logged-in non-VIP user goes to MyVipActivity, and anyone else goes to
                    // LoginActivity.
                    if (UserSession.getInstance().getUserId(getContext()) > 0) {//已经登录
                        if (UserSession.getInstance().isVip(getContext())) { // 如果是VIP，直接切换
                            if (InVpnApplication.vpnConnected) {
                                showSwitchDialog(line);
                            } else {
                                switchLine(line);
                            }
                        } else { //如果不是VIP，进入VIP界面
                            openVip();
                        }
                    } else { // 没有登录 进入登录界面
                        startActivity(new Intent(getContext(), LoginActivity.class));
                    }
                }
            }
        }

        // Toggles the favorite flag: 0 becomes 1, and any positive value becomes 0. A negative
        // value is left as it is, but the list is still re-sorted.
        @Override
        public void onStickClick(View view, int position) {
            Logger.logError(TAG, "置顶" + position);
            List<VpnLine> lines = VpnLineManager.getInstance().getLines(argument);
            // The position is checked against the manager's own list for this tab, so an
            // out-of-range index is ignored silently.
            if (position >= 0 && position < lines.size()) {
                VpnLine currItem = lines.get(position);
                if (currItem.getFavorite() == 0) {
                    currItem.setFavorite(1);
                    ToastUtil.show(activity, activity.getString(R.string.line_stick_success));
                } else if (currItem.getFavorite() > 0) {
                    currItem.setFavorite(0);
                    ToastUtil.show(activity, activity.getString(R.string.line_unstick_success));
                }
                // Sorts the list held by VpnLineManager in place, so the order follows VpnLine's
                // compareTo. The new favorite state is written to storage in onPause through
                // saveManagedLines.
                Collections.sort(lines);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * This Handler is bound to the looper of the thread that constructs the fragment. Message 0
     * shows the list and refreshes it. Message 1 shows the retry text in place of the list.
     * Message 2 stops a running pull-to-refresh spinner. Message 0x0101 closes the stick guide;
     * showStickHelper posts it 2000 ms after opening the guide.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                emptyLayout.setVisibility(View.GONE);
                swipeRefresh.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            } else if (msg.what == 1) {
                emptyLayout.setVisibility(View.VISIBLE);
                swipeRefresh.setVisibility(View.GONE);
                emptyText.setText(getContext().getResources().getString(R.string.common_retry));
                progressBar.setVisibility(View.GONE);
            } else if (msg.what == 2) {
                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            } else if (msg.what == 0x0101) {
                try {
                    // The guide can also be closed by a tap on it, so the isShowing check stops a
                    // second dismiss. Any exception from dismiss is ignored.
                    if (stickPopup != null && stickPopup.isShowing()) {
                        stickPopup.dismiss();
                    }
                } catch (Exception ex) {
                    //empty
                }
            }
            return true;
        }
    });


    /**
     * Finishes the picker after a line is saved. 0x101 comes from the confirm dialog and also
     * closes it; 0x102 comes from a direct switch. Both first cancel any progress message shown
     * while smart models were reset. Neither does anything once the fragment is detached.
     */
    private Handler finishHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The user may have left the picker while smart models were reset: a detached
            // fragment has no screen left to close or finish.
            if (getActivity() == null) {
                return true;
            }
            if (progressMessage != null) {
                progressMessage.cancelProgress();
            }
            switch (msg.what) {
                case 0x101:
                    adapter.notifyDataSetChanged();
                    // setResult has to run before finish, or the caller would not receive
                    // RESULT_OK.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    // Starts MainActivity only when the picker was opened with the NOTIFY message;
                    // otherwise only the finish takes effect.
                    openMainIfNotified();
                    if (switchDialog != null) {
                        switchDialog.dismiss();
                    }
                    break;
                case 0x102:
                    adapter.notifyDataSetChanged();
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                    openMainIfNotified();
                    break;
                default:
                    break;
            }

            return true;
        }
    });

    /**
     * Shows the stick guide only once: showStickHelper sets is_show_stick_function to true after
     * opening it. It is also skipped while the activity is gone or when the tab has fewer than two
     * lines.
     */
    private BroadcastReceiver stickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //是否已经显示
            if (!Utils.getBooleanPreference(context, "is_show_stick_function", false)) {
                if (!isActivityGone()) {
                    List<VpnLine> lines = VpnLineManager.getInstance().getLines(argument);
                    if (lines != null && lines.size() > 1) { //有线路的时候才显示
                        Logger.logError(TAG, "first visible:" + linesList.getFirstVisiblePosition());
                        // getChildAt counts rows on screen, not data positions. Index 1 is the
                        // second visible row, which in the FRAGMENT_A tab, scrolled to the top, is
                        // the first line below the header.
                        View view = linesList.getChildAt(1);
                        if (view != null) {
                            showStickHelper(view);
                        }
                    }
                }
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logError(TAG, "fragment onCreate()");
        // The application context is kept for preference and resource reads that may run after the
        // fragment is detached.
        appContext = getContext().getApplicationContext();
        if (getArguments() != null) {
            argument = getArguments().getString(ARGUMENT);
            position = getArguments().getString(POSITION);
            Logger.logError(TAG, "oncreate mArgument:" + argument + "mPosition:" + position);
        }
    }

    /**
     * Both onUserVisible and onUserHidden have empty bodies, so visibility changes from
     * BaseFragment have no effect yet.
     */
    @Override
    protected void lazyLoad(boolean visibility) {
        if (visibility) {
            onUserVisible();
        } else {
            onUserHidden();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_line;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        linesList = rootView.findViewById(R.id.lines_list);
        swipeRefresh = rootView.findViewById(R.id.id_swipe_lines);
        emptyLayout = rootView.findViewById(R.id.layout_empty);
        noSupportLayout = rootView.findViewById(R.id.layout_no_support);
        emptyText = rootView.findViewById(R.id.no_lines_datas_txt);
        progressBar = rootView.findViewById(R.id.load_progress_bar);
        retryLayout = rootView.findViewById(R.id.id_btn_bad_net_retry);
        adImage = rootView.findViewById(R.id.id_iv_line_ads);
        // 顶部的智能匹配线路
        if (argument.equalsIgnoreCase(FRAGMENT_A)) {
            autoHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.select_service_list_item, null);
            final TextView address = autoHeaderView.findViewById(R.id.select_service_item_address);
            address.setText(getString(R.string.auto_select_name));
            final ImageView vipImage = autoHeaderView.findViewById(R.id.is_vpn_img);
            vipImage.setImageResource(R.drawable.auto_line_img);
            briefDes = autoHeaderView.findViewById(R.id.id_line_brief_des);
            // The header becomes list position 0, and onItemClick treats position 0 as the
            // auto-select choice. Passing isSelectable as true lets it receive item clicks.
            linesList.addHeaderView(autoHeaderView, null, true);
        }
        // The header is added before setupLines calls setAdapter, an order that ListView headers
        // require on older Android versions.
        setupLines();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.logError(TAG, "fragment  onAttach");
        if (context != null) {
            // A host that does not implement both interfaces makes these casts throw
            // ClassCastException at attach time.
            retryListener = (RetryListener) context;
            switchListener = (SwitchListener) context;
        }
    }


    private void setupLines() {
        VpnLineManager lineManager = VpnLineManager.getInstance();
        // The adapter is given the manager's list for this tab, and uiHandler is registered under
        // the same key. onDestroy unregisters it under that key.
        adapter = new LinesLVAdapter(getContext(), lineManager.getLines(argument), linesItemListener);
        linesList.setAdapter(adapter);
        linesList.setOnItemClickListener(this);
        retryLayout.setOnClickListener(this);
        lineManager.registerHandler(argument, uiHandler);
        // An unset preference counts as "TabChina". Example: with no saved line and the preference
        // unset in the FRAGMENT_A tab, the header is highlighted with no line name. With a saved
        // line whose abroad is 0 and the preference set to "TabOther", the header is highlighted
        // and briefDes shows that line's name.
        String autoSelect = Utils.getStringPreference(appContext, "auto_select_tab", "TabChina");
        VpnLine selLine = Utils.getSelectedLine(appContext);
        Logger.logError(TAG, "tab" + autoSelect + ",selectLine:" + selLine);
        if (!"TabUser".equalsIgnoreCase(autoSelect)) {
            if (selLine != null) {
                if (selLine.getAbroad() == 0 && argument.equalsIgnoreCase(FRAGMENT_A)) {
                    autoHeaderView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.common_bg_color));
                    briefDes.setVisibility(View.VISIBLE);
                    briefDes.setText(Utils.getLineName(appContext, selLine.getLineName()));
                }
            } else {
                if ("TabChina".equalsIgnoreCase(autoSelect) && FRAGMENT_A.equalsIgnoreCase(argument)) {
                    autoHeaderView.setBackgroundColor(ContextCompat.getColor(appContext, R.color.common_bg_color));
                }
            }
        }

        //设置置顶引导的广播接收器
        activity.registerReceiver(stickReceiver, new IntentFilter("cc.speedin.international.global.show_stick"));
        //设置下拉刷新
        swipeRefresh.setColorSchemeResources(R.color.cl1cba9b);
        swipeRefresh.setOnRefreshListener(swipeRefreshListener);
        //顶部广告
        if (!UserSession.getInstance().isVip(activity) && Utils.getBooleanPreference(activity,
                "module_control_lines_top_ads", false)) {
            adImage.setVisibility(View.VISIBLE);
            loadTopAd();
            //登录与没有登录的用户请求不同的广告
            String loginStatus = UserSession.getInstance().isLoggedIn(activity) ? "900" : "1700";
            new ServerApi().requestFlatAd(appContext, loginStatus, flatListener);
        } else {
            adImage.setVisibility(View.GONE);
        }

    }

    private void onUserVisible() {

    }

    private void onUserHidden() {
    }

    /**
     * 展示加载数据的结果
     */
    public void showLoadResult(int result, boolean needTest) {
        List<VpnLine> targets = VpnLineManager.getInstance().getLines(argument);
        if (result == 1) {
            if (FRAGMENT_B.equalsIgnoreCase(argument) && targets.size() == 0) {
                noSupportLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
                swipeRefresh.setVisibility(View.GONE);
            } else {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // A line test starts only when asked for and while no VPN is connected, the same
                // rule onSwipeRefresh follows.
                if (needTest) {
                    if (!InVpnApplication.vpnConnected) {
                        VpnLineManager.getInstance().startLineTest(argument);
                    }
                }
            }
        } else if (result == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            retryLayout.setClickable(true);
            progressBar.setVisibility(View.GONE);
            emptyText.setText(appContext.getResources().getString(R.string.common_retry));
            noSupportLayout.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * The notify message is stored under POSITION. Passing NOTIFY makes every finishing path also
     * open MainActivity with the start_vpn command.
     */
    public static VpnLineFragment newInstance(String argument, String notifyMsg) {
        Bundle args = new Bundle();
        args.putString(ARGUMENT, argument);
        args.putString(POSITION, notifyMsg);
        VpnLineFragment fragment = new VpnLineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.logError(TAG, "onItemClick,position:" + position);
        // Only the header row in the FRAGMENT_A tab is handled here. Line rows report their taps
        // through the linesItemListener given to the adapter.
        if (position == 0 && FRAGMENT_A.equalsIgnoreCase(argument)) {
            view.setBackgroundColor(ContextCompat.getColor(appContext, R.color.common_bg_color));
            finishWithAutoSelect();
        }
    }

    /**
     * Records which tab chose auto-select and overwrites the saved line preference, so the
     * selected line is no longer read back from it. The activity then closes the same way a manual
     * switch does.
     */
    private void finishWithAutoSelect() {
        if (FRAGMENT_A.equalsIgnoreCase(argument)) {
            Logger.logError(TAG, "自动China");
            Utils.setStringPreference(getContext(), "auto_select_tab", "TabChina");
        } else if (FRAGMENT_B.equalsIgnoreCase(argument)) {
            Logger.logError(TAG, "自动Other");
            Utils.setStringPreference(getContext(), "auto_select_tab", "TabOther");
        }
        Utils.setStringPreference(activity, "selected_line_obj", "");
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        openMainIfNotified();
    }

    /**
     * 显示线路切换的提示窗口
     */
    private void showSwitchDialog(final VpnLine vpnLine) {
        // Any dialog still open is closed first, so at most one switch dialog is held in
        // switchDialog.
        if (switchDialog != null && switchDialog.isShowing()) {
            switchDialog.dismiss();
        }
        switchDialog = new CommonDlg(getActivity())
                .setTitleText(getContext().getResources().getString(R.string.select_service_toast))
                .setCancelText(getContext().getResources().getString(R.string.cancel))
                .setConfirmText(getContext().getResources().getString(R.string.confirm))
                .setSureClickListener(new CommonDlg.OnSureClickListener() {
                    @Override
                    public void onSure(String id) {
                        // The line is saved as soon as the user confirms, before any smart-model
                        // reset. So the saved choice stands even if the fragment detaches before
                        // message 0x101 arrives.
                        Utils.saveSelectedLine(getContext(), vpnLine);
                        if (vpnLine.getAbroad() == 1) {
                            if (progressMessage == null) {
                                progressMessage = new AppMessage();
                            }
                            progressMessage.showProgress(getActivity(), getResources().getString(R.string
                                    .intelli_module_setting));
                            // The reset runs on a ThreadUtil worker while the progress message is
                            // on screen. Sending to finishHandler brings the finish step back to
                            // its looper for the UI calls.
                            ThreadUtil.execute(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.resetSmartModels(appContext);  //重置智能模式结果，重新开启智能匹配
                                    finishHandler.sendEmptyMessage(0x101);
                                }
                            });
                        } else {

                            finishHandler.sendEmptyMessage(0x101);
                        }
                    }
                });
        switchDialog.show();
    }

    /**
     * Follows the same steps as the dialog confirm path, but sends 0x102, since there is no dialog
     * left to dismiss.
     */
    private void switchLine(final VpnLine line) {
        Utils.saveSelectedLine(getContext(), line);
        if (line.getAbroad() == 1) {
            Logger.logError(TAG, "switchOnConn 关闭");
            if (progressMessage == null) {
                progressMessage = new AppMessage();
            }
            progressMessage.showProgress(getActivity(), getResources().getString(R.string.intelli_module_setting));
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    Utils.resetSmartModels(appContext);
                    finishHandler.sendEmptyMessage(0x102);
                }
            });
        } else {
            finishHandler.sendEmptyMessage(0x102);
        }
    }

    /**
     * Any open switch dialog is closed before the VIP screen is started.
     */
    private void openVip() {
        if (switchDialog != null && switchDialog.isShowing()) {
            switchDialog.dismiss();
        }
        Intent vipIntent = new Intent(getContext(), MyVipActivity.class);
        startActivity(vipIntent);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Shows the loading state and makes the button unclickable, so one failed load gets
            // only one retry request. showLoadResult with result 0 makes it clickable again.
            case R.id.id_btn_bad_net_retry:
                if (retryListener != null) {
                    emptyText.setText(getContext().getResources().getString(R.string.invpn_loading));
                    progressBar.setVisibility(View.VISIBLE);
                    retryLayout.setClickable(false);
                    retryListener.onRetry();
                }
                break;
        }
    }

    /**
     * 刷新Fragment中的ListView
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the manager's lines to storage each time the fragment pauses, which keeps
        // favorite toggles from onStickClick.
        VpnLineManager.getInstance().saveManagedLines(appContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops the manager from posting to uiHandler after the views are gone.
        VpnLineManager.getInstance().unregisterHandler(argument);
        flatListener = null;
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, which happens if the views were never created; that exception is ignored
            // here.
            activity.unregisterReceiver(stickReceiver);
        } catch (Exception ex) {
            //empty
        }

    }

    /**
     * The spinner keeps running here until uiHandler gets message 2. With vpnConnected set, refresh
     * is refused and the spinner stops at once.
     */
    private void onSwipeRefresh() {
        // Lines are not tested while a VPN is connected. In that case a toast explains this and
        // the spinner is stopped at once, instead of waiting for message 2.
        if (!InVpnApplication.vpnConnected) {
            VpnLineManager.getInstance().startLineTest(argument);
            adapter.notifyDataSetChanged();
        } else {
            ToastUtil.show(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.line_online_cannotrefresh));
            swipeRefresh.setRefreshing(false);
        }
    }

    private void openMainIfNotified() {
        if (NOTIFY.equals(position)) {
            Logger.logError(TAG, "notification 选择线路");
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("cmd", "start_vpn");
            // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and removes the
            // activities above it, so the start_vpn extra reaches that instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void loadTopAd() {
        if (!isActivityGone()) {
            Logger.logError(TAG, " get charge banner successfully at start");
            // 获取广告数据
            String baseCacheKey = UserSession.getInstance().isLoggedIn(activity) ? "lines_top_ad" : "lines_top_unLogin_ad";

            // 本地缓存
            String adInfoJson = Utils.getStringPreference(appContext, baseCacheKey, "");
            Logger.logWarning(TAG, "initADView 取出的数据 === " + adInfoJson);
            if (!TextUtils.isEmpty(adInfoJson)) {
                ServiceData data = JsonUtils.fromJsonSafe(adInfoJson, ServiceData.class);
                // The ad needs status 1 and a non-empty app-info list. Only the first entry and
                // its first image URL are used.
                if (data != null && data.getStatus() == 1 && data.getFields() != null
                        && data.getFields().getAppInfo() != null && data.getFields().getAppInfo().size() > 0) {
                    List<AppFlat> appInfo = data.getFields().getAppInfo();
                    final AppFlat appFlat = data.getFields().getAppInfo().get(0);
                    if (appFlat.getImgUrls() != null && appFlat.getImgUrls().size() > 0) {
                        Logger.logError(TAG, "要加载图片："
                                + appInfo.get(0).getImgUrls().get(0));
                        Glide.with(this).
                                load(appInfo.get(0).getImgUrls().get(0))
                                .centerCrop()
                                .into(new GlideDrawableImageViewTarget(adImage) {
                                    @Override
                                    public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> animation) {
                                        super.onResourceReady(drawable, animation);
                                        // The click handler is attached only once the image is
                                        // ready, so a banner that fails to load never opens the
                                        // deep link.
                                        adImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (appFlat != null) {
                                                    reportAdClick(appFlat.getName(), appFlat.getUrl(), "900");
                                                }
                                                DeepLinkRouter.openAppFlat(appFlat, activity);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        super.onLoadFailed(e, errorDrawable);
                                        // This branch and the empty-data branches below only log;
                                        // adImage keeps the visibility that setupLines gave it.
                                        Logger.logVerbose(TAG, "Glide 加载图片失败 隐藏广告控件");
                                    }
                                });
                    }
                } else {
                    Logger.logVerbose(TAG, "AppInfo 为空 隐藏广告控件");
                }

            } else {
                Logger.logVerbose(TAG, "本地缓存数据 为空 隐藏广告控件");
            }
        }
    }

    /**
     * 显示置顶引导图
     */
    private void showStickHelper(@NonNull View locationView) {
        try {
            // The auto-dismiss is queued before the popup is built, so it is posted even if
            // showing the popup fails.
            uiHandler.sendEmptyMessageDelayed(0x0101, 2000);
            int[] pos = new int[2];
            int x, y;
            locationView.getLocationOnScreen(pos);
            View popView = View.inflate(activity, R.layout.pop_stick_helper, null);
            // measure(0, 0) passes UNSPECIFIED specs, so the popup gets its natural size, which
            // then sets the window width and height.
            popView.measure(0, 0);  //这里相当于测量这个View
            stickPopup = new PopupWindow(popView, popView.getMeasuredWidth(), popView.getMeasuredHeight());

            stickPopup.setOutsideTouchable(true);

            if (!stickPopup.isShowing()) {
                // Aligns the popup's right edge 8 dp inside the row's right edge and 2 dp below
                // the row's top. Example: a row at (0, 400) on screen, 1080 px wide, with a 300 px
                // popup and dpToPx giving 24 and 6 px, gives x = 1080 - 300 - 24 = 756 and y =
                // 406.
                x = pos[0] + locationView.getWidth() - popView.getMeasuredWidth() - DeviceUtil.dpToPx(getContext(), 8.0F);
                y = pos[1] + DeviceUtil.dpToPx(getContext(), 2.0F);
                stickPopup.showAtLocation(locationView, Gravity.NO_GRAVITY, x, y);
                // Setting this flag after showing means stickReceiver will not show the guide
                // again.
                Utils.setBooleanPreference(activity, "is_show_stick_function", true);
                popView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stickPopup.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            //empty
        }
    }

    /**
     * Returns true when the fragment has no activity, when that activity is finishing, or when the
     * check itself throws.
     */
    private boolean isActivityGone() {
        boolean result;
        try {
            if (getActivity() == null || (getActivity() != null && getActivity().isFinishing())) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = true;
        }
        return result;
    }

    /**
     * Implemented by the host context; the retry button calls it to ask for another load of the
     * lines.
     */
    public interface RetryListener {
        void onRetry();
    }

    /**
     * Implemented by the host context; it is told before a line switch is handled, even when the
     * tap ends at login or VIP screens.
     */
    public interface SwitchListener {
        void onLineSwitch();
    }
}
