/*
 * Drives the shopping cart screen under Robolectric against the test server. setUp signs in, saves
 * two lines to the server cart and opens the screen once both rows are laid out. Tests then read
 * the rows, change a count or remove a line through the long-click dialog, clear the cart, or
 * check out. Each time they check the server cart through GoodsDetailAtyTest's helpers as well as
 * the screen.
 */
package cc.dorledex.major.ui.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.ServicePath.UrlTypeEnum;
import cc.dorledex.major.entity.Cart;
import cc.dorledex.major.entity.CartGoods;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.shop.cart.ShopCartAty;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart against stubs/server: free@mail.example with 2 cables of 1 m and a travel router. */
@RunWith(RobolectricTestRunner.class)
public class ShopCartAtyTest {

    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;
    /**
     * Kept so that a test can pause and resume the same screen, which makes it load the cart
     * again.
     */
    private ActivityController<ShopCartAty> controller;
    private ShopCartAty cart;
    private RecyclerView lines;

    /**
     * A cart line of count pieces of one SKU, marked as selected.
     */
    private static CartGoods item(long goodsId, long skuId, int count) {
        CartGoods g = new CartGoods();
        g.setGoodsId(goodsId);
        g.setSkuId(skuId);
        g.setCount(count);
        g.setSelected(true);
        return g;
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Login data is cleared first, so the sign-in below starts from no session.
        AccountUtil.clearLoginData(context);
        server.useIn(context);
        GoodsDetailAtyTest.signIn(context);
        GoodsDetailAtyTest.cartRequest(context, UrlTypeEnum.CartSave, Arrays.asList(item(1004, 41, 2), item(1003, 31, 1)));
        controller = Robolectric.buildActivity(ShopCartAty.class).setup();
        cart = controller.get();
        lines = cart.findViewById(R.id.id_rv_cart_goods);
        // Waits for two laid-out children, because line() reads the row views, not the adapter's
        // data.
        TestServer.await(() -> lines.getChildCount() == 2);
    }

    private String line(int position, int id) {
        return ((TextView) lines.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void theCartShowsItsLinesAndTheirTotal() {
        // Row 0 is goods 1004, two pieces of SKU 41, and row 1 is goods 1003. The total shown is
        // for both lines together.
        assertEquals("Cat6 Cable", line(0, R.id.id_tv_goods_name));
        assertEquals("x2", line(0, R.id.id_tv_goods_num));
        assertEquals("1 m", line(0, R.id.id_tv_selected_sku));
        assertEquals("Travel Router Mini", line(1, R.id.id_tv_goods_name));
        assertTrue(((TextView) cart.findViewById(R.id.id_tv_cart_total)).getText().toString().contains("36.90"));
    }

    @Test
    public void aLineCountChangesAndALineIsRemoved() throws Exception {
        // In the long-click dialog, plus raises the count from 2 to 3 and the positive button
        // saves it; the server cart must show the same count.
        lines.getChildAt(0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.id_tv_cart_plus).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> line(0, R.id.id_tv_goods_num).equals("x3"));
        assertEquals(3, GoodsDetailAtyTest.serverCart(context).get(0).getCount());

        // The neutral button of the second line's dialog removes that line, leaving one line on
        // screen and one on the server.
        lines.getChildAt(1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestServer.await(() -> lines.getAdapter().getItemCount() == 1);
        assertEquals(1, GoodsDetailAtyTest.serverCart(context).size());
    }

    @Test
    public void clearingEmptiesTheCart() throws Exception {
        // The action bar's right button asks for confirmation before clearing; afterwards the
        // empty view shows and the server cart is empty.
        cart.findViewById(R.id.actionbar_right_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.id_dlg_confirm).performClick();
        TestServer.await(() -> cart.findViewById(R.id.id_tv_cart_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, GoodsDetailAtyTest.serverCart(context).size());
    }

    @Test
    public void checkOutHandsTheCartToFillOrderWithItsPromotion() throws Exception {
        // a router of 59.00 reaches "Routers: 10% off from 50" (pay.json)
        GoodsDetailAtyTest.cartRequest(context, UrlTypeEnum.CartSave, Arrays.asList(item(1001, 11, 1)));
        // Pausing and resuming reloads the cart, which now has three lines.
        controller.pause().resume();
        TestServer.await(() -> lines.getChildCount() == 3);
        // Settling starts FillOrderAty for a result with PLACE_CART and the cart split into Cart
        // groups. The first group is the router's, whose cut is 10% of 59.00, which is 5.90; the
        // second group holds the two other lines.
        cart.findViewById(R.id.id_tv_cart_settle).performClick();
        Intent next = shadowOf(cart).getNextStartedActivityForResult().intent;
        assertEquals(FillOrderAty.class.getName(), next.getComponent().getClassName());
        assertEquals(FillOrderAty.PLACE_CART, next.getIntExtra("arg_place", 0));
        ArrayList<Cart> carts = (ArrayList<Cart>) next.getSerializableExtra("arg_cart_list");
        assertTrue(carts.get(0).isTriggered());
        assertEquals("5.90", carts.get(0).getPromotionCut());
        assertEquals(2, carts.get(1).getGoods().size());
    }
}
