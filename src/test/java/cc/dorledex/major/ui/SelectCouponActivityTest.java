/*
 * Opens SelectCouponActivity with two coupons given as JSON and coupon 9 preselected, taps the
 * first row and reads the picked coupon back from the result, which carries it as JSON under
 * "RESULT".
 */
package cc.dorledex.major.ui;

import android.content.Intent;
import android.widget.ListView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.entity.Coupon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectCouponActivityTest {

    @Test
    public void aPickedCouponIsHandedBackWithItsId() {
        String coupons = "[{\"id\":7,\"title\":\"Cash coupon 5\",\"expireTime\":4102444800000,\"props\":{\"fee\":5,\"reachedPrice\":\"50\"}},"
                + "{\"id\":9,\"title\":\"Cash coupon 3\",\"expireTime\":4102444800000,\"props\":{\"fee\":3,\"reachedPrice\":\"20\"}}]";
        // Coupon 9 is preselected, yet row 0 holds coupon 7, so the tap picks a different coupon
        // than the preselected one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCouponActivity.class)
                .putExtra("couponListJson", coupons).putExtra("selectCoupon", 9L);
        SelectCouponActivity picker = Robolectric.buildActivity(SelectCouponActivity.class, intent).setup().get();

        ((ListView) picker.findViewById(R.id.id_select_coupon_list_view)).performItemClick(null, 0, 0);

        assertTrue(picker.isFinishing());
        // The result code is 1, not Activity.RESULT_OK, which is -1.
        assertEquals(1, shadowOf(picker).getResultCode());
        Coupon picked = JsonUtils.fromJsonSafe(shadowOf(picker).getResultIntent().getStringExtra("RESULT"), Coupon.class);
        assertEquals(7, picked.getId());
        // The fee is compared as a floating value with zero tolerance.
        assertEquals(5, picked.getProps().getFee(), 0);
    }
}
