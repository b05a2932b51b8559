/*
 * Keeps the list of called queue numbers and the per-service counters for a queue signage screen,
 * and turns them into positioned textures and text objects on the shared renderer. doDisplayNumber
 * and processQueueMessage feed state in: calls are pushed to the front of queue_list, and counter
 * messages update entries of service_array. create_q_display_unit and create_queue_unit register
 * one set of box, bar, counter, section, number and timer objects per slot, and these must exist
 * before drawing. gen_section_image builds the section.png atlas and writes each cell's rectangle
 * back into the section and doctor JSON entries. update_queue_unit and update_queue_scroll compute
 * each slot's rectangle and call DrawQueueUnit, which reads those rectangles and queue_list to
 * place, label and blink every object.
 */
package com.obrito.signagecore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Message;
import android.util.Log;

import com.obrito.signagelib.GenerateTexture;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.Chattext;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueueDisplayPlugin {
    /**
     * Doctor entries read by gen_section_image and DrawQueueUnit. Each may carry a "file" path to
     * an image whose two 200-pixel crops become atlas cells, plus docid1 and docid2 keys that are
     * matched against a call's "docid". When this is null, both uses are skipped.
     */
    public JSONArray sp_array = null;
    /**
     * Vertical position of the scrolling strip, copied from box_y each time update_queue_scroll
     * animates it.
     */
    public float scroll_y=0.0f;
    /**
     * When true, the scroll strip starts at entry 1 and is never animated, and slot 0 shows
     * CounterLabel instead of the call's terminal label.
     */
    public boolean single_queue_unit=false;
    /**
     * Slot count drawn by the previous update_queue_unit call. The next call uses it to hide slots
     * left over when the count shrinks, for example from 16 down to 4.
     */
    private int last_total_queue_unit=4;
    /**
     * Switches DrawQueueUnit to an alternate arrangement: the counter text and section icon move
     * into the lower half of the box, the number moves up to the sub bar's top, and the timer
     * badge moves into the sub bar's band.
     */
    public boolean top_down=false;
    /**
     * Text put into slot 0's counter label whenever single_queue_unit or QoS mode is on.
     */
    public String CounterLabel="";
    /**
     * total_rate is the number of rating icons centred in QoS mode; spacing widens for 2, 3 and 4.
     * rate_lapsed is a millisecond countdown that update_queue_scroll lowers by each duration, and
     * DrawQueueUnit shows it in the timer text while it is above zero.
     */
    public float total_rate=5,rate_lapsed=0.0f;
    public float freeze_time=2.0f;
    /**
     * Calls on screen, newest first and capped at 18. Each is a MixedArray whose element 0 holds
     * queue_num, terminal_label, section, docid and the per-call blink state, while time_start is
     * read from the top level.
     */
    public ArrayList<MixedArray> queue_list=new ArrayList<MixedArray>();
    /**
     * Known sections, each holding {"section": name}. Once gen_section_image has run, each also
     * holds the x, y, w and h of its cell in the section.png atlas. The list is loaded from venue
     * meta data and extended by doDisplayNumber.
     */
    public JSONArray sectionArray=new JSONArray();
    /**
     * Per-service counters keyed by "Service". processQueueMessage updates them and
     * create_queue_texture turns them into buttons.
     */
    public JSONArray service_array=new JSONArray();
    /**
     * Slot counts. The default is total_queue_unit. With disable_content and three columns it is
     * 4+8=12. With four columns as well it is 4+8+4=16.
     */
    public int total_queue_unit=4,extra_queue_unit=8,extra_queue_four=4;
    /**
     * Layout of the four-column grid. The values 1 and 2 hand off to get_position_by_style; any
     * other value uses the plain 4x4 grid.
     */
    public int display_style=2;
    public boolean enable_three_column=false,enable_four_column=true;
    /**
     * total_blink mirrors the blink count of the call in slot 0; while it is below 24,
     * get_queue_box_position can keep slot 0 enlarged. max_total_blink is the number of colour
     * toggles a call gets unless its entry holds its own max_total_blink.
     */
    public int total_blink=24, max_total_blink=30;
    /**
     * queue_scroll_lapse accumulates milliseconds since the strip last restarted from the right
     * edge.
     */
    public long blink_lapse=0, queue_scroll_lapse=0;
    /**
     * Shows the waiting-time badge on each slot and narrows the number to four fifths of the bar
     * to make room for it.
     */
    public boolean display_time_lapse=false;
    public boolean mute_voice=false;
    public boolean dual_lang_voice=true;
    /**
     * Colours are RGBA arrays with components from 0 to 1, assigned by reference to the drawn
     * objects.
     */
    public float[] qtime_lapse_backgnd_color={0.0f,0.6f,0.0f,0.7f};
    public float[] section_backgnd_color={1.0f,1.0f,1.0f,1.0f};
    public float[] counter_color={1.0f,1.0f,1.0f,1.0f};
    public float[] qtime_lapse_text_color={1.0f,1.0f,1.0f,1.0f};
    /**
     * DrawQueueUnit toggles a number's colour by comparing the array reference with
     * number_text_color. These arrays therefore have to be assigned to TextObject.color as they
     * are, not as copies.
     */
    public float[] number_text_color={1.0f,1.0f,1.0f,1.0f}, number_blink_color={1.0f,0.0f,0.0f,1.0f};
    public GLSignageEx mRenderer;
    /**
     * Loads the venue's saved section list. An empty string, or JSON that fails to parse, leaves
     * sectionArray as the empty array it was initialised with.
     */
    public QueueDisplayPlugin(GLSignageEx p_GLSignageEx){
        mRenderer=p_GLSignageEx;
        String sections=mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid, "sections");
        if (sections.length()>0){
            try {
                sectionArray=new JSONArray(sections);
            }
            catch (JSONException e){

            }
        }
    }

    /**
     * Handles a command carried by a Chattext in Message.obj, matched by its text prefix.
     * /resetall clears the call list. /nqueue and /ccall update the service_array entry whose
     * "Service" equals the message's Room, using Mode as the starting number and Status as the new
     * value. Each branch holds the renderer mutex while it edits shared state, and a text shorter
     * than a prefix skips that check.
     */
    public void processQueueMessage(Message p_msg) {
        Chattext pMsg = null;
        pMsg = (Chattext)p_msg.obj;
        if (pMsg!=null) {
            Log.d("MAIN", "cmdid="+String.valueOf(p_msg.what)+" text:"+pMsg.Text+" Size:"+pMsg.Size+" mode:"+pMsg.Mode+" frm:"+pMsg.Fromid+" to:"+pMsg.To+" status:"+pMsg.Status+" rm:"+pMsg.Room);
            if (pMsg.Text.length()>=9) {
                if (pMsg.Text.substring(0, 9).equals("/resetall")) {
                    mRenderer._mutex.lock();
                    queue_list.clear();
                    // Also clears the numbers recorded when the last call began to blink.
                    active_queue_num=active_real_queue_num="";
                    mRenderer._mutex.unlock();
                    // The restart flag is set only after the lock is released.
                    if (mRenderer.auto_restart) mRenderer.need_restart=true;
                }
            }
            if (pMsg.Text.length() >= 7) {
                if (pMsg.Text.substring(0, 7).equals("/nqueue")) {
                    mRenderer._mutex.lock();
                    // Only the first entry whose Service matches is changed; the loop breaks after
                    // it.
                    for (int m = 0; m < service_array.length(); m++) {
                        try {
                            JSONObject jsonObject= service_array.getJSONObject(m);
                            if (pMsg.Room.equals(jsonObject.optString("Service"))) {
                                jsonObject.put("startq", pMsg.Mode);
                                jsonObject.put("nqueue", pMsg.Status);
                                // isservice records whether any number has been issued yet, that
                                // is, whether Status is above 0.
                                if (pMsg.Status > 0)
                                    jsonObject.put("isservice", true);
                                else
                                    jsonObject.put("isservice", false);
                                int ccall=0;
                                int inqueue=0;
                                if (jsonObject.has("ccall"))
                                    ccall=jsonObject.optInt("ccall");
                                // Waiting count is the issued number minus the one being served
                                // and itself. For example, nqueue 20 with ccall 14 gives
                                // 20-(14+1)=5. With no call yet (ccall 0), it is nqueue minus the
                                // start number, so nqueue 20 with startq 1 gives 19.
                                inqueue=pMsg.Status-(ccall+1);
                                if (ccall==0)
                                    inqueue=pMsg.Status-pMsg.Mode;
                                jsonObject.put("inqueue",inqueue);
                                Log.d("debug_msg", "butt_service: " + jsonObject.toString());
                                break;
                            }
                        } catch (JSONException e) {

                        }
                    }
                    mRenderer._mutex.unlock();
                }
            }
            if (pMsg.Text.length() >= 6) {
                if (pMsg.Text.substring(0, 6).equals("/ccall")) {
                    mRenderer._mutex.lock();
                    for (int m = 0; m < service_array.length(); m++) {
                        try {
                            JSONObject jsonObject= service_array.getJSONObject(m);
                            if (pMsg.Room.equals(jsonObject.optString("Service"))) {
                                jsonObject.put("startq", pMsg.Mode);
                                jsonObject.put("ccall", pMsg.Status);
                                // If no /nqueue has been stored for this service yet, the issued
                                // count falls back to the start number carried in Mode.
                                int nqueue=pMsg.Mode;
                                if (jsonObject.has("nqueue"))
                                    nqueue= jsonObject.optInt("nqueue");
                                // Same rule as in /nqueue, applied from the other side. A stored
                                // nqueue of 20 with ccall 14 gives 5, and a ccall of 0 gives
                                // nqueue minus startq.
                                int inqueue=nqueue-(pMsg.Status+1);
                                if (pMsg.Status==0)
                                    inqueue=nqueue-pMsg.Mode;
                                jsonObject.put("inqueue",inqueue);
                                Log.d("debug_msg", "butt_service: " + jsonObject.toString());
                                break;
                            }
                        } catch (JSONException e) {

                        }
                    }
                    mRenderer._mutex.unlock();
                }
            }
            else return;
        } else Log.d("debug_msg", "cmdid="+String.valueOf(p_msg.what));
    }

    /**
     * Builds the section atlas first, then registers one object set per slot. gen_section_image
     * returns at once if the atlas is already registered. For example, with disable_content and
     * both column flags on, 16 sets named _1 to _16 are created.
     */
    public void create_q_display_unit(boolean show_it) {
        int max_queue=total_queue_unit;
        gen_section_image(true);

        if (mRenderer.disable_content && enable_three_column)
            max_queue=total_queue_unit+extra_queue_unit;
        if (mRenderer.disable_content && enable_three_column && enable_four_column)
            max_queue=total_queue_unit+extra_queue_unit+extra_queue_four;

        for (int i=0;i<max_queue;i++){
            create_queue_unit(show_it,i);
        }
    }

    /**
     * Resets the renderer's textures under the lock. When both queue and printer display modes are
     * on, it also rebuilds the ticket button image and one button per service_array entry, by
     * index.
     */
    public void create_queue_texture(){
        mRenderer._mutex.lock();
        mRenderer.init_texture();
        if (mRenderer.queue_display_mode && mRenderer.printer_display_mode) {
            mRenderer.qTicketPlugin.create_button_image();
            for (int i=0;i<service_array.length();i++){
                try {
                    JSONObject jsonObject=service_array.getJSONObject(i);
                    mRenderer.qTicketPlugin.gen_service_button(i,jsonObject);
                } catch (JSONException e){

                }
            }
        }
        mRenderer._mutex.unlock();
    }
    public String active_queue_num="";
    public String active_real_queue_num="";
    public String rated_queue_num="";
    /**
     * Lays out the horizontal strip of older calls below the main slots and scrolls it right to
     * left. It then hides the slot objects this layout does not use.
     */
    void update_queue_scroll(boolean show_it,long lapse,long duration){
        // offset is the first queue_list index drawn in the strip, and max_visible_box is the list
        // size at which scrolling starts. which is the first slot index hidden by the final loop
        // when the strip is not drawn.
        int offset=4;
        int max_visible_box=5;
        int which=4;

        if (mRenderer.disable_content && enable_three_column) {
            offset = total_queue_unit + extra_queue_unit;
            max_visible_box = offset + 1;
            which = offset;
        }
        if (mRenderer.disable_content && enable_three_column && enable_four_column) {
            offset = total_queue_unit + extra_queue_unit + extra_queue_four;
            max_visible_box = offset + 1;
            which = offset;
        }
        // The countdown may drop below zero by up to one duration; DrawQueueUnit shows it only
        // while it is positive.
        if (rate_lapsed>0)
            rate_lapsed-=duration;

        if (single_queue_unit) {
            offset = 1;
            max_visible_box = 2;
            which = 1;
        }

        // Printer mode is checked last, so it overrides the other settings. The strip then starts
        // at entry 0 and scrolls as soon as the list has one entry.
        if (mRenderer.printer_display_mode) {
            offset = 0;
            max_visible_box = 1;
            which = 0;
        }

        // With the default values the strip appears once 5 calls exist, and entries 4 onward
        // scroll in it.
        boolean enable_scroll = queue_list.size()>=max_visible_box?true:false;

        if (!single_queue_unit && enable_scroll) {
            float lapse_speed = 0.5f;
            queue_scroll_lapse += duration;
            // The strip moves 0.5 screen widths every 15 seconds. After 3000 ms, total_offset is
            // 3000/15000*0.5=0.1, so every box sits 0.1 further left than at the restart.
            float total_offset = (queue_scroll_lapse / 15000.0f) * lapse_speed;
            float box_h = mRenderer.layoutPlugin.bottom_h * 0.96f;
            // Boxes start at the right edge of the bottom area and move left as total_offset
            // grows.
            float box_x = mRenderer.layoutPlugin.bottom_x + mRenderer.layoutPlugin.bottom_w - total_offset;
            // box_y centres the box in the bottom area, measured from the bottom because the
            // layout's y grows downward.
            float box_y = 1.0f - (mRenderer.layoutPlugin.bottom_y + mRenderer.layoutPlugin.bottom_h) + mRenderer.layoutPlugin.bottom_h / 2.0f - box_h / 2.0f;
            // Width as a screen fraction for a box twice as wide as it is tall in pixels. On a
            // 1920x1080 screen with box_h 0.1, box_w is 1080*0.1*2/1920=0.1125.
            float box_w = mRenderer.mScreenHeight*box_h*2.0f/mRenderer.mScreenWidth;
            // Layout style 1 uses boxes about half as tall. It anchors them either just below the
            // content area, when reduced, without full-screen video and with the title hidden, or
            // centred in a half-height band.
            if (mRenderer.layout_style==1) {
                box_h = mRenderer.layoutPlugin.bottom_h * 0.465f;
                box_w = mRenderer.mScreenHeight*box_h*2.0f/mRenderer.mScreenWidth;
                if (!mRenderer.video_full_screen_mode && (mRenderer.reduced_mode||mRenderer.content_reduced_flag) && mRenderer.hide_title)
                    box_y = 1.0f-(mRenderer.layoutPlugin.content_y+mRenderer.layoutPlugin.content_h);
                else
                    box_y = mRenderer.layoutPlugin.bottom_h*0.5f/2.0f-box_h/2.0f;
            }
            scroll_y=box_y;
            // Entries offset through the last entry are drawn side by side, each 5% of a box width
            // apart, so which ends equal to queue_list.size().
            for (which = offset; which < queue_list.size(); which++) {
                DrawQueueUnit(show_it, duration, which, box_x, box_y, box_w, box_h);
                box_x += box_w*1.05f;
            }
            // Once the strip has travelled the bottom width plus the width of every drawn box, the
            // last box has left the area, so the timer restarts and the strip re-enters from the
            // right.
            if (total_offset > ((mRenderer.layoutPlugin.bottom_w) + (which-offset) * box_w))
                queue_scroll_lapse = 0;
        }

        // Hides slot objects from which up to index 18. After scrolling this removes slots past
        // the list end; without scrolling, which keeps its preset value and the whole strip range
        // is hidden.
        for (int i=which;i<=18;i++){
            DrawQueueUnit(false,duration,i,0,0,0,0);
        }
    }

    /**
     * Adds a called number from an Intent. It starts the voice announcement, registers an unseen
     * section, moves the call to the front of queue_list and restarts slot 0's blink count.
     */
    void doDisplayNumber(Intent intent) {
        String q = intent.getStringExtra("queue_num");
        queue_num = q;
        String str_serialize = intent.getStringExtra("serialize");
        // The "serialize" extra is a PHP-serialized array unpacked with Pherialize. Its element 0
        // carries the call's fields, which are used below and in DrawQueueUnit.
        MixedArray serialize_array = Pherialize.unserialize(str_serialize).toArray();

        mRenderer._mutex.lock();
        // The announcement runs on its own thread with the voice settings copied in at start, so
        // later changes to mute_voice or dual_lang_voice do not reach a call already playing.
        if (mRenderer.soundPoolPlayer!=null)
            if (mRenderer.soundPoolPlayer.soundPoolReady) {
                PlaySoundThread sndThread = new PlaySoundThread(mRenderer.soundPoolPlayer, serialize_array.getArray(0).getString("terminal_label"),serialize_array.getArray(0).getString("kaunter_name"), serialize_array.getArray(0).getString("queue_num"),serialize_array.getArray(0).getString("room"), serialize_array);
                sndThread.dual_lang_voice=dual_lang_voice;
                sndThread.mRenderer=mRenderer;
                sndThread.mute_voice=mute_voice;
                Log.d("init_voice","initial_voice:"+initial_voice);
                sndThread.initial_voice=initial_voice;
                Thread list = new Thread(sndThread);
                // Thread.MAX_PRIORITY - 2 is priority 8 on Java's 1 to 10 scale.
                list.setPriority(Thread.MAX_PRIORITY - 2);
                list.start();
            } else BravivexApplication.set_sound_playing(false);
        // A section not yet in sectionArray is appended, saved to venue meta data for the next
        // start, and followed by a GenerateTexture thread started with argument 25. The lock is
        // still held here.
        String section=serialize_array.getArray(0).getString("section");
        if (section.length()>0){
            boolean found=false;
            for (int i=0;i<sectionArray.length();i++){
                try {
                    JSONObject jsonObject=sectionArray.getJSONObject(i);
                    if (section.equals(jsonObject.optString("section"))){
                        found=true;
                        break;
                    }
                } catch (JSONException e){

                }
            }
            if (!found){
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("section", section);
                    sectionArray.put(jsonObject);
                    mRenderer.mOpenHelper.save_meta_data(mRenderer.venueid, "sections", sectionArray.toString());
                    GenerateTexture mThread=new GenerateTexture(mRenderer,25);
                    new Thread(mThread).start();
                } catch (JSONException e)
                {

                }
            }
        }
        // A repeat call of the same number at the same terminal is moved, not duplicated. The old
        // entry and its blink state are dropped, so the fresh array at index 0 blinks again from
        // zero.
        for (int i=0;i<queue_list.size();i++){
            MixedArray mixedArray=queue_list.get(i);

            if (mixedArray.getArray(0).getString("queue_num").equals(serialize_array.getArray(0).getString("queue_num")) && mixedArray.getArray(0).getString("terminal_label").equals(serialize_array.getArray(0).getString("terminal_label"))){
                queue_list.remove(i);
                break;
            }
        }
        queue_list.add(0, serialize_array);

        // The list holds at most 18 entries before the add, so at most one entry is removed: the
        // oldest, now at index 18.
        if (queue_list.size()>18) {
            queue_list.remove(18);
            mRenderer._mutex.unlock();
        }
        else{
            mRenderer._mutex.unlock();
            // Slot objects past the first four are created lazily for the last entry. For example,
            // with 6 entries it looks up qunit_number_6 and, if that is absent, creates slot index
            // 5. This runs after the unlock because create_queue_unit takes the lock itself.
            if (queue_list.size()>4 && mRenderer.tm.getObject("qunit_number_" + String.valueOf(queue_list.size()))==null) {
                create_queue_unit(true, queue_list.size()-1);
            }
        }
        // Resetting slot 0's count lets get_queue_box_position enlarge slot 0 again while the new
        // call blinks.
        total_blink=0;
    }
    public boolean initial_voice=false;
    public String queue_num = "0000";
    /**
     * Lays out and updates every object of slot ui_nr inside the box (px_x, px_y, px_w, px_h),
     * given as screen fractions and multiplied by the screen size at each
     * convertTextToTriangleInfo call. show_it drives visibility, lapse adds milliseconds to the
     * blink timer, and the slot shows queue_list entry ui_nr or blank text when the list is
     * shorter. If the box texture is missing, nothing is done; if the sub bar is missing, only the
     * box is drawn.
     */
    void DrawQueueUnit(boolean show_it,float lapse,int ui_nr,float px_x,float px_y,float px_w,float px_h){
       TextureObject texture = mRenderer.sceneSprite.texture_list.get("qunit_"+String.valueOf(ui_nr+1));
        if (texture != null) {
            texture.visible = show_it;

            // Slots from 4 up, and every slot in printer mode, get max_move_lapse 0. Each child
            // object below is set the same way.
            if (ui_nr >= 4) {
                texture.max_move_lapse = 0;
            }
            if (mRenderer.printer_display_mode)
                if (ui_nr >= 0)
                    texture.max_move_lapse = 0;

            TextureObject texture_sub = mRenderer.sceneSprite.texture_list.get("qunit_sub_"+String.valueOf(ui_nr+1));
            if (texture_sub != null) {
                texture_sub.visible = show_it;

                if (ui_nr >= 4) {
                    texture_sub.max_move_lapse = 0;
                }
                // The sub bar is 96% of the box width, centred, and 47.5% of its height, starting
                // 5% of the height down. For example, px_w 0.25 gives sub_w 0.24 and sub_x = px_x
                // + 0.005.
                float pad_w=0.96f;
                float pad_h=0.475f;
                float sub_w=px_w*pad_w;
                float sub_h=px_h*pad_h;
                float sub_y=px_y+0.05f*px_h;
                float diff_w=px_w-sub_w;
                float sub_x=px_x+diff_w/2.0f;
                // Position and width of the sub bar drawn behind the counter label
                float bar_x=sub_x;
                float bar_w=sub_w;
                TextObject count_text=mRenderer.tm.getObject("qunit_counter_"+String.valueOf(ui_nr+1));
                if (count_text!=null){
                    count_text.visible=show_it;
                    count_text.color=counter_color;
                    if (ui_nr >= 4) {
                        count_text.max_move_lapse = 0;
                    }
                    // By default the counter text is four fifths of 98% of the bar, centred:
                    // 0.784*sub_w.
                    float count_base_w=sub_w*0.98f;
                    count_text.w=count_base_w*4.0f/5.0f;
                    count_text.x=sub_x+(sub_w-count_text.w)/2.0f;
                    if (mRenderer.section_enabled){
                        // This leaves a square gap, sub_h tall, on the left for the section icon.
                        // sub_h*mScreenHeight/mScreenWidth is that square's width as a screen
                        // fraction. The bar then spans the text plus 0.98% of its width.
                        count_text.w=(sub_w-sub_h*0.98f*mRenderer.mScreenHeight/mRenderer.mScreenWidth)*0.985f;
                        count_text.x=mRenderer.mScreenHeight*sub_h/mRenderer.mScreenWidth+sub_x+(sub_w-mRenderer.mScreenHeight*sub_h/mRenderer.mScreenWidth-count_text.w)/2.0f;
                        bar_x=count_text.x-count_text.w*0.0098f/2.0f;
                        bar_w=count_text.w+count_text.w*0.0098f;
                    }
                    if (mRenderer.qosPluggin.qos_mode){
                        // Icons are spaced pad_x icon widths apart: 1.50 for two icons, 1.35 for
                        // three, 1.20 for four, and 1.05 otherwise.
                        float pad_x=1.05f;
                        if (total_rate==2) pad_x=1.50f;
                        if (total_rate==3) pad_x=1.35f;
                        if (total_rate==4) pad_x=1.20f;
                        TextureObject texture_rating=mRenderer.sceneSprite.texture_list.get("qos_profile");
                        if (texture_rating!=null){
                            // Side effect: in QoS mode with the profile texture present, the
                            // renderer's section_enabled flag is switched on and stays on.
                            mRenderer.section_enabled=true;
                            texture_rating.visible=true;
                            count_text.visible=true;
                            if (mRenderer.qTicketPlugin.prompt_visible) {
                                count_text.visible=false;
                                texture_rating.visible=false;
                            }
                            // The profile image sits in the lower half of the box, vertically
                            // centred. Its height is 98% of the sub bar, its width is twice that
                            // height, and it is inset a tenth of diff_w from the left.
                            float qos_h=sub_h*0.98f;
                            float qos_w=qos_h*2.0f;
                            float half_h=0.5f*px_h;
                            float qos_y=px_y+half_h+(half_h-qos_h)/2.0f;
                            float qos_x=px_x+diff_w/10.0f;
                            texture_rating.convertTextToTriangleInfo(qos_x*mRenderer.mScreenWidth, qos_y*mRenderer.mScreenHeight, qos_w*mRenderer.mScreenWidth, qos_h*mRenderer.mScreenHeight, texture_rating.s_x, texture_rating.s_y, texture_rating.s_w, texture_rating.s_h, texture_rating.color);
                        }
                        float pad_z=0.7f;
                        // Icons are square in pixels and 35% of the box height tall.
                        float rating_h=pad_z*px_h/2.0f;
                        float rating_w=mRenderer.mScreenHeight*rating_h/mRenderer.mScreenWidth;
                        float center_x=px_x+px_w/2.0f;
                        // Left edge of icon slot 0, chosen so that total_rate slots centre on the
                        // box. For example, total_rate 5, pad_x 1.05, rating_w 0.05 and centre 0.5
                        // give 0.5-0.13125+0.00125=0.37, with slots 0.0525 apart and the last
                        // ending at 0.63.
                        float base_x=center_x-total_rate*pad_x*rating_w/2.0f+(pad_x*rating_w-rating_w)/2.0f;
                        // Rating level of the next icon; shifts down only for icons that exist
                        float level;
                        TextureObject rate_1=mRenderer.sceneSprite.texture_list.get("rate1");
                        if (rate_1!=null){
                            if (5<=total_rate)
                                rate_1.visible=true;
                            else
                                rate_1.visible=false;
                            if (mRenderer.qTicketPlugin.prompt_visible && !mRenderer.qTicketPlugin.service_selected.equals(rate_1.id))
                                rate_1.visible=false;
                            // rate1 sits in slot total_rate-5, so it is visible only when
                            // total_rate is 5. With fewer icons its slot index is negative and it
                            // is hidden.
                            float rating_x=(total_rate-5.0f)*pad_x*rating_w+base_x;
                            float rating_y=px_y+rating_h*0.4f;
                            // While the prompt is up, only the icon whose id equals
                            // service_selected stays visible. It is centred in the box and lowered
                            // to px_y+rating_h.
                            if (mRenderer.qTicketPlugin.prompt_visible) {
                                if (!mRenderer.qTicketPlugin.service_selected.equals(rate_1.id))
                                    rate_1.visible=false;
                                if (mRenderer.qTicketPlugin.service_selected.equals(rate_1.id)) {
                                    rating_x=center_x-pad_x*rating_w/2.0f;
                                    rating_y=px_y+rating_h;
                                }
                            }
                            rate_1.convertTextToTriangleInfo(rating_x*mRenderer.mScreenWidth, rating_y*mRenderer.mScreenHeight, rating_w*mRenderer.mScreenWidth, rating_h*mRenderer.mScreenHeight, rate_1.s_x, rate_1.s_y, rate_1.s_w, rate_1.s_h, rate_1.color);
                            TextObject txt = mRenderer.tm.getObject("rate1_txt");
                            // Each icon's label sits just above it, 80% of the icon width and 38%
                            // of its height, and follows the icon's visibility.
                            txt.y=rating_y-rating_h*0.39f;
                            txt.x=rating_x+rating_w*0.1f;
                            txt.w=rating_w*0.8f;
                            txt.h=rating_h*0.38f;
                            txt.visible=rate_1.visible;
                            level=4.0f;
                        }
                        else
                            level=5.0f;
                        TextureObject rate_2=mRenderer.sceneSprite.texture_list.get("rate2");
                        if (rate_2!=null){
                            // level counts down one per existing icon, so rateN lands in slot
                            // total_rate-(6-N). For example, with total_rate 3, rate1 and rate2
                            // are hidden, and rate3, rate4 and rate5 fill slots 0, 1 and 2.
                            if (level<=total_rate)
                                rate_2.visible=true;
                            else
                                rate_2.visible=false;
                            if (mRenderer.qTicketPlugin.prompt_visible && !mRenderer.qTicketPlugin.service_selected.equals(rate_2.id))
                                rate_2.visible=false;
                            // The slot is taken from level before it is decremented for the next
                            // icon.
                            float rating_x=(total_rate-level)*pad_x*rating_w+base_x;
                            float rating_y=px_y+rating_h*0.4f;
                            level-=1.0f;
                            if (mRenderer.qTicketPlugin.prompt_visible) {
                                if (!mRenderer.qTicketPlugin.service_selected.equals(rate_2.id))
                                    rate_2.visible=false;
                                if (mRenderer.qTicketPlugin.service_selected.equals(rate_2.id)) {
                                    rating_y=px_y+rating_h;
                                    rating_x=center_x-pad_x*rating_w/2.0f;
                                }
                            }
                            rate_2.convertTextToTriangleInfo(rating_x*mRenderer.mScreenWidth, rating_y*mRenderer.mScreenHeight, rating_w*mRenderer.mScreenWidth, rating_h*mRenderer.mScreenHeight, rate_2.s_x, rate_2.s_y, rate_2.s_w, rate_2.s_h, rate_2.color);
                            TextObject txt = mRenderer.tm.getObject("rate2_txt");
                            txt.y=rating_y-rating_h*0.39f;
                            txt.x=rating_x+rating_w*0.1f;
                            txt.w=rating_w*0.8f;
                            txt.h=rating_h*0.38f;
                            txt.visible=rate_2.visible;
                        }
                        TextureObject rate_3=mRenderer.sceneSprite.texture_list.get("rate3");
                        if (rate_3!=null){
                            if (level<=total_rate)
                                rate_3.visible=true;
                            else
                                rate_3.visible=false;
                            if (mRenderer.qTicketPlugin.prompt_visible && !mRenderer.qTicketPlugin.service_selected.equals(rate_3.id))
                                rate_3.visible=false;
                            float rating_x=(total_rate-level)*pad_x*rating_w+base_x;
                            float rating_y=px_y+rating_h*0.4f;
                            level-=1.0f;
                            if (mRenderer.qTicketPlugin.prompt_visible) {
                                if (!mRenderer.qTicketPlugin.service_selected.equals(rate_3.id))
                                    rate_3.visible=false;
                                if (mRenderer.qTicketPlugin.service_selected.equals(rate_3.id)) {
                                    rating_y=px_y+rating_h;
                                    rating_x=center_x-pad_x*rating_w/2.0f;
                                }
                            }
                            rate_3.convertTextToTriangleInfo(rating_x*mRenderer.mScreenWidth, rating_y*mRenderer.mScreenHeight, rating_w*mRenderer.mScreenWidth, rating_h*mRenderer.mScreenHeight, rate_3.s_x, rate_3.s_y, rate_3.s_w, rate_3.s_h, rate_3.color);
                            TextObject txt = mRenderer.tm.getObject("rate3_txt");
                            txt.y=rating_y-rating_h*0.39f;
                            txt.x=rating_x+rating_w*0.1f;
                            txt.w=rating_w*0.8f;
                            txt.h=rating_h*0.38f;
                            txt.visible=rate_3.visible;
                        }
                        TextureObject rate_4=mRenderer.sceneSprite.texture_list.get("rate4");
                        if (rate_4!=null){
                            if (level<=total_rate)
                                rate_4.visible=true;
                            else
                                rate_4.visible=false;
                            if (mRenderer.qTicketPlugin.prompt_visible && !mRenderer.qTicketPlugin.service_selected.equals(rate_4.id))
                                rate_4.visible=false;
                            float rating_x=(total_rate-level)*pad_x*rating_w+base_x;
                            float rating_y=px_y+rating_h*0.4f;
                            level-=1.0f;
                            if (mRenderer.qTicketPlugin.prompt_visible) {
                                if (!mRenderer.qTicketPlugin.service_selected.equals(rate_4.id))
                                    rate_4.visible=false;
                                if (mRenderer.qTicketPlugin.service_selected.equals(rate_4.id)) {
                                    rating_y=px_y+rating_h;
                                    rating_x=center_x-pad_x*rating_w/2.0f;
                                }
                            }
                            rate_4.convertTextToTriangleInfo(rating_x*mRenderer.mScreenWidth, rating_y*mRenderer.mScreenHeight, rating_w*mRenderer.mScreenWidth, rating_h*mRenderer.mScreenHeight, rate_4.s_x, rate_4.s_y, rate_4.s_w, rate_4.s_h, rate_4.color);
                            TextObject txt = mRenderer.tm.getObject("rate4_txt");
                            txt.y=rating_y-rating_h*0.39f;
                            txt.x=rating_x+rating_w*0.1f;
                            txt.w=rating_w*0.8f;
                            txt.h=rating_h*0.38f;
                            txt.visible=rate_4.visible;
                        }
                        TextureObject rate_5=mRenderer.sceneSprite.texture_list.get("rate5");
                        if (rate_5!=null){
                            // rate5 has no early prompt check; the prompt block below hides or
                            // centres it the same way.
                            if (level<=total_rate)
                                rate_5.visible=true;
                            else
                                rate_5.visible=false;
                            float rating_x=base_x+(total_rate-level)*pad_x*rating_w;
                            float rating_y=px_y+0.4f*rating_h;
                            if (mRenderer.qTicketPlugin.prompt_visible) {
                                if (!mRenderer.qTicketPlugin.service_selected.equals(rate_5.id))
                                    rate_5.visible=false;
                                if (mRenderer.qTicketPlugin.service_selected.equals(rate_5.id)) {
                                    rating_y=px_y+rating_h;
                                    rating_x=center_x-pad_x*rating_w/2.0f;
                                }
                            }
                            rate_5.convertTextToTriangleInfo(rating_x*mRenderer.mScreenWidth, rating_y*mRenderer.mScreenHeight, rating_w*mRenderer.mScreenWidth, rating_h*mRenderer.mScreenHeight, rate_5.s_x, rate_5.s_y, rate_5.s_w, rate_5.s_h, rate_5.color);
                            TextObject txt = mRenderer.tm.getObject("rate5_txt");
                            txt.y=rating_y-rating_h*0.39f;
                            txt.x=rating_x+rating_w*0.1f;
                            txt.w=rating_w*0.8f;
                            txt.h=rating_h*0.38f;
                            txt.visible=rate_5.visible;
                        }
                    }
                    // The section icon shows a cell of the section.png atlas chosen by the call's
                    // section, or by its docid in docid mode.
                    TextureObject section_texture = mRenderer.sceneSprite.texture_list.get("qunit_section_"+String.valueOf(ui_nr+1));
                    if (section_texture != null) {
                        section_texture.mScreenWidth=mRenderer.mScreenWidth;
                        section_texture.mScreenHeight=mRenderer.mScreenHeight;
                        // Atlas size from gen_section_image, used to turn cell pixels into texture
                        // fractions.
                        section_texture.s_width=(float)mRenderer.section_w;
                        section_texture.s_height=(float)mRenderer.section_h;
                        if (mRenderer.section_enabled) {
                            section_texture.visible = show_it;
                            if (mRenderer.qosPluggin.qos_mode)
                                section_texture.visible=false;
                            section_texture.color=section_backgnd_color;
                            if (ui_nr >= 4) {
                                section_texture.max_move_lapse=0;
                            }
                            if (mRenderer.printer_display_mode)
                                if (ui_nr >= 0)
                                    section_texture.max_move_lapse = 0;
                            // With count_base_w at 0.98*sub_w, this puts the icon 0.25% of the bar
                            // width in from the left.
                            float sec_x=sub_x+(sub_w/4.0f-count_base_w/4.0f)/2.0f;
                            float sec_h=sub_h*0.98f;
                            // Square in pixels: the same height-to-width conversion used for the
                            // counter gap.
                            float sec_w=mRenderer.mScreenHeight*sec_h/mRenderer.mScreenWidth;
                            float sec_y=sub_y+(sub_h-sec_h)/2.0f-sub_h*0.058f;

                            if (top_down){
                                float half_h=0.5f*px_h;
                                sec_y=px_y+half_h+(half_h-sec_h)/2.0f;
                            }
                            // Once the icon exists, the counter text is re-fitted next to it,
                            // overriding the width set above, and the bar is widened around it
                            // again.
                            count_text.w=(sub_w-sec_w)*0.985f;
                            count_text.x=sub_x+sub_h*mRenderer.mScreenHeight/mRenderer.mScreenWidth+(sub_w-sub_h*mRenderer.mScreenHeight/mRenderer.mScreenWidth-count_text.w)/2.0f;
                            bar_x=count_text.x-count_text.w*0.0098f/2.0f;
                            bar_w=count_text.w+count_text.w*0.0098f;
                            if (ui_nr< queue_list.size()) {
                                MixedArray mixedArray = queue_list.get(ui_nr);
                                String section=mixedArray.getArray(0).getString("section");
                                if (section.length()>0){
                                    for (int sec=0;sec<sectionArray.length();sec++){
                                        try{
                                            JSONObject jsonObject=sectionArray.getJSONObject(sec);
                                            if (section.equals(jsonObject.optString("section"))){
                                                // s_w and s_h hold the cell's right and bottom
                                                // edges, not its size. For example, a cell at x 200
                                                // with w 100 in the 1080-pixel atlas gives s_x 0.185
                                                // and s_w 0.278.
                                                section_texture.s_x = (float) jsonObject.optInt("x") /(float) section_texture.s_width;
                                                section_texture.s_y = (float) jsonObject.optInt("y") /(float) section_texture.s_height;
                                                section_texture.s_w = (float) (jsonObject.optInt("x")+jsonObject.optInt("w"))/(float) section_texture.s_width;
                                                section_texture.s_h = (float) (jsonObject.optInt("h")+jsonObject.optInt("y")) /(float) section_texture.s_height;
                                                // o_x and o_y are the icon's centre.
                                                section_texture.o_x = sec_x+sec_w/2.0f;
                                                section_texture.o_y = sec_h/2.0f+sec_y;
                                                if (mRenderer.section_rotate) {
                                                    Calendar cal = Calendar.getInstance();
                                                    float second = (float) cal.get(Calendar.SECOND) + (float) (cal.get(Calendar.MILLISECOND) / 1000f);
                                                    section_texture.enabled_animate_angle = false;
                                                    // One full turn per minute, in radians. At second 15
                                                    // the angle is 15*π*360/60/180 = π/2.
                                                    float angle = second * (float) Math.PI * 360.0f / 60.0f / 180.0f;
                                                    section_texture.angle = angle;
                                                }
                                                else
                                                    section_texture.angle=0;
                                                section_texture.convertTextToTriangleInfo(sec_x*mRenderer.mScreenWidth, sec_y*mRenderer.mScreenHeight, sec_w*mRenderer.mScreenWidth, sec_h*mRenderer.mScreenHeight, section_texture.s_x, section_texture.s_y, section_texture.s_w, section_texture.s_h, section_texture.color);
                                                break;
                                            }
                                        }
                                        catch (JSONException e){

                                        }
                                    }
                                }
                                else
                                    section_texture.visible=false;

                                // In modes 1 and 3 with display_docid, a call's docid replaces the
                                // section cell with a doctor image cell from sp_array. It matches
                                // docid1 first, then docid2, and is drawn upright.
                                if ((mRenderer.mode==1||mRenderer.mode==3)&&mRenderer.display_docid) {
                                    String section_docid = mixedArray.getArray(0).getString("docid");
                                    if (section_docid.length() > 0) {
                                        if (sp_array!=null)
                                        for (int sec = 0; sec < sp_array.length(); sec++) {
                                            try {
                                                JSONObject jsonObject = sp_array.getJSONObject(sec);
                                                if (jsonObject.optString("docid1").equals(section_docid)){
                                                    section_texture.s_x = (float) jsonObject.optInt("docid1_x")/ (float) section_texture.s_width;
                                                    section_texture.s_y = (float) jsonObject.optInt("docid1_y")/ (float) section_texture.s_height;
                                                    section_texture.s_w = (float) (jsonObject.optInt("docid1_x")+jsonObject.optInt("docid1_w"))/ (float) section_texture.s_width;
                                                    section_texture.s_h = (float) (jsonObject.optInt("docid1_h")+jsonObject.optInt("docid1_y")) / (float) section_texture.s_height;
                                                    section_texture.o_x = sec_x + sec_w / 2.0f;
                                                    section_texture.o_y = sec_h / 2.0f + sec_y;
                                                    section_texture.angle=0;
                                                    section_texture.convertTextToTriangleInfo(sec_x * mRenderer.mScreenWidth, sec_y * mRenderer.mScreenHeight, sec_w * mRenderer.mScreenWidth, sec_h * mRenderer.mScreenHeight, section_texture.s_x, section_texture.s_y, section_texture.s_w, section_texture.s_h, section_texture.color);
                                                    break;
                                                }
                                                else
                                                if (jsonObject.optString("docid2").equals(section_docid)){
                                                    section_texture.s_x = (float) jsonObject.optInt("docid2_x")/ (float) section_texture.s_width;
                                                    section_texture.s_y = (float) jsonObject.optInt("docid2_y")/ (float) section_texture.s_height;
                                                    section_texture.s_w = (float) (jsonObject.optInt("docid2_x")+jsonObject.optInt("docid2_w"))/ (float) section_texture.s_width;
                                                    section_texture.s_h = (float) (jsonObject.optInt("docid2_h")+jsonObject.optInt("docid2_y")) / (float) section_texture.s_height;
                                                    section_texture.o_x = sec_x + sec_w / 2.0f;
                                                    section_texture.o_y = sec_h / 2.0f + sec_y;
                                                    section_texture.angle=0;
                                                    section_texture.convertTextToTriangleInfo(sec_x * mRenderer.mScreenWidth, sec_y * mRenderer.mScreenHeight, sec_w * mRenderer.mScreenWidth, sec_h * mRenderer.mScreenHeight, section_texture.s_x, section_texture.s_y, section_texture.s_w, section_texture.s_h, section_texture.color);
                                                    break;
                                                }
                                            }
                                            catch (JSONException e){

                                            }

                                        }
                                    }
                                }
                            }
                            else
                                section_texture.visible=false;
                        }
                        else
                        {
                            section_texture.visible = false;
                        }
                    }

                    // By default the counter text starts at the bar's top and is 85% of its
                    // height.
                    count_text.h=sub_h*0.85f;
                    count_text.y=sub_y;
                    if (top_down){
                        count_text.y=sub_y+sub_h*1.0f-2.1000001f/(float)mRenderer.mScreenHeight;
                        count_text.h=sub_h*1.0f;
                    }
                    // In QoS mode the counter shrinks to 43% of its height and width and moves
                    // into the lower band, and it is hidden while the prompt is up.
                    if (mRenderer.qosPluggin.qos_mode) {
                        count_text.h = sub_h*0.86f/2.0f;
                        count_text.w = count_text.w*0.86f/2.0f;
                        count_text.x += count_text.w*0.05f;
                        count_text.y = sub_y+sub_h*1.0f-2.1000001f/(float)mRenderer.mScreenHeight;
                        if (mRenderer.qTicketPlugin.prompt_visible)
                            count_text.visible=false;
                    }
                    // Slot 0 shows CounterLabel when single_queue_unit or QoS mode is on; every
                    // other slot shows its call's terminal label, or nothing past the list end.
                    if ((!single_queue_unit && !mRenderer.qosPluggin.qos_mode) || ui_nr!=0) {
                        if (ui_nr< queue_list.size()){
                            MixedArray mixedArray=queue_list.get(ui_nr);
                            mRenderer.tm.putText("qunit_counter_" + String.valueOf(ui_nr+1), mixedArray.getArray(0).getString("terminal_label"));
                        }
                        else
                            mRenderer.tm.putText("qunit_counter_" + String.valueOf(ui_nr+1), "");
                    }
                    else{
                        mRenderer.tm.putText("qunit_counter_" + String.valueOf(ui_nr+1), CounterLabel);
                    }
                }
                TextObject num_text=mRenderer.tm.getObject("qunit_number_"+String.valueOf(ui_nr+1));
                if (num_text!=null) {
                    num_text.visible=show_it;
                    // show_time_lapse is 1 when the timer badge is shown, which gives the number
                    // four of the bar's five fifths.
                    int show_time_lapse=0;
                    if (!display_time_lapse)
                        show_time_lapse=0;
                    else show_time_lapse=1;
                    if (ui_nr >= 4) {
                        num_text.max_move_lapse = 0;
                    }
                    if (mRenderer.printer_display_mode)
                        if (ui_nr >= 0)
                            num_text.max_move_lapse = 0;

                    // Width grows with the text length: 0.65 of the bar for 1 character, plus 0.05
                    // per extra character up to 0.9 for 6, and 0.95 otherwise. The text read here
                    // is the one set on an earlier call, since putText comes later. For example,
                    // with sub_w 0.24 and 4 characters, the width is 0.192, or 0.1536 with the
                    // badge.
                    num_text.w = 0.95f*sub_w * (5-show_time_lapse) / 5f;
                    if (num_text.text.length() == 1)
                        num_text.w = 0.65f * sub_w * (5-show_time_lapse) / 5f;
                    else
                        if (num_text.text.length() == 2)
                            num_text.w = 0.7f * sub_w * (5-show_time_lapse) / 5f;
                        else
                            if (num_text.text.length() == 3)
                                num_text.w = 0.75f * sub_w * (5-show_time_lapse) / 5f;
                            else
                                if (num_text.text.length() == 4)
                                    num_text.w = sub_w * 0.8f * (5-show_time_lapse) / 5f;
                                else
                                    if (num_text.text.length() == 5)
                                        num_text.w = 0.85f * sub_w * (5-show_time_lapse) / 5f;
                                    else
                                        if (num_text.text.length() == 6)
                                            num_text.w = 0.9f * sub_w * (5-show_time_lapse) / 5f;
                    // Centres the number in the bar's remaining fifths; with the badge on, it
                    // skips the left fifth.
                    num_text.x = sub_x + show_time_lapse * sub_w / 5f + sub_w * (5-show_time_lapse) / 5f / 2f - num_text.w / 2.0f;

                    // The number fills the part of the box below the sub bar.
                    num_text.h=px_h-sub_h+2.1000001f/(float)mRenderer.mScreenHeight;
                    num_text.y =sub_y+sub_h*0.9f-2.1000001f/(float)mRenderer.mScreenHeight;
                    if (top_down || mRenderer.qosPluggin.qos_mode) {
                        num_text.y =sub_y;

                        if (mRenderer.qosPluggin.qos_mode) {
                            // In QoS mode the number shrinks like the counter text and is placed
                            // by the bar width from the right edge of the screen. It is hidden
                            // while the prompt is up.
                            num_text.y =sub_y + sub_h * 0.96f - 2.1000001f / (float) mRenderer.mScreenHeight;
                            num_text.h = num_text.h * 0.86f / 2.0f;
                            num_text.x += bar_w / 2.0f;
                            num_text.w = bar_w * 0.86f / 2.0f;
                            num_text.x = 1.0f-bar_w / 2.0f;
                            if (mRenderer.qTicketPlugin.prompt_visible)
                                num_text.visible=false;
                        }
                    }

                    // Blink state lives in the call's own map (total_blink, blink_lapse,
                    // max_total_blink), so it follows the call when it moves to another slot.
                    if (ui_nr< queue_list.size()) {
                        MixedArray mixedArray = queue_list.get(ui_nr);
                        mRenderer.tm.putText("qunit_number_" + String.valueOf(ui_nr+1), mixedArray.getArray(0).getString("queue_num"));
                        float blink_max=max_total_blink;
                        if (mixedArray.getArray(0).containsKey("max_total_blink"))
                            blink_max=mixedArray.getArray(0).getFloat("max_total_blink");
                        int blink_count=0;
                        if (mixedArray.getArray(0).containsKey("total_blink"))
                            blink_count=mixedArray.getArray(0).getInt("total_blink");
                        float blink_lapse=0;
                        if (mixedArray.getArray(0).containsKey("blink_lapse"))
                            blink_lapse=mixedArray.getArray(0).getFloat("blink_lapse");
                        // Every 350 ms the colour toggles and the count rises until it reaches
                        // blink_max. With the default of 30, a call blinks for at least 30*350 =
                        // 10.5 seconds.
                        if (blink_count<blink_max){

                            blink_lapse+=lapse;
                            if (blink_lapse>350) {
                                // A colour that is neither array becomes number_text_color on the
                                // first toggle.
                                if (num_text.color==number_text_color)
                                    num_text.color=number_blink_color;
                                else
                                    num_text.color=number_text_color;
                                // The first toggle records the call as active, using queue_actual
                                // when present and otherwise the shown number.
                                if (blink_count==0) {
                                    active_queue_num = mixedArray.getArray(0).getString("queue_num");
                                    if (mixedArray.getArray(0).containsKey("queue_actual"))
                                        active_real_queue_num=mixedArray.getArray(0).getString("queue_actual");
                                    else
                                        active_real_queue_num=active_queue_num;
                                }
                                blink_count++;
                                // Only slot 0 feeds the class-wide total_blink used for enlarging
                                // slot 0.
                                if (ui_nr == 0)
                                    total_blink = blink_count;
                                mixedArray.getArray(0).put("total_blink", blink_count);
                                blink_lapse = 0;
                            }
                            mixedArray.getArray(0).put("blink_lapse", blink_lapse);
                        }
                        else
                            num_text.color=number_text_color;
                    }
                    else
                        mRenderer.tm.putText("qunit_number_" + String.valueOf(ui_nr+1), "");
                }
                // Square timer badge in the lower-left of the box, holding the call's waiting time
                // or the QoS countdown.
                TextureObject backgnd_texture = mRenderer.sceneSprite.texture_list.get("lapse_backgnd_"+String.valueOf(ui_nr+1));
                if (backgnd_texture != null) {
                    backgnd_texture.visible = show_it;
                    if (show_it) {
                        backgnd_texture.visible =display_time_lapse;
                    }
                    if (ui_nr >= 4) {
                        backgnd_texture.max_move_lapse = 0;
                    }
                    if (mRenderer.printer_display_mode)
                        if (ui_nr >= 0)
                            backgnd_texture.max_move_lapse = 0;
                    float bg_x = px_x+0.01f*px_w;
                    // The side is 40% of the box height in pixels. For example, px_h 0.2 on
                    // 1920x1080 gives 86.4 px, which is 0.045 of the width and 0.08 of the height.
                    float backgnd_px = px_h*0.8f/2.0f*mRenderer.mScreenHeight;
                    float backgnd_w = backgnd_px/mRenderer.mScreenWidth;
                    float backgnd_h = backgnd_px/mRenderer.mScreenHeight;
                    float diff_h=0.5f*px_h;
                    // The badge is centred vertically in the lower half of the box.
                    float bg_y=px_y+diff_h+(diff_h-backgnd_h)/2.0f;
                    if (top_down) {
                        bg_x = px_x + 0.0275f * px_w;
                        bg_y = (sub_h - 0.98f*backgnd_h)/2.0f + sub_y - 0.0058f*backgnd_h;
                    }
                    // In QoS mode the badge shrinks to 60% and sits in the bottom-right corner,
                    // inset 10% of its size. It is hidden while the prompt is up.
                    if (mRenderer.qosPluggin.qos_mode){
                        backgnd_w*=0.6f;
                        backgnd_h*=0.6f;
                        bg_y = px_y + px_h - 1.1f*backgnd_h;
                        bg_x = px_x + px_w - 1.1f*backgnd_w;
                        if (mRenderer.qTicketPlugin.prompt_visible)
                            backgnd_texture.visible=false;
                    }

                    TextObject lapse_txt = mRenderer.tm.getObject("lapse_time_" + String.valueOf(ui_nr+1));
                    if (lapse_txt!=null){
                        lapse_txt.visible = backgnd_texture.visible;
                        lapse_txt.color = qtime_lapse_text_color;
                        if (ui_nr >= 4) {
                            lapse_txt.max_move_lapse = 0;
                        }
                        // Text width grows with length: 0.6, 0.65, 0.7 or 0.75 of the badge for 1
                        // to 4 characters, and 0.8 beyond that.
                        lapse_txt.w=0.6f*backgnd_w;
                        if (lapse_txt.text.length() == 1)
                            lapse_txt.w = 0.6f * backgnd_w;
                        else
                            if (lapse_txt.text.length() == 2)
                                lapse_txt.w = 0.65f * backgnd_w;
                            else
                                if (lapse_txt.text.length() == 3)
                                    lapse_txt.w = 0.7f * backgnd_w;
                                else
                                    if (lapse_txt.text.length() == 4)
                                        lapse_txt.w = 0.75f * backgnd_w;
                                    else
                                        lapse_txt.w = 0.8f*backgnd_w;
                        lapse_txt.x=(backgnd_w-lapse_txt.w)/2.0f+bg_x;
                        if (lapse_txt.text.length()<0)
                            lapse_txt.h=0.8f*backgnd_h;
                        else
                            lapse_txt.h=0.65f*backgnd_h;
                        // Centres the text in the badge with an upward nudge that scales with the
                        // badge height.
                        lapse_txt.y=(backgnd_h-lapse_txt.h)/2.0f+bg_y-2.5f*backgnd_h*(2.1000001f/(float)mRenderer.mScreenHeight);
                        if (display_time_lapse) {
                            if (ui_nr < queue_list.size()) {
                                long start_time = queue_list.get(ui_nr).getLong("time_start");
                                // Seconds elapsed since time_start
                                int ellapsed = (int) (System.currentTimeMillis() - start_time) / 1000;
                                int nTimerHour = (ellapsed / 3600);
                                int nTimerMin = ((ellapsed / 60) - nTimerHour * 60);
                                int nTimerSec = (ellapsed - nTimerMin * 60 - nTimerHour * 3600);
                                String timer_txt = "";
                                // Hours and minutes from one hour up, minutes and seconds from one
                                // minute up, otherwise plain seconds. For example, 3725 s gives
                                // "01:02", 125 s gives "02:05" and 42 s gives "42".
                                if (nTimerHour > 0)
                                    timer_txt = String.format("%02d:%02d", nTimerHour, nTimerMin);
                                else
                                    if (nTimerMin > 0)
                                        timer_txt = String.format("%02d:%02d", nTimerMin, nTimerSec);
                                    else
                                        timer_txt = String.format("%d", nTimerSec);
                                mRenderer.tm.putText("lapse_time_" + String.valueOf(ui_nr+1), timer_txt);
                            }
                            else
                                mRenderer.tm.putText("lapse_time_" + String.valueOf(ui_nr+1), "");
                            // While the QoS countdown is positive, it replaces the waiting time on
                            // every slot, in the same format.
                            if (mRenderer.qosPluggin.qos_mode) {
                                if (this.rate_lapsed>0) {
                                    int rate_lapsed=(int)this.rate_lapsed/1000;
                                    int nTimerHour = (rate_lapsed / 3600);
                                    int nTimerMin = ((rate_lapsed / 60) - nTimerHour * 60);
                                    int nTimerSec = (rate_lapsed - nTimerMin * 60 - nTimerHour * 3600);
                                    String timer_txt = "";
                                    if (nTimerHour>0)
                                        timer_txt = String.format("%02d:%02d", nTimerHour, nTimerMin);
                                    else
                                        if (nTimerMin > 0)
                                            timer_txt = String.format("%02d:%02d", nTimerMin, nTimerSec);
                                        else
                                            timer_txt = String.format("%d", nTimerSec);

                                    mRenderer.tm.putText("lapse_time_" + String.valueOf(ui_nr+1), timer_txt);
                                }
                                else
                                    if (ui_nr>=queue_list.size())
                                        mRenderer.tm.putText("lapse_time_" + String.valueOf(ui_nr+1), "");

                            }
                        }
                    }
                    backgnd_texture.color = qtime_lapse_backgnd_color;
                    backgnd_texture.color2 = mRenderer.top_backgnd_color;
                    backgnd_texture.convertTextToTriangleInfo(bg_x*mRenderer.mScreenWidth, bg_y*mRenderer.mScreenHeight, backgnd_w*mRenderer.mScreenWidth, backgnd_h*mRenderer.mScreenHeight, backgnd_texture.s_x, backgnd_texture.s_y, backgnd_texture.s_w, backgnd_texture.s_h, backgnd_texture.color);
                }
                // In QoS mode the bar moves to the lower band and shrinks to 42.5% of its height,
                // and it is hidden while the prompt is up.
                texture_sub.color=mRenderer.theme_color_subqunit;
                if (mRenderer.qosPluggin.qos_mode) {
                    sub_y =sub_y+sub_h * 1.0f - 2.1000001f / (float) mRenderer.mScreenHeight;
                    sub_h = sub_h*0.85f/2.0f;
                    if (mRenderer.qTicketPlugin.prompt_visible)
                        texture_sub.visible=false;
                }
                // The bar is drawn at bar_x and bar_w, which the section branches may have widened
                // around the counter text.
                texture_sub.convertTextToTriangleInfo(bar_x*mRenderer.mScreenWidth, sub_y*mRenderer.mScreenHeight, bar_w*mRenderer.mScreenWidth, sub_h*mRenderer.mScreenHeight, texture_sub.s_x, texture_sub.s_y, texture_sub.s_w, texture_sub.s_h, texture_sub.color);
            }

            // The box itself is drawn last, in the theme colours.
            texture.color2 = mRenderer.top_backgnd_color;
            texture.color=mRenderer.theme_color_qunit;
            texture.convertTextToTriangleInfo(px_x*mRenderer.mScreenWidth, px_y*mRenderer.mScreenHeight, px_w*mRenderer.mScreenWidth, px_h*mRenderer.mScreenHeight, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
        }
    }

    /**
     * Returns {x, y, w, h} as screen fractions for slot i. y is measured from the bottom, as 1
     * minus the layout's top-down position. By default slots stack in the left column. Slot 0 may
     * be enlarged into the content area; horizontal, float and alignment flags rearrange the rest;
     * and the three- and four-column grids replace everything when content is disabled.
     */
    public float[] get_queue_box_position(int i){
        float margin;
        // Horizontal layouts use a 0.0035 margin, and vertical ones a hundred times smaller.
        if (mRenderer.horizontal_align)
            margin=0.0035f;
        else
            margin=0.000035f;
        // By default, slot rows are left_h/total_queue_unit apart and fill 96.5% of that. For
        // example, left_h 0.8 with 4 slots gives rows 0.2 apart and 0.193 tall.
        float unit_h=(mRenderer.layoutPlugin.left_h/(float)total_queue_unit)*0.965f;
        float unit_x=mRenderer.layoutPlugin.left_x+margin;
        float unit_w=mRenderer.layoutPlugin.left_w-margin*2.0f;
        float delta_h=mRenderer.layoutPlugin.left_h/(float)total_queue_unit;
        boolean disable_content=mRenderer.disable_content;
        // With live input, the layout is treated as if content were enabled.
        if (disable_content && mRenderer.live_input)
            disable_content=false;
        // With content disabled, slot 0 sits elsewhere, so the remaining slots share the column:
        // 0.8/3 = 0.267 per row instead of 0.2.
        if (disable_content && total_queue_unit>1)
            delta_h=mRenderer.layoutPlugin.left_h/((float)total_queue_unit-1.0f);
        float unit_y=1.0f-(mRenderer.layoutPlugin.content_y+(i+1)*delta_h);
        // Slot 0 moves into a content area bigger than 0.3 by 0.3 in these cases: while a new call
        // blinks under 24 times with enlarge_calling_queue set, with content disabled or
        // horizontal alignment and no float, or when there is a single slot.
        if (mRenderer.layoutPlugin.content_h>0.3f && mRenderer.layoutPlugin.content_w>0.3f){
            if (i==0 && ((total_blink<24 && mRenderer.enlarge_calling_queue) || (disable_content && !mRenderer.float_enabled) || (mRenderer.horizontal_align && !mRenderer.float_enabled) || total_queue_unit==1)){
                unit_w=mRenderer.layoutPlugin.content_w*0.9f;
                unit_h=mRenderer.layoutPlugin.content_h*0.9f;
                if (total_queue_unit==1) unit_h=mRenderer.layoutPlugin.content_h*1.0f;
                unit_y=1.0f-(mRenderer.layoutPlugin.content_y+mRenderer.layoutPlugin.content_h)+mRenderer.layoutPlugin.content_h/2.0f-unit_h/2.0f;
                unit_x=mRenderer.layoutPlugin.content_x+mRenderer.layoutPlugin.content_w/2.0f-unit_w/2.0f;
                // A floating enlarged slot uses a fixed width, shifted right when right_align is
                // set.
                if (mRenderer.float_enabled) {
                    unit_w = 0.7043478f;
                    if (mRenderer.right_align)
                        unit_x = 0.03913045f + (0.21739131f - margin);
                    else
                        unit_x = margin + 0.03913045f;
                }
                // With horizontal alignment, the enlarged slot fills almost the whole content
                // area. When floating, it instead fits the band between the top and bottom areas
                // and the free width beside the left column, or a fixed 0.6 with some clock and
                // count-down settings.
                if (mRenderer.horizontal_align) {
                    unit_h = mRenderer.layoutPlugin.content_h * 0.965f;
                    if (mRenderer.float_enabled) {
                        unit_h=(0.8f-mRenderer.layoutPlugin.top_h-mRenderer.layoutPlugin.bottom_h)*0.9f;
                    }
                    if (total_queue_unit==1) unit_h=mRenderer.layoutPlugin.content_h*1.0f;
                    unit_y = 1.0f - (mRenderer.layoutPlugin.content_y + mRenderer.layoutPlugin.content_h) + mRenderer.layoutPlugin.content_h / 2.0f - unit_h / 2.0f;
                    if (mRenderer.float_enabled) {
                        unit_y=0.20f+(0.80f-unit_h)/2.0f;
                        if (mRenderer.top_align)
                            unit_y=(mRenderer.layoutPlugin.content_h-mRenderer.layoutPlugin.content_h/5.00f-unit_h)/2.0f+mRenderer.layoutPlugin.bottom_h/2.0f;
                    }
                    unit_w = mRenderer.layoutPlugin.content_w * 0.99f;
                    if (mRenderer.float_enabled) {
                        unit_w = (1.0f - mRenderer.layoutPlugin.left_w)*0.90f;
                        if (!mRenderer.count_down_enable && mRenderer.top_align)
                            unit_w = (0.600f);
                        if (mRenderer.small_analog_clock && !mRenderer.top_align)
                            unit_w = (0.600f);
                    }
                    // A content area starting at 0.005 is treated as the left half, so the slot
                    // centres on the right half.
                    if (mRenderer.layoutPlugin.content_x == 0.005f)
                        unit_x=mRenderer.layoutPlugin.content_w/2.0f+0.5f-unit_w/2.0f;
                    else
                        unit_x=mRenderer.layoutPlugin.content_w/2.0f-unit_w/2.0f;
                    if (mRenderer.float_enabled) {
                        unit_x = mRenderer.layoutPlugin.left_x+mRenderer.layoutPlugin.left_w+(1.0f-mRenderer.layoutPlugin.left_w-unit_w)/2.0f;
                        if (mRenderer.right_align)
                            unit_x=(1.0f-mRenderer.layoutPlugin.left_w-unit_w)/2.0f;
                        if (!mRenderer.count_down_enable && mRenderer.top_align) {
                            unit_x = mRenderer.layoutPlugin.left_x+(1.0f - unit_w) / 2.0f;
                            if (mRenderer.right_align)
                                unit_x=(1.0f - unit_w) / 2.0f;
                        }
                        if (mRenderer.small_analog_clock && !mRenderer.top_align) {
                            unit_x = mRenderer.layoutPlugin.left_x+(1.0f - unit_w) / 2.0f;
                            if (mRenderer.right_align)
                                unit_x=(1.0f - unit_w) / 2.0f;
                        }
                    }
                }
                // A single slot always ends up filling the content height at 99% of its width,
                // whatever the flags above chose.
                if (total_queue_unit==1){
                    unit_h=mRenderer.layoutPlugin.content_h*1.0f;
                    unit_y=1.0f-(mRenderer.layoutPlugin.content_y+mRenderer.layoutPlugin.content_h)+mRenderer.layoutPlugin.content_h/2.0f-unit_h/2.0f;
                    unit_w = mRenderer.layoutPlugin.content_w * 0.99f;
                    unit_x = mRenderer.layoutPlugin.content_x + mRenderer.layoutPlugin.content_w / 2.0f - unit_w / 2.0f;
                }
            }
            else {
                // With content disabled, slot i takes row i-1, since slot 0 is enlarged. For
                // example, left_y 0.1 and a row height of 0.267 put slot 1 at y = 1-(0.1+0.267) =
                // 0.633.
                if (disable_content)
                    unit_y = 1.0f - (mRenderer.layoutPlugin.left_y + (i) * delta_h);
                unit_w = mRenderer.layoutPlugin.left_w - margin * 2.0f;
                // Floating slots sit outside the content area and share the height between the top
                // and bottom areas.
                if (mRenderer.float_enabled) {
                    unit_w = (1.0f - mRenderer.layoutPlugin.content_w)*0.950f-margin;
                    if (mRenderer.horizontal_align)
                        unit_w = (1.0f - mRenderer.layoutPlugin.content_w)*0.800f-margin;
                    delta_h=(1.0f-mRenderer.layoutPlugin.top_h-mRenderer.layoutPlugin.bottom_h)/((float)total_queue_unit);
                    unit_y=1.0f-(mRenderer.layoutPlugin.top_h+(i+1)*delta_h);
                }

                // Horizontal alignment lays slots 1 onward out in a row along the left area's
                // band, slot_w apart.
                if (mRenderer.horizontal_align) {
                    unit_y=1.0f-(mRenderer.layoutPlugin.left_y+mRenderer.layoutPlugin.left_h);
                    // For example, left_w 0.9 with 4 slots gives slot_w 0.3. Without float, slot 2
                    // starts at 0.00525+0.3 = 0.30525.
                    float slot_w = mRenderer.layoutPlugin.left_w / ((float) total_queue_unit - 1.0f);
                    if (mRenderer.float_enabled) {
                        // A floating row divides either the whole width or the width beside the
                        // left area by the slot count, depending on the content, clock, count-down
                        // and alignment flags, and uses a fixed height of 0.19166666.
                        float diff_w=(1.0f-(mRenderer.layoutPlugin.left_w))/total_queue_unit;
                        if ((!mRenderer.display_content && mRenderer.horizontal_align)) {
                            diff_w=1.0f/total_queue_unit;
                            if (!mRenderer.top_align && mRenderer.count_down_enable && !mRenderer.enlarge_count_down)
                                diff_w=(1.0f-(mRenderer.layoutPlugin.left_w))/total_queue_unit;
                        }
                        if (!mRenderer.count_down_enable && !mRenderer.top_align)
                            diff_w=1.0f/total_queue_unit;
                        if (mRenderer.small_analog_clock && mRenderer.top_align)
                            diff_w=1.0f/total_queue_unit;
                        if (mRenderer.display_content && mRenderer.top_align)
                            diff_w=(1.0f-(mRenderer.layoutPlugin.left_w))/total_queue_unit;
                        slot_w = diff_w;
                        unit_w = slot_w-(margin*4.0f);
                        unit_x = mRenderer.layoutPlugin.left_x+(margin*1.5f)+(i-1)*slot_w;
                        unit_y = mRenderer.layoutPlugin.bottom_h+margin;
                        if (mRenderer.float_enabled) {
                            float step_x = i * slot_w;
                            unit_x = mRenderer.layoutPlugin.left_x+mRenderer.layoutPlugin.left_w+margin+step_x;
                            if (!mRenderer.count_down_enable && !mRenderer.top_align)
                                unit_x = margin+step_x;
                            if (mRenderer.small_analog_clock && mRenderer.top_align)
                                unit_x = margin+step_x;
                            if (!mRenderer.display_content && mRenderer.horizontal_align) {
                                unit_x = margin+step_x;
                                if (!mRenderer.top_align && !mRenderer.small_analog_clock && mRenderer.count_down_enable) {
                                    if (!mRenderer.enlarge_count_down)
                                        unit_x = mRenderer.layoutPlugin.left_x + mRenderer.layoutPlugin.left_w + margin + step_x;
                                }
                            }
                            // With scroll_type 1 before the bottom scroll starts, the row drops to
                            // the bottom edge.
                            if (mRenderer.scroll_type==1 && !mRenderer.bscroll_started)
                                unit_y = margin;
                            // With top_align the row hangs below the top area, or below the top
                            // edge when content is shown.
                            if (mRenderer.top_align) {
                                unit_y = 1.0f-(mRenderer.layoutPlugin.top_y + mRenderer.layoutPlugin.top_h + 0.19166666f + margin);
                                if (mRenderer.display_content){
                                    unit_y=1.0f-(mRenderer.layoutPlugin.top_y+0.19166666f+margin);
                                    if (!mRenderer.right_align)
                                        unit_x = margin+step_x;
                                }

                            }
                        }
                        unit_h = 0.19166666f;
                    }
                    else {
                        unit_w = slot_w - (margin * 3.0f);
                        unit_h = mRenderer.layoutPlugin.left_h*0.965f;
                        unit_x = mRenderer.layoutPlugin.left_x + (margin * 1.5f) + (i-1) * slot_w;
                    }
                    // Right alignment mirrors the row, counting slots leftward from the right end
                    // of the left area or of the screen.
                    if (mRenderer.right_align){
                        unit_x = mRenderer.layoutPlugin.left_x + mRenderer.layoutPlugin.left_w- ((margin * 1.5f) + (i) * slot_w);
                        if (mRenderer.float_enabled) {
                            float span = (i+1)*slot_w;
                            unit_x = mRenderer.layoutPlugin.left_x-span+margin;
                            if (!mRenderer.count_down_enable && !mRenderer.top_align)
                                unit_x = 1.0f-span+margin;
                            if (mRenderer.small_analog_clock && mRenderer.top_align)
                                unit_x = 1.0f-span+margin;
                            if (!mRenderer.display_content) {
                                unit_x = 1.0f-span+margin;
                                if (!mRenderer.top_align && !mRenderer.small_analog_clock && mRenderer.count_down_enable && !mRenderer.enlarge_count_down)
                                    unit_x = mRenderer.layoutPlugin.left_x - span + margin;
                            }
                            if (mRenderer.display_content && mRenderer.top_align)
                                unit_x = 1.0f-(mRenderer.layoutPlugin.left_w+span)+margin;
                        }
                    }
                }
                else {
                    // In a vertical column each slot is 98.5% of its row, centred in the left
                    // column. When floating, it is centred in the space beside the content area,
                    // on the right or on the left with right_align, using half the margin.
                    unit_h = delta_h * 0.985f;
                    unit_x = mRenderer.layoutPlugin.left_x + margin +mRenderer.layoutPlugin.left_w/2.0f- unit_w / 2.0f;
                    if (mRenderer.float_enabled) {
                        float diff=mRenderer.layoutPlugin.content_w+(1.0f-mRenderer.layoutPlugin.content_w-unit_w)/2.0f;
                        margin/=2.0f;
                        unit_x = diff+margin;
                        if (mRenderer.right_align) {
                            diff = (1.0f - mRenderer.layoutPlugin.content_w - unit_w) / 2.0f;
                            unit_x = diff+margin;
                        }
                    }
                }
            }
        }

        // Fixed 3 columns by 4 rows for 12 slots, each 0.25 wide. Slot i goes to column i/4 and
        // row i%4+1. Indices above 11 keep the values computed earlier.
        if (mRenderer.disable_content && enable_three_column) {
            // Row height is a quarter of layoutPlugin(7); rows are placed below the offset given
            // by layoutPlugin(11).
            float preset_h = mRenderer.layoutPlugin(7) / 4.0f;
            switch (i){
                case 0:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.041666668f;
                    unit_w=0.25f;
                    break;
                case 1:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(2*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.041666668f;
                    unit_w=0.25f;
                    break;
                case 2:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(3*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.041666668f;
                    unit_w=0.25f;
                    break;
                case 3:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(4*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.041666668f;
                    unit_w=0.25f;
                    break;
                case 4:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.375f;
                    unit_w=0.25f;
                    break;
                case 5:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(2*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.375f;
                    unit_w=0.25f;
                    break;
                case 6:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(3*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.375f;
                    unit_w=0.25f;
                    break;
                case 7:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(4*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.375f;
                    unit_w=0.25f;
                    break;
                case 8:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.7083334f;
                    unit_w=0.25f;
                    break;
                case 9:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(2*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.7083334f;
                    unit_w=0.25f;
                    break;
                case 10:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(3*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.7083334f;
                    unit_w=0.25f;
                    break;
                case 11:
                    unit_h=preset_h*0.985f;
                    unit_y=1.0f-(4*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.7083334f;
                    unit_w=0.25f;
                    break;
            }

        }
        // The four-column grid runs after the three-column block, so it replaces that result.
        // Styles 1 and 2 return early with the spanning layouts.
        if (mRenderer.disable_content && enable_three_column && enable_four_column) {
            float preset_h = (mRenderer.layoutPlugin(7)+mRenderer.layoutPlugin(3)) / 4.0f;
            if (display_style==1 || display_style==2)
                return get_position_by_style(i, display_style);
            // 4 columns by 4 rows for 16 slots. Columns start at 0.0015625 plus 0.25 per column,
            // are 0.24375 wide (0.25 less a 0.00625 gap), and fill 96.5% of their row height.
            switch (i){
                case 0:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.0015625f;
                    unit_w=0.24375f;
                    break;
                case 1:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(2*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.0015625f;
                    unit_w=0.24375f;
                    break;
                case 2:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(3*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.0015625f;
                    unit_w=0.24375f;
                    break;
                case 3:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(4*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.0015625f;
                    unit_w=0.24375f;
                    break;
                case 4:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.2515625f;
                    unit_w=0.24375f;
                    break;
                case 5:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(2*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.2515625f;
                    unit_w=0.24375f;
                    break;
                case 6:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(3*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.2515625f;
                    unit_w=0.24375f;
                    break;
                case 7:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(4*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.2515625f;
                    unit_w=0.24375f;
                    break;
                case 8:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.5015625f;
                    unit_w=0.24375f;
                    break;
                case 9:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(2*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.5015625f;
                    unit_w=0.24375f;
                    break;
                case 10:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(3*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.5015625f;
                    unit_w=0.24375f;
                    break;
                case 11:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(4*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.5015625f;
                    unit_w=0.24375f;
                    break;
                case 12:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.7515625f;
                    unit_w=0.24375f;
                    break;
                case 13:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(2*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.7515625f;
                    unit_w=0.24375f;
                    break;
                case 14:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(3*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.7515625f;
                    unit_w=0.24375f;
                    break;
                case 15:
                    unit_h=preset_h*0.965f;
                    unit_y=1.0f-(4*preset_h+mRenderer.layoutPlugin(11));
                    unit_x=0.7515625f;
                    unit_w=0.24375f;
                    break;
            }

        }

        // The value is a new array each call, so callers may keep or change it.
        float[] position={unit_x,unit_y,unit_w,unit_h};
        return position;
    }


    // Four-column grid where the first unit spans several cells (style 1: two, otherwise three)
    float[] get_position_by_style(int ui_nr,int style){
        // Defaults for slots the chosen style does not place: 0.24375 wide and 0.1 tall at y -0.3.
        // The default case narrows them to 0.2 at x 0.
        float sub_x = 0.0f;
        float sub_y = -0.3f;
        float sub_w = 0.24375f;
        float sub_h = 0.1f;

        // Style 1 (any value other than 2): slot 0 spans 2 columns by 2 rows. Slots 1 and 2 fill
        // rows 3 and 4 under it, slots 3 and 4 fill the same rows in column 1, and slots 5 to 12
        // fill columns 2 and 3 top to bottom, placing 13 slots.
        if (style!=2) {
            float preset_h = (mRenderer.layoutPlugin(7)+mRenderer.layoutPlugin(3)) / 4.0f;
            switch (ui_nr){
                case 0:
                    // Two rows plus 96.5% of a row, and two column widths less the gap: 0.49375 =
                    // 2*0.25-0.00625.
                    sub_h = preset_h + 0.965f * preset_h;
                    sub_w = 0.49375f;
                    sub_y = 1.0f - (2 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.0015625f;
                    break;
                case 1:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (3 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.0015625f;
                    break;
                case 2:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (4 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.0015625f;
                    break;
                case 3:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (3 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.2515625f;
                    break;
                case 4:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (4 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.2515625f;
                    break;
                case 5:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.5015625f;
                    break;
                case 6:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (2 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.5015625f;
                    break;
                case 7:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (3 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.5015625f;
                    break;
                case 8:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (4 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.5015625f;
                    break;
                case 9:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.7515625f;
                    break;
                case 10:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (2 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.7515625f;
                    break;
                case 11:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (3 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.7515625f;
                    break;
                case 12:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (4 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.7515625f;
                    break;
                default:
                    sub_x = 0.0f;
                    sub_w = 0.2f;
                    break;
            }
        }
        else {
            // Style 2: slot 0 spans 3 columns by 3 rows. Slots 1 to 3 fill the bottom row under
            // it, and slots 4 to 7 fill the right column, placing 8 slots.
            float preset_h = (mRenderer.layoutPlugin(7)+mRenderer.layoutPlugin(3)) / 4.0f;
            switch (ui_nr){
                case 0:
                    // Three rows less 3.5% of one, by 0.74375 = 3*0.25-0.00625.
                    sub_h = 2.0f * preset_h + 0.965f * preset_h;
                    sub_w = 0.74375f;
                    sub_y = 1.0f - (3 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.0015625f;
                    break;
                case 1:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (4 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.0015625f;
                    break;
                case 2:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (4 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.2515625f;
                    break;
                case 3:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (4 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.5015625f;
                    break;
                case 4:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.7515625f;
                    break;
                case 5:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (2 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.7515625f;
                    break;
                case 6:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (3 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.7515625f;
                    break;
                case 7:
                    sub_h = 0.965f * preset_h;
                    sub_y = 1.0f - (4 * preset_h + mRenderer.layoutPlugin(11));
                    sub_x = 0.7515625f;
                    break;
                default:
                    sub_x = 0.0f;
                    sub_w = 0.2f;
                    break;
            }
        }
        float res[]={sub_x,sub_y,sub_w,sub_h};

        return res;
    }
    /**
     * Positions and draws every slot of the current layout, with visibility taken from
     * queue_display_mode. It hides slots the previous call drew beyond the new count, for example
     * 4 to 15 after a drop from 16 slots to 4.
     */
    void update_queue_unit(long lapse,long duration) {
        int max_queue=total_queue_unit;
        if (mRenderer.disable_content && enable_three_column)
            max_queue=total_queue_unit+extra_queue_unit;
        if (mRenderer.disable_content && enable_three_column && enable_four_column)
            max_queue=total_queue_unit+extra_queue_unit+extra_queue_four;

        for (int i=0;i<max_queue;i++){
            float[] pos= get_queue_box_position(i);
            DrawQueueUnit(mRenderer.queue_display_mode, duration, i, pos[0], pos[1], pos[2], pos[3]);
        }
        if (max_queue<last_total_queue_unit){
            for (int i=max_queue;i<last_total_queue_unit;i++){
                DrawQueueUnit(false, duration, i, 0, 0,0,0);
            }
        }
        if (last_total_queue_unit!=max_queue)
            last_total_queue_unit=max_queue;
    }
   /**
    * Builds the section.png atlas and registers it as a texture named aseed_section. The top row
    * holds one 100-pixel cell per section, with its name bent around a circle. Rows below hold two
    * 75-pixel crops per doctor image, seven doctors per row. Each cell's pixel rectangle is
    * written into its JSON entry so that DrawQueueUnit can map it to texture fractions. The
    * renderer's section_w and section_h receive the atlas size.
    */
   public void gen_section_image(boolean update){
        // Once an aseed_section texture is in bitmap_list, the atlas is not rebuilt, so sections
        // added later have no x, y, w or h until that entry is gone.
        for (int i=0;i<mRenderer.bitmap_list.size();i++) {
            if (mRenderer.bitmap_list.get(i).ServiceID.equals("aseed_section"))
                return;
        }
        // Work canvas of 1080x720. Section cells sit on the top row at x = i*100, y = 2, so ten
        // sections fill the first 1000 pixels.
        int bmp_width=1080;
        int bmp_height=720;
        int box_width=100;
        int box_height=100;
        Bitmap canvasBitmap= Bitmap.createBitmap(bmp_width,bmp_height,Bitmap.Config.ARGB_8888);
        Paint dPaint = new Paint();
        dPaint.setAntiAlias(true);
        dPaint.setColor(Color.rgb(255, 255, 255));
        Canvas canvas = new Canvas(canvasBitmap);
        for (int i=0;i<sectionArray.length();i++){
            try {
                JSONObject jsonObject = sectionArray.getJSONObject(i);
                String name = jsonObject.optString("section").toUpperCase();
                String text = name;
                Bitmap objBitmap = Bitmap.createBitmap(box_width, box_height, Bitmap.Config.ARGB_8888);
                Canvas a_canvas = new Canvas(objBitmap);
                Path path = new Path();
                Paint bPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                bPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                bPaint.setColor(Color.WHITE);
                bPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
                bPaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
                Rect rect = new Rect();
                // Largest text size from 28 down to 6 whose width stays under the limit
                for (float text_len = 28;text_len>=6;text_len-=0.5f) {
                    bPaint.setTextSize(text_len);
                    bPaint.getTextBounds(text, 0, text.length(), rect);
                    // π/2 times the cell width is about 157 px. The loop keeps the first size from
                    // 28 down whose text is narrower; if none is, it ends at size 6.
                    if (rect.width()<box_width*Math.PI/2.0)
                        break;
                }
                float textSize=30;
                // The circle is centred in the cell at (50, 50) with radius 30.
                path.addCircle(textSize+(box_width/2.0f-textSize), textSize+(box_height/2.0f-textSize), textSize, Path.Direction.CW);
                a_canvas.save();
                // The cell is rotated 180 degrees about its centre while the text is drawn, then
                // restored.
                a_canvas.rotate(180, Math.round(box_width) / 2f, Math.round(box_height) / 2f);
                a_canvas.drawTextOnPath(text, path, 0, 0, bPaint);
                a_canvas.restore();
                int s_x=i*box_width;
                canvas.drawBitmap(objBitmap,s_x,2f, dPaint);
                objBitmap.recycle();
                // The cell rectangle in atlas pixels, which DrawQueueUnit divides by section_w and
                // section_h.
                jsonObject.put("x",s_x);
                jsonObject.put("y",2);
                jsonObject.put("w",box_width);
                jsonObject.put("h",box_height);
            }
            catch (JSONException e){

            }
        }
        int which=0;
        float scaleW = 75;
        float scaleH = 75;
        // Doctor cells start at y 106, just below the section row.
        int x=0,y=106;
        if (sp_array!=null)
            for (int i=0;i<sp_array.length();i++){
                try {
                    JSONObject jsonObject = sp_array.getJSONObject(i);
                    File myFile = new File(jsonObject.optString("file"));
                    if (myFile.exists()) {
                        Bitmap rawBitmap = BitmapFactory.decodeFile(myFile.getAbsolutePath());
                        // Two 200x200 regions, at (0,0) and (0,200), are cut from each image and
                        // scaled to 75x75. They are placed side by side, a pair every 150 px.
                        Bitmap bm = mRenderer.getBitmapAt(rawBitmap,0,0,200,200);
                        bm = GLSignageEx.scaleBitmap(bm, (int) scaleW, (int) scaleH);
                        x = (int) (which * scaleW * 2);
                        canvas.drawBitmap(bm, x, y, dPaint);
                        bm.recycle();
                        Log.d("actif","gen_image: docid1:"+jsonObject.optString("docid1")+" docid2:"+jsonObject.optString("docid2"));
                        jsonObject.put("docid1_x",x);
                        jsonObject.put("docid1_y",y);
                        jsonObject.put("docid1_w",(int)scaleW);
                        jsonObject.put("docid1_h",(int)scaleH);
                        bm = mRenderer.getBitmapAt(rawBitmap,0,200,200,200);
                        bm = GLSignageEx.scaleBitmap(bm, (int) scaleW, (int) scaleH);
                        x += scaleW;
                        canvas.drawBitmap(bm, x, y, dPaint);
                        bm.recycle();
                        jsonObject.put("docid2_x",x);
                        jsonObject.put("docid2_y",y);
                        jsonObject.put("docid2_w",(int)scaleW);
                        jsonObject.put("docid2_h",(int)scaleH);
                        which++;
                        // Row breaks follow the entry index, not the number of images found: after
                        // entries 7, 14 and so on, the next pair goes 76 px lower at x 0.
                        if ((i+1)%7==0){
                            y+=scaleH+1;
                            which=0;
                        }
                    }
                }
                catch (JSONException e){

                }
            }
        // Final height is the last row's top plus 75+25+1. For example, with no doctor images it
        // is 106+101 = 207, and with 8 entries it is 182+101 = 283.
        y+=scaleH+25+1;
        mRenderer.section_h=y;
        mRenderer.section_w=bmp_width;
        // The work canvas is copied into a bitmap of the final height and saved as section.png in
        // the external path.
        Bitmap sectionBitmap= Bitmap.createBitmap(bmp_width,y,Bitmap.Config.ARGB_8888);
        dPaint = new Paint();
        dPaint.setAntiAlias(true);
        dPaint.setColor(Color.rgb(255, 255, 255));
        canvas = new Canvas(sectionBitmap);
        canvas.drawBitmap(canvasBitmap, 0, 0, dPaint);
        canvasBitmap.recycle();
        Log.d("section", "h:" + y);
        File pFile = BravivexApplication.get_external_path();
        File mFile = new File(pFile, "section.png");
        try {
            FileOutputStream outPut = new FileOutputStream(mFile);
            sectionBitmap.compress(Bitmap.CompressFormat.PNG, 100, outPut);
            outPut.flush();
            outPut.close();
            sectionBitmap.recycle();
        } catch (IOException e) {

        }
        // Registers the atlas as an invisible texture named aseed_section. This also marks the
        // atlas as built for the check at the top.
        BitmapTexture texture = new BitmapTexture(null,"");
        texture.mode=5;
        texture.z_order=0;
        texture.visible=false;
        texture.texture_index=0;
        texture.resource_file=false;
        texture.filename="section.png";
        texture.ServiceID="aseed_section";
        texture.touch_filtered = false;
        mRenderer.bitmap_list.add(texture);

    }
    /**
     * When queue display is off, removes the per-slot section textures and the atlas texture, so a
     * later gen_section_image rebuilds it. The first total_queue_unit slots are covered, and also
     * slots 4 to the list end that were created lazily.
     */
    public void clear_texture(){
        mRenderer._mutex.lock();
        if (!mRenderer.queue_display_mode) {
            for (int i = 0; i < total_queue_unit; i++)
                if (mRenderer.sceneSprite.texture_list.get("qunit_section_" + String.valueOf(i + 1)) != null) {
                    mRenderer.sceneSprite.texture_list.remove("qunit_section_" + String.valueOf(i + 1));
                    mRenderer.file_list.remove("qunit_section_" + String.valueOf(i + 1));
                }
            if (queue_list != null)
                for (int i = 4; i < queue_list.size(); i++)
                    if (mRenderer.sceneSprite.texture_list.get("qunit_section_" + String.valueOf(i + 1)) != null) {
                        mRenderer.sceneSprite.texture_list.remove("qunit_section_" + String.valueOf(i + 1));
                        mRenderer.file_list.remove("qunit_section_" + String.valueOf(i + 1));
                    }
            TextureObject textureObject = mRenderer.sceneSprite.texture_list.get("aseed_section");
            if (textureObject != null) {
                // The lock is released around remove_texture and taken back afterwards, so the
                // final unlock stays paired.
                mRenderer._mutex.unlock();
                mRenderer.remove_texture(textureObject.texturenr, "aseed_section");
                mRenderer._mutex.lock();
            }
        }
        mRenderer._mutex.unlock();
    }

    /**
     * Registers the seven objects of slot index_id+1: box, sub bar, counter text, section icon,
     * number text, timer badge and timer text. They are looked up by these names in DrawQueueUnit
     * and clear_texture. The initial texts, "KAUNTER n", "000n" and "00:00", show until the first
     * draw.
     */
    public void create_queue_unit(boolean p_enabled,int index_id){
        BitmapTexture texture=null;
        texture = new BitmapTexture(null,"");
        texture.s_x= 405;
        texture.s_y= 1400;
        texture.s_w= 600;
        texture.s_h= 200;
        texture.color=new float[]{0f,0f,1.0f,0.75f};
        texture.color2=new float[]{0.0f,1.0f,1.0f,0.75f};
        texture.resource_file = false;
        texture.filename="venue_location.png";
        texture.ServiceID = "qunit_"+String.valueOf(index_id+1);
        texture.touch_filtered = false;
        texture.mode=5;
        texture.visible=p_enabled;
        texture.texture_index=0;
        texture.z_order=5;
        // Slots from 4 up get z orders six lower on every object (5 to -1, 6 to 0, 7 to 1),
        // separating the strip slots from the main ones.
        if (index_id>=4)
            texture.z_order=-1;

        mRenderer._mutex.lock();
        mRenderer.bitmap_list.add(texture);
        mRenderer._mutex.unlock();

        texture = new BitmapTexture(null,"");
        texture.s_x= 430;
        texture.s_y= 1425;
        texture.s_w= 550;
        texture.s_h= 150;
        texture.color=new float[]{1.0f,0.5f,0f,0.40f};
        texture.resource_file = false;
        texture.filename="venue_location.png";
        texture.ServiceID = "qunit_sub_"+String.valueOf(index_id+1);
        texture.touch_filtered = false;
        texture.mode=5;
        texture.visible=p_enabled;
        texture.texture_index=0;
        texture.z_order=6;
        if (index_id>=4)
            texture.z_order=0;

        mRenderer._mutex.lock();
        mRenderer.bitmap_list.add(texture);
        mRenderer._mutex.unlock();

        TextObject text = new TextObject("KAUNTER "+String.valueOf(index_id+1),new float[]{1.0f,1.0f,1.0f,1.0f});
        text.z_order=7;
        if (index_id>=4)
            text.z_order=1;

        text.visible=p_enabled;
        // Text objects are added through the text manager without taking the mutex; only
        // bitmap_list additions are locked.
        mRenderer.tm.addText("qunit_counter_" + String.valueOf(index_id+1), text);
        texture = new BitmapTexture(null,"");
        texture.color=new float[]{1.0f,1.0f,1.0f,1.0f};
        texture.resource_file = false;
        texture.filename="venue_location.png";
        // The section icon samples the atlas that gen_section_image saved as section.png.
        texture.filename="section.png";
        texture.ServiceID = "qunit_section_"+String.valueOf(index_id+1);
        texture.touch_filtered = false;
        texture.mode=5;
        texture.visible=p_enabled;
        texture.texture_index=0;
        texture.z_order=7;
        if (index_id>=4)
            texture.z_order=1;

        mRenderer._mutex.lock();
        mRenderer.bitmap_list.add(texture);
        mRenderer._mutex.unlock();

        text = new TextObject("000"+String.valueOf(index_id+1),new float[]{1.0f,1.0f,1.0f,1.0f});
        text.z_order=7;
        if (index_id>=4)
            text.z_order=1;
        text.visible=p_enabled;
        mRenderer.tm.addText("qunit_number_" + String.valueOf(index_id+1), text);
        texture = new BitmapTexture(null,"");
        texture.s_x= 23;
        texture.s_y= 129;
        texture.s_w= 205;
        texture.s_h= 192;

        texture.s_x= 405;
        texture.s_y= 1600+1;
        texture.s_w= 200;
        texture.s_h= 200;
        texture.color=new float[]{0.250f,0.250f,0.250f,0.68f};
        texture.color2=new float[]{0.00f,0.95f,0.15f,0.88f};
        texture.mode=5;
        texture.filename="venue_location.png";
        texture.resource_file=false;
        texture.z_order=6;
        if (index_id>=4)
            texture.z_order=0;
        texture.texture_index=0;
        texture.visible=p_enabled;
        texture.ServiceID="lapse_backgnd_"+String.valueOf(index_id+1);

        mRenderer._mutex.lock();
        mRenderer.bitmap_list.add(texture);
        mRenderer._mutex.unlock();

        text = new TextObject("00:00",new float[]{1.0f,1.0f,1.0f,1.0f});
        text.z_order=7;
        if (index_id>=4)
            text.z_order=1;
        text.visible=p_enabled;
        mRenderer.tm.addText("lapse_time_" + String.valueOf(index_id+1), text);

    }

}
