/*
 * Shows the goods of one tag in a grid, 50 at a time, with a pull at the top to reload and a pull
 * at the bottom to load more. The tag id comes from the start() extras or, failing that, from a
 * tagid parameter in a deep link message; with no positive id nothing is loaded. loadGoods runs
 * each request on a worker thread and posts the result to goodsHandler. The handler replaces or
 * extends the shared goods list, records the page reached, and allows bottom loading only while
 * pages remain. Tapping a goods opens its detail screen.
 */
package cc.dorledex.major.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.CategoryDetailAdp;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.Constants;
import cc.dorledex.major.common.util.DeepLinkRouter;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ParamParser;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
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
 * 标签下的商品列表
 */
public class TagGoodsAty extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_TAG_ID = "tag_id";
    private static final String EXTRA_TAG_NAME = "tag_name";

    /**
     * A value of 0 or less means no tag was found, and onCreate then starts no request.
     */
    private long tagId;
    /**
     * Page numbers start at 1: a pull from the top reloads page 1, a pull from the bottom asks for
     * the next page.
     */
    private int page = 1;
    /**
     * The adapter holds this same list, so it is changed in place.
     */
    private List<Goods> goods = new ArrayList<>();
    private CategoryDetailAdp goodsAdapter;
    private SwipyRefreshLayout refreshLayout;
    private View emptyView;

    private SwipyRefreshLayout.OnRefreshListener refreshListener = new SwipyRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(SwipyRefreshLayoutDirection direction) {
            // A top pull always starts again from page 1. A bottom pull asks for the page after
            // the last one received, e.g. page 2 once page 1 has arrived.
            if (direction == SwipyRefreshLayoutDirection.TOP) {
                loadGoods(1);
            } else if (direction == SwipyRefreshLayoutDirection.BOTTOM) {
                loadGoods(page + 1);
            }
        }
    };

    /**
     * what 1 carries the Fields of a page; 4097 means no response; any other what is the server
     * status with its message.
     */
    private Handler goodsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Every answer ends the refresh animation, whether it succeeded or not.
            refreshLayout.setRefreshing(false);
            switch (msg.what) {
                case 1:
                    Fields fields = (Fields) msg.obj;
                    Page pg = fields.getPage();
                    List<Goods> newGoods = fields.getGoods();
                    // The page the server reports wins. When it reports none or 0, the requested
                    // page carried in arg1 is used.
                    int current = pg != null && pg.getCurrent() > 0 ? pg.getCurrent() : msg.arg1;
                    // Page 1 replaces the list, so a top pull does not duplicate what was shown;
                    // later pages are appended.
                    if (current == 1) {
                        goods.clear();
                    }
                    if (newGoods != null) {
                        goods.addAll(newGoods);
                    }
                    // With current 2 and total 5, both pull directions stay on. At 5 of 5, or with
                    // no page info, only the top pull remains.
                    page = current;
                    // More can be loaded from the bottom only while pages remain.
                    refreshLayout.setDirection(pg != null && current < pg.getTotal()
                            ? SwipyRefreshLayoutDirection.BOTH : SwipyRefreshLayoutDirection.TOP);
                    goodsAdapter.notifyDataSetChanged();
                    // The empty text and the grid swap visibility, so an empty result shows only
                    // the empty text.
                    emptyView.setVisibility(goods.isEmpty() ? View.VISIBLE : View.GONE);
                    refreshLayout.setVisibility(goods.isEmpty() ? View.GONE : View.VISIBLE);
                    break;
                // A failed request leaves the list and page as they were, so the same page can be
                // asked for again.
                case 4097:
                    ToastUtil.show(TagGoodsAty.this, getString(R.string.common_bad_net));
                    break;
                default:
                    ToastUtil.show(TagGoodsAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    /**
     * Both extras are read back in onCreate; a tagId of 0 or less falls back to the deep link.
     */
    public static void start(Context context, long tagId, String tagName) {
        Intent intent = new Intent(context, TagGoodsAty.class);
        intent.putExtra(EXTRA_TAG_ID, tagId);
        intent.putExtra(EXTRA_TAG_NAME, tagName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_tag_goods);
        tagId = getIntent().getLongExtra(EXTRA_TAG_ID, 0);
        String link = getIntent().getStringExtra(DeepLinkRouter.EXTRA_MESSAGE_INFO);
        // The link is consulted only when the extra gave no positive id. It is lowercased first,
        // so the key is found as "tagid" whatever its case in the link.
        if (tagId <= 0 && link != null) {
            String id = ParamParser.parse(link.toLowerCase()).get("tagid");
            if (!TextUtils.isEmpty(id)) {
                tagId = Long.valueOf(id);
            }
        }
        String tagName = getIntent().getStringExtra(EXTRA_TAG_NAME);
        TextView titleView = findViewById(R.id.actionbar_title);
        // A missing name leaves the title empty, as on a deep link start, which gives no name.
        titleView.setText(tagName != null ? tagName : "");
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        emptyView = findViewById(R.id.id_tv_tag_goods_empty);
        refreshLayout = findViewById(R.id.id_swipe_tag_goods);
        refreshLayout.setOnRefreshListener(refreshListener);
        GridView goodsGrid = findViewById(R.id.id_grid_tag_goods);
        goodsAdapter = new CategoryDetailAdp(this, goods);
        goodsGrid.setAdapter(goodsAdapter);
        goodsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions inside the list open a detail screen.
                if (position < goods.size()) {
                    GoodsDetailAty.startWithGoodsId(TagGoodsAty.this, goods.get(position).getGoodsId());
                }
            }
        });
        // The first load turns the spinner on itself, since no pull started it.
        if (tagId > 0) {
            refreshLayout.setRefreshing(true);
            loadGoods(1);
        }
    }

    /**
     * Requests one page of 50 goods of the tag on a worker thread.
     */
    private void loadGoods(final int pageNum) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("tagId", tagId);
                params.put("page", pageNum);
                params.put("pageSize", 50);
                params.put("os", Constants.platformAndroid);
                params.put("time", TimeUtils.formatCurrentTimestamp());
                ServiceData serviceData = new ServerApi().requestServiceWithPropertyAdapter(getApplicationContext(),
                        ServicePath.UrlTypeEnum.TagGoods, params);
                Message msg = goodsHandler.obtainMessage();
                // arg1 carries the requested page so the handler can fall back on it when the
                // response has no page info.
                msg.arg1 = pageNum;
                if (serviceData == null) {
                    msg.what = 4097;
                } else if (serviceData.getStatus() == 1) {
                    Fields fields = serviceData.getFields();
                    Logger.logError(logTag, "tag goods:" + (fields != null ? fields.getGoods() : null));
                    msg.what = 1;
                    // A status-1 answer without fields still arrives as an empty Fields, so the
                    // handler never gets a null obj with what 1.
                    msg.obj = fields != null ? fields : new Fields();
                } else {
                    // Other statuses pass through as the what code, with the server message for
                    // the toast.
                    msg.what = serviceData.getStatus();
                    msg.obj = serviceData.getMsg();
                }
                goodsHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.actionbar_back_btn) {
            finish();
        }
    }
}
