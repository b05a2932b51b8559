/*
 * Keeps a map of TextureObject entries keyed by string id and draws them with OpenGL ES 2.0.
 * PrepareDraw creates or refreshes an entry from a BitmapTexture, multiplying its position and
 * size by the screen width and height. replicate_texture clones an existing entry under another
 * id, and ResetPosition clears move_lapse on a chosen group of entries. Draw walks the map once
 * per z-order layer. On each pass it updates the matching entries that are visible or flagged to
 * compute while hidden, draws the visible ones through innerDraw, and puts TextManager text passes
 * between the sprite layers.
 */
package com.bravivex.lib;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SceneSprite {

	/**
	 * Scale factors for PrepareDraw and the screen size given to each new TextureObject. The
	 * constructor sets both to 320, so callers must assign the real size before PrepareDraw reads
	 * them.
	 */
	public float mScreenWidth;
	public float mScreenHeight; 
    Calendar c;
    private FloatBuffer vertexBuffer;
    private FloatBuffer colorBuffer;
	private FloatBuffer textureBuffer;
    private ShortBuffer drawListBuffer;
    private float uniformscale;

    private final String tag = "sceneSprite";
    /**
     * Single get and put calls go through the synchronized wrapper. The loops in Draw and
     * ResetPosition walk the key set without holding the map's lock, and Draw catches the
     * ConcurrentModificationException that a change during a walk can raise.
     */
    public Map<String, TextureObject> texture_list = Collections.synchronizedMap(new HashMap<String, TextureObject>());

    public SceneSprite()
    {
        mScreenWidth = 320;
        mScreenHeight = 320;
        c = Calendar.getInstance();
    }

    /**
     * Looks up the entry by texture.ServiceID and creates it on first sight, so later calls with
     * the same id overwrite that one entry instead of adding another. The uv rectangle is passed
     * through unscaled; only the position and size are multiplied by the screen dimensions.
     */
    public void PrepareDraw(final int texturenr, BitmapTexture texture, float uv_x, float uv_y, float uv_w, float uv_h) {

        float s_x,s_y;
        s_x = mScreenWidth;
        s_y = mScreenHeight;
        // A null result means this ServiceID has not been prepared or replicated yet.
        TextureObject texture_g = texture_list.get(texture.ServiceID);
        if(texture_g == null){
            texture_g = new TextureObject(texturenr,mScreenWidth,mScreenHeight);
            texture_g.id = texture.ServiceID;
            this.texture_list.put(texture_g.id,texture_g);
        }
        // These assignments run for new and existing entries alike, so the latest BitmapTexture
        // state and texture unit always replace the previous ones.
        texture_g.texturenr = texturenr;
        texture_g.touch_filtered = texture.touch_filtered;
        texture_g.z_order = texture.z_order;
        texture_g.o_x =texture.o_x;
        texture_g.actual_len = texture.actual_len;
        texture_g.o_y = texture.o_y;

        texture_g.s_ww = texture.s_w;
        texture_g.s_hh =texture.s_h;

        texture_g.angle = texture.angle;
 
        texture_g.display_mode = texture.display_mode;
        texture_g.visible = texture.visible;
        texture_g.max_mode = texture.max_mode;
        texture_g.horz_mirror = texture.horz_mirror;
        texture_g.vert_mirror = texture.vert_mirror;
        texture_g.color2 = texture.color2;
        texture_g.s_width = texture.s_width;
        texture_g.s_height = texture.s_height;
        // Restarts the entry's movement timer on every prepare, the same reset ResetPosition
        // applies in bulk.
        texture_g.move_lapse = 0.0f;
        // Turns the rectangle into triangle data in screen units. For example, with mScreenWidth
        // 320 and mScreenHeight 480, texture.x 0.5 and texture.w 0.25 become x 160 and width 80,
        // and texture.y 0.1 becomes 48.
        texture_g.convertTextToTriangleInfo(texture.x*s_x, texture.y*s_y, texture.w*s_x, texture.h*s_y, uv_x, uv_y, uv_w, uv_h,texture.color);
        texture_g.prompted_texture = texture.prompted_texture;
        texture_g.init = false;
        
    }

    /**
     * Uploads one entry's vertices (3 floats each), uvs (2 floats), colors (4 floats) and short
     * indices into new direct buffers on every call, then issues one indexed triangle draw. The
     * three float arrays must describe the same number of vertices, and every index must be below
     * that count. texture.texturenr is passed to s_texture as a texture unit index, so the texture
     * must already be bound on that unit.
     */
    private void innerDraw(float[] mvpMatrix,TextureObject texture){
    	// The program must be in use before the glUniform calls below, because those apply to the
    	// current program. The attribute and uniform handles are looked up again on every draw.
    	GLES20.glUseProgram(riGraphicTools.sp_Text);
        /**  *******************Prepare Vertex buffer ******************/

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(texture.vecs.length*4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());
        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(texture.vecs);
        // set the buffer to read the first coordinate
        vertexBuffer.position(0);

        /**  *******************Prepare Color buffer ******************/

        ByteBuffer bc = ByteBuffer.allocateDirect(texture.colors.length*4);
        // Four bytes per float. The colors array holds four floats per vertex to match the size-4
        // a_Color attribute set below.
        bc.order(ByteOrder.nativeOrder());
        colorBuffer = bc.asFloatBuffer();
        colorBuffer.put(texture.colors);
        colorBuffer.position(0);

        /**  *******************Prepare texture coords buffer ******************/
        ByteBuffer bb2 = ByteBuffer.allocateDirect(texture.uvs.length*4);
        // Two floats per vertex, matching the size-2 a_texCoord pointer.
        bb2.order(ByteOrder.nativeOrder());
        textureBuffer = bb2.asFloatBuffer();
        textureBuffer.put(texture.uvs);
        textureBuffer.position(0);

        /**  *******************Prepare faces buffer ******************/

        // vertex order to draw from
        ByteBuffer dlb = ByteBuffer.allocateDirect(texture.indices.length*2);
        // Two bytes per short. Indices are read as GL_UNSIGNED_SHORT, so one entry can address at
        // most 65536 vertices.
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(texture.indices);
        drawListBuffer.position(0);

        /**  *******************Bind buffers to shader attributes ******************/
        int mPositionHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "vPosition");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // A stride of 0 means the buffer is tightly packed, three floats per vertex with nothing
        // between them.
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        // get handle to the texture coordinate attribute
        int mCoordHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "a_texCoord");
        // Prepare the texture coordinates
        GLES20.glVertexAttribPointer(mCoordHandle, 2, GLES20.GL_FLOAT, false,
                                     0, textureBuffer);

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        // Enable generic vertex attribute array
        GLES20.glEnableVertexAttribArray(mCoordHandle);

        // Get handle to texture color attribute
        int mColorHandle = GLES20.glGetAttribLocation(riGraphicTools.sp_Text, "a_Color");
        // Enable generic vertex attribute array
        GLES20.glEnableVertexAttribArray(mColorHandle);
        // Prepare the vertex colors
        GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false,0, colorBuffer);

        /**  *******************Apply a ModelView Projection transformation ******************/
        // get handle to shape's transformation matrix
        final int matrixhandle = GLES20.glGetUniformLocation(riGraphicTools.sp_Text, "uMVPMatrix");
        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(matrixhandle, 1, false, mvpMatrix, 0);

        // Set the sampler texture unit
        GLES20.glUniform1i ( GLES20.glGetUniformLocation(riGraphicTools.sp_Text, "s_texture"), texture.texturenr );

        // Draw the triangles
        GLES20.glDrawElements ( GLES20.GL_TRIANGLES, texture.indices.length,
                                GLES20.GL_UNSIGNED_SHORT, drawListBuffer );

        // The enabled arrays point at this call's buffers. Disabling them stops a later draw that
        // does not set these attributes from reading stale data.
        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mCoordHandle);
        GLES20.glDisableVertexAttribArray(mColorHandle);

    }
    

    /**
     * Only entries whose prompted_texture equals the flag are reset, so prompted and unprompted
     * groups can be restarted separately.
     */
    public void ResetPosition(boolean prompted_texture_f){
    	Iterator it = this.texture_list.keySet().iterator();//loop on every existent elements
        while (it.hasNext()) {
            String key =(String)it.next();
            TextureObject txt = this.texture_list.get(key);
            // Each key is looked up again through get. An entry removed by another thread during
            // the walk would come back as null here.
            if(txt.prompted_texture == prompted_texture_f)
            	txt.move_lapse = 0.0f;
        }
    }

    /**
     * Returns null when gID is not in the map. Otherwise it reuses the entry under id or creates
     * one with the template's texture unit and screen size. It then copies the listed fields from
     * the template, and any field not assigned here keeps the value the target already had or the
     * one the constructor gave it.
     */
    public TextureObject replicate_texture(String gID, String id){
    	TextureObject gTxt = this.texture_list.get(gID);
    	if(gTxt != null){
    		TextureObject texture = this.texture_list.get(id);
	        // When gID equals id, the template itself is returned, and the forced values below
	        // overwrite its own flags.
	        if(texture == null){
	            texture = new TextureObject(gTxt.texturenr,gTxt.mScreenWidth,gTxt.mScreenHeight);
	            texture.id = id;
	            this.texture_list.put(texture.id,texture);
	        }
	        texture.texturenr = gTxt.texturenr;
	        // These values are forced rather than copied: no touch filtering, visible, no
	        // mirroring, no angle animation, and animation disabled.
	        texture.touch_filtered = false;
	        texture.z_order = gTxt.z_order;
	        texture.s_x =  gTxt.s_x;
	        texture.s_y = gTxt.s_y;
	        texture.s_w =  gTxt.s_w;
	        texture.s_h =  gTxt.s_h;
	        texture.enabled_animate_angle = false;
	        
	        texture.mScreenHeight = gTxt.mScreenHeight;
	        texture.mScreenWidth = gTxt.mScreenWidth;
	        
	        texture.visible = true;
	        
	        texture.horz_mirror = false;
	        texture.vert_mirror = false;
	        
	        texture.color2 = gTxt.color2;
	        texture.s_width = gTxt.s_width;
	        texture.s_height = gTxt.s_height;
	        // The clone starts at the template's max_move_lapse instead of zero, unlike
	        // PrepareDraw and ResetPosition.
	        texture.move_lapse = gTxt.max_move_lapse;
	
	        texture.color = gTxt.color;
	        texture.disable_animate = true;
	        return texture;
    	}
    	else
    		return null;
    }

    // Draws sprites and text layer by layer in ascending z-order
    public void Draw(float[] mvpMatrix, long now,long eclipsetime_millis,boolean prompted_texture_f,TextManager elmsc_text) {
        // The cast applies before the division, so the result is float seconds. For example, 16 ms
        // gives 0.016, where integer division would give 0.
        float eclipsetime = (float) eclipsetime_millis/1000;

    	// Counts entries reached in the first pass only, so its log line shows how far that pass
    	// got before an exception.
    	int index = 0;
        Iterator it = this.texture_list.keySet().iterator();//loop on every existent elements
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            index += 1;
	            // invisible elements may still need to be updated
	            if(txt.visible ||txt.calc_when_invisible ){
	                // Every z_order of -5 or lower shares this first pass. Within a pass, the
	                // drawing order follows the HashMap's iteration order, not insertion order.
	                if(txt.z_order <= -5){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
		                	innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException ec) {
			// A ConcurrentModificationException ends only the current pass. The remaining layers
			// are still drawn in this frame.
			Log.e("sceneSprite", "ConcurrentModification: <= -5:"+ index +":"+ ec.getMessage());
		}

        // Each layer gets a fresh iterator over the whole map, so every entry is checked once per
        // pass, about fourteen times per frame.
        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            if(txt.visible ||txt.calc_when_invisible ){
	                if(txt.z_order == -4){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: -4:" + e.getMessage());
		}

        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            if(txt.visible ||txt.calc_when_invisible ){
	                if(txt.z_order == -3){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: -3:" + e.getMessage());
		}

        try{
        	// Text layers begin at -2. From -2 through 6, text at a level is drawn before the
        	// sprites with the same z_order, so those sprites cover it.
        	elmsc_text.PrepareDraw(eclipsetime,-2);
        	elmsc_text.Draw(mvpMatrix);
	    }
	        catch (ConcurrentModificationException ec) {
				Log.e("sceneSprite", "ConcurrentModification: txt -2:"+ ec.getMessage());
			}
        	
        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            if(txt.visible ||txt.calc_when_invisible ){
	                if(txt.z_order == -2){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: -2:" + e.getMessage());
		}
        // Each text pass runs PrepareDraw for its layer and then Draw, and the pair sits in its
        // own try so a failure skips only that text layer.
        try{
        	elmsc_text.PrepareDraw(eclipsetime,-1);
        	elmsc_text.Draw(mvpMatrix);
	    	}
	        catch (ConcurrentModificationException ec) {
				Log.e("sceneSprite", "ConcurrentModification: txt -1:"+ ec.getMessage());
			}
     	
        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            if(txt.visible ||txt.calc_when_invisible ){
	                if(txt.z_order == -1){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: -1:" + e.getMessage());
		}
        try{
        	elmsc_text.PrepareDraw(eclipsetime,0);
        	elmsc_text.Draw(mvpMatrix);
	    	}
	        catch (ConcurrentModificationException ec) {
				Log.e("sceneSprite", "ConcurrentModification: txt: 0:"+ ec.getMessage());
			}
        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            if(txt.visible ||txt.calc_when_invisible ){
	                if(txt.z_order == 0){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: 0:" + e.getMessage());
		}
        try{
        	elmsc_text.PrepareDraw(eclipsetime,1);
        	elmsc_text.Draw(mvpMatrix);
	    	}
	        catch (ConcurrentModificationException ec) {
				Log.e("sceneSprite", "ConcurrentModification: txt:1"+ ec.getMessage());
			}

        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            if(txt.visible ||txt.calc_when_invisible ){
	                if(txt.z_order == 1){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: 1:" + e.getMessage());
		}

        try{
        	elmsc_text.PrepareDraw(eclipsetime,2);
        	elmsc_text.Draw(mvpMatrix);
	    	}
	        catch (ConcurrentModificationException ec) {
				Log.e("sceneSprite", "ConcurrentModification: txt:2"+ ec.getMessage());
			}
       	
        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            if(txt.visible ||txt.calc_when_invisible ){
	                if(txt.z_order == 2){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: 2:" + e.getMessage());
		}
     	
        try{
        	elmsc_text.PrepareDraw(eclipsetime,3);
        	elmsc_text.Draw(mvpMatrix);
	    	}
	        catch (ConcurrentModificationException ec) {
				Log.e("sceneSprite", "ConcurrentModification: txt:3"+ ec.getMessage());
			}
        	

        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            if(txt.visible ||txt.calc_when_invisible ){
	                if(txt.z_order == 3){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: 3:" + e.getMessage());
		}
     	
        try{
        	elmsc_text.PrepareDraw(eclipsetime,4);
        	elmsc_text.Draw(mvpMatrix);
	    	}

	        catch (ConcurrentModificationException ec) {
				Log.e("sceneSprite", "ConcurrentModification: txt:4:"+ ec.getMessage());
			}
        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            if(txt.visible ||txt.calc_when_invisible ){                
	                if(txt.z_order == 4){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: 4:" + e.getMessage());
		}
     	
        try{
        	elmsc_text.PrepareDraw(eclipsetime,5);
        	elmsc_text.Draw(mvpMatrix);
	    	}

	        catch (ConcurrentModificationException ec) {
				Log.e("sceneSprite", "ConcurrentModification: txt:5"+ ec.getMessage());
			}
    	
        
        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            if(txt.visible ||txt.calc_when_invisible ){
	                if(txt.z_order == 5){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: 5:" + e.getMessage());
		}
        try{
        	elmsc_text.PrepareDraw(eclipsetime,6);
        	elmsc_text.Draw(mvpMatrix);
	    	}
	        catch (ConcurrentModificationException ec) {
				Log.e("sceneSprite", "ConcurrentModification: txt:6"+ ec.getMessage());
			}

     	

        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	           TextureObject txt = this.texture_list.get(key);
	           if(txt.visible ||txt.calc_when_invisible ){
	                if(txt.z_order == 6){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: 6:" + e.getMessage());
		}
     	
        try{
        	elmsc_text.PrepareDraw(eclipsetime,7);
        	elmsc_text.Draw(mvpMatrix);
	    	}
	        catch (ConcurrentModificationException ec) {
				Log.e("sceneSprite", "ConcurrentModification: txt:7"+ ec.getMessage());
			}

        // Every z_order above 6 shares this last sprite pass, which follows text layer 7.
        it = this.texture_list.keySet().iterator();
        try{
	        while (it.hasNext()) {
	            String key =(String)it.next();
	            TextureObject txt = this.texture_list.get(key);
	            if(txt.visible ||txt.calc_when_invisible ){
	                if(txt.z_order > 6){
	                	txt.update(now,eclipsetime);
	                	if(txt.visible){
	                		innerDraw(mvpMatrix,txt);
	    	        	}
	                }
	            }
	        }
        }
        catch (ConcurrentModificationException e) {
			Log.e("sceneSprite", "ConcurrentModification: >6:" + e.getMessage());
		}
        // Text layer 8 is drawn after all sprites, so it sits on top of everything in the frame.
        try{
        	elmsc_text.PrepareDraw(eclipsetime,8);
        	elmsc_text.Draw(mvpMatrix);
	    	}
	        catch (ConcurrentModificationException ec) {
				Log.e("sceneSprite", "ConcurrentModification: txt:8"+ ec.getMessage());
			}

    }

	/**
	 * Only stored and returned here; no method in this class reads it.
	 */
	public float getUniformscale() {
		return uniformscale;
	}

	public void setUniformscale(float uniformscale) {
		this.uniformscale = uniformscale;
	} 

}
