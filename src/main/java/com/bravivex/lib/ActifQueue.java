package com.bravivex.lib;

import android.view.View;

/**
 * A queued work item, or the payload of a handler message.
 */
public class ActifQueue {
	/**
	 * what says what the item is for; obj and view may be null.
	 */
	public int what;
	public Object obj;
	public View view;

	public ActifQueue(int what, Object obj, View view) {
		this.what = what;
		this.obj = obj;
		this.view = view;
	}
}
