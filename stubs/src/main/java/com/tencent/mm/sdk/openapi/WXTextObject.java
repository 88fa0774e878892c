/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

/** Plain text. */
public class WXTextObject implements WXMediaMessage.MediaObject {
	public String text;
}
