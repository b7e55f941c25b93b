/*
 * Builds and submits an order either from the selected cart lines or from one goods item with a
 * chosen SKU, as picked by the place flag that start writes. onCreate loads saved property hints,
 * wires the views, turns the intent into cartGoods and giftGoods, sums the goods total and calls
 * loadPromotions. Its worker thread fetches promotions and coupons and posts to couponHandler,
 * which runs applyPromotions and refreshPriceView to pick a discount and show the amount to pay.
 * The choice lives in the shared fields discountWay, discountAmount, promotionDiscount and
 * selectedCoupon, which the discount dialog's listener and the coupon picker can change. Pressing
 * the order button builds request lines, appends gifts and posts the order on a worker thread;
 * goodsHandler then opens payment or shows the failure and sends tracking events.
 */
package cc.dorledex.major.ui.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.CartGoodsAdapter;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.PropertyFormatter;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Cart;
import cc.dorledex.major.entity.CartGoods;
import cc.dorledex.major.entity.Coupon;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.GoodsForOrder;
import cc.dorledex.major.entity.GoodsForReq;
import cc.dorledex.major.entity.OrderFields;
import cc.dorledex.major.entity.ParamGoods;
import cc.dorledex.major.entity.Promotion;
import cc.dorledex.major.entity.PromotionGoods;
import cc.dorledex.major.entity.Property;
import cc.dorledex.major.entity.PropertyForReq;
import cc.dorledex.major.entity.RepMsg;
import cc.dorledex.major.entity.SalesPromotion;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.Sku;
import cc.dorledex.major.ui.PayAty;
import cc.dorledex.major.ui.SelectCouponActivity;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.ClearEditTextAutoComplete;
import cc.dorledex.major.view.SelectOrderCouponDialog;
import cc.dorledex.major.view.sweetalert.CommonDlg;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 提交订单页面
 */
public class FillOrderAty extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys. start writes all three, and initData reads the place flag to decide
     * whether the cart list or the single-goods extra is read.
     */
    private static final String ARG_PLACE = "arg_place";
    private static final String ARG_CART_LIST = "arg_cart_list";
    private static final String ARG_GOODS = "arg_goods";
    /**
     * The two place values are compared in initData, placeOrder, saveHints, loadPromotions and
     * applyPromotions; any other value loads no goods and submits nothing.
     */
    public static final int PLACE_CART = 0x0101;//来自购物车的下单
    public static final int PLACE_GOODS = 0x0102;//来自商品详情的下单

    private RecyclerView goodsList;
    private TextView placeOrderButton;
    private TextView discountPriceText;//折扣后金额
    private TextView discountedPriceText;//抵扣金额
    private AppMessage progressMessage;
    private CartGoodsAdapter cartAdapter;
    private CommonAdapter giftAdapter;
    private RecyclerView giftGoodsList;
    /**
     * goodsParam and goods are set only on the detail-page path by loadGoodsIntent. goods stays
     * null on the cart path, and goodsHandler uses that to decide whether to add price fields to
     * its tracking event.
     */
    private GoodsForOrder goodsParam;
    private Goods goods;
    private int place;
    // 促销方式
    private int promotionMode=0;
    /**
     * Created anew each time couponHandler shows the choice; onActivityResult pushes the picked
     * coupon into the latest one.
     */
    private SelectOrderCouponDialog couponDialog;
    private static final int REQUEST_COUPON = 0x1001;
    // 优惠方式：0表示打折优惠，1表示代金券优惠，2表示无优惠，-1表示没有可用的优惠
    private int discountWay = -1;
    /**
     * Coupons from the last successful coupon request, or null when it returned none; sent as JSON
     * to the coupon picker.
     */
    private List<Coupon> coupons;
    /**
     * Order summary of the form name*count joined by '|'. It is built at submit time, extended
     * with gifts by appendGiftGoods and passed on to the payment screen.
     */
    private String goodsName = "";
    /**
     * Ordinary lines being bought. On the detail-page path it holds exactly one entry, built by
     * loadGoodsIntent.
     */
    List<CartGoods> cartGoods = new ArrayList<>();
    private List<CartGoods> giftGoods = new ArrayList<>();
    //此处display名称为赠品，但是其中如果有满赠商品的话，则会放入giftGoods中
    private LinearLayout giftLayout;
    private TextView preferentialText;//优惠信息 例如无优惠方式、打折信息等
    private RelativeLayout discountLayout;
    private ImageView discountArrow;
    private TextView noGiftText;
    private BigDecimal discountAmount ;//优惠减免金额，此时他可以为null表示无优惠
    private BigDecimal promotionDiscount;//促销优惠金额
    /**
     * Sum of price times count over cartGoods, set by calcGoodsTotal; gifts are not counted.
     */
    private BigDecimal goodsTotal ;
    private TextView sumPriceText;//商品总价
    private TextView giftPriceText;//礼品金额
    private List<SalesPromotion> salesPromotions = new ArrayList<>();
    /**
     * True only after a loadPromotions run in which both the promotion step and the coupon step
     * succeeded. Until then a tap on the discount row reloads instead of opening the dialog.
     */
    private boolean promotionLoaded;
    /**
     * Starts as the coupon pickBestCoupon chooses and is replaced by the one returned from
     * SelectCouponActivity; submitOrder sends its id when discountWay is 1.
     */
    private Coupon selectedCoupon=null;
    /**
     * Goods total minus discountAmount, written only by refreshPriceView when the discount is
     * above zero, and read only for tracking.
     */
    private BigDecimal payTotal;
    /**备注*/
    private EditText remarksInput;
    /**
     * Input-type property fields keyed by property name. The linked map keeps display order, so
     * validation reports the first empty field on screen.
     */
    private Map<String, ClearEditTextAutoComplete> inputViews = new LinkedHashMap<>();
    /**
     * Property name mapped to values entered before. It is loaded from and saved to the same
     * preference key and feeds the dropdown suggestions.
     */
    private Map<String, List<String>> propertyValueHints = new HashMap<>();
    private LinearLayout dynContainer;
    /**
     * Joined titles of the triggered promotions, or the coupon source name. It is shown again on
     * the discount row when the user switches back to promotions.
     */
    private String promotionTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_fill_order);
        // Hints must be loaded before initData, because loadGoodsIntent builds the input fields
        // and binds their suggestion adapters from propertyValueHints.
        loadPropertyHints();
        // Views and adapters must exist before initData, since loadCartIntent notifies cartAdapter
        // and giftAdapter and may hide giftLayout.
        initViews();
        initData();
    }

    /**
     * 启动填写订单页面，两个场景，通过购物车数据或者商品详情页
     * @param context
     * @param list 购物车中信息
     * @param goods 商品详情页提交订单参数
     * @param flag 标记是来自购物车还是详情页
     */
    public static void start(Context context, ArrayList<Cart> list, GoodsForOrder goods, int flag, int requestCode) {
        // The context is cast to Activity for startActivityForResult, so it must be an Activity.
        // Both extras are always written, and the flag decides which one initData reads.
        Intent intent = new Intent(context, FillOrderAty.class);
        intent.putExtra(ARG_CART_LIST, list);
        intent.putExtra(ARG_GOODS, goods);
        intent.putExtra(ARG_PLACE, flag);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * Created with the activity on the main thread, so the results that submitOrder's worker posts
     * are handled here on the main thread.
     */
    private Handler goodsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Tracking code for the discount: promotions (discountWay 0) map to 2, a coupon (1)
            // maps to 1, and any other way stays 0.
            int discountWayCode = 0;
            // The progress opened by onClick is closed first, whatever the result.
            progressMessage.cancelProgress();
            switch (msg.what) {
                // -5 is the token-failure status and 1 is what submitOrder sets on success. Other
                // codes come from the server status or the root-category lookup, and their text is
                // toasted.
                case -5:
                    showTokenError();
                    break;
                case 1:
                    // On success msg.obj holds the server Fields. The summary, line count and
                    // discount way are added before it is handed to the payment screen.
                    Fields f = (Fields) msg.obj;
                    OrderFields orderFields = new OrderFields(f);
                    orderFields.setGoodsName(goodsName);
                    orderFields.setGoodsCount(cartGoods.size());
                    orderFields.setDiscountWay(PropertyFormatter.toDiscountWay(discountWay));//统一优惠方式编码
                    // Payment method last stored under this preference key, or empty when none was
                    // saved.
                    String payWay = Utils.getStringPreference(FillOrderAty.this,
                            "buy_goods_select_way", "");
                    PayAty.start(FillOrderAty.this, payWay, "SpeedinGoods", orderFields);
                    break;
                // For a -1808 result, confirming the dialog returns 4097, the result on which the
                // goods page that started this one reloads its goods and stock.
                case -1808://购买商品失败，无库存
                    new CommonDlg(FillOrderAty.this).setTitleText(getString(R.string.fill_no_stock_note)).setConfirmText(getString(R.string.common_know))
                            .setSureClickListener(new CommonDlg.OnSureClickListener() {
                                @Override
                                public void onSure(String str) {
                                    setResult(4097);
                                    finish();
                                }
                            }).show();
                    break;
                default:
                    // Every unmatched code, root-category failures included, shows the text in
                    // msg.obj as a toast.
                    ToastUtil.show(FillOrderAty.this, (String) msg.obj);
                    break;
            }
            // Order-result tracking event: status 1 with the order code on success, otherwise
            // status 0 with the message text.
            Map<String, Object> ext = new HashMap<>();
            String orderCode = "";
            if (msg.what == 1) {
                ext.put("status", 1);
                ext.put("msg", "");
                Fields f = (Fields) msg.obj;
                if(f != null && f.getOrderCode() != null){
                    orderCode = f.getOrderCode();
                    ext.put("order_code", f.getOrderCode());
                }
            } else {
                ext.put("status", 0);
                ext.put("msg", String.valueOf(msg.obj));
            }
            // Any exception raised while building or sending the event is swallowed, so tracking
            // cannot stop the handler.
            try{
                // Price fields are added only on the detail-page path, where goods is set.
                // pay_price falls back to goodsTotal while payTotal is still null, that is, when
                // no discount above zero has been shown.
                if(goods != null){
                    if(discountWay == 0) {
                        discountWayCode = 2;
                        ext.put("discount_price", discountAmount != null ? discountAmount.doubleValue() : 0);
                    } else if(discountWay == 1){
                        discountWayCode = 1;
                        ext.put("discount_price", discountAmount != null ? discountAmount.doubleValue() : 0);
                    }
                    ext.put("discount_way", discountWayCode);
                    ext.put("goods_quantity", cartGoods.size());
                    ext.put("goods_price", goodsTotal);
                    ext.put("pay_price", payTotal != null ? payTotal.doubleValue() : goodsTotal);
                }
                trackEvent("GenerateOrder", ext);
            }catch (Exception e){}
            //购买反馈
            trackOrderResult(msg.what, msg.what == 1 ? "" : (String) msg.obj, orderCode);

            return true;
        }
    });

    private void initViews() {
        progressMessage = new AppMessage();
        TextView actionBarTitle = findViewById(R.id.actionbar_title);
        actionBarTitle.setText(R.string.fill_order_title);
        // The footer holds the totals, gifts, remarks, input properties and the discount row. It
        // is set as the goods list footer below, so it scrolls with the goods.
        View footerView = LayoutInflater.from(this).inflate(R.layout.layout_fill_order_bottom, null);
        goodsList = findViewById(R.id.id_order_goods_list);
        placeOrderButton = findViewById(R.id.id_tv_place_order);
        discountPriceText = findViewById(R.id.id_order_discount_price);
        discountedPriceText = findViewById(R.id.id_tv_discounted_price);
        giftGoodsList = footerView.findViewById(R.id.id_gift_goods_list);
        giftLayout = footerView.findViewById(R.id.id_layout_gift_goods);
        sumPriceText = footerView.findViewById(R.id.id_tv_sum_price);
        giftPriceText = footerView.findViewById(R.id.id_tv_gift_price);
        preferentialText = footerView.findViewById(R.id.id_tv_preferential_info);
        remarksInput = footerView.findViewById(R.id.id_et_input_remarks);
        dynContainer = footerView.findViewById(R.id.id_view_dyn_container);
        discountLayout = footerView.findViewById(R.id.id_rl_select_discount);
        discountArrow =  footerView.findViewById(R.id.id_iV_discount_arrow);
        noGiftText = footerView.findViewById(R.id.id_tv_no_gift);
        footerView.findViewById(R.id.id_rl_select_discount).setOnClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        goodsList.setLayoutManager(layoutManager);
        // Each RecyclerView needs its own LayoutManager, so the gift list gets a second one.
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this);
        layoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
        giftGoodsList.setLayoutManager(layoutManager2);
        initGiftAdapter();
        placeOrderButton.setOnClickListener(this);
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);

        // The adapter shares the cartGoods list itself, so lines added later by initData appear
        // after notifyDataSetChanged.
        cartAdapter = new CartGoodsAdapter(this, cartGoods);
        cartAdapter.setFooterView(footerView);
        goodsList.setAdapter(cartAdapter);
    }

    private void initData() {
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing. That matches neither place value, so cartGoods
        // stays empty.
        place = intent.getIntExtra(ARG_PLACE, 0);
        if(PLACE_CART == place) {
            loadCartIntent(intent);
        } else if(PLACE_GOODS == place) {
            loadGoodsIntent(intent);
        }
        // The total is summed before loadPromotions. arg1 1 tells couponHandler to apply the best
        // discount without opening the choice dialog.
        calcGoodsTotal();
        loadPromotions(cartGoods, 1);
    }

    private void loadCartIntent(Intent intent) {
        List<Cart> cartList = (List<Cart>) intent.getSerializableExtra(ARG_CART_LIST);
        Logger.logError(logTag, "cartList:" + cartList);
        if (cartList != null && cartList.size() > 0) {
            for (Cart cart : cartList) {
                if (cart.getGoods() != null && cart.getGoods().size() > 0) {
                    for(CartGoods goods: cart.getGoods()) {
                        // Only selected lines count. A non-present line is bought as normal; a
                        // present is kept as a gift only when its cart group's promotion is
                        // triggered, and is dropped otherwise.
                        if(goods.isSelected()){
                            if(!goods.isPresent()) {//普通商品
                                cartGoods.add(goods);
                            }else if(cart.isTriggered()) {// 满赠商品
                                giftGoods.add(goods);
                            }
                        }
                    }
                }
                // 如果结算的商品中有促销活动，则将涉及的促销活动添加到促销活动列表中
                if(cart.isTriggered()) {
                    // Rebuilds a triggered SalesPromotion from the cart group, so the cart path
                    // needs no promotion request. Modes 1 and 2 carry the group's cut amount as
                    // the promotion's discount price, which applyPromotions sums.
                    SalesPromotion s = new SalesPromotion();
                    s.setTitle(cart.getPromotionTitle());
                    s.setSalesPromotionId(cart.getPromotionId());
                    s.setMode(cart.getPromotionMode());
                    s.setTriggered(true);
                    if(cart.getPromotionMode() == 1 || cart.getPromotionMode() == 2) {//手动减免或者打折
                        Promotion p = new Promotion();
                        p.setDiscountPrice(cart.getPromotionCut());
                        s.setPromotion(p);
                    }
                    salesPromotions.add(s);
                }
            }
            cartAdapter.notifyDataSetChanged();
            // Buy-goods tracking is sent only when the cart list had entries.
            trackBuyGoods();
        }
        // With no gifts the gift section is hidden. On the detail path this method is not run, and
        // applyPromotions and the discount listener set the section's visibility instead.
        if(giftGoods.size() > 0) {
            giftAdapter.notifyDataSetChanged();
        }else {
            giftLayout.setVisibility(View.GONE);//隐藏赠品Layout
        }
    }

    private void loadGoodsIntent(Intent intent) {
        goodsParam = (GoodsForOrder) intent.getSerializableExtra(ARG_GOODS);
        Logger.logError(logTag, "goodsParam:" + goodsParam);
        // A missing extra or goods leaves cartGoods empty, so the total is zero.
        if (goodsParam != null && goodsParam.getGoods() != null) {
            goods = goodsParam.getGoods();
            CartGoods cartGood = new CartGoods();
            cartGood.setGoodsId(goods.getGoodsId());
            cartGood.setName(goods.getName());
            cartGood.setCount(goodsParam.getSelectedCount());
            // The SKU supplies the price and the SKU id. Without a SKU the line has no price, and
            // calcGoodsTotal leaves it out of the total.
            Sku sku = goodsParam.getSelectedSku();
            if(sku != null) {
                cartGood.setPrice(sku.getDiscountPrice());
                cartGood.setSkuId(sku.getId());
                // Only the goods properties whose ids appear in the SKU's property ids are kept on
                // the line; for example, SKU ids [3, 7] keep properties 3 and 7 and drop the rest.
                // Properties stay unset when the goods has none.
                List<Long> propIds = PropertyFormatter.parsePropIds(sku.getPropIds());
                List<Property> properties = new ArrayList<>();
                List<Property> origin = goods.getProperties();
                if (origin != null) {
                    for (Property p : origin) {
                        if (propIds.contains(p.getId())) {
                            properties.add(p);
                        }
                    }
                    cartGood.setProperties(properties);
                }
            }
            cartGood.setCategoryId(goods.getCategoryId());
            cartGood.setPresent(false);
            cartGood.setSelected(true);
            cartGood.setImageUrl(goods.getImageUrl());
            cartGoods.add(cartGood);
            Logger.logError(logTag, "mGoodsList:" + cartGoods);
            // Input fields come from every property of the goods, not just the SKU-filtered ones;
            // only INPUT-type properties get a field.
            showInputProperties(goods.getProperties());
        }
    }

    private void initGiftAdapter() {
        // Binds each gift as its name and "x" plus the count, for example x2, and opens its detail
        // page on tap. The adapter shares giftGoods, so the clear and refill in applyPromotions
        // appear after notifyDataSetChanged.
        giftAdapter = new CommonAdapter(this, R.layout.item_gift_goods, giftGoods) {
            @Override
            protected void convert(ViewHolder holder, Object o, int position) {
                CartGoods goods = (CartGoods) o;
                bindGiftItem(holder, goods, position);
            }

            protected void bindGiftItem(ViewHolder holder, final CartGoods goods, int position) {
                holder.setText(R.id.id_tv_gift_name, goods.getName());
                holder.setText(R.id.id_tv_gift_num, "x".concat(String.valueOf(goods.getCount())));
                holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoodsDetailAty.startWithGoodsId(FillOrderAty.this, goods.getGoodsId());
                    }
                });
            }
        };
        giftGoodsList.setAdapter(giftAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logError("---------->", "用户选择的卡券");
        // Only result code 1 from the coupon picker counts. Its RESULT extra is coupon JSON,
        // parsed into selectedCoupon and shown in the open dialog; the dialog's listener, not this
        // method, later applies the coupon to the price.
        if (requestCode == REQUEST_COUPON && resultCode == 1) {
            String result = data.getStringExtra("RESULT");
            Logger.logError("---------->", "用户选择的卡券：" + result);
            selectedCoupon = JsonUtils.fromJsonSafe(result, Coupon.class);
            couponDialog.updateCouponInfo(selectedCoupon);
        }
    }

    private void calcGoodsTotal() {
        // Starts at zero, so an empty list gives a total of 0.
        goodsTotal = new BigDecimal(0);
        for(CartGoods goods : cartGoods) {
            // Each price string is multiplied by the count; for example "12.50" x 2 adds 25.00. A
            // price that is null or not a number throws, and that line is left out of the total.
            try {
                goodsTotal = goodsTotal.add(
                        new BigDecimal(goods.getPrice()).multiply(BigDecimal.valueOf(goods.getCount())));
            } catch (Exception e) {
            }
        }
    }

    /**
     * 刷新价格显示
     */
    private void refreshPriceView() {
        // The pay amount shows goodsTotal minus discountAmount when the discount is above zero,
        // and goodsTotal itself otherwise.
        if(cartGoods != null) {
            if(goodsTotal != null) {
                sumPriceText.setText(getString(R.string.common_currency).concat(" ").concat(goodsTotal.toString()));
            } else {
                sumPriceText.setText("");
            }
            // compareTo returning 1 means strictly above zero, so a zero or null discount takes
            // the no-discount branch.
            if(discountAmount != null && (discountAmount.compareTo(BigDecimal.ZERO) == 1)) {
                //礼品金额
                giftPriceText.setText("-".concat(getString(R.string.common_currency).concat(" "))
                        .concat(discountAmount.toString()));
                discountedPriceText.setText(getString(R.string.fill_discounted)
                        .concat(getString(R.string.common_currency)).concat(" ").concat(discountAmount.toString())) ;
                //应付金额
                if (goodsTotal!=null) {
                    // Example: a total of 100.00 with a discount of 30 gives 70.00, while a
                    // discount of 120 makes the difference negative and the else branch below
                    // shows 0.
                    payTotal = goodsTotal.subtract(discountAmount);
                    if(payTotal.compareTo(BigDecimal.ZERO) == 1) {
                        discountPriceText.setText(getString(R.string.common_currency)
                                .concat(" ").concat(payTotal.toString()));
                    } else {
                        // A discount that covers the whole total leaves nothing to pay.
                        discountPriceText.setText(getString(R.string.common_currency).concat(" 0"));
                    }
                }
            } else {// 不减免
                // With no discount, ways 0 and 1 leave the gift-amount text blank, while ways 2
                // and -1 show the "not used" text.
                if(discountWay == 0 || discountWay == 1) {
                    // 不显示优惠说明
                    giftPriceText.setText("");
                } else {
                    // 表示未使用优惠
                    giftPriceText.setText(getString(R.string.fill_no_use_discount));
                }

                discountedPriceText.setText("") ;
                //应付金额
                if(goodsTotal != null) {
                    discountPriceText.setText(
                            getString(R.string.common_currency).concat(" ").concat(goodsTotal.toString()));
                } else {
                    discountPriceText.setText("");
                }
            }
        }
    }

    /**
     * Only properties whose type is INPUT, in any letter case, get a text field; null entries and
     * empty types are skipped.
     */
    private void showInputProperties(List<Property> properties) {
        if(properties != null && properties.size() > 0) {
            for (Property property : properties) {
                if(property != null && !TextUtils.isEmpty(property.getPropertyType()) &&
                        "INPUT".equalsIgnoreCase(property.getPropertyType())) {
                    addInputProperty(property);
                }
            }
        }
    }

    private void addInputProperty(Property property) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View inputView = inflater.inflate(R.layout.layout_input_property, null);
        TextView nameText = inputView.findViewById(R.id.id_tv_label_property);
        ClearEditTextAutoComplete valueInput = inputView.findViewById(R.id.id_et_input_property);
        nameText.setText(property.getPropertyName());
        // The property's show value becomes the hint and its name becomes the tag and map key. A
        // second property with the same name replaces the first in inputViews, while both fields
        // stay on screen.
        valueInput.setHint(property.getShowValue());
        valueInput.setTag(property.getPropertyName());
        bindHintAdapter(valueInput, property);
        dynContainer.addView(inputView);
        inputViews.put(property.getPropertyName(), valueInput);
    }

    private void bindHintAdapter(final ClearEditTextAutoComplete input, Property property) {
        Logger.logError(logTag, "property:" + property);
        if(input == null || property == null) {
            return;
        }
        Logger.logError(logTag, "contains:" + propertyValueHints.containsKey(property.getPropertyName()) + "valueList:" +
                propertyValueHints.get(property.getPropertyName()));
        // Suggestions are bound only when saved values exist for this property name. A threshold
        // of 0 lets the list open without typing, and the focus listener ignores hasFocus, so any
        // focus change opens the dropdown if it is closed.
        if(propertyValueHints.containsKey(property.getPropertyName()) &&
                propertyValueHints.get(property.getPropertyName()) != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line,
                    propertyValueHints.get(property.getPropertyName()));
            Logger.logError(logTag, "propertyName:" + property.getPropertyName() + ",hintList:" +
                    propertyValueHints.get(property.getPropertyName()));
            input.setAdapter(adapter);
            input.setThreshold(0);
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!input.isPopupShowing()) {
                        input.showDropDown();
                    }
                }
            });
        }
    }

    private void loadPropertyHints() {
        // Saved hints are one JSON object under this preference key, written by saveHints; an
        // empty or missing value leaves the map empty.
        String valueListJson = Utils.getStringPreference(this, "key_user_property_list", "");
        if(!TextUtils.isEmpty(valueListJson)) {
            // The parsed map's values are copied in as they are, so they become the per-name lists
            // that saveHints later adds to.
            Map hintList = JsonUtils.jsonToGenericMap(valueListJson);
            Logger.logError(logTag, "hintList:" + hintList);
            if(hintList.size() > 0) {
                propertyValueHints.putAll(hintList);
            }
            Logger.logError(logTag, "hintMap" + propertyValueHints);
        }
    }

    private void placeOrder() {
        // Only the two place values submit. The progress opened by onClick is closed by
        // goodsHandler, or here on a validation failure.
        if(place == PLACE_CART) {
            submitCartGoods();
        } else if(place == PLACE_GOODS) {
            submitSingleGoods();
        }
    }

    private void submitSingleGoods() {
        Logger.logError(logTag, "mGoods:" + goods);
        List<GoodsForReq> goodsList = new ArrayList<>();
        GoodsForReq g = new GoodsForReq();
        // Input properties are checked first. A null result means a field was empty and a toast
        // was already shown, so the progress is closed and nothing is sent.
        if (inputViews.size() > 0) {
            List<PropertyForReq> properties = collectPropertyValues();
            if(properties == null) {
                progressMessage.cancelProgress();
                return;
            }
            g.setProperties(properties);
            // Entered values are saved as hints before the request is sent, whatever its outcome.
            saveHints(properties);
        }
        g.setGoodsId(goods.getGoodsId());
        g.setCount(goodsParam.getSelectedCount());
        g.setCategoryId(goods.getCategoryId());
        if(goodsParam.getSelectedSku() != null) {
            goodsParam.getSelectedSku().convertPropIdArr();//获取属性id的集合
            Logger.logError(logTag, "clientPropIdz:" + goodsParam.getSelectedSku().getClientPropIdsZ());
            g.setPropertyIds(goodsParam.getSelectedSku().getClientPropIdsZ());
        }
        goodsList.add(g);
        // The summary is name*count, for example Tea*2.
        goodsName = goods.getName() + "*" + goodsParam.getSelectedCount();
        submitOrder(goodsList);
    }

    private void submitCartGoods() {
        List<GoodsForReq> goodsList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (CartGoods goods : cartGoods) {
            // Present lines are skipped here because appendGiftGoods adds gifts separately.
            if(goods.isPresent()) {
                continue;
            }
            GoodsForReq g = new GoodsForReq();
            g.setGoodsId(goods.getGoodsId());
            g.setCount(goods.getCount());
            g.setCategoryId(goods.getCategoryId());
            // Only single-select properties, matched on either type field in any letter case,
            // become request ids.
            ArrayList<Long> propIds = new ArrayList<>();
            for(Property p : goods.getProperties()) {
                if("SINGLE_SELECT".equalsIgnoreCase(p.getType())
                        || "SINGLE_SELECT".equalsIgnoreCase(p.getPropertyType())) {//添加单选属性ID
                    propIds.add(p.getId());
                }
            }
            g.setPropertyIds(propIds);
            goodsList.add(g);
            // Summary example: lines A x2 and B x1 build "A*2|B*1|", and the trailing '|' is cut
            // below. A line without a name adds nothing, and with no named line the earlier
            // goodsName is kept.
            if (goods.getName() != null) {
                sb.append(goods.getName()).append("*").append(goods.getCount()).append("|");
            }
        }
        if (sb.length() > 0) {
            goodsName = sb.substring(0, sb.length() - 1);
        }
        submitOrder(goodsList);
    }

    private void submitOrder(final List<GoodsForReq> goodsList) {
        // Gifts are appended to the same request list before the worker starts.
        appendGiftGoods(goodsList);

        final String remark = !TextUtils.isEmpty(remarksInput.getText().toString())? remarksInput.getText().toString():"";

        // Network calls run on a worker thread, and each outcome of the two calls is posted back
        // through goodsHandler.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = goodsHandler.obtainMessage();
                ServerApi api = new ServerApi();
                // A root category id is looked up first. A state other than 1 skips the order and
                // posts that state and its text to goodsHandler.
                RepMsg repMsg = api.resolveRootCategory(getApplicationContext(), "SpeedinGoods");
                Logger.logError(logTag, "rootCategory:" + repMsg);
                if(repMsg.getState() == 1) {
                    long rootCategoryId = repMsg.getLongA();
                    Map<String, Object> args = new HashMap<>();
                    args.put("userId", UserSession.getInstance().getUserId(FillOrderAty.this));
                    args.put("token", UserSession.getInstance().getToken(FillOrderAty.this));
                    args.put("avaiablePoint", 0);
                    // Way 0 adds the promotion flag and way 1 the coupon id; ways 2 and -1 send
                    // neither, so no discount is asked for.
                    if(discountWay == 0) {
                        args.put("salesPromotion", true);
                    } else if(discountWay == 1) {
                        args.put("couponId", selectedCoupon.getId());
                    }
                    args.put("rootCategoryId", rootCategoryId);
                    args.put("remark", remark);
                    args.put("goods", goodsList);
                    ServiceData serviceData = new ServerApi().requestService(getApplicationContext(), ServicePath.UrlTypeEnum.PlaceOrder, args);
                    if (serviceData != null) {
                        if (serviceData.getStatus() == 1) {
                            msg.what = 1;
                            msg.obj = serviceData.getFields();
                        } else {
                            // A server status other than 1 becomes msg.what, so codes such as -5
                            // and -1808 reach their own cases in goodsHandler.
                            msg.what = serviceData.getStatus();
                            msg.obj = serviceData.getMsg();
                        }
                    } else {
                        // 4097 marks "no response from server"; it falls into the handler's
                        // default branch, which shows the bad-network text.
                        msg.what = 4097;
                        msg.obj = getString(R.string.common_bad_net);
                    }
                    goodsHandler.sendMessage(msg);
                } else {
                    msg.what = repMsg.getState();
                    msg.obj = repMsg.getStrA();
                    goodsHandler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_back_btn://返回按钮
                finish();
                break;
            case R.id.id_tv_place_order://提交订单
                progressMessage.showProgress(this, getString(R.string.common_loading));
                placeOrder();
                break;
            // If the last load succeeded, the dialog opens at once with arg1 3, which skips
            // recomputing; otherwise a reload with arg1 2 recomputes and then opens it.
            case R.id.id_rl_select_discount:
                if(promotionLoaded) {
                    Message msg = couponHandler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = 3;
                    couponHandler.sendMessage(msg);
                }else {
                    loadPromotions(cartGoods, 2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 存储联想到的值
     * @param properties
     */
    private void saveHints(List<PropertyForReq> properties) {
        // Hints are kept only on the detail-page path, the only path that builds input fields.
        if(place != PLACE_GOODS) {
            return;
        }
        if (properties != null && properties.size() > 0) {
            for (PropertyForReq propertyForReq : properties) {
                // Each entered value is added to its property's list unless already there, and a
                // missing or null list is replaced with a new one. Example: saved {Size: [S]} plus
                // the entry Size=M gives {Size: [S, M]}.
                if(propertyValueHints.containsKey(propertyForReq.getPropertyName())) {
                    List<String> valueList = propertyValueHints.get(propertyForReq.getPropertyName());
                    if(valueList != null) {
                        if(!valueList.contains(propertyForReq.getPropertyValue())) {
                            valueList.add(propertyForReq.getPropertyValue());
                        }
                    } else {
                        valueList = new ArrayList<>();
                        valueList.add(propertyForReq.getPropertyValue());
                        propertyValueHints.put(propertyForReq.getPropertyName(), valueList);
                    }
                } else {
                    List<String> valueList = new ArrayList<>();
                    valueList.add(propertyForReq.getPropertyValue());
                    propertyValueHints.put(propertyForReq.getPropertyName(), valueList);
                }
            }
            // The whole map is written back as JSON under the key that loadPropertyHints reads.
            String content = JsonUtils.toJsonWithoutIdFields(propertyValueHints);
            Utils.setStringPreference(FillOrderAty.this, "key_user_property_list", content);
        }
    }

    // 收集输入的属性值
    public List<PropertyForReq> collectPropertyValues() {
        // Returns an empty list when there are no input fields. It returns null as soon as one
        // field is empty, after a toast naming that property, and callers treat null as a stop.
        List<PropertyForReq> properties = new ArrayList<>();
        if(inputViews.size() > 0) {
            for (String key : inputViews.keySet()) {
                EditText input = inputViews.get(key);
                if(input != null) {
                    String value = input.getText().toString();
                    if(TextUtils.isEmpty(value)) {
                        ToastUtil.show(this, getString(R.string.fill_pls_input).concat(key));
                        return null;
                    }
                    PropertyForReq p = new PropertyForReq();
                    p.setPropertyName(key);
                    p.setPropertyValue(value);
                    properties.add(p);
                }
            }
        }
        return properties;
    }

    /**
     * Receives loadPromotions' result on the main thread. what 1 means both loads succeeded and 2
     * means either failed, while arg1 carries the caller's mode.
     */
    private Handler couponHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressMessage.cancelProgress();
            switch (msg.what) {
                case 1:
                    // 如果不是用户手动点击了优惠方式，则不需要显示优惠选择框,
                    // 立即按照折扣方式显示折扣后的金额，
                    // 如果是用户手动点击，显示折扣选择框并且不更新显示折扣后的金额
                    if(msg.arg1 != 3) {
                        applyPromotions();
                        refreshPriceView();//修改折扣之后需要刷新金额
                    }

                    // The dialog opens only on a user tap (arg1 2 or 3) and only if a coupon is
                    // picked or a promotion exists; the initial load (arg1 1) never shows it.
                    if((msg.arg1 == 2 || msg.arg1 == 3) &&
                            (selectedCoupon != null || salesPromotions.size() > 0)) {//如果存在促销折扣或者卡券折扣
                        couponDialog = new SelectOrderCouponDialog(FillOrderAty.this, selectedCoupon,
                                salesPromotions, discountWay, couponListener);
                        couponDialog.show();//显示选择弹窗
                    }
                    break;
                // On failure nothing is shown beyond the closed progress. promotionLoaded stays
                // false, so the next tap on the discount row retries with arg1 2.
                case 2://加载失败
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Applies the user's choice. 0 uses the summed promotion discount and shows gifts if there are
     * any, 1 uses the selected coupon's fee and hides gifts, and 2 sets the discount to zero; then
     * the prices are redrawn.
     */
    private SelectOrderCouponDialog.onBtnClickListener couponListener = new SelectOrderCouponDialog.onBtnClickListener() {
        @Override
        public void onSure(int policy) {//0表示使用促销，1表示使用代金券，2表示不使用任何优惠方式
            Logger.logError(logTag, "policy:" + policy);
            discountWay = policy;
            if(discountWay == 0) {
                discountAmount = promotionDiscount;
                preferentialText.setText(promotionTitle);
                if(giftGoods.size() > 0) {
                    giftLayout.setVisibility(View.VISIBLE);
                } else {
                    giftLayout.setVisibility(View.GONE);
                }
            }else if(discountWay == 1) {
                if(selectedCoupon != null) {
                    preferentialText.setText(selectedCoupon.getTitle());
                    if(selectedCoupon.getProps() != null) {
                        discountAmount = BigDecimal.valueOf(selectedCoupon.getProps().getFee());
                    }
                }
                giftLayout.setVisibility(View.GONE);
            }else if(discountWay == 2) {
                discountAmount = new BigDecimal(0);
                preferentialText.setText("");
                discountedPriceText.setText("");
                discountArrow.setVisibility(View.VISIBLE);
                noGiftText.setVisibility(View.GONE);
                discountLayout.setClickable(true);
                giftLayout.setVisibility(View.GONE);
            }
            refreshPriceView();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void selectCoupon() {
            // Opens the coupon picker with the current coupon id, if any, and the loaded coupon
            // list as JSON. The choice comes back in onActivityResult under REQUEST_COUPON.
            Intent intent = new Intent();
            intent.setClass(FillOrderAty.this, SelectCouponActivity.class);
            if(selectedCoupon != null) {
                intent.putExtra("selectCoupon", selectedCoupon.getId());
            }
            intent.putExtra("couponListJson", JsonUtils.toJson(coupons));
            startActivityForResult(intent, REQUEST_COUPON);
        }
    };

    /**
     * 加载促销活动或者优惠券信息，用于选择折扣方式
     */
    public void loadPromotions(final List<CartGoods> items, final int arg1) {
        // The progress is closed by couponHandler when the worker posts its result.
        progressMessage.showProgress(FillOrderAty.this, "正在加载..");
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                boolean promotionResult = false;//促销活动加载结果
                boolean couponResult = false;//优惠券加载结果
                List<ParamGoods> paramGoodsList = new ArrayList<>();
                // Each line is sent as selected, with its price, SKU and its property ids sorted
                // ascending; for example, properties 9 and 4 are sent as [4, 9].
                for (CartGoods item : items) {
                    ParamGoods goods = new ParamGoods();
                    goods.setCount(item.getCount());
                    goods.setGoodsId(item.getGoodsId());
                    goods.setSelected(true);
                    goods.setPrice(item.getPrice());
                    goods.setSkuId(item.getSkuId());
                    List<Property> properties = item.getProperties();
                    if (item.getProperties() != null && item.getProperties().size() > 0) {
                        List<Long> propIds = new ArrayList<>();
                        for (Property property : properties) {
                            propIds.add(property.getId());
                        }
                        Collections.sort(propIds);
                        goods.setGoodsPropIds(propIds);
                    }
                    paramGoodsList.add(goods);
                }
                Map<String, Object> params = new HashMap<>();
                params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
                params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
                params.put("goods", paramGoodsList);
                // Only the detail-page path asks the server for promotions. The cart path already
                // built its triggered promotions in loadCartIntent and counts this step as done.
                if(PLACE_GOODS == place) {//商品详情页面下订单则需要获取赠品信息
                    ServerApi api = new ServerApi();
                    ServiceData salesPromotionsInfo = api.requestServiceWithPromotionAdapter(getApplicationContext(),
                            ServicePath.UrlTypeEnum.SelectSalesPromotion, params);
                    Logger.logError(logTag, "salesPromotions:" + salesPromotionsInfo);
                    // A null response leaves promotionResult false. On status 1 the list is
                    // replaced by the triggered promotions only, but an empty or missing list
                    // keeps the earlier entries.
                    if (salesPromotionsInfo != null) {
                        if (salesPromotionsInfo.getStatus() == 1) {
                            Fields fields = salesPromotionsInfo.getFields();
                            if (fields != null && fields.getSalesPromotions() != null &&
                                    fields.getSalesPromotions().size() > 0) {
                                List<SalesPromotion> promotions = salesPromotionsInfo.getFields().getSalesPromotions();
                                Logger.logError(logTag,"salesPromotions:"+promotions);
                                salesPromotions.clear();
                                for(SalesPromotion p: promotions) {
                                    if(p.isTriggered()) {
                                        salesPromotions.add(p);
                                    }
                                }
                            }
                            promotionResult = true;
                        } else {
                            promotionResult = false;
                        }
                    }
                }else{
                    promotionResult = true;
                }
                ServerApi api = new ServerApi();
                // 获取可用优惠卷
                ServiceData serviceData = api.requestService(getApplicationContext(),
                        ServicePath.UrlTypeEnum.couponsCashSelect, params);
                // Coupons are requested on both paths. Status 1 stores the list and picks the best
                // coupon, or clears both when none come back; a null response or another status
                // leaves couponResult false and the coupon fields unchanged.
                if (serviceData != null) {
                    if(serviceData.getStatus() == 1) {
                        Fields fields = serviceData.getFields();
                        if (fields != null && fields.getCoupons() != null && fields.getCoupons().size() > 0) {
                            coupons = serviceData.getFields().getCoupons();
                            selectedCoupon = pickBestCoupon(coupons);
                        }else
                        {
                            coupons = null;
                            selectedCoupon = null;
                        }
                        couponResult = true;
                    }else
                        couponResult = false;
                }

                promotionLoaded = promotionResult && couponResult;//需要都加载成功时才算加载成功，方便优惠方式的切换
                Message msg = couponHandler.obtainMessage();
                msg.what = promotionLoaded? 1 : 2;
                msg.arg1 = arg1;
                couponHandler.sendMessage(msg);
            }
        });
    }

    private void applyPromotions() {
        Logger.logError(logTag, "promotionList:" + salesPromotions + ",selectedCoupon:" + selectedCoupon);
        List<String> titles = new ArrayList<>();
        // Recomputed from zero on each call, so repeated loads don't add up.
        promotionDiscount = new BigDecimal(0);
        Logger.logError(logTag, "promotionList:" + salesPromotions);
        if(salesPromotions.size() > 0) {
            // Gifts are rebuilt from server promotions only on the detail-page path, from the
            // gifts of every promotion. On the cart path, giftGoods keeps the presents taken from
            // the cart in loadCartIntent.
            if (PLACE_GOODS == place) {
                giftGoods.clear();
            }
            for (SalesPromotion s : salesPromotions) {
                Promotion promotion = s.getPromotion();
                // promotionMode ends up holding the mode of the last promotion in the list.
                promotionMode = s.getMode();
                if (PLACE_GOODS == place) {//商品详情页需要显示赠品
                    if (s.getMode() == 3) {// 添赠
                        List<PromotionGoods> goodsList = promotion.getGoodsList();
                        if (goodsList != null && goodsList.size() > 0) {
                            for (PromotionGoods g : goodsList) {
                                if (g.isSelected()) {//将选择的赠品放到赠品列表中进行提交
                                    CartGoods goods = new CartGoods();
                                    goods.setGoodsId(g.getGoodsId());
                                    goods.setCategoryId(g.getCategoryId());
                                    goods.setProperties(g.getProps());//将赠品属性放到购物车实体中
                                    goods.setCount(g.getCount());
                                    goods.setName(g.getName());
                                    giftGoods.add(goods);//将赠品添加到赠品列表中
                                }
                            }
                        }
                    }
                    if (giftGoods.size() > 0) {
                        giftLayout.setVisibility(View.VISIBLE);
                        giftAdapter.notifyDataSetChanged();
                    } else {
                        giftLayout.setVisibility(View.GONE);
                    }
                }
                // Only triggered promotions give titles and discounts. Modes 1 and 2 add their
                // discount price, and an unparsable amount adds 0; for example, cuts "5" and "3.5"
                // give a promotion discount of 8.5.
                if (s.isTriggered()) {//促销活动满足条件
                    if(!titles.contains(s.getTitle())) {
                        // 去掉名称相同的促销活动
                        titles.add(s.getTitle());
                    }
                    if(s.getMode() == 1 || s.getMode() == 2) {//立减或者打折
                        Promotion promotion1 = s.getPromotion();
                        if(promotion1!=null && !TextUtils.isEmpty(promotion1.getDiscountPrice())) {
                            BigDecimal cut;
                            try {
                                cut = new BigDecimal(promotion1.getDiscountPrice());
                            } catch (Exception e) {
                                cut = BigDecimal.valueOf(0);
                            }
                            promotionDiscount = promotionDiscount.add(cut);
                        }
                    }
                }
            }
        }
        // Promotions take priority over a coupon: any title sets way 0, otherwise a picked coupon
        // sets way 1, and otherwise way -1 disables the discount row.
        if(titles.size() > 0){//促销方式适用
            discountWay = 0;
            // Titles are numbered in order; titles X and Y give the event label plus "1:X;", then
            // the event label plus "2:Y", with the final ';' cut off.
            StringBuilder sb = new StringBuilder();
            int index = 1;
            for (String title : titles) {
                sb.append(getString(R.string.fill_event))
                        .append(String.valueOf(index))
                        .append(":").append(title)
                        .append(";");
                index++;
            }
            promotionTitle = sb.substring(0, sb.length() - 1);
            preferentialText.setText(promotionTitle);
            discountArrow.setVisibility(View.VISIBLE);
            noGiftText.setVisibility(View.GONE);
            discountAmount = promotionDiscount;
        }
        else if(selectedCoupon != null){//卡券方式适用
            promotionTitle = (selectedCoupon.getSourceName() != null)?
                    selectedCoupon.getSourceName():"";
            discountWay = 1;
            preferentialText.setText(getString(R.string.fill_coupon).concat(":").concat(promotionTitle));
            // A coupon fee that fails to convert falls back to 0. The amount texts set here are
            // redrawn later by refreshPriceView.
            if(selectedCoupon.getProps() != null) {
                try {
                    discountAmount = BigDecimal.valueOf(selectedCoupon.getProps().getFee());
                } catch (Exception e) {
                    discountAmount = new BigDecimal(0);
                }
                giftPriceText.setText("-".concat(getString(R.string.common_currency))
                        .concat(discountAmount.toString()));
                discountedPriceText.setText(getString(R.string.fill_discounted)
                        .concat(getString(R.string.common_currency))
                        .concat(discountAmount.toString()));
            }
            discountArrow.setVisibility(View.VISIBLE);
            noGiftText.setVisibility(View.GONE);
        }else{//无优惠方式
            // No discount applies: the amount is set to 0 and the discount row can no longer be
            // tapped.
            discountWay = -1;
            discountAmount = new BigDecimal(0);
            discountLayout.setClickable(false);
            discountArrow.setVisibility(View.GONE);
            giftPriceText.setVisibility(View.GONE);
            noGiftText.setVisibility(View.VISIBLE);
        }
    }

    private void appendGiftGoods(List<GoodsForReq> goodsList) {
        StringBuffer giftNames = new StringBuffer();
        // Gifts go into the order only while a promotion or a coupon is in use; with way 2 or -1
        // they are left out.
        if((discountWay == 0 || discountWay == 1) &&
                giftGoods.size() > 0) {
            for (CartGoods goods : giftGoods) {
                GoodsForReq g = new GoodsForReq();
                g.setCategoryId(goods.getCategoryId());
                g.setGoodsId(goods.getGoodsId());
                g.setCount(goods.getCount());
                List<Property> properties = goods.getProperties();
                // Single-select property ids above 0 are added once each, whichever type field
                // marks them; a gift with null properties is sent without ids.
                if (properties !=null ) {
                    List<Long> propertyIds = new ArrayList<>();
                    for (Property property : properties) {
                        if ("SINGLE_SELECT".equalsIgnoreCase(property.getType()) && property.getId()>0) {
                            if (!propertyIds.contains(property.getId()))
                                propertyIds.add(property.getId());
                        }
                        else if("SINGLE_SELECT".equalsIgnoreCase(property.getPropertyType()) && property.getId()>0){
                            if (!propertyIds.contains(property.getId()))
                                propertyIds.add(property.getId());
                        }
                    }
                    g.setPropertyIds(propertyIds);
                }
                // Example: goodsName Tea*2 with gifts Cup*1 and Pen*2 becomes Tea*2|Cup*1|Pen*2
                // once the trailing '|' of the gift names is cut.
                giftNames.append(goods.getName()).append("*").append(goods.getCount()).append("|");
                goodsList.add(g);
            }
            Logger.logError(logTag, "gift goods List : " + giftGoods);
            if(giftNames.length() > 0) {
                goodsName = goodsName + "|".concat(giftNames.subSequence(0, giftNames.length() - 1).toString());
            }
        }
    }

    // 从列表选出最优的优惠券
    public Coupon pickBestCoupon(List<Coupon> coupons) {
        // The first pass finds the highest fee and the second keeps every coupon at that fee. A
        // coupon without its fee details is passed over.
        if(coupons == null || coupons.size() <= 0) {
            return null;
        }
        List<Coupon> queue = new ArrayList<>();
        Coupon target = null;
        // maxFee starts at 0, so coupons with a fee of 0 still qualify when no fee is higher.
        double maxFee = 0d;
        for(Coupon coupon : coupons) {
            if (coupon.getProps() != null && coupon.getProps().getFee() > maxFee) {
                maxFee = coupon.getProps().getFee();
            }
        }
        // 先找出集合中金额最大的卡券列表
        for(Coupon coupon : coupons) {
            if (coupon.getProps() != null && coupon.getProps().getFee() >= maxFee) {
                queue.add(coupon);
            }
        }
        // 最早到期
        if(queue.size() > 0) {
            // Among the highest-fee coupons the one expiring first wins. A coupon that does not
            // expire sooner leaves target unchanged, so a tie keeps the earlier one. Example: fees
            // 5, 10 and 10, with expiry times 300 and 200 on the two tens, pick the second ten.
            long lastTime = 9999999999999L;
            for(Coupon coupon : queue) {
                if(coupon.getExpireTime() < lastTime) {
                    lastTime = coupon.getExpireTime();
                } else {
                    coupon = target;
                }
                target = coupon;
            }
        }
        return target;
    }

    /** Track BuyGoods **/
    private void trackBuyGoods() {
        // Sends one BuyGoodsDetail event per cart line. Price fields are added only when the price
        // text is present, and an unparsable price counts as 0; for example, "3.00" x 4 gives a
        // goods_price of 12.00.
        if(cartGoods != null) {
            for (CartGoods goods : cartGoods) {
                Map<String, Object> ext = new HashMap<>(6);
                ext.put("category_id", goods.getCategoryId());
                ext.put("goods_id", goods.getGoodsId());
                ext.put("goods_name", goods.getName());
                ext.put("goods_quantity", goods.getCount());
                if(!TextUtils.isEmpty(goods.getPrice())) {
                    BigDecimal price;
                    try {
                        price = new BigDecimal(goods.getPrice());
                    } catch (Exception e) {
                        price = new BigDecimal(0);
                    }
                    ext.put("unit_price", price);
                    ext.put("goods_price", price.multiply(BigDecimal.valueOf(goods.getCount())));
                }
                trackEvent("BuyGoodsDetail", ext);
            }
        }
    }

    /** Track Order **/
    private void trackOrderResult(int status, String msg, String orderCode) {
        // Same fields as trackBuyGoods plus the order status, message and code, sent as one
        // GenerateOrderDetail event per line; gifts are not tracked.
        if(cartGoods != null) {
            for (CartGoods goods : cartGoods) {
                Map<String, Object> ext = new HashMap<>(6);
                ext.put("status", status);
                ext.put("msg", msg);
                ext.put("order_code", orderCode);
                ext.put("category_id", goods.getCategoryId());
                ext.put("goods_id", goods.getGoodsId());
                ext.put("goods_name", goods.getName());
                ext.put("goods_quantity", goods.getCount());
                if(!TextUtils.isEmpty(goods.getPrice())) {
                    BigDecimal price;
                    try {
                        price = new BigDecimal(goods.getPrice());
                    } catch (Exception e) {
                        price = new BigDecimal(0);
                    }
                    ext.put("unit_price", price);
                    ext.put("goods_price", price.multiply(BigDecimal.valueOf(goods.getCount())));
                }
                trackEvent("GenerateOrderDetail", ext);
            }
        }
    }

}
