/*
 * A CorePlugin that registers itself as the renderer's contentCore; its query hooks do nothing,
 * and queryContent returns false.
 */
package com.obrito.signagelib;

import android.content.Intent;

import com.bravivex.lib.CorePlugin;

public class ContentCore extends CorePlugin {
	public GLSignageBase mRenderer = null;
	
	public ContentCore(GLSignageBase instance)
	{
		mRenderer= instance;
		mRenderer.contentCore = this;
	 
	}
	
	public boolean queryContent(String file_path, int file_type) { return false;}
	public void queryContentDone(String file_path, int file_type, int row_count, Intent intent) {}

}
