/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

/** A web page. */
public class WXWebpageObject implements WXMediaMessage.MediaObject {
	public String webpageUrl;
}
