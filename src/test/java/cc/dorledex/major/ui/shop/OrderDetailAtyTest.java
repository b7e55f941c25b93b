/*
 * Drives the order detail screen under Robolectric against a local test server, and reaches it two
 * ways: from an order deep link, and with the Order object that the order list's reply carries.
 * Each test signs in a new buyer and places orders through the API with OrderListAtyTest's
 * helpers. It then clicks the screen's buttons and checks the next started activity, the result
 * code and the server's own view of the order. The server is a class rule, so its data outlives
 * each test, and the new buyer keeps each test's orders apart.
 */
package cc.dorledex.major.ui.shop;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.DeepLinkRouter;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.Order;
import cc.dorledex.major.entity.OrderFields;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.MyVipActivity;
import cc.dorledex.major.ui.PayAty;
import cc.dorledex.major.ui.shop.cart.ShopCartAty;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One order's detail against stubs/server: orders placed through the API as FillOrderAty does (OrderListAtyTest.place). */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailAtyTest {

    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server.useIn(context);
        // A new account for each test, because the class-wide server still holds the orders of
        // earlier tests.
        OrderListAtyTest.signInNewBuyer(context);
    }

    /** an order's detail from the server: what the order list hands the detail screen, or its state */
    private ServiceData detail(Fields placed) {
        // Asks the OrderDetail service for the order by id, using the signed-in user's id and
        // token. Tests use the reply to check the order's state on the server after acting on the
        // screen, not only what the screen shows.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(context));
        params.put("token", UserSession.getInstance().getToken(context));
        params.put("orderId", placed.getOrderId());
        return new ServerApi().requestServiceWithPropertyAdapter(context, ServicePath.UrlTypeEnum.OrderDetail, params);
    }

    /** the detail screen of an order as the order list opens it */
    private OrderDetailAty open(Fields placed) {
        // Fetches page 1 of the order list, ten to a page, and opens the detail screen with the
        // matching Order as its extra, the way a list row does. The few orders each test places
        // fit on that page; an order missing from it fails the test.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(context));
        params.put("token", UserSession.getInstance().getToken(context));
        params.put("page", 1);
        params.put("pageSize", 10);
        for (Order order : new ServerApi().requestServiceWithPropertyAdapter(context, ServicePath.UrlTypeEnum.OrderList, params).getFields().getOrders()) {
            if (order.getOrderId() == placed.getOrderId()) {
                Intent intent = new Intent(context, OrderDetailAty.class).putExtra(OrderDetailAty.EXTRA_ORDER_DATA, order);
                return Robolectric.buildActivity(OrderDetailAty.class, intent).setup().get();
            }
        }
        throw new AssertionError("order not listed");
    }

    private static String text(OrderDetailAty detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    private static Intent next(OrderDetailAty detail) throws Exception {
        // A one-slot array lets the polling lambda keep the intent it took, since
        // getNextStartedActivity removes it from the queue. Polling is needed because clicks start
        // activities only after a server reply.
        Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = shadowOf(detail).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void anOrderLinkShowsTheOrderWithItsInputPaysWithTheCountdownAndCopiesItsCode() throws Exception {
        // Two pieces of goods 1101, which place() gives a recipient e-mail input that the detail
        // later lists.
        Fields placed = OrderListAtyTest.place(context, 1101, 2);
        // The link carries only the order id, so the screen has to load everything else itself.
        // The router's intent is taken from the application's queue and used to build the screen.
        DeepLinkRouter.navigateToUrl(context, "speedin://orderdetail?orderId=" + placed.getOrderId());
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        OrderDetailAty detail = Robolectric.buildActivity(OrderDetailAty.class, link).setup().get();
        // The order code appearing is the sign that the fetched detail has been bound.
        TestServer.await(() -> text(detail, R.id.id_detail_order_code).equals(placed.getOrderCode()));

        assertEquals("Unpaid", text(detail, R.id.id_tv_order_state_desc));
        assertEquals("$ 20.00", text(detail, R.id.id_tv_amount_paid));
        // The same order opened from list data must show the same total and pay way as the copy
        // loaded by link.
        OrderDetailAty listed = open(placed);
        for (int id : new int[]{R.id.id_tv_order_sum_price, R.id.id_tv_detail_pay_way}) {
            assertEquals(text(listed, id), text(detail, id));
        }
        assertEquals("$ 20.00", text(detail, R.id.id_tv_order_sum_price));
        // The first child of the property container is the recipient e-mail entered by place().
        LinearLayout inputs = detail.findViewById(R.id.id_goods_property_container);
        assertEquals("friend@mail.example", ((TextView) inputs.getChildAt(0).findViewById(R.id.id_tv_property_value)).getText().toString());
        // The pattern only asks for 59 somewhere after "Pay now ", so the countdown's exact format
        // is not pinned.
        assertTrue(text(detail, R.id.id_btn_detail_pay_now).matches("Pay now .*59.*"));

        detail.findViewById(R.id.id_btn_detail_pay_now).performClick();
        Intent pay = next(detail);
        assertEquals(PayAty.class.getName(), pay.getComponent().getClassName());
        // The pay screen's OrderFields extra must carry the code and pay platform from the place
        // reply.
        OrderFields paid = (OrderFields) pay.getSerializableExtra("paramsOrderInfo");
        assertEquals(placed.getOrderCode(), paid.getOrderCode());
        assertEquals(placed.getPayPlatform(), paid.getPayPlatform());

        // A long click on the code shows a popup; clicking its content copies the code to the
        // clipboard and shows a toast.
        detail.findViewById(R.id.id_detail_order_code).performLongClick();
        shadowOf(detail.getApplication()).getLatestPopupWindow().getContentView().performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(placed.getOrderCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledOrderClosesTheDetailForTheListToReload() throws Exception {
        Fields placed = OrderListAtyTest.place(context, 1003, 1);
        OrderDetailAty detail = open(placed);

        // Confirming in the dialog must do two things: finish the screen with RESULT_OK, and
        // change the order's state on the server, which detail() reads back.
        detail.findViewById(R.id.id_btn_detail_cancel_order).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.id_dlg_confirm).performClick();
        TestServer.await(detail::isFinishing);

        assertEquals(OrderDetailAty.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(3, detail(placed).getFields().getStatus());
    }

    @Test
    public void anOrderCancelledMeanwhileIsNotPaid() throws Exception {
        Fields placed = OrderListAtyTest.place(context, 1003, 1);
        OrderDetailAty detail = open(placed);
        // The cancel goes straight to the server after the screen has bound the unpaid order, so
        // the screen can only notice it by checking again when Pay now is clicked.
        OrderListAtyTest.cancel(context, placed);

        detail.findViewById(R.id.id_btn_detail_pay_now).performClick();
        // Instead of opening the pay screen, the detail finishes with RESULT_OK and starts
        // nothing.
        TestServer.await(detail::isFinishing);
        assertEquals(OrderDetailAty.RESULT_OK, shadowOf(detail).getResultCode());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void buyingAgainGoesToTheVipPageTheCartOrTheGoodsPage() throws Exception {
        // Orders of goods 3002 (with property id 32), 1003 and 1101, matched by index to the
        // screen that buy-again must open for each.
        Fields vip = OrderListAtyTest.place(context, 3002, 1, 32L);
        Fields cable = OrderListAtyTest.place(context, 1003, 1);
        Fields card = OrderListAtyTest.place(context, 1101, 1);
        Class<?>[] expected = {MyVipActivity.class, ShopCartAty.class, GoodsDetailAty.class};
        Fields[] orders = {vip, cable, card};
        for (int i = 0; i < orders.length; i++) {
            // Each order is cancelled through the API before its screen opens; next() then takes
            // the first activity the detail starts.
            OrderListAtyTest.cancel(context, orders[i]);
            OrderDetailAty detail = open(orders[i]);
            detail.findViewById(R.id.id_btn_detail_buy_again).performClick();
            assertEquals(expected[i].getName(), next(detail).getComponent().getClassName());
        }
    }
}
