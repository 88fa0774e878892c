/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/** A request from the app to WeChat. */
public abstract class BaseReq {
	private static final String KEY_TRANSACTION = "wxapi.req.transaction";

	public String transaction;

	/** Whether the request holds what WeChat needs to act on it. */
	public abstract boolean checkArgs();

	public void toBundle(Bundle b) {
		b.putString(KEY_TRANSACTION, transaction);
	}

	public void fromBundle(Bundle b) {
		transaction = b.getString(KEY_TRANSACTION);
	}
}
