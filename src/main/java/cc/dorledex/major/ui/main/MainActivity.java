/*
 * Hosts the home screen of a VPN client: a start/stop button with an animation, a bottom sheet
 * listing VPN lines with an automatic-selection header row, and update, VIP and rating dialogs. A
 * connect request goes from checkVersionAndConnect through connectIfNetworkOk and connectToLine.
 * When no line is chosen it first goes through line testing, then through checkAccessAndConnect
 * and prepareConnectParams to startNativeConnect on a worker thread, which hands an INEControler a
 * ConnectParam. Results return as messages to ConnectResultHandler on the main thread, which
 * updates VpnState, the shared static vpnConnected flag and analytics maps. Line choices persist
 * in preferences ("auto_select_tab", "selected_line_obj") and updateLocalLine reads them back.
 */
package cc.dorledex.major.ui.main;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.Permissions;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.VpnLineAdapter;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.AnalyticsUtil;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.SpeedTester;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.entity.VpnLineName;
import cc.dorledex.major.iniResolve.IniUtil;
import cc.dorledex.major.iniResolve.IneRule;
import cc.dorledex.major.iniResolve.Leaf;
import cc.dorledex.major.receiver.ConnectionChangeReceiver;
import cc.dorledex.major.ui.MyVipActivity;
import cc.dorledex.major.ui.user.LogInActivity;
import cc.dorledex.major.ui.user.MineAty;
import cc.dorledex.major.ui.vpnline.VpnLineManager;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.MetroErrView;
import cc.dorledex.major.view.sweetalert.CommonDlg;
import cc.dorledex.major.view.sweetalert.MainTabDialog;

import com.airbnb.lottie.LottieAnimationView;
import com.wifiin.inesdk.INEControler;
import com.wifiin.inesdk.sdkEntity.ConnectParam;
import com.wifiin.inesdk.sdkEntity.Line;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener, ConnectionChangeReceiver.ConnectionListener {
    /**
     * Intent extra key read in onCreate; the value "start_vpn" (any case) makes
     * autoStartIfRequested call restartVpn.
     */
    private static final String CMD_KEY = "cmd";

    //扫描二维码跳转过来传递的命令,start_vpn
    private String command = "";

    //底部弹出框状态
    private int sheetState;
    /**
     * Controls the line-list panel; its callback empties the list on collapse and reloads it when
     * a drag starts from collapsed.
     */
    private BottomSheetBehavior<View> bottomSheet;
    //线路列表
    private RecyclerView lineRecycler;
    /**
     * Item clicks go through lineClickListener; the adapter shares the lines list, so clearing or
     * refilling that list changes what is shown after a notify.
     */
    private VpnLineAdapter lineAdapter;
    /**
     * Wraps lineAdapter and puts the automatic-selection row at position 0; every data change is
     * notified here so the header offset stays correct.
     */
    private HeaderAndFooterWrapper headerAdapter;
    //保存线路的集合
    private List<VpnLine> lines = new ArrayList<>();

    private View statusBarView;
    //点击开关
    private Button vpnButton;
    private LottieAnimationView animationView;

    //当前线路的显示行
    private TextView currentLineName;
    //箭头按钮，和显示线路列表关联的
    private ImageView lineSwitchArrow;
    //点击区域
    private View lineSwitchArea;

    private MetroErrView errorView;
    private View noSupportView;

    //需要发送给后台统计的params
    private Map<String, Object> connectParams = new HashMap<>();
    /**
     * Like connectParams above, filled just before a disconnect with smart mode, carrier codes and
     * the current line; the MSG_DISCONNECTED branch adds status and msg and then tracks it as
     * EndConnectVPN.
     */
    private Map<String, Object> stopParams = new HashMap<>();

    //dlg
    private CommonDlg dialog;
    private AppMessage progressMessage;
    private VpnResultReceiver resultReceiver;
    private ConnectionChangeReceiver connectionReceiver;
    /**
     * Passed to ineController.connect as the callback; results come back to connectHandler,
     * registered under VpnManager.MAIN_KEY, as VpnManager.MSG_* messages.
     */
    private VpnManager ineCallback;
    private INEControler ineController;
    /**
     * Created in initVpnService on the main thread, so messages posted from worker threads or
     * line-test callbacks are handled on the UI thread.
     */
    private ConnectResultHandler connectHandler;
    /**
     * Set to true on the worker thread in startNativeConnect and cleared on every message that
     * ConnectResultHandler handles for a live activity.
     */
    private boolean connecting;
    /**
     * UI-side mirror of the tunnel state, written only by updateVpnState; refreshLineList reads it
     * to skip line tests while connecting or connected.
     */
    private VpnState vpnState = VpnState.NotConnect;
    //点击管理线路
    private VpnLineAdapter.OnItemClickListener lineClickListener = new VpnLineAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position, VpnLine vpnLine) {
            // The adapter may report a row with no line; such clicks are ignored.
            if (vpnLine == null) {
                return;
            }
            // Manual mode is recorded before any checks, so even a click that ends at the login
            // page leaves "auto_select_tab" at TabUser.
            Utils.setStringPreference(getApplicationContext(), "auto_select_tab", "TabUser");
            // The saved manual line; a click on that same line returns without reconnecting.
            VpnLine currentLine = Utils.getSelectedLine(getApplicationContext().getApplicationContext());
            Logger.logError(logTag, "currentLine:" + vpnLine + "selectedLine:" + currentLine);
            //选中的不允许反复选择
            if (currentLine != null && currentLine.equals(vpnLine)) {
                return;
            }
            // Mode 0 lines connect without checks. Mode 1 lines need a logged-in user (id > 0) who
            // is VIP. While a tunnel is up (vpnConnected) a confirmation dialog comes first;
            // otherwise the switch happens directly.
            if (vpnLine.getMode() == 0) {
                if (InVpnApplication.vpnConnected) {
                    showSelectServiceDialog(vpnLine);
                } else {
                    switchLineWhenConnected(vpnLine);
                }

            } else if (vpnLine.getMode() == 1) {
                if (UserSession.getInstance().getUserId(getApplicationContext()) > 0) {
                    if (UserSession.getInstance().isVip(getApplicationContext())) {
                        if (InVpnApplication.vpnConnected) {
                            showSelectServiceDialog(vpnLine);
                        } else {
                            switchLineWhenConnected(vpnLine);
                        }
                    } else {
                        openVipPage();
                    }
                } else {
                    startActivity(new Intent(MainActivity.this, LogInActivity.class));
                }
            }
        }
    };

    /**
     * Must run before syncVpnState and anything else that reads ineController or animationView;
     * onCreate calls it first.
     */
    private void initVpnService() {
        //广播接收的消息来源
        IntentFilter intentFilter = new IntentFilter();
        // This action passes the filter, but VpnResultReceiver only acts on the start_vpn and
        // stop_vpn actions.
        intentFilter.addAction("cc.speedin.international.global.ad_switch_amount");
        intentFilter.addAction("cc.speedin.international.global.main.start_vpn");
        intentFilter.addAction("cc.speedin.international.global.main.stop_vpn");

        resultReceiver = new VpnResultReceiver();
        // From API 33 the receiver is registered with the not-exported flag, so only broadcasts
        // from this app reach it. Older releases take only senders that hold the app's own
        // signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, intentFilter, Permissions.VPN_CONTROL, null);
        }

        //初始化VPN连接及其回调
        connectHandler = new ConnectResultHandler(this);
        // Takes the application-wide controller, so the tunnel state seen here is the same one
        // other screens and the VPN service see.
        ineController = InVpnApplication.getInstance().getVpnController();
        ineController.initINEServer();

        ineCallback = VpnManager.getInstance();
        // Without this registration connect, error and disconnect results would not reach this
        // screen.
        ineCallback.registerHandler(VpnManager.MAIN_KEY, connectHandler);

        animationView = findViewById(R.id.id_vpn_anim);
        // Lottie loads image assets from the "images" assets folder; updateAnimation later narrows
        // the frame range for each state.
        animationView.setImageAssetsFolder("images");
        animationView.setRepeatMode(ValueAnimator.RESTART);
        animationView.playAnimation();
    }

    private void initLineList() {
        // Initial list for key "TabOther"; an empty or null result leaves the list empty with only
        // the header row.
        List<VpnLine> lineDatas = VpnLineManager.getInstance().getLines("TabOther");
        if (lineDatas != null && lineDatas.size() > 0) {
            lines.addAll(lineDatas);
        }

        lineRecycler.setLayoutManager(new LinearLayoutManager(this));
        lineAdapter = new VpnLineAdapter(this, lines);
        // 给rv添加头部视图
        headerAdapter = new HeaderAndFooterWrapper<>(lineAdapter);
        // Inflated without a parent, so the header's root layout params from the XML are not
        // applied.
        View header = LayoutInflater.from(this).inflate(R.layout.item_vpn_line, null);
        // Also sets checkedIcon, which updateLineName and updateAutoSelectIcon use later; this
        // call must come before them.
        setupAutoLineItem(header);
        headerAdapter.addHeaderView(header);
        //绑定点击事件
        lineAdapter.setListener(lineClickListener);
        lineRecycler.setAdapter(headerAdapter);
    }

    /**
     * Turns the header row into the "fastest line" entry: fixed label and icon, and a click that
     * goes back to automatic selection.
     */
    private void setupAutoLineItem(View item) {
        TextView name = item.findViewById(R.id.id_tv_line_name);
        name.setText(R.string.line_fast);
        View lineImg = item.findViewById(R.id.id_iv_line_group);
        lineImg.setBackground(ContextCompat.getDrawable(this, R.drawable.line_auto));
        // Field assignment that other methods depend on; it holds the checked or unchecked mark
        // for the automatic row.
        checkedIcon = item.findViewById(R.id.id_iv_line_checked);
        // 点击「快速选线」
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logError(logTag, "自动选陆");
                // 强制回到 自动选线 的状态，直到有了下一次的有效切换
                Utils.setStringPreference(getApplicationContext(), "auto_select_tab", "TabOther");
                Utils.setStringPreference(getApplicationContext(), "selected_line_obj", "");

                // 快速连接
                checkVersionAndConnect();
                setSheetExpanded(false);
            }
        });
    }

    //底部线路选择列表
    private void initBottomSheet() {
        // Attaches to the bottom_sheet view; the behaviour must be set on that view in the layout
        // or from() throws.
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                String stateDesc = "null";
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        stateDesc = "STATE_COLLAPSED";
                        // The list is emptied whenever the sheet settles collapsed; it is filled
                        // again on the next drag or expand.
                        lines.clear();
                        headerAdapter.notifyDataSetChanged();
                        lineSwitchArrow.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.arrow_select_line));
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        stateDesc = "STATE_DRAGGING";
                        // Only a drag that starts from collapsed reloads the list; sheetState
                        // holds the previous state because it is written at the end of this
                        // callback.
                        if (sheetState == BottomSheetBehavior.STATE_COLLAPSED) {
                            refreshLineVisibility();
                        }
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        stateDesc = "STATE_SETTLING";
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        stateDesc = "STATE_EXPANDED";
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        stateDesc = "STATE_HIDDEN";
                        break;
                }
                Logger.logError(logTag, "newState:" + stateDesc + ",status:" + newState);
                // Recorded after the switch so the DRAGGING case above can compare against the
                // state before this change.
                sheetState = newState;
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
    }

    /**
     * Picks one of three panels: the list when lines were fetched and overseas lines exist, the
     * unsupported-region view when fetched but none apply, otherwise the error view with a retry.
     */
    private void refreshLineVisibility() {
        if (VpnLineManager.getInstance().isLinesAvailable()) {
            //拉取到了线路信息
            if (VpnLineManager.getInstance().isOverseasAvailable()) {
                // 「可用」
                lineRecycler.setVisibility(View.VISIBLE);
                noSupportView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);

                // Refreshes even when the list was already shown, since the line manager may have
                // new data.
                refreshLineList();   //有可能是之前覆盖页面，但更新了列表，所以刷新列表数据
            } else {
                // 当前地区不支持
                noSupportView.setVisibility(View.VISIBLE);
                lineRecycler.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
            }
        } else {
            errorView.setVisibility(View.VISIBLE);
            // Error code passed to MetroErrView as it stands; its meaning sits in that view.
            errorView.setErrState(257);
            lineRecycler.setVisibility(View.GONE);
            noSupportView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads lines for key "fragmentB", swaps the arrow to its open form and starts a line test.
     */
    private void refreshLineList() {
        List<VpnLine> currentLines = VpnLineManager.getInstance().getLines("fragmentB");
        // A null or empty result keeps whatever the list already holds instead of clearing it.
        if (currentLines != null && currentLines.size() > 0) {
            lines.clear();
            lines.addAll(currentLines);
        }
        headerAdapter.notifyDataSetChanged();
        //箭头变化
        lineSwitchArrow.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.arrow_select_line_close));
        // Line tests are skipped while the tunnel is up or being set up, so probes do not run
        // through the tunnel.
        if (InVpnApplication.vpnConnected || vpnState == VpnState.Connecting || vpnState == VpnState.Connected) {
            return;
        }
        //开始线路测试
        VpnLineManager.getInstance().startLineTest("fragmentB");
    }

    /**
     * Shown once, on the first connect attempt; confirming runs the same steps as the normal
     * connect branch of checkVersionAndConnect.
     */
    private void showLinePromptDialog() {
        final MainTabDialog lineDialog = new MainTabDialog(this);
        lineDialog.setDialogModel(MainTabDialog.DialogType.LinePrompt)
                .setLinePromptClickListener(new MainTabDialog.OnLinePromptClickListener() {

                    @Override
                    public void onSure() {
                        // Loads the saved manual line into selectedLine first, because
                        // connectIfNetworkOk takes it as the argument.
                        updateLocalLine();
                        connectIfNetworkOk(selectedLine);
                        lineDialog.dismiss();
                    }
                });
        // Showing a dialog on a finishing activity can fail, so the show is skipped then.
        if (!isFinishing())
            lineDialog.show();
    }

    /**
     * The error view's retry refetches lines on a worker thread; lineHandler then calls
     * refreshLineVisibility on the main thread.
     */
    MetroErrView.RetryListener retryListener = new MetroErrView.RetryListener() {
        @Override
        public void onRetry() {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    // The false argument is passed through to the line manager as it stands;
                    // results arrive on lineHandler.
                    VpnLineManager.getInstance().refreshLines(getApplicationContext(), false, lineHandler);
                }
            });
        }
    };
    /**
     * Set in setupAutoLineItem; stays null until initLineList has run.
     */
    private ImageView checkedIcon;


    /**
     * Binds views; vpnButton and animationView must exist before updateVpnState, which
     * syncVpnState calls later in onCreate.
     */
    private void findViews() {
        progressMessage = new AppMessage();

        statusBarView = findViewById(R.id.id_main_status_bar);
        lineRecycler = findViewById(R.id.id_recycler_line);
        vpnButton = findViewById(R.id.id_iv_vpn_btn);
        // Initial label matching the NotConnect state.
        vpnButton.setText(R.string.launch);
        currentLineName = findViewById(R.id.id_tv_current_line);
        lineSwitchArrow = findViewById(R.id.id_iv_line_switch);
        lineSwitchArea = findViewById(R.id.id_rl_line_switch);
        errorView = findViewById(R.id.id_line_err);
        noSupportView = findViewById(R.id.id_loc_no_support);
    }

    //线路弹框勾选
    private void switchLineWhenConnected(VpnLine line) {
        // Saving first means the restartVpn triggered by MSG_SELECT_LINE_SUCCESS reads this line
        // back through updateLocalLine.
        Utils.saveSelectedLine(getApplicationContext(), line);
        // Lines with abroad == 1 first reset the smart models on a worker thread behind a progress
        // message; other lines go straight to the success message.
        if (line.getAbroad() == 1) {
            Logger.logError(logTag, "switchOnConn 关闭");
            progressMessage.showProgress(this, getResources().getString(R.string.intelli_module_setting));
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    Utils.resetSmartModels(getApplicationContext());
                    // Posted to statusHandler so the UI work and restartVpn run on the main thread
                    // after the reset finishes.
                    statusHandler.sendEmptyMessage(ConnectResultHandler.MSG_SELECT_LINE_SUCCESS);
                }
            });
        } else {
            statusHandler.sendEmptyMessage(ConnectResultHandler.MSG_SELECT_LINE_SUCCESS);
        }
    }

    /**
     * The line used for the next or current connection; null means automatic selection. It is set
     * by updateLocalLine, connectToLine and MSG_SELECT_LINE.
     */
    private VpnLine selectedLine;

    /**
     * Any open confirmation dialog is closed before leaving for the VIP page.
     */
    private void openVipPage() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        startActivity(new Intent(MainActivity.this, MyVipActivity.class));
    }

    private void showSelectServiceDialog(final VpnLine line) {
        // Only one confirmation dialog is kept; an earlier one is dismissed before the field is
        // replaced.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Confirm runs the same save, reset and restart sequence as switchLineWhenConnected;
        // cancel leaves the current line and tunnel untouched.
        dialog = new CommonDlg(MainActivity.this).setTitleText(getResources().getString(R.string.select_service_toast))
                .setCancelText(getResources().getString(R.string.cancel))
                .setConfirmText(getResources().getString(R.string.confirm))
                .setSureClickListener(new CommonDlg.OnSureClickListener() {
                    @Override
                    public void onSure(String text) {
                        // 切换线路操作是异步的
                        Utils.saveSelectedLine(getApplicationContext(), line);
                        //关闭智能合包，显示提示并在后台重置为默认
                        if (line.getAbroad() == 1) {
                            // progressMessage is normally created in findViews; this guard creates
                            // one if it is missing.
                            if (progressMessage == null) {
                                progressMessage = new AppMessage();
                            }
                            // The dialog stays open until statusHandler dismisses it after the
                            // reset.
                            progressMessage.showProgress(MainActivity.this, getResources().getString(R.string.intelli_module_setting));
                            ThreadUtil.execute(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.resetSmartModels(getApplicationContext());
                                    statusHandler.sendEmptyMessage(ConnectResultHandler.MSG_SELECT_LINE_SUCCESS);
                                }
                            });
                        } else {
                            statusHandler.sendEmptyMessage(ConnectResultHandler.MSG_SELECT_LINE_SUCCESS);
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Created while the activity is constructed on the main thread, so it runs there; worker
     * threads use it to hand back after the smart-model reset.
     */
    private Handler statusHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any progress message is cancelled first, whatever the message code.
            if (progressMessage != null) {
                progressMessage.cancelProgress();
            }
            switch (msg.what) {
                case ConnectResultHandler.MSG_SELECT_LINE_SUCCESS:
                    // Redraws the list so the new selection's mark shows before the sheet
                    // collapses.
                    headerAdapter.notifyDataSetChanged();
                    setSheetExpanded(false);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Disconnects and reconnects through reconnectPending when a tunnel is up or
                    // connecting, otherwise connects directly with the new line.
                    restartVpn();
                    break;
            }
            return true;
        }
    });


    /**
     * The VPN button, the line-switch area and the two navigation rows share onClick, which
     * dispatches on the view id.
     */
    private void bindClickListeners() {
        vpnButton.setOnClickListener(this);
        lineSwitchArea.setOnClickListener(this);
        findViewById(R.id.id_rl_mine).setOnClickListener(this);
        findViewById(R.id.id_rl_go_vip).setOnClickListener(this);
        // The retry in the line error view refetches lines.
        errorView.setRetryListener(retryListener);
    }

    /**
     * From API 19 the status bar is made translucent and a spacer view is sized to its height so
     * content starts below it.
     */
    protected void applyStatusBarInset() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
            // The params object is changed in place and no setLayoutParams call follows, so the
            // new height applies when the view is next laid out.
            params.height = DeviceUtil.getStatusBarHeight(this);
        }
    }

    /**
     * States shown on the button and animation; syncVpnState maps controller state 1 to
     * Connecting, 2 to Connected, 3 to DisConnecting and 4 to NotConnect.
     */
    public enum VpnState {
        NotConnect, Connecting, Connected, DisConnecting;
    }

    @Override
    public void onContentChanged() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The order below matters: the controller and animation come first, then views, the list
        // (which sets checkedIcon), the insets and listeners, then the state sync that uses all of
        // them.
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout picks up the chosen language.
        Utils.applyLanguage(this);

        setContentView(R.layout.activity_invpn);

        // Extras can be absent, and getString returns null when the key is missing;
        // autoStartIfRequested handles both through TextUtils.isEmpty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            command = extras.getString(CMD_KEY);
            Logger.logError(logTag, "oncreate cmd:" + command);
        }

        initVpnService();

        //控件绑定
        findViews();

        //线路列表逻辑
        initLineList();

        //Activity全屏显示，且状态栏被覆盖掉
        applyStatusBarInset();

        //绑定事件
        bindClickListeners();

        // Restores the button and animation from the controller, because the tunnel may already be
        // up when the activity is recreated.
        syncVpnState();

        //扫码跳转进来时自动连接VPN
        autoStartIfRequested();

        //底部线路选择列表
        initBottomSheet();

        // Line-manager updates for key "fragmentB" reach fragmentHandler; the registration is
        // removed in onDestroy.
        VpnLineManager.getInstance().registerHandler("fragmentB", fragmentHandler);

        // Asks for update information; replies arrive on serviceHandler.
        requestServiceData();
    }

    private void autoStartIfRequested() {
        // The comparison ignores case, so "START_VPN" also starts the tunnel.
        if (!TextUtils.isEmpty(command) && command.equalsIgnoreCase("start_vpn")) {
            restartVpn();
        }
    }

    //vpnstate
    private void syncVpnState() {
        // selectedLine is still null during onCreate, so onConnected and onConnecting get null
        // here; the state codes are mapped as in the VpnState comment.
        if (ineController.getINEState() == 2) {
            InVpnApplication.vpnConnected = true;

            onConnected(selectedLine);
            updateVpnState(VpnState.Connected);

        } else if (ineController.getINEState() == 4) {
            InVpnApplication.vpnConnected = false;

            updateVpnState(VpnState.NotConnect);

        } else if (ineController.getINEState() == 1) {
            onConnecting(selectedLine);
            updateVpnState(VpnState.Connecting);

        } else if (ineController.getINEState() == 3) {

            updateVpnState(VpnState.DisConnecting);
        }

    }

    /**
     * Line-manager updates: code 0 redraws the list through headerAdapter; the other codes are
     * accepted without action.
     */
    private Handler fragmentHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                headerAdapter.notifyDataSetChanged();
            } else if (msg.what == 1) {

            } else if (msg.what == 2) {

            }
            return true;
        }
    });


    private Handler lineHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Logger.logError("#####", "收到请求线路结束的hanler,what" + msg.what);
            // Both results (1 and 0) rerun refreshLineVisibility, which chooses the list, error or
            // unsupported view from the manager's current state.
            if (msg.what == 1) {
                refreshLineVisibility();
            } else if (msg.what == 0) {
                refreshLineVisibility();
            }
            return true;
        }
    });

    /**
     * Guards requestServiceData so only one update check is in flight.
     */
    private boolean requestingService = false;
    private Handler serviceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The flag is reset for every reply, so a failed check can be retried.
            requestingService = false;
            switch (msg.what) {
                case 1:
                    if (msg.obj != null) {
                        ServiceData serviceModel = (ServiceData) msg.obj;
                        // A reply reaches handleServiceData only with what == 1, a ServiceData
                        // object, non-null fields and a non-null URL.
                        if ((serviceModel.getFields() != null) && (serviceModel.getFields().getUrl() != null)) {
                            handleServiceData(serviceModel);
                        }
                    }
                    break;
            }
            return true;
        }
    });

    protected void logPauseFrag() {
        Logger.logError(logTag, "onPauseFrag");
    }

    @Override
    public void onDestroy() {
        Logger.logError(logTag, "Vpn fragment destroy");
        // Unregisters only the broadcast receiver from initVpnService; the connectivity receiver
        // is handled in onStop.
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
        }
        // Removes fragmentHandler from the line manager so it no longer gets updates after
        // destroy.
        VpnLineManager.getInstance().unregisterHandler("fragmentB");
        super.onDestroy();
    }

    private void refreshVipStatus() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the full refresh on every return to the screen, including after login, VIP or
        // settings pages.
        refreshOnResume();
    }

    /**
     * Order matters: the state sync first, then updateLocalLine sets selectedLine, which
     * updateLineName reads.
     */
    protected void refreshOnResume() {
        Logger.logError(logTag, "onResumeFrag");
        //刷线VPN状态显示
        syncVpnState();

        updateLocalLine();
        //刷新线路显示
        updateLineName();
        //刷新VIP 展示
        refreshVipStatus();
        //如果VIP的过期时间小于当前时间,需要更新密码 并且 密码授权信息为空
        if (UserSession.getInstance().isVip(getApplicationContext())
                && System.currentTimeMillis() > UserSession.getInstance().getAuthorityUpdateTime(getApplicationContext())
                && TextUtils.isEmpty(Utils.getStringPreference(getApplicationContext(), "vpn_authority_info", ""))) {
            // Refreshes VPN credentials only when the user is VIP, the stored authority update
            // time has passed and no cached authority string exists.
            Utils.refreshAuthority(getApplicationContext());
        }
        //定时测速
        if (System.currentTimeMillis() >= Utils.getLongPreference(getApplicationContext(), "speed_type_after_vpn", 0L)
                && !InVpnApplication.vpnConnected) {
            SpeedTester speedTester = new SpeedTester(getApplicationContext(), InVpnApplication.vpnConnected,
                    AccountUtil.isSmartModelSwitchOn(getApplicationContext()));
            // The empty type argument here differs from the "speed_type_after_vpn" value used
            // after a connect.
            speedTester.testSpeed(null, null, "");
        }

    }

    /**
     * Maps a connect error code to a message resource and shows it as a long toast; unknown codes
     * use the generic feedback string.
     */
    private void showErrorMessage(Context context, int error) {
        int errId = R.string.ine_err_hurry_feedback;

        switch (error) {
            case 3007:
                errId = R.string.ine_err_3007;
                break;
            case 3004:
                errId = R.string.ine_err_3004;
                break;
            case 3006:
                errId = R.string.ine_err_3006;
                break;
            case 3012:
                errId = R.string.ine_err_3012;
                break;
            case 3025:
                errId = R.string.ine_err_3025;
                break;
            case 3009:
                errId = R.string.ine_err_analysis_dns;
                break;
            case 3030:
                errId = R.string.ine_err_3030;
                break;
            case 3035:
                errId = R.string.ine_err_3035;
                break;
            default:
                break;
        }

        String text = "";
        // These four resources are format strings with a slot for the code: error 3007 fills it
        // with "3007", and an unknown code such as 1234 gives the feedback text with "1234".
        if (errId == R.string.ine_err_3007 || errId == R.string.ine_err_3012 || errId == R.string.ine_err_3030 || errId == R.string.ine_err_hurry_feedback) {
            text = String.format(context.getResources().getString(errId), String.valueOf(error));
        } else {
            text = context.getResources().getString(errId);
        }
        Logger.logError(logTag, "code:" + error + "msg:" + text);
        ToastUtil.showToastLong(context, text);

    }

    @Override
    public void onClick(View v) {
        // Dispatches the views bound in bindClickListeners.
        switch (v.getId()) {
            case R.id.id_iv_vpn_btn:
                Logger.logError(logTag, "点击Vpn");
                onVpnButtonClick();
                break;
            case R.id.id_rl_mine:
                Intent mine = new Intent(MainActivity.this, MineAty.class);
                startActivity(mine);
                break;
            case R.id.id_rl_go_vip:
                Intent vip = new Intent(MainActivity.this, MyVipActivity.class);
                startActivity(vip);
                break;
            case R.id.id_rl_line_switch:
                // The local variable hides the sheetState field; the live state from the behaviour
                // decides the toggle, and a sheet mid-drag or settling is left alone.
                int sheetState = bottomSheet.getState();
                if (sheetState == BottomSheetBehavior.STATE_COLLAPSED) {
                    setSheetExpanded(true);
                } else if (sheetState == BottomSheetBehavior.STATE_EXPANDED) {
                    setSheetExpanded(false);
                }
                break;
        }
    }

    private void onVpnButtonClick() {
        // 在控制连接的时候，需要判断当前的连接状态
        int curConState = ineController.getINEState();
        // Only controller states 2 (disconnect) and 4 (connect) act; taps during 1 or 3 do
        // nothing, and updateVpnState also makes the button unclickable in those states.
        if (curConState == 2) {
            disconnectVpn();

        } else if (curConState == 4) {
            checkVersionAndConnect();
        }

    }

    //修改展开的状态
    private void setSheetExpanded(boolean isExpand) {
        // Collapsing also fires the sheet callback, which empties the list.
        bottomSheet.setState(isExpand ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
        if (isExpand) {
            // Expanding reloads the list and picks the visible panel; collapsing needs no reload.
            refreshLineVisibility();
        }
    }

    //点击VPN按钮之后检查手机版本，安卓版本要4.4以上
    private void checkVersionAndConnect() {
        // The release string is only logged; the SDK_INT check below decides.
        String androidVersion = android.os.Build.VERSION.RELEASE;
        Logger.logError(logTag, "" + androidVersion.compareTo("4.4"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // After the first attempt the "dialog_flag" preference is "true" and connecting goes
            // straight ahead; before that the line prompt dialog is shown instead.
            if ("true".equals(Utils.getStringPreference(getApplicationContext(), "dialog_flag", "false"))) {
                updateLocalLine();
                connectIfNetworkOk(selectedLine);
            } else {
                //第一次点击按钮，先弹出一个线路提示框做引导
                Utils.setStringPreference(getApplicationContext(), "dialog_flag", "true");

                // The flag is already saved, so the prompt appears only once even if it is
                // dismissed without confirming.
                showLinePromptDialog();
            }

        } else {
            ToastUtil.show(this, getString(R.string.toast_version));
        }
    }

    private void connectIfNetworkOk(VpnLine line) {
        //拿到当前系统的网络类型
        String networkType = DeviceUtil.getNetworkType();
        // An empty network type counts as offline; the user gets a toast and the state is not
        // changed.
        if (TextUtils.isEmpty(networkType)) {
            ToastUtil.showToastLong(this, getString(R.string.internet_error));
        } else {
            connectToLine(line);
        }

    }

    private boolean reconnectPending;

    /**
     * Fills stopParams for the EndConnectVPN event before asking the controller to disconnect; the
     * result comes back as MSG_DISCONNECTED.
     */
    private void disconnectVpn() {
        stopParams.clear();
        if (AccountUtil.isSmartModelSwitchOn(getApplicationContext())) {
            stopParams.put("smart_mode", 1);
        } else {
            stopParams.put("smart_mode", 0);
        }
        stopParams.put("operator", DeviceUtil.getOperator(getApplicationContext()));

        stopParams.put("mcc", DeviceUtil.getMcc(getApplicationContext()));
        stopParams.put("mnc", DeviceUtil.getMnc(getApplicationContext()));
        if (selectedLine != null) {
            stopParams.put("line_name", AnalyticsUtil.formatLineName(selectedLine.getLineName()));
            stopParams.put("line", selectedLine.getHost());
            stopParams.put("port", selectedLine.getPort());
        }
        // Shows disconnecting at once; the handler moves to NotConnect when the disconnect
        // callback arrives.
        updateVpnState(VpnState.DisConnecting);

        ineController.disconnect(getApplicationContext());
    }

    private void connectToLine(VpnLine line) {
        // The UI shows connecting before the line is known; every failure path below resets it to
        // NotConnect.
        onConnecting(line);

        // A non-null line is a manual choice and connects directly; null means automatic selection
        // through a line test.
        if (line != null) {
            //手动选线
            selectedLine = line;

            checkAccessAndConnect(line);

        } else {
            // Lines fetched but none offered for the region: the user is told no server is
            // available, without running a test.
            if (VpnLineManager.getInstance().isLinesAvailable() && !VpnLineManager.getInstance().isOverseasAvailable()) {
                ToastUtil.show(this, getString(R.string.home_no_server));
                updateVpnState(VpnState.NotConnect);
                return;
            }
            //在handler中保存连接需要的线路信息

            VpnLineManager.getInstance().selectBestLines(getApplicationContext(), new VpnLineManager.LineTestCallback() {
                @Override
                public void onResult(int exitCode, VpnLine vpnLine) {
                    // The test callback may run off the main thread, so its result is posted to
                    // connectHandler as MSG_SELECT_LINE with the exit code in arg1 and the line in
                    // obj.
                    Message msg = connectHandler.obtainMessage();
                    msg.what = ConnectResultHandler.MSG_SELECT_LINE;
                    msg.arg1 = exitCode;
                    msg.obj = vpnLine;
                    connectHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Picks a connecting message by the line's abroad flag, null counting as 0, then moves the UI
     * to Connecting.
     */
    private void onConnecting(VpnLine currentLine) {
        String message;
        if (currentLine == null) {
            message = getResources().getString(R.string.connecting_china);
        } else if (currentLine.getAbroad() == 1) {
            message = getResources().getString(R.string.connecting_other);
        } else if (currentLine.getAbroad() == 0) {
            message = getResources().getString(R.string.connecting_china);
        }

        updateVpnState(VpnState.Connecting);
    }

    /**
     * Builds a connected message from the line's abroad flag when a line is known, then moves the
     * UI to Connected.
     */
    private void onConnected(VpnLine currentLine) {

        String message = "";
        if (currentLine != null) {
            if (currentLine.getAbroad() == 1) {
                message = getResources().getString(R.string.connected_other);
            } else if (currentLine.getAbroad() == 0) {
                message = getResources().getString(R.string.connected_china);
            }
        }

        updateVpnState(VpnState.Connected);

    }

    /**
     * Mode 1 lines need a logged-in VIP user: without a login the login page opens, and a non-VIP
     * user gets the VIP dialog; both reset the state to NotConnect.
     */
    private void checkAccessAndConnect(VpnLine line) {

        if (line != null && line.getMode() == 1) {
            if (UserSession.getInstance().getUserId(getApplicationContext()) <= 0) {
                //登录入口判断
                startActivity(new Intent(MainActivity.this, LogInActivity.class));
                updateVpnState(VpnState.NotConnect);
                return;
            } else {
                if (!UserSession.getInstance().isVip(getApplicationContext())) {
                    showNoVipDialog();
                    updateVpnState(VpnState.NotConnect);
                    return;
                }
            }
        }
        // Mode 0 lines and null lines go straight to building the connect parameters.
        prepareConnectParams(line);
    }

    //连接VPN params
    private void prepareConnectParams(final VpnLine line) {
        // connectParams is reused across attempts; clearing drops status and code keys left from
        // the previous result.
        connectParams.clear();
        if (AccountUtil.isSmartModelSwitchOn(getApplicationContext())) {
            connectParams.put("smart_mode", 1);
        } else {
            connectParams.put("smart_mode", 0);
        }
        connectParams.put("operator", DeviceUtil.getOperator(getApplicationContext()));

        connectParams.put("mcc", DeviceUtil.getMcc(getApplicationContext()));
        connectParams.put("mnc", DeviceUtil.getMnc(getApplicationContext()));
        // Reads the line name from selectedLine rather than from the argument; both callers set
        // selectedLine to that same line beforehand.
        connectParams.put("line_name", AnalyticsUtil.formatLineName(selectedLine.getLineName()));
        connectParams.put("line", line.getHost());
        connectParams.put("port", line.getPort());

        // The host is kept in the shared static and in the "select_url" preference before the
        // connect starts.
        InVpnApplication.currentLineHost = line.getHost();
        Utils.setStringPreference(getApplicationContext(), "select_url", line.getHost());
        Logger.logError(logTag, line.getHost());
        // startNativeConnect may make blocking server calls for credentials, so it runs on a
        // worker thread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                startNativeConnect(line);
            }
        });

    }

    //发起native连接
    private void startNativeConnect(VpnLine line) {
        String ruleString;
        // Marks that a native connect is in flight; the handler clears it on the next result.
        connecting = true;
        ruleString = Utils.getVpnRule(MainActivity.this.getApplication().getApplicationContext(), ineController);


        ConnectParam connectParam;
        // Mode 1 uses the stored paid credentials and refreshes them from the server once if they
        // are invalid; other modes use free credentials, fetching new ones when invalid.
        if (line.getMode() == 1) {
            connectParam = AccountUtil.getVpnAuthority(getApplicationContext());
            if (!AccountUtil.isAuthorityValid(connectParam)) {
                new ServerApi().updateVpnAuthority(getApplicationContext());
                connectParam = AccountUtil.getVpnAuthority(getApplicationContext());
            }
        } else {
            connectParam = AccountUtil.getFreeVpnAuthority(getApplicationContext());
            if (!AccountUtil.isAuthorityValid(connectParam)) {
                connectParam = new ServerApi().requestFreeAuthority(getApplicationContext());
            }
        }
        // With no valid credentials a MSG_CONNECT_ERROR with code 4000 is posted; the handler then
        // skips disconnectVpn because no connect was made.
        if (!AccountUtil.isAuthorityValid(connectParam)) {
            Message msg = connectHandler.obtainMessage();
            msg.what = ConnectResultHandler.MSG_CONNECT_ERROR;
            msg.arg1 = 4000;
            msg.obj = "没有获得鉴权信息";
            connectHandler.sendMessage(msg);
            return;
        }
        List<Line> lines = new ArrayList<>();
        //仅在发起连接请求时，使用当前正在使用的线路 Host-Pair
        lines.add(new Line(line.getHost(), line.getPort()));
        connectParam.setLines(lines);
        connectParam.setSmart(false);
        connectParam.setIp(line.getHost());
        connectParam.setPort(line.getPort());
        connectParam.setFlowLimit(999999999L);
        connectParam.setFlowCurrent(0L);
        connectParam.setDnsOverTcp(true);
        connectParam.setUdpOverTcp(true);

        //从规则文件中读取dns服务器，为空时使用系统dns
        String dnsHost = null;
        // The DNS server comes from the general section of the rule file; any missing step leaves
        // dnsHost null.
        IneRule rule = IniUtil.parse(ruleString);
        if (rule != null) {
            Leaf leaf = rule.getLeaf(IneRule.SECTION_GENERAL);
            if (leaf != null) {
                dnsHost = leaf.getDnsServer();
            }
        }

        // Without a rule-file DNS a fixed address is used with type "systemdns"; a rule-file
        // server is sent with type "normaldns".
        if (dnsHost == null) {
            connectParam.setDns("8.8.8.8");
            connectParam.setDnsType("systemdns");
        } else {
            Logger.logError(logTag, "规则文件中的dns:" + dnsHost);
            connectParam.setDns(dnsHost);
            connectParam.setDnsType("normaldns");
        }

        // A provider of "WS" (any case) passes 2 as the connect type and any other value passes 1;
        // the title, icon, activity class and texts feed the controller's notification.
        ineController.connect(getApplicationContext(), connectParam,
                "WS".equalsIgnoreCase(line.getProvider()) ? 2 : 1,
                getString(R.string.main_title),
                R.drawable.logo,
                MainActivity.class.getName(),
                getString(R.string.ine_notify_content),
                getString(R.string.ine_notify_title),
                ineCallback);
    }

    //选中的线路
    private void updateLocalLine() {
        // Sets selectedLine to the saved line only when it is still in the managed list; otherwise
        // selectedLine becomes null, which means automatic selection.
        Context context = getApplicationContext();
        List<VpnLine> lineDatas = Utils.getManagedLines(context);
        VpnLine savedLine = Utils.getSelectedLine(context); //最近一次用户选中的线路
        Logger.logError(logTag, "updateLocalLine()+ selectedLine:" + savedLine + "lineDatas:" + lineDatas);
        // A saved line that is no longer offered, or an empty list, falls back to null.
        if (lineDatas.size() > 0 && savedLine != null && lineDatas.contains(savedLine)) {
            selectedLine = savedLine;
        } else {
            //将手动选择清空
            selectedLine = null;
        }

    }

    private void showNoVipDialog() {
        // Any exception from building or showing the dialog is swallowed, so a failure just leaves
        // no dialog.
        try {
            if (!isFinishing()) {
                final CommonDlg vipDialog = new CommonDlg(this);
                vipDialog.setTitleText(getString(R.string.line_switch_no_vip_note))
                        .setCancelText(getResources().getString(R.string.cancel))
                        .setConfirmText(getResources().getString(R.string.common_ok))
                        .setSureClickListener(new CommonDlg.OnSureClickListener() {

                            @Override
                            public void onSure(String text) {
                                startActivity(new Intent(MainActivity.this, MyVipActivity.class));
                                vipDialog.dismiss();
                            }
                        });
                if (!isFinishing()) {
                    vipDialog.show();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the current-line label and sets the header's check mark from the saved mode and
     * selectedLine.
     */
    private void updateLineName() {
        if (isFinishing()) {
            return;
        }
        // With no cached lines the label asks the user to choose and the check mark is left as it
        // is.
        boolean hasLines = VpnLineManager.getInstance().loadCachedLines(getApplicationContext());
        if (!hasLines) {
            currentLineName.setText(getResources().getString(R.string.please_choose_en));
            return;
        }

        Logger.logError(logTag, "setSelectLineName() + selectedLine:" + selectedLine);

        StringBuilder builder = new StringBuilder();
        //判断是否为自动选线
        boolean autoLine = false;
        // The default is TabOther, so a fresh install counts as automatic mode.
        String tabName = Utils.getStringPreference(getApplicationContext(), "auto_select_tab", "TabOther");
        if ("TabOther".equalsIgnoreCase(tabName)) {
            autoLine = true;
            builder.append(getString(R.string.line_fast));
            checkedIcon.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.line_checked));
        } else {
            checkedIcon.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.line_unchecked));
        }

        // Appends a space and the first English name; in automatic mode with a line named "Tokyo"
        // the label becomes the fast-line text, a space and "Tokyo".
        if (selectedLine != null) {
            for (VpnLineName vpnLineName : selectedLine.getLineName()) {
                if ("en".equals(vpnLineName.getLanguage())) {
                    builder.append(" ").append(vpnLineName.getName());
                    break;
                }
            }
            currentLineName.setText(builder.toString());
        } else {
            // With no selected line the label is the fast-line text in automatic mode, otherwise
            // the choose prompt.
            currentLineName.setText(getResources().getString(autoLine ? R.string.line_fast : R.string.please_choose_en));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 0 with RESULT_OK reconnects, so the returned choice takes effect.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                restartVpn();
            } else if (requestCode == 1) {
                Logger.logError(logTag, "Vpn fragment onActiviity result");
                refreshVipStatus();
            }
        }
        // Request code 0 refreshes the label for any result code, including a cancel.
        if (requestCode == 0) {
            updateLineName();
            refreshVipStatus();
        }
    }

    private void restartVpn() {
        // The UI is reset first, and updateLocalLine reloads the saved line so the reconnect uses
        // the latest choice.
        updateVpnState(VpnState.NotConnect);
        updateLocalLine();
        // A tunnel that is up (2) or connecting (1) is torn down first; the reconnect waits for
        // the disconnect callback.
        if (ineController.getINEState() == 2 || ineController.getINEState() == 1) {
            stopParams.clear();
            if (AccountUtil.isSmartModelSwitchOn(getApplicationContext())) {
                stopParams.put("smart_mode", 1);
            } else {
                stopParams.put("smart_mode", 0);
            }
            stopParams.put("operator", DeviceUtil.getOperator(getApplicationContext()));

            stopParams.put("mcc", DeviceUtil.getMcc(getApplicationContext()));
            stopParams.put("mnc", DeviceUtil.getMnc(getApplicationContext()));

            if (selectedLine != null) {
                stopParams.put("line_name", AnalyticsUtil.formatLineName(selectedLine.getLineName()));
                stopParams.put("line", selectedLine.getHost());
                stopParams.put("port", selectedLine.getPort());
            }
            // Read and cleared in the MSG_DISCONNECTED branch, which then calls
            // checkVersionAndConnect.
            reconnectPending = true;
            ineController.disconnect(getApplicationContext());
        } else {
            checkVersionAndConnect();
        }
    }

    /**
     * Static, holding the activity through a WeakReference, so queued messages do not keep a
     * destroyed activity alive.
     */
    private static class ConnectResultHandler extends Handler {
        private final String tag = ConnectResultHandler.class.getSimpleName();
        /**
         * Codes used by this screen alongside VpnManager's connect, error and disconnect codes.
         */
        public static final int MSG_SELECT_LINE_SUCCESS = 257;
        public static final int MSG_CONNECT_ERROR = 260;
        public static final int MSG_SELECT_LINE = 513;
        WeakReference<MainActivity> activityRef;

        public ConnectResultHandler(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A collected or finishing activity drops the message after logging it.
            super.handleMessage(msg);
            MainActivity activity = activityRef.get();
            Logger.logError(tag, "what:" + msg.what + ",arg1:" + msg.arg1 + ",msg:" + msg.obj);
            if (activity == null) {
                return;
            }
            if (activity.isFinishing()) {
                Logger.logError(tag, "页面不在接受回调");
                return;
            }
            // Every result that reaches a live activity ends the in-flight connect.
            activity.connecting = false;
            if (msg.what == VpnManager.MSG_CONNECTED) {

                Logger.logError(tag, "启动vpn成功");

                // vpnConnected is set here on success and cleared on disconnect. Elsewhere it is read
                // as "a tunnel is up" to skip line tests and speed tests.
                InVpnApplication.vpnConnected = true;
                activity.updateLineName();
                activity.connectParams.put("status", 1);
                activity.connectParams.put("msg", "");
                // Records whether the connect was automatic by reading the saved mode preference.
                activity.connectParams.put("is_auto", Utils.isNotUserTab(activity.getApplicationContext()));
                activity.trackEvent("StartConnectVPN", activity.connectParams);

                // A speed test runs after connecting only once the stored next-test time has
                // passed; its type tag is that same preference key.
                long nextTestTime = Utils.getLongPreference(activity, "speed_type_after_vpn", 0L);
                if (System.currentTimeMillis() > nextTestTime) {
                    SpeedTester speedTester = new SpeedTester(activity, InVpnApplication.vpnConnected, AccountUtil.isSmartModelSwitchOn(activity));
                    speedTester.testSpeed(null, null, "speed_type_after_vpn");
                }

                // selectedLine may be null in automatic mode before MSG_SELECT_LINE set it;
                // onConnected then moves to Connected without a message.
                activity.onConnected(activity.selectedLine);

            } else if (msg.what == VpnManager.MSG_ERROR) {
                activity.connectParams.put("status", 0);
                activity.connectParams.put("code", msg.arg1);
                activity.connectParams.put("msg", msg.obj == null ? "" : String.valueOf(msg.obj));
                activity.connectParams.put("is_auto", Utils.isNotUserTab(activity));
                activity.trackEvent("StartConnectVPN", activity.connectParams);

                // The state is reset before the toast, and updateAutoSelectIcon clears the saved
                // line unless the user is in manual mode.
                activity.updateVpnState(VpnState.NotConnect);
                activity.showErrorMessage(activity, msg.arg1);
                activity.updateAutoSelectIcon();

                // Code -1 also shows a retry toast and rebinds the controller's service before the
                // next attempt.
                if (msg.arg1 == -1) {
                    Logger.logError(tag, "VPN启动失败，请重试");
                    ToastUtil.show(activity, R.string.vpn_start_fail);
                    //重新绑定服务
                    activity.ineController.bindService(activity.getApplicationContext());
                }

            } else if (msg.what == VpnManager.MSG_DISCONNECTED) {
                /* 这个只有主动断开才会有这个回调 */
                activity.updateVpnState(VpnState.NotConnect);

                // Cleared here so line tests and speed tests run again.
                InVpnApplication.vpnConnected = false;

                activity.stopParams.put("status", 1);
                activity.stopParams.put("msg", "主动断开");
                activity.trackEvent("EndConnectVPN", activity.stopParams);

                // A new app version name resets both rating counters to 1, so the prompt cycle
                // starts over for each version.
                String appraiseVersion = Utils.getStringPreference(activity, "appraise_version", "");
                if (!appraiseVersion.equalsIgnoreCase(DeviceUtil.getVersionName(activity))) {
                    Utils.setStringPreference(activity, "appraise_version", DeviceUtil.getVersionName(activity));
                    Utils.setIntPreference(activity, "vpn_stop_appraise_count", 1);
                    Utils.setIntPreference(activity, "vpn_stop_count", 1);
                }

                // Counts user disconnects: it goes from 1 to 2, 3, then 4; the next disconnect,
                // with the count above 3, may show the rating dialog and resets the count to 1.
                int vpnStopCount = Utils.getIntPreference(activity, "vpn_stop_count", 1);
                Logger.logDebug(tag, "执行了停止VPN stopCount === " + vpnStopCount);

                if (vpnStopCount <= 3) {
                    vpnStopCount = vpnStopCount + 1;
                    Utils.setIntPreference(activity, "vpn_stop_count", vpnStopCount);
                } else {
                    // The rating prompt is allowed only when the "module_app_vpn_praise"
                    // preference is true; otherwise the counter just restarts.
                    if (Utils.getBooleanPreference(activity, "module_app_vpn_praise", false)) {
                        int vpnAppraiseCount = Utils.getIntPreference(activity, "vpn_stop_appraise_count", 1);
                        // The appraise count starts at 1 and goes up after each prompt, so at most
                        // three prompts appear per version (at counts 1, 2 and 3).
                        if (vpnAppraiseCount <= 3) {

                            // Returns before the counters change, so the prompt is retried on a
                            // later disconnect.
                            if (activity.isFinishing())
                                return;

                            Utils.setIntPreference(activity, "vpn_stop_count", 1);
                            vpnAppraiseCount += 1;
                            Utils.setIntPreference(activity, "vpn_stop_appraise_count", vpnAppraiseCount);

                            try {
                                new MainTabDialog(activity).setDialogModel(MainTabDialog.DialogType.Score)
                                        .setScoreAndPrivilegeClickListener(new MainTabDialog.OnScoreAndPrivilegeClickListener() {
                                            @Override
                                            public void onSure() {
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        }).show();
                            } catch (Exception e) {
                            }
                        } else {
                            Utils.setIntPreference(activity, "vpn_stop_count", 1);
                        }
                    } else {
                        Utils.setIntPreference(activity, "vpn_stop_count", 1);
                    }
                }
                // Runs before the reconnect so the label and check mark show the automatic state
                // while the next connect starts.
                activity.updateAutoSelectIcon();

                //切换线路时，重连
                if (activity.reconnectPending) {
                    // Cleared before reconnecting so a later disconnect does not reconnect again.
                    activity.reconnectPending = false;
                    activity.checkVersionAndConnect();
                }

            } else if (msg.what == MSG_CONNECT_ERROR) {
                // A fresh map with the full context, since connectParams may be incomplete when
                // credentials or setup failed.
                Map<String, Object> failParams = new HashMap<>();
                failParams.put("status", 0);
                failParams.put("code", msg.arg1);
                failParams.put("msg", msg.obj == null ? "" : String.valueOf(msg.obj));
                failParams.put("smart_mode", AccountUtil.isSmartModelSwitchOn(activity) ? 1 : 0);
                failParams.put("operator", DeviceUtil.getOperator(activity));

                failParams.put("mcc", DeviceUtil.getMcc(activity));
                failParams.put("mnc", DeviceUtil.getMnc(activity));
                if (activity.selectedLine != null) {
                    failParams.put("line_name", AnalyticsUtil.formatLineName(activity.selectedLine.getLineName()));
                    failParams.put("line", activity.selectedLine.getHost());
                    failParams.put("port", activity.selectedLine.getPort());
                }
                activity.trackEvent("EndConnectVPN", failParams);

                // Code 3043 is tracked but leaves the UI and tunnel as they are.
                if (msg.arg1 != 3043) {

                    activity.updateVpnState(VpnState.NotConnect);

                    // For code 4000 no connect was made, so no disconnect is sent.
                    if (msg.arg1 != 4000) {
                        activity.disconnectVpn();
                    }

                    activity.handleConnectError(msg.arg1);

                    activity.updateAutoSelectIcon();
                }

            } else if (msg.what == MSG_SELECT_LINE) {
                // A good test result (1 with a line) is saved as the selected line, shown, and
                // sent on through the access check.
                if (msg.arg1 == 1 && msg.obj != null) {
                    activity.selectedLine = (VpnLine) msg.obj;
                    Utils.saveSelectedLine(activity, activity.selectedLine);
                    activity.updateLineName();
                    activity.checkAccessAndConnect(activity.selectedLine);
                } else {
                    activity.updateVpnState(VpnState.NotConnect);
                    // Codes 0 and -2 get a toast and the automatic-mode reset; any other failed
                    // code only resets the state.
                    switch (msg.arg1) {
                        case 0:
                            activity.updateAutoSelectIcon();
                            ToastUtil.show(activity, R.string.common_bad_net);
                            break;
                        case -2:
                            //无线路信息，请选线
                            activity.updateAutoSelectIcon();
                            ToastUtil.show(activity, R.string.please_first_choose);
                            break;
                    }
                }
            }
        }

    }

    /**
     * Codes 3031 and 3032 get their own messages through showMessage, 3034 opens the VIP dialog,
     * and the rest go to showErrorMessage.
     */
    private void handleConnectError(int errCode) {
        final String toastText;
        if (errCode == 3031) {
            toastText = getResources().getString(R.string.ine_err_3031);
            showMessage(toastText);
        } else if (errCode == 3032) {
            toastText = getResources().getString(R.string.ine_err_3032);
            showMessage(toastText);
        } else if (errCode == 3034) {
            showNoVipDialog();
        } else {
            showErrorMessage(this, errCode);
        }
    }

    /**
     * Stores the current time as "vip_privilege_time" and shows the VIP dialog, whose confirm
     * opens the VIP page.
     */
    private void showScoreDialog(final Activity activity) {
        Utils.setLongPreference(activity, "vip_privilege_time", System.currentTimeMillis());
        new MainTabDialog(activity).setDialogModel(MainTabDialog.DialogType.VIP)
                .setScoreAndPrivilegeClickListener(new MainTabDialog.OnScoreAndPrivilegeClickListener() {
                    @Override
                    public void onSure() {
                        activity.startActivity(new Intent(activity, MyVipActivity.class));
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is created on each start because onStop unregisters the previous one.
        visible = true;
        //网络断开时提示用户
        connectionReceiver = new ConnectionChangeReceiver();
        connectionReceiver.setListener(this);
        // CONNECTIVITY_ACTION broadcasts reach onDisconnected through ConnectionChangeReceiver
        // while the activity is started.
        registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;
        // Paired with the registration in onStart; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(connectionReceiver);
    }

    @Override
    public void onDisconnected() {
        // Called by ConnectionChangeReceiver when the network drops; it only shows a toast and
        // leaves the tunnel state alone.
        ToastUtil.showToastLong(this, getString(R.string.internet_error));
    }

    private boolean visible;

    /**
     * The one place vpnState changes; the button is clickable only in NotConnect and Connected, so
     * taps while changing state are ignored.
     */
    private void updateVpnState(VpnState state) {
        vpnState = state;
        updateAnimation(state);
        switch (state) {
            case NotConnect:
                vpnButton.setText(R.string.launch);
                vpnButton.setClickable(true);
                break;
            case Connecting:
                vpnButton.setText(R.string.connecting);
                vpnButton.setClickable(false);
                break;
            case Connected:
                vpnButton.setText(R.string.disconnect);
                vpnButton.setClickable(true);
                break;
            case DisConnecting:
                vpnButton.setText(R.string.disconnecting);
                vpnButton.setClickable(false);
                break;
        }
    }

    /**
     * Each state plays a fixed frame range of the Lottie animation; NotConnect holds the single
     * frame 130, the end of the disconnect range 95 to 130.
     */
    private void updateAnimation(VpnState state) {
        switch (state) {
            case NotConnect:
                animationView.setMinAndMaxFrame(130, 130);
                break;
            case Connecting:
                animationView.setMinAndMaxFrame(1, 35);
                break;
            case Connected:
                animationView.setMinAndMaxFrame(46, 85);
                break;
            case DisConnecting:
                animationView.setMinAndMaxFrame(95, 130);
                break;
        }
    }

    //广播接收者
    private class VpnResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.logError(logTag, "VpnResultReceiver接收到广播 === " + action);
            // Broadcast start runs the same checks as a button tap, including the one-time prompt;
            // stop always sends a disconnect.
            if (action.equals("cc.speedin.international.global.main.start_vpn")) {
                //开启VPN
                checkVersionAndConnect();

            } else if (action.equals("cc.speedin.international.global.main.stop_vpn")) {
                //申请关闭VPN
                disconnectVpn();

            }
        }
    }

    private void updateAutoSelectIcon() {
        String tabName = Utils.getStringPreference(getApplicationContext(),
                "auto_select_tab", "TabOther");

        // Outside manual mode the saved line is cleared, so the next connect runs a line test, and
        // the label returns to the fast-line text.
        if (!"TabUser".equalsIgnoreCase(tabName)) {
            Utils.setStringPreference(getApplicationContext(),
                    "selected_line_obj", "");
            currentLineName.setText(getResources().getString(R.string.line_fast));
            checkedIcon.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.line_checked));
        } else {
            checkedIcon.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.line_unchecked));
        }
    }

    //判断版本信息和更新服务数据
    private void requestServiceData() {
        // A check already in flight makes later calls return at once; serviceHandler clears the
        // flag.
        if (requestingService) {
            return;
        }
        requestingService = true;
        ServerApi serverApi = new ServerApi();
        serverApi.checkUpdate(this, serviceHandler);
    }

    /**
     * Needs both a download URL and a version; status 1 offers an optional update, -1 forces one,
     * and other statuses are ignored.
     */
    private void handleServiceData(ServiceData serviceModel) {
        String downloadLink = serviceModel.getFields().getUrl();
        String newVersion = serviceModel.getFields().getClientVersion();
        if (TextUtils.isEmpty(downloadLink)
                || TextUtils.isEmpty(newVersion)) {
            return;
        }
        switch (serviceModel.getStatus()) {
            case 1:
                showOptionalUpdate(newVersion, downloadLink, serviceModel.getMsg());   //提示可以更新
                break;
            case -1:
                showForceUpdate(newVersion, downloadLink, serviceModel.getMsg());  //强制更新
                break;
        }
    }

    private void showForceUpdate(final String newVersion, final String downloadLink, String msg) {
        String version = DeviceUtil.getVersionName(getApplicationContext());
        // Version names are compared as strings, so the force prompt appears only when the server
        // version differs from the installed name.
        if (TextUtils.equals(version, newVersion)) {
            return;
        }

        //执行强制更新，
        AccountUtil.clearLoginData(getApplicationContext());
        // Login data is cleared before the dialog appears, so the user is logged out even without
        // updating.
        final CommonDlg dlg = new CommonDlg(this);
        // Cannot be cancelled with back or an outside tap, and has only a confirm button.
        dlg.setCancelable(false);
        dlg.setTitleText(msg)
                .setConfirmText(getString(R.string.common_ok))
                .setSureClickListener(new CommonDlg.OnSureClickListener() {
                    @Override
                    public void onSure(String text) {
                        try {
                            Uri uri = Uri.parse(downloadLink);
                            Intent local = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(local);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        if (!isFinishing()) {
            dlg.show();
        }

    }

    //提示下载
    private void showOptionalUpdate(final String version, final String downloadLink, String msg) {
        //已忽略的版本或当前版本不再提示
        String ignoreVersion = Utils.getStringPreference(this, "ignore_check_update", "");
        // A version the user chose to ignore is not offered again: ignoring "2.1" stops prompts
        // for "2.1" but "2.2" is shown.
        if (TextUtils.equals(ignoreVersion, version)) {
            return;
        }
        final String appVersion = DeviceUtil.getVersionName(this);
        // No prompt when the offered version equals the installed version name.
        if (TextUtils.equals(version, appVersion)) {
            return;
        }

        new MainTabDialog(this).setDialogModel(MainTabDialog.DialogType.NewVersion)
                .setContentText(msg).setNewVersionClickListener(new MainTabDialog.OnNewVersionClickListener() {
            @Override
            public void onSure() {
                try {
                    Uri uri = Uri.parse(downloadLink);
                    Intent local = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(local);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLater() {

            }

            @Override
            public void onIgnore() {
                // Saves this version as ignored; the check above compares against it on each later
                // update reply.
                Utils.setStringPreference(getApplicationContext(), "ignore_check_update", version);
            }
        }).show();
    }
}
