/*
 * Shows one shop order and lets the user act on it. The order comes either from an order id in the
 * launching intent's "MessageInfo" extra, fetched on a worker thread, or from a serialized Order
 * extra, and then fills the price, state, goods, gift and property views. Work done on ThreadUtil
 * threads reports back through Handler fields created on the main thread, and their callbacks
 * update views, start other screens or show toasts. Unpaid orders get a countdown to one hour
 * after their make time, during which the user can pay, after a status re-check, or cancel.
 * Buy-again validates the goods and routes them to MyVipActivity, the cart or a goods page, using
 * the shared vipCategoryId field, which starts at 0 until a category is known.
 */
package cc.dorledex.major.ui.shop;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.PlaceOrderAdapter;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.NumberUtil;
import cc.dorledex.major.common.util.OrderActionUtil;
import cc.dorledex.major.common.util.ParamParser;
import cc.dorledex.major.common.util.PropertyFormatter;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Category;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.Order;
import cc.dorledex.major.entity.OrderFields;
import cc.dorledex.major.entity.Property;
import cc.dorledex.major.entity.PropertyValue;
import cc.dorledex.major.entity.RepMsg;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.ui.MyVipActivity;
import cc.dorledex.major.ui.PayAty;
import cc.dorledex.major.ui.shop.cart.ShopCartAty;
import cc.dorledex.major.ui.user.login.LoginActivity;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.sweetalert.CommonDlg;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrderDetailAty extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key under which callers pass a serialized Order; loadOrder reads it only when
     * no positive order id comes from "MessageInfo".
     */
    public static final String EXTRA_ORDER_DATA = "order_data";
    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000); an unpaid order can be paid until
     * makeTime plus this value.
     */
    private final long ORDER_TIMEOUT = 3600000L;
    /**
     * Fallback account for the customer service row, used whenever the "qq_custom_qq" preference
     * is empty.
     */
    private final String CUSTOMER_QQ = "100000001";
    /**
     * Non-gift goods shown by goodsAdapter. The adapter is built over this same list instance, so
     * showOrder appends here and then notifies. Buy-again, payment and cancel tracking also read
     * it.
     */
    private List<Goods> orderGoods = new ArrayList<>();
    /**
     * Properties of the non-gift goods whose type is not SINGLE_SELECT, collected in showOrder and
     * drawn into propertyContainer.
     */
    private List<Property> properties = new ArrayList<>();
    /**
     * Order currently shown; null until showOrder runs, which is why the click and handler paths
     * check it before use.
     */
    private Order order;
    private RecyclerView goodsList;
    private RecyclerView giftGoodsList;
    private PlaceOrderAdapter goodsAdapter;
    private View cancelBtn;
    private View noteLayout;
    private TextView buyAgainBtn;
    private TextView payNowBtn;
    private TextView sumPriceTv;
    private TextView orderSumPriceTv;
    private TextView orderStateTv;
    private TextView amountPaidTv;
    private TextView discountPriceTv;
    private TextView serviceChargeTv;
    private TextView orderCodeTv;
    private TextView makeTimeTv;
    private TextView payWayTv;
    private RelativeLayout customerServiceLayout;
    private RelativeLayout controlLayout;
    private RelativeLayout finishedLayout;
    private RelativeLayout discountLayout;
    private RelativeLayout serviceChargeLayout;
    private LinearLayout propertyContainer;
    private View giftLayout;
    /**
     * Created only for an unpaid order inside its pay window; cancelled in onDestroy so its
     * callbacks stop once the screen is gone.
     */
    private CountDownTimer countDownTimer;
    private AppMessage appMessage;
    /**
     * Last copy popup shown by a long press, kept so onDestroy can dismiss it if it is still
     * showing.
     */
    private PopupWindow copyPopup;
    /**
     * Category id that openPurchase compares goods against. It is 0 until checkGoodsHandler copies
     * it from UserSession or fetchVipCategory sets it from the first category of the list
     * response.
     */
    private long vipCategoryId;
    private Goods selectedGoods;

    /**
     * Handles a tap on an ordered goods row. When UserSession already holds a positive id from
     * getRetryTime, goods in that category open MyVipActivity and others open their goods page.
     * Otherwise the category is loaded first on a worker thread and the result goes to
     * checkGoodsHandler with the goods attached.
     */
    private PlaceOrderAdapter.OnItemClickListener goodsClickListener = new PlaceOrderAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(final Goods goods) {
            long categoryId = UserSession.getInstance().getRetryTime();
            Logger.logError(logTag, "onitemClick categoryId:" + categoryId);
            if (categoryId > 0) {
                if (goods.getCategoryId() == categoryId) {
                    startActivity(new Intent(OrderDetailAty.this, MyVipActivity.class));
                } else {
                    GoodsDetailAty.startWithGoodsId(OrderDetailAty.this, goods.getGoodsId());
                }
            } else {
                appMessage.showProgress(OrderDetailAty.this, getString(R.string.common_loading));
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        // obtainMessage ties the message to checkGoodsHandler, so sendMessage
                        // below delivers it on the main thread, where views may be touched.
                        Message message = checkGoodsHandler.obtainMessage();
                        RepMsg repMsg = PropertyFormatter.loadVipCategory(getApplicationContext());
                        // State 1 means loadVipCategory succeeded; any other state is passed on as
                        // what, with getStrA's text in obj for the toast.
                        if (repMsg.getState() == 1) {
                            message.what = 1;
                            message.obj = goods;
                        } else {
                            message.what = repMsg.getState();
                            message.obj = repMsg.getStrA();
                        }
                        checkGoodsHandler.sendMessage(message);
                    }
                });
            }
        }
    };

    /**
     * Receives the outcome of the category load started by goodsClickListener and hides the
     * progress dialog first, since every outcome ends the wait.
     */
    private Handler checkGoodsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            appMessage.cancelProgress();
            switch (msg.what) {
                case 1:
                    Goods goods = (Goods) msg.obj;
                    if (goods != null) {

                        // Reads the id again after the load and keeps it in vipCategoryId, so
                        // later openPurchase calls can skip fetchVipCategory. If it is still 0 or
                        // less, nothing is opened.
                        vipCategoryId = UserSession.getInstance().getRetryTime();
                        if (vipCategoryId > 0) {
                            if (goods.getCategoryId() == vipCategoryId) {
                                startActivity(new Intent(OrderDetailAty.this, MyVipActivity.class));
                            } else {
                                GoodsDetailAty.startWithGoodsId(OrderDetailAty.this, goods.getGoodsId());
                            }
                        }
                    }
                    break;
                default:
                    ToastUtil.show(OrderDetailAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });
    /**
     * Result of the order detail request from loadOrder; what is the response status, or 4097 when
     * ServerApi returned null.
     */
    private Handler orderDetailHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            appMessage.cancelProgress();
            ServiceData serviceData = (ServiceData) msg.obj;
            switch (msg.what) {
                case 1:
                    // A status of 1 without fields leaves the screen empty, and fillFromFields
                    // additionally requires a goods list.
                    if (serviceData != null && serviceData.getFields() != null) {
                        Fields fields = serviceData.getFields();
                        fillFromFields(fields);

                    }
                    break;
                case -5://token error
                    showTokenError();
                    break;

                case 4097:
                    ToastUtil.show(getApplicationContext(), getString(R.string.common_bad_net));
                    break;
                default:
                    // serviceData supplies the toast text here, so a non-1 status with null data
                    // shows nothing.
                    if (serviceData != null) {
                        ToastUtil.show(getApplicationContext(), serviceData.getMsg());
                    }
                    break;
            }
            return true;
        }
    });

    //检测是否已经取消
    private Handler cancelStateHandler = new Handler(new Handler.Callback() {
        // Posted by refreshCancelState once the category id is available. For an unpaid order
        // (status 1), it switches the UI to the canceled state when a non-gift goods belongs to
        // the category id from UserSession.getRetryTime.
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 12289://检测是否已经取消订单
                    // isFinishing is checked because the message can come after a category load on
                    // a worker thread, by which time the screen may be closing.
                    if (!isFinishing() && (order != null && order.getOrderStatus() == 1)) {//未支付
                        List<Goods> goodsList = order.getGoods();
                        if (goodsList != null && goodsList.size() > 0) {
                            for (Goods goods : goodsList) {
                                if (!goods.isPresent()) {
                                    long userVipId = UserSession.getInstance().getRetryTime();
                                    if (goods.getCategoryId() == userVipId) {
                                        if (!isFinishing()) {
                                            controlLayout.setVisibility(View.GONE);
                                            finishedLayout.setVisibility(View.VISIBLE);
                                            orderStateTv.setText(getString(R.string.order_state_canceled));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
            return true;
        }
    });
    /**
     * A long press on a TextView, either the order code or a property value, shows a small popup
     * above it. Tapping the popup copies that view's text as plain text and dismisses it.
     * Returning true consumes the long press, so no ordinary click follows.
     */
    private View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v instanceof TextView) {
                final TextView textView = (TextView) v;
                int copyHeight = (int) getResources().getDimension(R.dimen.copy_bg_height);
                int copyWidth = (int) getResources().getDimension(R.dimen.copy_bg_width);
                //初始化视图
                View view = View.inflate(OrderDetailAty.this, R.layout.layout_copy, null);
                // A new popup is built on every long press and replaces the copyPopup reference.
                copyPopup = new PopupWindow(view, copyWidth, copyHeight);
                copyPopup.setOutsideTouchable(true);

                //设置背景
                copyPopup.setBackgroundDrawable(new ColorDrawable(0));

                int[] locations = new int[2];
                v.getLocationOnScreen(locations);
                if (!copyPopup.isShowing()) {
                    // x centres the popup over the view: left + width/2 - popupWidth/2, so left
                    // 100, width 200 and popup width 80 give 160. y is the view's top minus the
                    // popup height, placing the popup just above the view.
                    copyPopup.showAtLocation(v, Gravity.NO_GRAVITY, locations[0] + v.getWidth() / 2 - copyWidth / 2,
                            //求出offsetY
                            locations[1] - copyHeight
                    );
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText(null, textView.getText().toString());
                            clipboardManager.setPrimaryClip(clipData);
                            ToastUtil.show(OrderDetailAty.this, getString(R.string.mine_copy_success));
                            copyPopup.dismiss();
                        }
                    });
                }
            }
            return true;
        }
    };
    private Handler vipCheckHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    break;
            }
            return true;
        }
    });
    /**
     * Result of OrderActionUtil.cancelOrderRequest. The outcome is reported for tracking before
     * branching, so failures are tracked too. On success the caller gets RESULT_OK and the screen
     * closes.
     */
    private Handler cancelOrderHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            appMessage.cancelProgress();
            reportCancelOrder(msg.what, msg.obj);
            switch (msg.what) {
                case 1:
                    setResult(RESULT_OK);
                    finish();
                    break;

                case 4097:
                    ToastUtil.show(OrderDetailAty.this, getString(R.string.common_bad_net));
                    break;
                case -5://token error
                    showTokenError();
                    break;
                default:
                    // Other codes carry the server message as a String in obj.
                    ToastUtil.show(OrderDetailAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });
    /**
     * arg1 is 1 when the goods are in the category fetched by fetchVipCategory and 2 otherwise;
     * other goods then go where openPurchase sends them, to the cart or their goods page.
     */
    private Handler vipCategoryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    // The goods go back through openPurchase as a one-element list. Because
                    // vipCategoryId is now set, that call picks the cart or goods page instead of
                    // fetching again.
                    if (msg.arg1 == 2) {
                        Goods goods = (Goods) msg.obj;
                        if (goods != null) {
                            openPurchase(Collections.singletonList(goods));
                        }

                    }
                    if (msg.arg1 == 1) {
                        startActivity(new Intent(OrderDetailAty.this, MyVipActivity.class));
                    }
                    break;
                case 4097:
                    ToastUtil.show(OrderDetailAty.this, getString(R.string.common_bad_net));
                    break;
                // Sent by fetchVipCategory when the list response has no categories.
                case 4098:
                    ToastUtil.show(OrderDetailAty.this, getString(R.string.common_bad_server));
                    break;
                case 8193:
                    break;
                case -5:
                    showTokenError();
                    break;
                default:
                    ToastUtil.show(OrderDetailAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_order_detail);
        initViews();
        initGoodsList();
        bindListeners();
        loadOrder();
    }

    /**
     * Looks up every view field used later; the other methods assume these fields are non-null.
     */
    private void initViews() {
        TextView titleView = findViewById(R.id.actionbar_title);
        titleView.setText(getString(R.string.recharge_order_detail_aty));
        appMessage = new AppMessage();
        orderStateTv = findViewById(R.id.id_tv_order_state_desc);

        goodsList = findViewById(R.id.id_recycler_goods_list);
        cancelBtn = findViewById(R.id.id_btn_detail_cancel_order);
        sumPriceTv = findViewById(R.id.id_tv_sum_price);
        controlLayout = findViewById(R.id.id_rl_control_order);
        finishedLayout = findViewById(R.id.id_rl_finished_order);
        payNowBtn = findViewById(R.id.id_btn_detail_pay_now);
        buyAgainBtn = findViewById(R.id.id_btn_detail_buy_again);
        propertyContainer = findViewById(R.id.id_goods_property_container);
        orderCodeTv = findViewById(R.id.id_detail_order_code);
        makeTimeTv = findViewById(R.id.id_tv_detail_make_time);
        payWayTv = findViewById(R.id.id_tv_detail_pay_way);
        customerServiceLayout = findViewById(R.id.id_rl_customer_service);
        orderSumPriceTv = findViewById(R.id.id_tv_order_sum_price);
        discountPriceTv = findViewById(R.id.id_tv_order_discount_price);
        discountLayout = findViewById(R.id.id_rl_discount_promotion);
        serviceChargeLayout = findViewById(R.id.id_rl_service_charge);
        serviceChargeTv = findViewById(R.id.id_tv_order_service_charge);
        amountPaidTv = findViewById(R.id.id_tv_amount_paid);
        noteLayout = findViewById(R.id.id_layout_order_note);
        giftGoodsList = findViewById(R.id.id_gift_goods_list_order);
        giftLayout = findViewById(R.id.id_layout_order_gift_goods);
    }

    private void initGoodsList() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        goodsList.setLayoutManager(layoutManager);
        // The adapter wraps orderGoods itself, which stays empty until showOrder fills it.
        goodsAdapter = new PlaceOrderAdapter(this, orderGoods);
        goodsAdapter.setOnItemClickListener(goodsClickListener);
        goodsList.setAdapter(goodsAdapter);
    }

    private void bindListeners() {
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        customerServiceLayout.setOnClickListener(this);
        payNowBtn.setOnClickListener(this);
        orderCodeTv.setOnLongClickListener(copyLongClickListener);
        buyAgainBtn.setOnClickListener(this);
    }

    private void loadOrder() {
        // ParamParser turns this extra into a key/value map, of which only the "orderId" entry is
        // used.
        String messageInfo = getIntent().getStringExtra("MessageInfo");
        long orderId = 0;
        if (!TextUtils.isEmpty(messageInfo)) {
            Map<String, String> stringMap = ParamParser.parse(messageInfo);
            if (stringMap != null && !TextUtils.isEmpty(stringMap.get("orderId"))) {
                try {
                    // A value that does not parse as a long leaves orderId at 0, which falls
                    // through to the serialized order.
                    orderId = Long.valueOf(stringMap.get("orderId"));
                } catch (Exception e) {

                }
            }
        }
        if (orderId > 0) {
            appMessage.showProgress(this, getString(R.string.common_loading));
            final long finalOrderId = orderId;
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
                    paramsMap.put("token", UserSession.getInstance().getToken(getApplicationContext()));
                    paramsMap.put("time", TimeUtils.formatCurrentTimestamp());
                    paramsMap.put("orderId", finalOrderId);
                    ServerApi serverApi = new ServerApi();
                    Message message = orderDetailHandler.obtainMessage();
                    // The request runs on the worker thread; only the Message returns to the main
                    // thread, through orderDetailHandler.
                    ServiceData serviceData = serverApi.requestServiceWithPropertyAdapter(getApplicationContext(), ServicePath.UrlTypeEnum.OrderDetail,
                            paramsMap);
                    if (serviceData != null) {
                        message.what = serviceData.getStatus();
                        message.obj = serviceData;
                    } else {
                        message.what = 4097;
                    }
                    orderDetailHandler.sendMessage(message);
                }
            });
        } else {
            // The extra may be absent. showOrder then keeps order null, fills no order views and
            // shows no properties.
            Order order = (Order) getIntent().getSerializableExtra(EXTRA_ORDER_DATA);
            showOrder(order);
        }
    }

    /**
     * Makes sure the category id is known before cancelStateHandler compares goods against it. If
     * UserSession has none, it is loaded on a worker thread and the check is posted only when the
     * load succeeds; otherwise the check is posted at once.
     */
    private void refreshCancelState() {
        if (UserSession.getInstance().getRetryTime() <= 0) {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    RepMsg repMsg = PropertyFormatter.loadVipCategory(getApplicationContext());
                    if (repMsg.getState() == 1) {
                        // sendEmptyMessage from the worker thread runs the check on the main
                        // thread.
                        cancelStateHandler.sendEmptyMessage(12289);
                    }
                }
            });
        } else {
            cancelStateHandler.sendEmptyMessage(12289);
        }
    }

    /**
     * Builds an Order only when the response has a goods list, with the same totals and pay
     * platform as an order of the order list.
     */
    private void fillFromFields(Fields fields) {
        if (fields != null && fields.getGoods() != null) {

            // Copies the response fields into a new Order, so the detail response and the intent
            // extra share the same showOrder path.
            Order order = new Order();
            order.setOrderId(fields.getOrderId());
            order.setSalePrice(fields.getSalePrice());
            order.setPreferential(fields.getPreferential());
            order.setBrokage(fields.getBrokage());
            order.setDiscountPrice(fields.getDiscountPrice());
            order.setPayPlatform(fields.getPayPlatform());
            order.setOrderStatus(fields.getStatus());
            order.setOrderStatusInfo(fields.getStatusInfo());
            order.setUpdateTime(fields.getUpdateTime());
            order.setAvaiablePoint(fields.getAvaiablePoint());
            order.setOrderCode(fields.getOrderCode());
            order.setMakeTime(fields.getMakeTime());
            order.setGoods(fields.getGoods());
            showOrder(order);
        }

    }

    /**
     * Stores the order and renders it: header texts, prices and pay way, then the countdown, then
     * the split into regular and gift goods, and finally the displayable properties. orderGoods
     * and properties are only appended to here.
     */
    private void showOrder(Order order) {
        ServerApi serverApi = new ServerApi();
        // Requests the client config each time an order is shown, passing null as the second
        // argument.
        serverApi.fetchClientConfig(this, null);
        this.order = order;
        Logger.logError(logTag, "order:" + this.order);
        if (this.order != null) {
            orderCodeTv.setText(this.order.getOrderCode());
            makeTimeTv.setText(TimeUtils.formatDateTime(this.order.getMakeTime()));
            orderStateTv.setText(this.order.getOrderStatusInfo());
            if (this.order.getSalePrice() != null) {
                sumPriceTv.setText(getString(R.string.common_currency).concat(" ").concat(this.order.getSalePrice()));
            }
            // Unlike sumPriceTv, the amount paid falls back to "0" when the sale price is null, so
            // this row always shows a currency amount.
            amountPaidTv.setText(getString(R.string.common_currency).concat(" ").concat
                    (this.order.getSalePrice() != null ? this.order.getSalePrice() : "0"));

            //显示优惠
            if (NumberUtil.parseDoubleSafe(this.order.getPreferential()) > 0) {
                // Shown only when the preferential amount parsed by parseDoubleSafe is above zero.
                // For example, "5" shows "-" plus the currency plus "5", while "0" hides the row.
                discountLayout.setVisibility(View.VISIBLE);
                discountPriceTv.setText("-" + getString(R.string.common_currency)
                        + this.order.getPreferential());
            } else {
                discountLayout.setVisibility(View.GONE);
            }

            //如果有手续费，则显示出来
            if (NumberUtil.parseDoubleSafe(this.order.getBrokage()) > 0) {
                // The service charge follows the same rule, using the brokage field.
                serviceChargeLayout.setVisibility(View.VISIBLE);
                serviceChargeTv.setText(getString(R.string.common_currency) + " "
                        + this.order.getBrokage());
            } else {
                serviceChargeLayout.setVisibility(View.GONE);
            }

            // Uses the "unselected" text when the platform is empty or Utils has no display name
            // for it, so an unknown platform never leaves the field blank.
            if (TextUtils.isEmpty(this.order.getPayPlatform()) || TextUtils.isEmpty(Utils.getPayDisplayName(this.order.getPayPlatform()))) {
                payWayTv.setText(getString(R.string.goods_detial_unselect));
            } else {
                payWayTv.setText(Utils.getPayDisplayName(this.order.getPayPlatform()));
            }
            // Must run after this.order is set, because initCountdown reads the order without a
            // null check.
            initCountdown();
            List<Goods> goodsList = this.order.getGoods();
            // The order sum row shows the discount price, or "0" when it is null.
            orderSumPriceTv.setText(getString(R.string.common_currency).concat(" ").concat(this.order.getDiscountPrice() != null ? this.order.getDiscountPrice() : "0"));
            List<Goods> giftGoods = new ArrayList<>();

            // isPresent marks gifts. Gifts go to giftGoods and are removed from the order's own
            // list through the iterator, so afterwards order.getGoods() holds only regular goods
            // for navigateToPay, reportCancelOrder and cancelStateHandler.
            if (goodsList != null && goodsList.size() > 0) {
                Iterator<Goods> iterator = goodsList.iterator();
                while (iterator.hasNext()) {
                    Goods goods = iterator.next();
                    if (!goods.isPresent()) {
                        orderGoods.add(goods);

                    } else {
                        giftGoods.add(goods);
                        iterator.remove();
                    }
                }
                // Notified once after all appends, since the adapter holds orderGoods directly.
                goodsAdapter.notifyDataSetChanged();
                // Reached only when the order has goods; a null or empty goods list leaves the
                // gift section as laid out.
                showGiftGoods(giftGoods);
            }
            // Status 10 shows the note icon and makes the note row clickable; onClick then opens
            // the cancel note dialog.
            if (this.order.getOrderStatus() == 10) {
                findViewById(R.id.id_detail_note_pic).setVisibility(View.VISIBLE);
                noteLayout.setOnClickListener(this);
            }
        }

        if (orderGoods.size() > 0) {
            for (Goods goods : orderGoods) {
                List<Property> orderProperties = goods.getProperties();
                if (orderProperties != null) {
                    for (Property property : orderProperties) {
                        // Skips SINGLE_SELECT properties, matched ignoring case; a property with a
                        // null type fails the match and is kept.
                        if (!"SINGLE_SELECT".equalsIgnoreCase(property.getPropertyType())) {
                            properties.add(property);
                        }
                    }
                }
            }
        }
        if (properties.size() > 0) {
            propertyContainer.setVisibility(View.VISIBLE);
            showProperties(properties);
        }
    }

    /**
     * Binds gifts to their own list with a CommonAdapter. Each row shows the name and "x" plus the
     * count, so a count of 2 gives "x2", and tapping a row opens that gift's goods page. A null or
     * empty list hides the whole gift section instead.
     */
    private void showGiftGoods(List<Goods> goodsList) {
        if (goodsList != null && goodsList.size() > 0) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            giftGoodsList.setLayoutManager(layoutManager);
            final CommonAdapter<Goods> goodsCommonAdapter = new CommonAdapter<Goods>
                    (this, R.layout.item_gift_goods, goodsList) {
                @Override
                protected void convert(ViewHolder viewHolder, Goods item, int position) {
                    bindGiftGoods(viewHolder, item, position);
                }

                protected void bindGiftGoods(com.zhy.adapter.recyclerview.base.ViewHolder holder, final
                Goods goods, int position) {
                    holder.setText(R.id.id_tv_gift_name, goods.getName());
                    holder.setText(R.id.id_tv_gift_num, "x".concat(String.valueOf(goods.getCount())));
                    holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GoodsDetailAty.startWithGoodsId(OrderDetailAty.this, goods.getGoodsId());
                        }
                    });
                }
            };
            giftGoodsList.setAdapter(goodsCommonAdapter);
            goodsCommonAdapter.notifyDataSetChanged();
        } else {
            giftLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses between the pay/cancel controls and the finished layout. Only status 1 with the
     * current time strictly between makeTime and makeTime plus one hour gets the controls and a
     * countdown. Any other status, a make time in the future or an expired window shows the
     * finished layout.
     */
    private void initCountdown() {

        if (order.getOrderStatus() == 1) {
            if (order.getMakeTime() + ORDER_TIMEOUT > System.currentTimeMillis()
                    && System.currentTimeMillis() > order.getMakeTime()) {
                controlLayout.setVisibility(View.VISIBLE);
                finishedLayout.setVisibility(View.GONE);

                // The timer runs for the time left in the window and ticks each second. For an
                // order made ten minutes ago that is 3,600,000 - 600,000 = 3,000,000 ms, i.e.
                // fifty minutes.
                countDownTimer = new CountDownTimer(order.getMakeTime() + ORDER_TIMEOUT -
                        System.currentTimeMillis(), 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                        Resources resources = getResources();
                        if (millisUntilFinished >= 0) {
                            String remainingTime = TimeUtils.formatDurationLocalized(millisUntilFinished,
                                    resources.getString(R.string.time_day),
                                    resources.getString(R.string.time_hour), ":", "");
                            // The pay button reads the pay label followed by the remaining time,
                            // formatted by TimeUtils with day and hour words and ":" as separator.
                            payNowBtn.setText(resources.getString(R.string.order_pay).concat(remainingTime));
                        }
                    }

                    @Override
                    public void onFinish() {
                        // When the window ends, the screen returns RESULT_OK and closes; the
                        // isFinishing check skips a screen that is already closing.
                        if (!isFinishing()) {
                            controlLayout.setVisibility(View.GONE);
                            finishedLayout.setVisibility(View.VISIBLE);
                            setResult(RESULT_OK);//取消状态
                            finish();
                        }
                    }
                };
                countDownTimer.start();

                // The cancel check runs only for orders that received a countdown.
                refreshCancelState();
            } else {
                controlLayout.setVisibility(View.GONE);
                finishedLayout.setVisibility(View.VISIBLE);

            }
        } else {
            controlLayout.setVisibility(View.GONE);
            finishedLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Single handler for the views registered in bindListeners, plus the note row that
        // showOrder registers for status 10.
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
            case R.id.id_layout_order_note:
                new CommonDlg(this)
                        .setTitleText(getString(R.string.detail_cancel_note))
                        .setConfirmText(getString(R.string.common_know))
                        .show();
                break;
            case R.id.id_btn_detail_pay_now:
                if (order != null) {
                    // The order's status is checked again on the server before the payment screen
                    // opens.
                    validateOrder(order);
                }
                break;
            case R.id.id_btn_detail_cancel_order:
                showCancelDialog();
                break;
            case R.id.id_btn_detail_buy_again:
                if (!UserSession.getInstance().isLoggedIn(getApplicationContext())) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    // Goes on only when at least one non-gift goods exists; the list passed on is
                    // orderGoods itself.
                    if (orderGoods.size() > 0) {
                        List<Goods> validGoods = new ArrayList<>();
                        for (Goods goods : orderGoods) {
                            if (!goods.isPresent()) {
                                validGoods.add(goods);
                            }
                        }
                        if (validGoods.size() > 0) {
                            validateBuyAgain(orderGoods);
                        }
                    }
                }
                break;

            case R.id.id_rl_customer_service:
                // Tries to open a chat first. If the app is missing or the intent fails, the
                // account is copied to the clipboard and a toast tells the user, so the row always
                // does something.
                if (!contactCustomerService()) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    String qqCustom = Utils.getStringPreference(this, "qq_custom_qq", CUSTOMER_QQ);
                    clipboardManager.setText(TextUtils.isEmpty(qqCustom) ? CUSTOMER_QQ : qqCustom);
                    ToastUtil.show(this, R.string.customer_qq_copied_to_search);
                }
                break;
        }
    }

    /**
     * Checks the order's current status through OrderActionUtil, which answers on the handler
     * created here on the main thread. 12289 opens payment, and 12290 returns RESULT_OK and
     * closes; other codes only hide the progress dialog.
     */
    private void validateOrder(final Order order) {
        appMessage.showProgress(this, getString(R.string.common_loading));
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                appMessage.cancelProgress();
                switch (msg.what) {
                    case 12289:
                        navigateToPay(order);
                        break;
                    case 12290:
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
                return true;
            }
        });
        OrderActionUtil.checkOrderStatus(this, UserSession.getInstance().getUserId(this).longValue(), order.getOrderId(),
                handler);
    }

    /**
     * Runs the same canceled-state check as cancelStateHandler in place when the category id is
     * known. Otherwise it only starts the category load, whose result goes to vipCheckHandler.
     */
    private void checkOrderCanceled(Order order) {
        if (UserSession.getInstance().getRetryTime() > 0) {
            List<Goods> goodsList = order.getGoods();
            if (goodsList != null && goodsList.size() > 0) {
                for (Goods goods : goodsList) {
                    if (!goods.isPresent() && goods.getCategoryId() == UserSession.getInstance().getRetryTime()) {
                        controlLayout.setVisibility(View.GONE);
                        finishedLayout.setVisibility(View.VISIBLE);
                        orderStateTv.setText(getString(R.string.order_state_canceled));
                        // One matching goods is enough to mark the order canceled, so the loop
                        // stops there.
                        break;
                    }
                }
            }
        } else {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    RepMsg repMsg = PropertyFormatter.loadVipCategory(getApplicationContext());
                    Message message = vipCheckHandler.obtainMessage();
                    message.what = repMsg.getState();
                    message.obj = repMsg.getStrA();
                    vipCheckHandler.sendMessage(message);
                }
            });
        }
    }

    //校验当前商品
    private void validateBuyAgain(final List<Goods> orderGoods) {
        appMessage.showProgress(this, getString(R.string.common_loading));
        final GoodsValidator goodsValidator = new GoodsValidator();
        // GoodsValidator splits the list into valid and invalid goods and reports a state. With
        // state 1, all valid buys everything, all invalid shows a notice, and a mix asks first and
        // then buys only the valid ones. State 0 shows msg; other states do nothing after hiding
        // the progress dialog.
        goodsValidator.validate(this, orderGoods, new GoodsValidator.ValidateCallback() {
            @Override
            public void onValidated(int state, String msg, final List<Goods> validGoods, List<Goods> invalidGoods) {
                appMessage.cancelProgress();
                if (state == 1) {
                    if (orderGoods.size() == validGoods.size()) {

                        openPurchase(orderGoods);
                    } else if (orderGoods.size() == invalidGoods.size()) {
                        CommonDlg dlg = new CommonDlg(OrderDetailAty.this);
                        dlg.setTitleText(getString(R.string.order_bug_goods_invalid))
                                .setConfirmText(getString(R.string.common_ok))
                                .show();
                    } else {
                        StringBuilder builder = new StringBuilder();
                        for (Goods goods : invalidGoods) {
                            builder.append(goods.getName()).append("、");
                        }
                        // Joins the invalid names with "、" and drops the trailing separator, so
                        // "A、B、" becomes "A、B"; an empty builder gives "".
                        String invalidNames = builder.length() > 1 ? builder.substring(0, builder.length() - 1) : "";
                        CommonDlg dlg = new CommonDlg(OrderDetailAty.this);
                        dlg.setTitleText(getString(R.string.order_bug_goods_invalid_part).concat(invalidNames))
                                .setConfirmText(getString(R.string.common_ok))
                                .setSureClickListener(new CommonDlg.OnSureClickListener() {
                                    @Override
                                    public void onSure(String content) {

                                        openPurchase(validGoods);
                                    }
                                }).show();
                    }
                } else if (state == 0) {
                    ToastUtil.show(OrderDetailAty.this, msg);
                }
            }
        });
    }

    /**
     * Routes goods to be bought. Several goods go to the cart. A single one goes to MyVipActivity
     * when it is in vipCategoryId, to the cart when it is not virtual, or to its goods page when
     * it is virtual. While vipCategoryId is 0 or less, the single item waits for fetchVipCategory,
     * whose handler calls back here.
     */
    private void openPurchase(List<Goods> validGoods) {

        if (validGoods.size() == 1) {
            Goods goods = validGoods.get(0);

            if (vipCategoryId > 0) {
                if (vipCategoryId == goods.getCategoryId()) {
                    startActivity(new Intent(OrderDetailAty.this, MyVipActivity.class));
                } else {
                    //判断发卡与否
                    if (!goods.isVirtual()) {
                        ShopCartAty.startWithGoodsList(this, validGoods);
                    } else {
                        GoodsDetailAty.startWithGoodsId(this, goods.getGoodsId());
                    }

                }
            } else {
                fetchVipCategory(goods);
            }
        } else {
            ShopCartAty.startWithGoodsList(this, validGoods);
        }

    }

    /**
     * Builds the payment payload from the order: id, code, platform, sale price, preferential,
     * goods count and a goods name string. It then opens PayAty with the saved
     * "buy_goods_select_way" preference.
     */
    private void navigateToPay(Order order) {
        OrderFields orderFields = new OrderFields();
        orderFields.setOrderId(order.getOrderId());
        orderFields.setOrderCode(order.getOrderCode());
        orderFields.setPayPlatform(order.getPayPlatform());
        orderFields.setSalePrice(order.getSalePrice());
        String goodsName = "";
        if (order.getGoods() != null && order.getGoods().size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Goods goods : order.getGoods()) {
                // Goods A with count 2 and B with count 1 give "A*2|B*1|", and cutting the last
                // "|" leaves "A*2|B*1". Gifts are not included, since showOrder removed them from
                // the order's list.
                stringBuilder.append(goods.getName()).append("*").append(goods.getCount()).append("|");
            }
            String name = stringBuilder.toString();
            goodsName = name.length() > 1 ? name.substring(0, name.length() - 1) : name;

        }
        orderFields.setGoodsName(goodsName);
        orderFields.setPreferential(order.getPreferential());
        // The count is the number of regular goods rows, not the sum of their quantities.
        orderFields.setGoodsCount(orderGoods.size());
        PayAty.start(this, Utils.getStringPreference(this, "buy_goods_select_way", ""), "SpeedinGoods", orderFields);
    }

    /**
     * Asks for confirmation before cancelling. On confirm, the request runs on a worker thread and
     * its result arrives in cancelOrderHandler. The dialog is dismissed either way, even if order
     * is null.
     */
    private void showCancelDialog() {
        final CommonDlg dialog = new CommonDlg(this);
        dialog.setTitleText(getString(R.string.detail_does_cancel))
                .setConfirmText(getString(R.string.order_dlg_yes))
                .setCancelText(getString(R.string.order_detail_no_cancel))

                .setSureClickListener(new CommonDlg.OnSureClickListener() {
                    @Override
                    public void onSure(String content) {
                        if (order != null) {
                            appMessage.showProgress(OrderDetailAty.this, getString(R.string.common_loading));
                            ThreadUtil.execute(new Runnable() {
                                @Override
                                public void run() {
                                    OrderActionUtil.cancelOrderRequest(OrderDetailAty.this, order, cancelOrderHandler);
                                }
                            });
                        }
                        dialog.cancel();
                    }

                })
                .show();

    }

    /**
     * Sends a "CancelOrder" tracking event with sale price, code, discount, quantity, pay price
     * and outcome, and only for an order that has goods. Any exception, such as a null or
     * non-numeric price string, is swallowed, so tracking never blocks handling of the cancel
     * result.
     */
    private void reportCancelOrder(int state, Object msg) {
        try {
            if (order != null) {
                List<Goods> goodsList = order.getGoods();
                if (goodsList != null && goodsList.size() > 0) {
                    Map<String, Object> paramsMap = new HashMap<String, Object>();
                    paramsMap.put("goods_price", Double.valueOf(order.getSalePrice()));
                    paramsMap.put("order_code", order.getOrderCode());
                    paramsMap.put("discount_price", Double.valueOf(order.getPreferential()));
                    int goodsCount = 0;
                    if (orderGoods.size() > 0) {
                        for (Goods goods : orderGoods) {
                            // The quantity sums the counts of the regular goods, so rows with
                            // counts 2 and 3 give 5.
                            goodsCount += goods.getCount();
                        }
                    }
                    paramsMap.put("goods_quantity", goodsCount);
                    // For example, sale price "50" and preferential "5" give a pay price of 45.0.
                    double payPrice = Double.valueOf(order.getSalePrice()) - Double.valueOf(order.getPreferential());
                    paramsMap.put("pay_price", payPrice);
                    if (state == 1) {
                        paramsMap.put("status", 1);
                        paramsMap.put("msg", "");
                    } else {
                        paramsMap.put("status", 0);
                        // On failure, obj from the cancel handler is sent as the message text.
                        paramsMap.put("msg", (String) msg);
                    }
                    trackEvent("CancelOrder", paramsMap);
                }
            }
        } catch (Exception e) {

        }
    }

    private void showProperties(List<Property> properties) {
        if (properties != null && properties.size() > 0) {
            for (Property property : properties) {
                if (property != null) {
                    addPropertyView(property);
                }
            }
        }
    }

    /**
     * Adds a name/value row for one property followed by a full-width divider 1dp high; the value
     * can be long-pressed to copy it. A property with no value shows only its name.
     */
    private void addPropertyView(Property property) {
        if (property != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.layout_property_input, null);
            TextView labelTv = view.findViewById(R.id.id_tv_property_name);
            TextView valueTv = view.findViewById(R.id.id_tv_property_value);
            labelTv.setText(property.getPropertyName());
            PropertyValue propertyValue = property.getPropertyValue();
            if (propertyValue != null) {
                valueTv.setText(propertyValue.getValueA());
            }
            valueTv.setOnLongClickListener(copyLongClickListener);

            propertyContainer.addView(view);
            View lineView = new View(this);
            lineView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                    .MATCH_PARENT, DeviceUtil.dpToPx(this, 1.0f)));
            propertyContainer.addView(lineView);
        }
    }

    /**
     * Returns true only if the chat app is installed and the chat intent started without an
     * exception. The account comes from the "qq_custom_qq" preference, falling back to CUSTOMER_QQ
     * when that is empty.
     */
    private boolean contactCustomerService() {
        boolean contactSucc = false;
        if (isAppInstalled(this, "com.tencent.mobileqq")) {
            String qqCustom = Utils.getStringPreference(this, "qq_custom_qq", CUSTOMER_QQ);
            String qq = TextUtils.isEmpty(qqCustom) ? CUSTOMER_QQ : qqCustom;
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq + "&version=1";
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                contactSucc = true;
            } catch (Exception e) {

            }
        }
        return contactSucc;
    }

    /**
     * Asks the package manager for the package's info. A null or empty name returns false without
     * a lookup, and NameNotFoundException means not installed. GET_UNINSTALLED_PACKAGES also
     * counts packages uninstalled with their data kept.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        if (packageName == null || "".equals(packageName)) {
            return false;
        }
        try {
            context.getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_UNINSTALLED_PACKAGES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped so onFinish cannot call finish on a destroyed screen, and a popup
        // that is still showing is dismissed with its window.
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (copyPopup != null) {
            if (copyPopup.isShowing()) {
                copyPopup.dismiss();
            }
        }
    }

    /**
     * Two-step lookup on a worker thread. First it resolves the root category named "MetroVIP",
     * then lists its child categories (page 1, at most 10) and takes the first as the category for
     * MyVipActivity. It caches that category as JSON under "vip_goods_category_info", sets
     * vipCategoryId and posts what 1 with the goods to vipCategoryHandler.
     */
    private void fetchVipCategory(final Goods goods) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {

                Message message = vipCategoryHandler.obtainMessage();
                ServerApi serverApi = new ServerApi();
                RepMsg repMsg = serverApi.resolveRootCategory(getApplicationContext(), "MetroVIP");
                Logger.logError(logTag, "rootCategory:" + repMsg);

                if (repMsg.getState() == 1) {
                    long rootCategoryId = repMsg.getLongA();
                    Map<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("page", 1);
                    paramsMap.put("pageSize", 10);
                    paramsMap.put("parentCategoryId", rootCategoryId);
                    paramsMap.put("time", TimeUtils.formatCurrentTimestamp());
                    paramsMap.put("lang", Utils.getLanguageCode(OrderDetailAty.this));

                    ServiceData serviceData = serverApi.requestService(getApplicationContext(),
                            ServicePath.UrlTypeEnum.CategoryList, paramsMap);
                    if (serviceData != null) {
                        if (serviceData.getStatus() == 1) {
                            Fields fields = serviceData.getFields();
                            if (fields != null && fields.getCategorys() != null) {
                                List<Category> categoryList = fields.getCategorys();
                                if (categoryList != null && categoryList.size() > 0) {
                                    //第一个分类即VIP分类
                                    Utils.setStringPreference(getApplicationContext(), "vip_goods_category_info",
                                            JsonUtils.toJson(categoryList.get(0)));
                                    vipCategoryId = categoryList.get(0).getCategoryId();
                                    message.what = 1;
                                    message.obj = goods;
                                    if (vipCategoryId == goods.getCategoryId()) {
                                        message.arg1 = 1;
                                    } else {
                                        message.arg1 = 2;
                                    }
                                } else {
                                    // An empty list or missing categories are both reported as
                                    // 4098.
                                    message.what = 4098;
                                }

                            } else {
                                message.what = 4098;
                            }

                        } else {
                            // A non-1 list status passes the server's status and message through;
                            // a null response is reported as 4097.
                            message.what = serviceData.getStatus();
                            message.obj = serviceData.getMsg();
                        }
                    } else {
                        message.what = 4097;
                    }
                    vipCategoryHandler.sendMessage(message);
                } else {
                    // When the root category cannot be resolved, its state and getStrA text are
                    // passed on for the toast.
                    message.what = repMsg.getState();
                    message.obj = repMsg.getStrA();
                    vipCategoryHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Parses a price string to a double; null, empty or unparsable input gives 0.0, so "12.5"
     * gives 12.5 and "abc" gives 0.0.
     */
    private double parsePrice(String price) {
        double sum = 0.00;
        if (!TextUtils.isEmpty(price)) {
            try {
                sum = Double.valueOf(price);
            } catch (Exception e) {

            }
        }
        return sum;
    }

    //空实现
    private void refreshView() {
    }
}
