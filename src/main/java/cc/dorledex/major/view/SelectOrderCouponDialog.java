/*
 * Dialog with three radio choices for the order discount, built once in the constructor from the
 * coupon, the promotions and the preset way. The select-coupon link keeps the dialog open and asks
 * the listener for a coupon, which comes back through updateCouponInfo. Confirm and cancel report
 * to the listener and then dismiss. The coupon radio is enabled only while a coupon is shown.
 */
package cc.dorledex.major.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import cc.dorledex.major.R;
import cc.dorledex.major.entity.Coupon;
import cc.dorledex.major.entity.SalesPromotion;

/**
 * 选择优惠方式弹窗
 * The order's discount is one of: the triggered promotions (0), a coupon (1) or none (2). The
 * promotion choice shows only when a promotion is triggered; the coupon choice needs a coupon,
 * which "select coupon" lets the user pick (the caller answers with updateCouponInfo). Confirm
 * reports the choice through onSure.
 */
public class SelectOrderCouponDialog extends Dialog implements View.OnClickListener {

    private RadioGroup wayGroup;
    private RadioButton couponRadio;
    private onBtnClickListener btnClickListener;

    /**
     * @param coupon      the coupon chosen so far, or null
     * @param discountWay the way to show checked (0, 1, 2); -1 checks the promotions if triggered,
     *                    else the coupon if there is one, else none
     */
    public SelectOrderCouponDialog(Context context, Coupon coupon, List<SalesPromotion> promotions,
                                   int discountWay, onBtnClickListener listener) {
        super(context);
        this.btnClickListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_order_coupon);
        wayGroup = findViewById(R.id.id_rg_discount_way);
        RadioButton promotionRadio = findViewById(R.id.id_rb_way_promotion);
        couponRadio = findViewById(R.id.id_rb_way_coupon);
        findViewById(R.id.id_tv_select_coupon).setOnClickListener(this);
        findViewById(R.id.id_btn_coupon_sure).setOnClickListener(this);
        findViewById(R.id.id_btn_coupon_cancel).setOnClickListener(this);

        // Same text as the order page: "<event>1:title" per triggered promotion.
        StringBuilder titles = new StringBuilder();
        // Counts only triggered promotions: with A (triggered), B (not) and C (triggered), the
        // text gives event 1 to A and event 2 to C, joined by a newline.
        int index = 1;
        if (promotions != null) {
            for (SalesPromotion promotion : promotions) {
                if (promotion.isTriggered()) {
                    if (titles.length() > 0) {
                        titles.append("\n");
                    }
                    titles.append(context.getString(R.string.fill_event)).append(index).append(":")
                            .append(promotion.getTitle());
                    index++;
                }
            }
        }
        // A null list, or one with no triggered promotion, leaves titles empty, and that hides the
        // promotion radio.
        boolean hasPromotion = titles.length() > 0;
        promotionRadio.setText(titles);
        promotionRadio.setVisibility(hasPromotion ? View.VISIBLE : View.GONE);
        showCoupon(coupon);

        // Example of the default: no triggered promotion and a non-null coupon give way 1.
        if (discountWay == -1) {
            discountWay = hasPromotion ? 0 : (coupon != null ? 1 : 2);
        }
        // Any way other than 0 or 1, such as 5, checks the none radio.
        wayGroup.check(discountWay == 0 ? R.id.id_rb_way_promotion
                : discountWay == 1 ? R.id.id_rb_way_coupon : R.id.id_rb_way_none);
    }

    /**
     * The coupon the user picked in the coupon list: shown and checked.
     */
    public void updateCouponInfo(Coupon coupon) {
        showCoupon(coupon);
        if (coupon != null) {
            wayGroup.check(R.id.id_rb_way_coupon);
        }
    }

    private void showCoupon(Coupon coupon) {
        if (coupon != null) {
            couponRadio.setText(getContext().getString(R.string.fill_coupon) + ":" + coupon.getTitle());
        }
        // A null coupon disables the radio and leaves its text as it was.
        couponRadio.setEnabled(coupon != null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.id_tv_select_coupon) {
            btnClickListener.selectCoupon();
            // Returns before dismiss, so the dialog stays up to receive the picked coupon.
            return;
        }
        if (id == R.id.id_btn_coupon_sure) {
            int checked = wayGroup.getCheckedRadioButtonId();
            // With no radio checked, the id is -1 and the policy reported is 2.
            btnClickListener.onSure(checked == R.id.id_rb_way_promotion ? 0
                    : checked == R.id.id_rb_way_coupon ? 1 : 2);
        } else {
            // Any other clicked view, here the cancel button, counts as cancel.
            btnClickListener.onCancel();
        }
        dismiss();
    }

    public interface onBtnClickListener {
        /**
         * @param policy 0 使用促销, 1 使用代金券, 2 不使用优惠
         */
        void onSure(int policy);

        void onCancel();

        /** 去选择代金券 */
        void selectCoupon();
    }
}
