/*
 * Static helpers that change the activity window's status bar: setColor paints it a solid,
 * optionally darkened colour, and setTranslucentForImageView lets content draw beneath it and
 * pushes one chosen view down. Both clear the translucent flag and enable system bar backgrounds
 * before setting the colour, because setStatusBarColor takes effect only under those window flags.
 */
package cc.dorledex.major.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.DeviceUtil;

/**
 * 状态栏颜色工具
 * The colour is set on Lollipop and later; KitKat can only make the bar translucent.
 */
public class StatusBarUtil {

    /**
     * Paints the status bar with color, darkened by a black layer of statusBarAlpha (0 keeps the
     * colour as it is, 255 gives black).
     */
    public static void setColor(Activity activity, int color, int statusBarAlpha) {
        // Below Lollipop, nothing happens here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(darken(color, statusBarAlpha));
        }
    }

    /**
     * Lets the content (a picture at the top) draw under the status bar, which gets a black layer
     * of statusBarAlpha (0 is fully transparent). needOffsetView, when given, is moved down by the
     * status bar height once, so it stays below the bar.
     */
    public static void setTranslucentForImageView(Activity activity, int statusBarAlpha, View needOffsetView) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Layout fullscreen together with layout stable lets the content start at the top of
            // the window, under the bar.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.argb(statusBarAlpha, 0, 0, 0));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // The tag marks a view that is already offset, so calling again does not add the height
        // twice; views without margin params are left alone.
        if (needOffsetView != null && needOffsetView.getTag(R.id.id_status_bar_offset) == null
                && needOffsetView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) needOffsetView.getLayoutParams();
            lp.topMargin += DeviceUtil.getStatusBarHeight(activity);
            needOffsetView.setLayoutParams(lp);
            needOffsetView.setTag(R.id.id_status_bar_offset, true);
        }
    }

    private static int darken(int color, int alpha) {
        // Zero returns the colour untouched, its alpha included.
        if (alpha == 0) {
            return color;
        }
        // Each channel is scaled by 1 - alpha/255 and rounded: alpha 51 gives 0.8, so red 200
        // becomes 160. The result from Color.rgb is always opaque.
        float a = 1 - alpha / 255f;
        int red = (int) (Color.red(color) * a + 0.5);
        int green = (int) (Color.green(color) * a + 0.5);
        int blue = (int) (Color.blue(color) * a + 0.5);
        return Color.rgb(red, green, blue);
    }
}
