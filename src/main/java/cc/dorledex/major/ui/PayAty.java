/*
 * Lets the user pick a payment method for an order, fetches that method's payment data from the
 * server and launches the matching payment flow. onCreate reads the preselected method, the place
 * and the order from the Intent. initViews builds the method rows from the order's pipe-separated
 * platform string, keeps only a fixed supported set, can reorder the rows from a stored
 * preference, and requests payment data for the preselected method at once. Network calls run on
 * ThreadUtil background threads and post to main-thread Handlers: payHandler gets order payment
 * data, ratioHandler gets per-method fee ratios and resultHandler gets purchase verification
 * results. payFields caches the latest payment data and is cleared on each method change. PayPal
 * and Stripe results return through onActivityResult, and many outcomes end by opening the order
 * list and finishing this screen.
 */
package cc.dorledex.major.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.PayWayAdp;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.payment.PayPalHelper;
import cc.dorledex.major.common.util.payment.WeChatHelper;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.googlepayutil.GooglePayHelper;
import cc.dorledex.major.common.util.googlepayutil.GooglePurchase;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.OrderActionUtil;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.OrderFields;
import cc.dorledex.major.entity.PayInfo;
import cc.dorledex.major.entity.PayMeta;
import cc.dorledex.major.entity.PayWay;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.VerifyData;
import cc.dorledex.major.ui.shop.OrderListAty;
import cc.dorledex.major.ui.shop.StripePayAty;
import cc.dorledex.major.view.AppMessage;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择支付方式
 */
public class PayAty extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request code that start() uses, so the calling activity can match this screen's result in
     * its onActivityResult.
     */
    public static final int PAY_REQUEST_CODE = 817;

    /**
     * Intent extra keys read in onCreate; start() writes the selected-way, place and order keys.
     */
    private static final String payListKey = "payListTag";
    private static final String selectedWayKey = "selectedWay";
    private static final String paramsPlaceKey = "paramsPlace";
    private static final String paramsOrderInfoKey = "paramsOrderInfo";


    private PayPalHelper payPalHelper;
    /**
     * Passed to PayPalHelper.setClientId in startPayPal before each PayPal payment.
     */
    private String paypalClientId = "YOUR_PAYPAL_CLIENT_ID";

    /**
     * Raw method names from the Intent extra and from the order's payPlatform string; they may be
     * mixed case, empty or duplicated until initViews filters them.
     */
    private ArrayList<String> payWayKeys = new ArrayList<String>();
    /**
     * Rows backing the adapter, in display order; onItemClick indexes into it by position and
     * ratioHandler updates its entries in place.
     */
    private List<PayWay> payWays = new ArrayList<PayWay>();

    private OrderFields orderFields;
    private String place = "";
    /**
     * Current method name. startPay compares it case-insensitively to pick the payment branch.
     */
    private String selectedWayName = "";

    /**
     * Server payment data for selectedWayName. It is null until payHandler gets a success message
     * and is reset whenever another method is chosen.
     */
    private Fields payFields;

    private PayWayAdp wayAdapter;

    private TextView confirmButton;
    private TextView priceText;
    private TextView extraFundText;

    public static final String SPEEDIN_GOODS_PLACE = "SpeedinGoods";//购买商品
    public static final String METRO_VIP_PLACE = "MetroVIP";//VIP购买
    private AppMessage progressMessage;

    /**
     * Shared event map, cleared and refilled before each reportPayEvent call, which then adds
     * order fields to it.
     */
    private HashMap<String, Object> resultMap = new HashMap<>();

    /**
     * Sent to StripePayAty as the "param_publish_key" extra.
     */
    private String publishKeyValue = "YOUR_STRIPE_PUBLISH_KEY";
    private String publishKey;

    private GooglePayHelper googlePayHelper;


    public static void start(Activity activity, String selectedWay, String place, OrderFields orderFields) {
        Intent intent = new Intent(activity, PayAty.class);

        intent.putExtra(selectedWayKey, selectedWay);
        intent.putExtra(paramsPlaceKey, place);
        intent.putExtra(paramsOrderInfoKey, orderFields);

        // The result comes back to the calling activity under PAY_REQUEST_CODE.
        activity.startActivityForResult(intent, PAY_REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_select_pay);
        Intent intent = getIntent();

        if (intent != null) {
            // Unchecked cast; when the extra is absent the list stays empty and only the order's
            // payPlatform string supplies names.
            ArrayList<String> keys = (ArrayList<String>) intent.getSerializableExtra(payListKey);
            if (keys != null) {
                payWayKeys.addAll(keys);
            }
            selectedWayName = intent.getStringExtra(selectedWayKey);
            place = intent.getStringExtra(paramsPlaceKey);
            // orderFields is dereferenced without null checks in initViews and initHelpers, so
            // callers must always pass an order.
            orderFields = (OrderFields) intent.getSerializableExtra(paramsOrderInfoKey);

        }

        // initViews must run first: it finds priceText, creates progressMessage and fills payWays,
        // which initHelpers and loadPayCurrencies then use. Its payment data request is posted
        // back only after onCreate returns, so refreshPriceViews overwrites the price initHelpers
        // sets.
        initViews();
        initHelpers();
        bindListeners();
        loadPayCurrencies();

    }

    private void initViews() {
        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.select_pay_title);
        findViewById(R.id.actionbar_title_back).setOnClickListener(this);

        final ListView wayList = findViewById(R.id.id_lv_pay_way);
        confirmButton = findViewById(R.id.id_btn_confirm_buy);
        priceText = findViewById(R.id.id_tv_sum_price);
        extraFundText = findViewById(R.id.id_tv_extra_fund);

        progressMessage = new AppMessage();

        wayList.setOnItemClickListener(this);

        // Example: payPlatform "alipay|paypal" adds "alipay" and "paypal", which the loop below
        // upper-cases to "ALIPAY" and "PAYPAL".
        parseWayKeys(orderFields.getPayPlatform());
        //设置支付方式固定排序
        List<String> payTypeOrder = Arrays.asList("ALIPAY", "PAYPAL", "WEIXIN", "PAYPAL_CREDIT", "STRIPE");
        // supportedKeys keeps only names found in payTypeOrder, upper-cased and in the order they had
        // in payWayKeys. payTypeOrder filters but does not reorder, so "GOOGLE" or any other
        // unlisted name is dropped from the list.
        List<String> supportedKeys = new ArrayList<>();
        // Example: payWayKeys ["stripe", "Google", "", "paypal"] gives supportedKeys ["STRIPE",
        // "PAYPAL"]. A name that arrives from both the extra and the order is kept twice.
        if (payWayKeys.size() > 0) {
            for (String key : payWayKeys) {
                if (!TextUtils.isEmpty(key)) {
                    key = key.toUpperCase();
                    if (payTypeOrder.contains(key)) {
                        supportedKeys.add(key);
                    }
                }
            }
        }
        /**
         * 独立抽取-支付list
         */
        String payListFromLocal = Utils.getStringPreference(this, "pay_way_order", "");
        // The preference holds a JSON array of method names, saved elsewhere.
        Logger.logError(logTag, "本地存储顺序：" + payListFromLocal);
        List<String> payKeysFromLocal = null;
        if (!TextUtils.isEmpty(payListFromLocal)) {
            payKeysFromLocal = JsonUtils.jsonToList(payListFromLocal, String[].class);
        }
        // A non-empty stored order wins. Rows follow the stored list, and supported names missing
        // from it are not shown. Example: stored ["PAYPAL", "ALIPAY"] with supportedKeys
        // ["STRIPE", "PAYPAL"] shows only PAYPAL.
        if (payKeysFromLocal != null && payKeysFromLocal.size() > 0) {
            for (String key : payKeysFromLocal) {
                if (!TextUtils.isEmpty(key)) {
                    key = key.toUpperCase();
                    if (supportedKeys.contains(key)) {
                        PayWay way = new PayWay();
                        way.setName(key);
                        way.setDisplayName(Utils.getPayDisplayName(way.getName()));
                        way.setLogoResId(Utils.getPayLogoRes(way.getName()));
                        payWays.add(way);
                    }
                }
            }
        } else {
            // With no stored order, ways appear in supportedKeys order.
            for (String key : supportedKeys) {
                if (!TextUtils.isEmpty(key)) {
                    PayWay way = new PayWay();
                    way.setName(key);
                    way.setDisplayName(Utils.getPayDisplayName(way.getName()));
                    way.setLogoResId(Utils.getPayLogoRes(way.getName()));
                    payWays.add(way);
                }
            }
        }
        Logger.logError(logTag, "way List:" + payWays);
        wayAdapter = new PayWayAdp(this, payWays);
        wayList.setAdapter(wayAdapter);
        // A name from the Intent takes precedence and is used as given, not upper-cased. Otherwise
        // the first row is selected. With no rows and no name, nothing is selected and no request
        // is made.
        if (!TextUtils.isEmpty(selectedWayName)) {
            wayAdapter.setSelectWay(selectedWayName);
        } else if (payWays.size() > 0) {
            PayWay way = payWays.get(0);
            if (way != null) {
                wayAdapter.setSelectWay(way.getName());
                selectedWayName = way.getName();
            } else {
                wayAdapter.notifyDataSetChanged();
            }
        }

        /**
         * 默认执行选择的支付方式
         */
        if (!TextUtils.isEmpty(selectedWayName)) {
            // Index 1 only loads payment data and refreshes the prices; payment starts only on
            // index 2.
            requestPayOrder(selectedWayName, 1);
        }


    }

    private void bindListeners() {
        confirmButton.setOnClickListener(this);
    }

    private void initHelpers() {
        payPalHelper = PayPalHelper.getInstance();
        googlePayHelper = new GooglePayHelper();
        // The Google public key is stored in preferences and decrypted by Utils.decrypt before it
        // is handed to the helper.
        googlePayHelper.init(this, Utils.decrypt(Utils.getStringPreference(this, "key_pay_google_public_key", ""), false, 1));
        // Placeholder price from the order itself, shown until refreshPriceViews replaces it with
        // the server's currency and price.
        priceText.setText(getString(R.string.common_currency) + " "
                + orderFields.getSalePrice());

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against positions outside payWays, such as a header or footer position.
        if (position >= 0 && position < payWays.size()) {
            final PayWay payWay = payWays.get(position);
            // Tapping the already selected row refetches only while payFields is still null, for
            // example after a failed request.
            if (!selectedWayName.equalsIgnoreCase(payWay.getName()) || payFields == null) {
                selectedWayName = payWay.getName();

                wayAdapter.setSelectWay(payWay.getName());

                // Cleared so a confirm tap during the new request cannot pay with the previous
                // method's data; it takes the index 2 path instead.
                payFields = null; // 重置

                extraFundText.setText("");
                priceText.setText("");

                //发起请求订单服务
                // 请求服务 获取更新后的订单 再刷新界面
                requestPayOrder(selectedWayName, 1);

                /**
                 * 获取选中的具体支付方式存本地
                 */
                wayAdapter.setSelectWay(payWay.getName());

                // The choice is remembered under a separate preference per place; any other place
                // stores nothing.
                if (SPEEDIN_GOODS_PLACE.equalsIgnoreCase(place)) {
                    Utils.setStringPreference(this, "buy_goods_select_way", payWay.getName());
                } else if (METRO_VIP_PLACE.equalsIgnoreCase(place)) {
                    Utils.setStringPreference(this, "buy_vip_select_way", payWay.getName());
                }
                confirmButton.setClickable(true);
                confirmButton.setBackgroundColor(ContextCompat.getColor(this, R.color.cl3ebfa6));
            }
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_title_back:
                finish();
                break;
            case R.id.id_btn_confirm_buy://点击确认购买-发起支付
                // With cached data, payment starts now. Otherwise the data is fetched with index
                // 2, and payHandler starts payment once it arrives.
                if (payFields != null) {
                    // 开始支付
                    startPay(payFields);
                } else {
                    requestPayOrder(selectedWayName, 2);
                }
                break;
        }
    }

    private void parseAmount(String bigPrice, String extra) {
        if (!TextUtils.isEmpty(bigPrice)) {
            new BigDecimal(bigPrice);
        }
    }

    private void parseWayKeys(String payWay) {
        if (!TextUtils.isEmpty(payWay)) {
            // The pipe is escaped because split takes a regex. Empty pieces such as the one in
            // "a||b" are dropped later by the isEmpty checks.
            String[] keys = payWay.split("\\|");
            if (keys != null && keys.length > 0) {
                payWayKeys.addAll(Arrays.asList(keys));
            }
        }
    }

    /**
     * 请求服务获取订单支付信息
     * index 为 2 时拿到数据后直接跳支付
     */
    private void requestPayOrder(final String payPlatform, final int index) {

        // Shown on the calling thread. Every path of the background task sends exactly one
        // message, and payHandler hides the progress for each message.
        progressMessage.showProgress(PayAty.this, getString(R.string.common_loading));

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {

                String subject = "";
                if (!TextUtils.isEmpty(orderFields.getGoodsName())) {
                    subject = orderFields.getGoodsName();
                }
                Map<String, Object> params = new HashMap<>();
                // Session credentials plus method, order identifiers, subject, timestamp and
                // language form the request body.
                params.put("userId", UserSession.getInstance().getUserId(PayAty.this.getApplicationContext()));
                params.put("token", UserSession.getInstance().getToken(PayAty.this.getApplicationContext()));

                params.put("payPlatform", payPlatform);
                params.put("orderCode", orderFields.getOrderCode());
                params.put("orderId", orderFields.getOrderId());
                params.put("subject", subject);
                params.put("time", TimeUtils.formatCurrentTimestamp());//当前时间时间戳

                params.put("lang", Utils.getLanguageCode(PayAty.this.getApplicationContext()));

                ServerApi serverApi = new ServerApi();
                ServiceData serviceData = serverApi.requestServiceWithPayDataAdapter(PayAty.this.getApplicationContext(), ServicePath.UrlTypeEnum.PayOrder, params);

                // Codes 257 (no response) and 258 (success status without fields) are local. Any
                // other non-1 server status is copied into what, so status -5 reaches the
                // token-error case and the rest reach default.
                Message msg = payHandler.obtainMessage();
                // 网络请求错误
                if (serviceData == null) {
                    msg.what = 257;
                } else {
                    if (serviceData.getStatus() == 1) {
                        // 服务返回数据不为空 则进行支付
                        if (serviceData.getFields() != null) {
                            msg.what = 1;
                            // arg1 carries the index so payHandler knows whether to start payment
                            // right away.
                            msg.arg1 = index;//是请求订单支付 还是点开购买
                            msg.obj = serviceData.getFields();
                        }
                        // 服务错误
                        else {
                            msg.what = 258;
                        }
                    } else {
                        // 服务错误
                        msg.what = serviceData.getStatus();
                        msg.obj = serviceData.getMsg();
                    }
                }
                // 返回信息
                payHandler.sendMessage(msg);
            }
        });
    }

    /**
     * ///////////////////////// 支付/////////////////////////////////////
     */
    private Handler payHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressMessage.cancelProgress();
            switch (msg.what) {
                // 获取订单payment信息成功- 跳往具体支付
                case 1:
                    // Cache the data before refreshing, because startPay and later confirm taps
                    // read the field.
                    payFields = (Fields) msg.obj;
                    refreshPriceViews();
                    if (msg.arg1 == 2) {
                        startPay(payFields);
                    }
                    break;
                // 获取订单payment信息错误:服务请求网络错误
                case 257:
                    resultMap.clear();
                    resultMap.put("status", 0);
                    resultMap.put("msg", getString(R.string.common_bad_net));
                    // reportPayEvent adds order fields to the map and tracks a ConfirmPayment
                    // event.
                    reportPayEvent(resultMap);
                    //上报埋点
                    ToastUtil.show(PayAty.this, getString(R.string.common_bad_net));
                    break;
                // 获取订单payment信息错误:服务返回错误
                case 258:
                    resultMap.clear();
                    resultMap.put("status", 0);
                    resultMap.put("msg", getString(R.string.common_bad_server));
                    reportPayEvent(resultMap);
                    //上报埋点
                    ToastUtil.show(PayAty.this, getString(R.string.common_bad_server));
                    break;
                // Server status -5 is reported like other failures but shows the token error
                // instead of a toast.
                case -5:
                    resultMap.clear();
                    resultMap.put("status", 0);
                    resultMap.put("msg", msg.obj != null ? String.valueOf(msg.obj) : "");
                    reportPayEvent(resultMap);
                    //上报埋点
                    showTokenError();
                    break;
                default:
                    resultMap.clear();
                    resultMap.put("status", 0);
                    resultMap.put("msg", msg.obj != null ? String.valueOf(msg.obj) : "");
                    reportPayEvent(resultMap);
                    //上报埋点
                    ToastUtil.show(PayAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    /**
     * 刷新价格、服务费视图
     */
    private void refreshPriceViews() {
        // Example: currency "USD" and sale price "9.99" show "USD 9.99". An empty brokage clears
        // the service charge line.
        if (payFields != null) {
            if (!TextUtils.isEmpty(payFields.getSalePrice())) {
                priceText.setText(payFields.getCurrencyName() + " " + payFields.getSalePrice());
            } else {
                priceText.setText("");
            }
            if (!TextUtils.isEmpty(payFields.getBrokage())) {
                extraFundText.setText(getString(R.string.pay_own_service_charge) + " "
                        + payFields.getCurrencyName()
                        + " " + payFields.getBrokage());
            } else {
                extraFundText.setText("");
            }
        }

    }

    /**
     * 支付
     */
    private void startPay(Fields payFields) {
        if (payFields != null)
            handleNothing(payFields.getSalePrice());

        // Dispatch is case-insensitive on the stored name. WEIXIN and ALIPAY fall into an empty
        // branch here.
        if ("PAYPAL".equalsIgnoreCase(selectedWayName)) {//使用paypal支付
            startPayPal(payFields);
        } else if ("PAYPAL_CREDIT".equalsIgnoreCase(selectedWayName)) {//支付获取url后户连接打开web页面支付
            // Runs only when payData exists. The whole payData object is sent under "web_url", and
            // only its approval URL is logged.
            if (payFields.getPayData() != null) {
                Logger.logWarning(logTag, "payData url ===" + payFields.getPayData().getApprovalUrl());
                Intent intent = new Intent(this, PayPalCreditWebActivity.class);
                intent.putExtra("from", "vip");
                intent.putExtra("web_title", getString(R.string.select_pay_way_pay_pal_credit));
                intent.putExtra("web_url", payFields.getPayData());
                startActivity(intent);
            }

        } else if ("WEIXIN".equalsIgnoreCase(selectedWayName) || "ALIPAY".equalsIgnoreCase(selectedWayName)) {
            // 微信、支付宝不在此发起支付
        } else if ("GOOGLE".equalsIgnoreCase(selectedWayName)) {
            // Google purchase needs a goods code; without one, nothing happens and the screen
            // stays open.
            if (!TextUtils.isEmpty(orderFields.getGoodsCode())) {
                googlePayHelper.purchase(orderFields.getGoodsCode(), null, new GooglePayHelper.GooglePayCallback() {
                    @Override
                    public void onPayResult(int resultCode, String msg, GooglePurchase googlePurchase, int errorCode) {
                        switch (resultCode) {
                            case 1://支付成功
                                // Only a success carrying both a signature and sign data is
                                // verified on the server. The purchase is consumed right after the
                                // verification task is scheduled, not after it finishes. A success
                                // without them falls through to openOrderList.
                                if (googlePurchase != null && !TextUtils.isEmpty(googlePurchase.getSignature()) && !TextUtils.isEmpty(googlePurchase.getSignData())) {

                                    VerifyData verifyData = new VerifyData();
                                    verifyData.setSignature(googlePurchase.getSignature());
                                    verifyData.setSignData(googlePurchase.getSignData());

                                    progressMessage.showProgress(PayAty.this, getString(R.string.common_loading));
                                    ThreadUtil.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            OrderActionUtil.verifyOrder(PayAty.this, verifyData, orderFields, "GOOGLE", resultHandler,
                                                    place, Double.valueOf(payFields.getSalePrice()), payFields.getCurrencyName());
                                        }
                                    });
                                    googlePayHelper.consume(googlePurchase);
                                    // resultHandler opens the order list once the server has answered.
                                    return;
                                }
                                break;
                            default://支付失败

                                resultMap.clear();
                                resultMap.put("status", 0);
                                resultMap.put("msg", msg != null ? msg : "");
                                reportPayEvent(resultMap);

                                // showGoogleError shows a toast only for error code -1002. Other
                                // codes show nothing before the screen closes.
                                showGoogleError(errorCode, msg);
                                break;
                        }
                        // Any other result leaves this screen for the order list at once.
                        openOrderList();
                    }
                }, String.valueOf(UserSession.getInstance().getUserId(getApplicationContext())));
            }
        } else if ("STRIPE".equalsIgnoreCase(selectedWayName)) {
            // The Stripe screen gets the order and publish key, and its result is handled in
            // onActivityResult under StripePayAty.REQUEST_CODE.
            Intent intent = new Intent(this, StripePayAty.class);
            intent.putExtra("order_params", orderFields);
            intent.putExtra("param_publish_key", publishKeyValue);
            startActivityForResult(intent, StripePayAty.REQUEST_CODE);

        }
    }

    private void startPayPal(Fields payFields) {
        //先对支付参数赋值
        payPalHelper.setClientId(paypalClientId);
        // The client id must be set before init, and both are repeated for every payment.
        payPalHelper.init(this);

        PayInfo orderInfo = new PayInfo();

        // Needs payData to be non-null. The currency comes from payData, the order id and price
        // from payFields, and the order code and description from orderFields.
        orderInfo.setCurrency(payFields.getPayData().getStrA());
        orderInfo.setDesc(orderFields.getGoodsName());

        orderInfo.setOrderCode(orderFields.getOrderCode());
        orderInfo.setOrderId(String.valueOf(payFields.getOrderId()));
        orderInfo.setPrice(payFields.getSalePrice());
        Logger.logError(logTag, "payPal order info:" + orderInfo);
        // The outcome returns through onActivityResult under PayPalHelper.REQUEST_CODE.
        payPalHelper.startPayment(this, orderInfo);
    }

    private void startWeChatPay(Fields payFields) {
        // Registers the app id before each payment. Each callback reports an event, except an
        // unknown error type, and opens the order list.
        WeChatHelper.register(getApplicationContext(), "YOUR_WECHAT_APP_ID");

        WeChatHelper.getInstance().pay(payFields, new WeChatHelper.WeChatCallback() {
            @Override
            public void onSuccess() {//支付成功

                resultMap.clear();
                resultMap.put("status", 1);
                resultMap.put("msg", "");
                reportPayEvent(resultMap);
                //上报埋点

                openOrderList();

            }

            @Override
            public void onError(int type) {
                switch (type) {
                    case 1://未安装微信或微信版本过低
                        ToastUtil.show(getApplication(), getString(R.string.pay_wechat_no_install_or_low_version));
                        resultMap.clear();
                        resultMap.put("status", 0);
                        resultMap.put("msg", "未安装微信或微信版本过低");
                        reportPayEvent(resultMap);
                        //上报埋点
                        break;
                    case 2://参数错误
                        resultMap.clear();
                        resultMap.put("status", 0);
                        resultMap.put("msg", "参数错误");
                        reportPayEvent(resultMap);
                        //上报埋点
                        break;
                    case 3://支付失败
                        resultMap.clear();
                        resultMap.put("status", 0);
                        resultMap.put("msg", "支付失败");
                        reportPayEvent(resultMap);
                        //上报埋点
                        break;
                    default:
                        break;
                }
                openOrderList();
            }

            @Override
            public void onCancel() {
                resultMap.clear();
                resultMap.put("status", 0);
                resultMap.put("msg", "用户取消支付");
                reportPayEvent(resultMap);
                //上报埋点

                openOrderList();
            }
        });
    }

    private void handleNothing(String price) {
    }

    /**
     * 获取各支付方式的费率等扩展信息
     */
    private void loadPayCurrencies() {
        // Skipped when no rows exist. Otherwise all row names are sent as one list under
        // "payPlatform".
        if (payWays.size() > 0) {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> params = new HashMap<>();
                    List<String> platforms = new ArrayList<>();
                    for (PayWay payWay : payWays) {
                        if (!TextUtils.isEmpty(payWay.getName())) {
                            platforms.add(payWay.getName());
                        }
                    }
                    if (platforms.size() > 0) {
                        params.put("payPlatform", platforms);
                        ServerApi serverApi = new ServerApi();
                        ServiceData serviceData = serverApi.requestService(PayAty.this.getApplicationContext(), ServicePath.UrlTypeEnum.PayCurrency, params);
                        Message msg = ratioHandler.obtainMessage();
                        // On failure what stays 0, which ratioHandler ignores, so rows keep no
                        // ratio.
                        if (serviceData != null && serviceData.getStatus() == 1) {
                            if (serviceData.getFields() != null && serviceData.getFields().getPayMetadata() != null
                                    && serviceData.getFields().getPayMetadata().size() > 0) {
                                List<PayMeta> datas = serviceData.getFields().getPayMetadata();
                                for (PayMeta currency : datas) {
                                    // Each ratio is rewritten as percent text before posting, for
                                    // example "0.035" becomes "3.5%" in an English locale.
                                    currency.setRatio(formatPercent(currency.getRatio()));
                                }
                                msg.what = 1;
                                msg.obj = datas;
                            }
                        }
                        ratioHandler.sendMessage(msg);
                    }
                }
            });
        }
    }

    private Handler ratioHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    List<PayMeta> datas = (List<PayMeta>) msg.obj;//获得了额外的支付相关信息
                    // Rows are matched by name case-insensitively, and the first matching entry
                    // wins. Rows without a match keep their previous ratio and extra.
                    for (PayWay payWay : payWays) {
                        for (PayMeta currency : datas) {
                            if (payWay.getName().equalsIgnoreCase(currency.getPayPlatform())) {
                                payWay.setRatio(currency.getRatio());
                                payWay.setExtra(currency.getExtra());
                                break;
                            }
                        }
                    }
                    wayAdapter.notifyDataSetChanged();
                    break;
            }
            return true;
        }
    });

    /**
     * Empty or unparsable input becomes 0 and formats as "0%". At most two fraction digits are
     * kept, so "0.1234" gives "12.34%".
     */
    private String formatPercent(String orgPercent) {
        double ratio = 0;
        try {
            if (!TextUtils.isEmpty(orgPercent)) {
                ratio = Double.valueOf(orgPercent);
            }
        } catch (Exception e) {

        }
        NumberFormat percent = NumberFormat.getPercentInstance();
        percent.setMaximumFractionDigits(2);
        return percent.format(ratio);

    }

    public void openOrderList() {

        Intent intent = new Intent(this, OrderListAty.class);
        intent.putExtra("from", "pay");

        startActivity(intent);
        // Finishing this screen means Back from the order list does not return to method
        // selection.
        finish();

    }

    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Hides the progress shown before verifyOrder was scheduled.
            progressMessage.cancelProgress();

            switch (msg.what) {

                case -5:
                    showTokenError();
                    break;
                // 验证成功
                case 1:
                    // A paid VIP order has added days on the server: the user is refreshed, as
                    // MyVipActivity does after a Google purchase.
                    if (METRO_VIP_PLACE.equalsIgnoreCase(place)) {
                        // For VIP orders, user data is refreshed from the server after a
                        // successful verification.
                        new ServerApi().refreshData(getApplicationContext(), null);
                    }
                    break;
                // 网络错误
                case 257:
                    ToastUtil.show(PayAty.this, getString(R.string.common_bad_net));
                    break;
                default:
                    // 验证失败
                    ToastUtil.show(PayAty.this, (String) msg.obj);
                    break;
            }
            // Every verification outcome, success or not, leaves for the order list.
            openOrderList();

            resultMap.clear();
            if (msg.what == 1) {
                resultMap.put("status", 1);
                resultMap.put("msg", "");
            } else {
                resultMap.put("status", 0);
                resultMap.put("msg", String.valueOf(msg.obj));
            }
            return true;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The PayPal listener schedules server verification on success. Failure, cancel and
        // invalid configuration report an event and open the order list, while onOtherResult
        // leaves the user on this screen.
        Logger.logError(logTag, "requestCode:" + requestCode + ",resultCode:" + resultCode + ",data:" + data);
        // PayPal 支付结果
        if (PayPalHelper.REQUEST_CODE == requestCode) {
            payPalHelper.handleActivityResult(this, requestCode, resultCode, data, new PayPalHelper.PayPalListener() {
                @Override
                public void onSuccess(String payPalId, String errorCode) {
                    //支付成功,如需验证
                    VerifyData verifyData = new VerifyData();

                    verifyData.setPaypalId(payPalId);

                    progressMessage.showProgress(PayAty.this, getString(R.string.common_loading));
                    ThreadUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            OrderActionUtil.verifyOrder(PayAty.this, verifyData, orderFields, "PAYPAL", resultHandler,
                                    place, Double.valueOf(payFields.getSalePrice()), payFields.getCurrencyName());
                        }
                    });
                }

                @Override
                public void onFailure() {//解析错误

                    resultMap.clear();
                    resultMap.put("status", 0);
                    resultMap.put("msg", "unlikely failure");
                    reportPayEvent(resultMap);
                    //上报埋点

                    openOrderList();
                }

                @Override
                public void onCancel() {
                    //用户取消支付
                    resultMap.clear();
                    resultMap.put("status", 0);
                    resultMap.put("msg", "用户取消支付");
                    reportPayEvent(resultMap);
                    //上报埋点

                    openOrderList();

                }

                @Override
                public void onOtherResult() {
                }

                @Override
                public void onInvalidConfiguration() {//明确绑定client错误
                    resultMap.clear();
                    resultMap.put("status", 0);
                    resultMap.put("msg", "invalidPaymentConfiguration");
                    reportPayEvent(resultMap);
                    //上报埋点

                    openOrderList();
                }
            });
        }
        if (GooglePayHelper.REQUEST_CODE == requestCode) {
            // The Google result is forwarded to the helper created in initHelpers.
            googlePayHelper.handleActivityResult(requestCode, resultCode, data);
        }
        if (StripePayAty.REQUEST_CODE == requestCode) {
            // Only RESULT_BACK refreshes VIP data and opens the order list; any other result code
            // leaves this screen open.
            if (resultCode == StripePayAty.RESULT_BACK) {
                if (METRO_VIP_PLACE.equalsIgnoreCase(place)) {
                    new ServerApi().refreshData(getApplicationContext(), null);
                }
                openOrderList();
            }
        }
        // The parent is called after the payment-specific handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showGoogleError(int errorCode, String msg) {
        if (errorCode == -1002) {
            ToastUtil.show(PayAty.this, getString(R.string.my_vip_google_play_pay_err));
        }

    }

    /**
     * 上报支付确认事件
     */
    private void reportPayEvent(Map<String, Object> map) {
        // Mutates the given map in place. Example: sale price "20.00" and preferential "5.00" give
        // pay_price 15.0. An unparsable price throws, and the catch logs the error so no event is
        // tracked. discount_way is added only when it is zero or more.
        try {
            if (map != null && orderFields != null) {
                map.put("goods_price", Double.valueOf(orderFields.getSalePrice()));
                map.put("order_code", orderFields.getOrderCode());
                map.put("discount_price", Double.valueOf(orderFields.getPreferential()));
                if (orderFields.getDiscountWay() >= 0) {
                    map.put("discount_way", orderFields.getDiscountWay());
                }
                map.put("goods_quantity", orderFields.getGoodsCount());
                map.put("pay_price", Double.valueOf(orderFields.getSalePrice()) - Double.valueOf(orderFields.getPreferential()));
                trackEvent("ConfirmPayment", map);
            }
        } catch (Exception e) {
            Logger.logError(logTag, "上传事件失败");
        }
    }

}
