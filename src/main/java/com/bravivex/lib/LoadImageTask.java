/*
 * Loads an image off the UI thread, fitted to a target box, and posts it to a Handler. When
 * caching is on, loadResizedImage first tries a file stored through the database helper. Otherwise
 * it reads the bounds through the subclass's decode, picks a sample size, decodes, rotates by
 * getImageOrientation, then scales and center-crops. onPostExecute sends the result in a Message
 * tagged with msg_id and the id.
 */
package com.bravivex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;

public abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
	public LoadImageTask(Context content, boolean cached, String id, Handler handle, String pic, float w, float h,
			float asp_ratio, int iMsg, View view) {
		this.id = id;
		this.cached = cached;
		mHandler = handle;
		mUri = pic;
		this.content = content;
		aspect_ratio = asp_ratio;
		mOutputWidth = (int) w;
		// Height comes from the width and the aspect ratio, not from h: w=300 with asp_ratio=1.5
		// gives a 300x200 target.
		mOutputHeight = (int) (w / asp_ratio);
		msg_id = iMsg;
		this.view = view;
		mOpenHelper = BravivexApplication.getHelper(content);
	}

	private String id;
	/**
	 * mScaleType is never reassigned, so every branch on it takes the center-crop path.
	 */
	private int mScaleType = 0; // center crop
	private int CENTER_CROP = 0;
	private Handler mHandler = null;

	protected DatabaseHandler mOpenHelper = null;
	protected final String mUri;
	protected float aspect_ratio = 1;
	protected Context content;
	protected int msg_id = 911;
	protected boolean cached = false;
	protected View view = null;
	private int mOutputWidth;
	private int mOutputHeight;

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;
		bitmap = loadResizedImage();
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		Message message = new Message();
		message.what = msg_id;
		// With a view, obj is an ActifQueue and arg1 is 1. Otherwise obj is the bitmap itself,
		// which is null if decoding failed, and arg1 stays 0.
		if (view != null) {
			ActifQueue aq = new ActifQueue(msg_id, bitmap, view);
			message.arg1 = 1;
			message.obj = aq;
		} else {
			message.obj = bitmap;
		}
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	private Bitmap loadResizedImage() {
		File f = null;
		Bitmap bitmap = null;
		String PAD = "";
		if (cached) {
			PAD = mOpenHelper.get_link_file(mUri);
		}
		File mypath = BravivexApplication.get_external_path();
		f = new File(mypath, PAD);
		// A cache hit returns the stored file as it is, skipping resizing and rotation.
		if (PAD.length() > 0 && f.exists()) {
			mOpenHelper.save_link(id, mUri);
			bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
			return bitmap;
		}
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This is a bounds-only pass: decode must fill outWidth and outHeight, and its return
		// value is ignored.
		decode(options);
		int inSampleSize = 1;
		// Grows the divisor while the sampled size still exceeds the target in both dimensions,
		// then steps back one. For a 4000x3000 source and a 300x200 target, 14 gives width 285,
		// which ends the loop, so 13 is used (307x230). A source that is no larger than the target
		// ends at 0, which is clamped to 1.
		while (checkSize(options.outWidth / inSampleSize > mOutputWidth, options.outHeight / inSampleSize > mOutputHeight)) {
			++inSampleSize;
		}
		--inSampleSize;
		if (inSampleSize < 1) {
			inSampleSize = 1;
		}
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = inSampleSize;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inTempStorage = new byte[32 * 1024];
		bitmap = decode(opts);
		if (bitmap == null) {
			return null;
		}
		bitmap = rotateImage(bitmap);
		bitmap = scaleBitmap(bitmap);
		if (cached) {
			mOpenHelper.save_link(id, mUri, bitmap);
		}
		return bitmap;
	}

	private Bitmap scaleBitmap(final Bitmap src) {
		int[] newSize = getScaleSize(src.getWidth(), src.getHeight());
		Bitmap result = Bitmap.createScaledBitmap(src, newSize[0], newSize[1], true);
		// Recycles only when a new bitmap came back, since the result may be src itself.
		if (result != src) {
			src.recycle();
		}
		System.gc();
		if (mScaleType == CENTER_CROP) {
			// One side already equals the target and the other is at least as large, so both
			// deltas are non-negative. Cropping 300x225 to 300x200 drops 25 rows, starting from
			// row 12.
			final int deltaX = newSize[0] - mOutputWidth;
			final int deltaY = newSize[1] - mOutputHeight;
			final int croppedWidth = newSize[0] - deltaX;
			final int croppedHeight = newSize[1] - deltaY;
			final Bitmap tmp = Bitmap.createBitmap(result, deltaX / 2, deltaY / 2,
                    			croppedWidth, croppedHeight);
			if (tmp != result) {
	                            result.recycle();
			}
			result = tmp;
		}
		return result;
	}

	private int[] getScaleSize(final int originalWidth, final int originalHeight) {
		final float widthScale = (float) originalWidth / mOutputWidth;
		final float heightScale = (float) originalHeight / mOutputHeight;
		// Matches the side with the smaller ratio so that the other side overflows. Fitting
		// 307x230 to 300x200 gives ratios 1.023 and 1.15, so width is matched and height becomes
		// round(300/307*230)=225.
		final boolean scaleByHeight = mScaleType == CENTER_CROP ? widthScale > heightScale
				: widthScale < heightScale;
		float newDimension;
		if (scaleByHeight) {
			newDimension = mOutputHeight;
			return new int[] {
					Math.round(newDimension / originalHeight * originalWidth),
					Math.round(newDimension) };
		} else {
			newDimension = (float) mOutputWidth;
			return new int[] {
					Math.round(newDimension),
					Math.round(newDimension / originalWidth * originalHeight) };
		}
	}

	protected abstract Bitmap decode(final BitmapFactory.Options opts);

	protected abstract int getImageOrientation() throws IOException;

	private boolean checkSize(final boolean widthGreater,
			final boolean heightGreater) {
		if (mScaleType == CENTER_CROP) {
			return widthGreater && heightGreater;
		} else {
			return widthGreater || heightGreater;
		}
	}

	private Bitmap rotateImage(final Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Bitmap rotatedBitmap = bitmap;
		try {
			final int orientation = getImageOrientation();
			Log.d("WS", "orientation:" + String.valueOf(orientation));
			// The orientation is used directly as rotation degrees. On IOException the unrotated
			// bitmap is returned.
			if (orientation == 0) {
				return rotatedBitmap;
			}
			final Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			bitmap.recycle();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rotatedBitmap;
	}
}
