/*
 * Hands a VIEW intent that carries a data URI to DeepLinkRouter as its full data string, then
 * finishes at once, so this activity never stays open; any other intent just closes it.
 */
package cc.dorledex.major;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cc.dorledex.major.common.util.DeepLinkRouter;

public class UrlAty extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handleViewIntent();
	}

	void handleViewIntent() {
		Intent queryIntent = getIntent();
		String action = queryIntent.getAction();
		Uri uri = queryIntent.getData();
		if (Intent.ACTION_VIEW.equals(action) && uri != null) {

			DeepLinkRouter.navigateToUrl(this, queryIntent.getDataString());

		}

		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
