/*
 * Drives PayAty under Robolectric through each payment way for one VIP order on a test server
 * shared by the class. setUp signs in, remembers a way order and places a real order whose code
 * keys the server paths and log lines. open starts PayAty as PayAty.start does and waits for the
 * quoted total. After confirm, each test answers the payment screen with a result prepared
 * beforehand, then reads success from server log lines, the VIP flag and the switch to
 * OrderListAty.
 */
package cc.dorledex.major.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.OrderFields;
import cc.dorledex.major.entity.PayData;
import cc.dorledex.major.entity.PayWay;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.shop.OrderListAty;
import cc.dorledex.major.ui.shop.StripePayAty;

import com.android.billing.BillingStandInActivity;
import com.paypal.android.PayPalStandInActivity;
import com.stripe.StripeStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paying an order of "VIP 3 months" (12.99, GOOGLE|PAYPAL|PAYPAL_CREDIT|STRIPE) against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class PayAtyTest {

    /**
     * A class rule, so one server serves every test and paid orders pile up across them; the
     * PayPal test therefore compares counts, not totals.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;
    /**
     * Placed anew in setUp for each test and handed whole to PayAty as paramsOrderInfo.
     */
    private OrderFields order;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server.useIn(context);
        Payments.signIn(context, "free@mail.example", "free123456");
        // Remembered way order; the lists below keep it, though PayAty's own list leaves GOOGLE
        // out.
        Utils.setStringPreference(context, "pay_way_order", "[\"STRIPE\",\"PAYPAL\",\"PAYPAL_CREDIT\",\"GOOGLE\"]");
        // One goods line, goods 3002 once with property 32, sent under rootCategoryId 2 with the
        // user id and token that signIn left in the session.
        Map<String, Object> line = new HashMap<>();
        line.put("goodsId", 3002);
        line.put("count", 1);
        line.put("propertyIds", Collections.singletonList(32));
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(context));
        params.put("token", UserSession.getInstance().getToken(context));
        params.put("rootCategoryId", 2);
        params.put("goods", Collections.singletonList(line));
        // Name and count are set directly after the order is built from the reply's fields.
        order = new OrderFields(new ServerApi().requestService(context, ServicePath.UrlTypeEnum.PlaceOrder, params).getFields());
        order.setGoodsName("VIP 3 months*1");
        order.setGoodsCount(1);
    }

    /** PayAty for the order, as PayAty.start opens it, with its quote shown */
    private PayAty open(String way, String price) throws Exception {
        // An empty selectedWay leaves the choice to PayAty, which in the first test lands on the
        // STRIPE total of 13.67.
        Intent intent = new Intent(context, PayAty.class).putExtra("selectedWay", way)
                .putExtra("paramsPlace", PayAty.METRO_VIP_PLACE).putExtra("paramsOrderInfo", order);
        PayAty pay = Robolectric.buildActivity(PayAty.class, intent).setup().get();
        // The quote arrives asynchronously, so the shown total is awaited: open("PAYPAL", "13.74")
        // returns once it reads "USD 13.74".
        TestServer.await(() -> text(pay, R.id.id_tv_sum_price).equals("USD " + price));
        return pay;
    }

    private static String text(PayAty pay, int id) {
        return ((TextView) pay.findViewById(id)).getText().toString();
    }

    private static void confirm(PayAty pay) {
        pay.findViewById(R.id.id_btn_confirm_buy).performClick();
    }

    private static void assertOrderListOpened(PayAty pay) throws Exception {
        // PayAty leaves only after an asynchronous step, so finishing is awaited before the next
        // started activity is read.
        TestServer.await(pay::isFinishing);
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(OrderListAty.class.getName(), next.getComponent().getClassName());
        assertEquals("pay", next.getStringExtra("from"));
    }

    @Test
    public void theWaysInTheRememberedOrderWithQuoteAndFeesAndAnotherWayChosen() throws Exception {
        PayAty pay = open("", "13.67");
        ListView ways = pay.findViewById(R.id.id_lv_pay_way);
        // Three of the four remembered ways are listed, in the remembered order minus GOOGLE.
        assertEquals(3, ways.getAdapter().getCount());
        assertEquals("STRIPE", ((PayWay) ways.getAdapter().getItem(0)).getName());
        assertEquals("PAYPAL", ((PayWay) ways.getAdapter().getItem(1)).getName());
        assertEquals("PAYPAL_CREDIT", ((PayWay) ways.getAdapter().getItem(2)).getName());
        // The fee reads 0.68, and 12.99 plus 0.68 gives the 13.67 total.
        assertTrue(text(pay, R.id.id_tv_extra_fund).endsWith("USD 0.68"));
        // PAYPAL's ratio is filled in after the list appears, hence the wait.
        TestServer.await(() -> "3.5%".equals(((PayWay) ways.getAdapter().getItem(1)).getRatio()));

        // Row 1, PAYPAL, requotes to 13.74 and is remembered under buy_vip_select_way.
        ways.performItemClick(null, 1, 1);

        TestServer.await(() -> text(pay, R.id.id_tv_sum_price).equals("USD 13.74"));
        assertEquals("PAYPAL", Utils.getStringPreference(context, "buy_vip_select_way", ""));
    }

    @Test
    public void payPalIsUnpaidUntilPaidThenVerifiedIntoVipBeforeTheOrderList() throws Exception {
        // First round: with no result prepared for PayPalStandInActivity, PayAty still moves on to
        // the order list.
        PayAty unpaid = open("PAYPAL", "13.74");
        confirm(unpaid);
        Payments.answer(unpaid);
        assertOrderListOpened(unpaid);
        // Counted after the first round, so the later plus one comes from the second round alone.
        int paidOrders = Payments.paid(server, "PAYPAL");
        // Reset so the final wait proves the second payment made the user VIP.
        UserSession.getInstance().setVip(context, false);

        // Prepared before confirm, since the checkout that confirm starts is answered with it.
        PayPalStandInActivity.setNextResult(Payments.stub(server, "paypalPayment?orderCode=" + order.getOrderCode()));
        PayAty pay = open("PAYPAL", "13.74");
        confirm(pay);
        Intent checkout = Payments.answer(pay);

        // The checkout receives the PAYPAL total including its fee, not the bare 12.99.
        assertEquals("13.74", checkout.getStringExtra("amount"));
        assertOrderListOpened(pay);
        assertEquals(paidOrders + 1, Payments.paid(server, "PAYPAL"));
        TestServer.await(() -> UserSession.getInstance().isVip(context));
    }

    @Test
    public void payPalCreditPaysOnItsReturnPageIntoVip() throws Exception {
        UserSession.getInstance().setVip(context, false);
        PayAty pay = open("PAYPAL_CREDIT", "13.86");
        confirm(pay);
        // Confirm starts PayPalCreditWebActivity with a PayData under "web_url"; built from that
        // intent, the page must load the approval URL.
        Intent web = shadowOf(pay).getNextStartedActivity();
        PayPalCreditWebActivity page = Robolectric.buildActivity(PayPalCreditWebActivity.class, web).setup().get();
        WebView view = page.findViewById(R.id.pay_pal_credit_activity_wb);
        PayData payData = (PayData) web.getSerializableExtra("web_url");
        assertEquals(payData.getApprovalUrl(), shadowOf(view).getLastLoadedUrl());

        // the buyer approves on PayPal's page, which then goes to the return page; the page's script hands it over
        Payments.stub(server, "paypalCreditApprove?orderCode=" + order.getOrderCode());
        String returned = Payments.get(payData.getReturnUrl());
        // Calls the page's "local_obj" interface as its script would, with the return page's
        // content and address; setAccessible lets the reflective call through even if the bridge's
        // class is not public.
        Object bridge = shadowOf(view).getJavascriptInterface("local_obj");
        Method showSource = bridge.getClass().getMethod("showSource", String.class, String.class);
        showSource.setAccessible(true);
        showSource.invoke(bridge, returned, payData.getReturnUrl());

        assertEquals(context.getString(R.string.pay_pal_credit_pay_success), ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
        TestServer.await(() -> server.lines().stream().anyMatch(l -> l.startsWith("[stub-server] order " + order.getOrderCode() + " paid with PAYPAL_CREDIT")));
        TestServer.await(() -> UserSession.getInstance().isVip(context));
    }

    @Test
    public void stripeChargesTheCardIntoVipThenTheOrderListOpens() throws Exception {
        UserSession.getInstance().setVip(context, false);
        PayAty pay = open("STRIPE", "13.67");
        confirm(pay);
        // STRIPE starts StripePayAty for a result; it is built from the captured intent and its
        // card fields are filled in.
        ShadowActivity.IntentForResult started = shadowOf(pay).getNextStartedActivityForResult();
        StripePayAty card = Robolectric.buildActivity(StripePayAty.class, started.intent).setup().get();
        ((EditText) card.findViewById(R.id.id_et_card_number)).setText("4242424242424242");
        ((EditText) card.findViewById(R.id.id_et_card_month)).setText("12");
        ((EditText) card.findViewById(R.id.id_et_card_year)).setText("2030");
        ((EditText) card.findViewById(R.id.id_et_card_cvc)).setText("123");
        // The picker is a dialog fragment tagged "country": idling commits it so the tag lookup
        // finds it, and its list fills asynchronously before the first country is tapped.
        card.findViewById(R.id.id_tv_card_country).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment countries = (DialogFragment) card.getSupportFragmentManager().findFragmentByTag("country");
        RecyclerView list = countries.getView().findViewById(R.id.id_lv_country);
        TestServer.await(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.id_item_country).performClick();

        StripeStandIn.setNextToken(Payments.stub(server, "stripeCharge?orderCode=" + order.getOrderCode()));
        card.findViewById(R.id.id_tv_stripe_pay).performClick();
        TestServer.await(card::isFinishing);
        // The two activities are built apart, so Robolectric does not route the card screen's
        // result; it is handed to PayAty with the original intent.
        shadowOf(pay).receiveResult(started.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());

        assertOrderListOpened(pay);
        TestServer.await(() -> server.lines().stream().anyMatch(l -> l.startsWith("[stub-server] order " + order.getOrderCode() + " paid with STRIPE")));
        TestServer.await(() -> UserSession.getInstance().isVip(context));
    }

    @Test
    public void googlePlayIsVerifiedBeforeTheOrderList() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(context));
        params.put("token", UserSession.getInstance().getToken(context));
        params.put("edition", "MAJOR");
        // Saved before open, so the pay resources are in place when PayAty handles GOOGLE.
        AccountUtil.savePayResource(context, new ServerApi().requestService(context, ServicePath.UrlTypeEnum.PayResource, params).getFields());
        JSONObject purchase = new JSONObject(Payments.stub(server, "googlePurchase?productId=vip_3_months"));
        // The server's purchase data and signature become the next result of
        // BillingStandInActivity.
        BillingStandInActivity.setNextResult(purchase.getString("purchaseData"), purchase.getString("signature"));

        PayAty pay = open("GOOGLE", "12.99");
        confirm(pay);
        Payments.answer(pay);

        // No VIP wait here; the server log line alone confirms the payment.
        assertOrderListOpened(pay);
        TestServer.await(() -> server.lines().stream().anyMatch(l -> l.startsWith("[stub-server] order " + order.getOrderCode() + " paid with GOOGLE")));
    }

    @Test
    public void theWaySheetListsTheWaysInTheRememberedOrderAndConfirmsTheVipChoice() throws Exception {
        PayAty host = open("", "13.67");
        // Offered: "paypal" in lower case, GOOGLE, "alipay" and STRIPE, with an empty second
        // argument.
        PayWaySelectFrag sheet = PayWaySelectFrag.newInstance(new ArrayList<>(Arrays.asList("paypal", "GOOGLE", "alipay", "STRIPE")),
                "", PayWaySelectFrag.PLACE_VIP);
        // A one-element array, since the lambda can only capture effectively final locals.
        String[] chosen = new String[1];
        sheet.setOnWaySelectedListener((name, displayName) -> chosen[0] = name);
        sheet.show(host.getSupportFragmentManager(), "ways");
        ShadowLooper.idleMainLooper();
        Dialog dialog = sheet.getDialog();
        ListView ways = dialog.findViewById(R.id.id_lv_pay_way);
        // Only PAYPAL and GOOGLE are listed: "paypal" shows as PAYPAL, while "alipay" and STRIPE
        // are dropped.
        assertEquals(2, ways.getAdapter().getCount());
        assertEquals("PAYPAL", ((PayWay) ways.getAdapter().getItem(0)).getName());
        assertEquals("GOOGLE", ((PayWay) ways.getAdapter().getItem(1)).getName());

        ways.performItemClick(null, 1, 1);
        // A tap already remembers the way; the listener hears of it on confirm, with the way's
        // name.
        assertEquals("GOOGLE", Utils.getStringPreference(context, "buy_vip_select_way", ""));
        dialog.findViewById(R.id.id_btn_confirm_buy).performClick();

        assertEquals("GOOGLE", chosen[0]);
    }
}
