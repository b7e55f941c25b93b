package cc.dorledex.major.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AccountUtil;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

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
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(textId)).getText().toString();
    }

    private static SecondCategoryListAty openCategory(long id, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondCategoryListAty.class)
                .putExtra("category_id", id).putExtra("category_name", name);
        return Robolectric.buildActivity(SecondCategoryListAty.class, intent).setup().get();
    }

    @Test
    public void topCategoriesShowTheirSubCategoriesAndOpenOne() throws Exception {
        CategoryListAty a = Robolectric.buildActivity(CategoryListAty.class).setup().get();
        final RecyclerView first = a.findViewById(R.id.id_first_category);
        final RecyclerView second = a.findViewById(R.id.id_category_or_goods);
        // the first load starts 200 ms after the screen opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestServer.await(() -> second.getAdapter().getItemCount() == 2 && second.getChildCount() == 2);
        assertEquals("Gifts", name(first, 1, R.id.id_tv_category_name));
        assertEquals("Routers", name(second, 0, R.id.id_iv_recharge_title));

        first.getLayoutManager().findViewByPosition(1).performClick();
        TestServer.await(() -> second.getChildCount() == 2 && name(second, 1, R.id.id_iv_recharge_title).equals("Stickers"));
        second.getLayoutManager().findViewByPosition(1).findViewById(R.id.id_item_category).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SecondCategoryListAty.class.getName(), next.getComponent().getClassName());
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
        SwipyRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "refreshListener");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestServer.await(() -> grid.getAdapter().getCount() == 50 && grid.getChildCount() > 0);
        // each goods picture is as high as it is wide
        View picture = grid.getChildAt(0).findViewById(R.id.id_iv_category_goods);
        assertTrue(picture.getWidth() > 0);
        assertEquals(picture.getWidth(), picture.getHeight());

        listener.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        TestServer.await(() -> grid.getAdapter().getCount() == 60);
        assertEquals("Sticker No. 60", ((Goods) grid.getAdapter().getItem(59)).getName());
        listener.onRefresh(SwipyRefreshLayoutDirection.TOP);
        TestServer.await(() -> grid.getAdapter().getCount() == 50);

        grid.performItemClick(null, 2, 2);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GoodsDetailAty.class.getName(), next.getComponent().getClassName());
        GoodsDetailAty detail = Robolectric.buildActivity(GoodsDetailAty.class, next).setup().get();
        // shown from the goods it was given, without asking the server
        assertFalse(server.lines().toString().contains("v4/mall/goods/detail.do"));
        assertEquals("Sticker No. 3", ((TextView) detail.findViewById(R.id.id_tv_goods_title)).getText().toString());
        assertEquals("$ 0.50", ((TextView) detail.findViewById(R.id.id_goods_discount_price)).getText().toString());
    }
}
