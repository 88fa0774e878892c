/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

/** The app's link to WeChat, made by {@link WXAPIFactory}. */
public interface IWXAPI {

	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	int getWXAppSupportAPI();

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
