/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

/** An image, by local path or by URL. */
public class WXImageObject implements WXMediaMessage.MediaObject {
	public String imagePath;
	public String imageUrl;
}
