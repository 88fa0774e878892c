/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

import java.lang.reflect.Field;

/** A shared message: its texts, thumbnail and one media object. */
public class WXMediaMessage {
	private static final String KEY_TITLE = "wxapi.message.title";
	private static final String KEY_DESCRIPTION = "wxapi.message.description";
	private static final String KEY_THUMB_DATA = "wxapi.message.thumbData";
	private static final String KEY_MEDIA_KIND = "wxapi.message.mediaKind";
	private static final String KEY_MEDIA_FIELD = "wxapi.media.";

	/** A kind of media: its public String fields travel with the message. */
	public interface MediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public MediaObject mediaObject;

	void toBundle(Bundle b) {
		b.putString(KEY_TITLE, title);
		b.putString(KEY_DESCRIPTION, description);
		b.putByteArray(KEY_THUMB_DATA, thumbData);
		b.putString(KEY_MEDIA_KIND, mediaObject.getClass().getName());
		try {
			for (Field f : mediaObject.getClass().getFields()) {
				b.putString(KEY_MEDIA_FIELD + f.getName(), (String) f.get(mediaObject));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	void fromBundle(Bundle b) {
		title = b.getString(KEY_TITLE);
		description = b.getString(KEY_DESCRIPTION);
		thumbData = b.getByteArray(KEY_THUMB_DATA);
		try {
			mediaObject = (MediaObject) Class.forName(b.getString(KEY_MEDIA_KIND))
					.getDeclaredConstructor().newInstance();
			for (Field f : mediaObject.getClass().getFields()) {
				f.set(mediaObject, b.getString(KEY_MEDIA_FIELD + f.getName()));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("unreadable media object", e);
		}
	}
}
