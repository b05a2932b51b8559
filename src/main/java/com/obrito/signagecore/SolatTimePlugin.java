/*
 * Draws localized prayer-name labels into a shared texture canvas, records where each one landed,
 * and later uses those records to place and colour a row of prayer-time slots on screen.
 * get_solat_time_texture lays the labels out with draw_solat_type and draw_solat_label and saves
 * their pixel rectangles as JSON under the metadata key ("language", "draw_param_venue").
 * setup_solat_type must run after that save, because it parses the JSON into jso and registers
 * label, colour and "solat_type" sprites on the renderer's bitmap_list. setup_source_coor points
 * the "solat_type" sprite at the rectangle of the active prayer and registers the per-prayer icon
 * sprites and "_value" text objects. update_solat_times then works out the row geometry and calls
 * draw_solat_small_unit once per slot to build the icon, colour backing, label tile and time text.
 */
package com.obrito.signagecore;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.obrito.signagelib.GLSignageBase;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.SolatTimeCore;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SolatTimeCore and reads and writes many public fields on the renderer passed in, so its
 * layout results are shared state on that renderer rather than return values.
 */
public class SolatTimePlugin extends SolatTimeCore {


    /**
     * Progress marker: update_solat_times sets it to 1 on entry and to 2 once the layout values
     * are settled.
     */
    public int draw_position=0;
    public boolean solat_times_visible=false;
    /**
     * When false, update_solat_times hides every time slot whatever the other display flags say.
     */
    public boolean solat_time_listing=false;

    /**
     * One of the conditions for the top-panel layout in update_solat_times, which sizes slots from
     * layoutPlugin(6).
     */
    public boolean solat_time_list_toggle=false;
    public boolean solat_time_square_backgnd=false;
    /**
     * With scrollType above 0 this moves the row to y -0.018 instead of 0. In
     * draw_solat_small_unit it hides the colour backing of animated slots and sets go_invisible on
     * the backing of the others.
     */
    public boolean hide_frame=false;

    public int scrollType=0;
    /**
     * Vertical position used for the row when the renderer's solat_listing_forced flag is set.
     */
    public float forced_y=0.0f;

    /**
     * Slot height as a fraction of screen height, refreshed from the imsak slot in
     * update_solat_times.
     */
    public float solat_time_height=0.12f;

    /**
     * Parsed label rectangles from the "draw_param_venue" metadata, keyed by prayer id.
     * setup_source_coor does nothing while this is null. The local of the same name in
     * get_solat_time_texture holds the language table, not this field.
     */
    public JSONObject jso=null;

    public String tag="solatTimePlugin";
    /**
     * Selects the arc text style in draw_solat_label and moves the time text up in
     * draw_solat_small_unit.
     */
    boolean solat_label_circle=false;
    /**
     * With the arc style, puts the text on the lower half of the circle instead of the upper half.
     */
    boolean solat_label_circle_cw=false;

    /**
     * Id of the prayer whose rectangle setup_source_coor last applied, so repeated calls for the
     * same prayer return early. An empty value forces the next call to remap.
     */
    private String last_solatid="";

    /**
     * Makes draw_solat_small_unit sample the colour backing from the atlas region at (0,1400),
     * 400x400, unless the theme background takes priority.
     */
    public boolean use_count_down_backgnd=false;

    /**
     * Makes draw_solat_small_unit sample the backing from the atlas region at (0,0), 400x400, when
     * neither the theme nor the count-down background applies.
     */
    public boolean use_clock_backgnd=false;

    /**
     * Set by get_solat_time_texture only when the theme metadata has enable "1" and the image file
     * exists. It then takes priority over the other backings and points them at the 200x200 tile
     * drawn at (800,2400).
     */
    private boolean solat_time_backgnd_theme_enabled=false;

    /**
     * Raises label text in draw_solat_label and the time text in draw_solat_small_unit toward the
     * top of the tile.
     */
    public boolean solat_time_align_top=false;

    /**
     * Mirrors the final hide decision of update_solat_times: true when the slots are meant to be
     * shown.
     */
    public boolean visible=false;

    /**
     * RGBA in 0..1 handed to every colour backing as its second colour.
     */
    public float[] solat_type_gradient_color = new float[] { 1.00f, 1.00f, 1.00f, 1.00f };

    public GLSignageBase mRenderer;

    /**
     * Stores the renderer before init so that later calls can reach its context, database helper
     * and sprite lists.
     */
    public SolatTimePlugin(GLSignageBase renderer) {
        super(renderer);
        mRenderer = renderer;

        init();
    }

    void init(){

    }

    /**
     * Draws each prayer label at its fitted size into canvas and records its rectangle. Labels
     * flow left to right starting at x = 400/ratio + 1 and y = 400/ratio, and wrap to a new row
     * when less than 160/ratio of the 1080/ratio width is left. The return value is the y just
     * below the last row. pixel_ratio is truncated to int and used as a divisor, so it must be at
     * least 1: a ratio of 1.5 lays out like 1, and a ratio below 1 gives a zero divisor and an
     * ArithmeticException.
     */
    public float get_solat_time_texture(Canvas canvas, Paint paint,float pixel_ratio ){

        // The language is read per venue when venueid is set, e.g. key "language_12", falling back
        // to "english" when the preference is absent. It is written back onto the renderer, and
        // draw_solat_label picks its font from it.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mRenderer.mContext);

        if (mRenderer.venueid.length()>0) mRenderer.language=pref.getString("language_"+mRenderer.venueid,"english");
        else mRenderer.language=pref.getString("language","english");

        // A new Typeface is created from the asset on every call. The same face is used for the
        // measuring paint and for every label paint.
        Typeface font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");

        Log.d(tag,"language:"+ mRenderer.language);

        // Translation table for the current language. It may be null, which is only logged here;
        // get_language receives it as is.
        JSONObject jso=mRenderer.mOpenHelper.get_language(mRenderer.language);

        if (jso!=null) Log.d(tag,jso.toString());

        else Log.d(tag,"language_null");

        paint.setTypeface(font);
        // Finds the largest integer size from 160 down at which "TAHAJJUD" measures narrower than
        // 270/ratio px. With ratio 2 the limit is 135 px. The size only goes into each rectangle's
        // "size" field. If no size fits, it stays 0.
        int width=270;
        int font_size=0;

        Rect bound=new Rect();
        for (int i=160;i>0;i--){
            paint.setTextSize(i);

            String txt="TAHAJJUD";
            int len=txt.length();
            paint.getTextBounds(txt,0,len,bound);

            int w2=bound.left+bound.width();
            if (w2<(width/(int)pixel_ratio)){
                font_size=i;
                break;
            }
        }

        // Cursor state: cx is the next label's x, cw the width left on the row, cy the row's top,
        // and max_h the tallest label in the current row, used to step down on a wrap.
        int start_x=400/(int)pixel_ratio;
        int cx=start_x+1;
        int cw;

        int cy=400/(int)pixel_ratio;

        int pad_y=10;
        int pad_w=2;

        int max_h=0;

        // Collects one rectangle object per label, keyed by the ids setup_solat_type and
        // setup_source_coor later look up.
        JSONObject times=new JSONObject();


        paint.setColor(Color.rgb(255,255,255));

        TextPaint solat_paint=new TextPaint(Paint.ANTI_ALIAS_FLAG );
        solat_paint.setColor(Color.WHITE);

        solat_paint.setTypeface(font);

        StaticLayout layout=null;

        // The translated name is upper-cased before it is measured, so the fitted size matches
        // what is drawn.
        String solat_name=mRenderer.get_language(jso,"Tahajjud",true);
        solat_name=solat_name.toUpperCase();

        // Tries sizes from 56 down in 0.5 steps and stops at the first single-line layout at most
        // 90/ratio tall whose line is narrower than the limit. When nothing fits, the loop ends
        // after 6.0 and that last layout is used. This first label is tested against cy, which at
        // this point equals 400/ratio.
        for (float sz=56;sz>5.5f;sz-=0.5){
            solat_paint.setTextSize(sz);
            solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
            layout= new StaticLayout(solat_name, solat_paint,200/(int)pixel_ratio, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            int height=layout.getHeight();
            float lwidth=layout.getLineWidth(0);
            if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cy ){
                break;
            }

        }//for

        // A JSONException from any put inside this block skips the remaining labels, the metadata
        // save and the final cy adjustment, but the theme step below still runs.
        try{
            // Draws at cx+2, and the stored x also adds the line's left offset plus 1, so the
            // rectangle starts where the glyphs start.
            JSONObject obj_solat_type= draw_solat_type(layout,"Tahajjud",jso,canvas,paint,cy,font_size,cx+2);
            times.put("tahajud",obj_solat_type);
            max_h=obj_solat_type.optInt("h");

            // Advances past the drawn line: its width, its left offset and 2 px of padding.
            cx=cx+(int)layout.getLineWidth(0)+(int)layout.getLineLeft(0)+pad_w;

            cw=1080/(int)pixel_ratio-cx;

            // Wrap rule. With ratio 1, after a label ending at x=980, cw = 1080-980 = 100 < 160,
            // so the next label starts at x=401 and the row drops by max_h+10.
            if (cw<(160/(int)pixel_ratio)){
                cx=start_x+1;
                cw=1080/(int)pixel_ratio-cx;
                cy=cy+max_h+pad_y/(int)pixel_ratio;
            }


            //-----------------------------------------------------------------------------------------

            solat_name=mRenderer.get_language(jso,"Sahur",true);
            solat_name=solat_name.toUpperCase();

            for (float sz=56;sz>5.5f;sz-=0.5){
                solat_paint.setTextSize(sz);
                solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
                layout= new StaticLayout(solat_name, solat_paint,200/(int)pixel_ratio, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                int height=layout.getHeight();
                float lwidth=layout.getLineWidth(0);
                if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cw ){
                    break;
                }

            }//for

            JSONObject obj_sahur= draw_solat_type(layout,"Sahur",jso,canvas,paint,cy,font_size,cx+2);

            times.put("sahur",obj_sahur);

            // A label placed at the row start (x = 400/ratio + 1) resets max_h to its own height.
            // Otherwise max_h keeps the tallest height in the row, so the next wrap clears every
            // label in it.
            if (cx!=(400/(int)pixel_ratio)+1){
                if (obj_sahur.optInt("h")>max_h) max_h=obj_sahur.optInt("h");
            }
            else max_h=obj_sahur.optInt("h");

            int next_x=cx+(int)layout.getLineWidth(0)+(int)layout.getLineLeft(0)+pad_w;

            cw=(1080/(int)pixel_ratio)-next_x;

            if (cw<(160/(int)pixel_ratio)){
                next_x=start_x+1;
                cw=(1080/(int)pixel_ratio)-next_x;
                cy=cy+max_h+pad_y/(int)pixel_ratio;
            }

            //-----------------------------------------------------------------------------------------

            solat_name=mRenderer.get_language(jso,"Imsak",true);
            solat_name=solat_name.toUpperCase();

            for (float sz=56;sz>5.5f;sz-=0.5){
                solat_paint.setTextSize(sz);
                solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
                layout= new StaticLayout(solat_name, solat_paint,200/(int)pixel_ratio, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                int height=layout.getHeight();
                float lwidth=layout.getLineWidth(0);
                if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cw ){
                    break;
                }

            }//for

            // Besides the fitted label, the name is rendered into its own 200x200 atlas tile.
            // Tiles run 0,200,400,600,800 across at y=2200 for Imsak to Zohor, and 0,200,400,600
            // at y=2400 for Asar to Jumaat. draw_solat_small_unit reads the same coordinates by
            // name.
            draw_solat_label(canvas,paint,solat_name,0.0f,2200.0f);

            JSONObject obj_imsak= draw_solat_type(layout,"Imsak",jso,canvas,paint,cy,font_size,next_x+2);

            times.put("imsak",obj_imsak);

            if (next_x!=(400/(int)pixel_ratio)+1){
                if (obj_imsak.optInt("h")>max_h) max_h=obj_imsak.optInt("h");
            }
            else max_h=obj_imsak.optInt("h");

            next_x=next_x+(int)layout.getLineWidth(0)+(int)layout.getLineLeft(0)+pad_w;

            cw=1080/(int)pixel_ratio-next_x;
            if (cw<(160/(int)pixel_ratio)){
                next_x=400/(int)pixel_ratio+1;
                cw=(1080/(int)pixel_ratio)-next_x;
                cy=cy+max_h+pad_y/(int)pixel_ratio;
            }

        //-----------------------------------------------------------------------------------------

        solat_name=mRenderer.get_language(jso,"Subuh",true);
        solat_name=solat_name.toUpperCase();

        for (float sz=56;sz>5.5f;sz-=0.5){
            solat_paint.setTextSize(sz);
            solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
            layout= new StaticLayout(solat_name, solat_paint,200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            int height=layout.getHeight();
            float lwidth=layout.getLineWidth(0);
            if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cw ){
                break;
            }

        }//for

        draw_solat_label(canvas,paint,solat_name,200.0f,2200.0f);

        JSONObject obj_fajr= draw_solat_type(layout,"Subuh",jso,canvas,paint,cy,font_size,next_x+2);

        times.put("fajr",obj_fajr);

        if (next_x!=401){
            if (obj_fajr.optInt("h")>max_h) max_h=obj_fajr.optInt("h");
        }
        else max_h=obj_fajr.optInt("h");

        next_x=next_x+(int)layout.getLineWidth(0)+(int)layout.getLineLeft(0)+pad_w;

        cw=1080/(int)pixel_ratio-next_x;
        if (cw<(160/(int)pixel_ratio)){
            next_x=400/(int)pixel_ratio+1;
            cw=(1080/(int)pixel_ratio)-next_x;
            cy=cy+max_h+pad_y/(int)pixel_ratio;
        }

        //-----------------------------------------------------------------------------------------

        solat_name=mRenderer.get_language(jso,"Syuruk",true);
        solat_name=solat_name.toUpperCase();

        for (float sz=56;sz>5.5f;sz-=0.5){
            solat_paint.setTextSize(sz);
            solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
            layout= new StaticLayout(solat_name, solat_paint,200/(int)pixel_ratio, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            int height=layout.getHeight();
            float lwidth=layout.getLineWidth(0);
            if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cw ){
                break;
            }

        }//for

        draw_solat_label(canvas,paint,solat_name,400.0f,2200.0f);

        JSONObject obj_syuruk= draw_solat_type(layout,"Syuruk",jso,canvas,paint,cy,font_size,next_x+2);
        times.put("syuruk",obj_syuruk);

        if (next_x!=400/(int)pixel_ratio+1){
            if (obj_syuruk.optInt("h")>max_h) max_h=obj_syuruk.optInt("h");
        }
        else max_h=obj_syuruk.optInt("h");

        next_x=next_x+(int)layout.getLineWidth(0)+(int)layout.getLineLeft(0)+pad_w;

        cw=1080/(int)pixel_ratio-next_x;
        if (cw<(160/(int)pixel_ratio)){
            next_x=400/(int)pixel_ratio+1;
            cw=(1080/(int)pixel_ratio)-next_x;
            cy=cy+max_h+pad_y/(int)pixel_ratio;
        }

        //-----------------------------------------------------------------------------------------

        solat_name=mRenderer.get_language(jso,"Dhuha",true);
        solat_name=solat_name.toUpperCase();

        for (float sz=56;sz>5.5f;sz-=0.5){
            solat_paint.setTextSize(sz);
            solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
            layout= new StaticLayout(solat_name, solat_paint,200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            int height=layout.getHeight();
            float lwidth=layout.getLineWidth(0);
            if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cw ){
                break;
            }

        }//for

        draw_solat_label(canvas,paint,solat_name,600.0f,2200.0f);

        JSONObject obj_dhuha= draw_solat_type(layout,"Dhuha",jso,canvas,paint,cy,font_size,next_x+2);
        times.put("dhuha",obj_dhuha);

        if (next_x!=400/(int)pixel_ratio+1){
            if (obj_dhuha.optInt("h")>max_h) max_h=obj_dhuha.optInt("h");
        }
        else  max_h=obj_dhuha.optInt("h");

        next_x=next_x+(int)layout.getLineWidth(0)+(int)layout.getLineLeft(0)+pad_w;

        cw=1080/(int)pixel_ratio-next_x;
        if (cw<(160/(int)pixel_ratio)){
            next_x=400/(int)pixel_ratio+1;
            cw=(1080/(int)pixel_ratio)-next_x;
            cy=cy+max_h+pad_y/(int)pixel_ratio;
        }

        //-----------------------------------------------------------------------------------------

        solat_name=mRenderer.get_language(jso,"Zohor",true);
        solat_name=solat_name.toUpperCase();

        for (float sz=56;sz>5.5f;sz-=0.5){
            solat_paint.setTextSize(sz);
            solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
            layout= new StaticLayout(solat_name, solat_paint,200/(int)pixel_ratio, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            int height=layout.getHeight();
            float lwidth=layout.getLineWidth(0);
            if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cw ){
                break;
            }

        }//for

        draw_solat_label(canvas,paint,solat_name,800.0f,2200.0f);

        JSONObject obj_z= draw_solat_type(layout,"Zohor",jso,canvas,paint,cy,font_size,next_x+2);
        times.put("zohor",obj_z);

        if (next_x!=401){
            if (obj_z.optInt("h")>max_h) max_h=obj_z.optInt("h");
        }
        else  max_h=obj_z.optInt("h");

        next_x=next_x+(int)layout.getLineWidth(0)+(int)layout.getLineLeft(0)+pad_w;

        cw=(1080/(int)pixel_ratio)-next_x;
        if (cw<160){
            next_x=400/(int)pixel_ratio+1;
            cw=(1080/(int)pixel_ratio)-next_x;
            cy=cy+max_h+pad_y/(int)pixel_ratio;
        }

        //-----------------------------------------------------------------------------------------

        solat_name=mRenderer.get_language(jso,"Asar",true);
        solat_name=solat_name.toUpperCase();

        for (float sz=56;sz>5.5f;sz-=0.5){
            solat_paint.setTextSize(sz);
            solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
            layout= new StaticLayout(solat_name, solat_paint,200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            int height=layout.getHeight();
            float lwidth=layout.getLineWidth(0);
            if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cw ){
                break;
            }

        }//for

        draw_solat_label(canvas,paint,solat_name,0.0f,2400.0f);

        JSONObject obj_asar= draw_solat_type(layout,"Asar",jso,canvas,paint,cy,font_size,next_x+2);
        times.put("asar",obj_asar);

        if (next_x!=400/(int)pixel_ratio+1){
            if (obj_asar.optInt("h")>max_h) max_h=obj_asar.optInt("h");
        }
        else max_h=obj_asar.optInt("h");

        next_x=next_x+(int)layout.getLineWidth(0)+(int)layout.getLineLeft(0)+pad_w;

        cw=(1080/(int)pixel_ratio)-next_x;
        if (cw<(160/(int)pixel_ratio)){

            next_x=400/(int)pixel_ratio+1;
            cw=(1080/(int)pixel_ratio)-next_x;
            cy=cy+max_h+pad_y/(int)pixel_ratio;

        }

        //-----------------------------------------------------------------------------------------

        solat_name=mRenderer.get_language(jso,"Maghrib",true);
        solat_name=solat_name.toUpperCase();

        for (float sz=56;sz>5.5f;sz-=0.5){
            solat_paint.setTextSize(sz);
            solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
            layout= new StaticLayout(solat_name, solat_paint,200/(int)pixel_ratio, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            int height=layout.getHeight();
            float lwidth=layout.getLineWidth(0);
            if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cw ){
                break;
            }

        }//for

        draw_solat_label(canvas,paint,solat_name,200.0f,2400.0f);

        JSONObject obj_maghrib= draw_solat_type(layout,"Maghrib",jso,canvas,paint,cy,font_size,next_x+2);
        times.put("maghrib",obj_maghrib);

        if (next_x!=400/(int)pixel_ratio+1){
            if (obj_maghrib.optInt("h")>max_h) max_h=obj_maghrib.optInt("h");
        }
        else max_h=obj_maghrib.optInt("h");

        next_x=next_x+(int)layout.getLineWidth(0)+(int)layout.getLineLeft(0)+pad_w;

        cw=(1080/(int)pixel_ratio)-next_x;
        if (cw<(160/(int)pixel_ratio)){

            next_x=400/(int)pixel_ratio+1;
            cw=(1080/(int)pixel_ratio)-next_x;
            cy=cy+max_h+pad_y/(int)pixel_ratio;

        }

        //-----------------------------------------------------------------------------------------

        solat_name=mRenderer.get_language(jso,"Isyak",true);
        solat_name=solat_name.toUpperCase();

        for (float sz=56;sz>5.5f;sz-=0.5){
            solat_paint.setTextSize(sz);
            solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
            layout= new StaticLayout(solat_name, solat_paint,200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            int height=layout.getHeight();
            float lwidth=layout.getLineWidth(0);
            if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cw ){
                break;
            }

        }//for

        draw_solat_label(canvas,paint,solat_name,400.0f,2400.0f);

        JSONObject obj_isyak= draw_solat_type(layout,"Isyak",jso,canvas,paint,cy,font_size,next_x+2);
        times.put("isyak",obj_isyak);

        if (next_x!=400/(int)pixel_ratio+1){
            if (obj_isyak.optInt("h")>max_h) max_h=obj_isyak.optInt("h");
        }
        else max_h=obj_isyak.optInt("h");

        next_x=next_x+(int)layout.getLineWidth(0)+(int)layout.getLineLeft(0)+pad_w;

        cw=(1080/(int)pixel_ratio)-next_x;
        if (cw<(160/(int)pixel_ratio)){

            next_x=400/(int)pixel_ratio+1;
            cw=(1080/(int)pixel_ratio)-next_x;
            cy=cy+max_h+pad_y/(int)pixel_ratio;

        }

        //-----------------------------------------------------------------------------------------

        solat_name=mRenderer.get_language(jso,"Jumaat",true);
        solat_name=solat_name.toUpperCase();

        for (float sz=56;sz>5.5f;sz-=0.5){
            solat_paint.setTextSize(sz);
            solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
            layout= new StaticLayout(solat_name, solat_paint,200/(int)pixel_ratio, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            int height=layout.getHeight();
            float lwidth=layout.getLineWidth(0);
            if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cw ){
                break;
            }

        }//for

        draw_solat_label(canvas,paint,solat_name,600.0f,2400.0f);

        JSONObject obj_jumaat= draw_solat_type(layout,"Jumaat",jso,canvas,paint,cy,font_size,next_x+2);
        times.put("jumaat",obj_jumaat);

        if (next_x!=400/(int)pixel_ratio+1){
            if (obj_jumaat.optInt("h")>max_h) max_h=obj_jumaat.optInt("h");
        }
        else max_h=obj_jumaat.optInt("h");

        next_x=next_x+(int)layout.getLineWidth(0)+(int)layout.getLineLeft(0)+pad_w;

        cw=(1080/(int)pixel_ratio)-next_x;
        if (cw<(160/(int)pixel_ratio)){

            next_x=400/(int)pixel_ratio+1;
            cw=(1080/(int)pixel_ratio)-next_x;
            cy=cy+max_h+pad_y/(int)pixel_ratio;

        }
        //-----------------------------------------------------------------------------------------

            cy=cy-12;
            solat_name=mRenderer.get_language(jso,"03:45",true);
            solat_name=solat_name.toUpperCase();

            for (float sz=56;sz>5.5f;sz-=0.5){
                solat_paint.setTextSize(sz);
                solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
                layout= new StaticLayout(solat_name, solat_paint,200/(int)pixel_ratio, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                int height=layout.getHeight();
                float lwidth=layout.getLineWidth(0);
                if (height<=(90/(int)pixel_ratio) && layout.getLineCount()==1 && lwidth<cw ){
                    break;
                }

            }//for

            JSONObject obj_solat_time= draw_solat_type(layout,"03:45",jso,canvas,paint,cy,font_size,next_x+2);
             times.put("solat_time",obj_solat_time);


            // Persists every rectangle as one JSON string. setup_solat_type reads this back, so it
            // must run after this method.
            mRenderer.mOpenHelper.save_meta_data("language", "draw_param_venue",times.toString());

            // The returned y sits one row height plus 7 px below the last row's top.
            max_h=max_h+1;
            cy=cy+max_h+6;

        }catch (JSONException e){

        }

        // The theme setting is PHP-serialized metadata. When enable is "1" and the file
        // "backgnd_theme"+fileloc exists under the external path, the image is scaled to 200x200
        // and drawn into the atlas at (800,2400), where draw_solat_small_unit samples it.
        MixedArray json_theme=null;
        String meta_value=mRenderer.mOpenHelper.get_meta_data("backgnd_theme", "solat_time");

        Log.d(tag,"meta_value:"+meta_value);

        solat_time_backgnd_theme_enabled=false;

        if (meta_value.length()>0) {
            json_theme=Pherialize.unserialize(meta_value).toArray();

            if (json_theme.getString("enable").equals("1")) solat_time_backgnd_theme_enabled = true;

                if (solat_time_backgnd_theme_enabled){

                    String fileName = "backgnd_theme"+json_theme.getString("fileloc");
                    File dir=BravivexApplication.get_external_path();

                    File file = new File(dir,fileName);

                    if (file.exists()){
                        Log.d(tag,"file:"+fileName+" exist");
                        String myImageFile = file.getAbsolutePath();
                        Bitmap tempB=BitmapFactory.decodeFile(myImageFile);
                        Bitmap myB2= getResizedBitmap2(tempB,200,200);
                        canvas.drawBitmap(myB2, 800.0f, 2400.0f, paint);
                        myB2.recycle();
                    } else {
                        // A missing file turns the theme off, so the slots fall back to the other
                        // backings instead of sampling an empty tile.
                        solat_time_backgnd_theme_enabled=false;

                        Log.d(tag,"file:"+fileName+" not exist");
                    }
                }//btn

        }//meta data
        //-----------------------------------------------------------------------------------------

        last_solatid="";

        // last_solatid was cleared just above, so the next setup_source_coor call maps its prayer
        // again against the freshly drawn atlas.
        return cy;
    }

    /**
     * Renders txt into a 200x200 ARGB bitmap and copies it onto canvas at (pos_x, pos_y). Jawi and
     * Arabic get larger text, and in arc mode a different font.
     */
    void draw_solat_label(Canvas canvas, Paint paint,String txt,float pos_x,float pos_y){

        Typeface font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");

        Paint solat_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        solat_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        solat_paint.setColor(Color.WHITE);
        solat_paint.setTypeface(font);
        solat_paint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
        solat_paint.setTextAlign(Paint.Align.CENTER);

        // Arc mode. addArc(rc, -180, 180) starts at the left edge of the 200x200 circle and sweeps
        // clockwise over the top. The cw variant sweeps the other way, under the bottom. Both read
        // left to right, and the vertical offset pulls the text inward toward the centre.
        if (solat_label_circle) {

            float sz = 46f;
            float mid_y=46f;

            // Jawi and Arabic switch to the Uthmanic font at size 68 and keep offset 46. Other
            // languages use the cw offset of 16 only when cw is set.
            if (mRenderer.language.equals("jawi") || mRenderer.language.equals("arabic")) {

                font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/UthmanicHafs1.otf");
                solat_paint.setTypeface(font);
                sz=68f;
                mid_y=46f;
            }else if (solat_label_circle_cw) {
                mid_y=16f;
            }

            solat_paint.setTextSize(sz);

            Path solat_path = new Path();
            RectF rc = new RectF(0, 0, 200, 200);

            if (solat_label_circle_cw) {
                solat_path.addArc(rc, -180, -180);
            }

            else {
                solat_path.addArc(rc, -180, 180);
            }


            Bitmap myB=Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(myB);

           if (solat_label_circle_cw) {
                tempCanvas.drawTextOnPath(txt, solat_path, 0, -mid_y, solat_paint);
            }
            else {
               tempCanvas.drawTextOnPath(txt, solat_path, 0, mid_y, solat_paint);
           }

            canvas.drawBitmap(myB, pos_x, pos_y, paint);
            myB.recycle();

        } else {

            // Plain mode: a 200 px wide layout, 36 px text, or 58 px for Jawi and Arabic.
            float font_size=36.0f;
            if (mRenderer.language.equals("jawi") || mRenderer.language.equals("arabic")) font_size=58.0f;

            TextPaint myTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            myTextPaint.setColor(Color.WHITE);
            myTextPaint.setTypeface(font);
            myTextPaint.setTextSize(font_size);
            myTextPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
            myTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            StaticLayout scrollStaticLayout = new StaticLayout(txt, myTextPaint, 200, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            Bitmap myB = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);

            float x2=100.0f;
            float cw = scrollStaticLayout.getLineWidth(0);
            float lw=scrollStaticLayout.getLineLeft(0);
            float cx=-lw+x2-cw/2.0f;
            float ch = scrollStaticLayout.getLineBottom(0);
            float cy=110;

            // For Jawi and Arabic the top is set from the line bottom. A line bottom of 70 gives
            // cy = 200-(70+26) = 104.
            if (mRenderer.language.equals("arabic") || mRenderer.language.equals("jawi")) {
                cy=200-(ch+26);
            }

            // Top alignment overrides both cases: y 50, or 26 for Jawi and Arabic.
            if (solat_time_align_top){
                cy=50;
                if (mRenderer.language.equals("arabic") || mRenderer.language.equals("jawi")) {
                    cy=26;
                }
            }

            Log.d(tag,"x:"+pos_x+" xx:"+lw+" cw:"+cw+" cx:"+cx+" cy:"+cy+" ch:"+ch+" fontSize:"+font_size+" lang:"+ mRenderer.language);

            Canvas tempCanvas = new Canvas(myB);
            // The translation is wrapped in save and restore so that only this layout draw is
            // offset.
            tempCanvas.save();
            tempCanvas.translate(cx, cy);

            scrollStaticLayout.draw(tempCanvas);
            tempCanvas.restore();
            canvas.drawBitmap(myB, pos_x, pos_y, paint);

            myB.recycle();
        }
    }

    /**
     * Draws a layout on canvas at (pos_x, y) and returns its rectangle in canvas pixels: x moved
     * to the first glyph (pos_x + line left + 1), y, h = layout height, w = first line width and
     * size = fontSize. On a JSONException the partly filled object is still returned.
     */
    JSONObject draw_solat_type(StaticLayout scrollStaticLayout, String key, JSONObject jo,Canvas canvas,Paint paint,int y,int fontSize,int pos_x){

        canvas.save();

        canvas.translate(pos_x, y);
        scrollStaticLayout.draw(canvas);
        canvas.restore();

        int sh=scrollStaticLayout.getHeight();
        float cw=scrollStaticLayout.getLineWidth(0);

        JSONObject obj=new JSONObject();
        try{
            obj.put("x",pos_x+(int)scrollStaticLayout.getLineLeft(0)+1);
            obj.put("y",y);
            obj.put("h",sh);
            obj.put("w",cw);
            obj.put("size",fontSize);

            Log.i(key,obj.toString());

        }catch (JSONException err){

        }

        return obj;
    }

    /**
     * Rebuilds sprites from the saved rectangles: a label and colour pair for each of the ten ids,
     * then a hidden "solat_type" sprite at the Tahajjud rectangle. An empty or unparsable string
     * throws before jso is assigned, so no sprite is added and jso keeps its previous value.
     */
    public void setup_solat_type(){

        try {
            String solat_param= mRenderer.mOpenHelper.get_meta_data("language", "draw_param_venue");

            jso = new JSONObject(solat_param);
            setup_solat(jso,"tahajud");
            setup_solat(jso,"sahur");
            setup_solat(jso,"imsak");
            setup_solat(jso,"fajr");
            setup_solat(jso,"syuruk");
            setup_solat(jso,"dhuha");
            setup_solat(jso,"zohor");
            setup_solat(jso,"asar");
            setup_solat(jso,"maghrib");
            setup_solat(jso,"isyak");

            // A missing "tahajud" entry throws here, and the "solat_type" sprite is then not
            // added.
            JSONObject tahajud_json=jso.getJSONObject("tahajud");

            if (tahajud_json!=null){
                BitmapTexture bmpTexture=new BitmapTexture(null,"");

                // Unlike the ratios set in setup_source_coor, these are the raw pixel rectangle
                // values straight from the saved JSON.
                bmpTexture.s_x=tahajud_json.optInt("x");
                bmpTexture.s_y=tahajud_json.optInt("y");
                bmpTexture.s_w=tahajud_json.optInt("w");
                bmpTexture.s_h=tahajud_json.optInt("h");

                // Orange tint (1.0, 0.5, 0.0) at alpha 0.95. The sprite stays hidden, on layer 4,
                // above the label and colour sprites.
                bmpTexture.color = new float[]{1.0f,0.5f,0.0f,0.95f};

                bmpTexture.mode = 5;

                bmpTexture.ServiceID="solat_type";

                bmpTexture.resource_file=false;
                bmpTexture.filename=mRenderer.texture_file;

                bmpTexture.z_order=4;

                bmpTexture.visible=false;
                bmpTexture.touch_filtered=false;

                mRenderer.bitmap_list.add(bmpTexture);

            }

        }catch (JSONException e){

        }

    }

    /**
     * Maps a display name to its saved rectangle id and points the "solat_type" sprite at it in
     * texture-relative coordinates. It returns early when jso is unset, when no prayer is active,
     * or when the prayer is unchanged. After the mapping step it registers the eight hidden icon
     * sprites and, once the text manager exists, their "00:00" value texts.
     */
    public void setup_source_coor(String name){

        if (jso==null) return;

        if (!mRenderer.active_solat_started()) return;

        // Names not matched below, including "Isyak", fall through to "isyak".
        String solatid="isyak";

        if (name.equals("Tahajjud")) solatid="tahajud";

        else if (name.equals("Sahur")) solatid="sahur";

        else if (name.equals("Imsak")) solatid="imsak";

        else if (name.equals("Subuh")) solatid="fajr";

        else if (name.equals("Syuruk")) solatid="syuruk";

        else if (name.equals("Dhuha")) solatid="dhuha";

        else if (name.equals("Zohor")) solatid="zohor";

        else if (name.equals("Asar")) solatid="asar";

        else if (name.equals("Maghrib")) solatid="maghrib";

        if (last_solatid.equals(solatid)) return;

        try {

            JSONObject solat_json = jso.getJSONObject(solatid);

            if (solat_json==null){
                Log.d(tag, "json: solatid:"+solatid+ " notfound!");

            }else {
                // The sprite is looked up by ServiceID "solat_type", the one added in
                // setup_solat_type. last_solatid is set only when it is found, so a missing sprite
                // is retried on the next call.
                Map texture_list = mRenderer.sceneSprite.texture_list;
                TextureObject txtObj = (TextureObject) texture_list.get("solat_type");

                if (txtObj != null) {

                    last_solatid=solatid;

                    Log.d(tag, "solatid:" + last_solatid +
                            " s_x:" + solat_json.optInt("x") + " s_w:" + solat_json.optInt("w") +
                            " s_y:" + solat_json.optInt("y") + " s_h:" + solat_json.optInt("h"));

                    if (solat_json != null) {

                        float imgw = txtObj.s_width;
                        float imgh = txtObj.s_height;

                        // Pixels become 0..1 ratios of the texture size, and s_w and s_h hold the
                        // right and bottom edges, not sizes. x=401, w=150 on a 2048-wide texture
                        // gives s_x ≈ 0.196 and s_w ≈ 0.269.
                        float x1 = (float) (solat_json.optInt("x") / ((float) imgw));
                        float y1 = (float) (solat_json.optInt("y") / ((float) imgh));

                        float x2x = x1 + (float) (solat_json.optInt("w") / ((float) imgw));
                        float y2y = y1 + (float) (solat_json.optInt("h") / ((float) imgh));

                        txtObj.s_x = x1;
                        txtObj.s_y = y1;
                        txtObj.s_w = x2x;
                        txtObj.s_h = y2y;

                    }

                    if (solatid.equals("zohor")) {

                        // The day is taken from the clock shifted by the renderer's offset when
                        // one is enabled, so a simulated time can land on Friday.
                        Calendar c = Calendar.getInstance();

                        if (mRenderer.offset_enabled()) {

                            int sec = mRenderer.offset_second();
                            c.add(Calendar.SECOND, sec);

                        }

                        int thisDay = c.get(Calendar.DAY_OF_WEEK);

                        // on Friday the zohor slot shows the Jumaat label instead
                        if (thisDay == Calendar.FRIDAY || mRenderer.solatcalc.simulate_jummaat || (mRenderer.auto_play_quran_day[mRenderer.solatcalc.day_index][1] && mRenderer.solatcalc.day_index==5)) {

                            // On Fridays, or when Friday is simulated or flagged through the quran
                            // table at day index 5, the Zohor slot uses the Jumaat rectangle.
                            JSONObject solat_json2 = jso.getJSONObject("jumaat");

                            if (solat_json2 != null) {

                                float imgw = txtObj.s_width;
                                float imgh = txtObj.s_height;

                                float x1 = (float) (solat_json2.optInt("x") / ((float) imgw));
                                float y1 = (float) (solat_json2.optInt("y") / ((float) imgh));

                                float x2x = x1 + (float) (solat_json2.optInt("w") / ((float) imgw));
                                float y2y = y1 + (float) (solat_json2.optInt("h") / ((float) imgh));

                                Log.d(tag, "solatidext:" + "jumaat" + " dayofweek:" + thisDay + " simulate_jummaat:" + mRenderer.solatcalc.simulate_jummaat + " s_x:" + solat_json2.optInt("x") + " s_w:" + solat_json2.optInt("w") +
                                        " s_y:" + solat_json2.optInt("y") + " s_h:" + solat_json2.optInt("h"));

                                txtObj.s_x = x1;
                                txtObj.s_y = y1;
                                txtObj.s_w = x2x;
                                txtObj.s_h = y2y;
                            }
                        }
                    }

                    // Posts message 306 at most once while an azan string is active. back_posted
                    // is the guard, and it is set before posting.
                    if (mRenderer.ActiveAzanStr.length()>0 && (!mRenderer.back_posted) ) {

                        mRenderer.back_posted=true;

                        mRenderer.PostMessage(306);

                    }

                }else {
                    Log.d(tag, "texture: solat_type: notfound!");
                }

            }

        }catch (JSONException e){


        }

        // Icon sprites are added each time execution gets past the early returns. Each starts
        // hidden on layer 3 with a placeholder 400x400 region at (500,1), which
        // draw_solat_small_unit later turns into geometry.
        BitmapTexture btexture= new BitmapTexture(null,"");

        btexture.s_x=500;
        btexture.s_y=1;
        btexture.s_w=400;
        btexture.s_h=400;

        btexture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

        btexture.mode = 5;
        btexture.texture_index=0;
        btexture.z_order=3;

        btexture.ServiceID="imsak";

        btexture.resource_file=false;
        btexture.filename=mRenderer.texture_file;
        btexture.visible=false;
        btexture.touch_filtered=false;

        mRenderer.bitmap_list.add(btexture);

        // Value texts are added only when the renderer's text manager exists. Their names,
        // "<id>_value", are what update_solat_times and draw_solat_small_unit look up.
        if (mRenderer.tm_created){
            TextObject text = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
            text.z_order=4;
            mRenderer.tm.addText("imsak_value", text);
        }

        btexture= new BitmapTexture(null,"");

        btexture.s_x=500;
        btexture.s_y=1;
        btexture.s_w=400;
        btexture.s_h=400;

        btexture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

        btexture.mode = 5;
        btexture.texture_index=0;
        btexture.z_order=3;

        btexture.ServiceID="fajr";

        btexture.resource_file=false;
        btexture.filename=mRenderer.texture_file;
        btexture.visible=false;
        btexture.touch_filtered=false;

        mRenderer.bitmap_list.add(btexture);

        if (mRenderer.tm_created){
            TextObject text = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
            text.z_order=4;
            mRenderer.tm.addText("fajr_value", text);
        }


        btexture= new BitmapTexture(null,"");

        btexture.s_x=500;
        btexture.s_y=1;
        btexture.s_w=400;
        btexture.s_h=400;

        btexture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

        btexture.mode = 5;
        btexture.texture_index=0;
        btexture.z_order=3;

        btexture.ServiceID="syuruk";

        btexture.resource_file=false;
        btexture.filename=mRenderer.texture_file;
        btexture.visible=false;
        btexture.touch_filtered=false;

        mRenderer.bitmap_list.add(btexture);

        if (mRenderer.tm_created){
            TextObject text = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
            text.z_order=4;
            mRenderer.tm.addText("syuruk_value", text);
        }

        btexture= new BitmapTexture(null,"");

        btexture.s_x=500;
        btexture.s_y=1;
        btexture.s_w=400;
        btexture.s_h=400;

        btexture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

        btexture.mode = 5;
        btexture.texture_index=0;
        btexture.z_order=3;

        btexture.ServiceID="dhuha";

        btexture.resource_file=false;
        btexture.filename=mRenderer.texture_file;
        btexture.visible=false;
        btexture.touch_filtered=false;

        mRenderer.bitmap_list.add(btexture);

        if (mRenderer.tm_created){
            TextObject text = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
            text.z_order=4;
            mRenderer.tm.addText("dhuha_value", text);
        }

        btexture= new BitmapTexture(null,"");

        btexture.s_x=500;
        btexture.s_y=1;
        btexture.s_w=400;
        btexture.s_h=400;

        btexture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

        btexture.mode = 5;
        btexture.texture_index=0;
        btexture.z_order=3;

        btexture.ServiceID="zohor";

        btexture.resource_file=false;
        btexture.filename=mRenderer.texture_file;
        btexture.visible=false;
        btexture.touch_filtered=false;

        mRenderer.bitmap_list.add(btexture);

        if (mRenderer.tm_created){
            TextObject text = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
            text.z_order=4;
            mRenderer.tm.addText("zohor_value", text);
        }

        btexture= new BitmapTexture(null,"");

        btexture.s_x=500;
        btexture.s_y=1;
        btexture.s_w=400;
        btexture.s_h=400;

        btexture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

        btexture.mode = 5;
        btexture.texture_index=0;
        btexture.z_order=3;

        btexture.ServiceID="asar";

        btexture.resource_file=false;
        btexture.filename=mRenderer.texture_file;
        btexture.visible=false;
        btexture.touch_filtered=false;

        mRenderer.bitmap_list.add(btexture);

        if (mRenderer.tm_created){
            TextObject text = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
            text.z_order=4;
            mRenderer.tm.addText("asar_value", text);
        }

        btexture= new BitmapTexture(null,"");

        btexture.s_x=500;
        btexture.s_y=1;
        btexture.s_w=400;
        btexture.s_h=400;

        btexture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

        btexture.mode = 5;
        btexture.texture_index=0;
        btexture.z_order=3;

        btexture.ServiceID="maghrib";

        btexture.resource_file=false;
        btexture.filename=mRenderer.texture_file;
        btexture.visible=false;
        btexture.touch_filtered=false;

        mRenderer.bitmap_list.add(btexture);

        if (mRenderer.tm_created){
            TextObject text = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
            text.z_order=4;
            mRenderer.tm.addText("maghrib_value", text);
        }

        btexture= new BitmapTexture(null,"");

        btexture.s_x=500;
        btexture.s_y=1;
        btexture.s_w=400;
        btexture.s_h=400;

        btexture.color = new float[]{1.0f,1.0f,1.0f,1.0f};

        btexture.mode = 5;
        btexture.texture_index=0;
        btexture.z_order=3;

        btexture.ServiceID="isyak";

        btexture.resource_file=false;
        btexture.filename=mRenderer.texture_file;
        btexture.visible=false;
        btexture.touch_filtered=false;

        mRenderer.bitmap_list.add(btexture);

        if (mRenderer.tm_created){
            TextObject text = new TextObject("00:00",new float[]{0.85f,0.85f,0.85f,0.95f});
            text.z_order=4;
            mRenderer.tm.addText("isyak_value", text);
        }

    }

    /**
     * Adds two visible sprites for one prayer: "<id>_label" on layer 3, sampling the saved pixel
     * rectangle with a grey tint, and "<id>_color" on layer 2 as its backing, with a second
     * gradient colour. draw_solat_small_unit later replaces both regions with texture ratios. For
     * "zohor" on a Friday or a simulated Friday, the Jumaat rectangle is used, while the ids keep
     * the "zohor" prefix.
     */
    void setup_solat(JSONObject jo,String solatid) {

        String json_key = solatid;

        if (solatid.equals("zohor")) {

            Calendar c = Calendar.getInstance();

            if (mRenderer.offset_enabled()) {

                int sec = mRenderer.offset_second();
                c.add(Calendar.SECOND, sec);

            }

            int thisDay = c.get(Calendar.DAY_OF_WEEK);

            if (thisDay == Calendar.FRIDAY  || mRenderer.solatcalc.simulate_jummaat) {
                json_key = "jumaat";
            }
        }

        try {
            // A missing key throws and is swallowed, so that prayer gets neither sprite.
            JSONObject solat_json = jo.getJSONObject(json_key);

            if (solat_json != null) {
                BitmapTexture btexture = new BitmapTexture(null, "");

                btexture.s_x = solat_json.optInt("x");
                btexture.s_y = solat_json.optInt("y");
                btexture.s_w = solat_json.optInt("w");
                btexture.s_h = solat_json.optInt("h");

                btexture.color = new float[]{0.65f, 0.65f, 0.65f, 0.75f};

                btexture.mode = 5;
                btexture.ServiceID = solatid + "_label";

                btexture.resource_file=false;
                btexture.filename=mRenderer.texture_file;

                btexture.z_order=3;
                btexture.visible=true;
                btexture.touch_filtered=false;
                mRenderer.bitmap_list.add(btexture);

                btexture = new BitmapTexture(null, "");

                btexture.s_x=0;
                btexture.s_y=0;
                btexture.s_w=800;
                btexture.s_h=800;

                //square:------------------------------------------------------------------------------------------
                btexture.s_x = 23;
                btexture.s_y = 129;
                btexture.s_w = 205;
                btexture.s_h = 192;

                //clock:------------------------------------------------------------------------------------------
                btexture.s_x = 405;
                btexture.s_y = 1601;
                btexture.s_w = 200;
                btexture.s_h = 200;
                //---------------------------------------------------------

                btexture.color = new float[]{0.25f, 0.25f, 0.25f, 0.68f};

                // Green (0.00, 0.95, 0.15) at alpha 0.88 as the second colour.
                // draw_solat_small_unit overwrites both colours on each layout pass.
                btexture.color2 = new float[]{0.00f, 0.95f, 0.15f, 0.88f};

                btexture.mode = 3;
                btexture.mode = 5;


                btexture.filename = mRenderer.texture_file;
                btexture.resource_file = false;

                btexture.z_order = 2;
                btexture.texture_index = 0;

                btexture.visible = true;
                btexture.ServiceID = solatid + "_color";

                mRenderer.bitmap_list.add(btexture);

            }

        } catch (JSONException ex) {

        }
    }

    /**
     * Works out each frame whether the slot row is shown and its geometry: slot size, left margin,
     * gap and vertical position. It then updates colour and visibility for each prayer and calls
     * draw_solat_small_unit per slot. Positions are fractions of the screen: x and slot size as
     * fractions of width, y as a fraction of height. mTimeTaken is not read.
     */
    public void update_solat_times(long mTimeTaken) {

        draw_position=1;

        // Forced modes hide the items. Otherwise the items are only forced visible when no content
        // is shown.
        if (mRenderer.forced_mode || mRenderer.forced_solat) mRenderer.hide_items = true;

        else {

            if (!mRenderer.display_content) {

                mRenderer.hide_items = false;
            }
        }

        // hide_1 to hide_4 keep snapshots of the hide decision at each stage on the renderer, for
        // use elsewhere.
        mRenderer.hide_1 = mRenderer.hide_items;

        boolean azan_hide = mRenderer.hide_items;

        // Reduced mode hides the row, and hides other items too while content is shown.
        if (mRenderer.reduced_mode) {

            if (mRenderer.display_content) mRenderer.hide_items = true;

            azan_hide = true;

        }

        mRenderer.hide_2 = mRenderer.hide_items;


        // Listing off or global time hides everything, overriding the earlier steps.
        if (!solat_time_listing || mRenderer.global_time) {

            mRenderer.hide_items = true;
            azan_hide = true;
        }

        if (mRenderer.global_time) {

            mRenderer.hide_items = true;
            azan_hide = true;

        }

        mRenderer.hide_3 = mRenderer.hide_items;

        mRenderer.solat_time_visible = !azan_hide;

        // Counts which optional slots (Dhuha, Imsak) are off. Each removed slot widens the gap
        // between the remaining ones: 0.001 with none off, 0.0184 with one, 0.0417 with two.
        int item_delete_count = 0;
        if (!mRenderer.dhuha_enabled) item_delete_count++;
        if (!mRenderer.ImsakEnabled) item_delete_count++;

        float padding_time_ratio = 0.001f;

        if (item_delete_count == 1) padding_time_ratio = 0.018428572f;
        if (item_delete_count == 2) padding_time_ratio = 0.041666664f;

        mRenderer.waktu_yy = 0.02f;
        mRenderer.waktu2_yy = 0.02f;

        // Horizontal scroll mode places the row 0.135 down, and the primary line just above the
        // layoutPlugin(1) band unless a forced mode is on.
        if (mRenderer.horiz_scroll) {

            if (!mRenderer.forced_mode && !mRenderer.forced_solat)
                mRenderer.waktu_yy = 1.0f - mRenderer.layoutPlugin(1);

            mRenderer.waktu2_yy = 0.135f;
        }

        if (scrollType > 0) {

            if (hide_frame) mRenderer.waktu2_yy = -0.018f;
            else mRenderer.waktu2_yy = -0.00f;

        }

        // slot index of the first time after imsak; imsak itself occupies slot 0 when enabled
        float item_index = mRenderer.ImsakEnabled ? 0.0f : -1.0f;

        // Default slot width as a fraction of screen width. On a 1920-wide screen that is about
        // 234 px.
        float item_h = 0.122f;

        float pad_px_x = 0.01f;

        if (azan_hide) {

            boolean top_panel_active = false;

            // The top panel applies when no content is shown, the list toggle and enlarged
            // count-down are on, and the mode is 0, or in live input with the same flags and mode
            // 0 or 1.
            if ((!mRenderer.display_content) && (solat_time_list_toggle && mRenderer.enlarge_count_down) && (mRenderer.mode == 0))
            {
                top_panel_active = true;
            } else top_panel_active = false;

            if (!top_panel_active && (mRenderer.live_input) && (solat_time_list_toggle) && (mRenderer.enlarge_count_down) && (!mRenderer.display_content) && ((mRenderer.mode == 0) || (mRenderer.mode == 1)))
            {
                top_panel_active = true;
            }

            if (top_panel_active) {

                float panel_total_time_w = 0.0f;

                if (!mRenderer.forced_mode) mRenderer.hide_items = false;

                // The panel width comes from layoutPlugin(6), or the full screen when floating
                // with horizontal alignment. 98% of it is kept.
                panel_total_time_w = mRenderer.layoutPlugin(6);

                if (mRenderer.float_enabled && mRenderer.horizontal_align) {

                    panel_total_time_w = 1.0f;

                }

                float time_w_factor = 0.98f;

                panel_total_time_w = panel_total_time_w * time_w_factor;

                // The panel is divided among the visible slots: 7 when Imsak and Dhuha are both
                // off, 8 when one is on, 9 when both are on. A 0.49 width with both on gives slots
                // of about 0.054.
                item_h = panel_total_time_w / 7.0f;
                if (mRenderer.ImsakEnabled) {
                    item_h = panel_total_time_w / 8.0f;

                    if (mRenderer.dhuha_enabled) item_h = panel_total_time_w / 9.0f;

                } else
                    item_h = panel_total_time_w / 7.0f;

                if (!mRenderer.ImsakEnabled) {
                    if (mRenderer.dhuha_enabled) item_h = panel_total_time_w / 8.0f;
                }

                //--------------------------------------------------------------------------------------------------------

                {

                    // Centres the row vertically in the band from layoutPlugin(3) of height
                    // layoutPlugin(7). The slot width is converted to a height fraction with W/H.
                    mRenderer.waktu2_yy = mRenderer.layoutPlugin(3) + mRenderer.layoutPlugin(7) - ((mRenderer.layoutPlugin(7) + (mRenderer.mScreenWidth * item_h) / mRenderer.mScreenHeight) / 2.0f);

                    //--------------------------------------------------------------------------------------------------------
                    pad_px_x = mRenderer.layoutPlugin(4);
                    if (mRenderer.float_enabled) {
                        if (mRenderer.horizontal_align) {
                            pad_px_x = 0.01f;
                        }
                    }
                    //----------------------------------------------------

                    if (item_delete_count == 1) padding_time_ratio = item_h / 7.0f + 0.001f;
                    if (item_delete_count == 2) padding_time_ratio = (item_h + item_h) / 6.0f + 0.001f;
                }
            }//top exist
            else {
                item_h = 0.122f; // layout_time_h
                pad_px_x = 0.01f;
            }


        }//hide item

        // Full-screen square or theater layout. The room left after two square-sized bands plus
        // margins is shared among the slots. square_size 0.2 gives bp_sp = 1-(0.2125+0.2605) =
        // 0.527 and, with eight slots, item_h = 0.527*0.925/8 ≈ 0.061.
        if (!mRenderer.display_content && (!mRenderer.reduced_mode && !mRenderer.disable_content) && (mRenderer.square_mode || mRenderer.theater_mode())) {

            // fullscreen square mode
            float bp_sp = 1.0f - ((mRenderer.square_size + 0.0125f) * 1.0f + (1.24f * mRenderer.square_size + 0.0125f) * 1.0f);
            float t_sp = 8 - item_delete_count;
            item_h = (bp_sp * 0.925f) / t_sp;
            pad_px_x = mRenderer.square_size + 1.0f / 32.0f;

            // After 40000 accumulated time units, outside forced mode, the square layout switches
            // once to horizontal scrolling and posts message 412. square_horiz_scroll guards
            // against posting it again.
            if (mRenderer.time_accumlated >= 40000 && !mRenderer.forced_mode) {

                if (mRenderer.square_horiz_scroll_mode) {
                    // A margin of -1 starts the row a full screen width to the left.
                    pad_px_x = -1.0f;
                }

                if (!mRenderer.square_horiz_scroll) {

                    mRenderer.square_horiz_scroll = true;
                    mRenderer.square_horiz_scroll_mode = true;

                    mRenderer.scroll_type = 1;

                    mRenderer.PostMessage(412);


                }

            }

            padding_time_ratio = 0.043749988f / t_sp;

        //--------------------------------------------------------------------------------------------------------

            {
                // Centres the slot vertically inside a band one tenth of the screen width tall,
                // then moves it down 0.01.
                mRenderer.waktu2_yy = ((mRenderer.mScreenWidth * 0.1f) / mRenderer.mScreenHeight) - ((mRenderer.mScreenWidth * item_h) / mRenderer.mScreenHeight);
                mRenderer.waktu2_yy = (mRenderer.waktu2_yy / 2.0f) + 0.01f;
            }
        }
        // The decision is taken again from hide_items, which the top-panel branch may have
        // cleared, and is then rechecked against the listing and global-time rules.
        azan_hide = mRenderer.hide_items;

        if ((!solat_time_listing) || !mRenderer.solat_time_visible_enable) azan_hide = true;

        if (mRenderer.global_time) azan_hide = true;

        mRenderer.hide_4 = azan_hide;

        // The slot width expressed as a fraction of screen height. On 1920x1080, 0.122 gives about
        // 0.217.
        float item_w = (item_h * mRenderer.mScreenWidth) / mRenderer.mScreenHeight;

        draw_position=2;

        if ((!mRenderer.horizontal_align && mRenderer.reduced_mode))
        {
            if (mRenderer.live_input && mRenderer.float_enabled) {
                if (mRenderer.layout_style == 0) mRenderer.waktu2_yy = mRenderer.layoutPlugin(3) + item_w;
                else {
                    mRenderer.waktu2_yy = mRenderer.layoutPlugin(3) + (mRenderer.layoutPlugin(7) / 4.0f);
                    mRenderer.waktu2_yy = 0.06f;
                    // p1 and p2 are fractions of layoutPlugin(3), 0.76 or 0.85 depending on right
                    // alignment. p2 is then scaled by 1.15*H/W into width units and used as the
                    // left margin plus 3/80.
                    float p1 = mRenderer.layoutPlugin(3) * (0.76f);
                    float p2 = mRenderer.right_align ? p1 : mRenderer.layoutPlugin(3) * (0.85f);

                    p2 = p2 * 1.15f * mRenderer.mScreenHeight / mRenderer.mScreenWidth;

                    float bp_sp = 1.0f - ((p2 + 0.0125f) * 1.0f + (mRenderer.square_size * 1.0f + 0.0125f) * 1.0f);

                    float t_sp = 8 - item_delete_count;

                    item_h = (bp_sp * 0.925f) / t_sp;

                    pad_px_x = p2 + 3.0f / 80.0f;
                }

            }

        } else if ((mRenderer.horizontal_align && mRenderer.live_input && mRenderer.float_enabled)) {

            // Floating horizontal live input puts the row above the bands of layoutPlugin(7) and
            // layoutPlugin(5), then moves it down by 0.5875 of the slot height.
            mRenderer.waktu2_yy = 1.0f - (mRenderer.layoutPlugin(7) + mRenderer.layoutPlugin(5));
            mRenderer.waktu2_yy = mRenderer.waktu2_yy + ((item_w) * 1.175f) / 2.0f;
        }

        // Layout style 1 or theater uses the same sizing as the floating branch. Theater mode also
        // shows the row regardless of the hide decision so far.
        if (mRenderer.layout_style == 1 || mRenderer.theater_mode()) {

            mRenderer.waktu2_yy = mRenderer.layoutPlugin(3) + (mRenderer.layoutPlugin(7) / 4.0f);

            if (mRenderer.theater_mode()) azan_hide = false;

            mRenderer.waktu2_yy = 0.06f;
            float p1 = mRenderer.layoutPlugin(3) * (0.76f);
            float p2 = mRenderer.right_align ? p1 : mRenderer.layoutPlugin(3) * (0.85f);

            p2 = p2 * 1.15f * mRenderer.mScreenHeight / mRenderer.mScreenWidth;

            float bp_sp = 1.0f - ((p2 + 0.0125f) * 1.0f + (mRenderer.square_size * 1.0f + 0.0125f) * 1.0f);

            float t_sp = 8 - item_delete_count;

            item_h = (bp_sp * 0.925f) / t_sp;

            pad_px_x = p2 + 3.0f / 80.0f;

        }

        if (mRenderer.solat_listing_forced)
            mRenderer.waktu2_yy = forced_y;

        // Published for other code that needs to know whether the row is shown.
        visible=!azan_hide;

        //-------------------------------------------------------------------------------------
        float wx=mRenderer.mScreenWidth*item_h;

        // wx, computed just above, is the slot width in pixels. Divided by screen height it gives
        // a height fraction, so each slot stays square: 0.122*1920 px on 1080 px is about 0.217.
        float pos_y=0;

        // times are laid out horizontally, one slot per item

        {
            // Imsak always takes the first position, at the margin alone, and is hidden when it is
            // disabled.
            TextureObject txtObj = mRenderer.sceneSprite.texture_list.get("imsak");

            if (txtObj != null) {

                float pos_x = pad_px_x;
                pos_y = mRenderer.waktu2_yy;

                solat_time_height=(wx/mRenderer.mScreenHeight);

                if (azan_hide || !mRenderer.ImsakEnabled) txtObj.visible = false;

                else txtObj.visible = true;

                TextObject text = mRenderer.tm.getObject("imsak_value");

                // The slot of the currently active prayer, matched by display name, gets an
                // orange-red icon and red time text. The others get white and the renderer's time
                // colour.
                if (mRenderer.ActiveAzanStr.equals("Imsak")) {

                    txtObj.color = new float[]{1.0f, 0.25f, 0.0f, 1.0f};

                    if (text != null)
                        text.color = new float[]{0.95f, 0.00f, 0.00f, 0.95f};
                } else {

                    txtObj.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

                    if (text != null)
                        text.color = mRenderer.solat_time_color;

                }


                // Passed as a width fraction and a height fraction that describe the same pixel
                // size.
                draw_solat_small_unit(mRenderer.tm, "imsak", txtObj, pos_x, pos_y, item_h, wx / mRenderer.mScreenHeight);

            }

            // With Imsak off the index starts at -1, so this step puts Fajr at position 0, where
            // Imsak would be.
            item_index += 1.0f;

            txtObj = mRenderer.sceneSprite.texture_list.get("fajr");

            if (txtObj != null) {

                wx = mRenderer.mScreenWidth * item_h;

                // Position = margin + index*(slot + gap). A margin of 0.01, slot 0.122, gap 0.001
                // and index 1 give 0.133.
                float pos_x = pad_px_x + (item_h + padding_time_ratio) * item_index;
                pos_y = mRenderer.waktu2_yy;

                if (azan_hide)
                    txtObj.visible = false;
                else
                    txtObj.visible = true;

                TextObject text = mRenderer.tm.getObject("fajr_value");

                if (mRenderer.ActiveAzanStr.equals("Subuh")) {

                    txtObj.color = new float[]{1.0f, 0.25f, 0.0f, 1.0f};

                    if (text != null)
                        text.color = new float[]{0.95f, 0.00f, 0.00f, 0.95f};
                } else {

                    txtObj.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

                    if (text != null)
                        text.color = mRenderer.solat_time_color;

                }


                draw_solat_small_unit(mRenderer.tm, "fajr", txtObj, pos_x, pos_y, item_h, wx / mRenderer.mScreenHeight);

            }

            item_index += 1.0f;

            txtObj = mRenderer.sceneSprite.texture_list.get("syuruk");

            if (txtObj != null) {

                wx = mRenderer.mScreenWidth * item_h;

                float pos_x = pad_px_x + (item_h + padding_time_ratio) * item_index;
                pos_y = mRenderer.waktu2_yy;

                if (azan_hide)
                    txtObj.visible = false;
                else
                    txtObj.visible = true;

                TextObject text = mRenderer.tm.getObject("syuruk_value");

                if (mRenderer.ActiveAzanStr.equals("Syuruk")) {

                    txtObj.color = new float[]{1.0f, 0.25f, 0.0f, 1.0f};

                    if (text != null)
                        text.color = new float[]{0.95f, 0.00f, 0.00f, 0.95f};
                } else {

                    txtObj.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

                    if (text != null)
                        text.color = mRenderer.solat_time_color;

                }


                draw_solat_small_unit(mRenderer.tm, "syuruk", txtObj, pos_x, pos_y, item_h, wx / mRenderer.mScreenHeight);

            }

            ///------------------------------------------------------------------------
            if (mRenderer.dhuha_enabled) item_index += 1.0f;

            // The index advanced only when Dhuha is enabled, so a disabled Dhuha shares Syuruk's
            // position while hidden, and Zohor follows Syuruk directly.
            txtObj = mRenderer.sceneSprite.texture_list.get("dhuha");

            if (txtObj != null) {

                wx = mRenderer.mScreenWidth * item_h;

                float pos_x = pad_px_x + (item_h + padding_time_ratio) * item_index;
                pos_y = mRenderer.waktu2_yy;

                if (azan_hide || !mRenderer.dhuha_enabled)
                    txtObj.visible = false;
                else
                    txtObj.visible = true;

                TextObject text = mRenderer.tm.getObject("dhuha_value");

                if (mRenderer.ActiveAzanStr.equals("Dhuha")) {

                    txtObj.color = new float[]{1.0f, 0.25f, 0.0f, 1.0f};

                    if (text != null)
                        text.color = new float[]{0.95f, 0.00f, 0.00f, 0.95f};
                } else {

                    txtObj.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

                    if (text != null)
                        text.color = mRenderer.solat_time_color;

                }


                draw_solat_small_unit(mRenderer.tm, "dhuha", txtObj, pos_x, pos_y, item_h, wx / mRenderer.mScreenHeight);

            }
            ////////////---------------------------------
            item_index += 1.0f;
            txtObj = mRenderer.sceneSprite.texture_list.get("zohor");

            if (txtObj != null) {

                wx = mRenderer.mScreenWidth * item_h;

                float pos_x = pad_px_x + (item_h + padding_time_ratio) * item_index;
                pos_y = mRenderer.waktu2_yy;

                if (azan_hide)
                    txtObj.visible = false;
                else
                    txtObj.visible = true;

                TextObject text = mRenderer.tm.getObject("zohor_value");

                if (mRenderer.ActiveAzanStr.equals("Zohor")) {

                    txtObj.color = new float[]{1.0f, 0.25f, 0.0f, 1.0f};

                    if (text != null)
                        text.color = new float[]{0.95f, 0.00f, 0.00f, 0.95f};
                } else {

                    txtObj.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

                    if (text != null)
                        text.color = mRenderer.solat_time_color;

                }


                draw_solat_small_unit(mRenderer.tm, "zohor", txtObj, pos_x, pos_y, item_h, wx / mRenderer.mScreenHeight);

            }
            ////----------------------------------------------------------------------------------

            item_index += 1.0f;

            txtObj = mRenderer.sceneSprite.texture_list.get("asar");

            if (txtObj != null) {

                wx = mRenderer.mScreenWidth * item_h;

                float pos_x = pad_px_x + (item_h + padding_time_ratio) * item_index;
                pos_y = mRenderer.waktu2_yy;

                if (azan_hide)
                    txtObj.visible = false;
                else
                    txtObj.visible = true;

                TextObject text = mRenderer.tm.getObject("asar_value");

                if (mRenderer.ActiveAzanStr.equals("Asar")) {

                    txtObj.color = new float[]{1.0f, 0.25f, 0.0f, 1.0f};

                    if (text != null)
                        text.color = new float[]{0.95f, 0.00f, 0.00f, 0.95f};
                } else {

                    txtObj.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

                    if (text != null)
                        text.color = mRenderer.solat_time_color;

                }


                draw_solat_small_unit(mRenderer.tm, "asar", txtObj, pos_x, pos_y, item_h, wx / mRenderer.mScreenHeight);

            }
            ////----------------------------------------------------------------------------------

            item_index += 1.0f;

            txtObj = mRenderer.sceneSprite.texture_list.get("maghrib");

            if (txtObj != null) {

                wx = mRenderer.mScreenWidth * item_h;

                float pos_x = pad_px_x + (item_h + padding_time_ratio) * item_index;
                pos_y = mRenderer.waktu2_yy;

                if (azan_hide)
                    txtObj.visible = false;
                else
                    txtObj.visible = true;

                TextObject text = mRenderer.tm.getObject("maghrib_value");

                if (mRenderer.ActiveAzanStr.equals("Maghrib")) {

                    txtObj.color = new float[]{1.0f, 0.25f, 0.0f, 1.0f};

                    if (text != null)
                        text.color = new float[]{0.95f, 0.00f, 0.00f, 0.95f};
                } else {

                    txtObj.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

                    if (text != null)
                        text.color = mRenderer.solat_time_color;

                }


                draw_solat_small_unit(mRenderer.tm, "maghrib", txtObj, pos_x, pos_y, item_h, wx / mRenderer.mScreenHeight);

            }

            ////----------------------------------------------------------------------------------

            item_index += 1.0f;

            txtObj = mRenderer.sceneSprite.texture_list.get("isyak");

            if (txtObj != null) {

                wx = mRenderer.mScreenWidth * item_h;

                // Same position rule as the other slots.
                float pos_x = pad_px_x + item_index * (item_h + padding_time_ratio);
                pos_y = mRenderer.waktu2_yy;

                if (azan_hide)
                    txtObj.visible = false;
                else
                    txtObj.visible = true;

                TextObject text = mRenderer.tm.getObject("isyak_value");

                if (mRenderer.ActiveAzanStr.equals("Isyak")) {

                    txtObj.color = new float[]{1.0f, 0.25f, 0.0f, 1.0f};

                    if (text != null)
                        text.color = new float[]{0.95f, 0.00f, 0.00f, 0.95f};
                } else {

                    txtObj.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

                    if (text != null)
                        text.color = mRenderer.solat_time_color;

                }


                draw_solat_small_unit(mRenderer.tm, "isyak", txtObj, pos_x, pos_y, item_h, wx / mRenderer.mScreenHeight);

            }

        }

}

    /**
     * Builds the geometry for one slot: the icon itself, "<name>_color" as its backing,
     * "<name>_label" as its tile, and the position of "<name>_value". item_w and item_h are
     * fractions of screen width and height. When the icon has a linkObj, the slot is placed as the
     * largest square that fits centred on the linked sprite's pixel rectangle, and when animated
     * that rectangle drifts by a random step each time its move_lapse runs out.
     */
    void draw_solat_small_unit(TextManager tm,String tmp_name,TextureObject txtObj,float pos_x,float pos_y,float item_w,float item_h){

        float x1=pos_x;
        float y1=pos_y;

        float w1=item_w;
        float h1=item_h;

        float max_move_lapse=0.0f;

        if (txtObj.linkObj.length() > 0) {

            TextureObject object=mRenderer.sceneSprite.texture_list.get(txtObj.linkObj);

            if (object!=null){

                if (txtObj.animated) {

                    // A drift step runs only when the linked sprite's lapse has reached its
                    // maximum. The lapse is reset to 0 here and its maximum is copied to the
                    // backing, label and value below.
                    if (object.move_lapse>=object.max_move_lapse) {

                        max_move_lapse=object.max_move_lapse;

                        // A stored position of zero counts as unset and is seeded from the
                        // sprite's x and y.
                        if (object.temp_x == 0) object.temp_x = object.x;
                        if (object.temp_y == 0) object.temp_y = object.y;

                        int shift_min = -35;
                        int shift_max = 35;

                        // The first horizontal step is random in -35..35 px.
                        if (object.x_shift == 0) object.x_shift = shift_min + (new Random()).nextInt(shift_max - shift_min + 1);

                        object.move_lapse = 0;


                        // check horizontal bounds
                        float xlen = (float) object.temp_x + (float) object.x_shift + (float) object.w / 2.0f;

                        Log.d(tag, "id:" + txtObj.linkObj + " xlen:" + xlen + " w:" + object.w + " x_shift:" + object.x_shift + " screenWidth:" + mRenderer.mScreenWidth + " max_lapse:" + object.max_move_lapse);

                        boolean adjust = false;

                        // xlen is the centre after the step. If centre plus half width passes the
                        // screen width, or centre minus half width is below 0, the step reverses.
                        // With temp_x 1800, shift 30 and w 200 on 1920: xlen 1930, 2030 > 1920, so
                        // the step turns negative.
                        if (xlen + object.w / 2.0f > mRenderer.mScreenWidth) {
                            object.x_shift = object.x_shift * -1;
                            adjust = true;

                        } else {
                            if (xlen - object.w / 2.0f < 0.0f) {
                                object.x_shift = object.x_shift * -1;
                                adjust = true;
                            }
                        }

                        // A reversed step gets a new random size keeping its new sign: 40..60 px
                        // in landscape, 20..40 px in portrait.
                        if (adjust) {

                            if (!mRenderer.potrait_mode) {
                                shift_min = 40;
                                shift_max = 60;
                            } else {
                                shift_min = 20;
                                shift_max = 40;
                            }

                            int next_shift = shift_min + (new Random()).nextInt(shift_max - shift_min + 1);

                            if (object.x_shift < 0) object.x_shift = -next_shift;

                            else object.x_shift = next_shift;

                        }

                        object.temp_x = object.temp_x + object.x_shift;

                        // the initial vertical shift uses the same range as the horizontal one
                        if (object.y_shift == 0) object.y_shift = shift_min + (new Random()).nextInt(shift_max - shift_min + 1);

                        float ylen = (float) object.temp_y + (float) object.y_shift + (float) object.h / 2.0f;

                        Log.d(tag, "id:" + txtObj.linkObj + " ylen:" + ylen + " h:" + object.h + " y_shift:" + object.y_shift + " screenHeight:" + mRenderer.mScreenHeight + " max_lapse:" + object.max_move_lapse);

                        adjust = false;

                        // The vertical check works like the horizontal one against screen height.
                        if (ylen + object.h / 2.0f > mRenderer.mScreenHeight) {
                            object.y_shift = object.y_shift * -1;
                            adjust = true;

                        } else {
                            if (ylen - object.h / 2.0f < 0.0f) {
                                object.y_shift = object.y_shift * -1;
                                adjust = true;
                            }
                        }

                        // A reversed vertical step gets a new random size of 20..40 px in
                        // landscape or 40..60 px in portrait, keeping its sign.
                        if (adjust) {
                            int a;
                            int b;

                            if (!mRenderer.potrait_mode) {
                                a = 40;
                                b = 20;
                            } else {
                                a = 60;
                                b = 40;
                            }

                            int next_shift = b + (new Random()).nextInt(a - b + 1);

                            if (object.y_shift < 0) object.y_shift = -next_shift;

                            else object.y_shift = next_shift;
                        }

                        object.temp_y = object.temp_y + object.y_shift;


                    }

                    // Uses the drifting position, then centres a square with the smaller side of
                    // the linked sprite. For x=100 and w=300, with h=200 on 1920x1080, the 200 px
                    // square starts at x=150, centred on 250.
                    float x1_2 = (float) object.temp_x / (float) mRenderer.mScreenWidth;
                    float y1_2 = (float) object.temp_y / (float) mRenderer.mScreenHeight;

                    float prop = object.h;

                    if (object.w < object.h) prop = object.w;

                    float w_2 = prop / (float) mRenderer.mScreenWidth;
                    float h_2 = prop / (float) mRenderer.mScreenHeight;

                    x1 = x1_2 + (object.w / mRenderer.mScreenWidth) / 2.0f - w_2 / 2.0f;
                    y1 = y1_2 + (object.h / mRenderer.mScreenHeight) / 2.0f - h_2 / 2.0f;

                    w1 = w_2;
                    h1 = h_2;
                }else {

                    // Without animation the linked sprite's fixed x and y are used, with the same
                    // square centring.
                    float x1_2 = (float) object.x / (float) mRenderer.mScreenWidth;
                    float y1_2 = (float) object.y / (float) mRenderer.mScreenHeight;

                    float prop = object.h;

                    if (object.w < object.h) prop = object.w;

                    float w_2 = prop / (float) mRenderer.mScreenWidth;
                    float h_2 = prop / (float) mRenderer.mScreenHeight;

                    x1 = x1_2 + (object.w / mRenderer.mScreenWidth) / 2.0f - w_2 / 2.0f;
                    y1 = y1_2 + (object.h / mRenderer.mScreenHeight) / 2.0f - h_2 / 2.0f;

                    w1 = w_2;
                    h1 = h_2;

                }

            }//object

        }//link

        String tmp_name2=tmp_name+"_color";

        TextureObject txtObj_color = mRenderer.sceneSprite.texture_list.get(tmp_name2);

        if (txtObj_color!=null) {
            // The backing takes the icon's animation flag and visibility, the renderer's solat
            // type colour and the shared gradient colour.
            txtObj_color.disable_animate=txtObj.disable_animate;

            if (max_move_lapse>0.0f) txtObj_color.max_move_lapse=max_move_lapse;

            txtObj_color.visible=txtObj.visible;

            txtObj_color.color = mRenderer.solat_type_color;
            txtObj_color.color2= solat_type_gradient_color;

            if (hide_frame && txtObj.animated) txtObj_color.visible = false;

            else if (hide_frame) txtObj_color.go_invisible = true;

            if (solat_time_square_backgnd) {

                //square solat//
                txtObj_color.s_x = 432.0f / txtObj_color.s_width;
                txtObj_color.s_y = 1628.0f / txtObj_color.s_height;

                txtObj_color.s_w = txtObj_color.s_x + 146.0f / txtObj_color.s_width;
                txtObj_color.s_h = txtObj_color.s_y + 146.0f / txtObj_color.s_height;

                //bg solat//
                txtObj_color.s_x = 0.0f / txtObj_color.s_width;
                txtObj_color.s_y = 401.0f / txtObj_color.s_height;

                txtObj_color.s_w = txtObj_color.s_x + 400.0f / txtObj_color.s_width;
                txtObj_color.s_h = txtObj_color.s_y + 400.0f / txtObj_color.s_height;

            }else {

                //square solat//
                txtObj_color.s_x = 405.0f / txtObj_color.s_width;
                txtObj_color.s_y = 1601.0f / txtObj_color.s_height;

                txtObj_color.s_w = txtObj_color.s_x + 200.0f / txtObj_color.s_width;
                txtObj_color.s_h = txtObj_color.s_y + 200.0f / txtObj_color.s_height;

                //bg solat//
                txtObj_color.s_x = 0.0f / txtObj_color.s_width;
                txtObj_color.s_y = 401.0f / txtObj_color.s_height;

                txtObj_color.s_w = txtObj_color.s_x + 400.0f / txtObj_color.s_width;
                txtObj_color.s_h = txtObj_color.s_y + 400.0f / txtObj_color.s_height;

                //pause//play
                txtObj_color.s_x = 910.0f / txtObj_color.s_width;
                txtObj_color.s_y = 0.0f / txtObj_color.s_height;

                txtObj_color.s_w = txtObj_color.s_x + 150.0f / txtObj_color.s_width;
                txtObj_color.s_h = txtObj_color.s_y + 150.0f / txtObj_color.s_height;

            }

            // Background priority: the theme tile at (800,2400) 200x200, then the count-down
            // region, then the clock region. Each is converted to texture ratios with the right
            // and bottom edges in s_w and s_h.
            if (solat_time_backgnd_theme_enabled) {

                txtObj_color.s_x = 800.0f / txtObj_color.s_width;
                txtObj_color.s_y = 2400.0f / txtObj_color.s_height;

                txtObj_color.s_w = txtObj_color.s_x + 200.0f / txtObj_color.s_width;
                txtObj_color.s_h = txtObj_color.s_y + 200.0f / txtObj_color.s_height;

            }else if (use_count_down_backgnd){

                txtObj_color.s_x = 0.0f / txtObj_color.s_width;
                txtObj_color.s_y = 1400.0f / txtObj_color.s_height;

                txtObj_color.s_w = txtObj_color.s_x + 400.0f / txtObj_color.s_width;
                txtObj_color.s_h = txtObj_color.s_y + 400.0f / txtObj_color.s_height;

            }else if (use_clock_backgnd){

                txtObj_color.s_x = 0.0f / txtObj_color.s_width;
                txtObj_color.s_y = 0.0f / txtObj_color.s_height;

                txtObj_color.s_w = txtObj_color.s_x + 400.0f / txtObj_color.s_width;
                txtObj_color.s_h = txtObj_color.s_y + 400.0f / txtObj_color.s_height;

            }

            // Geometry is built in pixels by multiplying the fractions back by the screen size.
            txtObj_color.convertTextToTriangleInfo(x1 * mRenderer.mScreenWidth, y1 * mRenderer.mScreenHeight, w1 * mRenderer.mScreenWidth, h1 * mRenderer.mScreenHeight, txtObj_color.s_x, txtObj_color.s_y, txtObj_color.s_w, txtObj_color.s_h, txtObj_color.color);

        }

        float pad_px_x=0.005f;
        float pad_px_y=0.005f;

        // The icon is inset by 0.005 of the screen width on each side and kept square through W/H.
        // A 0.122 slot becomes a 0.112 icon.
        float inner_w=w1-pad_px_x*2.0f;
        float inner_h=mRenderer.mScreenWidth*inner_w/mRenderer.mScreenHeight;
        float inner_y=y1+pad_px_y*mRenderer.mScreenWidth/mRenderer.mScreenHeight;

        // The icon's visibility is kept in txtv before the icon itself is hidden. The label and
        // value text take it from txtv below.
        boolean txtv=txtObj.visible;

        txtObj.visible=false;

        txtObj.convertTextToTriangleInfo(mRenderer.mScreenWidth*(x1+pad_px_x), mRenderer.mScreenHeight*inner_y, mRenderer.mScreenWidth*inner_w, inner_h*mRenderer.mScreenHeight, txtObj.s_x, txtObj.s_y, txtObj.s_w, txtObj.s_h, txtObj.color);


        tmp_name2=tmp_name+"_label";

        txtObj_color = mRenderer.sceneSprite.texture_list.get(tmp_name2);

        if (txtObj_color!=null){
            txtObj_color.disable_animate=txtObj.disable_animate;

            if (max_move_lapse>0.0f) txtObj_color.max_move_lapse=max_move_lapse;

            if (mRenderer.hide_items) txtObj_color.visible=false;

            else  txtObj_color.visible=true;

            txtObj_color.visible=txtv;

            float xx=0;
            float yy=0;
            float ww=200.0f;
            float hh=200.0f;

            // label position in the texture atlas
            switch (tmp_name){
                case "fajr":
                    xx=200.0f;
                    yy=2200.0f;
                    break;
                case "syuruk":
                    xx=400.0f;
                    yy=2200.0f;
                    break;
                case "dhuha":
                    xx=600.0f;
                    yy=2200.0f;
                    break;
                case "zohor":
                    xx=800.0f;
                    yy=2200.0f;

                    // 6 is Calendar.FRIDAY, so on Fridays the Zohor slot shows the Jumaat tile.
                    if (6==(Calendar.getInstance()).get(Calendar.DAY_OF_WEEK)) {
                        xx=600.0f;
                        yy=2400.0f;
                    }
                    break;
                case "asar":
                    xx=0.0f;
                    yy=2400.0f;

                    break;
                case "maghrib":
                    xx=200.0f;
                    yy=2400.0f;
                    break;
                case "isyak":
                    xx=400.0f;
                    yy=2400.0f;
                    break;
                default:
                    xx=0.0f;
                    yy=2200.0f;
                    break;
            }

            txtObj_color.s_x = xx / txtObj_color.s_width;
            txtObj_color.s_y = yy / txtObj_color.s_height;

            txtObj_color.s_w = txtObj_color.s_x + ww / txtObj_color.s_width;
            txtObj_color.s_h = txtObj_color.s_y + hh / txtObj_color.s_height;

            // Pivot at the slot centre, with zero rotation.
            txtObj_color.o_x=x1+w1/2.0f;
            txtObj_color.o_y=y1+h1/2.0f;

            txtObj_color.angle=0.0f;

            // Uses the renderer's foreground colour when set, otherwise a pale green.
            if (mRenderer.fore_color!=null) txtObj_color.color=mRenderer.fore_color;

            else  txtObj_color.color = new float[]{1.0f * 219 / 255, 1.0f, 1.0f * 219 / 255, 1.0f};

            txtObj_color.convertTextToTriangleInfo(x1*mRenderer.mScreenWidth, y1*mRenderer.mScreenHeight, w1*mRenderer.mScreenWidth, h1*mRenderer.mScreenHeight, txtObj_color.s_x, txtObj_color.s_y, txtObj_color.s_w, txtObj_color.s_h, txtObj_color.color);

        }

        TextObject text= tm.getObject(tmp_name+"_value");

        if (text!=null){
            text.disable_animate=txtObj.disable_animate;

            if (max_move_lapse>0.0f) text.max_move_lapse=max_move_lapse;

            if (mRenderer.hide_items) text.visible=false;

            else  text.visible=true;

            text.visible=txtv;

            // The time text is inset 17.5% of the slot width on each side and is 40% of the slot
            // height tall. With w1 0.1 that gives x1+0.0175 and width 0.065.
            float pad_p_x=0.35f*w1;

            float hh=h1/2.0f;


            text.x=x1+pad_p_x/2.0f;
            // Its top sits at 40% of the slot height by default, 20% with the counter-clockwise
            // arc, and 12.5% with top alignment.
            text.y=y1+0.8f*hh;

            if (solat_label_circle) {
                if (!solat_label_circle_cw) {
                    text.y = y1 + 0.4f * hh;
                }
            }

            else if (solat_time_align_top) text.y=y1+0.25f*hh;

            text.w=w1-pad_p_x;
            text.h=hh-0.2f*hh;

        }


}

}
