package cn.sharesdk.framework.res;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class R {

	/** Decodes the image file at path; null when it cannot be decoded. */
	public static Bitmap getBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
