/*
 * Empty subclass that takes all its behavior from the Umeng Weibo share callback activity.
 */
package cc.dorledex.major;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {
}
