// Stand-in for the maker's Netroid HTTP library: fetches an image (from the cache unless forced) and decodes it
// within the given size.
package com.duowan.mobile.netroid.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;

public class ImageRequest extends Request<Bitmap> {
	private final int mMaxWidth;
	private final int mMaxHeight;
	private final Bitmap.Config mConfig;

	/** maxWidth/maxHeight 0: no limit. */
	public ImageRequest(String url, Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config config) {
		super(Method.GET, url, listener);
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
		mConfig = config;
		setForceUpdate(false);
	}

	@Override
	protected Bitmap parseNetworkResponse(NetworkResponse response) throws NetroidError {
		byte[] data = response.data;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		// Only power-of-two sampling with no rescale: a 1000-pixel-wide image under a 300 limit
		// comes out 250 wide, where the library's ImageRequest scales it to 300.
		int sample = 1;
		while ((mMaxWidth > 0 && opts.outWidth / sample > mMaxWidth)
				|| (mMaxHeight > 0 && opts.outHeight / sample > mMaxHeight)) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		opts.inPreferredConfig = mConfig;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (bitmap == null) {
			throw new NetroidError(response);
		}
		return bitmap;
	}
}
