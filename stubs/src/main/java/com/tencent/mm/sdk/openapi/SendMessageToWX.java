/* Stand-in for the WeChat Android SDK (see README): a small working replacement, not the real SDK. */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/** Sharing a message to a chat or the timeline. */
public final class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;
		private static final String KEY_SCENE = "wxapi.req.scene";

		public WXMediaMessage message;
		public int scene;

		@Override
		public boolean checkArgs() {
			// Only the message and media object are checked here; the real SDK's checkArgs also
			// rejects, for example, a thumbnail over 32 KB.
			return message != null && message.mediaObject != null;
		}

		@Override
		public void toBundle(Bundle b) {
			super.toBundle(b);
			b.putInt(KEY_SCENE, scene);
			message.toBundle(b);
		}

		@Override
		public void fromBundle(Bundle b) {
			super.fromBundle(b);
			scene = b.getInt(KEY_SCENE);
			message = new WXMediaMessage();
			message.fromBundle(b);
		}
	}

	public static class Resp extends BaseResp {
	}
}
