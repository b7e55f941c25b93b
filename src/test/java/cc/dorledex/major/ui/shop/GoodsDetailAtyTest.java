/*
 * Exercises GoodsDetailAty and the pages it opens against the shared TestServer. It covers loading
 * goods by id and by deep link, choosing a SKU in the picker fragment and putting it in the cart,
 * handing goods to FillOrderAty, toggling a favourite, opening tag pages, and copying the
 * customer-service number. Each test starts signed out. signIn logs in and empties the server
 * cart, while cartRequest and serverCart read or change that cart with the session's userId and
 * token, the way the app sends them. open waits for the goods title because the detail arrives
 * asynchronously.
 */
package cc.dorledex.major.ui.shop;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.DeepLinkRouter;
import cc.dorledex.major.common.util.ServicePath.UrlTypeEnum;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Cart;
import cc.dorledex.major.entity.CartGoods;
import cc.dorledex.major.entity.GoodsForOrder;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.testsupport.Payments;
import cc.dorledex.major.testsupport.TestServer;
import cc.dorledex.major.ui.sku.SelectGoodsSkuFrag;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The goods page against stubs/server (shop.json: 1001 a router with colour and plug SKUs, 1003 one SKU). */
@RunWith(RobolectricTestRunner.class)
public class GoodsDetailAtyTest {

    /**
     * Shared by the whole class, so server-side state such as carts and favourites lasts from test
     * to test.
     */
    @ClassRule
    public static final TestServer server = new TestServer();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Clearing login data first means tests that never call signIn browse signed out.
        AccountUtil.clearLoginData(context);
        server.useIn(context);
    }

    /** signs in as free@mail.example, whose cart is then emptied */
    static void signIn(Context context) throws Exception {
        Payments.login(context, "free@mail.example", "free123456");
        // Status 1 from CartClear counts as success. Anything else fails the test at once, instead
        // of letting it run with leftover lines.
        assertEquals(1, cartRequest(context, UrlTypeEnum.CartClear, null).getStatus());
    }

    /** a cart request of the signed-in user, the way the app sends it */
    static ServiceData cartRequest(Context context, UrlTypeEnum type, List<CartGoods> items) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(context));
        params.put("token", UserSession.getInstance().getToken(context));
        // With null items the request carries only the credentials, which is what CartClear and
        // CartList are sent with.
        if (items != null) params.put("cartItems", items);
        return new ServerApi().requestService(context, type, params);
    }

    /** the server's cart lines of the signed-in user */
    static List<CartGoods> serverCart(Context context) {
        List<CartGoods> lines = new ArrayList<>();
        // The reply groups lines into Cart entries, and their goods are flattened here in reply
        // order.
        for (Cart cart : cartRequest(context, UrlTypeEnum.CartList, null).getFields().getCart()) lines.addAll(cart.getGoods());
        return lines;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static GoodsDetailAty open(long goodsId, String title) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailAty.class).putExtra("goods_id", goodsId);
        final GoodsDetailAty a = Robolectric.buildActivity(GoodsDetailAty.class, intent).setup().get();
        // The title fills in only once the detail reply has arrived, so a matching title marks the
        // page as loaded.
        TestServer.await(() -> text(a, R.id.id_tv_goods_title).equals(title));
        return a;
    }

    /** ticks the picker's radio with that text */
    private static void choose(View root, String value) {
        // Walks the view tree depth-first and clicks every TextView, radio buttons included, whose
        // text equals value. It does not stop at the first match.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(value)) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) choose(((ViewGroup) root).getChildAt(i), value);
        }
    }

    @Test
    public void aGoodsOpensByIdAndByLink() throws Exception {
        GoodsDetailAty a = open(1001, "Home Router AX");
        // Goods with several SKUs show the lowest and highest price joined by "~". A single-SKU
        // goods, like 1003 below, shows one price with two decimals.
        assertEquals("$ 59.0~62.0", text(a, R.id.id_goods_discount_price));
        assertEquals("$ 79.0~82.0", text(a, R.id.id_goods_original_price));

        DeepLinkRouter.navigateToUrl(context, "speedin://goodsDetail?goodsId=1003");
        // The deep link starts its activity from the application, so the intent is taken from the
        // application's shadow and built into a second page.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final GoodsDetailAty b = Robolectric.buildActivity(GoodsDetailAty.class, next).setup().get();
        TestServer.await(() -> text(b, R.id.id_tv_goods_title).equals("Travel Router Mini"));
        assertEquals("$ 29.90", text(b, R.id.id_goods_discount_price));
    }

    @Test
    public void aPickedSkuAndCountGoIntoTheCartAndTheBadgeCountsThem() throws Exception {
        signIn(context);
        // Syncing module control sets the module_mall_cart preference, and the page is opened only
        // after that preference is true.
        new ServerApi().syncModuleControl(context);
        TestServer.await(() -> Utils.getBooleanPreference(context, "module_mall_cart", false));
        final GoodsDetailAty a = open(1001, "Home Router AX");
        // no SKU chosen yet: the picker opens
        a.findViewById(R.id.id_tv_put_cart).performClick();
        // Idling the main looper runs the pending fragment transaction, so the picker tagged
        // "dialog" can be found.
        shadowOf(Looper.getMainLooper()).idle();
        SelectGoodsSkuFrag picker = (SelectGoodsSkuFrag) a.getSupportFragmentManager().findFragmentByTag("dialog");
        choose(picker.getView(), "White");
        choose(picker.getView(), "EU");
        // One tap on plus raises the count from 1 to 2, shown as "x2".
        picker.getView().findViewById(R.id.id_tv_sku_plus).performClick();
        picker.getView().findViewById(R.id.id_tv_sku_confirm).performClick();
        assertEquals(context.getString(R.string.goods_selected) + "White EU  x2", text(a, R.id.id_selected_sku));

        a.findViewById(R.id.id_tv_put_cart).performClick();
        TestServer.await(() -> text(a, R.id.id_tv_cart_num).equals("2"));
        CartGoods line = serverCart(context).get(0);
        // White with EU is SKU 13 in the stub data, the same SKU FillOrderAtyTest orders from
        // goods 1001.
        assertEquals(13, line.getSkuId());
        assertEquals(2, line.getCount());

        // White/EU has 3 in stock: two more are refused with the server's reason
        a.findViewById(R.id.id_tv_put_cart).performClick();
        // 2 already in the cart plus 2 more would exceed the 3 in stock. The toast carries the
        // server's text, and the badge stays at 2.
        TestServer.await(() -> "Only 3 left in stock".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("2", text(a, R.id.id_tv_cart_num));
    }

    @Test
    public void buyNowHandsTheGoodsSkuAndCountToFillOrder() throws Exception {
        signIn(context);
        GoodsDetailAty a = open(1003, "Travel Router Mini");
        a.findViewById(R.id.id_buy_goods_now).performClick();
        // Buy now starts FillOrderAty for a result, so the intent is read from the for-result
        // record. Goods 1003 has one SKU, so no picker step is needed first.
        Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(FillOrderAty.class.getName(), next.getComponent().getClassName());
        assertEquals(FillOrderAty.PLACE_GOODS, next.getIntExtra("arg_place", 0));
        GoodsForOrder order = (GoodsForOrder) next.getSerializableExtra("arg_goods");
        assertEquals(1003, order.getGoods().getGoodsId());
        assertEquals(31, order.getSelectedSku().getId());
        assertEquals(1, order.getSelectedCount());
    }

    @Test
    public void aFavouriteIsKeptByTheServerAndCanBeUndone() throws Exception {
        signIn(context);
        GoodsDetailAty a = open(1002, "Mesh Router Duo");
        a.findViewById(R.id.id_rl_collect_goods).performClick();
        final View icon = a.findViewById(R.id.id_iv_collect);
        // The favourite state is read from the icon's background drawable, by the resource it was
        // created from.
        TestServer.await(() -> shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.goods_collected);

        // a later visit asks the server
        GoodsDetailAty b = open(1002, "Mesh Router Duo");
        final View again = b.findViewById(R.id.id_iv_collect);
        // On the new page the background may still be null until the favourite check replies,
        // hence the null guard.
        TestServer.await(() -> again.getBackground() != null
                && shadowOf(again.getBackground()).getCreatedFromResId() == R.drawable.goods_collected);
        b.findViewById(R.id.id_rl_collect_goods).performClick();
        TestServer.await(() -> shadowOf(again.getBackground()).getCreatedFromResId() == R.drawable.goods_collect_normal);
        Map<String, Object> params = new HashMap<>();
        params.put("userId", UserSession.getInstance().getUserId(context));
        params.put("token", UserSession.getInstance().getToken(context));
        params.put("goodsId", 1002);
        // Asking the server directly confirms that the undo reached it: CheckFavorite now answers
        // with status 0.
        assertEquals(0, new ServerApi().requestService(context, UrlTypeEnum.CheckFavorite, params).getStatus());
    }

    @Test
    public void aPromotionTagOpensItsGoods() throws Exception {
        GoodsDetailAty a = open(1001, "Home Router AX");
        RecyclerView promotions = a.findViewById(R.id.id_recycler_tag_list);
        // Idling lets the RecyclerView lay out its rows, so its first child exists before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        promotions.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TagGoodsAty.class.getName(), next.getComponent().getClassName());
        final TagGoodsAty tag = Robolectric.buildActivity(TagGoodsAty.class, next).setup().get();
        final GridView grid = tag.findViewById(R.id.id_grid_tag_goods);
        // The tag page loads its goods after setup. The promotion tag holds two goods in the stub
        // data.
        TestServer.await(() -> grid.getAdapter().getCount() == 2);
        assertEquals("Summer sale", text(tag, R.id.actionbar_title));
    }

    @Test
    public void aLabelTagOpensItsGoods() throws Exception {
        GoodsDetailAty a = open(1001, "Home Router AX");
        ViewGroup labels = a.findViewById(R.id.id_flow_label);
        // Label tags are the children of the flow layout. The first one's text becomes the tag
        // page's title.
        labels.getChildAt(0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TagGoodsAty.class.getName(), next.getComponent().getClassName());
        TagGoodsAty tag = Robolectric.buildActivity(TagGoodsAty.class, next).setup().get();
        assertEquals("New", text(tag, R.id.actionbar_title));
    }

    @Test
    public void customerServiceWithoutQqCopiesTheNumber() throws Exception {
        // The number is stored under qq_custom_qq before the page opens. The click copies it to
        // the clipboard and shows the customer_qq_copied_to_search toast.
        Utils.setStringPreference(context, "qq_custom_qq", "800012345");
        GoodsDetailAty a = open(1003, "Travel Router Mini");
        a.findViewById(R.id.id_rl_detail_customer_service).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNotNull(clipboard.getText());
        assertEquals("800012345", clipboard.getText().toString());
        assertEquals(context.getString(R.string.customer_qq_copied_to_search), ShadowToast.getTextOfLatestToast());
    }
}
