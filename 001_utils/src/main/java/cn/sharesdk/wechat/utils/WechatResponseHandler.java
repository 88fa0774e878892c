/*
 * Receives WeChat SDK callbacks for one platform object and turns each share response into a
 * listener call for success, cancel or error. setShareCallback must run before the response
 * arrives, because onResp reads the params and listener it stores. Incoming requests from WeChat
 * are ignored.
 */
package cn.sharesdk.wechat.utils;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.WeiboActionListener;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;

public class WechatResponseHandler implements IWXAPIEventHandler {
	private AbstractWeibo weibo;
	private AbstractWeibo.ShareParams shareParams;
	private WeiboActionListener listener;

	public WechatResponseHandler(AbstractWeibo weibo) {
		this.weibo = weibo;
	}

	/**
	 * Replaces any earlier params and listener; on success the stored params are handed back in
	 * the result map under "ShareParams".
	 */
	public void setShareCallback(AbstractWeibo.ShareParams shareParams, WeiboActionListener l) {
		this.shareParams = shareParams;
		this.listener = l;
	}

	public void onReq(BaseReq req) {

	}

	/**
	 * Every code other than 0 and -2 reports an error. Without a listener, every response is
	 * dropped.
	 */
	public void onResp(BaseResp resp) {
		// 9 is the share action code reported to the listener
		switch (resp.errCode) {
		case 0:
			if (listener != null) {
				HashMap<String, Object> res = new HashMap<String, Object>();
				res.put("ShareParams", shareParams);
				listener.onComplete(weibo, 9, res);
			}
			break;
		case -2:
			if (listener != null) {
				listener.onCancel(weibo, 9);
			}
			break;
		default:
			if (listener != null) {
				listener.onError(weibo, 9, new Throwable());
			}
			break;
		}
	}
}
