/*
 * ScrollView that reports each scroll position change to one optional listener, passing itself
 * with the new and previous offsets.
 */
package com.bravivex.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {
	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 滚动的回调接口
	 */
	public interface OnScrollViewListener {
		/**
		 * 回调方法，传入MyScrollView当前和之前的滚动位置
		 */
		public void onScrollChanged(MyScrollView scrollView, int x, int y,
				int oldx, int oldy);

	}

	private OnScrollViewListener mOnScrollViewListener;

	/**
	 * 设置滚动接口
	 */
	public void setOnScrollViewListener(
			OnScrollViewListener onScrollViewListener) {
		// Holds a single listener; a later call replaces it, and null stops the callbacks.
		this.mOnScrollViewListener = onScrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The listener runs before super, so it sees the change before the base class handles it.
		if (mOnScrollViewListener != null) {
			mOnScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
		super.onScrollChanged(x, y, oldx, oldy);
	}
}
