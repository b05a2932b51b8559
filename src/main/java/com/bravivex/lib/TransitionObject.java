/*
 * Splits a source TextureObject into a grid of tile TextureObjects and gives each tile, or the
 * whole source, a randomized set of animation values for a transition effect. do_transition first
 * clears earlier tiles with remove_texture. It then either animates the whole source or builds
 * tiles through top_left, which registers each tile in the renderer's shared
 * sceneSprite.texture_list under a name made from init plus a two-digit column and row. Finally it
 * overrides the tiles' animation values according to ii, jj, kk and mm. set_random_transition
 * supplies the default random values, and the remove, alpha, hide and show methods find tiles
 * again by rebuilding those names over a 12 by 10 grid while holding glRenderer._mutex.
 */
package com.bravivex.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

public class TransitionObject {
    private GLRenderer glRenderer;
    private TextureObject textureObject=null;
    /**
     * Tile chosen when ii is 0; every other tile copies its animation values.
     */
    private TextureObject origin=null;
    /**
     * Prefix of every tile name, e.g. init "pic" gives "pic_03_01" for column 3, row 1.
     */
    private String init="";
    /**
     * x, y, w and h are fractions of the screen; top_left multiplies them by mScreenWidth and
     * mScreenHeight to get pixels.
     */
    private float x;
    private float y;
    private float w;
    private float h;
    private String tag="transitionObject";
    private String subtag="";
    /**
     * Set from the source in the constructor, reset to 0 by the random overload, and written back
     * to the source only when the whole source is animated.
     */
    private int z_order=0;
    /**
     * Copied into every texture that set_random_transition touches.
     */
    private float max_move_lapse=0.95f;
    /**
     * Names of the tiles built by the last do_transition, in creation order and without
     * duplicates; remove_texture empties it.
     */
    public ArrayList<String> texture_list = new ArrayList<String>();
    /**
     * Links the source back to this object and takes over its current z_order.
     */
    public TransitionObject(GLRenderer glRenderer0,String init0,TextureObject textureObject0,float x0,float y0,float w0,float h0)
    {
        textureObject0.transitionObj=this;
        origin=null;
        init=init0;
        glRenderer=glRenderer0;
        textureObject=textureObject0;
        z_order=textureObject.z_order;
        x = x0;y = y0;w = w0;h = h0;
    }
    /**
     * Picks random parameters: myrand 0–3, mode 0–3 (so mode 4 is only reachable through the
     * explicit overloads), xdiv 1–12, ydiv 1–10, ii 0–4, jj 0–11, kk 0–5, mm 0–1. These ranges
     * stay inside the 12 by 10 name grid that remove_texture scans.
     */
    public boolean do_transition(String subtag)
    {
        z_order=0;
        this.subtag=subtag;
        return do_transition(subtag,0+(new Random().nextInt(4)),0+
                (new Random().nextInt(4)),1+(new Random().nextInt(12)),1+(new Random().nextInt(10)),
                0+(new Random().nextInt(5)),0+(new Random().nextInt(12)),0+(new Random().nextInt(6)),0+(new Random().nextInt(2)));
    }
    /**
     * Stores a new max_move_lapse before delegating, so the tiles built by this call and later
     * calls all receive it.
     */
    public boolean do_transition(String subtag,int myrand,int mode,int xdiv,int ydiv,
                                 int ii,int jj,int kk,int mm,float max_move_lapse0)
    {
        max_move_lapse=max_move_lapse0;
        return do_transition(subtag,myrand,mode,xdiv,ydiv,ii,jj,kk,mm);
    }
    // Returns true when the texture was split into tiles, false when the whole texture is animated instead.
    public boolean do_transition(String subtag,int myrand,int mode,int xdiv,int ydiv,
                                 int ii,int jj,int kk,int mm)
    {
        // Needs xdiv and ydiv of at least 1. With 0 the deltas become infinite, no tile is built,
        // and the ii == 0 branch calls nextInt(0), which throws IllegalArgumentException.
        this.subtag=subtag;
        float delx,dely,delxx,delyy;
        boolean rc=true;
        // Drops tiles left by any earlier call, so names from a previous grid size do not linger
        // in the shared map.
        this.remove_texture();
        Random fRandomGenerator = new Random();
        Log.d(tag,subtag+": myrand0:"+myrand+" mode:"+mode+" xdiv:"+xdiv+" ydiv:"+ydiv+" ii:"+ii+" jj:"+jj+" kk:"+kk+" mm:"+mm);
        // myrand 0–2 hides the source (while it is still calculated) and replaces it with tiles.
        // Any other value animates the source itself and returns false, so on a random call tiles
        // are used three times in four.
        if ((myrand==0)||(myrand==1)||(myrand==2))
        {
            textureObject.visible=false;
            textureObject.calc_when_invisible=true;
        }
        else
        {
            textureObject.visible=true;
            textureObject.color[3] = 1;
            textureObject.z_order=z_order;
            set_random_transition(textureObject);
            return false;
        }
        String texturename="";
        int i,j,k,n;
        // Source spans are divided in source units and screen spans in screen fractions. For
        // example, w = 0.6 and xdiv = 3 give delx = 0.2 per column.
        delyy=(textureObject.s_h-textureObject.s_y)/ydiv;
        dely=h/ydiv;
        delxx=(textureObject.s_w-textureObject.s_x)/xdiv;
        delx=w/xdiv;
        // Same grid as the default branch, but each tile is drawn smaller by div pixels (0–3) in
        // width and height, which leaves visible gaps between tiles.
        if (mode==4) {
            float div=0+(new Random().nextInt(4));
            delyy=(textureObject.s_h-textureObject.s_y)/ydiv;
            delxx=(textureObject.s_w-textureObject.s_x)/xdiv;
            dely=h/ydiv;
            delx=w/xdiv;
            for (i=0;i<ydiv;i+=1) {
                for (k=0;k<xdiv;k+=1) {
                    float s_x = textureObject.s_x + k * delxx;
                    float x = this.x + k * delx;
                    float s_y = textureObject.s_y + i * delyy;
                    // Source row 0 is placed in the highest screen row. For example, ydiv = 2, h =
                    // 0.4 and y = 0.1 put row 0 at y = 0.3 and row 1 at y = 0.1.
                    float y =this. y + (ydiv - (i + 1)) * dely;
                    float s_w = s_x + delxx;
                    float s_h = s_y + delyy;
                    texturename = init + "_" + String.format("%02d", k) + "_" + String.format("%02d", i);
                    // div / mScreenWidth turns the pixel gap into a screen fraction to match delx.
                    top_left(texturename, s_x,s_y,s_w,s_h,x,y,delx-div/glRenderer.mScreenWidth,dely-div/glRenderer.mScreenHeight);
                };
            };
        }
        else
        if (mode==3)
        {
            // one full-height column per x division, then one full-width row per y division
            float s_y0 = textureObject.s_h-textureObject.s_y;
            delxx=(textureObject.s_w-textureObject.s_x)/xdiv;
            delx=w/xdiv;
            for (i=0;i<xdiv;i+=1) {
                float s_x = textureObject.s_x + i * delxx;
                float x = this.x + i * delx;
                float s_y = textureObject.s_y + 0 * s_y0;
                float y = this.y + 0 * h;
                float s_w = s_x + delxx;
                float s_h = s_y + s_y0;
                // Columns are named column_00, so column 0 is "…_00_00".
                texturename = init + "_" + String.format("%02d", i) + "_" + String.format("%02d", 0);
                top_left(texturename, s_x,s_y,s_w,s_h,x,y,delx,h);
            };
            float x0 = this.w;
            float s_x0 = textureObject.s_w-textureObject.s_x;
            delyy=(textureObject.s_h-textureObject.s_y)/ydiv;
            dely=h/ydiv;
            for (j=0;j<ydiv;j+=1) {
                float s_x = textureObject.s_x + 0 * s_x0;
                float x =this. x + 0 * x0;
                float s_y = textureObject.s_y + j * delyy;
                float y = this.y + (ydiv - (j + 1)) * dely;
                float s_w = s_x + s_x0;
                float s_h = s_y + delyy;
                // Rows are named 00_row. Row 0 reuses the name "…_00_00", so top_left finds the
                // column-0 object and reshapes it into row 0 instead of adding another tile.
                texturename = init + "_" + String.format("%02d", 0) + "_" + String.format("%02d", j);
                top_left(texturename, s_x,s_y,s_w,s_h,x,y,x0,dely);
            };
        }
        else {
            for (i = 0; i < ydiv; i += 1) {
                // mode 0 picks a new number of columns for every row
                if (mode == 0) {
                    // The row's own xdiv also sets the name range, so rows can end up with
                    // different numbers of tiles.
                    xdiv = 1 + (new Random().nextInt(12));
                    delxx=(textureObject.s_w-textureObject.s_x)/xdiv;
                    delx=w/xdiv;
                };
                for (k = 0; k < xdiv; k += 1) {
                    float s_x = textureObject.s_x + k * delxx;
                    float x = this.x + k * delx;
                    float s_y = textureObject.s_y + i * delyy;
                    float y = this.y + (ydiv - (i + 1)) * dely;
                    float s_w = s_x + delxx;
                    float s_h = s_y + delyy;
                    texturename = init + "_" + String.format("%02d", k) + "_" + String.format("%02d", i);
                    top_left(texturename, s_x,s_y,s_w,s_h,x,y,delx,dely);
                }
            }
        };
        if (ii==0) {
            // a random tile becomes the origin whose animation all other tiles copy
            j = texture_list.size()-1;
            // Random index from 0 to size−1; this needs at least one tile in texture_list.
            k = 0+(new Random().nextInt(j - 0 + 1));
            texturename= texture_list.get(k);
            TextureObject tx00 = glRenderer.sceneSprite.texture_list.get(texturename);
            origin=tx00;
            if (tx00 != null) {
                tx00.angle = 0;
                float angle=0.0f;
                float wfac=1.0f;
                float hfac=1.0f;
                // kk 0 collapses the height, 1 the width, 2 both, and 3 adds a 120° spin; kk 4 and
                // 5 keep full size with no spin.
                if (kk == 0)
                    hfac = 0;
                else
                if (kk == 1)
                    wfac = 0;
                else
                if (kk == 2)
                {   wfac = 0; hfac = 0; }
                else
                if (kk == 3)
                    angle = 120;
                // Degrees times π/180 times 6. For 120° this is 4π ≈ 12.57.
                origin.animated_angle = angle*3.1415927f*360 / 60 / 180;
                // Pivot at the centre of the origin tile as a screen fraction; x and w are divided
                // by the screen width, so they are read as pixels here.
                origin.o_x = origin.x / glRenderer.mScreenWidth +origin.w/(glRenderer.mScreenWidth*2);
                origin.o_y = origin.y / glRenderer.mScreenHeight+origin.h/(glRenderer.mScreenHeight*2);
                origin.xx = origin.x;
                origin.yy = origin.y;
                origin.ww = origin.w*wfac;
                origin.hh = origin.h*hfac;
                n = 0;
                // Every tile gets the same pivot, position and size values as the origin, so the
                // whole picture moves as one piece.
                while (n < texture_list.size()) {
                    texturename = texture_list.get(n);
                    tx00 = glRenderer.sceneSprite.texture_list.get(texturename);
                    if (tx00!=origin) {
                        tx00.angle = origin.angle;
                        tx00.animated_angle = origin.animated_angle;
                        tx00.o_x=origin.o_x;
                        tx00.o_y=origin.o_y;
                        tx00.xx=origin.xx;
                        tx00.yy=origin.yy;
                        tx00.ww=origin.ww;
                        tx00.hh=origin.hh;
                    };
                    n += 1;
                }
            }
        }
        else
        {
            // ii 1 and 2 give every tile its own values around its own centre. ii 3 and 4 leave
            // the random values that top_left assigned.
            if ((ii==1)||(ii==2))
            {
                n=0;
                while (n < texture_list.size()) {
                    texturename = texture_list.get(n);
                    TextureObject tx00 = glRenderer.sceneSprite.texture_list.get(texturename);
                    if (tx00!=null) {
                        tx00.angle = 0;
                        tx00.xx = tx00.x;
                        tx00.yy = tx00.y;
                        // Pivot is this tile's own centre as a screen fraction.
                        tx00.o_x = tx00.x / glRenderer.mScreenWidth + (tx00.w / (glRenderer.mScreenWidth * 2));
                        tx00.o_y = tx00.y / glRenderer.mScreenHeight + (tx00.h / (glRenderer.mScreenHeight * 2));
                        // animated_angle is set in degrees here and converted below
                        switch (jj) {
                            case 0:
                                tx00.animated_angle = 90;
                                tx00.ww = tx00.w;
                                tx00.hh = tx00.h;
                                break;
                            case 1:
                                tx00.animated_angle = 0;
                                tx00.ww = tx00.w;
                                tx00.hh = 0;
                                break;
                            case 2:
                                tx00.animated_angle = 0;
                                tx00.ww = 0;
                                tx00.hh = tx00.h;
                                break;
                            // mm chooses between collapsing the height and keeping full size; case
                            // 4 does the same for the width.
                            case 3:
                                if (mm==0) {
                                    tx00.animated_angle = 0;
                                    tx00.ww = tx00.w;
                                    tx00.hh = 0;
                                }
                                else
                                {
                                    tx00.animated_angle =  0;
                                    tx00.ww = tx00.w;
                                    tx00.hh = tx00.h;
                                }
                                break;
                            case 4:
                                if (mm==0) {
                                    tx00.animated_angle = 0;
                                    tx00.ww = 0;
                                    tx00.hh = tx00.h;
                                }
                                else
                                {
                                    tx00.animated_angle =  0;
                                    tx00.ww = tx00.w;
                                    tx00.hh = tx00.h;
                                }
                                break;
                            case 5:
                                tx00.animated_angle = 0;
                                tx00.ww = 0;
                                tx00.hh = 0;
                                break;
                            case 6:
                                tx00.animated_angle = 0;
                                tx00.ww = tx00.w;
                                tx00.hh = tx00.h;
                                // Cases 6–9 keep full size but offset the tile by one tile width
                                // or height to the right, up, left or down. Cases 10 and 11
                                // combine an offset with a collapse.
                                tx00.xx = tx00.x + tx00.w;
                                break;
                            case 7:
                                tx00.animated_angle = 0;
                                tx00.ww = tx00.w;
                                tx00.hh = tx00.h;
                                tx00.yy = tx00.y + tx00.h;
                                break;
                            case 8:
                                tx00.animated_angle = 0;
                                tx00.ww = tx00.w;
                                tx00.hh = tx00.h;
                                tx00.xx = tx00.x - tx00.w;
                                break;
                            case 9:
                                tx00.animated_angle = 0;
                                tx00.ww = tx00.w;
                                tx00.hh = tx00.h;
                                tx00.yy = tx00.y - tx00.h;
                                break;
                            case 10:
                                tx00.animated_angle = 0;
                                tx00.ww = 0;
                                tx00.hh = tx00.h;
                                tx00.xx = tx00.x + tx00.w;
                                break;
                            case 11:
                                tx00.animated_angle = 0;
                                tx00.ww = tx00.w;
                                tx00.hh = 0;
                                tx00.yy = tx00.y + tx00.h;
                                break;
                            default:
                                tx00.animated_angle = 0;
                                tx00.ww = tx00.w;
                                tx00.hh = tx00.h;
                                break;
                        };
                        // Same conversion as for the origin. For case 0, 90° becomes 3π ≈ 9.42.
                        tx00.animated_angle *= 3.1415926535f;
                        tx00.animated_angle *= 360.0f;
                        tx00.animated_angle /= 60.0f;
                        tx00.animated_angle /= 180.0f;

                    }
                    n += 1;
                }
            }
        }
        // Always true here; only the whole-source branch returns false.
        return rc;
    }
    /**
     * Creates the named tile, or reuses an existing one, and copies the source's texture, z_order
     * and colours. It sets the tile's source rectangle, gives it random animation values and
     * builds its triangles from pixel coordinates.
     */
    void top_left(String texturename,float s_x,float s_y,float s_w,float s_h,float x,float y,float w,float h)
    {
        boolean new_one=false;
        // Looked up by name, so repeated calls with the same name, as in mode 3, update one
        // object.
        TextureObject divtextureObject = glRenderer.sceneSprite.texture_list.get(texturename);
        if (divtextureObject==null) {
            divtextureObject = new TextureObject(textureObject.texturenr,textureObject.mScreenWidth,textureObject.mScreenHeight);
            divtextureObject.id=texturename;
            new_one=true;
        }
        divtextureObject.texturenr=textureObject.texturenr;
        divtextureObject.touch_filtered=false;
        divtextureObject.z_order=textureObject.z_order;
        divtextureObject.s_x=s_x;
        divtextureObject.s_y=s_y;
        divtextureObject.s_w=s_w;
        divtextureObject.s_h=s_h;
        divtextureObject.mScreenHeight = glRenderer.mScreenHeight;
        divtextureObject.mScreenWidth = glRenderer.mScreenWidth;
        divtextureObject.visible=true;
        divtextureObject.horz_mirror=false;
        divtextureObject.vert_mirror=false;
        divtextureObject.color2=textureObject.color2;
        divtextureObject.s_width=textureObject.s_width;
        divtextureObject.s_height=textureObject.s_height;
        divtextureObject.move_lapse=0.0f;
        // The colour array is shared by reference, so setting alpha to 1 on the next line also
        // changes the source and every other tile using this array.
        divtextureObject.color = textureObject.color;
        divtextureObject.color[3] = 1.0f;
        set_random_transition(divtextureObject);
        // Screen fractions are scaled to pixels. For example, x = 0.25 on a 1080-pixel-wide screen
        // gives 270.
        divtextureObject.convertTextToTriangleInfo(x* glRenderer.mScreenWidth,y* glRenderer.mScreenHeight,
                w* glRenderer.mScreenWidth,h* glRenderer.mScreenHeight,
                s_x,s_y,s_w,s_h,divtextureObject.color);
        divtextureObject.prompted_texture=false;
        divtextureObject.init=false;
        // The lock guards the shared map and texture_list against concurrent access from the
        // renderer.
        glRenderer._mutex.lock();
        if (new_one)
            glRenderer.sceneSprite.texture_list.put(divtextureObject.id, divtextureObject);
        // Prevents duplicate entries when a name is reused, as with "…_00_00" in mode 3.
        if (texture_list.indexOf(texturename)<0)
            texture_list.add(texturename);
        glRenderer._mutex.unlock();
    }
    /**
     * Resets alpha_color_value and sets random animation values on one texture, then restarts its
     * move_lapse.
     */
    void set_random_transition(TextureObject textureObject)
    {
        textureObject.alpha_color_value=0;
        int k=0+(new Random().nextInt(7));
        // yy becomes 0 with chance 2/7, half the screen height with chance 2/7, and the full
        // height with chance 3/7.
        switch(k)
        {
            case 0: textureObject.yy=glRenderer.mScreenHeight *0.0f; break;
            case 1: textureObject.yy=glRenderer.mScreenHeight *0.5f; break;
            case 2: textureObject.yy=glRenderer.mScreenHeight*1.0f; break;
            case 3: textureObject.yy=glRenderer.mScreenHeight *0.0f; break;
            case 4: textureObject.yy=glRenderer.mScreenHeight*0.5f; break;
            default: textureObject.yy=glRenderer.mScreenHeight *1.0f; break;
        }
        k=0+(new Random().nextInt(3));
        float angle=0.0f;
        // Chance 2/3: the texture shrinks to zero size with a random tilt. Chance 1/3: the else
        // branch keeps its own position and size, which overrides the yy chosen above.
        if (k!=0)
        {
            k=0+(new Random().nextInt(7));
            switch(k)
            {
                case 0: angle = -30; break;
                case 1: angle = -45; break;
                case 2: angle = -15; break;
                case 3: angle = 30;  break;
                case 4: angle = 45; break;
                case 5: angle = 0; break;
                default: angle = 60; break;
            }
            // nextInt(16) − 5 gives −5 to 10, so xx ranges from −0.5 to 1.0 screen widths in steps
            // of 0.1.
            textureObject.xx=(new Random().nextInt(16)-5)*glRenderer.mScreenWidth/10.0f;
            textureObject.hh=0.0f;
            textureObject.ww=0.0f;
            textureObject.angle=0.0f;
            // With no tilt, xx is fixed at −0.5 without scaling by the screen width.
            if (angle==0) textureObject.xx=-0.5f;
            // Random value from 0.0 to 1.0 in steps of 0.1.
            textureObject.o_x=(0+(new Random().nextInt(11)))/10.0f;
            textureObject.animated_angle=angle*3.1415926535f;
            textureObject.animated_angle*=360.0f;
            textureObject.animated_angle/=60.0f;
            textureObject.animated_angle/=180.0f;
            if (textureObject!=null)
                if ((textureObject.animated_angle==0.0f)&&(textureObject.xx==-0.5f))
                {
                    textureObject.animated_angle=0;
                    textureObject.xx=-0.5f;
                };
        }
        else
        { textureObject.angle=0;
            textureObject.xx=textureObject.x;
            textureObject.yy=textureObject.y;
            textureObject.ww=textureObject.w;
            textureObject.hh=textureObject.h; };
        textureObject.move_lapse = 0;
        textureObject.max_move_lapse = max_move_lapse;
    }
    /**
     * Scans every name in a 12 by 10 grid (columns 00–11, rows 00–09), removing existing tiles
     * from both renderer maps, then forgets the tile names.
     */
    public void remove_texture()
    {
        String texturename="";
        glRenderer._mutex.lock();
        for (int j=0;j<10;j++)
            for (int i=0;i<12;i++)
            {   texturename=init+"_"+String.format("%02d", i)+"_"+String.format("%02d", j);
                TextureObject divtextureObject = glRenderer.sceneSprite.texture_list.get(texturename);
                if (divtextureObject==null) continue;
                glRenderer.sceneSprite.texture_list.remove(texturename);
                glRenderer.file_list.remove(texturename);
            };
        texture_list.clear();
        glRenderer._mutex.unlock();
    }
    /**
     * Sets the alpha of every existing tile in the grid. Tiles that still share the source's
     * colour array from top_left pass the value to the source too.
     */
    public void set_texture_alpha(float value)
    {
        glRenderer._mutex.lock();
        String texturename="";
        for (int j=0;j<10;j++)
            for (int i=0;i<12;i++)
            {   texturename=init+"_"+String.format("%02d", i)+"_"+String.format("%02d", j);
                TextureObject tx00 = glRenderer.sceneSprite.texture_list.get(texturename);
                if (tx00!=null) tx00.color[3]=value;
            };
        glRenderer._mutex.unlock();
    }
    /**
     * Hides only the tiles; the source's own visibility is left unchanged.
     */
    public void hide_texture()
    {
        glRenderer._mutex.lock();
        String texturename="";
        for (int j=0;j<10;j++)
            for (int i=0;i<12;i++)
            {   texturename=init+"_"+String.format("%02d", i)+"_"+String.format("%02d", j);
                TextureObject tx00 = glRenderer.sceneSprite.texture_list.get(texturename);
                if (tx00==null) continue;
                if (tx00!=null) tx00.visible=false;
            };
        glRenderer._mutex.unlock();
    }
    /**
     * Shows only the tiles; the source stays hidden if do_transition hid it.
     */
    public void show_texture()
    {
        glRenderer._mutex.lock();
        String texturename="";
        for (int j=0;j<10;j++)
            for (int i=0;i<12;i++)
            {   texturename=init+"_"+String.format("%02d", i)+"_"+String.format("%02d", j);
                TextureObject tx00 = glRenderer.sceneSprite.texture_list.get(texturename);
                if (tx00==null) continue;
                if (tx00!=null) tx00.visible=true;
            };
        glRenderer._mutex.unlock();
    }
}
