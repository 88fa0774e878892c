package cn.sharesdk.framework;

/** A sharing platform; the app hands one in to report share results against. */
public abstract class AbstractWeibo {

	/** The parameters of one share, reported back to the listener on completion. */
	public static class ShareParams {
	}
}
