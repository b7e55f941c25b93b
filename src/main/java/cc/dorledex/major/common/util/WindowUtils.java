/*
 * Blocks and restores touch input on an activity's window by setting or clearing
 * FLAG_NOT_TOUCHABLE; touches stay blocked until enableTouch runs.
 */
package cc.dorledex.major.common.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 窗口工具类
 *
 */
public class WindowUtils {
  /**
   * 使窗口不接收触摸事件
   */
  public static void disableTouch(Activity activity) {
    activity.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }

  /**
   * 恢复窗口接收触摸事件
   */
  public static void enableTouch(Activity activity) {
    activity.getWindow().clearFlags((WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
  }
}
