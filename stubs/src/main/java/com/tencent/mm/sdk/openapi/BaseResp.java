/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/** WeChat's answer to a request. */
public abstract class BaseResp {
	static final String KEY_ERR_CODE = "wxapi.resp.errCode";
	static final String KEY_TRANSACTION = "wxapi.resp.transaction";

	public int errCode;
	/** The transaction of the request this answers. */
	public String transaction;

	public void toBundle(Bundle b) {
		b.putInt(KEY_ERR_CODE, errCode);
		b.putString(KEY_TRANSACTION, transaction);
	}

	public void fromBundle(Bundle b) {
		errCode = b.getInt(KEY_ERR_CODE);
		transaction = b.getString(KEY_TRANSACTION);
	}
}
