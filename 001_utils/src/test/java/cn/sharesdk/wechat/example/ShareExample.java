/*
 * Runs the README flow under Robolectric, from registering with WeChat to a reply reaching the
 * listener. It installs a fake WeChat package at a timeline-capable API level and registers the
 * manager. It then shares a text to a chat and a generated PNG to the timeline, reading each
 * outgoing request back with the SDK's own Req.fromBundle. Finally it builds WeChat's success
 * reply for the last transaction and starts the activity that reply names, so the handler can
 * report to the listener. The order matters: install, register, set the callback, share, then
 * reply, with each started intent read exactly once, oldest first.
 */
package cn.sharesdk.wechat.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.WeiboActionListener;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;
import cn.sharesdk.wechat.utils.WechatResponseHandler;
import cn.sharesdk.wechat.utils.WechatShareManager;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example. The library has no main, so this runs under Robolectric, which plays
 * Android; the example plays the app that shares and WeChat on the phone, and no more.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

	@Test
	public void run() throws Exception {
		// Robolectric's application shadows the package manager and records started activities, so
		// the example can both install WeChat and see what was sent.
		Application app = RuntimeEnvironment.getApplication();

		// WeChat on the phone: its package, reporting the API level it supports.
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = WXAPIFactory.WECHAT_PACKAGE;
		wechat.applicationInfo = new ApplicationInfo();
		wechat.applicationInfo.packageName = WXAPIFactory.WECHAT_PACKAGE;
		wechat.applicationInfo.metaData = new Bundle();
		// This is the lowest level at which the manager reports timeline support;
		// WechatShareManagerTest shows one below it is available but not timeline-capable.
		wechat.applicationInfo.metaData.putInt(WXAPIFactory.META_SUPPORT_API, 0x21020001);
		// This must come before register, since the stub's registerApp returns false without
		// broadcasting when the package is absent.
		shadowOf(app.getPackageManager()).installPackage(wechat);

		// The app: registers, then shares a text to a chat and a photo to the timeline.
		WechatShareManager manager = WechatShareManager.getInstance();
		// Only the first register takes effect; the unit test shows a second app id is neither
		// broadcast nor sent with later shares.
		manager.register(app, "wx0123456789abcdef");
		System.out.println("WeChat available: " + manager.isWechatAvailable()
				+ ", timeline supported: " + manager.isTimelineSupported());

		// An empty subclass is enough here, because the listener receives this same object back as
		// its weibo argument, as the unit test asserts.
		WechatResponseHandler handler = new WechatResponseHandler(new AbstractWeibo() {
		});
		// Set before sharing; on completion res holds the ShareParams given here under the key
		// "ShareParams".
		handler.setShareCallback(new AbstractWeibo.ShareParams(), new WeiboActionListener() {
			public void onComplete(AbstractWeibo weibo, int action, HashMap<String, Object> res) {
				System.out.println("listener heard: onComplete, action " + action
						+ ", with ShareParams: " + (res.get("ShareParams") != null));
			}

			public void onCancel(AbstractWeibo weibo, int action) {
				System.out.println("listener heard: onCancel, action " + action);
			}

			public void onError(AbstractWeibo weibo, int action, Throwable t) {
				System.out.println("listener heard: onError, action " + action);
			}
		});

		// The false argument picks the chat scene; true picks the timeline.
		manager.shareText("Weather", "Sunny, 24 C", false, handler);
		// This pops the text share's intent, so the next call reads the image share's and not this
		// one.
		printReachedWechat(app);

		File photo = new File(app.getCacheDir(), "sky.png");
		Bitmap sky = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The fixed seed makes the noise, and so the file size, the same on every run.
		Random random = new Random(1);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				// ORing with 0xFF000000 forces full alpha; random RGB barely compresses, so the
				// PNG runs well past 32768 bytes and its thumbnail is decoded downsampled by
				// ceil(length / 32768).
				sky.setPixel(x, y, 0xFF000000 | random.nextInt());
			}
		}
		FileOutputStream out = new FileOutputStream(photo);
		// PNG is lossless, so Android ignores the quality value of 100.
		sky.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("photo: " + photo.length() + " bytes");
		// A local .png path sets imagePath and gives a PNG thumbnail; true sends it to the
		// timeline.
		manager.shareImage("Sky", "Today's sky", photo.getPath(), true, handler);
		String transaction = printReachedWechat(app);

		// WeChat answers the last share; Android starts the activity that the reply names.
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		// 0 is the success code, which reaches the listener as onComplete; -2 gives onCancel and
		// the other codes give onError.
		resp.errCode = 0;
		resp.transaction = transaction;
		Bundle extras = new Bundle();
		// This writes both the errCode and transaction keys; the stub's handleIntent returns false
		// unless both are present.
		resp.toBundle(extras);
		Intent reply = new Intent().setClassName(app, WechatHandlerActivity.class.getName())
				.putExtras(extras);
		// If the manifest does not declare the handler activity, resolveActivity gives null and
		// this dereference fails.
		ActivityInfo target = app.getPackageManager().resolveActivity(reply, 0).activityInfo;
		Activity started = Robolectric.buildActivity(
				Class.forName(target.name).asSubclass(Activity.class), reply).setup().get();
		System.out.println(target.name + " finishing: " + started.isFinishing());
	}

	/** Prints the request that reached WeChat, read as WeChat reads it; returns its transaction. */
	private static String printReachedWechat(Application app) {
		// fromBundle rebuilds the transaction, scene and message, recreating the media object from
		// its class name.
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// getNextStartedActivity removes the oldest unread started intent; with none left it gives
		// null and getExtras throws.
		req.fromBundle(shadowOf(app).getNextStartedActivity().getExtras());
		// A text share carries no thumbnail, so this is null for the first share.
		byte[] thumb = req.message.thumbData;
		System.out.println("reached WeChat: " + req.message.mediaObject.getClass().getSimpleName()
				+ " to " + (req.scene == SendMessageToWX.Req.WXSceneTimeline ? "timeline" : "chat")
				+ ", title \"" + req.message.title + "\", thumbnail "
				+ (thumb == null ? "none" : thumb.length + " bytes"));
		return req.transaction;
	}
}
