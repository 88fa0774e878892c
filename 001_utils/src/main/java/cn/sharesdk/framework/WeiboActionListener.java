/*
 * Receives how a platform action ended: completion with a result map, cancellation, or an error.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/** Hears how a platform action ended. */
public interface WeiboActionListener {

	void onComplete(AbstractWeibo weibo, int action, HashMap<String, Object> res);

	void onCancel(AbstractWeibo weibo, int action);

	void onError(AbstractWeibo weibo, int action, Throwable t);
}
