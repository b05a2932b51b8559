/*
 * Draws a text label over a tinted panel inside the renderer's plugin rectangle. init must run
 * first to create the panel texture. Draw then reads the rectangle every frame, uploads the panel,
 * and sizes and centres the text object stored under tag.
 */
package com.obrito.signagelib;

import android.graphics.PointF;

import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

public class DynamicPlugin {

	public float x=0, y=0, w=0,h=0;
	public int row_count=0;
	public int scroll_type=0;

	public int horiz_align=0;
	public int vert_align=0;
	
	String Text="Selamat Datang!";
	String tag = "text_id";

	public GLSignage mRenderer = null;
    public boolean visible=false;
    
    private String background_tag = "plugin_backgnd_tag";
    /**
     * RGBA, fully transparent until changed.
     */
    public  float back_color[] = new float[] {0,0,0.8f,0f};
    
	public DynamicPlugin(GLSignage instance)
	{
		mRenderer = instance;
		
	}

	public void init() 
	{
		mRenderer.create_texture_unit(background_tag, "venue_location.png", true, false, 5, 
				 415,1410,580,380,
				 0, new float[] {0,0,1f,0f}, 
				 		new float[] {0,1,1f,0f});
		
	}
	
	public void Draw(long currentTime) {
 
        x = mRenderer.get_plugin_x();
        y = mRenderer.get_plugin_y();
        w = mRenderer.get_plugin_w();
        h = mRenderer.get_plugin_h();
       
		TextureObject banner_tex = mRenderer.sceneSprite.texture_list.get(background_tag);
		if (banner_tex != null) {
			
				banner_tex.visible = visible;
				banner_tex.color = back_color;
			
				banner_tex.convertTextToTriangleInfo(
						mRenderer.mScreenWidth*x,
						mRenderer.mScreenHeight*y, 
						mRenderer.mScreenWidth*w,
						mRenderer.mScreenHeight*h, banner_tex.s_x, banner_tex.s_y, banner_tex.s_w,
						banner_tex.s_h, banner_tex.color);
		}
            
		 
		TextObject text = mRenderer.tm.getObject(tag);

		float ratio=0f;
		if (text != null) {
		   // A 15-character reference width: text half as wide gives ratio 0.5, so text.w =
		   // w*0.8*1.85*0.5 = 0.74w.
		   PointF size = text.MeasureString("WWWWWWWWWWWWWWI");
			// text width relative to a reference string, capped at 1
			ratio = text.MeasureString(text.text).x/size.x;
			if (ratio>1f) ratio=1f;
            text.visible = visible;
			text.w = (w-0) * 0.8f * 1.85f*ratio;
			text.h = (h) * 0.7f;
			// Centres the text in the rectangle on both axes.
			text.x = x+(0) + (w-0)/2 - text.w/2f;
			text.y = y+(h)/2 - text.h/2f;	
		}

	}
}
