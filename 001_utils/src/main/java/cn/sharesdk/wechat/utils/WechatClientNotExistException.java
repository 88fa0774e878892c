/*
 * A checked exception with no state of its own, so callers must catch or declare it.
 */
package cn.sharesdk.wechat.utils;

/** Thrown by a share when WeChat is missing, unsupported, or not registered. */
public class WechatClientNotExistException extends Exception {
	private static final long serialVersionUID = 1L;
}
