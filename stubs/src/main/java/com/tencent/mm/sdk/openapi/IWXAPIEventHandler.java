/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

/** Receives what WeChat sends back to the app. */
public interface IWXAPIEventHandler {

	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
