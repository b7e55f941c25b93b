/*
 * Checks the coupon screens against the server's coupons for two accounts, signing in through
 * Payments.login before each screen opens. Counts shown on the tabs are awaited first, because the
 * lists arrive after setup. Rows are read through page(), which goes from a ViewPager to its page
 * fragment and then to that fragment's ListView adapter, and getView builds a row without needing
 * it on screen. One test also changes coupons on the server behind the screen's back to show that
 * pulling the list down fetches it again.
 */
package cc.dorledex.major.ui.mytickets;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Coupon;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.user.LogInActivity;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The coupon screens against stubs/server (misc.json: vip@ has 3 unused, 1 used, 1 expired; free@ has 2 unused). */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AccountUtil.clearLoginData(context);
        // Runs after the sign-out so every test sends its requests to this class's server.
        server.useIn(context);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** the list of the pager's page i */
    private static ListAdapter page(android.support.v4.app.FragmentActivity a, int pager, int i) {
        // The fragment's view must already exist; callers wait on the tab counts first, which
        // shows the lists have been filled.
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) ((ViewPager) a.findViewById(pager)).getAdapter();
        return ((ListView) adapter.getItem(i).getView().findViewById(R.id.id_lv_tickets)).getAdapter();
    }

    @Test
    public void myCouponsShowsBothStatesWithCountsAndReopensOnTheLastTab() throws Exception {
        Payments.login(context, "vip@mail.example", "vip123456");
        final MyTicketsActivity a = Robolectric.buildActivity(MyTicketsActivity.class).setup().get();
        String unused = context.getString(R.string.coupon_0), used = context.getString(R.string.coupon_1);
        // The second tab counts used and expired coupons together: 1 used + 1 expired = 2.
        TestServer.await(() -> text(a, R.id.id_tv_unused).equals(unused + "(3)") && text(a, R.id.id_tv_used).equals(used + "(2)"));
        // the next to expire first, its name in English
        assertEquals("2hours 30minutes ", text(page(a, R.id.id_tickets_viewpager, 0).getView(0, null, null), R.id.id_coupon_name));
        // used and expired coupons cannot be used again
        View usedRow = page(a, R.id.id_tickets_viewpager, 1).getView(0, null, null);
        assertEquals(View.INVISIBLE, usedRow.findViewById(R.id.id_use_now).getVisibility());

        // Choosing the second tab and leaving saves its index; a new screen then opens on index 1.
        a.findViewById(R.id.id_tv_used).performClick();
        a.onBackPressed();
        assertEquals(1, Utils.getIntPreference(context, "lastShowPage", 0));
        MyTicketsActivity again = Robolectric.buildActivity(MyTicketsActivity.class).setup().get();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.id_tickets_viewpager)).getCurrentItem());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void usingACouponRefreshesTheUserAndAPullRefreshesTheList() throws Exception {
        Payments.login(context, "free@mail.example", "free123456");
        final MyTicketsActivity a = Robolectric.buildActivity(MyTicketsActivity.class).setup().get();
        String unused = context.getString(R.string.coupon_0);
        TestServer.await(() -> text(a, R.id.id_tv_unused).equals(unused + "(2)"));

        // use now: the one-day coupon leaves the list, and the user is refreshed with its VIP day
        page(a, R.id.id_tickets_viewpager, 0).getView(0, null, null).findViewById(R.id.id_use_now).performClick();
        // The unused count drops from 2 to 1 once the server accepts the coupon.
        TestServer.await(() -> text(a, R.id.id_tv_unused).equals(unused + "(1)"));
        assertEquals("VIP time added", ShadowToast.getTextOfLatestToast());
        // A one-day coupon moves the VIP end about 86,400,000 ms past now; a 60,000 ms margin
        // allows for the time the requests take.
        long day = System.currentTimeMillis() + 86400000L;
        TestServer.await(() -> Math.abs(Utils.getLongPreference(context, "user_vip_end_time", 0L) - day) < 60000);

        // the other one is used elsewhere; pulling the list down fetches it again
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(context));
        params.put("token", UserSession.getInstance().getToken(context));
        // The remaining coupon's id, used directly through the API so the screen is not told about
        // it.
        params.put("couponId", ((Coupon) page(a, R.id.id_tickets_viewpager, 0).getItem(0)).getId());
        // Status 1 means the server accepted the use, so the list on screen is now out of date.
        assertEquals(1, new ServerApi().requestService(context, ServicePath.UrlTypeEnum.UseCoupon, params).getStatus());
        FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) ((ViewPager) a.findViewById(R.id.id_tickets_viewpager)).getAdapter();
        View swipe = pages.getItem(0).getView().findViewById(R.id.id_swipe_tickets_list);
        // One shared timestamp serves as both down time and event time for every event in the
        // gesture.
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 to y 1500 that then lets go is long enough to start the swipe layout's
        // refresh.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 1500}, {MotionEvent.ACTION_UP, 1500}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        }
        // The refresh found nothing unused left, so the count falls to 0.
        TestServer.await(() -> text(a, R.id.id_tv_unused).equals(unused + "(0)"));
    }

    @Test
    public void theThreeStateListsOfInvalidTickets() throws Exception {
        Payments.login(context, "vip@mail.example", "vip123456");
        final InvalidTicketsActivity a = Robolectric.buildActivity(InvalidTicketsActivity.class).setup().get();
        // Each page fills on its own, so the test waits on the last page and then on the first
        // before reading any rows.
        TestServer.await(() -> page(a, R.id.invalid_tickets_viewpager, 2).getCount() == 1);
        TestServer.await(() -> page(a, R.id.invalid_tickets_viewpager, 0).getCount() == 3);
        ListAdapter used = page(a, R.id.invalid_tickets_viewpager, 1);
        assertEquals(1, used.getCount());
        // Page 1 holds the one used coupon, a one-day coupon whose name is made from its length.
        assertEquals("1days ", text(used.getView(0, null, null), R.id.id_coupon_name));
        // Page 2 holds the one expired coupon, shown under its own name.
        assertEquals("Cash coupon 3", text(page(a, R.id.invalid_tickets_viewpager, 2).getView(0, null, null), R.id.id_coupon_name));
    }

    @Test
    public void anExpiredSessionGoesToLogIn() throws Exception {
        Payments.login(context, "vip@mail.example", "vip123456");
        // The server rejects this token, so the screen's first request fails as an expired
        // session.
        UserSession.getInstance().setToken(context, "expired");
        ActivityController<MyTicketsActivity> c = Robolectric.buildActivity(MyTicketsActivity.class).setup();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still finds it.
        TestServer.await(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
        assertEquals(LogInActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
        // The login data is cleared as well as sign-in being opened.
        assertFalse(AccountUtil.hasLoginUser(context));
    }
}
