/*
 * Lets the user pick one coupon from a list passed in as JSON and returns it to the caller.
 * onCreate parses the couponListJson extra, finds the coupon whose id matches the selectCoupon
 * extra and gives that position to TicketsLVAdapter as the highlight. Tapping a row records it and
 * finishes. The action-bar back button and system back also finish, and every path calls
 * saveSelection first, so the result is set before the activity closes.
 */
package cc.dorledex.major.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.TicketsLVAdapter;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.entity.Coupon;

import java.util.List;

public class SelectCouponActivity extends BaseActivity implements View.OnClickListener , TicketsLVAdapter.OnCouponClickListener{


    private String subtitle = "";
    private View titleBottomLine;
    private TicketsLVAdapter couponAdapter;
    private List<Coupon> coupons ;
    /**
     * -1 means no coupon is selected, and saveSelection then adds no RESULT extra.
     */
    private int selectPosition = -1;
    private long selectedCouponId = -1;
    private String pageKey = "lastShowPage";
    private int lastPosition;
    private TextView priceView;
    private TextView countView;
    private TextView titleView;
    private TextView tipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tickets);
        Intent intent = getIntent();
        String couponListJson = intent.getStringExtra("couponListJson");
        selectedCouponId = intent.getLongExtra("selectCoupon", -1L);
        // Without the JSON extra coupons stays null; findCouponPosition then returns -1, so
        // nothing is highlighted.
        if (couponListJson != null) {
            coupons = JsonUtils.jsonToList(couponListJson, Coupon[].class);
        }
        selectPosition = findCouponPosition(selectedCouponId, coupons);
        initViews();
    }

    private void initViews() {

        TextView textView = findViewById(R.id.actionbar_title);
        textView.setText(getString(R.string.select_coupon));

        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);

        titleBottomLine = findViewById(R.id.id_title_bottom_line);
        titleBottomLine.setVisibility(View.GONE);

        ListView lv = findViewById(R.id.id_select_coupon_list_view);
        couponAdapter = new TicketsLVAdapter(this, coupons, 1, 0, true, this);
        couponAdapter.setSelectPosition(selectPosition);
        lv.setAdapter(couponAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap always replaces the selection; leaving by back instead keeps the selection
                // the screen opened with.
                selectPosition = position;
                couponAdapter.setSelectPosition(selectPosition);
                couponAdapter.notifyDataSetChanged();
                saveSelection();

                finish();
            }
        });
    }

    /*
     * 根据优惠券id在优惠券列表中找到对应的位置
     * 如果id不在优惠券列表中，则返回-1
     * */
    private int findCouponPosition(long couponId, List<Coupon> coupons) {

        // A null or empty list means no match, giving -1.
        if (coupons == null || coupons.size() <= 0) {
            return  -1;
        }

        for (int i = 0; i < coupons.size(); i++) {
            // The first coupon with a matching id wins if ids repeat.
            if (coupons.get(i).getId() == couponId) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onShareClick(Coupon coupon) {

    }

    @Override
    public void onUseNowClick(int position) {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                // The result must be set before finish, because finish is what delivers it to the
                // caller.
                saveSelection();
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // saveSelection runs before the superclass call, because that call finishes the activity
        // and the result must already be set.
        saveSelection();

        super.onBackPressed();
    }

    /**
     * Result code is always 1. The caller tells "no coupon" by a missing RESULT extra. The coupon
     * is sent as JSON with its id, which the caller sends with the order.
     */
    public void saveSelection() {
        // The Intent only carries the result back; its target component is not started.
        Intent intent = new Intent(this, SelectCouponActivity.class);
        if (selectPosition >= 0) {
            intent.putExtra("RESULT",  JsonUtils.toJson(coupons.get(selectPosition)));
        }
        setResult(1, intent);
    }
}
