/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

/** A video at a URL. */
public class WXVideoObject implements WXMediaMessage.MediaObject {
	public String videoUrl;
}
