/*
 * Drives MyVipActivity under Robolectric against one test server for the class, signing in with
 * Payments and waiting with TestServer.await. Helpers open the screen and wait for a given goods
 * count, tap a row by goods code, and count requests to a path in the server log. Tests compare
 * those counts before and after to prove caching. Payment paths are followed end to end: the
 * Google Play flow through Payments.answer and the server's purchase endpoint, a stored failed
 * verification retried on open, and, with the Google goods module off, the coupon dialog and the
 * PayAty intent with its order extras.
 */
package cc.dorledex.major.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.Constants;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.db.DbUtils;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.OrderFields;
import cc.dorledex.major.entity.PayWay;
import cc.dorledex.major.entity.VerifyParams;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.view.SelectOrderCouponDialog;

import com.android.billing.BillingStandInActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VIP screen against stubs/server: MetroVIP goods (shop.json), orders and payment (PayApis). */
@RunWith(RobolectricTestRunner.class)
public class MyVipActivityTest {

    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every test starts pointed at this class's server; each one signs in or sets preferences
        // itself.
        server.useIn(context);
    }

    private static MyVipActivity open(int goods) throws Exception {
        MyVipActivity vip = Robolectric.buildActivity(MyVipActivity.class).setup().get();
        ListView list = vip.findViewById(R.id.id_vip_goods_list);
        // The adapter fills asynchronously. The wait is for the exact count, so a wrong count ends
        // in the timeout.
        TestServer.await(() -> list.getAdapter().getCount() == goods);
        return vip;
    }

    /** taps the goods row with this Google Play code */
    private static void buy(MyVipActivity vip, String goodsCode) {
        ListView list = vip.findViewById(R.id.id_vip_goods_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (goodsCode.equals(((Goods) list.getAdapter().getItem(i)).getGoodsCode())) {
                // Clicks with a null view; the position and the id are both the row index.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A goods code missing from the list fails the test.
        throw new AssertionError("no goods " + goodsCode);
    }

    private static int requests(String path) {
        // Counts log lines containing the path between "] " and a space, so a path does not also
        // match a longer one.
        return (int) server.lines().stream().filter(l -> l.contains("] " + path + " ")).count();
    }

    private static String text(MyVipActivity vip, int id) {
        return ((TextView) vip.findViewById(id)).getText().toString();
    }

    @Test
    public void vipGoodsAndTheGoogleKeyComeFromTheServerOnceADay() throws Exception {
        Payments.signIn(context, "free@mail.example", "free123456");
        int goodsCalls = requests("v4/mall/goods/list.do");
        int keyCalls = requests("v4/pay/resource.do");

        open(3);
        // Waits until the key is stored before reopening, so the second open finds both cached.
        TestServer.await(() -> !Utils.getStringPreference(context, "key_pay_google_public_key", "").isEmpty());
        open(3);

        // Exactly one more request to each path across two opens shows the second open used the
        // cached copies.
        assertEquals(goodsCalls + 1, requests("v4/mall/goods/list.do"));
        assertEquals(keyCalls + 1, requests("v4/pay/resource.do"));
        // The cached goods JSON holds category 30.
        assertTrue(Utils.getStringPreference(context, "vip_goods_category_info", "").contains("\"categoryId\":30"));
    }

    @Test
    public void aGooglePlayPurchaseIsUnpaidUntilPaidThenVerifiedIntoVip() throws Exception {
        Payments.signIn(context, "free@mail.example", "free123456");
        // Clears the local VIP flag, so the screen starts with the non-VIP panel.
        UserSession.getInstance().setVip(context, false);
        MyVipActivity vip = open(3);
        TestServer.await(() -> !Utils.getStringPreference(context, "key_pay_google_public_key", "").isEmpty());
        int verifies = requests("v4/pay/payVerify.do");
        int paidOrders = Payments.paid(server, "GOOGLE");

        buy(vip, "vip_1_month");
        // No purchase has been prepared for the billing screen. The answer leads to no verify
        // request, and the non-VIP panel stays.
        Payments.answer(vip);
        assertEquals(verifies, requests("v4/pay/payVerify.do"));
        assertEquals(View.VISIBLE, vip.findViewById(R.id.id_rl_non_vip).getVisibility());

        long userId = UserSession.getInstance().getUserId(context);
        // The server issues a purchase carrying the user id as its payload. Its data and signature
        // become the billing screen's next answer.
        JSONObject purchase = new JSONObject(Payments.stub(server, "googlePurchase?productId=vip_1_month&payload=" + userId));
        BillingStandInActivity.setNextResult(purchase.getString("purchaseData"), purchase.getString("signature"));
        buy(vip, "vip_1_month");
        Intent started = Payments.answer(vip);

        // The billing intent carries the goods code as its sku extra.
        assertEquals("vip_1_month", started.getStringExtra("sku"));
        TestServer.await(() -> vip.findViewById(R.id.id_rl_current_vip).getVisibility() == View.VISIBLE);
        // The server log shows exactly one more order paid with GOOGLE.
        assertEquals(paidOrders + 1, Payments.paid(server, "GOOGLE"));
        assertTrue(UserSession.getInstance().isVip(context));
    }

    @Test
    public void aPaymentKeptFromAFailedVerificationIsVerifiedOnOpen() throws Exception {
        Payments.signIn(context, "free@mail.example", "free123456");
        long userId = UserSession.getInstance().getUserId(context);
        // Builds the PlaceOrder request by hand: one goods line with its id, count and property
        // ids, under root category 2, signed with the session's user id and token.
        Map<String, Object> line = new HashMap<>();
        line.put("goodsId", 3002);
        line.put("count", 1);
        line.put("propertyIds", Collections.singletonList(32));
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("token", UserSession.getInstance().getToken(context));
        params.put("rootCategoryId", 2);
        params.put("goods", Collections.singletonList(line));
        // requestService returns the reply directly, and its fields carry the new order id and
        // code.
        Fields order = new ServerApi().requestService(context, ServicePath.UrlTypeEnum.PlaceOrder, params).getFields();
        JSONObject paid = new JSONObject(Payments.stub(server, "googlePurchase?productId=vip_3_months&payload=" + userId));
        VerifyParams kept = new VerifyParams();
        kept.setUserId(userId);
        kept.setOrderId(order.getOrderId());
        kept.setOrderCode(order.getOrderCode());
        kept.setPayPlatform("GOOGLE");
        kept.setVerification(paid.getString("purchaseData"));
        kept.setSign(paid.getString("signature"));
        kept.setCategory("MetroVIP");
        // Opens the database at the path the app uses, formatted with the app's data directory.
        DbUtils db = new DbUtils(context, String.format(Constants.dbPathFormat, context.getApplicationInfo().dataDir));
        // Saved as a failed verification for this user, which opening the VIP screen then finds.
        db.saveVerifyFail(kept);

        open(3);

        // Success needs two things: the record gone for this user and the server logging that
        // order as paid with GOOGLE.
        TestServer.await(() -> db.getVerifyFailsByUser(userId).isEmpty());
        TestServer.await(() -> server.lines().stream().anyMatch(l -> l.startsWith("[stub-server] order " + order.getOrderCode() + " paid with GOOGLE")));
    }

    @Test
    public void theRefreshBroadcastRedrawsTheVipTimeLeft() throws Exception {
        Payments.signIn(context, "vip@mail.example", "vip123456");
        // The account is VIP on the server, but the local flag is cleared, so only the refresh can
        // switch the panel.
        UserSession.getInstance().setVip(context, false);
        MyVipActivity vip = open(3);
        assertEquals(View.VISIBLE, vip.findViewById(R.id.id_rl_non_vip).getVisibility());

        // Refreshes account data with a null handler; the screen must redraw from the refresh
        // alone.
        new ServerApi().refreshData(context, null);

        TestServer.await(() -> vip.findViewById(R.id.id_rl_current_vip).getVisibility() == View.VISIBLE);
        // The server's VIP account gives 29 left, shown in Days.
        assertEquals("29", text(vip, R.id.id_time_a));
        assertEquals("Days", text(vip, R.id.id_time_a_unit));
        // The end time text must equal the stored end time formatted by formatDateSlashTime.
        assertEquals(TimeUtils.formatDateSlashTime(Utils.getLongPreference(context, "user_vip_end_time", 0L)),
                text(vip, R.id.id_vip_end_time_valid));
    }

    /** the PayAty that the VIP screen opens next */
    private static Intent payPage(MyVipActivity vip) throws Exception {
        Intent[] next = new Intent[1];
        // Waits for the next started activity and consumes it. Any class other than PayAty fails
        // the test.
        TestServer.await(() -> (next[0] = shadowOf(vip).getNextStartedActivity()) != null);
        assertEquals(PayAty.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void withoutGooglePlayThePromotionIsOfferedThenTheOrderGoesToPayAtyLessThePromotion() throws Exception {
        // With the Google goods module off, the screen shows two goods instead of three.
        Utils.setBooleanPreference(context, "module_app_vip_goods_google", false);
        Payments.signIn(context, "free@mail.example", "free123456");
        MyVipActivity vip = open(2);

        buy(vip, "vip_3_months");
        // Tapping the row opens the coupon dialog asynchronously.
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof SelectOrderCouponDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioButton promotion = dialog.findViewById(R.id.id_rb_way_promotion);
        assertTrue(promotion.isChecked());
        assertTrue(promotion.getText().toString().endsWith("VIP 3 months: save 1"));
        // The promotion is preselected and the coupon option is disabled for this order.
        assertFalse(dialog.findViewById(R.id.id_rb_way_coupon).isEnabled());
        dialog.findViewById(R.id.id_btn_coupon_sure).performClick();

        OrderFields order = (OrderFields) payPage(vip).getSerializableExtra("paramsOrderInfo");
        assertEquals("VIP 3 months*1", order.getGoodsName());
        // A sale price of 12.99 with 1.00 off, matching the promotion's "save 1". The pay
        // platforms come as one pipe-separated string.
        assertEquals("12.99", order.getSalePrice());
        assertEquals("1.00", order.getPreferential());
        assertEquals("GOOGLE|PAYPAL|PAYPAL_CREDIT|STRIPE", order.getPayPlatform());
    }

    @Test
    public void theVipPayWayChosenOnPayAtyComesBackPreselected() throws Exception {
        Utils.setBooleanPreference(context, "module_app_vip_goods_google", false);
        Payments.signIn(context, "free@mail.example", "free123456");
        MyVipActivity vip = open(2);
        buy(vip, "vip_1_month");
        // Builds PayAty from the intent the VIP screen started, as the system would.
        PayAty pay = Robolectric.buildActivity(PayAty.class, payPage(vip)).setup().get();
        ListView ways = pay.findViewById(R.id.id_lv_pay_way);
        assertEquals("STRIPE", ((PayWay) ways.getAdapter().getItem(2)).getName());
        // Picks the third way, STRIPE, which must be remembered for the next order.
        ways.performItemClick(null, 2, 2);

        buy(vip, "vip_1_month");

        // The second order's PayAty intent carries the remembered way as selectedWay.
        assertEquals("STRIPE", payPage(vip).getStringExtra("selectedWay"));
    }

    @Test
    public void theGoodsListIsRefilledOnTheMainThreadOnly() throws Exception {
        List<String> threads = new CopyOnWriteArrayList<>();
        // Records the calling thread's name on every clear and add, so the test can see which
        // threads refilled the list.
        List<Goods> shown = new ArrayList<Goods>() {
            @Override
            public void clear() {
                threads.add(Thread.currentThread().getName());
                super.clear();
            }

            @Override
            public boolean add(Goods goods) {
                threads.add(Thread.currentThread().getName());
                return super.add(goods);
            }
        };
        ActivityController<MyVipActivity> controller = Robolectric.buildActivity(MyVipActivity.class);
        // Reflection puts the recording list into displayGoods before setup, so the screen fills
        // this list. The field must keep that name.
        Field displayGoods = MyVipActivity.class.getDeclaredField("displayGoods");
        displayGoods.setAccessible(true);
        displayGoods.set(controller.get(), shown);
        ListView list = controller.setup().get().findViewById(R.id.id_vip_goods_list);

        TestServer.await(() -> list.getAdapter().getCount() == 3);
        // The only thread that touched the list is the test thread, which runs the main looper.
        assertEquals(Collections.singleton(Thread.currentThread().getName()), new HashSet<>(threads));
    }

    @Test
    public void goodsWithoutSkusStillGoToGooglePlay() throws Exception {
        Payments.signIn(context, "free@mail.example", "free123456");
        // A cached goods list with an empty skues array, stamped with the current time. open(1)
        // confirms the screen shows this one cached item instead of the server's three.
        Utils.setStringPreference(context, "local_vip_goods", "[{\"goodsId\":3001,\"categoryId\":30,\"name\":\"VIP 1 month\","
                + "\"goodsCode\":\"vip_1_month\",\"payPlatform\":\"GOOGLE\",\"properties\":[{\"id\":31}],\"skues\":[]}]");
        Utils.setLongPreference(context, "last_time_local_vip_goods", System.currentTimeMillis());
        MyVipActivity vip = open(1);
        TestServer.await(() -> !Utils.getStringPreference(context, "key_pay_google_public_key", "").isEmpty());

        buy(vip, "vip_1_month");

        // The goods still reach billing with their code as sku.
        assertEquals("vip_1_month", Payments.answer(vip).getStringExtra("sku"));
    }

    @Test
    public void goodsWithoutSkusStillGoToPayAtyWithoutGooglePlay() throws Exception {
        Utils.setBooleanPreference(context, "module_app_vip_goods_google", false);
        Payments.signIn(context, "free@mail.example", "free123456");
        // The same cached goods, with the module off and a second pay platform listed.
        Utils.setStringPreference(context, "local_vip_goods", "[{\"goodsId\":3001,\"categoryId\":30,\"name\":\"VIP 1 month\","
                + "\"goodsCode\":\"vip_1_month\",\"payPlatform\":\"GOOGLE|PAYPAL\",\"properties\":[{\"id\":31}],\"skues\":[]}]");
        Utils.setLongPreference(context, "last_time_local_vip_goods", System.currentTimeMillis());
        MyVipActivity vip = open(1);

        buy(vip, "vip_1_month");

        // The order name is the goods name followed by "*1" for a count of one.
        assertEquals("VIP 1 month*1", ((OrderFields) payPage(vip).getSerializableExtra("paramsOrderInfo")).getGoodsName());
    }
}
