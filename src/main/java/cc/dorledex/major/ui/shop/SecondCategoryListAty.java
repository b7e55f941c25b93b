/*
 * Opens a category from a starting id and shows its subcategories as tabs, each tab with its own
 * goods grid. When the category has no subcategories, it instead shows a single goods grid for the
 * category itself. onCreate first wires the views and builds the pager adapter over the shared
 * categories and fragments lists. onPreInit then finds the id in the intent extras or in a
 * category link and calls loadCategories. The result comes back through handler, whose
 * handleMessage chooses between the tab layout and goodsContainer.
 */
package cc.dorledex.major.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.CategoryDetailFragAdp;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ParamParser;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.Category;
import cc.dorledex.major.entity.Fields;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.view.AppMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 第二类目以后的分类
 */

public class SecondCategoryListAty extends BaseActivity implements View.OnClickListener {
    private static String TAG             = SecondCategoryListAty.class.getSimpleName();
    /**
     * Extra keys that start writes and onPreInit reads back.
     */
    private static final String EXTRA_CATEGORY_ID="category_id";
    private static final String EXTRA_CATEGORY_NAME="category_name";

    private TextView                        titleView;
    private FragmentStatePagerAdapter pagerAdapter;
    private FrameLayout                     goodsContainer;
    private AppMessage                      appMessage;
    private TabLayout                       tabLayout;
    private ViewPager                       viewPager;
    private long categoryId;

    /**
     * categories and fragments are both given to the pager adapter in initViews. handleMessage
     * fills them with one fragment per category, in the same order, and then notifies the adapter.
     */
    private List<Category> categories = new ArrayList<>();
    List<Fragment>                       fragments = new ArrayList<>();
    private Handler                         handler   = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The progress dialog is closed for every outcome, before the check that skips UI work
            // once the activity is finishing.
            appMessage.cancelProgress();
            if (isFinishing()) {
                return true;
            }
            switch (msg.what) {
                case 1:
                    ServiceData serviceData = (ServiceData) msg.obj;
                    Fields fields = serviceData.getFields();
                    // Falls back to a single goods grid for categoryId when the reply has no
                    // fields, no page, a page size under 1, or a missing or empty category list.
                    if (fields == null || fields.getPage() == null || fields.getCategorys() == null
                            || fields.getPage().getPageSize() < 1 || fields.getCategorys().size() < 1) {
                        showGoodsFragment(categoryId);
                    } else {
                        categories.clear();
                        categories.addAll(fields.getCategorys());
                        goodsContainer.setVisibility(View.GONE);
                        tabLayout.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                        // Each subcategory gets its own SecondCategoryFragment, built with that
                        // subcategory's id, so each tab loads its own goods.
                        for (Category category : categories) {
                            fragments.add(SecondCategoryFragment.newInstance(category.getCategoryId()));
                        }
                        pagerAdapter.notifyDataSetChanged();

                    }
                    break;
                // loadCategories sets 4097 when no ServiceData came back. Server statuses 8193 and
                // 8194 end without a toast, and any other status shows the server's msg.
                case 4097:
                    ToastUtil.show(SecondCategoryListAty.this, getString(R.string.common_bad_net));
                    break;
                case 8193:
                case 8194:
                    break;
                default:
                    ToastUtil.show(SecondCategoryListAty.this, (String) msg.obj);
                    break;
            }
            return true;
        }
    });

    /**
     * Starts the screen for a category: the name becomes the title, and the id is what onPreInit
     * loads.
     */
    public static void start(Context context,long categoryId,String categoryName){
        Logger.logError(TAG, "parentId:"+ categoryId);
        Intent intent = new Intent(context, SecondCategoryListAty.class);
        intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
        intent.putExtra(EXTRA_CATEGORY_NAME, categoryName);
        context.startActivity(intent);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.aty_second_category);
        // initViews must run first, because onPreInit sets the title and starts loading, and the
        // reply needs the adapter, tabs and containers in place.
        initViews();
        onPreInit();
    }

    private void initViews() {
        appMessage = new AppMessage();
        titleView = findViewById(R.id.actionbar_title);
        tabLayout = findViewById(R.id.id_second_c_tablayout);
        viewPager = findViewById(R.id.id_second_c_viewpager);
        goodsContainer = findViewById(R.id.id_layout_goods_list);
        pagerAdapter = new CategoryDetailFragAdp(getSupportFragmentManager(), categories, fragments);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
    }

    private void onPreInit() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A missing id reads as 0, which sends the lookup on to the MessageInfo extra.
        categoryId = bundle.getLong(EXTRA_CATEGORY_ID, 0);
        String categoryName = bundle.getString(EXTRA_CATEGORY_NAME);

        if (categoryId <= 0) {
            String messageInfo = bundle.getString("MessageInfo");
            // The whole link is lowercased before parsing, so the id is looked up under the
            // lowercase key categoryid whatever case the link used.
            if (null != messageInfo && messageInfo.toLowerCase().contains("speedin://category?")) {
                Map<String, String> paramMap = ParamParser.parse(messageInfo.toLowerCase());
                if (paramMap!=null && !TextUtils.isEmpty(paramMap.get("categoryid"))) {
                    categoryId = Long.valueOf(paramMap.get("categoryid"));
                }
            }
        }
        if (!TextUtils.isEmpty(categoryName)){
            titleView.setText(categoryName);
        }

        // Without a positive id from either source, nothing is requested and the progress dialog
        // is never shown.
        if (categoryId > 0) {
            loadCategories(categoryId);
        }
    }

    /**
     * Shows the progress dialog, then asks CategoryList for page 1 of up to 200 children of
     * parentCategoryId in the device language; no later page is ever requested. The reply is
     * posted as code 1 with the whole ServiceData, as the server's status with its msg, or as 4097
     * when nothing came back.
     */
    private void loadCategories(final long parentCategoryId) {
        appMessage.showProgress(this, getString(R.string.common_loading));

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> param = new HashMap<>();
                param.put("page", 1);
                param.put("pageSize", 200);
                param.put("parentCategoryId", parentCategoryId);
                param.put("time", TimeUtils.formatCurrentTimestamp());
                param.put("lang", Utils.getLanguageCode(SecondCategoryListAty.this.getApplicationContext()));
                ServerApi api = new ServerApi();
                ServiceData serviceData = api.requestService(SecondCategoryListAty.this.getApplicationContext(), ServicePath.UrlTypeEnum.CategoryList, param);
                Message msg = handler.obtainMessage();
                if (serviceData != null) {
                    if (serviceData.getStatus() == 1) {
                        msg.what = 1;
                        msg.obj = serviceData;
                    } else {
                        msg.what = serviceData.getStatus();
                        msg.obj = serviceData.getMsg();
                    }
                } else {
                    msg.what = 4097;
                }
                handler.sendMessage(msg);
            }

        });
    }

    /**
     * Hides the tabs and pager and shows goodsContainer holding one SecondCategoryFragment for the
     * given category.
     */
    private void showGoodsFragment(long categoryId) {
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        goodsContainer.setVisibility(View.VISIBLE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace keeps at most one goods fragment in the container, even if this is called again.
        // The reply may come after the state was saved; a screen rebuilt from that state loads
        // its categories again.
        fragmentTransaction.replace(R.id.id_layout_goods_list, SecondCategoryFragment.newInstance(categoryId));
        fragmentTransaction.commitAllowingStateLoss();
    }


    private void onPostInit() {

    }


    @Override
    public void onClick(View v) {
        // Only the action-bar back button is handled, and it closes the screen.
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;

        }
    }





}
