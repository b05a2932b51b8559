/*
 * Builds and animates the activation screen drawn by the renderer. init_texture picks portrait or
 * landscape from the screen size, registers a title and an empty key text with the renderer's text
 * manager, draws two instruction paragraphs into an ARGB bitmap, and queues that bitmap and a dim
 * background quad in bitmap_list. update runs with the elapsed milliseconds each time it is
 * called. It refreshes the key text, runs a 30-second cycle that posts a message or toggles
 * visibility, and lays out entries looked up in sceneSprite.texture_list under the same ServiceID
 * strings. clear_texture removes the bitmap entry while holding the renderer's _mutex around the
 * lookup.
 */
package com.obrito.actifsignage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.CorePlugin;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

public class ActivationPlugin extends CorePlugin {
    public String tag="activationPlugin";
    /**
     * Pixel size of the instruction bitmap; init_texture replaces these defaults from the screen
     * size, and update reuses them as the size of the bitmap quad.
     */
    public float width=1920;
    public float height=1080;
    /**
     * Starts at 10000 so the first 30-second cycle in update fires once a little over 20000 ms of
     * delay has accumulated.
     */
    float lapse_time=10000;
    /**
     * Kept across update calls so the cycle can toggle it; it is copied onto every laid-out entry.
     */
    private boolean isVisible=true;

    public GLMainSignage mRenderer=null;

    public ActivationPlugin(GLMainSignage renderer){
        mRenderer=renderer;
    }

    public void init_texture(){
        try {
            // Equal width and height count as portrait.
            if(mRenderer.mScreenWidth>mRenderer.mScreenHeight){
                mRenderer.potrait_mode=false;
            }else{
                mRenderer.potrait_mode=true;
            }

            // The background is only reset when layoutPlugin is not already setting one;
            // set_backgnd_enabled is cleared under _mutex before the call.
            if (!mRenderer.layoutPlugin.setting_back_in_progress) {
                mRenderer._mutex.lock();
                mRenderer.set_backgnd_enabled = false;
                mRenderer._mutex.unlock();

                mRenderer.layoutPlugin._set_background(tag, mRenderer.backid, mRenderer.backfs, mRenderer.backch, mRenderer.backf);
            }
            TextObject obj = new TextObject("Activation Key:", new float[]{1.0f, 1.0f, 0.0f, 0.25f});
            obj.z_order = 6;
            obj.visible = true;

            obj.max_move_lapse = 0.0f;
            obj.move_lapse = obj.max_move_lapse;
            mRenderer.tm.addText("activation_title", obj);

            // Starts empty; update overwrites it with mRenderer.activation_key on every call.
            obj = new TextObject("", new float[]{1.0f, 0.0f, 0.0f, 0.35f});
            obj.z_order = 6;
            obj.visible = true;

            obj.max_move_lapse = 0.0f;
            obj.move_lapse = obj.max_move_lapse;
            mRenderer.tm.addText("activationkey", obj);

            // Portrait uses full width and a quarter of the height; landscape uses 4/5 by 1/5. For
            // example, 1920x1080 gives a 1536x216 bitmap.
            if(mRenderer.potrait_mode) {
                width=mRenderer.mScreenWidth;
                height=mRenderer.mScreenHeight/4;
            }else{
                width=4*mRenderer.mScreenWidth/5;
                height=mRenderer.mScreenHeight/5;
            }
            // If this allocation throws OutOfMemoryError, the two text entries are already
            // registered but neither texture is queued.
            Bitmap bmp = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);
            Typeface fontFace=Typeface.createFromAsset( mRenderer.mContext.getResources().getAssets(),"Fonts/PTF75F.ttf");
            TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(fontFace);
            Canvas canvas = new Canvas(bmp);

            // Screens narrower than 800 px get 20 px text; others get 26 px.
            if(mRenderer.mScreenWidth<800){
                textPaint.setTextSize(20);
            }else{
                textPaint.setTextSize(26);
            }
            int darkcolor = Color.rgb(15, 15, 15);
            textPaint.setShadowLayer(5f, 2f, 2f, darkcolor);

            int baseline=5;
            // StaticLayout wraps the paragraph at the bitmap width; the first paragraph is drawn 5
            // px in and 5 px down.
            StaticLayout textLayout = new StaticLayout(
                    "1. To change settings and manage contents, sign-up and sign-in at https://www.signage-portal.example using chrome browser at different device.", textPaint, (int)width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            // save and restore keep each translate from adding to the next one.
            canvas.save();

            canvas.translate(5, baseline);
            textLayout.draw(canvas);
            canvas.restore();

            // The second paragraph starts at the first layout's height, directly under it.
            baseline=textLayout.getHeight();

            textLayout = new StaticLayout(
                    "2. Create your own venue and follow instructions there to activate this signage app.", textPaint, (int)width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
            canvas.save();

            canvas.translate(5, baseline);
            textLayout.draw(canvas);
            canvas.restore();

            BitmapTexture texture = new BitmapTexture(null, "");
            texture.bmp = bmp;
            texture.reinit = false;
            texture.x = 0.0f;
            texture.y = 0.0f;
            // Size as screen fractions: 1536/1920 = 0.8 and 216/1080 = 0.2.
            texture.w = width / mRenderer.mScreenWidth;
            texture.h = height / mRenderer.mScreenHeight;
            texture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            texture.mode = 5;
            texture.texture_index = 0;
            texture.resource_file = false;
            texture.filename="activation";
            texture.ServiceID = "activation_seed";
            texture.z_order = 6;
            texture.visible=true;
            texture.texture_index=1;
            mRenderer.bitmap_list.add(texture);

            // Takes the source rectangle s_x, s_y, s_w, s_h from the renderer's texture_file;
            // z_order 5 places it under the text bitmap at 6.
            BitmapTexture backg = new BitmapTexture(null, "");
            backg.s_x = 415.0f;
            backg.s_y = 1410.0f;
            backg.s_w = 580.0f;
            backg.s_h = 175.0f;

            backg.color = new float[]{0.15f, 0.15f, 0.15f, 0.65f};
            backg.resource_file = false;
            backg.filename=mRenderer.texture_file;
            backg.ServiceID = "activation_back";
            backg.touch_filtered = false;
            backg.mode = 5;
            backg.visible = true;
            backg.texture_index=0;
            backg.z_order = 5;
            mRenderer.bitmap_list.add(backg);
        }catch (java.lang.OutOfMemoryError ex){
            Log.d(tag,"error:"+ex.getMessage());
        }
    }

    @Override
    public  void clear_texture() {
        // The lock is released around remove_texture and taken again, so the final unlock balances
        // on both paths.
        mRenderer._mutex.lock();
        TextureObject text_object = mRenderer.sceneSprite.texture_list.get("activation_seed");
        if (text_object != null) {
            mRenderer._mutex.unlock();

            mRenderer.remove_texture(text_object.texturenr, "activation_seed");

            mRenderer._mutex.lock();
        }
        mRenderer._mutex.unlock();
        Log.d(tag,"texture cleared!");
    }

    public void update(long delayMillis) {
        lapse_time+=delayMillis;
        TextureObject text_object = null;
        // Runs on every call, so a new key shows up on the next frame.
        mRenderer.tm.putText("activationkey", mRenderer.activation_key);

        // When no activation has been received, each cycle posts 7505 to the renderer. Once one
        // has been received, visibility flips every cycle, so the screen blinks with a 30-second
        // phase, unless confirm_received keeps it shown.
        if(lapse_time>30*1000){

            Log.d(tag,"update:"+mRenderer.activation_received);
            lapse_time=0;

            if (!mRenderer.activation_received) {
                mRenderer.PostMessage(7505);
            }else{
                isVisible=!isVisible;
                if (mRenderer.confirm_received) {
                    isVisible = true;
                }
            }
        }
        // Checked on every call after the cycle, so an active renderer hides everything.
        if(mRenderer.is_activate){
            isVisible = false;
        }

        //draw activation texture
        text_object = mRenderer.sceneSprite.texture_list.get("activation_back");
        // The bitmap and both texts are only laid out when the background entry exists.
        if (text_object != null) {
            text_object.visible=isVisible;
            // The background covers the full width in portrait and 85% in landscape, and 40% of
            // the height from the origin; its alpha is reset to 0.35 on every call.
            float scale=0.85f;
            if(mRenderer.potrait_mode){
                scale=1.0f;
            }
            text_object.color[3]=0.35f;
            text_object.convertTextToTriangleInfo(mRenderer.mScreenWidth * 0.0f, mRenderer.mScreenHeight * 0.0f,
                    mRenderer.mScreenWidth*scale,0.4f*mRenderer.mScreenHeight, text_object.s_x, text_object.s_y, text_object.s_w,
                    text_object.s_h, text_object.color);

            text_object = mRenderer.sceneSprite.texture_list.get("activation_seed");

            if (text_object != null) {
                text_object.visible=isVisible;
                text_object.color[3]=0.25f;
                if(mRenderer.potrait_mode) {
                    // Drawn at the origin at the pixel size computed in init_texture, with alpha
                    // 0.25.
                    text_object.convertTextToTriangleInfo(mRenderer.mScreenWidth * 0.0f,0.0f, width, height, text_object.s_x, text_object.s_y, text_object.s_w, text_object.s_h, text_object.color);
                }else{
                    text_object.convertTextToTriangleInfo(mRenderer.mScreenWidth * 0.0f,0.0f, width, height, text_object.s_x, text_object.s_y, text_object.s_w, text_object.s_h, text_object.color);
                }
            }

            TextObject obj=mRenderer.tm.getObject("activation_title");
            if(obj!=null) {
                // base_w is the text's width-to-height ratio in screen-fraction units, so the
                // height follows from a fixed width. For example, 300x40 px measured on 1920x1080
                // gives 0.15625/0.037037 = 4.21875, so h = 0.32/4.21875 ≈ 0.076.
                PointF size = mRenderer.tm.MeasureString(obj);
                float ratio=size.y/mRenderer.mScreenHeight;
                float base_w=size.x/mRenderer.mScreenWidth;
                base_w/=ratio;
                obj.w=0.320f;
                obj.h=obj.w/base_w;

                // Centred on x = 0.32, with y + h ending at 0.400.
                obj.x = 0.320f - obj.w / 2.0f;
                obj.y = 0.400f - obj.h;
                obj.visible=isVisible;
                float title_h=obj.h;

                obj = mRenderer.tm.getObject("activationkey");
                if(obj!=null){
                    size = mRenderer.tm.MeasureString(obj);
                    ratio=size.y/mRenderer.mScreenHeight;
                    base_w=size.x/mRenderer.mScreenWidth;
                    base_w/=ratio;
                    obj.w=0.256f;
                    obj.h=obj.w/base_w;

                    // place the key directly below the title
                    base_w=title_h+obj.h;

                    obj.x=0.320f-obj.w/2.0f;
                    obj.y=0.400f-base_w;
                    obj.visible=isVisible;
                }
            }
        }
    }
}
