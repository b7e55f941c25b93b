/*
 * Shows the user's cart and lets them change counts, remove lines, clear the cart and check out.
 * Every change runs on a worker thread as one server request followed by a fresh CartList read.
 * Every result comes back as one message to cartHandler, which redraws the list and total or shows
 * the error. When the screen is started with goods of an earlier order, the first onResume looks
 * up each goods' SKU, saves the matches to the cart and then reads it; later resumes only read it.
 * Checking out hands the whole cart groups to FillOrderAty.
 */
package cc.dorledex.major.ui.shop.cart;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.CartGoodsAdapter;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.PropertyFormatter;
import cc.dorledex.major.common.util.ServicePath.UrlTypeEnum;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.entity.Cart;
import cc.dorledex.major.entity.CartGoods;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.Property;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.ServiceDataGoods;
import cc.dorledex.major.entity.Sku;
import cc.dorledex.major.ui.shop.FillOrderAty;
import cc.dorledex.major.view.AppMessage;
import cc.dorledex.major.view.sweetalert.CommonDlg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 购物车：列出购物车中的商品，修改数量、删除、清空，结算进入填写订单页面。
 * Started with a goods list (buy again), it first puts those goods into the cart.
 */
public class ShopCartAty extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_GOODS_LIST = "goods_list";
    private static final int REQUEST_FILL_ORDER = 0x0101;

    /**
     * The cart groups as the server sent them; FillOrderAty takes them whole.
     */
    private ArrayList<Cart> carts = new ArrayList<>();
    /**
     * The lines shown: every goods of every group except presents. The adapter holds this list.
     */
    private List<CartGoods> cartGoods = new ArrayList<>();
    private CartGoodsAdapter adapter;
    private RecyclerView goodsList;
    private View emptyView;
    private TextView totalView;
    private AppMessage appMessage;
    /**
     * Goods still to be added from the start Intent. Set in onCreate and cleared by the first
     * onResume that uses them.
     */
    private List<Goods> pendingGoods;

    /**
     * what 1 carries the cart groups; -5 is a token error; 4097 means no response; 8193 means some
     * goods to add had no SKU on sale; any other what is a server status with its message.
     */
    private Handler cartHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Progress is closed first, even when the screen is finishing and the result is
            // dropped.
            appMessage.cancelProgress();
            // A result that arrives after finish() is ignored, so a closing screen gets no toast
            // or redraw.
            if (isFinishing()) {
                return true;
            }
            switch (msg.what) {
                case 1:
                    showCart((List<Cart>) msg.obj);
                    // The cart is shown even when some goods could not be added; arg1 8193 only
                    // adds a toast about them.
                    if (msg.arg1 == 8193) {
                        ToastUtil.show(ShopCartAty.this, getString(R.string.cart_goods_unavailable));
                    }
                    break;
                case -5:
                    showTokenError();
                    break;
                case 4097:
                    ToastUtil.show(ShopCartAty.this, getString(R.string.common_bad_net));
                    break;
                default:
                    ToastUtil.show(ShopCartAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    /**
     * 再次购买：把订单中的商品加入购物车后打开购物车
     */
    public static void startWithGoodsList(Context context, List<Goods> goods) {
        Intent intent = new Intent(context, ShopCartAty.class);
        // The list is copied into an ArrayList so it can go into the Intent as Serializable;
        // onCreate reads it back under the same key.
        intent.putExtra(EXTRA_GOODS_LIST, new ArrayList<>(goods));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_shop_cart);
        initViews();
        // Null when the screen was opened without goods, and onResume then only reads the cart.
        pendingGoods = (List<Goods>) getIntent().getSerializableExtra(EXTRA_GOODS_LIST);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cart is read again whenever the screen returns, e.g. after an order was placed.
        if (pendingGoods != null && pendingGoods.size() > 0) {
            appMessage.showProgress(this, getString(R.string.common_loading));
            final List<Goods> goods = pendingGoods;
            // pendingGoods is cleared before the worker starts, so a later onResume only reads the
            // cart and does not add the same goods again.
            pendingGoods = null;
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    addGoods(goods);
                }
            });
        } else {
            // With no type, changeCart skips the change step and only reloads.
            changeCart(null, null);
        }
    }

    private void initViews() {
        appMessage = new AppMessage();
        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.cart_title);
        TextView clearView = findViewById(R.id.actionbar_right_btn);
        clearView.setText(R.string.cart_clear);
        clearView.setOnClickListener(this);
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        findViewById(R.id.id_tv_cart_settle).setOnClickListener(this);
        emptyView = findViewById(R.id.id_tv_cart_empty);
        totalView = findViewById(R.id.id_tv_cart_total);
        goodsList = findViewById(R.id.id_rv_cart_goods);
        goodsList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CartGoodsAdapter(this, cartGoods);
        goodsList.setAdapter(adapter);
        // A tap on a line opens the goods (the adapter's own click); a long press edits the line.
        goodsList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Every row that attaches gets the listener again, so recycled rows respond too.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // getChildAdapterPosition gives -1 for a row without a position, so the
                        // index is checked before use.
                        int position = goodsList.getChildAdapterPosition(v);
                        if (position >= 0 && position < cartGoods.size()) {
                            showEditDialog(cartGoods.get(position));
                        }
                        // Returning true consumes the long press, so it is not also handled as a
                        // tap.
                        return true;
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    private void showCart(List<Cart> list) {
        // Both lists are rebuilt on each load. cartGoods is the list the adapter holds, so it is
        // cleared and refilled in place.
        carts.clear();
        cartGoods.clear();
        if (list != null) {
            carts.addAll(list);
            for (Cart cart : list) {
                if (cart.getGoods() != null) {
                    for (CartGoods goods : cart.getGoods()) {
                        // Presents are left out of the shown lines and the total, but they stay in
                        // carts for FillOrderAty.
                        if (!goods.isPresent()) {
                            cartGoods.add(goods);
                        }
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(cartGoods.isEmpty() ? View.VISIBLE : View.GONE);
        goodsList.setVisibility(cartGoods.isEmpty() ? View.GONE : View.VISIBLE);
        // The total is price times count over the selected lines: "12.50" x 2 and "3" x 1 give 28.00.
        BigDecimal total = new BigDecimal(0);
        for (CartGoods goods : cartGoods) {
            if (goods.isSelected() && !TextUtils.isEmpty(goods.getPrice())) {
                // A price that BigDecimal cannot parse is skipped, so that line adds nothing to
                // the total.
                try {
                    total = total.add(new BigDecimal(goods.getPrice()).multiply(BigDecimal.valueOf(goods.getCount())));
                } catch (Exception e) {
                }
            }
        }
        // toPlainString keeps exponent notation out of the shown total.
        totalView.setText(getString(R.string.cart_total, getString(R.string.common_currency), total.toPlainString()));
    }

    /**
     * Count minus/plus, then confirm to save the count or remove the line.
     */
    private void showEditDialog(final CartGoods goods) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_cart_count, null);
        final TextView countView = view.findViewById(R.id.id_tv_cart_count);
        // A one-element array so the click listeners can change the count. It starts at the line's
        // count, but never below 1.
        final int[] count = {Math.max(1, goods.getCount())};
        countView.setText(String.valueOf(count[0]));
        View.OnClickListener stepListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus stops at 1, so a line can leave the cart only through Remove; plus has no
                // upper bound here.
                if (v.getId() == R.id.id_tv_cart_minus && count[0] > 1) {
                    count[0]--;
                } else if (v.getId() == R.id.id_tv_cart_plus) {
                    count[0]++;
                }
                countView.setText(String.valueOf(count[0]));
            }
        };
        view.findViewById(R.id.id_tv_cart_minus).setOnClickListener(stepListener);
        view.findViewById(R.id.id_tv_cart_plus).setOnClickListener(stepListener);
        new AlertDialog.Builder(this)
                .setTitle(goods.getName())
                .setView(view)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm sends nothing when the count is unchanged. Changing 2 to 3 sends
                        // a CartUpdate with count 3 and the line's current selection.
                        if (count[0] != goods.getCount()) {
                            CartGoods item = cartItem(goods);
                            item.setCount(count[0]);
                            item.setSelected(goods.isSelected());
                            changeCart(UrlTypeEnum.CartUpdate, item);
                        }
                    }
                })
                .setNeutralButton(R.string.cart_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remove ignores the count in the dialog and sends only the goods and SKU
                        // ids.
                        changeCart(UrlTypeEnum.CartRemove, cartItem(goods));
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Only the goods id and SKU id are copied; callers add count and selection where the request
     * needs them.
     */
    private CartGoods cartItem(CartGoods goods) {
        CartGoods item = new CartGoods();
        item.setGoodsId(goods.getGoodsId());
        item.setSkuId(goods.getSkuId());
        return item;
    }

    /**
     * Sends one change (CartUpdate or CartRemove with the line, CartClear without) and then reads
     * the cart again; with a null type it only reads the cart.
     */
    private void changeCart(final UrlTypeEnum type, final CartGoods item) {
        // Progress is shown on the main thread before the worker starts, and cartHandler closes it
        // for whichever message ends the request.
        appMessage.showProgress(this, getString(R.string.common_loading));
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                if (type != null) {
                    Map<String, Object> params = userParams();
                    if (item != null) {
                        List<CartGoods> cartItems = new ArrayList<>();
                        cartItems.add(item);
                        params.put("cartItems", cartItems);
                    }
                    ServiceData sd = new ServerApi().requestService(getApplicationContext(), type, params);
                    // A failed change has already been posted to the handler, so the cart is not
                    // read again and the shown list stays as before.
                    if (!sendIfFailed(sd)) {
                        return;
                    }
                }
                // An arg1 of 0 means no unavailable-goods toast.
                loadCart(0);
            }
        });
    }

    /**
     * Puts goods of an earlier order into the cart: each goods is looked up to find the SKU whose
     * properties it was bought with (or its only SKU), then all found are saved in one request.
     * Runs on a worker thread.
     */
    private void addGoods(List<Goods> goodsList) {
        ServerApi serverApi = new ServerApi();
        List<CartGoods> cartItems = new ArrayList<>();
        boolean missing = false;
        for (Goods goods : goodsList) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("goodsId", goods.getGoodsId());
            params.put("time", TimeUtils.formatCurrentTimestamp());
            ServiceDataGoods sd = serverApi.requestAs(getApplicationContext(), UrlTypeEnum.GoodsDetail, params,
                    ServiceDataGoods.class);
            // A null detail response stops the whole add. Nothing is saved, the bad-net message
            // (4097) is posted, and the cart is not read.
            if (sd == null) {
                sendIfFailed(null);
                return;
            }
            // A non-1 status, or no matching SKU in stock, marks the goods as missing and moves on
            // to the next.
            Sku sku = sd.getStatus() == 1 ? findSku(goods, sd.getFields()) : null;
            if (sku == null) {
                missing = true;
                continue;
            }
            CartGoods item = new CartGoods();
            item.setGoodsId(goods.getGoodsId());
            item.setSkuId(sku.getId());
            // The count bought before is reused, but at least 1, and every added line starts
            // selected.
            item.setCount(Math.max(1, goods.getCount()));
            item.setSelected(true);
            cartItems.add(item);
        }
        // The save is skipped when no goods matched, but the cart is still read so the missing
        // toast can show with it.
        if (cartItems.size() > 0) {
            Map<String, Object> params = userParams();
            params.put("cartItems", cartItems);
            if (!sendIfFailed(serverApi.requestService(getApplicationContext(), UrlTypeEnum.CartSave, params))) {
                return;
            }
        }
        // 8193 makes the handler show a toast that some goods could not be added.
        loadCart(missing ? 8193 : 0);
    }

    /**
     * Returns the first in-stock SKU whose property ids are all among the ordered goods'
     * properties. Ordered properties 3 and 7 match a SKU with ids 3 and 7, but not one with 3 and
     * 9. A SKU with no ids never matches this way. Failing that, a goods with exactly one SKU in
     * stock returns that SKU; otherwise the result is null.
     */
    private Sku findSku(Goods ordered, Goods detail) {
        if (detail == null || detail.getSkues() == null || detail.getSkues().isEmpty()) {
            return null;
        }
        List<Long> propIds = new ArrayList<>();
        if (ordered.getProperties() != null) {
            for (Property property : ordered.getProperties()) {
                propIds.add(property.getId());
            }
        }
        for (Sku sku : detail.getSkues()) {
            List<Long> ids = PropertyFormatter.parsePropIds(sku.getPropIds());
            if (!ids.isEmpty() && propIds.containsAll(ids) && sku.getInventory() > 0) {
                return sku;
            }
        }
        Sku only = detail.getSkues().get(0);
        return detail.getSkues().size() == 1 && only.getInventory() > 0 ? only : null;
    }

    /**
     * Reads the cart (CartList) and hands it to the handler; arg1 is passed along. Worker thread.
     */
    private void loadCart(int arg1) {
        // The read sends only the user id and token.
        ServiceData sd = new ServerApi().requestServiceWithPropertyAdapter(getApplicationContext(), UrlTypeEnum.CartList, userParams());
        if (sendIfFailed(sd)) {
            Message msg = cartHandler.obtainMessage();
            msg.what = 1;
            msg.arg1 = arg1;
            // A status-1 answer without fields sends a null list, which showCart draws as an empty
            // cart.
            msg.obj = sd.getFields() != null ? sd.getFields().getCart() : null;
            Logger.logError(logTag, "cart:" + msg.obj);
            cartHandler.sendMessage(msg);
        }
    }

    /**
     * Returns true for a status-1 answer; otherwise posts the failure to the handler and returns
     * false.
     */
    private boolean sendIfFailed(ServiceData sd) {
        // A null response becomes what 4097. Any other non-1 status is passed on with the server
        // message.
        if (sd != null && sd.getStatus() == 1) {
            return true;
        }
        Message msg = cartHandler.obtainMessage();
        if (sd == null) {
            msg.what = 4097;
        } else {
            msg.what = sd.getStatus();
            msg.obj = sd.getMsg();
        }
        cartHandler.sendMessage(msg);
        return false;
    }

    private Map<String, Object> userParams() {
        Map<String, Object> params = new HashMap<>();
        // Every cart request carries the user's id and token from UserSession.
        params.put("userId", UserSession.getInstance().getUserId(getApplicationContext()));
        params.put("token", UserSession.getInstance().getToken(getApplicationContext()));
        return params;
    }

    private void checkOut() {
        boolean anySelected = false;
        // At least one selected line is needed, and an empty cart also fails here with the
        // cart_empty toast.
        for (CartGoods goods : cartGoods) {
            if (goods.isSelected()) {
                anySelected = true;
                break;
            }
        }
        if (!anySelected) {
            ToastUtil.show(this, getString(R.string.cart_empty));
            return;
        }
        // The whole carts list goes to FillOrderAty, presents and unselected lines included, under
        // REQUEST_FILL_ORDER.
        FillOrderAty.start(this, carts, null, FillOrderAty.PLACE_CART, REQUEST_FILL_ORDER);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
            case R.id.actionbar_right_btn:
                // Clear asks for confirmation only when there are lines; on an empty cart the tap
                // does nothing.
                if (!cartGoods.isEmpty()) {
                    final CommonDlg dialog = new CommonDlg(this);
                    dialog.setTitleText(getString(R.string.cart_clear_confirm))
                            .setConfirmText(getString(R.string.common_ok))
                            .setCancelText(getString(R.string.common_cancel))
                            .setSureClickListener(new CommonDlg.OnSureClickListener() {
                                @Override
                                public void onSure(String content) {
                                    // The dialog closes first. Then CartClear is sent without a
                                    // line, and the cart is read again.
                                    dialog.cancel();
                                    changeCart(UrlTypeEnum.CartClear, null);
                                }
                            }).show();
                }
                break;
            case R.id.id_tv_cart_settle:
                checkOut();
                break;
            default:
                break;
        }
    }
}
