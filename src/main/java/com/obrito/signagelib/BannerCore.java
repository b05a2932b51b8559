/*
 * Holds banner state as public fields and, when constructed, registers itself as the renderer's
 * bannerCore so the renderer can reach it.
 */
package com.obrito.signagelib;

import com.bravivex.lib.CorePlugin;

import org.json.JSONObject;

public class BannerCore extends CorePlugin {
	public GLSignageBase mRenderer = null;
	public String banner_idd="banner";
	public String fader_idd="fade_banner";
	public String banner_id="a";
	public String fader_id="b";
	
	public float banner_duration=0;
	public float banner_duration_max=0;
	
	/**
	 * 1.77778 is about 16/9.
	 */
	public float fo_aspect_ratio=1.77778f;
	public float aspect_ratio=1.77778f;
	
	public int banner_index=-1;
	public int current_banner_index=0;
	
	public boolean banner_request_issued=false;

	public JSONObject design=null;
	public String subtag="";
	
	public BannerCore(GLSignage instance)
	{
		mRenderer= instance;
		instance.bannerCore = this;
	 
	}

}
