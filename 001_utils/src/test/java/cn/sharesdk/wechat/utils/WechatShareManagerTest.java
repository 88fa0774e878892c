/*
 * Tests WechatShareManager and WechatResponseHandler against the stub WeChat SDK under
 * Robolectric. setUp clears the manager singleton by reflection, so each test starts with no app
 * id or handler. Helpers install a fake WeChat package at a chosen API level, pop each started
 * intent and decode it as WeChat would, write PNG files into a temporary folder, and build
 * WeChat's reply intents to start the handler activity. The listener checks that every callback
 * carries the shared weibo and params objects and logs "kind action" into heard, which the
 * callback tests compare in order.
 */
package cn.sharesdk.wechat.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.WeiboActionListener;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXFileObject;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WechatShareManagerTest {
	/**
	 * This is the lowest level at which isTimelineSupported is true; one below it still passes
	 * isWechatAvailable.
	 */
	private static final int TIMELINE_API = 0x21020001;
	/**
	 * These are the leading bytes of a PNG and of a JPEG stream; assertStartsWith uses them to
	 * tell which format a thumbnail was compressed to.
	 */
	private static final byte[] PNG_MAGIC = {(byte) 0x89, 'P', 'N', 'G'};
	private static final byte[] JPEG_MAGIC = {(byte) 0xFF, (byte) 0xD8};

	/**
	 * JUnit deletes the folder and every image written into it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	private WechatShareManager manager;
	/**
	 * The listener compares against these by identity, so a callback carrying another weibo or
	 * params fails the test.
	 */
	private final AbstractWeibo weibo = new AbstractWeibo() {
	};
	private final AbstractWeibo.ShareParams params = new AbstractWeibo.ShareParams();
	private final WechatResponseHandler handler = new WechatResponseHandler(weibo);
	/**
	 * Holds callbacks as "complete N", "cancel N" or "error N", in the order they arrive.
	 */
	private final List<String> heard = new ArrayList<String>();
	private final WeiboActionListener listener = new WeiboActionListener() {
		public void onComplete(AbstractWeibo w, int action, HashMap<String, Object> res) {
			assertSame(weibo, w);
			assertSame(params, res.get("ShareParams"));
			heard.add("complete " + action);
		}

		public void onCancel(AbstractWeibo w, int action) {
			assertSame(weibo, w);
			heard.add("cancel " + action);
		}

		public void onError(AbstractWeibo w, int action, Throwable t) {
			assertSame(weibo, w);
			heard.add("error " + action);
		}
	};

	@Before
	public void setUp() throws Exception {
		// The manager is a process-wide singleton; each test starts as a fresh app would.
		Field instance = WechatShareManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The receiver is null because the field is static; the second null drops the previous
		// test's instance.
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		manager = WechatShareManager.getInstance();
	}

	/** Plays WeChat's part: installs its package, reporting the given API level. */
	private void installWechat(int apiLevel) {
		PackageInfo info = new PackageInfo();
		info.packageName = WXAPIFactory.WECHAT_PACKAGE;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = WXAPIFactory.WECHAT_PACKAGE;
		info.applicationInfo.metaData = new Bundle();
		// The stub's getWXAppSupportAPI reads this int, and a package without meta-data counts as
		// level 0.
		info.applicationInfo.metaData.putInt(WXAPIFactory.META_SUPPORT_API, apiLevel);
		// Installing again with another level replaces what the manager sees, which the
		// availability test relies on as it raises the level step by step.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void registerWithWechat() {
		installWechat(TIMELINE_API);
		manager.register(app, "wx-app");
	}

	/** The request that reached WeChat, read as WeChat reads it. */
	private SendMessageToWX.Req sent(String title, String text, int scene) {
		// Each share must be read exactly once, oldest first; a skipped read makes the next call
		// check the wrong request.
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Checks the intent came from the stub's sendReq, which starts WeChat's package with the
		// SEND action.
		assertEquals(WXAPIFactory.ACTION_SEND, intent.getAction());
		assertEquals(WXAPIFactory.WECHAT_PACKAGE, intent.getPackage());
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Decoding as WeChat would shows that every field survives the Bundle round trip,
		// including the media object's public strings.
		req.fromBundle(intent.getExtras());
		assertEquals(title, req.message.title);
		assertEquals(text, req.message.description);
		assertEquals(scene, req.scene);
		return req;
	}

	/** Writes a width x height image; noise makes it large, one colour small. */
	private String image(String name, int width, int height, boolean noise) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The fixed seed keeps the noise, and so the file size and the thumbnail sample size, the
		// same on every run.
		Random random = new Random(7);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// ORing with Color.BLACK sets the alpha byte to full; noise barely compresses,
				// while a single colour gives a tiny PNG.
				bitmap.setPixel(x, y, noise ? random.nextInt() | Color.BLACK : Color.BLUE);
			}
		}
		File file = folder.newFile(name);
		FileOutputStream out = new FileOutputStream(file);
		// Every file is written as PNG whatever its name, so any difference in thumbnail format
		// can only come from the file name.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	private static void assertStartsWith(byte[] prefix, byte[] data) {
		byte[] head = new byte[prefix.length];
		// A data array shorter than the prefix makes arraycopy throw rather than fail the
		// assertion.
		System.arraycopy(data, 0, head, 0, prefix.length);
		assertArrayEquals(prefix, head);
	}

	/** WeChat's reply to a share, addressed to the activity the manifest declares. */
	private Intent replyIntent(int errCode, String transaction) {
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = errCode;
		resp.transaction = transaction;
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		Intent intent = new Intent().setClassName(app, WechatHandlerActivity.class.getName())
				.putExtras(extras);
		// Fails early if the manifest does not declare the handler activity, rather than with a
		// harder-to-read error when the activity is built.
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		return intent;
	}

	/** Starts the handler activity with WeChat's reply, as Android does. */
	private WechatHandlerActivity reply(int errCode, String transaction) {
		// setup drives the activity through create and resume, so it handles the reply intent as
		// it would on a phone.
		return Robolectric.buildActivity(WechatHandlerActivity.class,
				replyIntent(errCode, transaction)).setup().get();
	}

	@Test
	public void registerTellsWechatTheFirstAppIdOnly() {
		installWechat(TIMELINE_API);
		manager.register(app, "wx-first");
		manager.register(app, "wx-second");

		// Every broadcast so far is listed here, so a single entry proves the second register sent
		// nothing.
		List<Intent> told = shadowOf(app).getBroadcastIntents();
		assertEquals(1, told.size());
		assertEquals("wx-first", told.get(0).getStringExtra(WXAPIFactory.EXTRA_APP_ID));
		assertEquals(app.getPackageName(), told.get(0).getStringExtra(WXAPIFactory.EXTRA_APP_PACKAGE));
		manager.shareText("t", "hi", false, handler);
		assertEquals("wx-first", shadowOf(app).getNextStartedActivity()
				.getStringExtra(WXAPIFactory.EXTRA_APP_ID));
	}

	@Test
	public void availabilityFollowsRegisterWechatAndItsApiLevel() {
		// The checks run from nothing registered, to registered without WeChat, and then up
		// through the API levels.
		assertFalse(manager.isWechatAvailable());
		assertFalse(manager.isTimelineSupported());
		manager.register(app, "wx-app");
		assertFalse(manager.isWechatAvailable());
		// One below MIN_SUPPORTED_API fails the stub's >= test in isWXAppSupportAPI.
		installWechat(WXAPIFactory.MIN_SUPPORTED_API - 1);
		assertFalse(manager.isWechatAvailable());
		// 0x21020000 is still at least 0x21000000, so WeChat counts as available, but it is below
		// TIMELINE_API.
		installWechat(TIMELINE_API - 1);
		assertTrue(manager.isWechatAvailable());
		assertFalse(manager.isTimelineSupported());
		installWechat(TIMELINE_API);
		assertTrue(manager.isTimelineSupported());
	}

	@Test
	public void shareTextToChatAndTimeline() {
		registerWithWechat();
		manager.shareText("title", "hello", false, handler);
		SendMessageToWX.Req req = sent("title", "hello", SendMessageToWX.Req.WXSceneSession);
		assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
		// The transaction begins with the kind of share, here "text".
		assertTrue(req.transaction.startsWith("text"));
		// A text share carries no thumbnail.
		assertNull(req.message.thumbData);
		manager.shareText("title", "hello", true, handler);
		sent("title", "hello", SendMessageToWX.Req.WXSceneTimeline);
	}

	@Test
	public void shareImageByUrlToTimelineHasNoThumbnail() {
		registerWithWechat();
		// An upper-case scheme still counts as a URL: imageUrl is set and imagePath stays null.
		manager.shareImage("title", "pic", "HTTPS://example.org/a.png", true, handler);
		WXImageObject image = (WXImageObject) sent("title", "pic",
				SendMessageToWX.Req.WXSceneTimeline).message.mediaObject;
		assertEquals("HTTPS://example.org/a.png", image.imageUrl);
		assertNull(image.imagePath);
	}

	@Test
	public void shareLocalImageToChatWithThumbnail() throws Exception {
		registerWithWechat();
		// An 8 x 8 solid image is tiny, so its thumbnail is used without downsampling.
		String path = image("a.png", 8, 8, false);
		manager.shareImage("title", "pic", path, false, handler);
		SendMessageToWX.Req req = sent("title", "pic", SendMessageToWX.Req.WXSceneSession);
		assertEquals(path, ((WXImageObject) req.message.mediaObject).imagePath);
		assertNull(((WXImageObject) req.message.mediaObject).imageUrl);
		assertNotNull(req.message.thumbData);
	}

	@Test
	public void shareMusicVideoAndWebpageWithThumbnail() throws Exception {
		registerWithWechat();
		String thumb = image("c.png", 8, 8, false);
		// The fourth argument is the thumbnail path; the same small file serves all three shares.
		manager.shareMusic("song", "by", "http://m/s.mp3", thumb, true, handler);
		WXMediaMessage music = sent("song", "by", SendMessageToWX.Req.WXSceneTimeline).message;
		manager.shareVideo("clip", "v", "http://v/c.mp4", thumb, false, handler);
		WXMediaMessage video = sent("clip", "v", SendMessageToWX.Req.WXSceneSession).message;
		manager.shareWebpage("page", "w", "http://w/p", thumb, true, handler);
		WXMediaMessage page = sent("page", "w", SendMessageToWX.Req.WXSceneTimeline).message;

		assertEquals("http://m/s.mp3", ((WXMusicObject) music.mediaObject).musicUrl);
		assertEquals("http://v/c.mp4", ((WXVideoObject) video.mediaObject).videoUrl);
		assertEquals("http://w/p", ((WXWebpageObject) page.mediaObject).webpageUrl);
		assertNotNull(music.thumbData);
		assertNotNull(video.thumbData);
		assertNotNull(page.thumbData);
	}

	@Test
	public void shareFileToChat() throws Exception {
		registerWithWechat();
		// /sdcard/a.pdf is never created, yet the share goes through; only the thumbnail file is
		// read.
		manager.shareFile("doc", "f", "/sdcard/a.pdf", image("c.png", 8, 8, false), false, handler);
		SendMessageToWX.Req req = sent("doc", "f", SendMessageToWX.Req.WXSceneSession);
		assertEquals("/sdcard/a.pdf", ((WXFileObject) req.message.mediaObject).filePath);
		assertNotNull(req.message.thumbData);
	}

	@Test
	public void largeThumbnailIsDecodedDownsampled() throws Exception {
		registerWithWechat();
		String path = image("big.png", 240, 240, true);
		// Worked example: a 100000-byte file gives ceil(3.05) = 4, so the thumbnail is expected to
		// be 240 / 4 = 60 pixels wide.
		int sample = (int) Math.ceil(new File(path).length() / 32768.0);
		// This guards that the noise really makes the file large enough to force downsampling, or
		// the test would prove nothing.
		assertTrue(sample > 1);
		manager.shareImage("t", "d", path, false, handler);
		byte[] thumb = sent("t", "d", SendMessageToWX.Req.WXSceneSession).message.thumbData;
		Bitmap decoded = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
		assertEquals(240 / sample, decoded.getWidth());
		assertEquals(240 / sample, decoded.getHeight());
	}

	@Test
	public void thumbnailFormatFollowsFileType() throws Exception {
		registerWithWechat();
		// .png and .gif give PNG thumbnails, while .jpg and a name without an extension give JPEG;
		// all four files hold PNG data.
		String[] names = {"a.png", "a.gif", "a.jpg", "a"};
		byte[][] magics = {PNG_MAGIC, PNG_MAGIC, JPEG_MAGIC, JPEG_MAGIC};
		for (int i = 0; i < names.length; i++) {
			manager.shareImage("t", "d", image(names[i], 8, 8, false), false, handler);
			byte[] thumb = sent("t", "d", SendMessageToWX.Req.WXSceneSession).message.thumbData;
			assertStartsWith(magics[i], thumb);
			// A width of 8 shows that small thumbnails keep their full size in either format.
			assertEquals(8, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
		}
	}

	@Test
	public void missingOrNullThumbnailReachesTheCaller() {
		registerWithWechat();
		String missing = new File(folder.getRoot(), "none.png").getPath();
		// Comparing the exact class rejects subclasses, which
		// assertThrows(FileNotFoundException.class) alone would accept.
		assertEquals(FileNotFoundException.class, assertThrows(Exception.class,
				() -> manager.shareMusic("t", "d", "http://m", missing, false, handler)).getClass());
		// A null thumbnail path reaches the caller as a NullPointerException.
		assertThrows(NullPointerException.class,
				() -> manager.shareWebpage("t", "d", "http://w", null, false, handler));
		// Neither failed share started WeChat, so the exceptions are thrown before anything is
		// sent.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void shareWithoutWechatThrowsClientNotExist() {
		// This covers two states: first before any register, then registered but with no WeChat
		// package installed.
		assertEquals(WechatClientNotExistException.class, assertThrows(Exception.class,
				() -> manager.shareText("t", "d", false, handler)).getClass());
		manager.register(app, "wx-app");
		assertEquals(WechatClientNotExistException.class, assertThrows(Exception.class,
				() -> manager.shareText("t", "d", false, handler)).getClass());
	}

	@Test
	public void requestWechatRefusesThrowsFailedToStart() {
		registerWithWechat();
		// WeChat is installed but has no activity that takes the request.
		shadowOf(app).checkActivities(true);
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> manager.shareText("t", "d", false, handler));
		assertEquals("failed to start wechat", e.getMessage());
	}

	@Test
	public void wechatReplyReachesListenerThroughHandlerActivity() {
		registerWithWechat();
		// The callback is set before the share whose replies should reach the listener.
		handler.setShareCallback(params, listener);
		manager.shareText("t", "d", false, handler);
		String transaction = sent("t", "d", SendMessageToWX.Req.WXSceneSession).transaction;

		// Codes 0, -2 and -3 give complete, cancel and error, and the activity finishes itself in
		// each case.
		assertTrue(reply(0, transaction).isFinishing());
		assertTrue(reply(-2, transaction).isFinishing());
		assertTrue(reply(-3, transaction).isFinishing());
		// Auth denied, a communication error or an unsupported type are failures too.
		reply(-4, transaction);
		reply(-1, transaction);
		reply(-5, transaction);
		// The same transaction answered six times gives six callbacks in order, all reporting
		// action 9.
		assertEquals(List.of("complete 9", "cancel 9", "error 9", "error 9", "error 9", "error 9"),
				heard);
	}

	@Test
	public void repliesWithoutHandlerOrListenerGiveNoCallback() {
		registerWithWechat();
		// Before any share the manager holds no handler, so it refuses even a well-formed reply.
		assertFalse(manager.handleIntent(replyIntent(0, "before any share")));
		manager.shareText("t", "d", false, handler);
		// After a share the reply is accepted, but with no callback ever set on the handler,
		// nothing is heard.
		assertTrue(manager.handleIntent(replyIntent(-4, "no listener")));
		assertTrue(heard.isEmpty());
	}
}
