/*
 * Checks the category screens against the shop data: CategoryListAty lists top categories in one
 * RecyclerView and the chosen one's children in another, and SecondCategoryListAty shows either
 * one tab per subcategory or a fragment with a grid of goods. Loads start 200 ms after a screen or
 * fragment opens, so tests move the paused main looper on by 200 ms before waiting. Refreshes are
 * started by calling the swipe layout's listener, read by reflection, instead of a gesture. The
 * last tests stop or destroy a screen while its request is still running, so that the reply
 * reaches a screen that is no longer shown.
 */
package cc.dorledex.major.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.adapter.ThirdCategoryAdapter;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.view.swiperefresh.SwipyRefreshLayout;
import cc.dorledex.major.view.swiperefresh.SwipyRefreshLayoutDirection;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Categories and their goods against stubs/server (shop.json: SpeedinGoods > Network, Gifts; Stickers holds 60 goods). */
@RunWith(RobolectricTestRunner.class)
public class CategoryScreensTest {

    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AccountUtil.clearLoginData(context);
        server.useIn(context);
    }

    private static String name(RecyclerView list, int position, int textId) {
        // findViewByPosition returns null until the row is laid out, so callers wait on child
        // counts before using this.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(textId)).getText().toString();
    }

    private static SecondCategoryListAty openCategory(long id, String name) {
        return category(id, name).setup().get();
    }

    private static ActivityController<SecondCategoryListAty> category(long id, String name) {
        // The screen reads the id and name from these extras; the name becomes its title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondCategoryListAty.class)
                .putExtra("category_id", id).putExtra("category_name", name);
        // Returned unstarted, so a test can choose which lifecycle steps to run.
        return Robolectric.buildActivity(SecondCategoryListAty.class, intent);
    }

    /** the goods grid's fragment of Stickers (60 goods), once shown */
    private static Fragment stickers(SecondCategoryListAty a) throws Exception {
        // The goods fragment is added after the reply arrives, and its view exists only once it is
        // attached.
        TestServer.await(() -> a.getSupportFragmentManager().findFragmentById(R.id.id_layout_goods_list) != null
                && a.getSupportFragmentManager().findFragmentById(R.id.id_layout_goods_list).getView() != null);
        return a.getSupportFragmentManager().findFragmentById(R.id.id_layout_goods_list);
    }

    @Test
    public void topCategoriesShowTheirSubCategoriesAndOpenOne() throws Exception {
        CategoryListAty a = Robolectric.buildActivity(CategoryListAty.class).setup().get();
        final RecyclerView first = a.findViewById(R.id.id_first_category);
        final RecyclerView second = a.findViewById(R.id.id_category_or_goods);
        // the first load starts 200 ms after the screen opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Both the adapter count and the child count must reach 2, so the rows are laid out before
        // findViewByPosition is used.
        TestServer.await(() -> second.getAdapter().getItemCount() == 2 && second.getChildCount() == 2);
        assertEquals("Gifts", name(first, 1, R.id.id_tv_category_name));
        assertEquals("Routers", name(second, 0, R.id.id_iv_recharge_title));

        // Choosing Gifts replaces the second list with Gifts' children.
        first.getLayoutManager().findViewByPosition(1).performClick();
        TestServer.await(() -> second.getChildCount() == 2 && name(second, 1, R.id.id_iv_recharge_title).equals("Stickers"));
        second.getLayoutManager().findViewByPosition(1).findViewById(R.id.id_item_category).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SecondCategoryListAty.class.getName(), next.getComponent().getClassName());
        // 22 is the Stickers category that the goods tests open.
        assertEquals(22, next.getLongExtra("category_id", 0));
        assertEquals("Stickers", next.getStringExtra("category_name"));
    }

    @Test
    public void aCategoryWithSubCategoriesShowsOneTabEach() throws Exception {
        SecondCategoryListAty a = openCategory(11, "Routers");
        final TabLayout tabs = a.findViewById(R.id.id_second_c_tablayout);
        TestServer.await(() -> tabs.getTabCount() == 2);
        assertEquals("Home routers", tabs.getTabAt(0).getText().toString());
        assertEquals("Travel routers", tabs.getTabAt(1).getText().toString());
        // With subcategories there is a tab for each and the goods grid stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.id_layout_goods_list).getVisibility());
        assertEquals("Routers", ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString());
    }

    @Test
    public void goodsComeFiftyAPageWithRefreshAndLoadMoreAndOpenOne() throws Exception {
        SecondCategoryListAty a = openCategory(22, "Stickers");
        TestServer.await(() -> a.getSupportFragmentManager().findFragmentById(R.id.id_layout_goods_list) != null
                && a.getSupportFragmentManager().findFragmentById(R.id.id_layout_goods_list).getView() != null);
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.id_layout_goods_list);
        final GridView grid = f.getView().findViewById(R.id.id_grid_goods_list);
        SwipyRefreshLayout refresh = f.getView().findViewById(R.id.id_swipe_goods_list);
        // The listener is read by reflection so the test can start a top or bottom refresh
        // directly.
        SwipyRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "refreshListener");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The first page holds 50 of the 60 goods.
        TestServer.await(() -> grid.getAdapter().getCount() == 50 && grid.getChildCount() > 0);
        // each goods picture is as high as it is wide
        View picture = grid.getChildAt(0).findViewById(R.id.id_iv_category_goods);
        assertTrue(picture.getWidth() > 0);
        // The picture's height is set from its measured width.
        assertEquals(picture.getWidth(), picture.getHeight());

        // A bottom refresh loads the next page: 50 + 10 = 60 goods.
        listener.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        TestServer.await(() -> grid.getAdapter().getCount() == 60);
        assertEquals("Sticker No. 60", ((Goods) grid.getAdapter().getItem(59)).getName());
        // A top refresh reloads only the first page, so the count goes back to 50.
        listener.onRefresh(SwipyRefreshLayoutDirection.TOP);
        TestServer.await(() -> grid.getAdapter().getCount() == 50);

        // Position 2 is the third goods, which the detail screen shows below.
        grid.performItemClick(null, 2, 2);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GoodsDetailAty.class.getName(), next.getComponent().getClassName());
        GoodsDetailAty detail = Robolectric.buildActivity(GoodsDetailAty.class, next).setup().get();
        // shown from the goods it was given, without asking the server
        assertFalse(server.lines().toString().contains("v4/mall/goods/detail.do"));
        assertEquals("Sticker No. 3", ((TextView) detail.findViewById(R.id.id_tv_goods_title)).getText().toString());
        // The price shown on the detail screen, with its currency sign.
        assertEquals("$ 0.50", ((TextView) detail.findViewById(R.id.id_goods_discount_price)).getText().toString());
    }

    @Test
    public void aLateReplyForAnotherTopCategoryLeavesTheHighlightedOnesChildren() throws Exception {
        CategoryListAty a = Robolectric.buildActivity(CategoryListAty.class).setup().get();
        RecyclerView first = a.findViewById(R.id.id_first_category);
        SwipeRefreshLayout refresh = a.findViewById(R.id.id_swipe_category_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // secondCategories is read straight from the activity; two children means the first load
        // of Network is done.
        TestServer.await(() -> a.secondCategories.size() == 2 && first.getChildCount() == 2);
        View network = first.getLayoutManager().findViewByPosition(0);
        // Gifts is chosen and then Network right away, so Gifts' reply can arrive after Network
        // was highlighted again.
        first.getLayoutManager().findViewByPosition(1).performClick();
        network.performClick();
        TestServer.await(() -> !refresh.isRefreshing());
        // Once every refresh has ended, the children must still be Network's, whose first child is
        // Routers.
        assertEquals("Routers", a.secondCategories.get(0).getName());
    }

    @Test
    public void aFailedLoadMoreIsAskedForAgainOnTheNextPull() throws Exception {
        Fragment f = stickers(openCategory(22, "Stickers"));
        GridView grid = f.getView().findViewById(R.id.id_grid_goods_list);
        SwipyRefreshLayout refresh = f.getView().findViewById(R.id.id_swipe_goods_list);
        SwipyRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "refreshListener");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestServer.await(() -> grid.getAdapter().getCount() == 50);
        // The next goods-list reply cannot be read, so the bottom load fails and shows a toast.
        server.garbleNextReply("v4/mall/goods/list.do");
        listener.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // Puts the layout in the state a real pull would, before calling the listener.
        refresh.setRefreshing(true);
        listener.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // The field is read by reflection; once refreshing is false, the retry has finished.
        TestServer.await(() -> !(Boolean) ReflectionHelpers.getField(refresh, "refreshing"));
        // 60 shows that the failed second page was requested again, not skipped.
        assertEquals(60, grid.getAdapter().getCount());
    }

    @Test
    public void goodsWithoutSubCategoriesArrivingWhileTheScreenIsAwayShowOnItsReturn() throws Exception {
        // Started up to resume but not visible, and the main looper is not run, so the reply stays
        // queued.
        ActivityController<SecondCategoryListAty> c = category(22, "Stickers").create().start().resume();
        Handler replies = ReflectionHelpers.getField(c.get(), "handler");
        // the reply waits on the main looper, which the steps up to resume do not run
        for (int i = 0; i < 1500 && !replies.hasMessages(1); i++) Thread.sleep(20);
        // State is saved and the screen stopped before idle() delivers the reply, so it is handled
        // while the screen is away.
        c.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idle();
        c.restart().start().resume().visible();
        // After the return, the goods fragment must exist with a view.
        stickers(c.get());
    }

    @Test
    public void goodsThatFailToLoadAfterTheScreenClosedAreReportedWithoutACrash() throws Exception {
        ActivityController<SecondCategoryListAty> c = category(22, "Stickers").setup();
        stickers(c.get());
        // a host that takes the next request and drops it once the screen has closed
        ServerSocket hold = new ServerSocket(0);
        // accept() waits at most 30 s before throwing, so a request that never comes fails the
        // test instead of hanging it.
        hold.setSoTimeout(30000);
        // New requests go to the socket above instead of the test server.
        UserSession.getInstance().setServerHost(context, "http://127.0.0.1:" + hold.getLocalPort() + "/");
        // The 200 ms delay lets the next goods load run, and it goes to the socket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Blocks until the request connects, so the screen is closed only while that request is
        // still running.
        Socket asked = hold.accept();
        hold.close();
        // The screen is destroyed first; closing the connection afterwards without a reply makes
        // the request fail after the screen is gone.
        c.pause().stop().destroy();
        asked.close();
        // The failure still shows the bad-network toast, and nothing throws.
        TestServer.await(() -> context.getString(R.string.common_bad_net).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aGoodsRowOfAThirdLevelCategoryOpensItsGoods() throws Exception {
        CategoryListAty a = Robolectric.buildActivity(CategoryListAty.class).setup().get();
        // Only the fields the row and the click need, with an empty tag list.
        Goods sticker = JsonUtils.fromJsonSafe("{\"goodsId\":5003,\"name\":\"Sticker No. 3\",\"tags\":[]}", Goods.class);
        RecyclerView.Adapter rows = new ThirdCategoryAdapter(a, Collections.singletonList(sticker));
        // A FrameLayout serves only as the parent for inflating; view type 0 is the only one used
        // here.
        RecyclerView.ViewHolder row = rows.createViewHolder(new FrameLayout(a), 0);
        rows.bindViewHolder(row, 0);
        row.itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // The goods travels in the "param_goods_info" extra as a Serializable, which is how the
        // detail screen can show it without asking the server.
        assertEquals("Sticker No. 3", ((Goods) next.getSerializableExtra("param_goods_info")).getName());
    }
}
