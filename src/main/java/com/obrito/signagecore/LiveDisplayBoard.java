/*
 * Draws a paged ward bed board on a GLSignageEx renderer. generate_next_texture has WardBedInfo
 * draw each page into a bitmap, then queues it under the renderer's _mutex as the "live_info_seed"
 * texture. init registers an outer "board_frame_i" and an inner "inbed_frame_i" texture unit for
 * each of the column*row slots. update_display lays out the page texture and the slot frames in
 * screen fractions, and hides the queue and rate elements and the spare slot past the last one.
 * setBedStatusColor copies theme colours from the renderer's plugins, and clear_texture removes
 * the frames and the page texture again.
 */
package com.obrito.signagecore;

import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import com.obrito.signagelib.GenerateTexture;
import com.obrito.signagelib.WardBedInfo;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

/**
 * State is shared with the renderer and the bed info: wardBedInfo.page_index, the renderer's
 * texture_list, file_list and bitmap_list, and its _mutex.
 */
public class LiveDisplayBoard {
    public final String tag = "liveDisplayboard";
    /**
     * RGBA fill for the inner frames. setBedStatusColor replaces these defaults with plugin
     * colours, and update_display assigns the array itself, not a copy, to each inner frame.
     */
    public float[] inner_back_color = {1.0f, 1.0f, 0.0f, 0.85f};
    public float[] inner_back_color2 = {1.0f, 1.0f, 0.0f, 0.85f};
    public GLSignageEx mRenderer;
    public WardBedInfo wardBedInfo;
    /**
     * Page of the last bitmap queued by generate_next_texture; the paging itself walks
     * wardBedInfo.page_index.
     */
    private int pageIndex = 0;

    public LiveDisplayBoard(GLSignageEx play, WardBedInfo wardBedInfo) {
        mRenderer = play;
        this.wardBedInfo = wardBedInfo;

    }


    /**
     * Registers two texture units per slot, so a 2x3 board gets board_frame_0..5 and
     * inbed_frame_0..5, both from venue_location.png with different flags, values and colours.
     */
    public void init() {

        for (int i = 0; i < this.wardBedInfo.column * this.wardBedInfo.row; i++) {
            this.mRenderer.create_texture_unit("board_frame_" + i, "venue_location.png", true, false, 5, 405, 1400, 600, 200, 4, new float[]{0.0f, 0.0f, 1.0f, 0.85f}, new float[]{0.0f, 1.0f, 1.0f, 0.85f});
            this.mRenderer.create_texture_unit("inbed_frame_" + i, "venue_location.png", false, false, 5, 405, 1400, 600, 200, 5, new float[]{1.0f, 1.0f, 0.0f, 0.85f}, new float[]{1.0f, 1.0f, 0.0f, 0.85f});

        }
    }

    /**
     * The rate<index> texture and its rate<index>_txt label are looked up independently, and
     * either may be absent.
     */
    void show_rate_unit(int index, boolean display_value) {
        TextureObject qu_back;
        qu_back = mRenderer.sceneSprite.texture_list.get("rate" + String.valueOf(index));
        if (qu_back != null) qu_back.visible = display_value;
        TextObject text1;
        text1 = mRenderer.tm.getObject("rate" + String.valueOf(index) + "_txt");
        if (text1 != null) text1.visible = display_value;

    }


    /**
     * Advances wardBedInfo.page_index cyclically and queues that page's bitmap; it returns false
     * only when there are no pages. With 3 pages, index 2 goes to 3 and wraps to 0, and index -1
     * goes to 0. A null bitmap still returns true but queues nothing and leaves the frame units
     * alone.
     */
    public boolean generate_next_texture() {

        boolean state = false;
        Log.d(this.wardBedInfo.tag, "page-index:" + this.wardBedInfo.page_index);
        int page_count = this.wardBedInfo.get_bed_info_page_count();
        if (page_count <= 0)
            return state;

        this.wardBedInfo.page_index++;
        if (this.wardBedInfo.page_index >= page_count)
            this.wardBedInfo.page_index = 0;

        if (this.wardBedInfo.page_index < page_count) {
            state = true;

            // Colours are refreshed before the page is drawn, so the bitmap uses the current
            // theme.
            setBedStatusColor();
            Bitmap chart_bitmap = this.wardBedInfo.generate_bed_info_page(this.wardBedInfo.page_index);
            if (chart_bitmap != null) {

                BitmapTexture bmobj = new BitmapTexture(null, "");
                bmobj.bmp = chart_bitmap;
                bmobj.s_x = 0;
                bmobj.s_y = 0;
                // The source rectangle covers the whole bitmap: 1920x1080 in landscape and
                // 1080x1920 in portrait.
                if (this.wardBedInfo.landscape) {
                    bmobj.s_w = 1920;
                    bmobj.s_h = 1080;
                } else {
                    bmobj.s_w = 1080;
                    bmobj.s_h = 1920;

                }
                bmobj.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                bmobj.color2 = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                bmobj.resource_file = false;
                bmobj.filename = "bed_info.png";
                // update_display and clear_texture look the page texture up by this same
                // "live_info_seed" name.
                bmobj.ServiceID = "live_info_seed";
                bmobj.touch_filtered = false;
                bmobj.mode = 5;
                // Queued hidden; update_display makes it visible.
                bmobj.visible = false;
                bmobj.texture_index = 0;
                bmobj.z_order = 6;
                bmobj.reinit = false;

                // bitmap_list is shared with the renderer, so the add happens under its _mutex.
                this.mRenderer._mutex.lock();
                this.mRenderer.bitmap_list.add(bmobj);
                this.mRenderer._mutex.unlock();

                // Frame units are registered again for every slot after each new page.
                init();
                pageIndex = this.wardBedInfo.page_index;

                return state;
            }
        } else {
            this.wardBedInfo.page_index = -1;
            pageIndex = 0;
        }
        return state;
    }

    /**
     * Only posts message 415 to the renderer and always returns true; the page changes wherever
     * that message is handled.
     */
    public boolean get_next_texture_page() {
        mRenderer.PostMessage(415);
        return true;
    }

    /**
     * The qunit_<index> texture gates the whole group. If it is missing, its sub, lapse background
     * and section textures and its three labels are left as they are.
     */
    void show_queue_unit(int index, boolean display_value) {
        TextureObject qu_back;
        qu_back = mRenderer.sceneSprite.texture_list.get("qunit_" + String.valueOf(index));
        if (qu_back != null) {
            qu_back.visible = display_value;
            qu_back = mRenderer.sceneSprite.texture_list.get("qunit_sub_" + String.valueOf(index));
            if (qu_back != null)
                qu_back.visible = display_value;
            qu_back = mRenderer.sceneSprite.texture_list.get("lapse_backgnd_" + String.valueOf(index));
            if (qu_back != null)
                qu_back.visible = display_value;
            qu_back = mRenderer.sceneSprite.texture_list.get("qunit_section_" + String.valueOf(index));
            if (qu_back != null)
                qu_back.visible = display_value;

            TextObject text1;
            text1 = mRenderer.tm.getObject("lapse_time_" + String.valueOf(index));
            if (text1 != null)
                text1.visible = display_value;
            text1 = mRenderer.tm.getObject("qunit_number_" + String.valueOf(index));
            if (text1 != null)
                text1.visible = display_value;
            text1 = mRenderer.tm.getObject("qunit_counter_" + String.valueOf(index));
            if (text1 != null)
                text1.visible = display_value;
        }


    }

    /**
     * Works in fractions of the screen and converts to pixels only when calling
     * convertTextToTriangleInfo. At 1920x1080 landscape, base_width is 100/1920 and box_width is
     * (1920-200)/1920, and box_height comes to 1720/1.777778 ≈ 967.5 px, a 16:9 area. Portrait
     * uses a 34 px margin and a 9:16 area.
     */
    public void update_display(long dt) {
        float base_width = 100f / mRenderer.mScreenWidth;
        if (!this.wardBedInfo.landscape)
            base_width = 34f / mRenderer.mScreenWidth;
        float box_width = (mRenderer.mScreenWidth - mRenderer.mScreenWidth * base_width * 2.0f) / mRenderer.mScreenWidth;
        float box_height;

        // board area keeps a 16:9 (landscape) or 9:16 (portrait) aspect ratio
        if (!this.wardBedInfo.landscape) {
            box_height = box_width * mRenderer.mScreenWidth * 1.777778f / mRenderer.mScreenHeight;

        } else {
            box_height = box_width * mRenderer.mScreenWidth / 1.777778f / mRenderer.mScreenHeight;
        }
        // Content is offset by a share of the layout plugin's bottom_h: a sixth in landscape, a
        // quarter in portrait.
        float content_y = mRenderer.layoutPlugin.bottom_h / 6f + 0.001f;

        if (!this.wardBedInfo.landscape)
            content_y = mRenderer.layoutPlugin.bottom_h / 4f + 0.001f;

        TextureObject display_frame = mRenderer.sceneSprite.texture_list.get("live_info_seed");
        if (display_frame != null) {
            display_frame.visible = true;
            // The page texture is shifted a further 10/2160 of the screen height, and twice that
            // in portrait.
            float start_y = content_y + 10f / 2160f;
            if (!this.wardBedInfo.landscape) {
                start_y = start_y + 10f / 2160f;
            }
            display_frame.convertTextToTriangleInfo(
                    base_width * mRenderer.mScreenWidth,
                    start_y * mRenderer.mScreenHeight,
                    box_width * mRenderer.mScreenWidth,
                    box_height * mRenderer.mScreenHeight,
                    display_frame.s_x,
                    display_frame.s_y,
                    display_frame.s_w,
                    display_frame.s_h,
                    display_frame.color);
        }

        float queue_height;
        float info_height;
        // BOTTOM is 1/36 of the height (30 px at 1080), and the rest is split into row lines; 5
        // rows give 210 px each.
        float BOTTOM = mRenderer.mScreenHeight * 0.027777778f;
        float line_height = (mRenderer.mScreenHeight - BOTTOM) / this.wardBedInfo.row;
        if (!this.wardBedInfo.landscape) {
            // The first two terms add up to box_height, so queue_height is box_height times (1 +
            // 20/1080). It marks where the first slot row goes and shrinks by info_height per row.
            queue_height = (1.0f - (line_height * this.wardBedInfo.row) / mRenderer.mScreenHeight) * box_height + ((line_height * this.wardBedInfo.row) / mRenderer.mScreenHeight) * box_height + 20f / 1080f * box_height;
            // Portrait rows have a fixed height of 210 px of the screen, scaled by box_height.
            info_height = 210.0f / mRenderer.mScreenHeight * box_height;

        } else {
            queue_height = (1.0f - (line_height * this.wardBedInfo.row) / mRenderer.mScreenHeight) * box_height + ((line_height * this.wardBedInfo.row) / mRenderer.mScreenHeight) * box_height + 20f / 1080f * box_height;
            // A landscape row is one line_height scaled by box_height: 210/1080 × 0.8958 ≈ 0.174
            // for 5 rows at 1080.
            float real_info_height = 1.0f * (line_height / mRenderer.mScreenHeight);
            info_height = real_info_height * box_height;
        }
        float frame_width;

        float moffset = 15.0f;

        for (int i = 0; i < this.wardBedInfo.column * this.wardBedInfo.row; i++) {
            // board frame background
            TextureObject qu_back_frame = mRenderer.sceneSprite.texture_list.get("board_frame_" + i);
            if (qu_back_frame != null) {

                qu_back_frame.color = mRenderer.doctor_list_backgnd_color;
                qu_back_frame.color2 = mRenderer.theme_color_qunit;

                // Each slot starts at the left margin less 15 box-scaled pixels.
                float box_x = base_width - moffset * box_width / mRenderer.mScreenWidth;
                float box_y = content_y + queue_height - info_height;
                frame_width = box_width;
                // The frame is 90% of a row, leaving a gap between rows.
                float box_h = 0.9f * info_height;
                if (!this.wardBedInfo.landscape) {
                    frame_width = box_width + moffset * 2.0f * box_width / mRenderer.mScreenWidth;
                } else {
                    // Landscape halves the width so that two slots share a row.
                    frame_width = box_width * 0.5f;
                }

                // in landscape odd boards go to the right column
                if (i % 2 == 1 && this.wardBedInfo.landscape) {
                    // The odd slot of each landscape pair moves right by one frame width plus the
                    // margin plus 4 px, so slots 0 and 1, then 2 and 3, share one box_y.
                    box_x = frame_width + base_width + 4f / mRenderer.mScreenWidth;
                }

                qu_back_frame.visible = true;
                qu_back_frame.convertTextToTriangleInfo(
                        box_x * mRenderer.mScreenWidth,
                        box_y * mRenderer.mScreenHeight,
                        frame_width * mRenderer.mScreenWidth,
                        box_h * mRenderer.mScreenHeight,
                        qu_back_frame.s_x,
                        qu_back_frame.s_y,
                        qu_back_frame.s_w,
                        qu_back_frame.s_h,
                        qu_back_frame.color);


                qu_back_frame = mRenderer.sceneSprite.texture_list.get("inbed_frame_" + i);
                if (qu_back_frame != null) {
                    // The inner frame sits 7.5 px in and 30% into the outer frame's height, is
                    // 85.25% as wide, and is 48% of the outer height tall.
                    float base_height = 0.3f;
                    float pos_y = box_y + base_height * box_h;
                    box_x = box_x + (7.5f / mRenderer.mScreenWidth);
                    frame_width = 0.8525f * frame_width;

                    qu_back_frame.visible = true;
                    // Assigns the shared colour arrays, so later changes to them show on every
                    // inner frame.
                    qu_back_frame.color = inner_back_color;
                    qu_back_frame.color2 = inner_back_color2;
                    qu_back_frame.convertTextToTriangleInfo(
                            box_x * mRenderer.mScreenWidth,
                            pos_y * mRenderer.mScreenHeight,
                            frame_width * mRenderer.mScreenWidth,
                            0.48f * box_h * mRenderer.mScreenHeight,

                            qu_back_frame.s_x,
                            qu_back_frame.s_y,
                            qu_back_frame.s_w,
                            qu_back_frame.s_h,
                            qu_back_frame.color);
                }

                // Steps to the next row after each odd slot in landscape and after every slot in
                // portrait. This only happens when the slot's board_frame exists, so a missing
                // frame keeps the next slot on the same row.
                if ((i % 2 == 1 && this.wardBedInfo.landscape) || !this.wardBedInfo.landscape)
                    queue_height -= info_height;
            }
        }
        // hide the frame following the last board
        TextureObject qu_back_frame = mRenderer.sceneSprite.texture_list.get("board_frame_" + (this.wardBedInfo.column * this.wardBedInfo.row));
        // Index column*row is one past the last slot. A frame left over under that name is hidden,
        // and its inner frame is checked only when the outer one exists.
        if (qu_back_frame != null) {
            qu_back_frame.visible = false;
            qu_back_frame = mRenderer.sceneSprite.texture_list.get("inbed_frame_" + (this.wardBedInfo.column * this.wardBedInfo.row));
            if (qu_back_frame != null) {
                qu_back_frame.visible = false;
            }
        }

        TextureObject hide_item_texture = mRenderer.sceneSprite.texture_list.get("qos_profile");
        if (hide_item_texture != null)
            hide_item_texture.visible = false;

        // Queue units 1-4 and rate units 1-5 are hidden on every update, along with qos_profile
        // above.
        show_queue_unit(1, false);
        show_queue_unit(2, false);
        show_queue_unit(3, false);
        show_queue_unit(4, false);
        show_rate_unit(1, false);
        show_rate_unit(2, false);
        show_rate_unit(3, false);
        show_rate_unit(4, false);
        show_rate_unit(5, false);

    }

    /**
     * Refreshes the colours, starts a GenerateTexture job with code 126 on a new thread, and asks
     * the content plugin for date_string's content with code 142. The two run concurrently, and
     * this method returns without waiting.
     */
    public void startLiveBoardDisplay(String date_string, final Message msg) {
        setBedStatusColor();
        GenerateTexture pd2 = new GenerateTexture(this.mRenderer, 126);
        Thread t = new Thread(pd2);
        t.start();
        this.mRenderer.contentPlugin.queryContent(date_string, 142);


    }

    public void clear_texture() {
        // Holds _mutex while removing the frame units from texture_list and file_list. The lock is
        // released around remove_texture and taken again, so the final unlock stays paired.
        this.mRenderer._mutex.lock();
        for (int i = 0; i < this.wardBedInfo.column * this.wardBedInfo.row; i++) {
            TextureObject frame = mRenderer.sceneSprite.texture_list.get("board_frame_" + i);
            if (frame != null) {
                mRenderer.sceneSprite.texture_list.remove("board_frame_" + i);
                mRenderer.file_list.remove("board_frame_" + i);
            }
            frame = mRenderer.sceneSprite.texture_list.get("inbed_frame_" + i);
            if (frame != null) {
                mRenderer.sceneSprite.texture_list.remove("inbed_frame_" + i);
                mRenderer.file_list.remove("inbed_frame_" + i);
            }
        }
        TextureObject value = mRenderer.sceneSprite.texture_list.get("live_info_seed");
        if (value != null) {
            mRenderer._mutex.unlock();
            mRenderer.remove_texture(value.texturenr, "live_info_seed");
            mRenderer._mutex.lock();
        }


        this.mRenderer._mutex.unlock();
    }

    /**
     * Assigns the plugins' colour arrays directly, so the board shares them with those plugins.
     * The log line reads three entries of discharged_text_color, which therefore needs at least
     * three values.
     */
    void setBedStatusColor() {
        this.wardBedInfo.doctor_text_color = mRenderer.queueDisplayPlugin.number_text_color;
        this.wardBedInfo.patient_text_color = mRenderer.queueDisplayPlugin.counter_color;
        this.wardBedInfo.ward_text_color = mRenderer.queueDisplayPlugin.qtime_lapse_text_color;
        this.wardBedInfo.date_text_color = mRenderer.queueDisplayPlugin.section_backgnd_color;
        this.wardBedInfo.status_text_color = mRenderer.qTicketPlugin.service_text_color;
        inner_back_color = mRenderer.qTicketPlugin.queue_info_backgnd_color;
        inner_back_color2 = mRenderer.countDownEvent.count_down_color;
        this.wardBedInfo.discharged_text_color = mRenderer.qTicketPlugin.service_cap_color;
        Log.d(tag, "discharged_text_color: red:" + this.wardBedInfo.discharged_text_color[0] + " green:" + this.wardBedInfo.discharged_text_color[1] + " blue:" + this.wardBedInfo.discharged_text_color[2]);
    }
}
