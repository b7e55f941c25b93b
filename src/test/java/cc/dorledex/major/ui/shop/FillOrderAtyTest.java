/*
 * Drives FillOrderAty in Robolectric against the shared TestServer, opening it either as a goods
 * page does (a GoodsForOrder extra built from the server's goods detail) or as the cart does (a
 * Cart list read back after the server cart is rewritten). Every opening goes through loaded,
 * which waits until the discounted total appears, because prices arrive asynchronously. payPage
 * then taps place-order and waits for the PayAty intent, and place returns that intent's
 * OrderFields extra. Tests compare shown totals and placed orders against the stub data. Some set
 * private fields through ReflectionHelpers to reach cases the stubs do not produce. Sign-in
 * happens before opening, either in the test itself or inside fromCart.
 */
package cc.dorledex.major.ui.shop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.adapter.PlaceOrderAdapter;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Cart;
import cc.dorledex.major.entity.Coupon;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.GoodsForOrder;
import cc.dorledex.major.entity.OrderFields;
import cc.dorledex.major.entity.SalesPromotion;
import cc.dorledex.major.entity.ServiceDataGoods;
import cc.dorledex.major.entity.Sku;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.PayAty;
import cc.dorledex.major.view.ClearEditTextAutoComplete;
import cc.dorledex.major.view.SelectOrderCouponDialog;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placing orders from a goods page and from the cart against stubs/server (shop.json, pay.json, misc.json). */
@RunWith(RobolectricTestRunner.class)
public class FillOrderAtyTest {

    /**
     * One server serves the whole class as a ClassRule, so server-side state such as the cart
     * lasts from test to test; fromCart clears the cart for that reason.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Attaches the shared server to a fresh application context before every test, so
        // ServerApi calls from both the helpers and the activities reach it.
        server.useIn(context);
    }

    /** FillOrderAty as a goods page opens it: count pieces of the goods' SKU skuId, discounts loaded */
    private FillOrderAty fromGoods(long goodsId, long skuId, int count) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("goodsId", goodsId);
        // The GoodsDetail reply is parsed into ServiceDataGoods, and its fields are the Goods with
        // its SKU list, which is what FillOrderAty receives.
        Goods goods = new ServerApi().requestAs(context, ServicePath.UrlTypeEnum.GoodsDetail, params, ServiceDataGoods.class).getFields();
        GoodsForOrder order = new GoodsForOrder();
        order.setGoods(goods);
        order.setSelectedCount(count);
        for (Sku sku : goods.getSkues()) {
            // If no SKU has skuId, the order keeps no selected SKU; if several match, the last one
            // wins.
            if (sku.getId() == skuId) order.setSelectedSku(sku);
        }
        // "arg_place" tells FillOrderAty which extra to read: PLACE_GOODS goes with "arg_goods",
        // and PLACE_CART goes with "arg_cart_list".
        Intent intent = new Intent(context, FillOrderAty.class).putExtra("arg_place", FillOrderAty.PLACE_GOODS).putExtra("arg_goods", order);
        return loaded(Robolectric.buildActivity(FillOrderAty.class, intent).setup().get());
    }

    /** FillOrderAty as the cart opens it, free@mail.example's cart holding count pieces of one SKU */
    private FillOrderAty fromCart(long goodsId, long skuId, int count) throws Exception {
        // The cart belongs to a signed-in user, so the session's userId and token go into every
        // cart request below.
        Payments.signIn(context, "free@mail.example", "free123456");
        Map<String, Object> line = new HashMap<>();
        line.put("goodsId", goodsId);
        line.put("skuId", skuId);
        line.put("count", count);
        line.put("selected", true);
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(context));
        params.put("token", UserSession.getInstance().getToken(context));
        ServerApi api = new ServerApi();
        // Clearing first keeps lines left by earlier tests out of the cart, so two pieces of SKU
        // 31 total exactly 59.80. The same params map is reused, and cartItems is added only after
        // the clear.
        api.requestService(context, ServicePath.UrlTypeEnum.CartClear, params);
        params.put("cartItems", Collections.singletonList(line));
        api.requestService(context, ServicePath.UrlTypeEnum.CartSave, params);
        // The cart is read back from the server rather than built locally, so FillOrderAty gets
        // Cart objects shaped as the server returns them. They are copied into an ArrayList to go
        // into the intent as a Serializable extra.
        ArrayList<Cart> carts = new ArrayList<>(api.requestService(context, ServicePath.UrlTypeEnum.CartList, params).getFields().getCart());
        Intent intent = new Intent(context, FillOrderAty.class).putExtra("arg_place", FillOrderAty.PLACE_CART).putExtra("arg_cart_list", carts);
        return loaded(Robolectric.buildActivity(FillOrderAty.class, intent).setup().get());
    }

    private static FillOrderAty loaded(FillOrderAty fill) throws Exception {
        // Promotions and coupons load after setup, and the discounted total stays empty until they
        // do. Reading any price before this wait would see "".
        TestServer.await(() -> !text(fill, R.id.id_order_discount_price).isEmpty());
        return fill;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** places the order and returns the pay page it opens */
    private static Intent payPage(FillOrderAty fill) throws Exception {
        fill.findViewById(R.id.id_tv_place_order).performClick();
        // A one-element array lets the lambda store the started intent. The wait polls until the
        // order request returns and PayAty is started.
        Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = shadowOf(fill).getNextStartedActivity()) != null);
        assertEquals(PayAty.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** places the order and returns what the pay page got */
    private static OrderFields place(FillOrderAty fill) throws Exception {
        return (OrderFields) payPage(fill).getSerializableExtra("paramsOrderInfo");
    }

    @Test
    public void fromAGoodsPageThePromotionIsBestThenTheCouponIsChosenAndTheOrderGoesToPay() throws Exception {
        Payments.signIn(context, "vip@mail.example", "vip123456");
        FillOrderAty fill = fromGoods(1001, 13, 1);
        // 62.00, routers 10% off from 50 (6.20) beats the cash coupon 5 (from 50)
        assertEquals("$ 55.80", text(fill, R.id.id_order_discount_price));
        // The preferential text begins with the label of the promotion that won.
        assertTrue(text(fill, R.id.id_tv_preferential_info).startsWith("Event 1:Routers"));

        fill.findViewById(R.id.id_rl_select_discount).performClick();
        // The dialog is fetched anew on each poll, because getLatestDialog changes once the choice
        // dialog appears.
        TestServer.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.id_rb_way_coupon) != null);
        Dialog choice = ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.id_rb_way_coupon).performClick();
        choice.findViewById(R.id.id_btn_coupon_sure).performClick();
        // The coupon gives 62.00 − 5.00 = 57.00. That is worse than the promotion, but it is kept
        // because the user chose it.
        assertEquals("$ 57.00", text(fill, R.id.id_order_discount_price));

        OrderFields order = place(fill);
        assertEquals("62.00", order.getSalePrice());
        // Preferential carries the chosen coupon's 5.00, not the promotion's 6.20.
        assertEquals("5.00", order.getPreferential());
        // The goods name is the title followed by "*" and the count.
        assertEquals("Home Router AX*1", order.getGoodsName());
    }

    @Test
    public void fromTheCartTheTickedLinesAreOrderedWithNoDiscountToHave() throws Exception {
        FillOrderAty fill = fromCart(1003, 31, 2);

        // Goods 1003 sells at 29.90, so two pieces make 59.80. Nothing applies, so preferential is
        // sent as "0.00".
        assertEquals("$ 59.80", text(fill, R.id.id_order_discount_price));
        assertEquals("No discount used", text(fill, R.id.id_tv_gift_price));
        OrderFields order = place(fill);
        assertEquals("59.80", order.getSalePrice());
        assertEquals("0.00", order.getPreferential());
        assertEquals("Travel Router Mini*2", order.getGoodsName());
    }

    @Test
    public void aCartOrderWithAPromotionIsChargedItsDiscountedTotalPlusTheWaysRatioAndExtra() throws Exception {
        // 129.00, routers 10% off from 50 (12.90); PayPal 3.5% + 0.30 of 116.10
        FillOrderAty fill = fromCart(1002, 21, 1);
        assertEquals("$ 116.10", text(fill, R.id.id_order_discount_price));
        // The pay way is set through this preference before PayAty is built, so PayAty finds
        // PAYPAL when it starts.
        Utils.setStringPreference(context, "buy_goods_select_way", "PAYPAL");

        PayAty pay = Robolectric.buildActivity(PayAty.class, payPage(fill)).setup().get();

        // Trace: 116.10 × 3.5% = 4.0635, plus 0.30 = 4.3635, shown as 4.36; 116.10 + 4.36 =
        // 120.46. The pay page works this out asynchronously, hence the wait.
        TestServer.await(() -> text(pay, R.id.id_tv_sum_price).equals("USD 120.46"));
        assertTrue(text(pay, R.id.id_tv_extra_fund).endsWith("USD 4.36"));
    }

    @Test
    public void anInputLeftEmptyIsAskedForThenItsValueIsRememberedAsAHint() throws Exception {
        Payments.signIn(context, "free@mail.example", "free123456");
        // Emptying the remembered-values list means the suggestion checked at the end can only
        // come from this test's input.
        Utils.setStringPreference(context, "key_user_property_list", "");
        FillOrderAty fill = fromGoods(1101, 61, 1);
        ClearEditTextAutoComplete mail = fill.findViewById(R.id.id_et_input_property);

        fill.findViewById(R.id.id_tv_place_order).performClick();
        // The prompt names the input's label from goods 1101. While the field is empty, nothing is
        // sent and no page opens.
        assertEquals("Please enter Recipient e-mail", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(fill).getNextStartedActivity());

        mail.setText("friend@mail.example");
        assertEquals("10.00", place(fill).getSalePrice());
        // A second page for the same goods offers the value typed before as its first suggestion.
        ClearEditTextAutoComplete again = fromGoods(1101, 61, 1).findViewById(R.id.id_et_input_property);
        assertEquals("friend@mail.example", again.getAdapter().getItem(0));
    }

    @Test
    public void outOfStockShowsItsNoteAndClosesThePageForTheGoodsPageToReload() throws Exception {
        Payments.signIn(context, "free@mail.example", "free123456");
        FillOrderAty fill = fromGoods(1005, 51, 1);
        fill.findViewById(R.id.id_tv_place_order).performClick();
        // The server reports out of stock when the order is placed. The wait looks for a dialog
        // that has a title view, skipping any other dialog shown earlier.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.id_dlg_title) != null);
        Dialog note = ShadowDialog.getLatestDialog();
        assertEquals("Sorry, these goods are out of stock", ((TextView) note.findViewById(R.id.id_dlg_title)).getText().toString());
        note.findViewById(R.id.id_dlg_confirm).performClick();
        // Confirming the note finishes the page and sets result code 4097 for the goods page,
        // which starts it for a result.
        assertTrue(fill.isFinishing());
        assertEquals(4097, shadowOf(fill).getResultCode());
    }

    @Test
    public void anOrderWithoutAReplyShowsTheBadNetworkNote() throws Exception {
        Payments.signIn(context, "free@mail.example", "free123456");
        FillOrderAty fill = fromGoods(1001, 13, 1);
        // The next reply on the order path comes back unreadable, and FillOrderAty answers it with
        // the common_bad_net toast.
        server.garbleNextReply("v4/mall/order.do");
        fill.findViewById(R.id.id_tv_place_order).performClick();
        TestServer.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(context.getString(R.string.common_bad_net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGiftsOfEachTriggeredPromotionOfAGoodsPageAreKept() throws Exception {
        Payments.signIn(context, "free@mail.example", "free123456");
        FillOrderAty fill = fromGoods(1003, 31, 1);
        // Gson accepts this single-quoted JSON. Each promotion has mode 3, is triggered, and lists
        // one selected gift line whose goodsId is filled in by String.format.
        String gift = "{'mode':3,'triggered':true,'title':'T','promotion':{'goodsList':[{'goodsId':%d,'count':1,'selected':true}]}}";
        // Setting salesPromotions directly and then calling applyPromotions skips the server, so
        // two triggered promotions exist at once. Expecting two gifts checks that the second
        // promotion's gift is added next to the first one rather than replacing it.
        ReflectionHelpers.setField(fill, "salesPromotions", Arrays.asList(
                new Gson().fromJson("[" + String.format(gift, 1) + "," + String.format(gift, 2) + "]", SalesPromotion[].class)));
        ReflectionHelpers.callInstanceMethod(fill, "applyPromotions");
        assertEquals(2, ((List) ReflectionHelpers.getField(fill, "giftGoods")).size());
    }

    @Test
    public void aCouponWithoutItsFeeIsPassedOverForTheBest() {
        Coupon five = JsonUtils.fromJsonSafe("{'props':{'fee':5}}", Coupon.class);
        // A bare Coupon has no props and so no fee, and pickBestCoupon must pass over it and
        // return five. The activity is made with new, without its lifecycle, because this method
        // needs no views.
        assertEquals(five, new FillOrderAty().pickBestCoupon(Arrays.asList(new Coupon(), five)));
    }

    @Test
    public void aCouponOfATenthTakesExactlyATenthOff() throws Exception {
        FillOrderAty fill = fromCart(1003, 31, 2);
        // Setting selectedCoupon and then calling the listener's onSure recomputes the total as if
        // the user had confirmed: 59.80 − 0.1 = 59.70, with no floating-point remainder in the
        // shown amount.
        ReflectionHelpers.setField(fill, "selectedCoupon", JsonUtils.fromJsonSafe("{'props':{'fee':0.1}}", Coupon.class));
        ((SelectOrderCouponDialog.onBtnClickListener) ReflectionHelpers.getField(fill, "couponListener")).onSure(1);
        assertEquals("$ 59.70", text(fill, R.id.id_order_discount_price));
    }

    @Test
    public void aRowBoundAgainToGoodsWithoutADiscountPriceShowsNoPrice() {
        RecyclerView.Adapter rows = new PlaceOrderAdapter(context,
                Arrays.asList(JsonUtils.fromJsonSafe("{'discountPrice':'9.90'}", Goods.class), new Goods()));
        // One holder is bound first to the priced goods and then to goods without a discountPrice.
        // The price text must be reset to empty rather than keep what the first bind wrote.
        RecyclerView.ViewHolder row = rows.createViewHolder(new FrameLayout(context), 0x0101);
        rows.bindViewHolder(row, 0);
        rows.bindViewHolder(row, 1);
        assertEquals("", text(row.itemView, R.id.id_tv_cart_goods_price));
    }
}
