/*
 * Opens the invite-friends web page through WebActivity. It builds the page address from the
 * invite URL plus the signed-in user's id, token and language code, then writes the title and
 * address into its own intent for WebActivity to read.
 */
package cc.dorledex.major.ui.user;

import android.content.Context;
import android.os.Bundle;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Constants;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.ui.WebActivity;

/**
 * 邀请好友页：用户身份附在邀请页地址上，由 WebActivity 加载
 */
public class InviteFriendWebActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // WebActivity 在 onCreate 中按 intent 的 web_title、web_url 加载页面
        Context context = getApplicationContext();
        String url = ServicePath.inviteFriendsUrl + "?userId=" + UserSession.getInstance().getUserId(context)
                + "&token=" + UserSession.getInstance().getToken(context)
                + "&lang=" + Utils.getLanguageCode(context);
        // These extras must be written before super.onCreate, which reads them to load the page;
        // put after it, they would not be used for the first load.
        getIntent().putExtra(Constants.webTitleKey, getString(R.string.invite_friend_title));
        getIntent().putExtra(Constants.webUrlKey, url);
        super.onCreate(savedInstanceState);
    }
}
