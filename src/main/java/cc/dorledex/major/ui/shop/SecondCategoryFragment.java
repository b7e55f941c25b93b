/*
 * Shows one category's goods in a grid that pages through the server's goods list. The category id
 * comes from the arguments set by newInstance. initViews wires the grid and the pull-to-refresh
 * layout, then starts the first load of page 1. Each pull calls loadGoods, which hands the request
 * to ThreadUtil.execute and posts the outcome to handler as a message code. handleMessage stops
 * the spinner and then either updates page, the allowed pull directions and the shared goods list,
 * or shows a toast.
 */
package cc.dorledex.major.ui.shop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cc.dorledex.major.BaseFragment;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.CategoryDetailAdp;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.Page;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.view.swiperefresh.SwipyRefreshLayout;
import cc.dorledex.major.view.swiperefresh.SwipyRefreshLayoutDirection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分类的商品列表
 */
public class SecondCategoryFragment extends BaseFragment {

    private static final String  PARAM_CATEGORY_ID = "param_category_id";
    /**
     * Stays 0 when the fragment has no arguments, and loadGoods still sends that value as
     * categoryId.
     */
    private long                                categoryId;
    /**
     * Page numbers start at 1. A pull from the top asks for page 1 and a pull from the bottom asks
     * for the next page. Only a reply with goods moves this, to the page number the server reports,
     * so a failed pull asks for the same page again.
     */
    private int                                 page     = 1;
    /**
     * This same list is handed to the adapter in initViews, so replies change it in place rather
     * than replacing it; the click listener also reads from it by position.
     */
    List<Goods>                                 goods = new ArrayList<>();
    private CategoryDetailAdp                   goodsAdapter;
    private GridView goodsGrid;
    private SwipyRefreshLayout                  refreshLayout;
    private SwipyRefreshLayout.OnRefreshListener refreshListener = new SwipyRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {
            // A top pull restarts from page 1, and a bottom pull asks for one page past the last
            // page that arrived, so page 2 follows after page 1 was shown.
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                loadGoods(categoryId, 1);
            } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                loadGoods(categoryId, page + 1);
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards against a position past the end of the list, so a click with no matching
            // goods does nothing.
            if (position < goods.size()) {
                GoodsDetailAty.startWithGoods(activity, goods.get(position));
            }
        }
    };

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Runs before the switch so the spinner stops for every outcome, including failures
            // and empty replies.
            refreshLayout.setRefreshing(false);
            switch (msg.what) {
                case 1:
                    Fields fields = (Fields) msg.obj;
                    Page page = fields.getPage();
                    List<Goods> goods = fields.getGoods();
                    // A reply with an empty goods list changes nothing: page, the pull directions
                    // and the list all stay as they were.
                    if (page != null && goods != null && goods.size() > 0) {
                        if (page.getCurrent() > 0) {
                            SecondCategoryFragment.this.page = page.getCurrent();
                        }
                        // Loading more from the bottom stays on only while the current page number
                        // is below the total of pages. With 3 pages, page 2 allows both
                        // directions, while page 3 allows a pull from the top only.
                        if (page.getCurrent()>0 && page.getCurrent() < page.getTotal()) {
                            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
                        } else {
                            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                        }
                        // Page 1 replaces the list and any other page is appended. With 50 goods
                        // per page, pages 1 and 2 leave 100 items, and a later top pull leaves
                        // only the 50 of page 1.
                        if (page.getCurrent()==1) {
                            SecondCategoryFragment.this.goods.clear();
                        }
                        SecondCategoryFragment.this.goods.addAll(goods);
                        goodsAdapter.notifyDataSetChanged();
                    }
                    break;
                // 257 means no reply came at all, and loadGoods puts the network-error text in
                // obj.
                case 257:
                    ToastUtil.show(activity, (String) msg.obj);
                    break;
                // 258 is a reply without goods; any other status carries the server's message.
                case 258:
                    ToastUtil.show(activity, activity.getString(R.string.common_bad_server));
                    break;
                default:
                    ToastUtil.show(activity, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    /**
     * Stores the id in the arguments, so onCreate finds it again when the system recreates the
     * fragment.
     */
    public static SecondCategoryFragment newInstance(long categoryId) {
        Bundle args = new Bundle();
        args.putLong(PARAM_CATEGORY_ID, categoryId);
        SecondCategoryFragment fragment = new SecondCategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            categoryId = bundle.getLong(PARAM_CATEGORY_ID);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_second_category;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        refreshLayout = view.findViewById(R.id.id_swipe_goods_list);
        goodsGrid = view.findViewById(R.id.id_grid_goods_list);

        goodsAdapter = new CategoryDetailAdp(activity, goods);
        goodsGrid.setAdapter(goodsAdapter);
        goodsGrid.setOnItemClickListener(itemClickListener);
        refreshLayout.setOnRefreshListener(refreshListener);
        // After 200 ms the spinner is shown, page is reset to 1 and page 1 is requested, so the
        // grid fills without the user pulling.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                page = 1;
                loadGoods(categoryId, page);
            }
        }, 200);
    }


    @Override
    protected void lazyLoad(boolean isVisibleToUser) {

    }


    /**
     * Asks ServicePath.UrlTypeEnum.GoodsList for pageNum with up to 50 goods, then turns the
     * outcome into a message. Code 1 carries Fields when goods are present, 258 means fields or
     * goods are missing, and 257 means no ServiceData came back. Any other outcome uses the
     * server's status as the code and its msg as the text.
     */
    private void loadGoods(final long categoryId, final int pageNum) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> param = new HashMap<>();
                param.put("page", pageNum);
                param.put("pageSize", 50);
                param.put("os", "ANDROID");
                param.put("categoryId", categoryId);
                param.put("time", TimeUtils.formatCurrentTimestamp());

                ServerApi api = new ServerApi();
                ServiceData serviceData = api.requestServiceWithPropertyAdapter(activity, ServicePath.UrlTypeEnum.GoodsList, param);
                // obtainMessage ties the message to handler, so sendMessage delivers it to
                // handleMessage, where the views are touched.
                Message msg = handler.obtainMessage();
                if (serviceData != null) {
                    if (serviceData.getStatus() == 1) {
                        Fields fields = serviceData.getFields();
                        if (fields == null || fields.getGoods() == null) {
                            msg.what = 258;
                        } else {
                            List<Goods> newGoods = fields.getGoods();
                            Logger.logError(logTag, "goods:" + newGoods);
                            if (newGoods != null) {
                                msg.obj = fields;
                                msg.what = 1;
                            } else {
                                msg.what = 258;
                            }

                        }
                    } else {
                        msg.what = serviceData.getStatus();
                        msg.obj = serviceData.getMsg();
                    }
                } else {
                    msg.what = 257;
                    msg.obj = activity.getString(R.string.common_bad_net);
                }
                handler.sendMessage(msg);
            }
        });
    }

}
