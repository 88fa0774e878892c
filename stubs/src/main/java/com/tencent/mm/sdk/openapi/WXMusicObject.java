/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

/** Music at a URL. */
public class WXMusicObject implements WXMediaMessage.MediaObject {
	public String musicUrl;
}
