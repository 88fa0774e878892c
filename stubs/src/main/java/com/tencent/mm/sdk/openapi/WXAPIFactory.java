/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Makes the app's link to WeChat. WeChat is the installed package {@link #WECHAT_PACKAGE}; the
 * API level it supports is the int meta-data {@link #META_SUPPORT_API} of its application.
 */
public final class WXAPIFactory {
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String META_SUPPORT_API = "com.tencent.mm.SUPPORT_API";
	/** The lowest API level this SDK works with. */
	public static final int MIN_SUPPORTED_API = 0x21000000;
	/** Broadcast to WeChat by registerApp. */
	public static final String ACTION_REGISTER = "com.tencent.mm.sdk.openapi.REGISTER";
	/** Starts WeChat with a request from sendReq. */
	public static final String ACTION_SEND = "com.tencent.mm.sdk.openapi.SEND";
	public static final String EXTRA_APP_ID = "wxapi.appId";
	public static final String EXTRA_APP_PACKAGE = "wxapi.appPackage";

	private WXAPIFactory() {
	}

	/**
	 * This stub ignores checkSignature; in the real SDK it asks that WeChat's app signature be
	 * verified.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context, appId);
	}

	private static final class WXApi implements IWXAPI {
		private final Context context;
		private final String appId;

		WXApi(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		public boolean registerApp(String appId) {
			if (!isWXAppInstalled()) {
				return false;
			}
			context.sendBroadcast(new Intent(ACTION_REGISTER).setPackage(WECHAT_PACKAGE)
					.putExtra(EXTRA_APP_ID, appId)
					.putExtra(EXTRA_APP_PACKAGE, context.getPackageName()));
			return true;
		}

		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		public boolean isWXAppSupportAPI() {
			return getWXAppSupportAPI() >= MIN_SUPPORTED_API;
		}

		public int getWXAppSupportAPI() {
			try {
				Bundle meta = context.getPackageManager()
						.getApplicationInfo(WECHAT_PACKAGE, PackageManager.GET_META_DATA).metaData;
				return meta == null ? 0 : meta.getInt(META_SUPPORT_API);
			} catch (PackageManager.NameNotFoundException e) {
				return 0;
			}
		}

		public boolean sendReq(BaseReq req) {
			if (!isWXAppInstalled() || !req.checkArgs()) {
				return false;
			}
			Bundle b = new Bundle();
			req.toBundle(b);
			Intent intent = new Intent(ACTION_SEND).setPackage(WECHAT_PACKAGE).putExtras(b)
					.putExtra(EXTRA_APP_ID, appId)
					.putExtra(EXTRA_APP_PACKAGE, context.getPackageName())
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}

		/** Hands WeChat's reply to a send to the handler; false for any other intent. */
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle b = intent == null ? null : intent.getExtras();
			if (b == null || !b.containsKey(BaseResp.KEY_ERR_CODE)
					|| !b.containsKey(BaseResp.KEY_TRANSACTION)) {
				return false;
			}
			SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
			resp.fromBundle(b);
			handler.onResp(resp);
			return true;
		}
	}
}
