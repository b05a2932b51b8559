/*
 * Builds and animates the scrolling text and the side pages of a signage display, working on the
 * GLSignageEx renderer that reaches it through the inherited mRenderer. The public entry points
 * take a Message whose obj is a JSONObject carrying a mesg string. They render either text or a
 * duty roster into bitmaps and queue BitmapTexture entries on mRenderer.bitmap_list while holding
 * mRenderer._mutex. get_random_scroll_text only picks the content and posts it back to mMsgHandler
 * as a new message. On each frame, update_scroll_text starts at most one lineN entry after a wait
 * and retires finished ones, and update_scroll_page places and retires the single page0 entry.
 * generate_scroll_text hands a new line set to update_scroll_text through the start_split flag and
 * line2_count, and clear_texture and resetScroll return this shared state to empty.
 */
package com.obrito.signagecore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.obrito.signagelib.ScrollCore;
import com.bravivex.lib.BitmapSplit;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.GLClockDesign;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrollPlugin extends ScrollCore {

    /**
     * Text colour applied to the roster heading drawn by generate_scroll_pegawai; it starts as
     * opaque white.
     */
    public int committee_title_color = Color.rgb(255, 255, 255);
    /**
     * Default heading text at the top of the duty roster page; it is shrunk from 48 points in 0.5
     * steps until it fits on one line.
     */
    String committee_duty_text = "PEGAWAI BERTUGAS";
    /**
     * Gates the whole body of update_scroll_text. generate_scroll_text sets it false while it
     * rebuilds the lines, and it becomes true once start_split is picked up.
     */
    public boolean start_animation = false;

    /**
     * Number of lines produced by the last generate_scroll_text run. update_scroll_text copies it
     * into line_count when it sees start_split, and the next generation uses it to hide that many
     * old line entries.
     */
    public int line2_count = 0;
    /**
     * Number of lineN entries the animation currently works through; it is the loop bound in
     * update_scroll_text and clear_texture, and a value of zero lets getMoreScrollText accept a
     * new request.
     */
    public int line_count = 0;
    /**
     * Upper bound of the seedN removal loop in clear_texture; resetScroll and clear_texture both
     * set it to 0.
     */
    public int ioffset = 0;
    /**
     * Set by generate_scroll_text after it has queued a complete new line set; update_scroll_text
     * consumes it once and clears it.
     */
    public boolean start_split = false;
    public boolean started = true;
    /**
     * Index of the next lineN entry update_scroll_text will start; it grows by one per started
     * line and is reset to 0 on each restart.
     */
    public int start_i = 0;
    /**
     * Time accumulated from lapse_time since the last line started; it is compared with line_wait
     * to decide when the next line may start.
     */
    float line_lapse = 0.0f;
    /**
     * False until the first line of a run has started; while it is false, both scroll types use a
     * wait of 7500 before that first line.
     */
    public boolean i_first = false;
    /**
     * Wait that line_lapse must reach before the next line starts. update_scroll_text rewrites it
     * every frame for vertical scrolling and once per started line for horizontal scrolling.
     */
    public float line_wait = 2100f;
    /**
     * Counter that throttles getMoreScrollText when content_type is negative; starting at 4 lets
     * the first such request through.
     */
    private int delayed_index = 4;
    /**
     * Optional array of objects with a scroll_text field. generateScroll and
     * get_random_scroll_text show the entries in order, and a null or empty array falls back to
     * the hadith text.
     */
    public JSONArray vert_scroll_array = null;
    /**
     * Position of the next vert_scroll_array entry; it is reset to 0 when it reaches the array
     * length, and that call shows the hadith instead.
     */
    public int vert_scroll_index = 0;
    private String tag = "scrollPlugin";

    /**
     * Hands the renderer to ScrollCore; the methods below cast mRenderer back to GLSignageEx to
     * reach its page size, offset and flag fields.
     */
    public ScrollPlugin(GLSignageEx r) {
        super(r);
    }

    /**
     * Lays out mesg into an 850-pixel-wide page bitmap, shrinking the font until the page fits
     * 1080 pixels, then queues one seedN texture per page and one lineN texture per text line on
     * bitmap_list. It does nothing when mesg is absent. The line entries are created hidden and
     * become visible only when update_scroll_text starts them after seeing start_split.
     */
    void generate_scroll_text(JSONObject jsonObj2) {

        if (jsonObj2.has("mesg")) {

            String mesg = jsonObj2.optString("mesg");

            // Both scroll types set the same 850 by 850 page with a 45-pixel xoffset; mWidth and
            // xoffset later give the on-screen x and width of every line.
            if (mRenderer.scroll_type == 1) {
                ((GLSignageEx) mRenderer).mWidth = 850f;
                ((GLSignageEx) mRenderer).xoffset = 45f;
                ((GLSignageEx) mRenderer).mHeight = 850f;
            } else {
                ((GLSignageEx) mRenderer).mWidth = 850f;
                ((GLSignageEx) mRenderer).xoffset = 45f;
                ((GLSignageEx) mRenderer).mHeight = 850f;
            }

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            //Create Typeface from asset
            Typeface font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
            //Set Typeface to textpaint
            textPaint.setTypeface(font);
            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
            // Square mode starts at 48 points; every other mode, and square mode with horizontal
            // scrolling, starts at 32.
            float font_size = 48;
            if (!mRenderer.square_mode)
                font_size = 32;
            if (mRenderer.square_horiz_scroll_mode)
                font_size = 32;
            textPaint.setTextSize(font_size);
            // Wrapping at mWidth minus 20 (830 pixels for an 850-wide page) and drawing with a
            // 10-pixel shift leaves a 10-pixel margin on each side.
            StaticLayout staticLayout = new StaticLayout(mesg, textPaint, (int) ((GLSignageEx) mRenderer).mWidth - 20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            int h = staticLayout.getHeight();
            Log.d(tag, "h:" + h + " fontsize:32");
            // A short text is padded up to a full 1080-pixel page, so the shrink loop below runs
            // only when the first layout is taller than 1080.
            if (h < 1080) h = 1080;
            // shrink the font until the text fits into one page
            while (h > 1080) {
                // Each pass rebuilds the paint and the layout 0.5 points smaller. For example, a
                // 1300-pixel layout at 32 points is retried at 31.5, then 31, and so on, until its
                // height is 1080 or less.
                font_size -= 0.5f;
                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
                textPaint.setTypeface(font);
                textPaint.setColor(Color.WHITE);
                textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
                textPaint.setTextSize(font_size);
                staticLayout = new StaticLayout(mesg, textPaint, (int) ((GLSignageEx) mRenderer).mWidth - 20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                h = staticLayout.getHeight();
            }
            // After the loop h is at most 1080, so this sets it to exactly 1080, the page height
            // the bitmap is created with.
            if (h < 1080) h = 1080;

            ArrayList<BitmapSplit> bitmap_split = new ArrayList<BitmapSplit>();

            // The page bitmap is mWidth by h pixels, which is 850 by 1080 with the values set
            // above.
            Bitmap bitmap = Bitmap.createBitmap((int) ((GLSignageEx) mRenderer).mWidth, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.save();
            canvas.translate(10, 0);
            staticLayout.draw(canvas);
            canvas.restore();
            Log.d(tag, "h:" + h + " fontsize:" + font_size);

            if (h > 1080) {
                // split the bitmap into pages of 1080 pixels, cut at line boundaries
                int new_h = h;
                int yoffset = 0;
                int start_i = 0;
                while (new_h > 0) {
                    int fix_h = new_h < 1080 ? new_h : 1080;

                    Bitmap bitmap_part = Bitmap.createBitmap(bitmap, 0, yoffset, (int) ((GLSignageEx) mRenderer).mWidth, fix_h);

                    if (fix_h < 1080) {
                        Log.d(tag, "readjust:" + yoffset + " newHeight:" + new_h + " fix_height:" + fix_h);
                        Bitmap bitmap_tmp = Bitmap.createBitmap((int) ((GLSignageEx) mRenderer).mWidth, 1080, Bitmap.Config.ARGB_8888);
                        Canvas canvas_tmp = new Canvas(bitmap_tmp);
                        canvas_tmp.drawBitmap(bitmap_part, 0f, 0f, null);
                        bitmap_part.recycle();
                        bitmap_part = bitmap_tmp;
                    }
                    BitmapSplit bs = new BitmapSplit(bitmap_part, 0);
                    bs.yoffset = yoffset;
                    bs.end_offset = staticLayout.getHeight();
                    bitmap_split.add(bs);
                    if (new_h <= 1080)
                        break;
                    Rect rc = new Rect();
                    int real_h = 0;
                    for (int l = start_i; l < staticLayout.getLineCount(); l++) {
                        staticLayout.getLineBounds(l, rc);
                        if ((rc.top + rc.height() - yoffset) > 1080) {
                            int top = rc.top;
                            int used_h = real_h - yoffset;
                            Log.d(tag, "readjust:" + yoffset + " newHeight:" + new_h + " real_h:" + used_h);
                            new_h -= used_h;
                            bs.end_offset = top;
                            Log.d(tag, "readjust:" + top + " newHeight:" + new_h + " yoffset:" + top);
                            yoffset = top;
                            start_i = l;
                            break;
                        } else
                            real_h = rc.top + rc.height();
                    }
                    Log.d(tag, "count:" + yoffset + " newHeight:" + new_h);
                }
                bitmap.recycle();
            } else {
                // A single page keeps the full bitmap, starts at offset 0 and ends at the layout
                // height, so no line bottom passes its end_offset in the loop below.
                BitmapSplit bs = new BitmapSplit(bitmap, 0);
                bs.yoffset = 0;
                bs.end_offset = staticLayout.getHeight();
                bitmap_split.add(bs);
            }

            // The lock covers every change below to sceneSprite.texture_list, tm.txtcollection and
            // bitmap_list, and it is released only after line2_count and start_split are set, so
            // both are set in the same locked section as the entries they describe.
            mRenderer._mutex.lock();
            {
                // Clearing start_animation keeps update_scroll_text from starting or retiring old
                // lines until it picks up start_split for the new set.
                start_animation = false;
                int i = 0;
                if (mRenderer.sceneSprite != null) {
                    if (mRenderer.sceneSprite.texture_list != null) {

                        // When present, the next_hadith and bm_eng entries are dimmed to grey at
                        // 0.55 alpha, lose color2 and are marked touch_filtered.
                        TextureObject next = mRenderer.sceneSprite.texture_list.get("next_hadith");
                        if (next != null) {
                            next.color = new float[]{0.75f, 0.75f, 0.75f, 0.55f};
                            next.color2 = null;
                            next.touch_filtered = true;
                            next.logged = false;
                        }
                        TextureObject bm_eng = mRenderer.sceneSprite.texture_list.get("bm_eng");
                        if (bm_eng != null) {
                            bm_eng.color = new float[]{0.75f, 0.75f, 0.75f, 0.55f};
                            bm_eng.color2 = null;
                            bm_eng.touch_filtered = true;
                        }
                        // Old line entries are hidden using the previous line2_count, and their
                        // lineN keys are removed from tm.txtcollection using line_count, before
                        // new entries with the same keys are queued.
                        for (i = 0; i < line2_count; i++) {
                            TextureObject textObj = mRenderer.sceneSprite.texture_list.get("line" + i);
                            if (textObj != null)
                                textObj.visible = false;
                        }
                    }
                    for (i = 0; i < line_count; i++) {
                        mRenderer.tm.txtcollection.remove("line" + i);
                    }
                }
                line2_count = 0;

                // i_text is the current page index, and i_starting stays 0 until that page's seed
                // entry has been queued.
                int i_text = 0, i_starting = 0;
                BitmapSplit bs = bitmap_split.get(i_text);
                Log.d(tag, "count:"+i_text+" end_offset:"+bs.end_offset);
                Rect rc = new Rect();
                // Lines are walked in layout order, and a line whose bottom passes the current
                // page's end_offset moves i_text to the next page; once past the last page the
                // loop stops and later lines get no entry.
                for (int l = 0; l < staticLayout.getLineCount(); l++) {
                    staticLayout.getLineBounds(l, rc);
                    // line runs past the current page: continue on the next one
                    if ((rc.top + rc.height()) > bs.end_offset) {
                        i_text++;
                        Log.d("scroll_text", "count:"+i_text+" end_offset:"+bs.end_offset);
                        if (i_text >= bitmap_split.size()) break;
                        i_starting = 0;
                    }
                    // The first line of each page also queues a seedN entry that holds that page's
                    // bitmap, is named quran_captureN.png, uses 0.85 alpha and stays invisible.
                    if (i_starting == 0) { //first line of the page
                        BitmapTexture seed_texture;
                        seed_texture = new BitmapTexture(null, "");
                        bs = bitmap_split.get(i_text);
                        seed_texture.bmp = bs.bmp;
                        seed_texture.y = 0.f;
                        seed_texture.x = 0.f;
                        seed_texture.w = 0.f;
                        seed_texture.h = 0.f;
                        seed_texture.mode = 5;

                        seed_texture.s_x = 0.f;
                        seed_texture.s_y = 0.f;
                        seed_texture.s_w = ((GLSignageEx) mRenderer).mWidth;
                        seed_texture.s_h = 1080;
                        seed_texture.z_order = 1;
                        seed_texture.color = new float[]{1.0f, 1.0f, 1.0f, 0.85f};
                        seed_texture.visible = false;
                        seed_texture.resource_file = false;
                        seed_texture.filename = "quran_capture" + i_text + ".png";
                        seed_texture.ServiceID = "seed"+i_text;
                        seed_texture.touch_filtered = false;
                        seed_texture.reinit = false;

                        mRenderer.bitmap_list.add(seed_texture);
                        i_starting = 1;
                    }
                    // Each line entry gets the layout's measured line width as actual_len, which
                    // update_scroll_text uses to size the horizontal wait. Its x and w are
                    // fractions of mWidth: with xoffset 45 and mWidth 850, x is 45 / 850 ≈ 0.053
                    // and w is 760 / 850 ≈ 0.894.
                    float actual_len = staticLayout.getLineWidth(l);
                    BitmapTexture seed_texture2 = new BitmapTexture(null, "");
                    seed_texture2.h = ((GLSignageEx) mRenderer).txt_h;
                    seed_texture2.y = 0.f;
                    seed_texture2.x = (((GLSignageEx) mRenderer).xoffset) / ((GLSignageEx) mRenderer).mWidth;
                    seed_texture2.w = (((GLSignageEx) mRenderer).mWidth - ((GLSignageEx) mRenderer).xoffset * 2) / ((GLSignageEx) mRenderer).mWidth;

                    seed_texture2.mode = 5;
                    // This local float shadows the ioffset field, which is left unchanged. It is
                    // the line's top relative to its page, so on page 0 it equals rc.top.
                    float ioffset = rc.top - bs.yoffset;
                    Log.d(tag, "ioffset:"+i_text+" rc.top:"+rc.top+" yoffset:"+bs.yoffset+" effective:"+ioffset);
                    // The entry shares its page's filename, and s_y with s_h give the line's
                    // vertical span within that page bitmap; s_w is the full page width.
                    seed_texture2.s_y = ioffset;
                    seed_texture2.s_x = 0.f;
                    seed_texture2.actual_len = actual_len;
                    seed_texture2.s_w = ((GLSignageEx) mRenderer).mWidth;
                    seed_texture2.s_h = rc.height();
                    seed_texture2.z_order = 1;
                    // In square mode with horizontal scrolling the line is given z_order -1
                    // instead of 1.
                    if (mRenderer.square_horiz_scroll_mode)
                        seed_texture2.z_order = -1;
                    seed_texture2.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    seed_texture2.visible = false;
                    seed_texture2.resource_file = false;
                    seed_texture2.filename = "quran_capture" + i_text + ".png";
                    // ServiceID lineN uses the line's index in the whole layout, which matches the
                    // keys that update_scroll_text and clear_texture look up.
                    seed_texture2.ServiceID = "line" + l;
                    seed_texture2.touch_filtered = true;
                    seed_texture2.reinit = false;
                    mRenderer.bitmap_list.add(seed_texture2);

                }
                Log.d(tag, "loc:8");
                // Setting start_split last hands the new line count to update_scroll_text on its
                // next frame.
                line2_count = staticLayout.getLineCount();
                start_split = true;
            }
            mRenderer._mutex.unlock();
        }
    }

    /**
     * Regenerates the line-by-line scroll text from the JSONObject in aMessage.obj. It skips a
     * null object and forced_type 1, 4 or 6. It also skips unless text is enabled, the current
     * line wait has passed, or no lines are loaded.
     */
    public void getMoreScrollText(String redraw_source, Message aMessage) {
        JSONObject jsonObj = (JSONObject) aMessage.obj;

        if (jsonObj != null && mRenderer.forced_type != 6 && mRenderer.forced_type != 4 && mRenderer.forced_type != 1 && (((GLSignageEx)mRenderer).bscroll_text_enabled ||
                ((GLSignageEx) mRenderer).scrollPlugin.line_lapse > ((GLSignageEx) mRenderer).scrollPlugin.line_wait || ((GLSignageEx) mRenderer).scrollPlugin.line_count == 0)) {
            Log.d(tag, redraw_source + " generating scroll text....");

            // without content, only every fifth request regenerates the text
            boolean flag = true;
            // With a negative content_type, delayed_index starts at 4, so call 1 goes through and
            // resets it to 0. Calls 2 to 5 raise it to 1, 2, 3 and 4 and are dropped, and call 6
            // goes through again.
            if (mRenderer.content_type < 0) {
                if (delayed_index < 4) {
                    delayed_index++;
                    flag = false;
                } else delayed_index = 0;
            }

            if (flag) {
                ((GLSignageEx)mRenderer).scrollPlugin.resetScroll();
                ((GLSignageEx) mRenderer).bscroll_text_enabled = false;
                ((GLSignageEx) mRenderer).bscroll_started = true;
                ((GLSignageEx) mRenderer).scrollPlugin.generate_scroll_text(jsonObj);
            }
        }

    }

    /**
     * Builds the next side page when forced mode is off and bscroll_text_enabled is set. A false
     * vert_scroll_toggle gives a text page from aMessage.obj, and a true one gives the duty
     * roster. The flag is cleared first, so repeated calls do nothing until clear_texture or
     * update_scroll_text sets it again.
     */
    public void genNextScrollPage(String redraw_source, Message aMessage) {
        JSONObject jsonObj = (JSONObject) aMessage.obj;

        if (jsonObj != null) {
            Log.d(tag, "genNextScrollPage:" + redraw_source + ": bscroll_text_enabled:" + ((GLSignageEx)mRenderer).bscroll_text_enabled+" forced_mode:"+mRenderer.forced_mode);
            if (!mRenderer.forced_mode && ((GLSignageEx) mRenderer).bscroll_text_enabled) {
                Log.d(tag, "genNextScrollPage:" + redraw_source + ": vert_scroll_toggle:" + mRenderer.vert_scroll_toggle);
                ((GLSignageEx) mRenderer).bscroll_text_enabled = false;
                ((GLSignageEx) mRenderer).bscroll_started = true;
                if (!mRenderer.vert_scroll_toggle)
                    ((GLSignageEx) mRenderer).scrollPlugin.generate_scroll_page(jsonObj);
                else {
                    ((GLSignageEx) mRenderer).scrollPlugin.generate_scroll_pegawai();
                }
            }
        }
    }

    /**
     * Removes every scroll entry from sceneSprite.texture_list and returns the scroll state to
     * empty, all under _mutex. page0 and lineN entries are dropped from texture_list and
     * file_list, while seed_page and seedN go through remove_texture. Afterwards
     * bscroll_text_enabled is true, so the next request regenerates, and the global time is reset
     * under the "scroll:" label.
     */
    @Override
    public void clear_texture() {
        mRenderer._mutex.lock();
        TextureObject textObj = mRenderer.sceneSprite.texture_list.get("page0");
        if (textObj != null) {
            // Dropping page0 also resets vert_scroll_toggle, so the next page generated is a text
            // page rather than the roster.
            mRenderer.vert_scroll_toggle = false;
            mRenderer.sceneSprite.texture_list.remove("page0");
            mRenderer.file_list.remove("page0");
        }
        textObj = mRenderer.sceneSprite.texture_list.get("seed_page");
        if (textObj != null) {
            // The mutex is unlocked before remove_texture and locked again after it, so
            // remove_texture runs without this method holding the lock and the lock count stays
            // balanced for the final unlock.
            mRenderer._mutex.unlock();
            mRenderer.remove_texture(textObj.texturenr, "seed_page");
            mRenderer._mutex.lock();
        }
        int i = 0;
        // This loop is bounded by the current line_count, so it must run before line_count is
        // zeroed below.
        for (i = 0; i < line_count; i++) {
            textObj = mRenderer.sceneSprite.texture_list.get("line" + i);
            if (textObj != null) {
                mRenderer.sceneSprite.texture_list.remove("line" + i);
                mRenderer.file_list.remove("line" + i);
            }
        }
        for (i = 0; i < ioffset; i++) {
            textObj = mRenderer.sceneSprite.texture_list.get("seed" + i);
            if (textObj != null) {
                mRenderer._mutex.unlock();
                mRenderer.remove_texture(textObj.texturenr, "seed" + i);
                mRenderer._mutex.lock();
            }
        }
        line_count = 0;
        ioffset = 0;
        start_i=0;
        start_animation = false;
        i_first=false;
        start_split = false;
        ((GLSignageEx) mRenderer).bscroll_started = false;
        ((GLSignageEx) mRenderer).bscroll_text_enabled = true;
        mRenderer.reset_global_time("scroll:");
        mRenderer._mutex.unlock();
        Log.d(tag, "texture cleared!");
    }

    /**
     * Resets the animation counters without touching any texture; unlike clear_texture, it sets
     * started to false and leaves the renderer flags alone.
     */
    void resetScroll() {

        line_count = 0;
        ioffset = 0;
        start_i = 0;
        start_animation = false;
        i_first = false;
        start_split = false;
        started = false;
    }

    /**
     * Draws one 160-pixel roster row at vertical position openTop. The row has a circular photo at
     * the left, the name at x 158, the position below it in another font, and the category
     * right-aligned further down. Each text is shrunk from its starting size in 0.5 steps until it
     * fits, stopping at 10 points.
     */
    void drawPic(Canvas canvas, Bitmap pic, JSONObject committee, float openTop) {

        // The photo is replaced by its circular version at size 155, and nothing is drawn when
        // that call returns null; the circular copy is recycled once drawn.
        pic = GLClockDesign.getCircularBitmap(pic, 155);

        if (pic != null) {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            canvas.drawBitmap(pic, 0, openTop, paint);
            pic.recycle();

            Typeface font;
            StaticLayout staticLayout = null;
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(font);
            textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
            float txt_size = 24;
            float pic_width = 350;
            int committee_name_max_height = 200;
            String committee_name = committee.optString("committee_name");
            Log.d(tag, committee_name);

            // The name shrinks from 24 points until its wrapped height is at most 200 pixels
            // within a 345-pixel column. If it never fits, the loop exits at 9.5 points with the
            // layout that was built at 10.
            while (txt_size >= 10) {
                textPaint.setTextSize(txt_size);
                staticLayout = new StaticLayout(committee_name, textPaint, (int) pic_width - 5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                if (staticLayout.getHeight() <= committee_name_max_height)
                    break;
                txt_size -= 0.5f;
            }

            float staticLayout_H = staticLayout.getHeight();

            String committee_position = committee.optString("committee_position");
            float y1 = 15;
            canvas.save();
            canvas.translate(158, openTop + y1);
            staticLayout.draw(canvas);
            canvas.restore();

            font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF76F.ttf");
            textPaint.setTypeface(font);
            Log.d(tag, committee_position);
            textPaint.setColor(Color.WHITE);

            // the position starts 4 points smaller than the name
            txt_size -= 4;
            // The position is shrunk until it takes a single line; for example, a name that fitted
            // at 22 points gives a position tried from 18 points down.
            while (txt_size >= 10) {
                textPaint.setTextSize(txt_size);
                staticLayout = new StaticLayout(committee_position, textPaint, (int) pic_width - 5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                if (staticLayout.getLineCount() == 1)
                    break;
                txt_size -= 0.5f;
            }

            float staticLayout2_H = staticLayout.getHeight();

            // The position text sits 4 pixels below the name, whose block starts 15 pixels under
            // openTop.
            float y2 = y1 + staticLayout_H + 4;
            canvas.save();
            canvas.translate(158, openTop + y2);
            staticLayout.draw(canvas);
            canvas.restore();

            String category = "";
            // details holds a serialized array that is read through Pherialize; the category stays
            // empty when details or its category key is missing.
            if (committee.has("details")) {
                MixedArray details_array = Pherialize.unserialize(committee.optString("details")).toArray();
                if (details_array.containsKey("category"))
                    category = details_array.getString("category");
            }

            font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
            Log.d(tag, category);
            textPaint.setColor(Color.YELLOW);
            textPaint.setTypeface(font);

            txt_size = 24;
            // The category restarts at 24 points, is drawn in yellow, is aligned to the opposite
            // edge of the 345-pixel column, and is placed at x 156, 44 pixels below the position
            // text.
            while (txt_size >= 10) {
                textPaint.setTextSize(txt_size);
                staticLayout = new StaticLayout(category, textPaint, (int) pic_width - 5, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, true);
                if (staticLayout.getLineCount() == 1)
                    break;
                txt_size -= 0.5f;
            }

            float x3 = 156;
            float y3 = y2 + staticLayout2_H + 44;
            canvas.save();
            canvas.translate(x3, openTop + y3);
            staticLayout.draw(canvas);
            canvas.restore();

        }
    }

    /**
     * Builds the duty roster page for the coming prayer, queues it as seed_page and page0, and
     * returns true once queued. It clears vert_scroll_toggle, sends message 411 and returns false
     * when committee display is off, when the committee_list metadata is empty, or when no member
     * qualifies. A JSONException returns false without sending a message.
     */
    boolean generate_scroll_pegawai() {

        if (!((GLSignageEx)mRenderer).specialistPlugin.enable_committee_display) {
            mRenderer.vert_scroll_toggle = false;
            Message msg = new Message();
            msg.what = 411;
            mRenderer.mMsgHandler.sendMessage(msg);
            return false;
        }


        ((GLSignageEx) mRenderer).mWidth2 = 505f;

        // The roster page is 505 pixels wide; the heading wraps at 503 in the first layout and at
        // 501 in the shrink loop.
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        String title = committee_duty_text;
        //Create Typeface from asset
        Typeface font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
        //Set Typeface to textpaint
        textPaint.setTypeface(font);
        textPaint.setColor(committee_title_color);
        textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));

        float txt_size = 48;

        textPaint.setTextSize(txt_size);
        StaticLayout staticLayout = new StaticLayout(title, textPaint, (int) ((GLSignageEx) mRenderer).mWidth2 - 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
        // shrink the title until it fits on one line
        while (txt_size >= 10) {
            textPaint.setTextSize(txt_size);

            staticLayout = new StaticLayout(title, textPaint, (int) ((GLSignageEx) mRenderer).mWidth2 - 4, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
            if (staticLayout.getLineCount() == 1) {
                break;
            }
            txt_size -= 0.5f;
        }

        // new_h is the heading height, used both for the bitmap height and to place the prayer
        // title below the heading.
        float new_h = staticLayout.getHeight();

        // The committee_list metadata is a JSON array of member objects with committee_name,
        // filename and a serialized details field.
        String config_file=mRenderer.mOpenHelper.get_meta_data("pluggin", "committee_list");
        Log.d(tag,"generate_scroll_pegawai: "+config_file);
        JSONArray committee_list;
        if (config_file.length()>0) {

            try{
                File path = BravivexApplication.get_external_path();
                File file;

                committee_list = new JSONArray(config_file);
                JSONArray valid_committee_list = new JSONArray();
                int imam_count=0;
                Calendar cal = Calendar.getInstance();
                // The weekday becomes a three-letter code that, joined with the prayer name, forms
                // the details key for duty, such as FRI_zohor.
                int cur_day = cal.get(Calendar.DAY_OF_WEEK);
                int cur_hour = cal.get(Calendar.HOUR_OF_DAY);
                String str_day="";
                switch (cur_day) {
                    case Calendar.SUNDAY:
                        str_day = "SUN";
                        break;
                    case Calendar.MONDAY:
                        str_day = "MON";
                        break;
                    case Calendar.TUESDAY:
                        str_day = "TUE";
                        break;
                    case Calendar.WEDNESDAY:
                        str_day = "WED";
                        break;
                    case Calendar.THURSDAY:
                        str_day = "THU";
                        break;
                    case Calendar.FRIDAY:
                        str_day = "FRI";
                        break;
                    case Calendar.SATURDAY:
                        str_day = "SAT";
                        break;
                }

                String prayer="subuh", solat="Subuh";
                // next_waktu chooses both the prayer key and the displayed title: 1 or 2 give
                // subuh, 3 or 4 give zohor (shown as Jumaat on Fridays), 5 gives asar, 6 maghrib
                // and 7 isyak. Any other value keeps subuh.
                switch (mRenderer.solatcalc.next_waktu){
                    case 1:
                    case 2:
                        // after midday the next subuh is on the following day
                        if (cur_hour>12){
                            // The day code moves one day forward; for example, on Thursday at
                            // 20:00 the key becomes FRI_subuh.
                            if (str_day.equals("FRI"))
                                str_day="SAT";
                            else if (str_day.equals("SAT"))
                                str_day="SUN";
                            else if (str_day.equals("SUN"))
                                str_day="MON";
                            else if (str_day.equals("MON"))
                                str_day="TUE";
                            else if (str_day.equals("TUE"))
                                str_day="WED";
                            else if (str_day.equals("WED"))
                                str_day="THU";
                            else if (str_day.equals("THU"))
                                str_day="FRI";
                        }
                        prayer="subuh"; solat="Subuh";
                        break;
                    case 3:
                    case 4:
                        prayer="zohor"; solat="Zohor";
                        if (str_day.equals("FRI")){
                            prayer="zohor"; solat="Jumaat";
                        }
                        break;
                    case 5: prayer="asar"; solat="Asar";
                        break;
                    case 6: prayer="maghrib"; solat="Maghrib";
                        break;
                    case 7: prayer="isyak"; solat="Isyak";
                        break;
                }
                // str_solat is the lookup key, such as MON_asar.
                String str_solat=str_day+"_"+prayer;
                // A member qualifies only when details maps the key to "1" and the photo file
                // exists. Scanning stops once four members qualify, because imam_count above 3
                // breaks the loop, or at the first JSONException.
                for (int i = 0; i < committee_list.length(); i++) {
                    try {
                        JSONObject committee=committee_list.getJSONObject(i);
                        String str_duty="0";
                        if (committee.has("details")) {
                            MixedArray details_array = Pherialize.unserialize(committee.optString("details")).toArray();
                            if (details_array.containsKey(str_solat))
                                str_duty= details_array.getString(str_solat);
                        }
                        Log.d(tag,"generate_scroll_pegawai: name:"+committee.optString("committee_name") + " key:"+str_solat+" duty:"+str_duty);
                        if (str_duty.equals("1")) {
                            file = new File(path, "uploads/committee_list" + committee.optString("filename"));
                            if (file.exists()) {
                                valid_committee_list.put(committee);
                                imam_count++;
                            } else {
                                Log.d(tag, "generate_scroll_pegawai: name:" + committee.optString("committee_name") + " key:" + str_solat + " duty:" + str_duty + " file not exist:"+file.getAbsolutePath());
                            }
                        }
                        if (imam_count>3)break;

                    } catch (JSONException exc) {
                        break;
                    }
                }
                // With no qualifying member, page_scale is set to 1.25 and the roster is skipped.
                if (valid_committee_list.length()==0) {
                    ((GLSignageEx) mRenderer).page_scale=1.25f;
                    mRenderer.vert_scroll_toggle = false;
                    Message msg = new Message();
                    msg.what = 411;
                    mRenderer.mMsgHandler.sendMessage(msg);
                    return false;
                }
                committee_list=valid_committee_list;

                ((GLSignageEx) mRenderer).page_scale = mRenderer.mScreenWidth * ((GLSignageEx)mRenderer).layoutPlugin.left_w / ((GLSignageEx) mRenderer).mWidth2;
                Log.d(tag, "generate_scroll_pegawai: ratio:" + mRenderer.mScreenWidth * ((GLSignageEx)mRenderer).layoutPlugin.left_w / ((GLSignageEx) mRenderer).mWidth2);

                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                title = solat;
                font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
                textPaint.setTypeface(font);
                textPaint.setColor(committee_title_color);
                textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
                // This later setColor replaces committee_title_color, so the prayer title is drawn
                // in white.
                textPaint.setColor(Color.WHITE);

                txt_size = 48;

                StaticLayout staticLayout2 = new StaticLayout(title, textPaint, (int) ((GLSignageEx) mRenderer).mWidth2 - 2, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                while (txt_size >= 10) {
                    textPaint.setTextSize(txt_size);

                    staticLayout2 = new StaticLayout(title, textPaint, (int) ((GLSignageEx) mRenderer).mWidth2 - 4, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    if (staticLayout2.getLineCount() == 1) {
                        break;
                    }
                    txt_size -= 0.5f;
                }

                // The 16 extra pixels in mHeight2 match the two 8-pixel gaps after the heading and
                // after the prayer title. For example, a 56-pixel heading, a 56-pixel title and
                // three members give 56 + 56 + 16 + 480 = 608.
                float new_h1 = new_h + staticLayout2.getHeight();

                // each committee member takes 160 pixels
                ((GLSignageEx)mRenderer).mHeight2 = new_h1+16+160*committee_list.length();

                Bitmap bitmap = Bitmap.createBitmap((int) ((GLSignageEx) mRenderer).mWidth2, (int) ((GLSignageEx) mRenderer).mHeight2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.save();
                canvas.translate(2, 2);
                staticLayout.draw(canvas);
                canvas.restore();

                // The heading is drawn at (2, 2) and the prayer title at new_h + 8, and the first
                // row starts 8 pixels below the title, at new_h1 + 16.
                float y_offset = new_h + 8;
                canvas.save();
                canvas.translate(2, y_offset);
                staticLayout2.draw(canvas);
                canvas.restore();

                y_offset += staticLayout2.getHeight() + 8;
                for (int i=0; i<committee_list.length(); i++){
                    JSONObject committee=committee_list.getJSONObject(i);
                    // Photos are read from "uploads/committee_list<filename>", and a file that fails
                    // to decode is deleted, so its row is skipped now and on later calls.
                    file = new File(path, "uploads/committee_list" + committee.optString("filename"));
                    if (file.exists()) {
                        Bitmap pic = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (pic != null) {
                            drawPic(canvas, pic, committee, y_offset);
                            y_offset += 160;
                        } else {
                            file.delete();
                        }
                    }
                }

                mRenderer._mutex.lock();
                {

                    // seed_page owns the bitmap and stays invisible at 0.85 alpha. page0 has no
                    // bitmap of its own but shares the scroll_page.png filename at z_order -2, and
                    // it is the key that update_scroll_page looks up and clear_texture removes.
                    BitmapTexture seed_table = new BitmapTexture(null, "");
                    seed_table.bmp = bitmap;
                    seed_table.y = 0.f;
                    seed_table.x = 0.f;
                    seed_table.w = 0.f;
                    seed_table.h = 0.f;
                    seed_table.mode = 5;

                    seed_table.s_x = 0;
                    seed_table.s_y = 0;
                    seed_table.s_w = ((GLSignageEx) mRenderer).mWidth2;
                    seed_table.s_h = ((GLSignageEx) mRenderer).mHeight2;
                    seed_table.z_order = -1;
                    seed_table.color = new float[]{1.0f, 1.0f, 1.0f, 0.85f};
                    seed_table.visible = false;
                    seed_table.resource_file = false;
                    seed_table.filename = "scroll_page.png";
                    seed_table.ServiceID = "seed_page";
                    seed_table.touch_filtered = false;
                    seed_table.reinit = false;

                    mRenderer.bitmap_list.add(seed_table);

                    BitmapTexture seed_table2 = new BitmapTexture(null, "");
                    seed_table2.mode = 5;

                    seed_table2.s_x = 0;
                    seed_table2.s_y = 0;
                    seed_table2.s_w = ((GLSignageEx) mRenderer).mWidth2;
                    seed_table2.s_h = ((GLSignageEx) mRenderer).mHeight2;
                    seed_table2.z_order = -2;
                    seed_table2.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    seed_table2.visible = false;
                    seed_table2.resource_file = false;
                    seed_table2.filename = "scroll_page.png";
                    seed_table2.ServiceID = "page0";
                    seed_table2.touch_filtered = true;
                    seed_table2.reinit = false;

                    mRenderer.bitmap_list.add(seed_table2);
                }
                mRenderer._mutex.unlock();
                return true;
            } catch (JSONException exc) {
                return false;
            }
        }
        else{
            mRenderer.vert_scroll_toggle = false;
            Message msg = new Message();
            msg.what = 411;
            mRenderer.mMsgHandler.sendMessage(msg);
            return false;
        }
    }

    /**
     * Chooses the content for the next side page: the duty roster when vert_scroll_toggle is set,
     * otherwise the next vert_scroll_array entry or the hadith text. It does nothing in forced
     * mode.
     */
    public void generateScroll(String redraw_source, Message aMessage) {
        Log.d(tag,"generateScroll:"+redraw_source+": 1 vert_scroll_toggle:"+mRenderer.vert_scroll_toggle);
        if (!mRenderer.forced_mode){
            Log.d(tag,"generateScroll:"+redraw_source+": 2");
            if (mRenderer.vert_scroll_toggle){
                Log.d(tag,"generateScroll:"+redraw_source+": 2.5");
                generate_scroll_pegawai();
            }
            else {
                Log.d(tag, "generateScroll:"+redraw_source+": 3");
                boolean hadith = true;
                if (vert_scroll_array != null) {
                    Log.d(tag, "generateScroll:"+redraw_source+": 4");
                    if (vert_scroll_array.length() > 0) {

                        Log.d(tag, "generateScroll:"+redraw_source+": 5");

                        // With two entries, successive calls show entry 0, then entry 1, then the
                        // hadith while the index resets to 0, then entry 0 again.
                        if (vert_scroll_index < vert_scroll_array.length()) {
                            Log.d(tag, "generateScroll: 6");
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("mesg", vert_scroll_array.getJSONObject(vert_scroll_index++).optString("scroll_text"));
                                generate_scroll_page(jsonObj);
                            } catch (JSONException exc) {
                                Log.d(tag, "generateScroll:"+redraw_source+": 10 " + exc.getMessage());
                            }
                            hadith = false;
                        } else vert_scroll_index = 0;
                    }
                }

                if (hadith) {
                    // The hadith metadata is Base64 text decoded as UTF-8; an empty value shows
                    // nothing.
                    String content = mRenderer.mOpenHelper.get_meta_data("mutiara", "hadith");
                    if (content.length() > 0) {

                        byte[] data = null;
                        try {
                            data = OBase64.decode(content, 0);
                            String text = new String(data, "UTF-8");

                            JSONObject jsonObj = null;
                            try {
                                jsonObj = new JSONObject();
                                jsonObj.put("mesg", text);
                                generate_scroll_page(jsonObj);
                            } catch (JSONException exc) {
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Selects the scroll content and posts it to mMsgHandler instead of building it here. In
     * horizontal modes it sends message 409 with the venue's scroll_text. In square vertical mode
     * it sends message 429 with the next vert_scroll_array entry or the hadith.
     */
    @Override
    public void get_random_scroll_text(boolean redraw) {
        if (!mRenderer.forced_mode) {

            new Random().nextInt(2);
            // Outside reduced, square and display_content modes, the scroll type is forced to 1.
            if (!mRenderer.reduced_mode && !mRenderer.square_mode && !mRenderer.display_content)
                mRenderer.scroll_type = 1;
            boolean hadith = true;
            // Horizontal text is used when not in square mode, or when square mode scrolls
            // horizontally.
            if (!mRenderer.square_mode || mRenderer.square_horiz_scroll_mode) {
                // horizontal scroll: show the venue's scroll text
                String profile = mRenderer.mOpenHelper.get_meta_data("venue", "profile");
                if (profile.length() > 0) {
                    try {
                        JSONObject venue = new JSONObject(profile);
                        // The venue name is stored even when the profile has no scroll_text, and a
                        // profile that is not valid JSON is ignored.
                        mRenderer.venue_name = venue.optString("name");
                        if (venue.has("scroll_text")) {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("mesg", venue.optString("scroll_text"));
                            Message msg = new Message();
                            msg.what = 409;
                            msg.obj = jsonObj;
                            mRenderer.mMsgHandler.sendMessage(msg);
                        }
                    } catch (JSONException exc) {
                    }
                }
            } else {
                if (vert_scroll_array != null) {

                    if (vert_scroll_array.length() > 0) {

                        // Unlike generateScroll, an entry that throws here leaves hadith true, so
                        // the hadith is sent in its place.
                        if (vert_scroll_index < vert_scroll_array.length()) {
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("mesg", vert_scroll_array.getJSONObject(vert_scroll_index++).optString("scroll_text"));
                                Message msg = new Message();
                                msg.what = 429;
                                msg.obj = jsonObj;
                                mRenderer.mMsgHandler.sendMessage(msg);
                                hadith = false;
                            } catch (JSONException exc) {
                            }
                        } else vert_scroll_index = 0;
                    }
                }
                if (hadith) {
                    String content = mRenderer.mOpenHelper.get_meta_data("mutiara", "hadith");
                    if (content.length() > 0) {

                        byte[] data = null;
                        try {
                            data = OBase64.decode(content, 0);
                            String text = new String(data, "UTF-8");

                            JSONObject jsonObj = null;
                            try {
                                jsonObj = new JSONObject();
                                jsonObj.put("mesg", text);

                                Message msg = new Message();
                                msg.what = 429;
                                msg.obj = jsonObj;
                                mRenderer.mMsgHandler.sendMessage(msg);
                            } catch (JSONException exc) {
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }

    /**
     * Renders mesg into a single page bitmap that is 420 pixels wide and as tall as the text plus
     * 10. It queues the page as seed_page with a page0 companion and sets page_scale to 1.5.
     * Nothing happens when mesg is missing.
     */
    void generate_scroll_page(JSONObject jsonObj2) {

        Log.d(tag, "gen_scroll: 6.1");

        if (jsonObj2.has("mesg")) {
            Log.d(tag, "gen_scroll: 6.2");

            String mesg = jsonObj2.optString("mesg");

            Log.d(tag, "gen_scroll: 6.3:" + mesg);

            ((GLSignageEx) mRenderer).mWidth2 = 420;
            ((GLSignageEx) mRenderer).mHeight2 = 850;

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            //Create Typeface from asset
            Typeface font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
            //Set Typeface to textpaint
            textPaint.setTypeface(font);
            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
            float txt_size = 48;
            textPaint.setTextSize(txt_size);
            // The first layout wraps at 400 pixels (420 − 20), while the shrink passes wrap at 414
            // (420 − 6), which matches the 6-pixel shift used when drawing.
            StaticLayout staticLayout = new StaticLayout(mesg, textPaint, (int) ((GLSignageEx) mRenderer).mWidth2 - 20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

            int h = staticLayout.getHeight();
            Log.d(tag, "h:" + h + " fontsize:" + txt_size);
            // shrink the font until the page is below 1200 pixels
            while (h >= 1200) {
                // Each pass lowers the size by 0.5 and reuses the typeface loaded above; a
                // 1250-pixel layout at 48 points is retried at 47.5, then 47, and so on, until it
                // is below 1200.
                txt_size -= 0.5f;
                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setTypeface(font);
                textPaint.setColor(Color.WHITE);
                textPaint.setShadowLayer(5, 2, 2, Color.rgb(15, 15, 15));
                textPaint.setTextSize(txt_size);
                staticLayout = new StaticLayout(mesg, textPaint, (int) ((GLSignageEx) mRenderer).mWidth2 - 3 * 2, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                h = staticLayout.getHeight();
            }
            ((GLSignageEx) mRenderer).mHeight2 = h + 10;
            Bitmap bitmap = Bitmap.createBitmap((int) ((GLSignageEx) mRenderer).mWidth2, (int) ((GLSignageEx) mRenderer).mHeight2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            canvas.save();
            canvas.translate(6, 0);

            staticLayout.draw(canvas);
            canvas.restore();
            Log.d(tag, "h:" + h + " fontsize:" + txt_size);
            mRenderer._mutex.lock();
            BitmapTexture seed_table = new BitmapTexture(null, "");
            seed_table.bmp = bitmap;
            seed_table.y = 0.f;
            seed_table.x = 0.f;
            seed_table.w = 0.f;
            seed_table.h = 0.f;
            seed_table.mode = 5;

            seed_table.s_x = 0;
            seed_table.s_y = 0;
            seed_table.s_w = ((GLSignageEx) mRenderer).mWidth2;
            seed_table.s_h = ((GLSignageEx) mRenderer).mHeight2;
            seed_table.z_order = -1;
            seed_table.color = new float[]{1.0f, 1.0f, 1.0f, 0.85f};
            seed_table.visible = false;
            seed_table.resource_file = false;
            seed_table.filename = "scroll_page.png";
            seed_table.ServiceID = "seed_page";
            seed_table.touch_filtered = false;
            seed_table.reinit = false;

            mRenderer.bitmap_list.add(seed_table);
            BitmapTexture seed_table2 = new BitmapTexture(null, "");
            seed_table2.mode = 5;

            seed_table2.s_x = 0;
            seed_table2.s_y = 0;
            seed_table2.s_w = ((GLSignageEx) mRenderer).mWidth2;
            seed_table2.s_h = ((GLSignageEx) mRenderer).mHeight2;
            seed_table2.z_order = -2;
            seed_table2.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            seed_table2.visible = false;
            seed_table2.resource_file = false;
            seed_table2.filename = "scroll_page.png";
            seed_table2.ServiceID = "page0";
            seed_table2.touch_filtered = true;
            seed_table2.reinit = false;

            mRenderer.bitmap_list.add(seed_table2);
            ((GLSignageEx) mRenderer).page_scale = 1.5f;
            Log.d(tag, "loc:8");
            mRenderer._mutex.unlock();
        }
    }

    /**
     * Handles the page0 entry on each frame, and does nothing when page0 is absent. It retires a
     * visible page and flips vert_scroll_toggle, then recolours the entry. In square mode it also
     * places a hidden page and makes it visible, with a move period scaled to the page height.
     */
    public void update_scroll_page(long currentTime, long lapse_time) {

        TextureObject textObj = mRenderer.sceneSprite.texture_list.get("page0");
        if (textObj != null) {
            // A visible page whose aphavalue is 0 and that is not yet going invisible is marked
            // go_invisible. vert_scroll_toggle then flips, so the next page alternates between
            // text and roster, and message 411 is sent.
            if (!textObj.go_invisible && textObj.visible && textObj.aphavalue == 0.f) {
                textObj.go_invisible = true;
                textObj.last_action = currentTime;

                mRenderer.vert_scroll_toggle = !mRenderer.vert_scroll_toggle;
                Log.d(tag, "update_scroll_page: aphavalue:");
                Message msg = new Message();
                msg.what = 411;
                mRenderer.mMsgHandler.sendMessage(msg);
            }
            textObj.color = ((GLSignageEx) mRenderer).scroll_text_color;
            if (!textObj.visible && mRenderer.square_mode) {
                // The move period grows with page height: with mHeight2 900 and a 1080-pixel
                // screen it is 900 × 45 / 1080 = 37.5, or 900 × 120 / 1080 = 100 in portrait mode.
                float move_period = (((GLSignageEx)mRenderer).mHeight2*45)/ mRenderer.mScreenHeight;
                if (mRenderer.potrait_mode){
                    move_period = (((GLSignageEx)mRenderer).mHeight2*120) / mRenderer.mScreenHeight;
                }

                textObj.visible = true;

                float left_x=mRenderer.layoutCore.left_x;
                float y=mRenderer.layoutCore.bottom_h;
                float w=mRenderer.layoutCore.left_w*1.0f;
                // h is the page height as a fraction of screen height once the page is scaled to
                // the left column width. With a 1920 × 1080 screen, left_w 0.25, mWidth2 420 and
                // mHeight2 900, it is 480 / 420 × 900 / 1080 ≈ 0.95.
                float h=mRenderer.mScreenWidth*mRenderer.layoutCore.left_w/((GLSignageEx)mRenderer).mWidth2 *(((GLSignageEx)mRenderer).mHeight2/mRenderer.mScreenHeight);

                Log.d(tag,"y:"+y+ " portrait_mode:"+ mRenderer.potrait_mode);

                // The x, w and h values match xx, ww and hh; only the vertical values differ, with
                // y at the full screen height and yy at bottom_h minus h, both in pixels.
                textObj.x  = mRenderer.mScreenWidth * left_x;
                textObj.y  = mRenderer.mScreenHeight * 1.0f;
                textObj.w  = mRenderer.mScreenWidth * w;
                textObj.h  = mRenderer.mScreenHeight * h;
                textObj.yy = (y - h + 0.0f) * mRenderer.mScreenHeight;

                textObj.ww = w * mRenderer.mScreenWidth;
                textObj.xx = (left_x) * mRenderer.mScreenWidth;
                textObj.hh = (h) * mRenderer.mScreenHeight;
                textObj.move_lapse = 0;
                textObj.max_move_lapse = move_period;

                Log.d(tag,"wait:"+((GLSignageEx) mRenderer).scrollPlugin.line_wait + " act:"+textObj.actual_len+" w:"+textObj.s_width);

                // move_lapse was just set to 0, so aphavalue starts at 0.
                textObj.aphavalue = (textObj.move_lapse / textObj.max_move_lapse);
                textObj.last_action = currentTime;
            }
        }

    }

    /**
     * Drives the lineN entries on each frame. It first picks up a new set published by
     * generate_scroll_text, then sets the move period and wait for the scroll mode and handles at
     * most one finished line. Finally it either starts the line at start_i, once line_lapse has
     * reached line_wait, or adds lapse_time to line_lapse.
     */
    void update_scroll_text(long currentTime, long lapse_time) {

        if (start_split) {
            start_i = 0;
            started = true;
            start_split = false;
            start_animation = true;
            line_count = line2_count;
            Log.d(tag, "line_count:" + line_count);
        }
        if (start_animation) {
            float max_move_lapse;
            // Horizontal type 1 uses a 45 move period and keeps line_wait from the previous
            // started line. The other types reset line_wait every frame, to 1600 with a 20 move
            // period for square vertical scrolling, and otherwise to 2400 with 17.5. Before the
            // first line starts, either way the wait is 7500.
            if (mRenderer.scroll_type == 1) {
                max_move_lapse = 45.f;
                if (!i_first)
                    line_wait = 7500;
            } else {
                line_wait = 2400;
                if (mRenderer.square_mode && !mRenderer.square_horiz_scroll_mode) {
                    line_wait = 1600;
                    max_move_lapse = 20;
                } else {
                    max_move_lapse = 17.5f;
                }
                if (!i_first)
                    line_wait = 7500;
            }

            // This block only runs once solatcalc exists. Each pass refreshes a line's height and
            // colour and stops at the first line that has finished, so at most one line is handled
            // per frame.
            if (mRenderer.solatcalc != null) {
                for (int i = 0; i < line_count; i++) {
                    TextureObject textObj = mRenderer.sceneSprite.texture_list.get("line" + i);
                    if (textObj != null) {
                        textObj.h = ((GLSignageEx) mRenderer).txt_h * mRenderer.mScreenHeight;
                        textObj.color = ((GLSignageEx) mRenderer).scroll_text_color;
                        if (mRenderer.scroll_type != 1 && !mRenderer.square_horiz_scroll_mode) {
                            // vertical scroll: hide the line that finished moving
                            if (!textObj.go_invisible && textObj.visible && textObj.aphavalue == 0) {
                                textObj.go_invisible = true;
                                textObj.last_action = currentTime;
                                // For scroll_type 0 outside square mode, the retiring line is also
                                // given new geometry from get_pixel and a 0.5 move period.
                                if (mRenderer.scroll_type == 0 && !mRenderer.square_mode) {
                                    textObj.x = (1.0f - ((GLSignageEx) mRenderer).get_pixel(0.8f) / mRenderer.mScreenWidth - 0.2f) * mRenderer.mScreenWidth;
                                    textObj.y = (1.0f - ((GLSignageEx) mRenderer).get_pixel(0.16f) / mRenderer.mScreenHeight) * mRenderer.mScreenHeight;
                                    textObj.w = ((GLSignageEx) mRenderer).get_pixel(0.8f) / mRenderer.mScreenWidth * mRenderer.mScreenWidth;
                                    textObj.h = ((GLSignageEx) mRenderer).get_pixel(0.001f) / mRenderer.mScreenHeight * mRenderer.mScreenHeight;
                                    textObj.move_lapse = 0;
                                    textObj.max_move_lapse = 0.5f;
                                }
                                if (!((GLSignageEx) mRenderer).bscroll_text_enabled) {
                                    if (!started && i == line_count - 1) {
                                        started = true;
                                        start_i = 0;
                                    }
                                    if (i == line_count - 1) {
                                        ((GLSignageEx) mRenderer).bscroll_started = false;
                                        ((GLSignageEx) mRenderer).bscroll_text_enabled = true;
                                    }
                                }
                                break;
                            }
                        } else if (textObj.visible && textObj.aphavalue == 0) {
                            // In the horizontal branch, every finished line except the last is
                            // hidden at once.
                            if (i < line_count - 1) textObj.visible = false;
                            Log.d(tag, "end:" + textObj.id + ":" + textObj.aphavalue + " textobj.visible:" + textObj.visible + " line_count:" + line_count);
                            if (((GLSignageEx) mRenderer).bscroll_text_enabled && !mRenderer.square_horiz_scroll_mode)
                                break;
                            if (i == line_count - 1) {
                                ((GLSignageEx) mRenderer).bscroll_text_enabled = true;
                                ((GLSignageEx) mRenderer).bscroll_started = false;
                                if (mRenderer.square_horiz_scroll_mode)
                                    mRenderer.square_horiz_scroll_mode = false;
                            }
                            if (!started && i == line_count - 1) {
                                started = true;
                                start_i = 0;
                                textObj.visible = false;
                                if (mRenderer.square_horiz_scroll_mode)
                                    mRenderer.square_horiz_scroll_mode = false;
                            }
                            break;
                        }
                    }
                }
            }

            // && binds tighter than ||, so once the wait has passed a line starts in three cases:
            // scrolling is enabled without display_content, a sequence is already under way
            // (start_i > 0), or reduced mode has scrolling enabled with display_content,
            // disable_content or live_input set.
            if (line_lapse >= line_wait && (!mRenderer.display_content && ((GLSignageEx) mRenderer).scroll_enabled
                    || start_i > 0
                    || (mRenderer.display_content || mRenderer.disable_content || mRenderer.live_input)
                    && ((GLSignageEx) mRenderer).scroll_enabled && mRenderer.reduced_mode)) {
                if (start_i < line_count) {
                    TextureObject textObj = mRenderer.sceneSprite.texture_list.get("line" + start_i);
                    if (textObj != null && !textObj.visible) {
                        textObj.color = ((GLSignageEx) mRenderer).scroll_text_color;
                        // A line starts only when started and bscroll_started are both set, and
                        // starting it resets line_lapse so the next wait counts from this line.
                        if (started && ((GLSignageEx) mRenderer).bscroll_started) {
                            line_lapse = 0;
                            i_first = true;
                            // The defaults put the line at y 0.7, with x and width taken from the
                            // page margins, for example 45 / 850 ≈ 0.053 and 760 / 850 ≈ 0.894.
                            float y = 0.7f;
                            float x = (((GLSignageEx) mRenderer).xoffset) / ((GLSignageEx) mRenderer).mWidth;
                            float w2 = (((GLSignageEx) mRenderer).mWidth - ((GLSignageEx) mRenderer).xoffset * 2) / ((GLSignageEx) mRenderer).mWidth;
                            if (mRenderer.scroll_type != 1 && !mRenderer.square_horiz_scroll_mode) {
                                // Square vertical scrolling uses the left column: x, width and y
                                // come from layoutPlugin, and txt_h becomes one fourteenth of the
                                // column height.
                                if (mRenderer.scroll_type == 0 && mRenderer.square_mode) {
                                    x = ((GLSignageEx) mRenderer).layoutPlugin.left_x;
                                    w2 = ((GLSignageEx) mRenderer).layoutPlugin.left_w;
                                    y = 1.0f - ((GLSignageEx) mRenderer).layoutPlugin.left_y;
                                    ((GLSignageEx) mRenderer).txt_h = ((GLSignageEx) mRenderer).layoutPlugin.left_h / 14.0f;
                                }
                            } else {
                                // Horizontal scrolling sits at y 0.0008. In layout style 1, when
                                // reduced with the title hidden, it sits at 1 minus the content
                                // area's y plus height, except in full-screen video.
                                if (mRenderer.layout_style == 1) {
                                    if ((mRenderer.reduced_mode || mRenderer.content_reduced_flag) && mRenderer.hide_title)
                                        y = 1.0f - (((GLSignageEx) mRenderer).layoutPlugin.content_y + ((GLSignageEx) mRenderer).layoutPlugin.content_h);
                                    else
                                        y = 0.0008f;
                                    if (mRenderer.video_full_screen_mode) {
                                        y = 0.0008f;
                                    }
                                } else {
                                    y = 0.0008f;
                                }
                                // horizontal scroll starts off screen on the left
                                w2 *= 1.3f;
                                // With a width of 0.894, the line becomes 1.162 wide and starts at
                                // x −1.162, wholly left of the screen, while xx below is set to
                                // the right edge.
                                x = -w2;
                            }

                            textObj.visible = true;
                            // The prayer-time alignment overrides y: 3 gives −0.2, 1 gives 1 −
                            // txt_h, 2 gives waktu2_yy plus the prayer-time height, and 4 gives
                            // waktu2_yy minus txt_h. Any other value keeps y.
                            int solat_time_bottom_align = mRenderer.getSolatTimeBottomAlign();
                            switch (solat_time_bottom_align) {
                                case 3:
                                    y = -0.2f;
                                    break;
                                case 1:
                                    y = 1.0f - ((GLSignageEx) mRenderer).txt_h;
                                    break;
                                case 2:
                                    y = mRenderer.waktu2_yy + mRenderer.getSolatTimeHeight();
                                    break;
                                case 4:
                                    y = mRenderer.waktu2_yy - ((GLSignageEx) mRenderer).txt_h;
                                    break;
                            }

                            textObj.x = mRenderer.mScreenWidth * x;
                            textObj.y = mRenderer.mScreenHeight * y;
                            textObj.w = mRenderer.mScreenWidth * w2;
                            textObj.h = ((GLSignageEx) mRenderer).txt_h * mRenderer.mScreenHeight;
                            // yy defaults to 0.15 of the screen height. Horizontal modes recompute
                            // it with the same rules as y, and square type 0 derives it from
                            // left_y + left_h.
                            textObj.yy = 0.15f * mRenderer.mScreenHeight;
                            if ((mRenderer.scroll_type == 1) || (mRenderer.square_horiz_scroll_mode)) {
                                textObj.yy = 0.001f * mRenderer.mScreenHeight;
                                if (mRenderer.layout_style == 1) {
                                    if ((mRenderer.reduced_mode || mRenderer.content_reduced_flag) && mRenderer.hide_title) {
                                        textObj.yy = (1.0f - (((GLSignageEx) mRenderer).layoutPlugin.content_y + ((GLSignageEx) mRenderer).layoutPlugin.content_h)) * mRenderer.mScreenHeight;
                                    }
                                    if (mRenderer.video_full_screen_mode) {
                                        textObj.yy = 0.001f * mRenderer.mScreenHeight;
                                    }
                                }
                                switch (solat_time_bottom_align) {
                                    case 3:
                                        textObj.yy = -0.2f * mRenderer.mScreenHeight;
                                        break;
                                    case 4:
                                        textObj.yy = (mRenderer.waktu2_yy - ((GLSignageEx) mRenderer).txt_h) * mRenderer.mScreenHeight;
                                        break;
                                    case 1:
                                        textObj.yy = (1.0f - ((GLSignageEx) mRenderer).txt_h) * mRenderer.mScreenHeight;
                                        break;
                                    case 2:
                                        textObj.yy = (mRenderer.waktu2_yy + mRenderer.getSolatTimeHeight()) * mRenderer.mScreenHeight;
                                        break;
                                }
                            }
                            if (mRenderer.scroll_type == 0 && mRenderer.square_mode) {
                                textObj.yy = (1.0f - (((GLSignageEx) mRenderer).layoutPlugin.left_y + ((GLSignageEx) mRenderer).layoutPlugin.left_h)) * mRenderer.mScreenHeight;
                            }

                            textObj.ww = w2 * mRenderer.mScreenWidth;
                            textObj.xx = mRenderer.mScreenWidth * x;
                            if ((mRenderer.scroll_type == 1) || (mRenderer.square_horiz_scroll_mode))
                                textObj.xx = mRenderer.mScreenWidth * 1.f;
                            textObj.hh = ((GLSignageEx) mRenderer).txt_h * mRenderer.mScreenHeight;
                            textObj.move_lapse = 0;
                            textObj.max_move_lapse = max_move_lapse;

                            // horizontal scroll waits until the line has moved far enough
                            if ((mRenderer.scroll_type == 1) || (mRenderer.square_horiz_scroll_mode)) {
                                // For horizontal scrolling, the next line waits in proportion to
                                // this line's length: actual_len 600, a 45 move period and s_width
                                // 850 give 0.5395 × 600 × 45 × 1000 / 850 ≈ 17137.
                                line_wait = 0.5395f * textObj.actual_len * max_move_lapse * 1000 / textObj.s_width;
                            }
                            textObj.aphavalue = (textObj.move_lapse / textObj.max_move_lapse);
                            textObj.last_action = currentTime;

                            Log.d(tag, "start:" + textObj.id + " line_lapse:" + line_lapse + " line_wait:" + line_wait + " start_i:" + start_i + " txt_h:" + ((GLSignageEx) mRenderer).txt_h
                                    + " y:" + y + " x:" + x + " scroll_type:" + mRenderer.scroll_type + " yy:" + textObj.yy);
                            // Starting the last line clears started, so no further line starts
                            // until the finish handling above restarts the sequence; horizontal
                            // scrolling also adds 300 to this last wait.
                            if (start_i == line_count - 1) {
                                started = false;
                                if ((mRenderer.scroll_type == 1) || (mRenderer.square_horiz_scroll_mode)) {
                                    line_wait += 300;
                                }
                            }
                            start_i++;
                        }
                    }
                }
            } else {
                // line_lapse only builds up while the start condition fails.
                line_lapse += lapse_time;
            }

        }
    }

}
