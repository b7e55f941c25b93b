/*
 * Drives the order list screen under Robolectric against the class-wide test server. It also holds
 * the static helpers the detail tests share: signing in a new buyer, and placing or cancelling
 * orders through the same API calls the order screens make. Tests place orders, open the list and
 * wait until its adapter holds the expected row count. They then act on rows built by the adapter,
 * pull the refresh layout up or down, or call its listener directly after garbling one server
 * reply. The last test works the row adapter alone, on two orders parsed from JSON.
 */
package cc.dorledex.major.ui.shop;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.adapter.RechargeOrderListAdp;
import cc.dorledex.major.db.DbUtils;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.Constants;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.Order;
import cc.dorledex.major.entity.OrderFields;
import cc.dorledex.major.entity.VerifyParams;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.PayAty;
import cc.dorledex.major.ui.shop.cart.ShopCartAty;
import cc.dorledex.major.view.swiperefresh.SwipyRefreshLayout;
import cc.dorledex.major.view.swiperefresh.SwipyRefreshLayoutDirection;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The order list against stubs/server: orders placed and cancelled through the API as the order screens do. */
@RunWith(RobolectricTestRunner.class)
public class OrderListAtyTest {

    /**
     * One server for the whole class, so its accounts and orders persist between tests; this is
     * why setUp signs in a new buyer each time.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    /**
     * Counts the accounts made so far. It is static, so successive tests in a run never reuse a
     * mail already registered on the shared server.
     */
    private static int buyers;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server.useIn(context);
        signInNewBuyer(context);
    }

    /** a new account for each test, so that its orders are the test's own */
    static void signInNewBuyer(Context context) throws Exception {
        // Gives buyer1, buyer2 and so on. Registering must return status 1 before the sign-in goes
        // ahead.
        String mail = "buyer" + (++buyers) + "@mail.example";
        Map<String, Object> params = new HashMap<>();
        params.put("openId", mail);
        params.put("password", "buyer123456");
        params.put("loginType", 4);
        assertEquals(1, new ServerApi().requestService(context, ServicePath.UrlTypeEnum.Register, params).getStatus());
        Payments.signIn(context, mail, "buyer123456");
    }

    /** places an order of count pieces of a goods (its SKU of those property ids), as FillOrderAty does */
    static Fields place(Context context, long goodsId, int count, Long... propertyIds) {
        // One order line: the goods id, the count and the SKU's property ids. The property ids
        // form an empty list when none are passed.
        Map<String, Object> line = new HashMap<>();
        line.put("goodsId", goodsId);
        line.put("count", count);
        line.put("propertyIds", Arrays.asList(propertyIds));
        // Goods 1101 takes a typed input, so its line carries the recipient e-mail that the detail
        // screen later lists.
        if (goodsId == 1101) {
            Map<String, Object> input = new HashMap<>();
            input.put("propertyName", "Recipient e-mail");
            input.put("propertyValue", "friend@mail.example");
            line.put("properties", Collections.singletonList(input));
        }
        // Sends the user's id and token, root category 1 and the single line. The reply's fields
        // hold the new order's id and code, which cancel() and the detail tests use.
        Map<String, Object> params = session(context);
        params.put("rootCategoryId", 1);
        params.put("goods", Collections.singletonList(line));
        return new ServerApi().requestService(context, ServicePath.UrlTypeEnum.PlaceOrder, params).getFields();
    }

    /**
     * Cancels by both order id and order code, and fails the test unless the server answers status
     * 1.
     */
    static void cancel(Context context, Fields order) {
        Map<String, Object> params = session(context);
        params.put("orderId", order.getOrderId());
        params.put("orderCode", order.getOrderCode());
        assertEquals(1, new ServerApi().requestService(context, ServicePath.UrlTypeEnum.OrderCancel, params).getStatus());
    }

    /**
     * Each call builds a new mutable map, so callers can add their own keys without affecting one
     * another.
     */
    private static Map<String, Object> session(Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(context));
        params.put("token", UserSession.getInstance().getToken(context));
        return params;
    }

    /**
     * Builds the list screen and waits until its adapter holds exactly the given number of rows,
     * then lets two seconds of looper time pass.
     */
    private OrderListAty open(int rows) throws Exception {
        OrderListAty list = Robolectric.buildActivity(OrderListAty.class).setup().get();
        ListView orders = list.findViewById(R.id.id_lv_recharge_order);
        TestServer.await(() -> orders.getAdapter().getCount() == rows);
        // the spinner goes off a second after the reply
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return list;
    }

    /** a row of the list, bound by its adapter */
    private static View row(OrderListAty list, int position) {
        // getView with a null convert view makes a new row through the adapter instead of reading
        // the one on screen. Clicks on it still act on the list, as the tests show.
        ListView orders = list.findViewById(R.id.id_lv_recharge_order);
        return orders.getAdapter().getView(position, null, orders);
    }

    private static Intent next(OrderListAty list) throws Exception {
        // Polls like the detail test's helper, and takes the started intent off the queue.
        Intent[] next = new Intent[1];
        TestServer.await(() -> (next[0] = shadowOf(list).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void tenOrdersAPageTheNextOnAPullUpAndARowOpensItsDetail() throws Exception {
        // Eleven orders, of goods 5001 to 5011. The list shows newest first, so row 0 is the last
        // one placed and page 1 holds ten of them.
        for (long id = 5001; id <= 5011; id++) place(context, id, 1);
        OrderListAty list = open(10);
        assertEquals("Sticker No. 11", ((TextView) row(list, 0).findViewById(R.id.id_recharge_goods_name)).getText().toString());

        ListView orders = list.findViewById(R.id.id_lv_recharge_order);
        // Selecting the last row and letting layout settle puts the list at its bottom, where the
        // layout reads an upward drag as a pull up.
        orders.setSelection(9);
        ShadowLooper.idleMainLooper();
        SwipyRefreshLayout pull = list.findViewById(R.id.id_swipe_refresh_recharge_order);
        long t = SystemClock.uptimeMillis();
        // Touch down at y 900, move to y 100 fifty milliseconds later, then release: an 800 px
        // drag upward. It asks for page 2, whose one order makes eleven rows.
        pull.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 900, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 100, 0));
        pull.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 100, 0));
        TestServer.await(() -> orders.getAdapter().getCount() == 11);

        // Row 10 is the first order placed, and clicking it opens the detail with its Order under
        // the order_data extra.
        row(list, 10).findViewById(R.id.id_view_order_list).performClick();
        Intent detail = next(list);
        assertEquals(OrderDetailAty.class.getName(), detail.getComponent().getClassName());
        assertEquals("Sticker No. 1", ((Order) detail.getSerializableExtra("order_data")).getGoods().get(0).getName());
    }

    @Test
    public void anUnpaidOrderIsPaidWithinTheHourAndACancelledOneIsBoughtAgainInTheCart() throws Exception {
        // The unpaid order is placed first and the cancelled one second, so with newest first the
        // cancelled order is row 0 and the unpaid one row 1.
        Fields unpaid = place(context, 1003, 2);
        cancel(context, place(context, 1004, 3, 6L));
        OrderListAty list = open(2);

        row(list, 1).findViewById(R.id.id_btn_pay_order_now).performClick();
        Intent pay = next(list);
        assertEquals(PayAty.class.getName(), pay.getComponent().getClassName());
        OrderFields fields = (OrderFields) pay.getSerializableExtra("paramsOrderInfo");
        assertEquals(unpaid.getOrderCode(), fields.getOrderCode());
        // The two pieces placed come to a sale price of 59.80, which the pay screen receives as a
        // string.
        assertEquals("59.80", fields.getSalePrice());

        View cancelled = row(list, 0);
        assertEquals("Cancelled", ((TextView) cancelled.findViewById(R.id.id_tv_order_state)).getText().toString());
        // Buying the cancelled order again hands the cart its goods with the old count of 3.
        cancelled.findViewById(R.id.id_btn_buy_again).performClick();
        Intent cart = next(list);
        assertEquals(ShopCartAty.class.getName(), cart.getComponent().getClassName());
        Goods again = ((List<Goods>) cart.getSerializableExtra("goods_list")).get(0);
        assertEquals("Cat6 Cable", again.getName());
        assertEquals(3, again.getCount());
    }

    @Test
    public void goodsSoldOutSinceAreNotBoughtAgain() throws Exception {
        // Row 1 is the cancelled order of one piece; the newer order of four pieces of the same
        // goods is row 0.
        cancel(context, place(context, 1002, 1));
        place(context, 1002, 4);
        OrderListAty list = open(2);

        row(list, 1).findViewById(R.id.id_btn_buy_again).performClick();
        // The dialog appears only after a reply, so the wait asks for one whose layout has the
        // title view, not just any dialog.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.id_dlg_title) != null);
        Dialog note = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.order_bug_goods_invalid), ((TextView) note.findViewById(R.id.id_dlg_title)).getText().toString());
        // When the goods are refused, no screen starts.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aPaymentWhoseVerificationFailedIsVerifiedWhenTheListOpens() throws Exception {
        Fields placed = place(context, 1003, 1);
        // A payment verification stored as it is after a failed check. It holds the user, the
        // order, the platform, the value Payments.stub gives for the order's charge, and a
        // category, and it is saved in the local database.
        VerifyParams kept = new VerifyParams();
        kept.setUserId(UserSession.getInstance().getUserId(context));
        kept.setOrderId(placed.getOrderId());
        kept.setOrderCode(placed.getOrderCode());
        kept.setPayPlatform("STRIPE");
        kept.setVerification(Payments.stub(server, "stripeCharge?orderCode=" + placed.getOrderCode()));
        kept.setCategory("SpeedinGoods");
        DbUtils db = new DbUtils(context, Constants.dbPathFormat);
        db.saveVerifyFail(kept);

        // Opening the list retries the stored verification: the server records one payment on that
        // platform, and the user's stored failure is removed.
        open(1);
        TestServer.await(() -> Payments.paid(server, "STRIPE") == 1);
        TestServer.await(() -> db.getVerifyFailsByUser(kept.getUserId()).isEmpty());
    }

    @Test
    public void aFailedPullUpAsksForTheSamePageAgain() throws Exception {
        for (long id = 5001; id <= 5011; id++) place(context, id, 1);
        OrderListAty list = open(10);
        // The listener is read from the private refreshListener field, so the test can start loads
        // without touch events.
        SwipyRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(list, "refreshListener");
        // Makes the next reply of the order list service unreadable, so the first pull up fails
        // and shows a toast.
        server.garbleNextReply("v4/mall/order/list.do");
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // With eleven orders at ten a page, page 2 holds one order. Asking for page 2 again gives
        // 11 rows; a request for page 3 would get none and leave the count at 10.
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        ListView orders = list.findViewById(R.id.id_lv_recharge_order);
        // The wait accepts any change, and the exact assert then tells a right page from a wrong
        // one; a page 1 added again would give 20.
        TestServer.await(() -> orders.getAdapter().getCount() != 10);
        assertEquals(11, orders.getAdapter().getCount());
    }

    @Test
    public void aFailedPullDownKeepsThePagesShown() throws Exception {
        // Twenty-one orders, so pages of 10, 10 and 1.
        for (int i = 0; i < 21; i++) place(context, 5001, 1);
        OrderListAty list = open(10);
        SwipyRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(list, "refreshListener");
        ListView orders = list.findViewById(R.id.id_lv_recharge_order);
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        TestServer.await(() -> orders.getAdapter().getCount() == 20);
        server.garbleNextReply("v4/mall/order/list.do");
        // A failed refresh from the top must keep the 20 rows and the page reached, so the next
        // pull up adds page 3's single order, for 21.
        pull.onRefresh(SwipyRefreshLayoutDirection.TOP);
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        pull.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        TestServer.await(() -> orders.getAdapter().getCount() != 20);
        assertEquals(21, orders.getAdapter().getCount());
    }

    @Test
    public void aRowBoundAgainToAnOrderPastPayingBuysThatOrderAgainWhenTheOldHourEnds() throws Exception {
        // Collects the goods the adapter passes to onBuyAgain; the other callbacks do nothing.
        List<Goods> again = new ArrayList<>();
        RechargeOrderListAdp rows = new RechargeOrderListAdp(context, new RechargeOrderListAdp.OrderActionCallback() {
            public void onPay(Order order) {}
            public void onBuyAgain(List<Goods> goods) { again.addAll(goods); }
            public void onOrderCancel(Order order) {}
            public void onOrderClick(Order order) {}
        }, Arrays.asList(JsonUtils.fromJsonSafe("{'orderStatus':1,'makeTime':" + (System.currentTimeMillis() - 1000) + ",'goods':[{'name':'A'}]}", Order.class),
                JsonUtils.fromJsonSafe("{'orderStatus':2,'goods':[{'name':'B'}]}", Order.class)));
        // The row is built for the first order, whose makeTime is one second back, and is then
        // recycled as the convert view for the second order, as a ListView reuses rows.
        View row = rows.getView(0, null, new ListView(context));
        rows.getView(1, row, new ListView(context));
        // An hour of looper time lets anything the first binding scheduled for the end of its hour
        // run against the recycled row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // Buy again on the recycled row must hand over the second order's goods ("B"), not the
        // first order's.
        row.findViewById(R.id.id_btn_buy_again).performClick();
        assertEquals("B", again.get(0).getName());
    }
}
