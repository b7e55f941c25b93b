/*
 * Shows a two-level product category browser: a vertical list of first-level categories on the
 * left and a three-column grid of the selected category's children on the right. On start, a
 * worker thread resolves a root category id and requests its children, and the reply, routed
 * through categoryHandler on the main thread, fills the first-level list. The handler then
 * immediately requests the first entry's children. Tapping a first-level entry highlights it,
 * clears the grid and calls showChildCategories, which serves children from goodsCache or requests
 * them. Tapping a grid entry opens SecondCategoryListAty.
 */
package cc.dorledex.major.ui.shop;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Category;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.Goods;
import cc.dorledex.major.entity.RepMsg;
import cc.dorledex.major.entity.ServiceData;

import com.bumptech.glide.Glide;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品分类页面
 */
public class CategoryListAty extends BaseActivity implements View.OnClickListener {

    private RecyclerView firstCategoryView;
    private RecyclerView categoryOrGoodsView;
    private CommonAdapter firstCategoryAdapter;

    /**
     * Backing list of firstCategoryAdapter, only ever cleared and refilled in place so the adapter
     * keeps seeing the same list object.
     */
    private List<Category> firstCategories = new ArrayList<>();
    /**
     * Backing list of the grid adapter, likewise mutated in place; filled from a cache hit or from
     * a matching reply.
     */
    List<Category> secondCategories = new ArrayList<>();

    /**
     * Child category lists keyed by parent category id, written by the handler and read by
     * showChildCategories so revisiting a category skips the network.
     */
    private Map<Long, List> goodsCache = new HashMap<>();
    /**
     * The highlighted first-level category; a child list that comes back for another one is only
     * cached, not shown.
     */
    private long selectedCategoryId;

    /**
     * Bundle key that carries the requested parent id alongside each reply, so the handler knows
     * which category the children belong to.
     */
    private static final String categoryIdKey = "key_category_id";
    private SwipeRefreshLayout refreshLayout;
    private TextView titleView;
    CommonAdapter secondCategoryAdapter;
    /**
     * Built during field initialisation on the main thread, so its callback runs there even though
     * messages are sent from worker threads.
     */
    private Handler categoryHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Replies arriving after the activity has started finishing are dropped without
            // touching views.
            if (!isFinishing()) {
                switch (msg.what) {
                    case 1:

                        ServiceData serviceData = (ServiceData) msg.obj;
                        Fields mFields = serviceData.getFields();
                        if (mFields != null && mFields.getCategorys() != null && mFields.getCategorys().size() > 0) {
                            // arg1 is the code the request was started with: 257 means the root's
                            // children, which become the first-level list; 258 means a first-level
                            // category's children, which feed the grid.
                            if (msg.arg1 == 257) {
                                firstCategories.clear();

                                firstCategories.addAll(mFields.getCategorys());

                                firstCategoryAdapter.notifyDataSetChanged();
                                // 加载第一分类的的二级分类
                                loadFirstChildCategories();
                            } else if (msg.arg1 == 258) {
                                refreshLayout.setRefreshing(false);

                                List<Category> categories = mFields.getCategorys();

                                // Example: the user taps id 5, then id 9 before 5's reply arrives;
                                // the reply for 5 then fails this test and the grid is left for
                                // 9's data.
                                if (msg.getData().getLong(categoryIdKey) == selectedCategoryId) {
                                    secondCategories.clear();
                                    secondCategories.addAll(categories);
                                    secondCategoryAdapter.notifyDataSetChanged();
                                }

                                // The id comes from the request, not the response, so the cache
                                // key is always the parent that was asked for.
                                Long categoryId = msg.getData().getLong(categoryIdKey);
                                if (secondCategories != null && secondCategories.size() > 0 && categoryId > 0) {
                                    //缓存子分类
                                    goodsCache.put(categoryId, categories);
                                }
                            }

                        } else {
                            // An empty or missing category list only stops the spinner; existing
                            // lists are left as they are.
                            refreshLayout.setRefreshing(false);
                        }

                        break;
                    // 4097 is the code requestChildCategories sends when no response came back at
                    // all.
                    case 4097:
                        refreshLayout.setRefreshing(false);
                        ToastUtil.show(CategoryListAty.this, getString(R.string.common_bad_net));
                        break;

                    // These two codes just stop the spinner without a toast.
                    case 8193:

                        refreshLayout.setRefreshing(false);
                        break;

                    case 8194:

                        refreshLayout.setRefreshing(false);
                        break;
                    // Any other status is a server failure whose message text sits in obj and is
                    // shown as a toast.
                    default:
                        refreshLayout.setRefreshing(false);

                        ToastUtil.show(CategoryListAty.this, (String) msg.obj);
                        break;
                }
            }
            // Returning true marks the message handled, so the Handler's own handleMessage is not
            // called.
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_category_list);
        // Views and adapters must exist before loadInitialData, because its delayed runnable and
        // the handler both use refreshLayout and the adapters.
        initViews();
        loadInitialData();
    }

    private void initViews() {
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        refreshLayout = findViewById(R.id.id_swipe_category_list);

        firstCategoryView = findViewById(R.id.id_first_category);
        categoryOrGoodsView = findViewById(R.id.id_category_or_goods);
        titleView = findViewById(R.id.actionbar_title);

        titleView.setText(getString(R.string.category_title));
        firstCategoryAdapter = new CommonAdapter(this, R.layout.item_first_category,firstCategories) {
            // Starts at 0, so the first row is highlighted before any tap, matching
            // loadFirstChildCategories, which selects index 0.
            long selectedPosition;
            @Override
            protected void convert(ViewHolder viewHolder, Object item, int position) {
                bindCategory(viewHolder, (Category) item, position);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The cast selects the ViewHolder overload below, which hands binding to the
                // superclass.
                onBindViewHolder((ViewHolder) holder, position);
            }

            protected void bindCategory(ViewHolder holder, final Category category, final int position){
                holder.setText(R.id.id_tv_category_name, category.getName());
                // Only the row whose position equals selectedPosition shows the marker view and
                // the highlight colour; every other row gets the grey colour.
                holder.setVisible(R.id.id_view_selected_category, (position == selectedPosition));
                holder.setTextColor(R.id.id_tv_category_name, (position == selectedPosition) ? ContextCompat.getColor(getApplicationContext(), R.color.cl2fc78e) : ContextCompat.getColor(getApplicationContext(), R.color.cl666666));
                holder.getConvertView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position, id and highlight are updated, and the grid is emptied before
                        // loading, so children of the previous category are never shown under the
                        // new selection.
                        selectedPosition = position;
                        selectedCategoryId = category.getCategoryId();
                        notifyDataSetChanged();
                        secondCategories.clear();
                        secondCategoryAdapter.notifyDataSetChanged();

                        showChildCategories(category.getCategoryId());
                    }
                });
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
            }
        };
        firstCategoryView.setLayoutManager(new LinearLayoutManager(this));
        firstCategoryView.setAdapter(firstCategoryAdapter);

        secondCategoryAdapter = new CommonAdapter(this, R.layout.item_second_category, secondCategories) {
            @Override
            protected void convert(ViewHolder holder, Object item, int position) {
                bindCategory(holder, (Category) item, position);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                onBindViewHolder((ViewHolder) holder, position);
            }
            protected void bindCategory(ViewHolder holder, final Category category, int position){
                holder.setText(R.id.id_iv_recharge_title, category.getName());
                // Glide loads each child's image into the cell's icon view asynchronously.
                Glide.with(CategoryListAty.this).load(category.getImageUrl()).into((ImageView) holder.getView(R.id.id_iv_recharge_icon));
                holder.setOnClickListener(R.id.id_item_category, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the next level with the tapped child's id and name.
                        SecondCategoryListAty.start(mContext,category.getCategoryId(),category.getName());
                    }
                });
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
            }
        };
        // Children are laid out three per row.
        categoryOrGoodsView.setLayoutManager(new GridLayoutManager(this,3));
        categoryOrGoodsView.setAdapter(secondCategoryAdapter);

    }

    private void loadInitialData() {
        // Runs on the main thread after 200 ms: switches the spinner on, then starts the fetch
        // chain with code 257.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                fetchFirstCategories(257);
            }
        }, 200);
    }
    /**
     * 加载第一分类的数据
     */
    private void fetchFirstCategories(final int firstCode) {
        // All network work runs off the main thread; results reach the UI only as messages to
        // categoryHandler.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = categoryHandler.obtainMessage();
                // The root category is resolved by the fixed name passed here, before any category
                // list is requested.
                RepMsg repMsg = new ServerApi()
                        .resolveRootCategory(CategoryListAty.this.getApplicationContext(), "SpeedinGoods");
                Logger.logError(logTag, "请求到的商品信息 === " + repMsg);
                // On success the child request runs synchronously on this same worker thread,
                // passing firstCode through so the handler fills the first-level list.
                if (repMsg.getState() == 1) {
                    long rootCategoryId = repMsg.getLongA();
                    requestChildCategories(rootCategoryId, firstCode);
                } else {
                    // On failure the state becomes the message code and strA the toast text shown
                    // by the handler's default branch.
                    msg.what = repMsg.getState();
                    msg.obj = repMsg.getStrA();
                    categoryHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * 请求子类数据
     */
    private void requestChildCategories(long parentCategoryId, int firstCode) {
        // Must be called from a worker thread, since requestService runs the network call directly
        // on the calling thread.
        Map<String, Object> data = new HashMap<>();
        // Requests a single page of up to 200 children; anything beyond that is not fetched.
        data.put("page", 1);
        data.put("pageSize", 200);
        data.put("parentCategoryId", parentCategoryId);
        data.put("time", TimeUtils.formatCurrentTimestamp());
        data.put("lang", Utils.getLanguageCode(getApplicationContext()));
        // The request map also carries the current timestamp and the device language code.
        ServiceData serviceData = new ServerApi().requestService(getApplicationContext(), ServicePath.UrlTypeEnum.CategoryList, data);

        Message msg = categoryHandler.obtainMessage();
        // Exactly one message is sent per call: success, a server status with its message, or 4097
        // when no response came back.
        if (serviceData != null) {
            if (serviceData.getStatus() == 1) {
                msg.what = 1;
                // On success the caller's code and the parent id travel with the data so the
                // handler can route and match it.
                msg.arg1 = firstCode;
                msg.obj = serviceData;
                Bundle bundle = new Bundle();
                bundle.putLong(categoryIdKey, parentCategoryId);
                msg.setData(bundle);
            } else {

                msg.what = serviceData.getStatus();
                msg.obj = serviceData.getMsg();
            }
        } else {
            msg.what = 4097;
        }
        categoryHandler.sendMessage(msg);

    }

    /**
     * 加载第一分类的子分类
     */
    private void loadFirstChildCategories() {
        // Called from the handler after the first-level list has been filled.
        if (firstCategories.size() > 0) {
            // Set on the main thread before the worker starts, so the reply's parent id matches
            // the check in the handler and the grid is filled.
            selectedCategoryId = firstCategories.get(0).getCategoryId();
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    Category first = firstCategories.get(0);
                    requestChildCategories(first.getCategoryId(), 258);
                }
            });

        } else {
            // With no first-level categories nothing is requested, so the spinner is stopped here.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * 显示分类
     */
    private void showChildCategories(final long categoryId) {
        // Ids of zero or below are ignored: no cache lookup and no request.
        if (categoryId > 0) {

            if (goodsCache.containsKey(categoryId)) {
                List children = goodsCache.get(categoryId);
                // A cached but empty list is treated as a miss and falls through to a fresh
                // request.
                if (children != null && children.size() > 0) {
                    Logger.logError(logTag, "本地已经请求了分类：" + categoryId);
                    //本地已缓存非空数据时直接展示，不再请求
                    secondCategories.clear();
                    secondCategories.addAll(children);
                    secondCategoryAdapter.notifyDataSetChanged();
                    return;
                }
            }

            // The spinner is switched off again by the handler's 258 branch or its error branches.
            refreshLayout.setRefreshing(true);

            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    // Code 258 routes the reply to the grid and to the cache, not to the
                    // first-level list.
                    requestChildCategories(categoryId, 258);
                }
            });
        }
    }

    //商品处理
    private Handler goodsHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    List<Goods> goods = ((List<Goods>) msg.obj);
                    if (goods != null && goods.size() > 0 && goods.get(0) != null) {

                        goodsCache.put(goods.get(0).getCategoryId(), goods);
                    }

                    secondCategoryAdapter.notifyDataSetChanged();
                    break;
                case 257:

                    ToastUtil.show(CategoryListAty.this.getApplicationContext(), (String) msg.obj);
                    break;

            }

            return true;
        }
    });

    /**
     * 请求商品数据
     */
    private void loadGoods(final long categoryId) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> requestJsonData = new HashMap<>();
                requestJsonData.put("page", 1);
                requestJsonData.put("pageSize", 100);
                requestJsonData.put("os", "ANDROID");
                requestJsonData.put("categoryId", categoryId);
                requestJsonData.put("time", TimeUtils.formatCurrentTimestamp());
                ServiceData serviceData = new ServerApi().requestServiceWithPropertyAdapter(getApplicationContext(),
                        ServicePath.UrlTypeEnum.GoodsList, requestJsonData);

                Message msg = goodsHandler.obtainMessage();
                if (serviceData != null) {
                    if (serviceData.getStatus() == 1) {
                        Fields mFields = serviceData.getFields();
                        if (mFields != null && mFields.getGoods() != null) {

                            List<Goods> goods = mFields.getGoods();
                            Logger.logError(logTag, "goods:" + goods);
                            if (goods != null) {
                                msg.obj = goods;
                                msg.what = 1;
                            } else {
                                msg.what = 258;
                            }

                        } else {
                            msg.what = 258;
                        }

                    } else {
                        msg.what = serviceData.getStatus();
                        msg.obj = serviceData.getMsg();
                    }
                } else {
                    msg.what = 257;
                    msg.obj = getString(R.string.common_bad_net);
                }
                goodsHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the action-bar back button is handled; it closes the screen.
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
        }
    }
}
