/*
 * Shows the signed-in user's orders as a paged list with pull-to-refresh, and handles each row's
 * actions: cancel, pay, open detail and buy again. Every server call runs on a ThreadUtil worker.
 * Each worker packs its result into a Message for one of several main-thread Handlers, and only
 * those handlers touch the views and the shared orders list that the adapter draws. onCreate must
 * build the views, then the adapter and listeners, and only then start the first load, because
 * loading needs refreshLayout and the adapter's list. Buy again filters and validates the goods
 * first, then routes them to the VIP screen, the cart or goods detail, querying the VIP category
 * from the server when none is cached.
 */
package cc.dorledex.major.ui.shop;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.RechargeOrderListAdp;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.DeepLinkRouter;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.OrderActionUtil;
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
import cc.dorledex.major.entity.Page;
import cc.dorledex.major.entity.RepMsg;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.ui.MyVipActivity;
import cc.dorledex.major.ui.PayAty;
import cc.dorledex.major.ui.shop.cart.ShopCartAty;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.sweetalert.CommonDlg;
import cc.dorledex.major.view.swiperefresh.SwipyRefreshLayout;
import cc.dorledex.major.view.swiperefresh.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 充值记录
 */
public class OrderListAty extends BaseActivity implements View.OnClickListener {

    /**
     * Its direction is reset after each loaded page, so pull-up is offered only while more pages
     * remain.
     */
    private SwipyRefreshLayout refreshLayout;
    private ListView listView;
    private RechargeOrderListAdp adapter;
    /**
     * The same list instance is handed to the adapter in initListeners, so it is changed in place
     * and followed by notifyDataSetChanged; assigning a new list would leave the adapter showing
     * the old one.
     */
    private List<Order> orders;
    /**
     * The last page whose orders were applied: refreshOrders sets it to 1, and orderListHandler
     * sets it from the arg1 of each successful reply.
     */
    private int page;
    private int pageSize = 10;
    private View emptyView;
    private TextView retryView;
    private AppMessage appMessage;
    /**
     * Set only when a cancel is requested, and read by cancelHandler to build the tracking event
     * once the request ends; it is not cleared afterwards.
     */
    private Order selectedOrder;
    /**
     * Filled from UserSession.getRetryTime() in buyGoods, or from the first child category in
     * queryGoodsCategory; a value of 0 or less makes buyGoods ask the server.
     */
    private long vipCategoryId;
    /**
     * Tags the launch of the order detail screen so that onActivityResult reloads only when that
     * screen returns.
     */
    private int requestCode = 0x0101;
    private RechargeOrderListAdp.OnOrderItemClickListener orderItemClickListener = new RechargeOrderListAdp.OnOrderItemClickListener() {
        @Override
        public void onItemClick(int position) {
        }
    };

    private SwipyRefreshLayout.OnRefreshListener refreshListener = new SwipyRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {
            // Pull-down asks for page 1. Pull-up asks for the page after the one shown; the
            // field takes a page only when its orders arrive, so a failed pull asks again.
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                loadPage(1);
            } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                loadPage(page + 1);
            }
        }
    };

    /**
     * Receives 12289 from the category preload started in initListeners and redraws the rows,
     * skipping the redraw while the list is still empty.
     */
    private Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 12289:
                    if (orders.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * The adapter calls these from the buttons and taps on each order row.
     */
    private RechargeOrderListAdp.OrderActionCallback orderActionListener = new RechargeOrderListAdp.OrderActionCallback() {
        @Override
        public void onOrderCancel(Order order) {
            // Kept so that cancelHandler can report this order after the cancel request finishes.
            selectedOrder = order;
            cancelOrder(order);
        }

        @Override
        public void onPay(Order order) {
            payOrder(order);
        }

        @Override
        public void onOrderClick(Order order) {
            Intent intent = new Intent(OrderListAty.this, OrderDetailAty.class);
            // The whole order goes as an extra; a RESULT_OK from the detail screen reloads the
            // list through onActivityResult.
            intent.putExtra("order_data", order);
            startActivityForResult(intent, requestCode);
        }

        @Override
        public void onBuyAgain(List<Goods> goodsList) {
            // Only goods whose isPresent() is false are kept. For example, three goods with one
            // present send two goods to validation. If every item is present, nothing happens and
            // no message is shown.
            if (null != goodsList && goodsList.size() > 0) {
                List<Goods> selected = new ArrayList<>();
                for (Goods g : goodsList) {
                    if (!g.isPresent()) {
                        selected.add(g);
                    }
                }

                if (selected.size() > 0) {
                    validateGoods(selected);
                }
            }
        }
    };

    /**
     * Main-thread receiver for queryGoodsCategory; arg1 says whether the goods matched the VIP
     * category.
     */
    private Handler buyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Logger.logError(logTag, "what:" + msg.what + ",obj:" + msg.obj);

            switch (msg.what) {
                case 1:
                    //1标识会员商品，2标识其他商品
                    if (msg.arg1 == 2) {
                        // For other goods, physical ones go to the cart as a one-item list and
                        // virtual ones open goods detail with the full object.
                        Goods goods = (Goods) msg.obj;
                        if (null != goods) {
                            if (!goods.isVirtual()) {
                                List<Goods> selected = new ArrayList<>();
                                selected.add(goods);
                                ShopCartAty.startWithGoodsList(OrderListAty.this, selected);
                            } else {
                                GoodsDetailAty.startWithGoods(OrderListAty.this, goods);
                            }
                        }
                    } else if (msg.arg1 == 1) {
                        OrderListAty.this.startActivity(new Intent(OrderListAty.this, MyVipActivity.class));
                    }
                    break;
                // -5 is a token failure. 4097 means no reply was parsed and 4098 means the reply
                // had no categories. 8193 is ignored silently, and any other code shows
                // msg.obj as text.
                case -5:
                    showTokenError();
                    break;
                case 4097:
                    ToastUtil.show(OrderListAty.this, getString(R.string.common_bad_net));
                    break;
                case 4098:
                    ToastUtil.show(OrderListAty.this, getString(R.string.common_bad_server));
                    break;
                case 8193:
                    break;
                default:
                    ToastUtil.show(OrderListAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    /**
     * Shows a progress dialog, lets GoodsValidator split the selection into valid and invalid
     * goods, and decides by comparing the list sizes with the selection. A status other than 0 or
     * 1 only closes the progress dialog.
     */
    private void validateGoods(final List<Goods> selected) {
        appMessage.showProgress(this, getString(R.string.common_loading));
        new GoodsValidator().validate(this, selected, new GoodsValidator.ValidateCallback() {
            @Override
            public void onValidated(int status, String errMsg, final List<Goods> validList, final List<Goods> invalidList) {
                appMessage.cancelProgress();
                if (status == 1) {
                    // All valid buys at once; all invalid shows an information dialog; a mix lists
                    // the invalid names, and confirming buys only the valid goods.
                    if (selected.size() == validList.size()) {
                        buyGoods(selected);
                    } else if (selected.size() == invalidList.size()) {
                        new CommonDlg(OrderListAty.this).setTitleText(getString(R.string.order_bug_goods_invalid)).setConfirmText(getString(R.string.common_ok)).show();
                    } else {
                        // Names are joined with "、" and the trailing separator is cut, so A and B
                        // give "A、B"; the length check leaves the text empty when nothing was
                        // appended.
                        StringBuilder stringBuilder = new StringBuilder();
                        for (Goods g : invalidList) {
                            stringBuilder.append(g.getName()).append("、");
                        }
                        String goodsNames = "";
                        if (stringBuilder.length() > 1) {
                            goodsNames = stringBuilder.substring(0, stringBuilder.length() - 1);
                        }
                        new CommonDlg(OrderListAty.this).setTitleText(getString(R.string.order_bug_goods_invalid_part).concat(goodsNames)).setConfirmText(getString(R.string.common_ok)).setSureClickListener(new CommonDlg.OnSureClickListener() {
                            @Override
                            public void onSure(String content) {
                                buyGoods(validList);
                            }
                        }).setCancelText(getString(R.string.common_cancel)).show();
                    }
                } else if (status == 0) {
                    ToastUtil.show(OrderListAty.this, errMsg);
                }
            }
        });
    }

    /**
     * Several goods always go to the cart. A single item is routed by category: VIP goes to
     * MyVipActivity, physical goods to the cart and virtual goods to detail by id. When no
     * category id is cached, the server is queried first.
     */
    private void buyGoods(List<Goods> selected) {
        if (selected.size() == 1) {
            final Goods goods = selected.get(0);
            // The field is overwritten from the session on every call, so a value set earlier by
            // queryGoodsCategory is not reused here.
            vipCategoryId = UserSession.getInstance().getRetryTime();
            if (vipCategoryId > 0) {
                if (vipCategoryId == goods.getCategoryId()) {
                    OrderListAty.this.startActivity(new Intent(OrderListAty.this, MyVipActivity.class));
                } else if (!goods.isVirtual()) {
                    ShopCartAty.startWithGoodsList(OrderListAty.this, selected);
                } else {
                    GoodsDetailAty.startWithGoodsId(OrderListAty.this, goods.getGoodsId());
                }
            } else {
                queryGoodsCategory(goods);
            }
        } else {
            ShopCartAty.startWithGoodsList(OrderListAty.this, selected);
        }
    }

    /**
     * On a worker thread, resolves the "MetroVIP" root category, then asks for its child
     * categories. The first child is taken as the VIP category, cached as JSON in the
     * "vip_goods_category_info" preference and compared with the item's category, and the outcome
     * is posted to buyHandler.
     */
    private void queryGoodsCategory(final Goods goods) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Obtained from buyHandler so that sendMessage delivers on the main thread; every
                // branch below sets what before the message is sent.
                Message msg = buyHandler.obtainMessage();
                RepMsg rootCategory = new ServerApi().resolveRootCategory(getApplicationContext(), "MetroVIP");
                Logger.logError(logTag, "rootCategory:" + rootCategory);
                // Any other state goes on with its text, which buyHandler shows unless the state
                // is -5 or 8193.
                if (rootCategory.getState() == 1) {
                    //获取会员rootcategoryId
                    long rootCategoryId = rootCategory.getLongA();

                    // Only the first page of up to 10 children is asked for, since only the first
                    // child is used.
                    Map<String, Object> requestMap = new HashMap<String, Object>();
                    requestMap.put("page", 1);
                    requestMap.put("pageSize", 10);
                    requestMap.put("parentCategoryId", rootCategoryId);
                    requestMap.put("time", TimeUtils.formatCurrentTimestamp());
                    requestMap.put("lang", Utils.getLanguageCode(OrderListAty.this));
                    ServiceData serviceData = new ServerApi().requestService(getApplicationContext(), ServicePath.UrlTypeEnum.CategoryList, requestMap);
                    if (null != serviceData) {
                        if (serviceData.getStatus() == 1) {
                            Fields fields = serviceData.getFields();
                            if (null != fields && fields.getCategorys() != null) {
                                List<Category> categorys = fields.getCategorys();
                                if (null != categorys && categorys.size() > 0) {
                                    //将第一个记录识别为vip类别信息
                                    Utils.setStringPreference(getApplicationContext(), "vip_goods_category_info", JsonUtils.toJson(categorys.get(0)));

                                    vipCategoryId = categorys.get(0).getCategoryId();
                                    msg.what = 1;
                                    msg.obj = goods;
                                    if (vipCategoryId == goods.getCategoryId()) {
                                        msg.arg1 = 1;
                                    } else {
                                        msg.arg1 = 2;
                                    }
                                } else {
                                    msg.what = 4098;
                                }
                            } else {
                                msg.what = 4098;
                            }
                        } else {
                            // A failing status is passed through as what, with the server text as
                            // obj, for buyHandler's default branch.
                            msg.what = serviceData.getStatus();
                            msg.obj = serviceData.getMsg();
                        }
                    } else {
                        msg.what = 4097;
                    }
                    buyHandler.sendMessage(msg);
                } else {
                    msg.what = rootCategory.getState();
                    msg.obj = rootCategory.getStrA();
                    buyHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Order matters: initViews finds the views, initListeners creates the list and adapter that
     * loading fills, and refreshOrders starts page 1. Pending orders for the current user are
     * verified afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_recharge_order_list);
        initViews();
        initListeners();
        refreshOrders();
        OrderActionUtil.verifyPendingOrders(this, UserSession.getInstance().getUserId(this));
    }

    /**
     * Stops the adapter's timers so they do not keep running after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != adapter) {
            adapter.cancelAllTimers();
        }
    }

    /**
     * Looks up the views and creates appMessage, which shows the progress dialogs for pay, cancel
     * and validation.
     */
    private void initViews() {
        appMessage = new AppMessage();
        ((TextView) findViewById(R.id.actionbar_title)).setText(getString(R.string.mine_orders));
        refreshLayout = findViewById(R.id.id_swipe_refresh_recharge_order);
        listView = findViewById(R.id.id_lv_recharge_order);
        emptyView = findViewById(R.id.id_view_orders_empty);
        retryView = findViewById(R.id.id_tv_bug_again);

        findViewById(R.id.actionbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderListAty.this.finish();
            }
        });
    }

    /**
     * Creates the orders list and adapter, wires refresh and retry, closes the purchase screens
     * when opened from payment, and preloads the VIP category when none is cached.
     */
    private void initListeners() {
        orders = new ArrayList<>();
        adapter = new RechargeOrderListAdp(this, orderActionListener, orders);
        listView.setAdapter(adapter);
        adapter.setOnOrderItemClickListener(orderItemClickListener);
        refreshLayout.setColorSchemeResources(R.color.cl1cba9b);
        refreshLayout.setOnRefreshListener(refreshListener);
        retryView.setOnClickListener(this);

        String from = getIntent().getStringExtra("from");
        Logger.logError(logTag, "ondestroy," + from);
        // The null check comes first, and the match ignores case, so "Pay" is accepted too.
        if (null != from && from.equalsIgnoreCase("pay")) {
            //支付跳转进入订单列表，则关闭其前面的支付页面
            ((InVpnApplication) getApplication()).finishPurchaseActivities();
        }

        // The preload runs only when the session value is 0 or less, and posts 12289 to
        // refreshHandler only when loadVipCategory returns state 1.
        if (UserSession.getInstance().getRetryTime() <= 0){
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    if (PropertyFormatter.loadVipCategory(getApplicationContext()).getState() == 1) {
                        refreshHandler.sendEmptyMessage(12289);
                    }
                }
            });

        }

        //添加订单列表点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ToastUtil.show(OrderListAty.this,"onItem Click");
            }
        });
    }

    /**
     * Resets to page 1 and starts the load at once, but shows the spinner only after 500 ms;
     * orderListHandler hides it 1000 ms after the reply. Example: a reply at 300 ms schedules the
     * hide for 1300 ms, after the show at 500 ms, so the spinner still ends hidden.
     */
    private void refreshOrders() {
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        }, 500);
        page = 1;
        loadPage(page);
    }

    /**
     * Main-thread receiver for loadPage; only here do the page field, the orders list and the
     * empty view change.
     */
    private Handler orderListHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The spinner is hidden for every outcome, errors included.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            }, 1000);
            switch (msg.what) {
                case 4097:
                    ToastUtil.show(OrderListAty.this, getString(R.string.common_bad_net));
                    break;
                case 1:
                    // arg1 is the page this reply answers.
                    page = msg.arg1;
                    ServiceData serviceData = (ServiceData) msg.obj;
                    Fields fields = serviceData.getFields();
                    if (null != fields && null != fields.getPage() && null != fields.getOrders()) {
                        Page pg = fields.getPage();
                        // Example: with page 2 and a total of 5, BOTH lets pull-up ask for page 3;
                        // with page 5, only pull-down remains.
                        if (page < pg.getTotal()) {
                            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
                        } else {
                            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                        }

                        List<Order> orderList = fields.getOrders();
                        if (orderList.size() > 0) {
                            refreshLayout.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            // Page 1 replaces the rows and later pages append. A page with no
                            // orders, even a later one, clears every row and shows the empty view.
                            if (page == 1) {
                                orders.clear();
                            }
                            orders.addAll(orderList);
                            adapter.notifyDataSetChanged();
                        } else {
                            orders.clear();
                            refreshLayout.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A reply without page or orders fields is treated like an empty list.
                        orders.clear();
                        refreshLayout.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 8193:
                    break;
                case -5:
                    showTokenError();
                    break;
                // Any other status shows the server text; 8193 is ignored and -5 reports the token
                // error.
                default:
                    ToastUtil.show(OrderListAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    /**
     * Checks the order's status with the server before paying. 12289 builds the payment fields and
     * opens PayAty with the saved "buy_goods_select_way" preference, defaulting to "". 12290
     * reloads the list. Other codes only close the progress dialog.
     */
    private void payOrder(final Order order) {
        appMessage.showProgress(this, getString(R.string.common_loading));
        OrderActionUtil.checkOrderStatus(OrderListAty.this, UserSession.getInstance().getUserId(OrderListAty.this), order.getOrderId(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                appMessage.cancelProgress();
                switch (msg.what) {
                    case 12289:
                        OrderFields orderFields = new OrderFields();
                        orderFields.setOrderId(order.getOrderId());
                        orderFields.setOrderCode(order.getOrderCode());
                        orderFields.setPayPlatform(order.getPayPlatform());
                        orderFields.setSalePrice(order.getSalePrice());
                        String goodsNames = "";
                        int goodsCount = 0;
                        if (null != order.getGoods() && order.getGoods().size() > 0) {
                            for (Goods g : order.getGoods()) {
                                // Lines are written as name*count joined by "|", so A×2 and B×1
                                // give "A*2|B*1". goodsCount is the number of lines, here 2, not
                                // the sum of counts.
                                goodsNames += g.getName() + "*" + g.getCount() + "|";
                            }
                            if (goodsNames.length() > 1) {
                                goodsNames = goodsNames.substring(0, goodsNames.length() - 1);
                            }

                            goodsCount = order.getGoods().size();
                        }
                        orderFields.setGoodsName(goodsNames);
                        orderFields.setPreferential(order.getPreferential());
                        orderFields.setGoodsCount(goodsCount);
                        PayAty.start(OrderListAty.this, Utils.getStringPreference(OrderListAty.this, "buy_goods_select_way", ""), "SpeedinGoods", orderFields);
                        break;
                    case 12290:
                        refreshOrders();
                        break;
                }
                return true;
            }
        }));
    }

    /**
     * Runs on a worker thread. The parameter shadows the page field, which stays unchanged until
     * orderListHandler applies a successful reply; arg1 carries the requested page there.
     */
    private void loadPage(final int page) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = orderListHandler.obtainMessage();
                msg.arg1 = page;
                Map<String, Object> requestMap = new HashMap<String, Object>();
                requestMap.put("userId", UserSession.getInstance().getUserId(OrderListAty.this));
                requestMap.put("token", UserSession.getInstance().getToken(OrderListAty.this));
                requestMap.put("page", page);
                requestMap.put("pageSize", pageSize);
                requestMap.put("time", TimeUtils.formatCurrentTimestamp());
                requestMap.put("lang", Utils.getLanguageCode(OrderListAty.this));
                // A null reply is reported as 4097, which shows the bad-network text.
                ServiceData serviceData = new ServerApi().requestServiceWithPropertyAdapter(getApplicationContext(), ServicePath.UrlTypeEnum.OrderList, requestMap);
                if (null != serviceData) {
                    if (serviceData.getStatus() == 1) {
                        msg.what = 1;
                        msg.obj = serviceData;
                    } else {
                        msg.what = serviceData.getStatus();
                        msg.obj = serviceData.getMsg();
                    }
                } else {
                    msg.what = 4097;
                }
                orderListHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Receives the result of OrderActionUtil.cancelOrderRequest. Success reloads from page 1, any
     * other code shows text, and a tracking event is sent afterwards whatever the outcome.
     */
    private Handler cancelHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            appMessage.cancelProgress();
            switch (msg.what) {
                case 1:
                    refreshOrders();
                    break;
                case 4097:
                    ToastUtil.show(OrderListAty.this, getString(R.string.common_bad_net));
                    break;
                default:
                    ToastUtil.show(OrderListAty.this, (String) msg.obj);
                    break;
            }


            // Any exception while building the event, such as a price Double.valueOf cannot parse,
            // is swallowed, so the handler still returns normally.
            try {
                //add order cancel event
                if (null != selectedOrder) {
                    List<Goods> goods = selectedOrder.getGoods();
                    if (null != goods && goods.size() > 0) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("goods_price", selectedOrder.getSalePrice());
                        map.put("order_code", selectedOrder.getOrderCode());
                        map.put("discount_price", selectedOrder.getPreferential());
                        // goods_quantity sums item counts, unlike payOrder's line count; for
                        // example, counts 2 and 1 give 3.
                        int count = 0;
                        if (goods.size() > 0) {
                            for (Goods g : goods) {
                                count += g.getCount();
                            }
                        }
                        map.put("goods_quantity", count);
                        // Both values are parsed with Double.valueOf and subtracted; for example,
                        // a sale price of 30 and a discount of 5 give 25.0.
                        map.put("pay_price", Double.valueOf(selectedOrder.getSalePrice()) - Double.valueOf(selectedOrder.getPreferential()));

                        // Success sends status 1 with an empty msg; failure sends status 0 with
                        // the server text.
                        if (msg.what == 1) {
                            map.put("status", 1);
                            map.put("msg", "");
                        } else {
                            map.put("status", 0);
                            map.put("msg", (String) msg.obj);
                        }
                        trackEvent("CancelOrder", map);
                    }
                }
            } catch (Exception e) {
            }
            return true;
        }
    });

    /**
     * Asks for confirmation. On confirm it shows progress and runs the cancel request on a worker
     * thread with cancelHandler as receiver; the dialog is closed either way.
     */
    private void cancelOrder(Order order) {
        final Order o = order;
        final CommonDlg dialog = new CommonDlg(OrderListAty.this);
        dialog.setTitleText(getString(R.string.detail_does_cancel)).setConfirmText(getString(R.string.order_dlg_yes))
                .setCancelText(getString(R.string.order_detail_no_cancel)).setSureClickListener(new CommonDlg.OnSureClickListener() {
            @Override
            public void onSure(String content) {
                if (o != null) {
                    appMessage.showProgress(OrderListAty.this, getString(R.string.common_loading));
                    ThreadUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            OrderActionUtil.cancelOrderRequest(OrderListAty.this, o, cancelHandler);
                        }
                    });
                }
                dialog.cancel();
            }
        }).show();
    }

    /**
     * Reloads only for a RESULT_OK from the launch tagged with this.requestCode, that is, the
     * order detail screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logError(logTag, "---resultCode==" + requestCode);
        if (resultCode == RESULT_OK) {
            if (requestCode == this.requestCode) {
                refreshOrders();
            }
        }
    }

    /**
     * Only retryView is registered here; it opens the shop link through DeepLinkRouter.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_tv_bug_again:
                DeepLinkRouter.navigateToUrl(OrderListAty.this, "speedin://shop");
                break;
        }
    }
}
