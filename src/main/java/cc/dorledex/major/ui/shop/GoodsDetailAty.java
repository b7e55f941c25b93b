/*
 * Shows one shop item and drives its buy, cart and favourite actions, starting from an item passed
 * in the Intent or an id that is fetched. Each network call runs on a ThreadUtil worker and posts
 * a Message to its own Handler, which updates the views on the main thread. The fields mGoods,
 * mSelectedSku, mSelectedSkuId and mSelectedCount are shared: showGoods and updatePrice fill them,
 * the SKU dialog listener changes them, and addToCart, buyNow and the tracking methods read them.
 * Scrolling fades the title bar in and moves the tab selection between the item section and the
 * detail web page.
 */
package cc.dorledex.major.ui.shop;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.callback.CartNumListener;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ParamParser;
import cc.dorledex.major.common.util.ServicePath.UrlTypeEnum;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.CartGoods;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.GoodsForOrder;
import cc.dorledex.major.entity.GoodsTag;
import cc.dorledex.major.entity.Property;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.ServiceDataGoods;
import cc.dorledex.major.entity.Sku;
import cc.dorledex.major.ui.WebActivity;
import cc.dorledex.major.ui.shop.cart.ShopCartAty;
import cc.dorledex.major.ui.sku.SelectGoodsSkuFrag;
import cc.dorledex.major.ui.user.login.LoginActivity;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.GoodsDetailTabView;
import cc.dorledex.major.view.MyScrollView;

import com.bumptech.glide.Glide;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品详情页面
 */
public class GoodsDetailAty extends BaseActivity implements View.OnClickListener,
        MyScrollView.ScrollViewLine {

    /**
     * Message.what value the worker runnables post when the request returns null, kept apart from
     * the status codes the server sends back.
     */
    private static final int NET_ERROR_CODE = 0x1001;
    /**
     * Intent extra key for a whole serialized Goods; when present, loadGoodsFromIntent uses it in
     * place of the id extra.
     */
    private static final String EXTRA_GOODS_INFO_KEY = "param_goods_info";
    private static final String EXTRA_GOODS_ID_KEY = "goods_id";
    /**
     * 默认的QQ
     */
    private final String DEFAULT_QQ = "123456789";
    /**
     * 商品详情网页控件
     */
    private WebView detailWebView;
    private MyScrollView scrollView;
    private ImageView goodsPicView;
    private TextView titleView;
    private TextView resumeView;
    private TextView putCartView;
    private RelativeLayout shopCartLayout;
    private TextView buyNowView;
    private RelativeLayout collectLayout;
    private View customerServiceView;
    private View backButton;
    private TextView cartNumView;
    private GoodsDetailTabView detailTabView;
    private View webPointView;
    private ImageView backTopView;
    private ImageView backImageA;
    private ImageView backImageB;
    private View extraView;
    private TextView discountPriceView;
    private TextView originalPriceView;
    private RecyclerView tagRecyclerView;
    private TagFlowLayout tagFlowLayout;
    private View titleBarView;
    private View selectSkuLayout;
    private TextView validSaleView;
    private TextView selectedSkuView;
    private ImageView collectIcon;
    /**
     * Mirrors the favourite icon and is written only by setCollected; onClick reads it to choose
     * between removeFavorite and addFavorite.
     */
    private boolean isCollected;
    /**
     * Screen height in pixels, read in initViews; initWebView and the tab listener use it, so it
     * must be set before either of them runs.
     */
    private int screenHeight;
    private boolean statusBarTranslucent;
    private Goods mGoods;
    private long mGoodsId;
    /**
     * Quantity sent to the cart, the order and the tracking events; starts at 1 and is changed by
     * the SKU dialog or reset to 1 by updatePrice.
     */
    private int mSelectedCount = 1;
    private AppMessage mMessage;
    /**
     * Zero means no SKU has been chosen yet, and then the cart and buy buttons open the SKU dialog
     * instead of acting; updatePrice sets it when the item has one SKU that is in stock.
     */
    private long mSelectedSkuId;
    private String mSelectedSkuText;
    private List<String> mSelectedSkuNames = new ArrayList<>();
    private Sku mSelectedSku;
    private boolean pendingFlag;
    /**
     * @use 商品详情tab点击事件
     */
    private GoodsDetailTabView.OnTabSelectListener tabSelectListener = new GoodsDetailTabView.OnTabSelectListener() {

        @Override
        public void onTabSelect(int tab) {
            // Tab 256 returns to the top. For tab 258, a web page taller than the screen scrolls
            // so that its top is in view; a shorter page scrolls to its bottom edge instead.
            if (tab == 256) {
                scrollView.smoothScrollTo(0, 0);
            } else if (tab == 258) {
                if (detailWebView.getHeight() > screenHeight) {
                    scrollView.smoothScrollTo(0, detailWebView.getTop());
                } else {
                    scrollView.smoothScrollTo(0, detailWebView.getBottom());
                }
            }
        }
    };
    /**
     * Built with no Looper argument, so it is bound to the thread that creates the activity, which
     * is the main thread. This lets loadGoods post from a worker and still touch views here.
     */
    private Handler goodsHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            mMessage.cancelProgress();
            switch (msg.what) {
                case 1:
                    mGoods = (Goods) msg.obj;
                    showGoods();
                    break;
                case NET_ERROR_CODE:
                    ToastUtil.show(GoodsDetailAty.this, getString(R.string.common_bad_net));
                    break;
                default:
                    ToastUtil.show(GoodsDetailAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });
    /**
     * @use 加入购物车回调
     */
    private Handler cartHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Gets the result of addToCart: what 1 carries the new cart count in arg1, -5 calls
            // showTokenError, and any other status shows the server message.
            mMessage.cancelProgress();
            switch (msg.what) {
                case 1:
                    updateCartBadge(msg.arg1, true);
                    break;
                case -5:
                    showTokenError();
                    break;
                case NET_ERROR_CODE:
                    ToastUtil.show(GoodsDetailAty.this, getString(R.string.common_bad_net));
                    break;
                default:
                    ToastUtil.show(GoodsDetailAty.this, (String) msg.obj);
                    break;
            }
            // Runs for every outcome. On success msg.obj was never set, so trackAddToCart receives
            // null, but it records an empty msg whenever what is 1.
            trackAddToCart(msg.what, (String) msg.obj);
            return true;
        }
    });
    /**
     * @use 收藏、取消收藏回调
     */
    private Handler favoriteHandler = new Handler(new Handler.Callback() {

        // arg1 records which request posted the result: 1 from addFavorite and 2 from
        // removeFavorite. A status of 1 then sets the icon to match.
        @Override
        public boolean handleMessage(Message msg) {
            mMessage.cancelProgress();
            switch (msg.what) {
                case 1:
                    if (msg.arg1 == 1) {//收藏成功
                        setCollected(true);
                    } else if (msg.arg1 == 2) {//取消收藏成功
                        setCollected(false);
                    }
                    break;
                case -5:
                    showTokenError();
                    break;
                case NET_ERROR_CODE:
                    ToastUtil.show(GoodsDetailAty.this, getString(R.string.common_bad_net));
                    break;
                default:
                    ToastUtil.show(GoodsDetailAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    /**
     * @use 商品是否收藏 回调
     */
    private Handler checkFavoriteHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // checkFavorite always posts 12289 and puts the server status in arg1, so a status
                // of 1 means the item is already a favourite. This handler does not cancel a
                // progress dialog because checkFavorite never shows one.
                case 12289:
                    int result = msg.arg1;
                    setCollected(result == 1);
                    break;
                case -5:
                    showTokenError();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Opens the page with only an id; the item is then fetched through loadGoods.
     */
    public static void startWithGoodsId(Context context, long goodsId) {
        Intent intent = new Intent(context, GoodsDetailAty.class);
        intent.putExtra(EXTRA_GOODS_ID_KEY, goodsId);
        context.startActivity(intent);
    }

    /**
     * @param goods   商品详情已经传过来
     */
    public static void startWithGoods(Context context, Goods goods) {
        // Opens the page with a full Goods that is shown at once with no request; Goods must be
        // Serializable to go through the Intent.
        Logger.logError("actionStart", "param goods:" + goods);
        Intent intent = new Intent(context, GoodsDetailAty.class);
        intent.putExtra(EXTRA_GOODS_INFO_KEY, goods);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initViews finds the views and reads screenHeight and cartEnabled,
        // initWebView needs screenHeight, and loadGoodsFromIntent may call showGoods at once,
        // which needs all of these.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_goods_detail);
        initViews();
        bindListeners();
        initWebView();
        loadGoodsFromIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the page, so the badge and the favourite icon catch up with
        // changes made on other screens. checkFavorite does nothing until mGoodsId is known.
        refreshCartNum();//更新购物车数量
        //检查商品是否已经收藏
        checkFavorite();
    }

    @Override
    public void onContentChanged() {
        // 空实现
    }

    /**
     * Pixels of scroll over which the title bar fades in; it is recomputed in onScrollChanged
     * whenever a scroll starts from the top.
     */
    int scrollRange = 0;
    int scrollY = 0;

    /**
     * Finds every view and starts the title bar, status-bar strip and tabs fully transparent.
     * extraView is looked up before setupTranslucentBar because that method resizes it.
     */
    private void initViews() {
        mMessage = new AppMessage();
        titleBarView = findViewById(R.id.id_view_detail_title);
        extraView = findViewById(R.id.id_view_extra);
        selectSkuLayout = findViewById(R.id.id_rl_select_sku_num);
        goodsPicView = findViewById(R.id.id_iv_goods_pic);
        titleView = findViewById(R.id.id_tv_goods_title);
        resumeView = findViewById(R.id.id_tv_goods_resume);
        putCartView = findViewById(R.id.id_tv_put_cart);
        shopCartLayout = findViewById(R.id.id_rl_shop_cart);
        detailWebView = findViewById(R.id.id_wb_goods_detail);
        this.buyNowView = findViewById(R.id.id_buy_goods_now);
        this.scrollView = findViewById(R.id.id_sv_content);
        this.collectLayout = findViewById(R.id.id_rl_collect_goods);
        this.customerServiceView = findViewById(R.id.id_rl_detail_customer_service);
        backButton = findViewById(R.id.id_btn_detail_back);
        cartNumView = findViewById(R.id.id_tv_cart_num);
        this.backImageA = findViewById(R.id.id_image_back_a);
        this.backImageB = findViewById(R.id.id_image_back_b);
        this.detailTabView = findViewById(R.id.id_goods_detail_tab);
        this.webPointView = findViewById(R.id.id_web_point);
        this.backTopView = findViewById(R.id.id_iv_goods_back_top);
        this.discountPriceView = findViewById(R.id.id_goods_discount_price);
        this.originalPriceView = findViewById(R.id.id_goods_original_price);
        this.tagFlowLayout = findViewById(R.id.id_flow_label);
        this.tagRecyclerView = findViewById(R.id.id_recycler_tag_list);
        this.collectIcon = findViewById(R.id.id_iv_collect);
        this.selectedSkuView = findViewById(R.id.id_selected_sku);
        this.validSaleView = findViewById(R.id.id_tv_valid_sale);
        //计算webview的高度
        Point point = DeviceUtil.getScreenSize(this);
        screenHeight = point.y;
        setupTranslucentBar(titleBarView);
        // mutate() gives this view its own drawable, so changing its alpha does not change other
        // views that share the same background resource.
        titleBarView.getBackground().mutate().setAlpha(0);
        detailTabView.setTabAlpha(0);
        detailTabView.setTabSelectListener(this.tabSelectListener);
        detailTabView.setSelectedTab(256);
        //商品图片高度与屏幕宽度一致
        goodsPicView.getLayoutParams().height = point.x;
        //是否系统级别开启了购物车
        this.cartEnabled = Utils.getBooleanPreference(getApplicationContext(), "module_mall_cart", false);
    }

    /**
     * Read from the "module_mall_cart" preference in initViews; false unless set, and while false
     * updateBuyButtons hides both cart views.
     */
    private boolean cartEnabled;

    /**
     * Every button goes to onClick here, and scroll events go to onScrollChanged through the
     * ScrollViewLine callback.
     */
    private void bindListeners() {
        putCartView.setOnClickListener(this);
        selectSkuLayout.setOnClickListener(this);
        scrollView.setScrollViewLine(this);
        customerServiceView.setOnClickListener(this);
        shopCartLayout.setOnClickListener(this);
        buyNowView.setOnClickListener(this);
        collectLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        backTopView.setOnClickListener(this);
    }

    private void initWebView() {
        detailWebView.getSettings().setJavaScriptEnabled(true);
        detailWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logError(logTag, "client url:" + url);
                WebActivity.start(GoodsDetailAty.this, "", url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Cancelling on any SSL error stops the load, so a page with a certificate problem
                // stays blank.
                handler.cancel();
            }
        });
        if (screenHeight > 0) {
            Logger.logError(logTag, "设置webview height:" + screenHeight);
            // The wrapper is kept at least a screen minus 90dp tall, so the detail section can
            // scroll near the top even when the page is short.
            findViewById(R.id.id_rl_web_wrap).setMinimumHeight(screenHeight - DeviceUtil.dpToPx(this, 90.0F));
        }
    }


    private void loadGoodsFromIntent() {
        Bundle extras = getIntent().getExtras();
        // An id extra of 0 or less means none was given. The code then looks for a link in the
        // "MessageInfo" extra; the text is lowercased first, so the key is read as "goodsid".
        mGoodsId = extras.getLong(EXTRA_GOODS_ID_KEY, 0);
        if (mGoodsId <= 0) {
            String messageInfo = extras.getString("MessageInfo");
            if (messageInfo != null && messageInfo.toLowerCase().contains("speedin://goodsdetail")) {
                Map<String, String> params = ParamParser.parse(messageInfo.toLowerCase());
                if (params != null && !TextUtils.isEmpty(params.get("goodsid"))) {
                    mGoodsId = Long.valueOf(params.get("goodsid"));
                }
            }
        }
        // A serialized Goods wins over any id and is shown without a request. Otherwise a positive
        // id starts a fetch, and with neither nothing loads.
        Goods goods = (Goods) extras.getSerializable(EXTRA_GOODS_INFO_KEY);
        if (goods != null) {
            mGoods = goods;
            mGoodsId = mGoods.getGoodsId();
            showGoods();
        } else if (mGoodsId > 0) {
            mMessage.showProgress(this, getString(R.string.common_loading));
            loadGoods(mGoodsId);
        }

    }

    /**
     * 设置商品详情界面
     */
    private void showGoods() {
        // Fills every view from mGoods and is called again each time goodsHandler gets a new item.
        // It also records a screen-view event that uses the item name as page_title.
        if (mGoods != null) {

            Map<String, Object> properties = new HashMap<>(1);
            properties.put("page_title", mGoods.getName());
            trackEvent("$AppViewScreen", properties);

            Glide.with(this).load(mGoods.getBigImageUrl()).into(goodsPicView);
            titleView.setText(mGoods.getName());
            if (!TextUtils.isEmpty(mGoods.getDesc())) {
                resumeView.setVisibility(View.VISIBLE);
                resumeView.setText(mGoods.getDesc());
            } else {
                resumeView.setVisibility(View.GONE);
            }
            detailWebView.loadUrl(mGoods.getDescUrl());
            updateBuyButtons();
            //标签
            final List<GoodsTag> promotionTags = new ArrayList<>();
            List<GoodsTag> labelTags = new ArrayList<>();
            List<GoodsTag> tags = mGoods.getTags();
            StringBuilder descTags = new StringBuilder();
            // Tags of type 1 become image labels in the flow layout and tags of type 2 become
            // promotion rows. Any other type is left out of both.
            if (tags != null && tags.size() > 0) {
                for (GoodsTag tag : tags) {
                    if (tag.getType() == 1) {
                        labelTags.add(tag);
                    } else if (tag.getType() == 2) {
                        promotionTags.add(tag);
                        if (tag.getName() != null) {
                            descTags.append(tag.getName()).append(";");
                        }
                    }
                }
            }
            //设置图片标签
            if (labelTags.size() > 0) {
                // The flow layout appears only when there is at least one image label; each label
                // opens TagGoodsAty for that tag.
                tagFlowLayout.setVisibility(View.VISIBLE);
                tagFlowLayout.setAdapter(new TagAdapter<GoodsTag>(labelTags) {
                    @Override
                    public View getView(FlowLayout parent, int position, GoodsTag tag) {
                        return bindTagView(parent, position, tag);
                    }

                    public View bindTagView(FlowLayout parent, int position, final GoodsTag tag) {
                        View view = LayoutInflater.from(GoodsDetailAty.this).inflate(R.layout
                                .layout_goods_tag, parent, false);
                        ImageView tagIcon = view.findViewById(R.id.id_iv_tag);
                        Glide.with(GoodsDetailAty.this).load(tag.getTitleImageUrl()).into(tagIcon);
                        tagIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //跳转到标签页面
                                TagGoodsAty.start(GoodsDetailAty.this, tag.getId(), tag.getName());
                            }
                        });
                        return view;
                    }
                });
            } else {
                tagFlowLayout.setVisibility(View.GONE);
            }
            //设置促销标签
            LinearLayoutManager manager = new LinearLayoutManager(this);
            // The promotion list gets a new adapter on every call, so a reload replaces the old
            // rows rather than adding to them.
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            tagRecyclerView.setLayoutManager(manager);
            tagRecyclerView.setAdapter(new CommonAdapter<GoodsTag>(GoodsDetailAty.this, R.layout
                    .item_promotion_tag, promotionTags) {
                @Override
                protected void convert(ViewHolder holder, final GoodsTag tag, int position) {
                    bindPromotionTag(holder, tag, position);
                }

                protected void bindPromotionTag(ViewHolder holder, final GoodsTag tag, int
                        position) {
                    // The icon loads only when an image URL is given; otherwise the row keeps
                    // whatever image its layout sets.
                    if (!TextUtils.isEmpty(tag.getTitleImageUrl())) {
                        Glide.with(GoodsDetailAty.this).load(tag.getTitleImageUrl()).into((ImageView)
                                holder.getView(R.id
                                        .id_iv_promotion_tag));
                    }
                    holder.setText(R.id.id_tv_property_name, tag.getTitle());
                    holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //跳转到标签商品列表界面
                            if (tag != null && tag.getId() > 0) {
                                // Rows whose tag id is 0 or less are not clickable.
                                TagGoodsAty.start(mContext, tag.getId(), tag.getName());
                            }
                        }
                    });
                }
            });
            // Runs last, after updateBuyButtons, and may preselect the only SKU, which is why
            // adding to the cart can skip the dialog for single-SKU items.
            updatePrice();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_rl_select_sku_num://选择规格弹窗
                showSkuDialog();
                break;
            case R.id.id_btn_detail_back:
                finish();
                break;
            case R.id.id_rl_collect_goods:
                if (mGoods != null) {
                    if (isCollected) {
                        removeFavorite(mGoods.getGoodsId());
                    } else {
                        addFavorite(mGoods.getGoodsId());
                    }
                }
                break;
            case R.id.id_iv_goods_back_top:
                scrollView.smoothScrollTo(0, 0);
                break;
            case R.id.id_rl_detail_customer_service:
                // First tries a chat deep link in the installed messaging app. If that fails, the
                // service id goes to the clipboard so the user can search for it; an empty
                // preference falls back to DEFAULT_QQ.
                if (!tryOpenQq()) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    String customQQ = Utils.getStringPreference(this, "qq_custom_qq", DEFAULT_QQ);
                    clipboard.setText(TextUtils.isEmpty(customQQ) ? DEFAULT_QQ : customQQ);
                    ToastUtil.show(this, R.string.customer_qq_copied_to_search);
                }
                break;
            case R.id.id_rl_shop_cart:
                // Signed-out users are sent to LoginActivity instead of the cart.
                if (UserSession.getInstance().isLoggedIn(getApplicationContext())) {
                    Intent intent = new Intent(this, ShopCartAty.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.id_tv_put_cart:
                if (mGoods != null) {
                    if (UserSession.getInstance().isLoggedIn(getApplicationContext())) {
                        // With no SKU chosen the dialog opens instead; the user then has to tap
                        // the button again, because onSkuConfirmed does not add to the cart.
                        if (mSelectedSkuId > 0) {
                            addToCart(mGoods.getGoodsId(), mSelectedSkuId);
                        } else {
                            showSkuDialog();
                        }
                    } else {
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
                break;

            case R.id.id_buy_goods_now://立即购买
                buyNow();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4097 is both the request code buyNow passes to FillOrderAty.start and the result code
        // checked here. On that result the item is fetched again so that prices and stock are
        // current.
        if (requestCode == 4097 && resultCode == 4097) {
            if (mGoods != null && mGoodsId > 0) {
                mMessage.showProgress(this, getString(R.string.common_loading));
                loadGoods(mGoods.getGoodsId());
            }
        }
    }

    /**
     * Requires a login and a chosen SKU. It then packs the item, count and SKU into a
     * GoodsForOrder for FillOrderAty; with no SKU chosen it opens the dialog instead.
     */
    private void buyNow() {
        if (!UserSession.getInstance().isLoggedIn(this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            if (mGoods != null) {
                if (mSelectedSkuId > 0) {
                    trackBuyEvent();
                    GoodsForOrder goodsForOrder = new GoodsForOrder();
                    goodsForOrder.setGoods(mGoods);
                    goodsForOrder.setSelectedCount(mSelectedCount);
                    goodsForOrder.setSelectedSku(mSelectedSku);
                    FillOrderAty.start(this, null, goodsForOrder, 258, 4097);
                } else {
                    showSkuDialog();
                }
            }
        }
    }

    /**
     * 展示选择规格的dialog
     */
    private void showSkuDialog() {
        // Any fragment tagged "dialog" is removed in the same transaction, so a second tap never
        // stacks two SKU dialogs; addToBackStack makes back close the dialog.
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        Fragment prev = this.getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Without property and SKU lists no dialog opens, and the transaction is left unused.
        if (mGoods != null && mGoods.getProperties() != null && mGoods.getSkues() != null) {
            ArrayList<Property> originPropList = new ArrayList<Property>();
            originPropList.addAll(mGoods.getProperties());
            ArrayList<Sku> allSkuList = new ArrayList<Sku>();
            allSkuList.addAll(mGoods.getSkues());
            // Lists are copied into ArrayList because newInstance takes that type. The current
            // count and SKU are passed in so the dialog opens with the last choice.
            SelectGoodsSkuFrag sku = SelectGoodsSkuFrag.newInstance(mSelectedCount, mSelectedSku, originPropList, allSkuList, mGoods.getImageUrl());
            sku.setOnSkuSelectListener(new SelectGoodsSkuFrag.OnSkuSelectListener() {
                @Override
                public void onSkuChanged(int countSelect, long skuId, List<Long> skuProps, Sku originSku, String skuText, List<String> skuName) {
                    // Each change in the dialog writes the shared selection at once, so the cart
                    // and buy buttons use it even if the dialog is dismissed without confirming.
                    mSelectedCount = countSelect;
                    mSelectedSkuId = skuId;
                    mSelectedSkuText = skuText;
                    Logger.logError(logTag, "mSelectedSku:" + originSku);
                    mSelectedSku = originSku;
                    if (skuName != null && skuName.size() > 0) {
                        String name = "";
                        for (String s : skuName) {
                            name += s;
                        }
                        // Joins the names with no separator, for example "Red" and "L" with a
                        // count of 2 give goods_selected + "RedL x2".
                        selectedSkuView.setText(getString(R.string.goods_selected).concat(name).concat(" ").concat("x").concat(String.valueOf(countSelect)));
                    }
                }

                @Override
                public void onSkuConfirmed(int countSelect, long newSkuId, List<Long> skuProp, Sku originSku, String skuText, boolean b) {
                    ToastUtil.show(GoodsDetailAty.this, "选择成功");
                }
            });
            sku.show(ft, "dialog");
        }
    }

    /**
     * 更新底部的购买按钮，如果商品是虚拟商品，不让加购物车，如果商品售罄，不让购买
     */
    private void updateBuyButtons() {
        // The item counts as on sale when at least one SKU has positive inventory. If none do, the
        // sold-out label shows and the favourite, cart and buy buttons stop taking clicks.
        if (mGoods != null) {
            List<Sku> skueList = mGoods.getSkues();
            boolean saleValid = false;
            if (skueList != null) {
                for (Sku sku : skueList) {
                    if (sku.getInventory() > 0) {
                        saleValid = true;
                        break;
                    }
                }
            }
            // The cart button and the cart icon show only when the cart module is on and the item
            // is not virtual.
            int visibility = (cartEnabled && !mGoods.isVirtual()) ? View.VISIBLE : View.GONE;
            putCartView.setVisibility(visibility);
            shopCartLayout.setVisibility(visibility);
            if (!saleValid) {
                validSaleView.setVisibility(View.VISIBLE);
                collectLayout.setClickable(false);
                putCartView.setClickable(false);
                buyNowView.setClickable(false);
                buyNowView.setTextColor(ContextCompat.getColor(this, R.color.white));
                buyNowView.setBackgroundColor(ContextCompat.getColor(this, R.color.clb2ecd6));
            }
        }
    }

    /**
     * 读取商品信息
     */
    private void loadGoods(final long goodsId) {
        // Fetches one item on a worker thread. Status 1 with fields posts what 1 and the Goods,
        // any other status posts that status and the message, and a null reply posts
        // NET_ERROR_CODE.
        ThreadUtil.execute(new Runnable() {

            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>(2);
                params.put("goodsId", goodsId);
                // Each request carries the current timestamp next to the id.
                params.put("time", TimeUtils.formatCurrentTimestamp());
                ServerApi requestService = new ServerApi();
                ServiceDataGoods sd = requestService.requestAs(getApplicationContext(), UrlTypeEnum.GoodsDetail,
                        params, ServiceDataGoods.class);
                Message msg = goodsHandler.obtainMessage();
                if (sd != null) {
                    if (sd.getStatus() == 1) {
                        if (sd.getFields() != null) {
                            msg.what = 1;
                            msg.obj = sd.getFields();
                        }
                    } else {
                        msg.what = sd.getStatus();
                        msg.obj = sd.getMsg();
                    }
                } else {
                    msg.what = NET_ERROR_CODE;
                }
                goodsHandler.sendMessage(msg);
            }
        });
    }

    /**
     * 商品添加到购物车，数量为当前选中的数量
     *
     * @param goodsId 商品标识
     * @param skuId   商品规格标识
     */

    private void addToCart(final long goodsId, final long skuId) {
        // Sends one CartGoods with the chosen SKU and count, marked selected, together with the
        // user id and token. A success posts what 1 with the cart amount from the reply in arg1.
        mMessage.showProgress(this, getString(R.string.common_loading));

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
                params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
                List<CartGoods> cartItems = new ArrayList<>();
                CartGoods tmp = new CartGoods();
                tmp.setGoodsId(goodsId);
                tmp.setSkuId(skuId);
                tmp.setCount(mSelectedCount);
                tmp.setSelected(true);
                cartItems.add(tmp);
                params.put("cartItems", cartItems);
                ServerApi requestService = new ServerApi();
                ServiceData sd = requestService.requestService(getApplicationContext(), UrlTypeEnum.CartSave, params);
                Message msg = cartHandler.obtainMessage();
                if (sd != null) {
                    // Success needs both status 1 and fields. Status 1 without fields goes to the
                    // else branch and posts status 1, which cartHandler treats as success with
                    // arg1 left at 0.
                    if (sd.getStatus() == 1 && sd.getFields() != null) {
                        msg.what = 1;
                        if (sd.getFields() != null) {
                            msg.arg1 = sd.getFields().getAmount();
                        } else {
                            msg.arg1 = 0;
                        }
                    } else {
                        msg.what = sd.getStatus();
                        msg.obj = sd.getMsg();
                    }
                } else {
                    msg.what = NET_ERROR_CODE;
                }
                cartHandler.sendMessage(msg);
            }
        });
    }

    /**
     * 收藏商品
     */
    private void addFavorite(final long goodsId) {
        // Signed-out users go to login and no request is sent; removeFavorite follows the same
        // rule.
        if (!UserSession.getInstance().isLoggedIn(getApplicationContext())) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            mMessage.showProgress(this, getString(R.string.common_loading));
            ThreadUtil.execute(new Runnable() {

                @Override
                public void run() {
                    Map<String, Object> params = new HashMap<>(3);
                    params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
                    params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
                    params.put("goodsId", goodsId);
                    ServerApi requestService = new ServerApi();
                    ServiceData sd = requestService.requestService(getApplicationContext(), UrlTypeEnum.SaveFavorite,
                            params);
                    Message msg = favoriteHandler.obtainMessage();
                    if (sd != null) {
                        msg.what = sd.getStatus();
                        // arg1 1 tells favoriteHandler that this was an add. what holds the server
                        // status, so only status 1 turns the icon on.
                        msg.arg1 = 1;
                        msg.obj = sd.getMsg();
                    } else {
                        msg.what = NET_ERROR_CODE;
                    }
                    favoriteHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * 取消收藏商品
     */
    private void removeFavorite(final long goodsId) {
        if (!UserSession.getInstance().isLoggedIn(getApplicationContext())) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            mMessage.showProgress(this, getString(R.string.common_loading));
            ThreadUtil.execute(new Runnable() {

                @Override
                public void run() {
                    Map<String, Object> params = new HashMap<>(3);
                    params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
                    params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
                    params.put("goodsId", goodsId);
                    ServerApi requestService = new ServerApi();
                    ServiceData sd = requestService.requestService(getApplicationContext(), UrlTypeEnum
                            .FavoriteRemove, params);
                    Message msg = favoriteHandler.obtainMessage();
                    if (sd != null) {
                        msg.what = sd.getStatus();
                        // arg1 2 tells favoriteHandler that this was a remove, so status 1 turns
                        // the icon off.
                        msg.arg1 = 2;
                        msg.obj = sd.getMsg();
                    } else {
                        msg.what = NET_ERROR_CODE;
                    }
                    favoriteHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * 检查商品是否已收藏
     */
    private void checkFavorite() {
        // Skipped while signed out or before an id is known. mGoodsId is read when the worker
        // runs, not when the check is queued.
        if (UserSession.getInstance().isLoggedIn(getApplicationContext()) && this.mGoodsId > 0) {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
                    params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
                    params.put("goodsId", mGoodsId);
                    ServerApi service = new ServerApi();
                    ServiceData data = service.requestService(getApplicationContext(), UrlTypeEnum
                            .CheckFavorite, params);
                    // A null reply posts nothing, so the icon keeps its current state after a
                    // network failure.
                    if (data != null) {
                        Message msg = checkFavoriteHandler.obtainMessage();
                        msg.what = 12289;
                        msg.arg1 = data.getStatus();
                        checkFavoriteHandler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * The only place isCollected changes, which keeps the field and the icon in step.
     */
    private void setCollected(boolean collected) {
        this.isCollected = collected;
        if (isCollected) {
            collectIcon.setBackgroundResource(R.drawable.goods_collected);
        } else {
            collectIcon.setBackgroundResource(R.drawable.goods_collect_normal);
        }
    }

    protected void setupTranslucentBar(View view) {
        // Only on KitKat and later: the status bar is made translucent, and extraView is sized to
        // the status bar height and made transparent so it can fade in with the title bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarTranslucent = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = DeviceUtil.getStatusBarHeight(getBaseContext());
            extraView.getLayoutParams().height = statusBarHeight;
            extraView.getBackground().mutate().setAlpha(0);
        }
    }

    @Override
    public void onScrollChanged(int x, int y, int oldx, int oldy) {
        // A scroll that starts at the top measures how far the picture reaches below the title
        // bar. Layout is done by then, so getBottom returns real values.
        if (oldy == 0) {
            scrollRange = goodsPicView.getBottom() - titleBarView.getBottom();
        }
        if (scrollRange > 0 && y <= scrollRange) {
            // Maps the scroll to an alpha from 0 to 255. With scrollRange 500 and y 250, the int
            // product 63750 divided by 500 gives 127, and that goes to the title bar, the strip
            // and the tabs.
            float percent = y * 255 / scrollRange;
            titleBarView.getBackground().mutate()
                    .setAlpha((int) percent);
            extraView.getBackground().mutate().setAlpha((int) percent);
            detailTabView.setTabAlpha((int) percent);
            backImageA.getBackground().mutate().setAlpha(255 - (int) percent);
            // Near full opacity (from 250) the second back image replaces the first; below that
            // the first one shows, fading out as the bar fades in.
            if (percent >= 250 && percent < 260) {
                backImageB.setVisibility(View.VISIBLE);
                backImageA.setVisibility(View.GONE);
            } else {
                backImageA.setVisibility(View.VISIBLE);
                backImageB.setVisibility(View.GONE);
            }
        } else {
            // Past the range, or when scrollRange is not positive, the bar is fully opaque and the
            // second back image shows.
            titleBarView.getBackground().mutate().setAlpha(255);
            extraView.getBackground().mutate().setAlpha(255);
            detailTabView.setTabAlpha(255);
            backImageB.setVisibility(View.VISIBLE);
            backImageA.setVisibility(View.GONE);
        }
        scrollY = y;
        // Once the web section's marker is within 60dp of the top of the visible area, the detail
        // tab is selected and the back-to-top button shows; otherwise the item tab is selected.
        if (webPointView.getTop() - y <= DeviceUtil.dpToPx(this, 60.0F)) {//商品详情
            backTopView.setVisibility(View.VISIBLE);
            detailTabView.setSelectedTab(258);
        } else {//tab为商品
            backTopView.setVisibility(View.GONE);
            detailTabView.setSelectedTab(256);
        }
    }

    /**
     * 尝试打开qq会话聊天界面
     *
     * @return 是否可以打开
     */
    private boolean tryOpenQq() {
        // Returns true only when the app is installed and the chat Intent starts; any exception
        // from startActivity returns false so that onClick can use the clipboard instead.
        boolean appInstalled = isAppInstalled(this, "com.tencent.mobileqq");
        if (appInstalled) {
            String customQQ = Utils.getStringPreference(this, "qq_custom_qq", DEFAULT_QQ);
            final String urlStr = "mqqwpa://im/chat?chat_type=wpa&uin=" + (TextUtils.isEmpty(customQQ) ? DEFAULT_QQ : customQQ) + "&version=1";
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr)));
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * A null or empty package name returns false. Otherwise getApplicationInfo throws
     * NameNotFoundException when the package is absent, and that is read as not installed.
     */
    public boolean isAppInstalled(Context context, String uri) {
        if (uri != null && !"".equals(uri)) {
            PackageManager pm = context.getPackageManager();
            boolean installed = false;
            try {
                pm.getApplicationInfo(uri, PackageManager.GET_UNINSTALLED_PACKAGES);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            return installed;
        } else {
            return false;
        }
    }

    /**
     * 更新购物车显示
     */
    private void refreshCartNum() {
        // Refreshes only when a user id above 0 and a token are both present; the new count
        // updates the badge without animation, and errors are ignored.
        if (UserSession.getInstance().getUserId(getApplicationContext()) > 0
                && !TextUtils.isEmpty(UserSession.getInstance().getToken(getApplicationContext()))) {
            ServerApi base = new ServerApi();
            base.refreshCartNum(this, new CartNumListener() {

                @Override
                public void onNumChange(int amount) {
                    updateCartBadge(amount, false);
                }

                @Override
                public void onGetErr() {

                }
            });
        }
    }

    /**
     * 更新界面购物车数量显示
     *
     * @param amount 数量
     */
    private void updateCartBadge(int amount, boolean isAnimation) {
        // Skipped while the activity is finishing, because a reply can arrive after the user
        // leaves.
        if (!isFinishing()) {
            if (amount > 0) {
                cartNumView.setVisibility(View.VISIBLE);
                cartNumView.setText(String.valueOf(amount));
                if (isAnimation) {
                    cartNumView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_cart_add));
                }
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so the cart icon does not
                // shift when the count drops to 0.
                cartNumView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 更新商品显示的价格
     */
    private void updatePrice() {
        // Sets the price labels from the SKUs. One SKU shows its own prices and, if it is in
        // stock, becomes the selection with a count of 1. Several SKUs show min~max ranges, and an
        // empty or null list leaves the labels as they are.
        if (mGoods != null) {
            Logger.logError(logTag, mGoods + "");
            List<Sku> skuList = mGoods.getSkues();
            if (skuList != null && skuList.size() > 0) {
                //只有一个sku时直接显示其价格，多个sku时显示价格范围
                if (skuList.size() == 1) {
                    // Prices are shown as the server sends them, after the currency string and a
                    // space; the original price is struck through.
                    discountPriceView.setText(getString(R.string.common_currency).concat(" ").concat(skuList.get(0).getDiscountPrice()));
                    originalPriceView.setText(getString(R.string.common_currency).concat(" ").concat(skuList.get(0).getOriginalPrice()));
                    originalPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    final Sku sku = skuList.get(0);
                    Logger.logError(logTag, "sku " + sku);
                    if(sku.getInventory() > 0) {
                        mSelectedSku = sku;
                        mSelectedSkuId = sku.getId();
                        mSelectedCount = 1;
                        // propIdArr is converted before getClientPropIdsZ is read, and the result
                        // holds the property ids of this SKU.
                        sku.convertPropIdArr();
                        List<Long> propIdList = sku.getClientPropIdsZ();
                        Logger.logError(logTag, "propIdList" + propIdList);
                        if (propIdList != null && propIdList.size() > 0) {
                            StringBuilder sb = new StringBuilder();
                            if (mGoods.getProperties() != null) {
                                // Collects the display value of each property whose id matches one
                                // of the SKU's ids, each followed by a space. Nothing is written
                                // if none match or every match is empty.
                                for (Property property : mGoods.getProperties()) {
                                    for (Long id : propIdList) {
                                        if (id.longValue() == property.getId() && !TextUtils.isEmpty(property.getShowValue())) {
                                            sb.append(property.getShowValue()).append(" ");
                                        }
                                    }
                                }
                                if (sb.length() > 0) {
                                    selectedSkuView.setText(getString(R.string.goods_selected).concat(sb.toString()).concat(" ").concat("x").concat(String.valueOf(mSelectedCount)));
                                }
                            }
                        }
                    }
                } else {
                    // The first SKU seeds all four limits and the loop widens them. Prices are
                    // parsed as doubles, so an unparsable price string throws
                    // NumberFormatException.
                    double discountMin = Double.valueOf(skuList.get(0).getDiscountPrice());
                    double discountMax = Double.valueOf(skuList.get(0).getDiscountPrice());
                    double originalMin = Double.valueOf(skuList.get(0).getOriginalPrice());
                    double originalMax = Double.valueOf(skuList.get(0).getOriginalPrice());
                    for (Sku sku : skuList) {
                        double price = Double.valueOf(sku.getDiscountPrice());
                        if (price < discountMin) {
                            discountMin = price;
                        }
                        if (price > discountMax) {
                            discountMax = price;
                        }
                        double origin = Double.valueOf(sku.getOriginalPrice());
                        if (origin < originalMin) {
                            originalMin = origin;
                        }
                        if (origin > originalMax) {
                            originalMax = origin;
                        }

                    }
                    // A range shows only when min and max differ. Discount prices "9.9", "12" and
                    // "9.9" give currency + " 9.9~12.0", because String.valueOf of a double keeps
                    // ".0".
                    String strDiscount = getString(R.string.common_currency).concat(" ").concat(String.valueOf(discountMin));
                    if (discountMin != discountMax) {
                        strDiscount = strDiscount.concat("~").concat(String.valueOf(discountMax));
                    }
                    String strOrigin = getString(R.string.common_currency).concat(" ").concat(String.valueOf(originalMin));
                    if (originalMin != originalMax) {
                        strOrigin = strOrigin.concat("~").concat(String.valueOf(originalMax));
                    }
                    discountPriceView.setText(strDiscount);
                    originalPriceView.setText(strOrigin);
                    originalPriceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                }
            }
        }
    }

    /**
     * Records a buy event only when an item and a SKU are both set, using the same quantity that
     * buyNow sends to the order.
     */
    private void trackBuyEvent() {
        if (mGoods != null && mSelectedSku != null) {
            Map<String, Object> properties = new HashMap<>(6);
            properties.put("category_id", mGoods.getCategoryId());
            properties.put("goods_id", mGoods.getGoodsId());
            properties.put("goods_name", mGoods.getName());
            properties.put("goods_quantity", mSelectedCount);
            if (!TextUtils.isEmpty(mSelectedSku.getDiscountPrice())) {
                // An unparsable discount price is recorded as 0. Otherwise goods_price is the unit
                // price times the count: "19.90" with a count of 3 gives 59.70.
                BigDecimal discountPrice = null;
                try {
                    discountPrice = new BigDecimal(mSelectedSku.getDiscountPrice());
                } catch (Exception ex) {
                    discountPrice = new BigDecimal(0);
                }
                properties.put("unit_price", discountPrice);
                BigDecimal goodsPrice = discountPrice.multiply(BigDecimal.valueOf(mSelectedCount));
                properties.put("goods_price", goodsPrice);
            }
            trackEvent("BuyGoodsDetail", properties);
        }
    }

    /**
     * Uses the same fields and price math as trackBuyEvent and adds the result: status 1 with an
     * empty msg when what is 1, otherwise status 0 with the server message.
     */
    private void trackAddToCart(int what, String message) {
        if (mGoods != null && mSelectedSku != null) {
            Map<String, Object> properties = new HashMap<>(6);
            properties.put("category_id", mGoods.getCategoryId());
            properties.put("goods_id", mGoods.getGoodsId());
            properties.put("goods_name", mGoods.getName());
            properties.put("goods_quantity", mSelectedCount);
            if (!TextUtils.isEmpty(mSelectedSku.getDiscountPrice())) {
                BigDecimal discountPrice = null;
                try {
                    discountPrice = new BigDecimal(mSelectedSku.getDiscountPrice());
                } catch (Exception ex) {
                    discountPrice = new BigDecimal(0);
                }
                properties.put("unit_price", discountPrice);
                BigDecimal goodsPrice = discountPrice.multiply(BigDecimal.valueOf(mSelectedCount));
                properties.put("goods_price", goodsPrice);
            }
            if (what == 1) {
                properties.put("status", 1);
                properties.put("msg", "");
            } else {
                properties.put("status", 0);
                properties.put("msg", message);
            }
            trackEvent("AddToCart", properties);
        }
    }
}
