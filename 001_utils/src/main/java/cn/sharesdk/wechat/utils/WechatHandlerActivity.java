/*
 * An invisible activity that forwards its launch intent to the shared manager's handleIntent, then
 * finishes at once.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle bundle) {
		// 隐藏此Activity
		setTheme(android.R.style.Theme_Translucent);
		super.onCreate(bundle);

		WechatShareManager.getInstance().handleIntent(getIntent());
		finish();
	}
	
}
