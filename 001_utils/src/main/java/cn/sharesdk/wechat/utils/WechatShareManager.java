/*
 * Holds one WeChat API object in a process-wide singleton and builds share requests for text,
 * image, music, video, web page and file messages. register must run first: until then the api is
 * null, the checks return false and every share throws. Each share method fills a media message,
 * picks the timeline scene when silent and the chat session otherwise, stores the given handler
 * and sends through sendRequest. WechatHandlerActivity later passes WeChat's reply intent to
 * handleIntent, which dispatches it to the most recently stored handler.
 */
package cn.sharesdk.wechat.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.sharesdk.framework.res.R;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXFileObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/** 微信分享接口管理器 */
public class WechatShareManager {
	private static WechatShareManager instance;
	private IWXAPI api;
	private IWXAPIEventHandler eventHandler;

	/**
	 * The first call creates the instance and later calls return it, so every caller shares one
	 * api and one stored handler.
	 */
	public static WechatShareManager getInstance() {
		if (instance == null) {
			instance = new WechatShareManager();
		}
		return instance;
	}

	private WechatShareManager() {
	}

	/**
	 * Only the first call creates and registers the api; later calls are ignored, even with
	 * another appId or context.
	 */
	public void register(Context context, String appId) {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(context, appId, true);
			api.registerApp(appId);
		}
	}

	/**
	 * False before register, when WeChat is not installed, or when it does not report API support.
	 */
	public boolean isWechatAvailable() {
		if (api == null) {
			return false;
		}

		if (!api.isWXAppInstalled()) {
			return false;
		}
		if (!api.isWXAppSupportAPI()) {
			return false;
		}

		return true;
	}

	public boolean isTimelineSupported() {
		if (api == null) {
			return false;
		}

		int wxSdkVersion = api.getWXAppSupportAPI();
		// Timeline sharing needs the installed WeChat's reported API level to reach this
		// threshold; below it, or before register, the result is false.
		return wxSdkVersion >= 0x21020001;
	}

	public boolean handleIntent(Intent data) {
		boolean result = false;
		// Returns false without reading the intent until register has run and some share has
		// stored a handler.
		if (api != null && eventHandler != null) {
			result = api.handleIntent(data, eventHandler);
		}
		return result;
	}

	public void shareText(String title, String text, boolean silent, WechatResponseHandler wxHandler) {
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		WXMediaMessage msg = new WXMediaMessage();
		msg.title = title;
		msg.mediaObject = textObj;
		msg.description = text;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "text" + System.currentTimeMillis();
		req.message = msg;
		// The same mapping appears in every share method: silent sends to the timeline, otherwise
		// to a chat session.
		req.scene = silent? SendMessageToWX.Req.WXSceneTimeline: SendMessageToWX.Req.WXSceneSession;

		// Stored before sending so the reply routed through handleIntent reaches this handler; the
		// next share replaces it.
		eventHandler = wxHandler;
		sendRequest(req);
	}

	public void shareImage(String title, String text, String path, boolean silent,
			WechatResponseHandler wxHandler) {
		WXImageObject imgObj = new WXImageObject();
		boolean withThumbnail = false;
		if (path != null) {
			String lower = path.toLowerCase();
			// An http or https path goes in as imageUrl with no thumbnail, and any other non-null
			// path is treated as a local file and gets one. A null path leaves both unset.
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				imgObj.imageUrl = path;
			} else {
				imgObj.imagePath = path;
				withThumbnail = true;
			}
		}

		WXMediaMessage msg = new WXMediaMessage();
		msg.title = title;
		msg.mediaObject = imgObj;
		msg.description = text;
		if (withThumbnail) {
			msg.thumbData = buildThumbData(path);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "img" + System.currentTimeMillis();
		req.message = msg;
		req.scene = silent ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;

		eventHandler = wxHandler;
		sendRequest(req);
	}

	public void shareMusic(String title, String text, String musicurl, String path,
			boolean silent, WechatResponseHandler wxHandler) {
		WXMusicObject musicObj = new WXMusicObject();
		musicObj.musicUrl = musicurl;

		WXMediaMessage msg = new WXMediaMessage();
		msg.title = title;
		msg.description = text;
		msg.mediaObject = musicObj;
		// buildThumbData runs on the path unconditionally, so a null or missing path throws here
		// and nothing is sent.
		msg.thumbData = buildThumbData(path);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "music" + System.currentTimeMillis();
		req.message = msg;
		req.scene = silent? SendMessageToWX.Req.WXSceneTimeline: SendMessageToWX.Req.WXSceneSession;

		eventHandler = wxHandler;
		sendRequest(req);
	}

	public void shareVideo(String title, String text, String videourl, String path,
			boolean silent, WechatResponseHandler wxHandler) {
		WXVideoObject videoObj = new WXVideoObject();
		videoObj.videoUrl = videourl;

		WXMediaMessage msg = new WXMediaMessage();
		msg.title = title;
		msg.description = text;
		msg.mediaObject = videoObj;
		msg.thumbData = buildThumbData(path);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "video" + System.currentTimeMillis();
		req.message = msg;
		req.scene = silent? SendMessageToWX.Req.WXSceneTimeline: SendMessageToWX.Req.WXSceneSession;

		eventHandler = wxHandler;
		sendRequest(req);
	}

	public void shareWebpage(String title, String text, String weburl, String path,
			boolean silent, WechatResponseHandler wxHandler) {
		WXWebpageObject webpageObj = new WXWebpageObject();
		webpageObj.webpageUrl = weburl;

		WXMediaMessage msg = new WXMediaMessage();
		msg.title = title;
		msg.description = text;
		msg.mediaObject = webpageObj;
		msg.thumbData = buildThumbData(path);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = silent? SendMessageToWX.Req.WXSceneTimeline: SendMessageToWX.Req.WXSceneSession;

		eventHandler = wxHandler;
		sendRequest(req);
	}

	public void shareFile(String title, String text, String filepath, String thumbpath,
			boolean silent, WechatResponseHandler wxHandler) {
		WXFileObject fileObj = new WXFileObject();
		fileObj.filePath = filepath;

		WXMediaMessage msg = new WXMediaMessage();
		msg.title = title;
		msg.description = text;
		msg.mediaObject = fileObj;
		msg.thumbData = buildThumbData(thumbpath);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = "appdata" + System.currentTimeMillis();
		req.message = msg;
		req.scene = silent? SendMessageToWX.Req.WXSceneTimeline: SendMessageToWX.Req.WXSceneSession;

		eventHandler = wxHandler;
		sendRequest(req);
	}

	/**
	 * Returns compressed thumbnail bytes for the image file at path. Any failure, including a
	 * missing file or a failed decode, leaves unchecked through sneakyThrow.
	 */
	private byte[] buildThumbData(String path) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				throw new FileNotFoundException();
			}

			Bitmap bm = R.getBitmap(path);
			Bitmap thumb = null;
			// Example: a 100000-byte file gives a scale of about 3.05, so inSampleSize is 4 and
			// the decode returns a quarter of the width and height. A file of 32768 bytes or less
			// gives a scale of at most 1, and bm is used as it is.
			double scale = file.length() / 32768.0;
			if (scale > 1) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = (int) Math.ceil(scale);
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;

				FileInputStream is = new FileInputStream(path);
				try {
					thumb = BitmapFactory.decodeStream(is, null, options);
				} finally {
					is.close();
				}
			} else {
				thumb = bm;
			}
			// Rejects a failed decode or a recycled bitmap here, so empty thumb data is never
			// returned.
			if (thumb == null || thumb.isRecycled()) {
				throw new RuntimeException("checkArgs fail, thumbData is invalid");
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;
			String type = getContentType(path);
			// PNG for png and gif types; any other type, the octet-stream fallback included, is
			// written as JPEG at quality 100.
			if (type.endsWith("png") || type.endsWith("gif")) {
				cf = Bitmap.CompressFormat.PNG;
			}
			thumb.compress(cf, 100, baos);
			baos.flush();
			baos.close();
			// When the scale is at most 1, thumb and bm are the same object, and the isRecycled
			// checks keep it from being recycled twice.
			if (thumb != null && !thumb.isRecycled()) {
				thumb.recycle();
			}
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}

			return baos.toByteArray();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Asks the JDK file-name map first, and only when that gives no type does it test the
	 * lowercased name's ending. For example, "a.PNG" becomes image/png and "a.xyz" becomes
	 * application/octet-stream. The endings are matched without a dot.
	 */
	private String getContentType(String filename) {
		String type = URLConnection.getFileNameMap().getContentTypeFor(filename);
		if (type == null || type.length() <= 0) {
			if (filename.toLowerCase().endsWith("jpg")
					|| filename.toLowerCase().endsWith("jpeg")) {
				type = "image/jpeg";
			} else {
				if (filename.toLowerCase().endsWith("png")) {
					type = "image/png";
				} else {
					if (filename.toLowerCase().endsWith("gif")) {
						type = "image/gif";
					} else {
						type = "application/octet-stream";
					}
				}
			}
		}
		return type;
	}

	/**
	 * Throws WechatClientNotExistException when register has not run or WeChat is missing or
	 * unsupported, and a RuntimeException when sendReq returns false.
	 */
	private void sendRequest(BaseReq req) {
		try {
			if (!isWechatAvailable()) {
				throw new WechatClientNotExistException();
			}
			if (!api.sendReq(req)) {
				throw new RuntimeException("failed to start wechat");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/** Rethrows any throwable, checked ones included, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the throwable leaves unchanged; the return
		// type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
