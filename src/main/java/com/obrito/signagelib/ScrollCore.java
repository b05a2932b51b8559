/*
 * A CorePlugin that registers itself as the renderer's scrollCore; get_random_scroll_text does
 * nothing here.
 */
package com.obrito.signagelib;

import com.bravivex.lib.CorePlugin;

public class ScrollCore extends CorePlugin {
	public GLSignageBase mRenderer = null;
	
	public ScrollCore(GLSignage instance)
	{
		mRenderer= instance;
		instance.scrollCore = this;
	 
	}
	
	public void get_random_scroll_text(boolean append) {}

}
