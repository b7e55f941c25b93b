/*
 * Shows the signed-in user's VIP status and a list of VIP goods, and walks a purchase of one of
 * them from order to payment. Goods come from a one-day preference cache or from the server (root
 * category, then its first child category, then a goods page), and are filtered by pay platform
 * before display. Tapping a goods either places an order at once and continues to a Google Play
 * purchase that the server verifies, or first fetches promotions and coupons, shows a dialog, then
 * places the order and opens PayAty. Network work runs on ThreadUtil workers, and each step posts
 * its outcome to its own Handler, keyed by msg.what. Shared fields such as selectedGoods,
 * discountWay, orderCode, orderFields and payPlatform carry state from one step to the next, and
 * analytics events are reported along the way.
 */
package cc.dorledex.major.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.VipGoodsListAdapter;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.OrderActionUtil;
import cc.dorledex.major.common.util.ParamParser;
import cc.dorledex.major.common.util.PropertyFormatter;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.common.util.googlepayutil.GooglePayHelper;
import cc.dorledex.major.common.util.googlepayutil.GooglePurchase;
import cc.dorledex.major.entity.Category;
import cc.dorledex.major.entity.Coupon;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.GoodsForReq;
import cc.dorledex.major.entity.OrderClient;
import cc.dorledex.major.entity.OrderFields;
import cc.dorledex.major.entity.ParamGoods;
import cc.dorledex.major.entity.Property;
import cc.dorledex.major.entity.RepMsg;
import cc.dorledex.major.entity.SalesPromotion;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.Sku;
import cc.dorledex.major.entity.VerifyData;
import cc.dorledex.major.ui.user.LogInActivity;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.SelectOrderCouponDialog;
import cc.dorledex.major.view.StatusBarUtil;

import in.ads.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also serves as the coupon dialog's listener: the dialog calls onSure to place the order,
 * selectCoupon to open the coupon picker and onCancel on dismissal.
 */
public class MyVipActivity extends BaseActivity implements View.OnClickListener, SelectOrderCouponDialog.onBtnClickListener{
    /**
     * Kept apart from GooglePayHelper.REQUEST_CODE so onActivityResult can tell a coupon result
     * from a purchase result.
     */
    public static final int COUPON_REQUEST_CODE = 4101;
    /**
     * Full goods list, either loaded from the cached JSON or merged and sorted by loadGoodsPage;
     * filterGoods copies the subset to show into displayGoods.
     */
    private List<Goods> cachedGoods = new ArrayList<>();
    /**
     * The adapter is built on this exact list, so it is cleared and refilled in place and never
     * reassigned; a new list would not reach the ListView.
     */
    private List<Goods> displayGoods = new ArrayList<>();
    /**
     * Shared map for the payment analytics events; failure paths clear it before filling, while
     * reportEnterPaymentPage adds to whatever it holds.
     */
    private HashMap<String, Object> eventParams = new HashMap<>();
    /**
     * Filled by the requestPayOrder worker with the order id and code, then handed to
     * OrderActionUtil.verifyOrder after a Google purchase succeeds.
     */
    private OrderFields orderFields;
    private GooglePayHelper googlePayHelper;
    private VipGoodsListAdapter goodsAdapter;
    private TextView vipEndTimeText;
    private View statusBarView;
    private View currentVipView;
    private View nonVipView;
    private ImageView vipProfileView;
    /**
     * Stays -1 until the first category list is fetched; once above zero, loadCategoryGoods asks
     * for goods in this category directly and skips the category request.
     */
    private long categoryId = -1;
    /**
     * Cleared at the start of every placeOrder, set from the order response, and added to
     * ConfirmPayment events when not empty.
     */
    private String orderCode = "";
    private String googlePublicKey;
    private AppMessage progressDialog;
    private Goods selectedGoods;
    /**
     * Set to "GOOGLE" only on the Google Play path; onPayOrderResult goes on to purchase only when
     * it matches, ignoring case.
     */
    private String payPlatform = "";
    /**
     * Emptied before each purchase and refilled from the purchase activity's result extras, then
     * sent with the verify data.
     */
    private String payAccount = "";
    private OrderClient orderClient;
    private Coupon selectedCoupon = null;// 优惠券
    private SelectOrderCouponDialog couponDialog;
    private List<Coupon> availableCoupons;
    private List<SalesPromotion> salesPromotions = new ArrayList<>();
    /**
     * Sale price parsed from the pay-order response, 0 when it cannot be parsed; passed on to
     * verifyOrder.
     */
    private double salePrice;
    /**
     * Either "subs" or "inapp"; kept in a field so payResourceHandler can resume the purchase with
     * it after the key has been fetched.
     */
    private String googlePlayType;
    private int discountWay = -1; // -1: no discount method, 0: sales promotion, 1: coupon
    /**
     * Overwritten in initData from the stored module preference, which defaults to true.
     */
    private boolean useGooglePay = true;//是否使用谷歌支付
    /**
     * Sum of the discount prices of triggered promotions of mode 1 or 2; counted in reports only
     * when discountWay is 0.
     */
    private double promotionDiscount;
    /**
     * Fee of the coupon picked in SelectCouponActivity; counted in reports only when discountWay
     * is 1.
     */
    private double couponDiscount;
    private String currencyName = "";

    /**
     * Receives the result of fetchPromotionsAndCoupons: 1 when both responses arrived, 0 when
     * either was missing.
     */
    private Handler couponHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressDialog.cancelProgress();
            switch (msg.what) {
                case 1:
                    // The dialog opens only if a best coupon was preselected or at least one
                    // promotion was triggered; otherwise the order is placed right away with
                    // discountWay still -1, as reset on the item click.
                    if (selectedCoupon != null || salesPromotions.size() > 0) {
                        couponDialog = new SelectOrderCouponDialog(MyVipActivity.this, selectedCoupon, salesPromotions, -1, MyVipActivity.this);
                        couponDialog.show();
                    } else {
                        if (selectedGoods != null) {
                            ThreadUtil.execute(new Runnable() {
                                @Override
                                public void run() {
                                    placeOrder(selectedGoods);
                                }
                            });
                        }
                    }
                    break;
                // Either request returned nothing, so no dialog opens and no order is placed.
                case 0:
                    Toast.makeText(getApplicationContext(), getString(R.string.common_bad_server), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            return true;
        }
    });
    /**
     * Receives placeOrder's outcome: what 1 with the order Fields, 258 for success without fields,
     * 4097 for no response, otherwise the server or root-category status with its message in obj.
     */
    private Handler orderHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressDialog.cancelProgress();
            switch (msg.what) {
                case -5:
                    // -5 makes showTokenError run, and the code below still reports the failed
                    // GenerateOrder events.
                    showTokenError();
                    break;
                case 1: {
                    Fields info = (Fields) msg.obj;
                    Logger.logError(logTag, "订单信息：" + msg.obj);
                    if (info != null) {
                        orderCode = info.getOrderCode();
                    }
                    // The Google path asks the server for payment details for this order, and the
                    // answer comes back in payHandler; the other path hands the order straight to
                    // PayAty.
                    if (useGooglePay) {
                        payPlatform = "GOOGLE";
                        Logger.logError(logTag, "orderInfo:" + info);
                        requestPayOrder("GOOGLE", info);
                    } else {
                        if (selectedGoods != null) {
                            Fields responseInfo = (Fields) msg.obj;
                            // A local OrderFields built from the response, apart from the field
                            // the Google path uses, carries the order to PayAty along with the pay
                            // way saved in the "buy_vip_select_way" preference.
                            OrderFields orderFields = new OrderFields(responseInfo);
                            // The quantity is fixed at one, so a goods named "Gold" is sent as
                            // "Gold*1".
                            orderFields.setGoodsName(String.valueOf(selectedGoods.getName() + "*" + 1));
                            orderFields.setGoodsCount(1);
                            orderFields.setDiscountWay(PropertyFormatter.toDiscountWay(discountWay));
                            PayAty.start(MyVipActivity.this, Utils.getStringPreference(MyVipActivity.this, "buy_vip_select_way", ""), PayAty.METRO_VIP_PLACE, orderFields);
                        } else {
                            // With no goods selected, the handler returns here, before any
                            // GenerateOrder event is reported.
                            return true;
                        }
                    }
                    break;
                }
                case 4097:
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_net));
                    break;
                // 8193 shows no message, but the events below are still reported.
                case 8193:
                    break;
                default:
                    ToastUtil.show(MyVipActivity.this, (String) msg.obj);
                    break;
            }

            // generate order
            String orderCode = "";
            Map<String, Object> map = new HashMap<>();
            if (msg.what == 1) {
                map.put("status", 1);
                map.put("msg", "");
                Fields info = (Fields) msg.obj;
                if (info != null && info.getOrderCode() != null) {
                    orderCode = info.getOrderCode();
                    map.put("order_code", info.getOrderCode());
                }
            } else {
                map.put("status", 0);
                map.put("msg", String.valueOf(msg.obj));
            }
            try {
                if (selectedGoods != null) {
                    // The unit price is the first SKU's discount price; no SKU, or a price that
                    // cannot be parsed, leaves it at 0.
                    double unitPrice = 0;
                    // An empty SKU list reports a unit price of 0.
                    if (selectedGoods.getSkues() != null && selectedGoods.getSkues().size() > 0 && selectedGoods.getSkues().get(0) != null) {
                        try {
                            unitPrice = Double.valueOf(selectedGoods.getSkues().get(0).getDiscountPrice());
                        } catch (Exception e) {
                            unitPrice = 0;
                        }
                    }
                    double discountPrice = 0;
                    int discountWayCode = 0;
                    // Maps discountWay to an event code: 0 (promotion) becomes 2, 1 (coupon)
                    // becomes 1, and -1 becomes 0 with no discount. With a coupon, couponDiscount
                    // 3 and a unit price of 10, the event carries discount_way 1 and pay_price 7.
                    if (discountWay == 0) {
                        discountWayCode = 2;
                        discountPrice = promotionDiscount;
                    } else if (discountWay == 1) {
                        discountWayCode = 1;
                        discountPrice = couponDiscount;
                    }
                    map.put("discount_price", discountPrice);
                    map.put("discount_way", discountWayCode);
                    map.put("goods_quantity", 1);
                    map.put("goods_price", unitPrice);
                    map.put("pay_price", unitPrice - discountPrice);
                }
                // Any exception from building or sending the event is swallowed, so
                // reportGenerateOrder below still runs.
                trackEvent("GenerateOrder", map);
            } catch (Exception e) {
            }
            // On failure the message is msg.obj cast to String; on success it is empty, and the
            // order code is the one read above.
            reportGenerateOrder(msg.what, msg.what == 1 ? "" : (String) msg.obj, orderCode);
            return true;
        }
    });
    /**
     * Receives requestPayOrder's outcome. Every failure branch reports a ConfirmPayment event with
     * status 0 before telling the user, and only what 1 continues the purchase.
     */
    private Handler payHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressDialog.cancelProgress();
            switch (msg.what) {
                // -5 is reported as a failed ConfirmPayment before showTokenError runs.
                case -5:
                    eventParams.clear();
                    eventParams.put("status", 0);
                    eventParams.put("msg", msg.obj != null ? String.valueOf(msg.obj) : "");
                    reportConfirmPayment(eventParams);
                    showTokenError();
                    break;
                case 1:
                    // Success passes the pay Fields on, which records the sale price and starts
                    // the Google purchase.
                    onPayOrderResult((Fields) msg.obj);
                    break;
                // 257 is set when the pay request got no response at all.
                case 257:
                    eventParams.clear();
                    eventParams.put("status", 0);
                    eventParams.put("msg", getString(R.string.common_bad_net));
                    reportConfirmPayment(eventParams);
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_net));
                    break;
                // 258 is set when the pay request succeeded but carried no fields.
                case 258:
                    eventParams.clear();
                    eventParams.put("status", 0);
                    eventParams.put("msg", getString(R.string.common_bad_server));
                    reportConfirmPayment(eventParams);
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_server));
                    break;
                default:
                    eventParams.clear();
                    eventParams.put("status", 0);
                    eventParams.put("msg", msg.obj != null ? String.valueOf(msg.obj) : "");
                    reportConfirmPayment(eventParams);
                    ToastUtil.show(MyVipActivity.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });
    /**
     * Receives the server verification of a Google purchase posted by OrderActionUtil.verifyOrder;
     * success shows nothing, and failures show a message.
     */
    private Handler verifyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressDialog.cancelProgress();
            switch (msg.what) {
                case -5:
                    showTokenError();
                    break;
                case 1:
                    break;
                case 257:
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_net));
                    break;
                default:
                    ToastUtil.show(MyVipActivity.this, (String) msg.obj);
                    break;
            }
            // Runs on every outcome, so user data and the VIP panel are refreshed even when
            // verification failed.
            checkPendingOrder();
            eventParams.clear();
            // ConfirmPayment gets status 1 only for what 1; any other code is reported with status
            // 0 and msg.obj as text.
            if (msg.what == 1) {
                eventParams.put("status", 1);
                eventParams.put("msg", "");
            } else {
                eventParams.put("status", 0);
                eventParams.put("msg", String.valueOf(msg.obj));
            }
            reportConfirmPayment(eventParams);
            return true;
        }
    });

    /**
     * Receives the goods-loading outcome from loadCategoryGoods or loadGoodsPage. On what 1 the
     * worker has already filled and sorted cachedGoods, so only the display filter and a redraw
     * are left.
     */
    private Handler goodsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressDialog.cancelProgress();
            // Returns before any UI update or cache fallback once the screen is closing.
            if (isFinishing()) {
                return true;
            }
            switch (msg.what) {
                case 1:
                    filterGoods(cachedGoods);
                    goodsAdapter.notifyDataSetChanged();
                    break;
                case 4097:
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_net));
                    break;
                case 4098:
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_server));
                    break;
                // 8193 and 12289 pass silently; 12289 is set when the goods list was missing or
                // empty.
                case 8193:
                case 12289:
                    break;
                default:
                    ToastUtil.show(MyVipActivity.this, (String) msg.obj);
                    break;
            }

            // On any failure the cached goods JSON is shown, whatever its age; a network failure
            // with a two-day-old cache still lists those goods.
            if (msg.what != 1) {
                String localGoods = Utils.getStringPreference(MyVipActivity.this, "local_vip_goods", "");
                if (!TextUtils.isEmpty(localGoods)) {
                    List<Goods> datas = JsonUtils.jsonToList(localGoods, Goods[].class);
                    if (datas != null && datas.size() > 0) {
                        cachedGoods.clear();
                        cachedGoods.addAll(datas);
                        filterGoods(cachedGoods);
                        goodsAdapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        }
    });

    /**
     * Receives ServerApi.refreshData's result; 1 redraws the VIP panel and -5 shows the token
     * error, while other codes only close the progress dialog.
     */
    private Handler vipRefreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressDialog.cancelProgress();
            if (msg.what == 1) {
                refreshVipState();
            } else if (msg.what == -5) {
                showTokenError();
            }

            return true;
        }
    });

    /**
     * initViews must run first: initStatusBar sizes statusBarView, and initData uses
     * progressDialog and goodsAdapter, all of which initViews creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myvip);
        initViews();
        initStatusBar();
        initData();
    }

    /**
     * Redraws the VIP panel every time the screen comes back, for example after logging in or
     * returning from PayAty.
     */
    @Override
    protected void onResume() {
        refreshVipState();
        super.onResume();
    }

    @Override
    public void onContentChanged() {

    }

    //初始化状态栏
    protected void initStatusBar() {
        // From KitKat on, the status bar is made translucent and the placeholder view is given the
        // status bar's height, so the content starts below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            /* status bar height */
            int statusBarHeight = DeviceUtil.getStatusBarHeight(getBaseContext());
            statusBarView.getLayoutParams().height = statusBarHeight;
        }
    }

    /**
     * Binds views and builds the adapter on displayGoods; list taps are the entry point of the
     * purchase flow.
     */
    private void initViews() {
        statusBarView = findViewById(R.id.id_vip_status_bar);
        currentVipView = findViewById(R.id.id_rl_current_vip);
        vipProfileView = findViewById(R.id.id_iv_vip_profile);
        nonVipView = findViewById(R.id.id_rl_non_vip);
        ImageView backImg = findViewById(R.id.actionbar_title_back);
        backImg.setImageResource(R.drawable.back_white);
        backImg.setOnClickListener(this);
        vipEndTimeText = findViewById(R.id.id_vip_end_time_valid);

        ListView goodsList = findViewById(R.id.id_vip_goods_list);
        goodsAdapter = new VipGoodsListAdapter(this, displayGoods);
        goodsList.setAdapter(goodsAdapter);
        goodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A user who is not logged in is sent to the login screen and no goods is
                // selected.
                if (!UserSession.getInstance().isLoggedIn(getApplicationContext())) {
                    startActivity(new Intent(MyVipActivity.this, LogInActivity.class));
                } else {
                    if (displayGoods != null) {
                        // All discount state is reset on each selection, so a coupon or promotion
                        // from an earlier goods does not carry over to this order.
                        selectedGoods = displayGoods.get(position);
                        salesPromotions.clear();
                        promotionDiscount = 0;
                        couponDiscount = 0;
                        selectedCoupon = null;
                        discountWay = -1;
                        reportBuyGoodsDetail();
                        //goto pay
                        if (useGooglePay) {
                            progressDialog.showProgress(MyVipActivity.this, getString(R.string.common_loading));
                            ThreadUtil.execute(new Runnable() {
                                @Override
                                public void run() {
                                    placeOrder(selectedGoods);
                                }
                            });
                        } else {
                            Goods goods = displayGoods.get(position);
                            // Only the non-Google path asks for promotions and coupons, and
                            // couponHandler then decides between the dialog and ordering directly.
                            queryPromotions(goods);
                        }
                    }
                }
            }
        });
        // Created here, before initData shows it; every handler that calls cancelProgress depends
        // on it existing.
        progressDialog = new AppMessage();
        TextView title = findViewById(R.id.actionbar_title);
        title.setText("VIP");
        title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
    }

    private void initData() {
        // The module control (vip.goods.google) says whether VIP goods are sold through Google Play.
        useGooglePay = Utils.getBooleanPreference(this, "module_app_vip_goods_google", true);
        progressDialog.showProgress(this, getString(R.string.common_loading));
        // With a fresh, readable cache the progress dialog closes at once; otherwise the server
        // load keeps it open until goodsHandler runs.
        loadLocalGoods();
        // Verifies any pending orders for the current user when the screen opens.
        OrderActionUtil.verifyPendingOrders(this, UserSession.getInstance().getUserId(this).longValue());
        IntentFilter filter = new IntentFilter();
        // Both actions are registered, but onReceive acts only on the refresh-user-info action.
        filter.addAction("cc.speedin.international.global.receiver_refresh_user_info");
        filter.addAction("cc.speedin.international.global.module_control");
        refreshReceiver = new VipRefreshReceiver();
        registerReceiver(refreshReceiver, filter);

        if (UserSession.getInstance().isLoggedIn(getApplicationContext())) {
            // The pay resource is refetched at most once a day; operation 0 only stores the result
            // and starts no purchase.
            long lastUpdateTime = Utils.getLongPreference(getApplicationContext(), "key_pay_resource_update", 0L);
            // 更新谷歌公钥
            if (Utils.isOlderThanOneDay(lastUpdateTime)) {
                fetchPayResource(0);
            }
        }

        // The key is read from the stored preference through Utils.decrypt. Because
        // fetchPayResource above runs in the background, the helper is set up here with the key
        // that was stored before that fetch.
        googlePublicKey = Utils.decrypt(Utils.getStringPreference(getApplicationContext(), "key_pay_google_public_key", ""), false, 1);
        googlePayHelper = new GooglePayHelper();
        googlePayHelper.init(this, googlePublicKey);
    }

    /**
     * The cache lasts 24 * 60 * 60 * 1000 = 86,400,000 ms. A cache saved at time T and read at T +
     * 90,000,000 is stale, so goods are reloaded from the server; an empty or unreadable cache is
     * reloaded as well.
     */
    private void loadLocalGoods() {
        if (System.currentTimeMillis() > Utils.getLongPreference(this, "last_time_local_vip_goods", 0L) + 24 * 60 * 60 * 1000L) {
            loadCategoryGoods(1);
        } else {
            String content = Utils.getStringPreference(this, "local_vip_goods", "");
            if (TextUtils.isEmpty(content)) {
                loadCategoryGoods(1); // get from server again
            } else {
                List<Goods> datas = JsonUtils.jsonToList(content, Goods[].class);
                if (datas != null && datas.size() > 0) {
                    cachedGoods.clear();
                    cachedGoods.addAll(datas);
                    filterGoods(cachedGoods);
                    goodsAdapter.notifyDataSetChanged();
                    // Only the cache path closes the progress dialog here; the server path closes
                    // it in goodsHandler.
                    progressDialog.cancelProgress();
                } else {
                    loadCategoryGoods(1);
                }
            }
        }
    }

    /**
     * A null or empty input leaves displayGoods as it was. With Google Play on, goods whose
     * platform string contains "GOOGLE" are kept; with it off, goods whose platform string is
     * Google only (contains "GOOGLE" and is at most six characters, as "GOOGLE" itself is) are
     * dropped and longer strings that also list other platforms are kept.
     */
    private void filterGoods(List<Goods> goods) {
        if (goods != null && goods.size() > 0) {
            displayGoods.clear();
            for (Goods g : goods) {
                if (useGooglePay) {
                    if (g.getPayPlatform().contains("GOOGLE")) {
                        displayGoods.add(g);
                    }
                } else {
                    if (g.getPayPlatform().contains("GOOGLE") && g.getPayPlatform().length() <= 6) {
                        continue;
                    } else {
                        displayGoods.add(g);
                    }
                }
            }
        }
    }

    /**
     * Called when the user confirms the dialog: stores the chosen discount way (0 promotion, 1
     * coupon) and places the order on a worker, whose result goes to orderHandler.
     */
    @Override
    public void onSure(int discountWay) {
        this.discountWay = discountWay;
        //请求服务
        if (selectedGoods != null) {
            progressDialog.showProgress(this, getString(R.string.common_loading));
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    //请求服务
                    placeOrder(selectedGoods);
                }
            });
        }
    }

    @Override
    public void onCancel() {

    }

    /**
     * Opens the coupon picker only when coupons exist, passing the list as JSON and the current
     * coupon's id; the choice comes back to onActivityResult under COUPON_REQUEST_CODE.
     */
    @Override
    public void selectCoupon() {
        if (availableCoupons != null && availableCoupons.size() > 0) {
            // go select coupon
            Intent intent = new Intent();
            intent.setClass(this, SelectCouponActivity.class);
            if (selectedCoupon != null) {
                intent.putExtra("selectCoupon", selectedCoupon.getId());
            }
            intent.putExtra("couponListJson", JsonUtils.toJson(availableCoupons));
            startActivityForResult(intent, COUPON_REQUEST_CODE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is handled, and it closes the screen.
        switch (v.getId()) {
            case R.id.actionbar_title_back:
                MyVipActivity.this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Shows progress, then fetches promotions and coupons on a worker and posts the 1 or 0 result
     * to couponHandler, which closes the progress dialog.
     */
    public void queryPromotions(final Goods goods) {
        progressDialog.showProgress(this, "正在加载..");
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                int code = fetchPromotionsAndCoupons(goods);
                couponHandler.sendEmptyMessage(code);
            }
        });
    }

    /**
     * Runs on a worker thread and uses the first SKU of the goods, if it has one. Returns 1 when
     * both requests got any response, whatever their status, and 0 otherwise.
     */
    private int fetchPromotionsAndCoupons(Goods goods) {
        int code = 0;
        List<ParamGoods> goodsList = new ArrayList<>();
        // A single line item built from the goods; the SKU id and property ids are added only when
        // the goods has a first SKU.
        ParamGoods pGoods = new ParamGoods();
        pGoods.setCount(goods.getCount());
        pGoods.setGoodsId(goods.getGoodsId());
        pGoods.setGoodsPropIds(new ArrayList<Long>());
        pGoods.setSelected(true);
        pGoods.setPrice(goods.getDiscountPrice());
        if (goods.getSkues() != null && goods.getSkues().size() > 0) {
            pGoods.setSkuId(goods.getSkues().get(0).getId());
            pGoods.setPropIds(goods.getSkues().get(0).getPropIds());
        }
        goodsList.add(pGoods);
        // The same parameter map is sent to the promotion request and to the coupon request, one
        // after the other on this thread.
        Map<String, Object> params = new HashMap<>(10);
        params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
        params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
        params.put("goods", goodsList);
        ServiceData serviceData = new ServerApi().requestServiceWithPromotionAdapter(getApplicationContext(), ServicePath.UrlTypeEnum.SelectSalesPromotion, params);
        ServiceData couponData = new ServerApi().requestService(getApplicationContext(), ServicePath.UrlTypeEnum.couponsCashSelect, params);
        // The code becomes 1 once both responses exist, even if either has a status other than 1.
        if (serviceData != null && couponData != null) {
            code = 1;
            // parse
            if (serviceData.getStatus() == 1 &&
                    serviceData.getFields() != null &&
                    serviceData.getFields().getSalesPromotions() != null &&
                    serviceData.getFields().getSalesPromotions().size() > 0) {
                // 返回优惠列表信息
                List<SalesPromotion> promotions = serviceData.getFields().getSalesPromotions();
                // The promotion list is replaced only on a successful, non-empty answer; otherwise
                // it keeps what the item click left, which is an empty list.
                salesPromotions.clear();
                promotionDiscount = 0;
                // Only triggered promotions are kept. Their discount counts only for mode 1 or 2,
                // and an unparsable price adds 0, so two triggered mode-1 promotions of "2.5" and
                // "1" give promotionDiscount 3.5.
                for (SalesPromotion p : promotions) {
                    if (p.isTriggered()) {
                        salesPromotions.add(p);
                        // 计算总优惠
                        if (p.getMode() == 1 || p.getMode() == 2) {
                            if (p.getPromotion() != null && !TextUtils.isEmpty(p.getPromotion().getDiscountPrice())) {
                                double discountPrice = 0;
                                try {
                                    discountPrice = Double.valueOf(p.getPromotion().getDiscountPrice());
                                } catch (Exception e) {
                                }
                                promotionDiscount += discountPrice;
                            }
                        }
                    }
                }
            }
            if (couponData.getStatus() == 1 &&
                    couponData.getFields() != null &&
                    couponData.getFields().getCoupons() != null &&
                    couponData.getFields().getCoupons().size() > 0) {
                // The coupon list is kept for selectCoupon and the best one is preselected;
                // without coupons both are cleared, so the dialog shows no coupon.
                availableCoupons = couponData.getFields().getCoupons();
                selectedCoupon = pickBestCoupon(availableCoupons);
            } else {
                availableCoupons = null;
                selectedCoupon = null;
            }
        }

        return code;
    }

    /**
     * Picks the coupon with the highest fee, and among those the earliest expiry. Fees 5, 10, 10
     * with expiry times 300 and 200 on the two tens pick the one expiring at 200. A coupon without
     * its fee details is passed over.
     */
    public Coupon pickBestCoupon(List<Coupon> coupons) {
        Coupon result = null;
        if (coupons != null && coupons.size() > 0) {
            List<Coupon> sameFeeCoupons = new ArrayList<>();
            // Starts at 0, so when every fee is 0 or below, each coupon that has props and a fee
            // of at least 0 goes on to the expiry step.
            double maxFee = 0;
            // select the coupons which have the max fee
            for (Coupon c : coupons) {
                // Coupons without props are skipped when looking for the largest fee and cannot be
                // chosen.
                maxFee = c.getProps() != null && c.getProps().getFee() > maxFee ? c.getProps().getFee() : maxFee;
            }
            for (Coupon c : coupons) {
                if (c.getProps() != null && c.getProps().getFee() >= maxFee) {
                    sameFeeCoupons.add(c);
                }
            }
            // select the sameFeeCoupons which has the earliest expire time
            if (sameFeeCoupons.size() > 0) {
                Coupon earliestExpireCoupon = null;
                // Large starting value for the earliest expiry; a coupon whose expiry is not below
                // it is never chosen, and if none is below it the result stays null.
                long earliestExpireTime = 9999999999999L;
                for (Coupon c : sameFeeCoupons) {
                    // The strict comparison keeps the first coupon among those with the same
                    // earliest expiry.
                    if (c.getExpireTime() < earliestExpireTime) {
                        earliestExpireTime = c.getExpireTime();
                        earliestExpireCoupon = c;
                    }
                }
                result = earliestExpireCoupon;
            }
        }

        return result;
    }

    /**
     * Three states: not logged in and logged-in non-VIP both show the non-VIP panel, while a VIP
     * sees the remaining time and the end date.
     */
    private void refreshVipState() {
        if (!AccountUtil.hasLoginUser(getApplicationContext())) {
            nonVipView.setVisibility(View.VISIBLE);
            currentVipView.setVisibility(View.GONE);
            vipProfileView.setVisibility(View.GONE);
        } else {
            long vipEndTime = Utils.getLongPreference(getApplicationContext(), "user_vip_end_time", 0L);
            if (UserSession.getInstance().isVip(getApplicationContext())) {
                nonVipView.setVisibility(View.GONE);
                currentVipView.setVisibility(View.VISIBLE);
                vipProfileView.setVisibility(View.VISIBLE);
                // The remaining time is the stored end time minus now, split by TimeUtils into
                // three value and unit pairs that fill the three time fields.
                TimeUtils.splitDurationUnits(getApplicationContext(), vipEndTime - System.currentTimeMillis(), new TimeUtils.DurationListener() {
                    @Override
                    public void onDurationSplit(String firstValue, String firstUnit, String secondValue, String secondUnit, String thirdValue, String thirdUnit) {
                        TextView time1 = findViewById(R.id.id_time_a);
                        time1.setText(firstValue);
                        TextView timeUnit1 = findViewById(R.id.id_time_a_unit);
                        timeUnit1.setText(firstUnit);
                        TextView time2 = findViewById(R.id.id_time_b);
                        time2.setText(secondValue);
                        TextView timeUnit2 = findViewById(R.id.id_time_b_unit);
                        timeUnit2.setText(secondUnit);

                        TextView time3 = findViewById(R.id.id_time_c);
                        time3.setText(thirdValue);
                        TextView timeUnit3 = findViewById(R.id.id_time_c_unit);
                        timeUnit3.setText(thirdUnit);
                    }
                });

                vipEndTimeText.setText(TimeUtils.formatDateSlashTime(vipEndTime));
            } else {
                nonVipView.setVisibility(View.VISIBLE);
                currentVipView.setVisibility(View.GONE);
                vipProfileView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sizes the my_vip_status_bar view to the status bar's height and makes the status bar
     * translucent over an image through StatusBarUtil, from KitKat on.
     */
    private void initStatusBarLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusHeight = DeviceUtil.getStatusBarHeight(this);
            findViewById(R.id.my_vip_status_bar).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, statusHeight));
            StatusBarUtil.setTranslucentForImageView(this, 0, null);
        }
    }

    /**
     * Runs on a worker thread. Resolves the root category, sends a one-item order with the chosen
     * discount, and posts the outcome to orderHandler.
     */
    private void placeOrder(Goods goods) {
        // Cleared first so events for a failed attempt do not carry the previous order's code.
        orderCode = ""; // reset to empty
        Message msg = orderHandler.obtainMessage();
        // get root category id
        RepMsg rootCategory = new ServerApi().resolveRootCategory(getApplicationContext(), "MetroVIP");
        Logger.logError(logTag, "rootCategory:" + rootCategory);
        // Any state other than 1 is forwarded as msg.what, with the text from getStrA as the
        // message.
        if (rootCategory.getState() == 1) {
            // go request
            long rootCategoryId = rootCategory.getLongA();
            GoodsForReq goodsReq = new GoodsForReq();
            goodsReq.setGoodsId(goods.getGoodsId());
            // Quantity is fixed at 1, as every report in this class also assumes.
            goodsReq.setCount(1);
            goodsReq.setCategoryId(goods.getCategoryId());
            // Property ids are sent both as a list and as a single string joined by
            // ParamParser.joinIds.
            if (goods.getProperties() != null && goods.getProperties().size() > 0) {
                List<Long> properties = new ArrayList<>();
                for (Property p : goods.getProperties()) {
                    properties.add(p.getId());
                }
                goodsReq.setPropertyIds(properties);
                goodsReq.setPropIds(ParamParser.joinIds(properties));
            }
            List<GoodsForReq> goodsList = new ArrayList<>();
            goodsList.add(goodsReq);
            Map<String, Object> params = new HashMap<>();
            params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
            params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
            // No points are ever offered for a VIP order.
            params.put("avaiablePoint", 0);
            // As in FillOrderAty: 0 sends the promotion flag, 1 sends the chosen coupon's id.
            if (discountWay == 0) {
                params.put("salesPromotion", true);
            } else if (discountWay == 1) {
                params.put("couponId", selectedCoupon.getId());
            }
            params.put("rootCategoryId", rootCategoryId);
            params.put("remark", "");
            params.put("goods", goodsList);
            ServerApi serverApi = new ServerApi();
            // Status 1 without fields becomes 258, no response becomes 4097, and any other status
            // is passed on with its message.
            ServiceData serviceData = serverApi.requestService(getApplicationContext(), ServicePath.UrlTypeEnum.PlaceOrder, params);

            if (serviceData != null) {
                if (serviceData.getStatus() == 1) {
                    if (serviceData.getFields() != null) {
                        msg.obj = serviceData.getFields();
                        msg.what = 1;
                    } else {
                        msg.what = 258;
                    }
                } else {
                    msg.what = serviceData.getStatus();
                    msg.obj = serviceData.getMsg();
                }
            } else {
                msg.what = 4097;
            }
            orderHandler.sendMessage(msg);
        } else {
            msg.what = rootCategory.getState();
            msg.obj = rootCategory.getStrA();
            orderHandler.sendMessage(msg);
        }

    }

    /**
     * Shows progress on the calling thread, then builds orderClient and orderFields from the order
     * info on a worker; verifyOrder later uses orderFields. The outcome goes to payHandler.
     */
    private void requestPayOrder(final String payWay, final Fields info) {
        progressDialog.showProgress(this, getString(R.string.common_loading));
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The payment subject is the goods name, or "Vip" when there is no goods or its
                // name is empty.
                String subject = "";
                if (selectedGoods != null && !TextUtils.isEmpty(selectedGoods.getName())) {
                    subject = selectedGoods.getName();
                } else {
                    subject = "Vip";
                }
                orderClient = new OrderClient();
                orderClient.setOrderId(info.getOrderId());
                orderClient.setOrderCode(info.getOrderCode());
                orderFields = new OrderFields();
                orderFields.setOrderId(info.getOrderId());
                orderFields.setOrderCode(info.getOrderCode());
                Map<String, Object> params = new HashMap<>();
                params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
                params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
                params.put("payPlatform", payWay);
                params.put("orderCode", info.getOrderCode());
                params.put("orderId", info.getOrderId());
                params.put("time", TimeUtils.formatCurrentTimestamp());
                params.put("subject", subject);
                params.put("lang", Utils.getLanguageCode(getApplicationContext()));

                ServerApi serverApi = new ServerApi();
                // No response becomes 257, and success without fields becomes 258, matching
                // payHandler's cases.
                ServiceData serviceData = serverApi.requestServiceWithPayDataAdapter(getApplicationContext(), ServicePath.UrlTypeEnum.PayOrder, params);
                Message msg = payHandler.obtainMessage();
                if (serviceData != null) {
                    if (serviceData.getStatus() == 1) {
                        if (serviceData.getFields() != null) {
                            msg.what = 1;
                            msg.obj = serviceData.getFields();
                        } else {
                            msg.what = 258;
                        }
                    } else {
                        msg.what = serviceData.getStatus();
                        msg.obj = serviceData.getMsg();
                    }
                } else {
                    msg.what = 257;
                }
                payHandler.sendMessage(msg);
            }
        });

    }

    /**
     * Records the sale price and currency and reports EnterPaymentPage before any purchase starts;
     * a price that cannot be parsed is recorded as 0.
     */
    private void onPayOrderResult(Fields resultObj) {
        if (resultObj != null) {
            try {
                salePrice = Double.valueOf(resultObj.getSalePrice());
            } catch (Exception e) {
                salePrice = 0;
            }
            currencyName = resultObj.getCurrencyName();
            reportEnterPaymentPage(salePrice);
        }

        // Only the Google Play path continues; other platforms stop after the report.
        if ("GOOGLE".equalsIgnoreCase(payPlatform)) {
            payAccount = "";//先置空，购买的时候才更新
            // A goods without a goods code cannot be bought on Google Play, so the flow stops
            // here.
            if (selectedGoods == null || TextUtils.isEmpty(selectedGoods.getGoodsCode())) {
                return;
            }
            // Subscription goods go no further here.
            googlePlayType = isSubscription(selectedGoods) ? "subs" : "inapp";
            Logger.logError(logTag, "google playTpe:" + googlePlayType);
            if ("subs".equals(googlePlayType)) {
                return;
            }
            // A ready helper buys at once. If it is not ready but a key is known, it is set up
            // again and the purchase starts; with no key, fetchPayResource(1) runs, and
            // payResourceHandler resumes the purchase.
            if (googlePayHelper.isReady()) {
                startGooglePurchase(googlePlayType);
            } else {
                if (!TextUtils.isEmpty(googlePublicKey)) {// in case local not exist
                    googlePayHelper.init(this, googlePublicKey);
                    startGooglePurchase(googlePlayType);
                } else {
                    if (UserSession.getInstance().isLoggedIn(getApplicationContext())) {
                        progressDialog.showProgress(this, getString(R.string.common_loading));
                        fetchPayResource(1);
                    }
                }
            }
        }
    }

    /**
     * Starts the Google Play purchase of the selected goods' code and passes the user id as the
     * last argument. A success is verified by the server, and a failure is reported and may show a
     * message.
     */
    private void startGooglePurchase(String purchaseType) {
        Logger.logError(logTag, "google pay type:" + purchaseType);
        googlePayHelper.purchase(selectedGoods.getGoodsCode(), null, new GooglePayHelper.GooglePayCallback() {
            @Override
            public void onPayResult(int status, String msg, GooglePurchase purchase, int responseCode) {
                Logger.logError("----->", status + "   " + msg + "   " + responseCode);
                if (status == 1) {//pay success
                    // A success without a signature or signed data goes no further.
                    if (purchase != null && !TextUtils.isEmpty(purchase.getSignature()) && !TextUtils.isEmpty(purchase.getSignData())) {
                        final VerifyData verifyData = new VerifyData();
                        verifyData.setSignature(purchase.getSignature());
                        verifyData.setSignData(purchase.getSignData());
                        verifyData.setPayAccount(payAccount);
                        progressDialog.showProgress(MyVipActivity.this, getString(R.string.common_loading));
                        // Verification runs on a worker and reports to verifyHandler, which
                        // refreshes user data and reports ConfirmPayment.
                        ThreadUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                OrderActionUtil.verifyOrder(MyVipActivity.this, verifyData, orderFields,
                                        "GOOGLE", verifyHandler, "MetroVIP", salePrice, currencyName);
                            }
                        });
                        // One-time purchases are consumed right after verification has been
                        // started, without waiting for its result.
                        if ("inapp".equalsIgnoreCase(purchase.getItemType())) { // if inapp purchase, should consume
                            googlePayHelper.consume(purchase);
                        }
                    }
                } else {
                    // A failed purchase is reported as a ConfirmPayment with status 0 and the
                    // helper's message.
                    eventParams.clear();
                    eventParams.put("status", 0);
                    eventParams.put("msg", msg != null ? msg : "");
                    reportConfirmPayment(eventParams);
                    showGooglePayError(responseCode, msg);
                }
            }
        }, String.valueOf(UserSession.getInstance().getUserId(getApplicationContext())));
    }

    /**
     * Routes purchase results to the helper and coupon picks to the dialog, then calls the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logError(logTag, "requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + data);
        // payAccount is filled from the result extras before the helper handles the same result.
        if (requestCode == GooglePayHelper.REQUEST_CODE) {
            readGoogleAccount(data);
            googlePayHelper.handleActivityResult(requestCode, resultCode, data);
        }
        // select coupon
        if (requestCode == COUPON_REQUEST_CODE && resultCode == 1) {
            // update coupon result
            String jsonSelectedCoupon = data.getStringExtra("RESULT");
            selectedCoupon = JsonUtils.fromJsonSafe(jsonSelectedCoupon, Coupon.class);
            couponDialog.updateCouponInfo(selectedCoupon);
            if (selectedCoupon != null && selectedCoupon.getProps() != null) {
                couponDiscount = selectedCoupon.getProps().getFee();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only response code -1002 shows a message; every other failure is silent here.
     */
    private void showGooglePayError(int googleResponseCode, String googleSuggest) {
        if (googleResponseCode == -1002) {
            ToastUtil.show(this, getString(R.string.my_vip_google_play_pay_err));
        }
    }

    /**
     * Reads the account extra from the result, using "" when the extra is missing.
     */
    private void readGoogleAccount(Intent data) {
        if (data != null && data.getExtras() != null) {
            payAccount = data.getExtras().getString("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT", "");
        }
    }

    /**
     * Adds its keys to the shared eventParams without clearing it first. A discount price that
     * cannot be parsed throws, and the exception is caught, so no EnterPaymentPage event is sent.
     */
    private void reportEnterPaymentPage(double payPrice) {
        try {
            // payment platform, unit price, category id, goods id
            if (selectedGoods != null) {
                eventParams.put("pay_price", payPrice);
                eventParams.put("unit_price", Double.valueOf(selectedGoods.getDiscountPrice()));
                eventParams.put("category_id", selectedGoods.getCategoryId());
                eventParams.put("goods_id", selectedGoods.getGoodsId());
                eventParams.put("goods_name", selectedGoods.getName());
                eventParams.put("goods_price", Double.valueOf(selectedGoods.getDiscountPrice()));
                eventParams.put("pay_platform", payPlatform != null ? payPlatform : "");
            }
            trackEvent("EnterPaymentPage", eventParams);
        } catch (Exception e) {
        }
    }

    /**
     * Fills the given map with order, goods and discount details and sends ConfirmPayment; any
     * parsing exception is caught and drops the whole event.
     */
    private void reportConfirmPayment(HashMap<String, Object> params) {
        try {
            // payment platform, unit price, category id, goods id
            if (selectedGoods != null) {
                if (!TextUtils.isEmpty(orderCode)) {
                    params.put("order_code", orderCode);
                }
                // Replaced further down by the payPlatform field, which is "" on the non-Google
                // path.
                params.put("pay_platform", "GOOGLE");
                params.put("unit_price", Double.valueOf(selectedGoods.getDiscountPrice()));
                params.put("category_id", selectedGoods.getCategoryId());
                params.put("goods_id", selectedGoods.getGoodsId());
                params.put("goods_name", selectedGoods.getName());
                params.put("goods_quantity", 1);
                double discountPrice = 0;
                // Only the active discount way counts; with discountWay 0, a first-SKU price of 10
                // and promotionDiscount 2, goods_price is 10 and pay_price 8.
                if (discountWay == 0) {
                    discountPrice = promotionDiscount;
                } else if (discountWay == 1) {
                    discountPrice = couponDiscount;
                }
                params.put("discount_price", discountPrice);
                // goods price
                if (selectedGoods.getSkues() != null && selectedGoods.getSkues().size() > 0 && selectedGoods.getSkues().get(0) != null) {
                    double unitPrice = Double.valueOf(selectedGoods.getSkues().get(0).getDiscountPrice());
                    params.put("goods_price", unitPrice);
                    params.put("pay_price", unitPrice - discountPrice);
                }
                params.put("pay_platform", payPlatform != null ? payPlatform : "");
                params.put("discount_way", PropertyFormatter.toDiscountWay(discountWay));
            }

            trackEvent("ConfirmPayment", params);
        } catch (Exception e) {
        }

    }

    /**
     * A goods counts as a subscription when an id from its first SKU's converted property ids
     * matches one of its properties whose computeValue starts with "subscription". For example,
     * SKU ids [7] with property 7 valued "subscriptionX" return true.
     */
    private boolean isSubscription(Goods goods) {
        Logger.logError(logTag, "google  Goods:" + goods);
        if (goods.getSkues() != null && goods.getSkues().size() > 0) {
            Sku sku = goods.getSkues().get(0);
            if (sku != null) {
                // convertPropIdArr is called before getClientPropIdsZ is read.
                sku.convertPropIdArr();
                List<Long> ids = sku.getClientPropIdsZ();
                if (ids != null && ids.size() > 0 &&
                        goods.getProperties() != null && goods.getProperties().size() > 0) {
                    for (Long propId : ids) {
                        for (Property property : goods.getProperties()) {
                            if (propId.longValue() == property.getId() && property.getComputeValue() != null &&
                                    property.getComputeValue().startsWith("subscription")) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    //从服务器获取category
    private void loadCategoryGoods(final int page) {
        progressDialog.showProgress(this, getString(R.string.common_loading));
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = goodsHandler.obtainMessage();
                // get root category id
                RepMsg rootCategory = new ServerApi().resolveRootCategory(getApplicationContext(), "MetroVIP");
                if (rootCategory.getState() == 1) {
                    // go request
                    long rootCategoryId = rootCategory.getLongA();
                    // Once a category id is known, loadGoodsPage sends its own message, so nothing
                    // else is sent here.
                    if (categoryId > 0) {
                        loadGoodsPage(categoryId, page);
                    } else {
                        Map<String, Object> params = new HashMap<>();
                        // The category list is always requested as page 1 with ten per page; the
                        // page argument applies only to goods.
                        params.put("page", 1);
                        params.put("pageSize", 10);
                        params.put("parentCategoryId", rootCategoryId);
                        params.put("time", TimeUtils.formatCurrentTimestamp());
                        params.put("lang", Utils.getLanguageCode(MyVipActivity.this));
                        ServerApi serverApi = new ServerApi();
                        ServiceData serviceData = serverApi.requestService(getApplicationContext(), ServicePath.UrlTypeEnum.CategoryList, params);
                        if (serviceData != null) {
                            if (serviceData.getStatus() == 1) {
                                Fields responseFields = serviceData.getFields();
                                if (responseFields != null && responseFields.getCategorys() != null) {
                                    List<Category> result = responseFields.getCategorys();
                                    if (result != null && result.size() > 0) {
                                        // Only the first category is used; it is stored as JSON in
                                        // a preference and its id is kept in the field for later
                                        // loads.
                                        Utils.setStringPreference(getApplicationContext(), "vip_goods_category_info", JsonUtils.toJson(result.get(0)));
                                        categoryId = result.get(0).getCategoryId();
                                        //获取商品值
                                        loadGoodsPage(categoryId, page);
                                        // Returns because loadGoodsPage has already posted its own
                                        // message to goodsHandler.
                                        return;
                                    }

                                }
                                // 4098 marks a successful answer that had no categories.
                                msg.what = 4098;
                            } else {
                                msg.what = serviceData.getStatus();
                                msg.obj = serviceData.getMsg();
                            }
                        } else {
                            msg.what = 4097;
                        }
                        goodsHandler.sendMessage(msg);

                    }
                } else {
                    msg.what = rootCategory.getState();
                    msg.obj = rootCategory.getStrA();
                    goodsHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Runs on the caller's worker thread. Page 1 replaces cachedGoods and later pages append; the
     * merged list is sorted here and filtered for display by goodsHandler on the main thread.
     */
    private void loadGoodsPage(long categoryId, int page) {
        Map<String, Object> params = new HashMap<>();
        params.put("page", page);
        // Thirty goods per page.
        params.put("pageSize", 30);
        params.put("categoryId", categoryId);
        params.put("time", TimeUtils.formatCurrentTimestamp());
        ServerApi serverApi = new ServerApi();
        ServiceData serviceData = serverApi.requestServiceWithPropertyAdapter(getApplicationContext(), ServicePath.UrlTypeEnum.GoodsList, params);
        Message msg = goodsHandler.obtainMessage();
        if (serviceData != null) {
            if (serviceData.getStatus() == 1) {
                Fields responseFields = serviceData.getFields();
                if (responseFields == null || responseFields.getGoods() == null) {
                    msg.what = 12289;
                } else {
                    List<Goods> result = responseFields.getGoods();
                    Logger.logError(logTag, "goods:" + result);
                    if (result != null && result.size() > 0) {
                        // save local
                        Utils.setStringPreference(this, "local_vip_goods", JsonUtils.toJson(result));
                        Utils.setLongPreference(this, "last_time_local_vip_goods", System.currentTimeMillis());
                        // display
                        if (page == 1) {
                            // Page 1 replaces the cached goods and later pages are appended, so
                            // the list grows across pages.
                            cachedGoods.clear();
                            cachedGoods.addAll(result);
                        } else {
                            cachedGoods.addAll(result);
                        }
                        // 如果商品多.需要排序
                        Collections.sort(cachedGoods);
                        msg.what = 1;
                    } else {
                        // 12289 is set for an empty goods list; goodsHandler then shows the cached
                        // goods.
                        msg.what = 12289;
                    }
                }

            } else {
                msg.what = serviceData.getStatus();
                msg.obj = serviceData.getMsg();
            }
        } else {
            msg.what = 4097;
        }
        goodsHandler.sendMessage(msg);

    }

    /**
     * Asks ServerApi.refreshData to refresh user data, and its result reaches vipRefreshHandler.
     */
    private void checkPendingOrder() {
        ServerApi serverApi = new ServerApi();
        serverApi.refreshData(this, vipRefreshHandler);
    }


    /**
     * 动态接收重新登陆的userId
     */
    private class VipRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The module-control action reaches this receiver but changes nothing here.
            if (intent.getAction().equals("cc.speedin.international.global.receiver_refresh_user_info")) {
                refreshVipState();
            }
        }
    }

    private VipRefreshReceiver refreshReceiver;

    /**
     * Unregisters the receiver and releases the billing helper before the superclass is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
        if (googlePayHelper != null) {
            googlePayHelper.release();
        }
        super.onDestroy();
    }

    private final int STATUS_FAILED = 0;
    /**
     * STATUS_SUCCESS is 1, the value payResourceHandler's success case tests for.
     */
    private final int STATUS_SUCCESS = 1;

    /**
     * Fetches the pay resource on a worker thread. Operation 0 only saves it, and on success sends
     * no message; operation 1 also sets up the helper and continues the purchase through
     * payResourceHandler.
     */
    private void fetchPayResource(final int operation) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>(0);
                params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
                params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
                params.put("edition", "MAJOR");
                ServerApi serverApi = new ServerApi();
                ServiceData serviceData = serverApi.requestService(getApplication(), ServicePath.UrlTypeEnum.PayResource, params);
                Message msg = payResourceHandler.obtainMessage();
                // arg1 carries the operation, so the handler knows whether to close progress and
                // resume the purchase.
                msg.arg1 = operation;
                if (serviceData != null) {
                    if (serviceData.getStatus() == 1) {
                        if (serviceData.getFields() != null) {
                            if (!TextUtils.isEmpty(serviceData.getFields().getGooglePublicKey())) {
                                // The key is replaced only when the response carries a non-empty
                                // one.
                                googlePublicKey = serviceData.getFields().getGooglePublicKey();
                            }
                            AccountUtil.savePayResource(getApplicationContext(), serviceData.getFields());
                            msg.what = STATUS_SUCCESS;
                            if (operation == 0) {
                                // The background refresh ends here on success, so
                                // payResourceHandler is never called for it.
                                return;
                            }
                            // The helper is set up with the new key, and the worker waits 2000 ms
                            // before sending the success message.
                            googlePayHelper.init(MyVipActivity.this, googlePublicKey);
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                Log.e(logTag, "wait error");
                            }

                        } else {
                            // 4098 marks a successful answer without fields.
                            msg.what = 4098;
                        }
                    } else {
                        msg.what = serviceData.getStatus();
                        msg.obj = serviceData.getMsg();
                    }
                } else {
                    msg.what = 4097;
                }
                payResourceHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Handles the pay-resource result. Progress closes only for operation 1, the only path that
     * showed it, while failures show messages for either operation.
     */
    private Handler payResourceHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                progressDialog.cancelProgress();
            }
            switch (msg.what) {
                case -5:
                    showTokenError();
                    break;
                case 1:
                    // go to pay
                    if (msg.arg1 == 1) {
                        // Without a key the purchase cannot start, so a server error is shown
                        // instead.
                        if (TextUtils.isEmpty(googlePublicKey)) {
                            ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_server));
                            return true;
                        }
                        startGooglePurchase(googlePlayType);
                    }
                    break;
                case 4097:
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_net));
                    break;
                case 4098:
                    ToastUtil.show(MyVipActivity.this, getString(R.string.common_bad_server));
                    break;
                default:
                    ToastUtil.show(MyVipActivity.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    // record buy goods detail
    private void reportBuyGoodsDetail() {
        if (selectedGoods != null) {
            Map<String, Object> params = new HashMap<>(6);
            //category_id、goods_id、goods_name、goods_price、goods_quantity、unit_price
            params.put("category_id", selectedGoods.getCategoryId());
            params.put("goods_id", selectedGoods.getGoodsId());
            params.put("goods_name", selectedGoods.getName());
            params.put("goods_quantity", 1);
            if (selectedGoods.getSkues() != null && selectedGoods.getSkues() != null && selectedGoods.getSkues().size() > 0) {
                Sku sku = selectedGoods.getSkues().get(0);
                // The price keys are left out when the first SKU has no discount price; a price
                // that cannot be parsed is sent as 0.
                if (!TextUtils.isEmpty(sku.getDiscountPrice())) {
                    BigDecimal unitPrice = new BigDecimal(0);
                    try {
                        unitPrice = new BigDecimal(sku.getDiscountPrice());
                    } catch (Exception e) {
                    }
                    params.put("unit_price", unitPrice);
                    // goods_price is the unit price times the fixed quantity of 1.
                    params.put("goods_price", unitPrice.multiply(BigDecimal.valueOf(1)));
                }
                trackEvent("BuyGoodsDetail", params);
            }
        }
    }

    /**
     * Reports GenerateOrderDetail with msg.what as status; unit_price and goods_price carry the
     * same first-SKU price, 0 when it cannot be parsed.
     */
    private void reportGenerateOrder(int status, String msg, String orderCode) {
        if (selectedGoods != null) {
            Map<String, Object> params = new HashMap<>(6);
            params.put("status", status);
            params.put("msg", msg);
            params.put("order_code", orderCode);
            params.put("category_id", selectedGoods.getCategoryId());
            params.put("goods_id", selectedGoods.getGoodsId());
            params.put("goods_name", selectedGoods.getName());
            params.put("goods_quantity", 1);
            if (selectedGoods.getSkues() != null && selectedGoods.getSkues().size() > 0 && selectedGoods.getSkues().get(0) != null) {
                BigDecimal unitPrice = new BigDecimal(0);
                try {
                    unitPrice = new BigDecimal(selectedGoods.getSkues().get(0).getDiscountPrice());
                } catch (Exception e) {
                }
                params.put("unit_price", unitPrice);
                params.put("goods_price", unitPrice);
            }

            trackEvent("GenerateOrderDetail", params);
        }
    }

}
