/*
 * Runs the per-frame layout and timing logic of a signage screen on top of GLSignageBase, using
 * state that the base class shares. child_update is called with the time elapsed since the last
 * frame. It adds that time to several counters, which step the display mode, switch between
 * content, square and forced views, and decide when the layout changes. Once init_done is set, it
 * calls the update hooks in a fixed order. Most hooks here are empty or return constants, so the
 * real drawing and content decisions sit in whatever those methods resolve to at run time.
 * init_texture and the constructor prepare settings and textures before the frame loop relies on
 * them.
 */
package com.obrito.signagelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.bravivex.lib.TextureObject;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends GLSignageBase, so fields such as mode, reduced_mode, square_mode, time_accumlated and
 * the forced flags used throughout are read and written in shared base-class state.
 */
public class GLSignage extends GLSignageBase{

    public static final int
            ALIGN_TOP_LEFT =0,ALIGN_TOP_RIGHT = 1,ALIGN_BOTTOM_LEFT = 2,ALIGN_BOTTOM_RIGHT = 3;

    /**
     * Background source kinds, selected by integer id.
     */
    public static final int BG_ROTATING_WALLPAPER = 0, BG_SOLATITME_WALLPAPER = 1, BG_REPEATING_VIDEO = 2,
            BG_SOLATTIME_REPEATING_VIDEO = 3, BG_LIVE_STREAM = 4, BG_LIVE_HDMI = 5, BG_CONTENT_VIDEO_169 = 6;

    /**
     * Shared numeric ids used alongside the message numbers posted through PostMessage.
     */
    public static final int CHANGE_LAYOUT = 410, THEATER_MODE = 10;

    /**
     * Clock display styles (CL_) and content positions (CP_) share one declaration. The CP_ values
     * are the kind of id that prev_position_mode and position_change work with; CP_ALIGN_RIGHT_TOP
     * is stored as the fallback position when auto positioning is off.
     */
    public static final int
            CL_DISPLAY_ANALOG = 0, CL_DISPLAY_DIGITAL = 1, CL_DISPLAY_INTERNATIONAL_1 = 2,
            CL_DISPLAY_INTERNATIONAL_2 = 3, CL_DISPLAY_INTERNATIONAL_3 = 4, CL_DISPLAY_INTERNATIONAL_4 = 5,
            CL_DISPLAY_INTERNATIONAL_5 = 6,
            CP_CONTENT_CENTER = 2, CP_ALIGN_LEFT_TOP = 1, CP_ALIGN_RIGHT_TOP = 0,CP_ALIGN_LEFT_SQUARE = 5,CP_ALIGN_RIGHT_CONTENT = 6,CP_ALIGN_LEFT_CONTENT = 7,CP_SMALL_LEFT_TOP = 4;

    public static final int CT_CONTENT_FULLSCREEN = 0,CT_CONTENT_REDUCED = 1,CT_PLUGIN = 2;

    /**
     * Display mode ids, which separate normal content from the no-content states used around
     * prayer times.
     */
    public static final int DM_CONTENT_NORMAL = 0,DM_NOCONTENT_NORMAL = 1,DM_NOCONTENT_SQUARE=2,DM_NOCONTENT_QURAN_PLAY=3,DM_NOCONTENT_PRE_AZAN=4,DM_NOCONTENT_AZAN=5,DM_NOCONTENT_IQAMAH_WAIT=6,DM_NOCONTENT_SOLAT_TIME=7;

    public static final int PLG_CONTENT = 0, PLG_COMMITTEE_LIST = 1, PLG_DOCTOR_STATUS = 2, PLG_SOLAT_TIME_LIST = 3;

    public static final int CD_DISPLAY_NEXT_SOLAT = 0,CD_DISPLAY_HIJRI_1=1,CD_DISPLAY_HIJRI_2=2,
            CD_DISPLAY_GREGOGRIAN_1=3,CD_DISPLAY_GREGOGRIAN_2=4,CD_ALIGN_RIGHT_BOTTOM = 0,CD_ALIGN_LEFT_BOTTOM=1,
            CD_ALIGN_RIGHT_SQUARE = 5,CD_ALIGN_RIGHT_CONTENT = 6,CD_ALIGN_LEFT_CONTENT = 7, CD_CONTENT_CENTER = 2,CD_HIDE = 4;

    /**
     * Forced-state types. child_update compares forced_type against NORMAL_BACKGND, and when
     * forced_solat is set it passes forced_type straight to set_mode.
     */
    public static final int PRIOR_TO_AZAN = 1,DURING_AZAN = 2, TIME_TO_IQAMAH = 3;
    public static final int DURING_SOLAT = 4,NORMAL_BACKGND = 5;

    public boolean backf,backfs,backch;
    public int backid;
    public Messenger mMessenger,mService = null;
    public boolean disable_video_content = false;
    public float section_h = 0, section_w = 0;
    public float global_time_elapsed = 0;
    public float backgnd_set_lapse = 0;
    public boolean horizontal_align_only = false;
    public JSONObject js = null;
    public String trace_position = "";
    public int back_video_index = -1;
    public boolean enlarge_calling_queue = true;
    public float page_scale = 1.0f;
    /**
     * Milliseconds accumulated toward the 50-second mode cycle in child_update; reset to 0 when
     * the cycle wraps.
     */
    float mode_time_lapse = 0;
    public boolean set_backgnd_enabled = false;
    private boolean global_scroll = true;
    public boolean auto_change_position = true;
    public boolean banner_video_enabled = true;
    public float mWidth = 0, xoffset = 0, mHeight = 0, txt_h = 0, mWidth2 = 0, mHeight2 = 0;
    public boolean full_screen_toggle = true;
    public boolean scroll_enabled = true;
    public boolean allow_backgnd_video = false;
    public boolean last_reduced_mode = false;
    /**
     * Remembers that the previous frame was in forced mode, so the first unforced frame can
     * restore the layout exactly once.
     */
    private boolean last_forced_mode = false;
    public long last_insert = 0;
    public boolean init_done = false;
    public boolean always_reduced_mode = false;
    public boolean bscroll_text_enabled = true;
    public boolean bscroll_started = false;
    public boolean change_enabled = false;
    public boolean content_random_reduced_enabled = true;
    /**
     * Set by gen_auto_change_position and cleared in child_update when the next layout change
     * consumes it. It forces that change to keep the current alignment instead of a random one.
     */
    private boolean change_enabled_toggle = false;
    public boolean section_enabled = false;
    public boolean last_solat_time_pause = false;
    public float[] top_backgnd_color = {0.0f, 0.0f, 1.0f, 0.0f};
    public float[] title_color = {1.0f, 1.0f, 1.0f, 1.0f};
    public float[] theme_color_qunit = {0.0f, 0.0f, 1.0f, 0.5f};
    public float[] theme_color_subqunit = {0.0f, 0.0f, 1.0f, 0.35f};
    public float[] doctor_list_backgnd_color = {0.0f, 0.0f, 1.0f, 0.45f};
    public float[] scroll_text_color = {1.0f, 1.0f, 1.0f, 1.0f};
    public boolean section_rotate = false;
    public long debug_lapse = 0;
    public boolean display_docid = false;
    public boolean hide_rotating_name_calendar = false;
    public float h1 = 0, h2 = 0;
    public float num_w = 0, num_h = 0, num_x = 0, num_y = 0;
    public float play_duration = 0;
    public float num_xx = 0, num_yy = 0, num_ww = 0, num_hh = 0;
    public boolean display_translate = true;
    public boolean disable_clock_rotate = false;
    public int max_square_rotation = 1;
    public boolean phoneno_entry = false;
    public String phoneno = "";
    public float content_lapse = 0;
    public float max_index_wait = 0;
    public int last_position = 0;
    public float float_x = 0, float_y = 0, float_w = 0, float_h = 0;
    public float inner_enlarge_scale = 1.0f;
    public float enlarge_scale = 1.0f;
    public boolean clock_visible = true;
    public boolean always_inner_view = false;
    public boolean inner_always_inner_view = false;
    /**
     * Latched true while queue_display_mode is on, so that leaving queue mode triggers one final
     * cleanup update of the queue views.
     */
    private boolean internal_queue_display_mode = false;
    public boolean internal_quran_mode = false;
    public boolean enable_queue_scroll = true;
    public boolean last_banner_played = false;
    protected boolean plugin_desti_toggle = false;
    /**
     * Plugin destination toggle period in milliseconds, and the time accumulated toward it.
     */
    private long pluggin_toggle_limit = 60000, pluggin_toggle_lapse = 0;
    public boolean ward_info = false;
    public boolean global_time_enable = true;
    /**
     * Time threshold for the next content/layout change. child_update recomputes it each frame
     * after it has already been read, so the read sees the previous frame's value (0 on the very
     * first frame).
     */
    public float interval_limit = 0;
    private String tag = "glSignage";
    /**
     * One-shot latch so activationPlugginReset runs only once after activation.
     */
    public boolean activation_reset = false;


    /**
     * Splits the fractional GMT offset into whole hours and minutes by truncation. For example,
     * 5.5 gives 5 h and 30 min, and -3.5 gives -3 h and -30 min because the int cast truncates
     * toward zero. It also seeds the page's option_setting from a string resource when none is
     * stored yet, so later reads find a value. The stored current day is parsed with
     * Integer.valueOf, which throws NumberFormatException if the stored text is not an integer.
     */
    public GLSignage(final Context context,String pageNumber) {
        super(context);
        hour_offset = (int)gmtOffset;
        minute_offset = (int)((double)(gmtOffset-hour_offset)*60);
        action_pointer = false;

        String equip_id;
        String curr_day = mOpenHelper.get_meta_data("current", "day", "0");

        venueid = mOpenHelper.get_meta_data("signage", "venueid");
        equip_id = pageNumber;
        String meta_value = mOpenHelper.get_meta_data(equip_id, "option_setting", "");
        if (meta_value.length() == 0) {
            meta_value = context.getResources().getString(R.string.meta_value);
            mOpenHelper.save_meta_data (equip_id,"option_setting",meta_value );
        }

        cur_day = Integer.valueOf(curr_day);
    }

    protected void reloadsettings () {} ;

    @Override
    public void onPause() {
    }

    /**
     * Prepares textures in a fixed order: clock theme, prayer time type, progress, countdown
     * event, then plugin textures.
     */
    public void init_texture(){
        Log.d(tag,"init: init_texture");
        set_clock_theme();

        setup_solat_type();
        create_progress(true);
        init_count_down_event();
        init_plugin_texture();
    }

    /**
     * Marks the scene for rebuilding. texture_reinit makes Draw re-link the numeric texture, and
     * the file list is emptied so it can be refilled.
     */
    @Override
    protected void reset_param(){
        initialized = false;
        texture_reinit = true;
        file_list.clear();
    }

    @Override
    protected void surface_changed(){
        PostMessage(306);
    }

    /**
     * Acts only when the mode actually changes, so repeated calls with the same value each frame
     * are harmless. Mode 4 or higher advances global_clock_index and wraps it to 0 at
     * global_clock_list_size(). Modes 1 to 3 step through solatcalc.imp_dates_array. Mode 0
     * refreshes prayer time status.
     */
    void set_mode(int set_mode){
        if(set_mode != mode) {
            mode = set_mode;
            if (mode >= 4) {
                global_clock_index++;
                if (global_clock_index >= global_clock_list_size()) {
                    global_clock_index = 0;
                }
            }else if(mode > 0){
                if(solatcalc.imp_dates_array != null) {
                    // Increment, then wrap. With 3 entries, index 2 becomes 3 and then 0. With an
                    // empty array there is no increment and the index stays 0, so the
                    // getJSONObject(0) below throws JSONException, which the catch block absorbs.
                    if( imp_date_index < solatcalc.imp_dates_array.length()) {
                        imp_date_index++;
                    }
                    if (imp_date_index >= solatcalc.imp_dates_array.length()) {
                        imp_date_index = 0;
                    }
                    try {
                        // The first visit posts message 4000 carrying the current date object for
                        // texture generation. Later visits only read its quadrant.
                        if (imp_texture_generated == false) {
                            imp_texture_generated = true;
                            Message msg = new Message();
                            msg.what = 4000;
                            msg.obj = solatcalc.imp_dates_array.getJSONObject(imp_date_index);
                            mMsgHandler.sendMessage(msg);
                        }else{
                            if (solatcalc.imp_dates_array.getJSONObject(imp_date_index).has("quadrant")) {
                                quadrant = solatcalc.imp_dates_array.getJSONObject(imp_date_index).optInt("quadrant");

                                // For quadrant 0 entries from index 2 onward, global_quadrant
                                // starts from the entry's saved curr_quadrant and advances in a
                                // 0..5 cycle. For example, 5 becomes 0. The new value is written
                                // back into the entry, so the next visit continues from it.
                                if (quadrant == 0) {
                                    if(imp_date_index >=  2) {
                                        JSONObject curr_date = solatcalc.imp_dates_array.getJSONObject(imp_date_index);
                                        if (curr_date.has("curr_quadrant"))
                                            global_quadrant = curr_date.optInt("curr_quadrant");
                                        global_quadrant++;
                                        if (global_quadrant > 5) global_quadrant = 0;
                                        curr_date.put("curr_quadrant", global_quadrant);
                                    }
                                }
                            } else {
                                // Entries without a quadrant key are treated as quadrant 0. They
                                // advance global_quadrant through the same 0..5 cycle but store
                                // nothing back.
                                quadrant = 0;
                                if(quadrant == 0) {
                                    if(imp_date_index >=  2) {
                                        global_quadrant++;
                                        if (global_quadrant > 5) global_quadrant = 0;
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }else{
                solatTimesStatus();
            }
        }
    }

    public void always_single_mode(){}

    /**
     * Picks the next content size and position at random, then applies overrides in a fixed order.
     * always_full_screen clears the reduced flag, and live input outside queue mode clears it.
     * reduced_permanent then sets it, and printer or qos queue mode finally clears it, so later
     * rules win. After positioning, it sets change_enabled_toggle, which child_update uses to keep
     * that alignment on its next change.
     */
    public void gen_auto_change_position(){
        if(content_random_reduced_enabled) {
            Random r = new Random();
            int set_random = 0;

            // nextInt(2) is 0 or 1, so the reduced flag flips with even odds.
            if (r.nextInt(2) + set_random == 1) {
                content_reduced_flag ^= true;
            }
            if (always_full_screen) content_reduced_flag = false;
            if (!queue_display_mode && live_input) content_reduced_flag = false;
            if (reduced_permanent) content_reduced_flag = true;

            if (queue_display_mode) {
                if (printer_display_mode || qos_mode()) {
                    content_reduced_flag = false;
                }
            }
            if (auto_change_position == true) {
                Log.d(tag, "gen_auto_change_position()");
                int align,opt;
                // Horizontal layouts either flip top_align or leave horizontal mode, with even
                // odds. horizontal_align_only pins horizontal_align back to true.
                if (horizontal_align) {
                    if (new Random().nextInt(2) + set_random == 0) {
                        top_align ^= true;
                    } else {
                        horizontal_align ^= true;
                        if (horizontal_align_only) {
                            horizontal_align = true;
                        }
                    }
                    // nextInt(8) gives 0..7. Adding 1 and dividing by 10 gives a start of 0.1 to
                    // 0.8.
                    start_x = ((new Random().nextInt(8) + 1) / 10.0f);
                    // The position id is 0 for left or 1 for right. A horizontal layout that is
                    // not floating uses 3 for left or 2 for right instead.
                    align = right_align ? 1 : 0;
                    opt = align;
                    if(horizontal_align && !float_enabled) opt = right_align ? 2 : 3;
                    position_change(opt);
                } else {
                    // Vertical layouts either flip right_align or, in queue mode only, toggle
                    // horizontal_align. Outside queue mode horizontal_align always ends up false
                    // on this path.
                    if (new Random().nextInt(2) + set_random == 0) {
                        right_align ^= true;
                        if(!queue_display_mode) horizontal_align = false;
                    } else {
                        if(queue_display_mode) {
                            horizontal_align ^= true;
                            if (horizontal_align_only) {
                                horizontal_align = true;
                            }
                        }else{
                            horizontal_align = false;
                        }
                    }
                    align = right_align ? 1 : 0;
                    opt = align;
                    if(horizontal_align && !float_enabled) opt = right_align ? 2 : 3;
                    position_change(opt);
                }
            }
            change_enabled_toggle = true;

            // With live input and video available, banner content (type 0) switches to video
            // content (type 1).
            if(is_video_content_available()){
                if(live_input && content_type == 0){
                    content_type = 1;
                }
            }
        }
    }

    /**
     * Delegates to get_content_pause. Its true result is used by child_update as "already handled
     * this frame", which stops further get_content calls in the live input branches.
     */
    protected boolean get_content(int type,long lapse_ms){
        return get_content_pause(type,lapse_ms);
    }

    /**
     * Per-frame driver, called with the milliseconds since the last frame. It accumulates timers,
     * picks which content path feeds time_accumlated, decides when interval_limit is reached,
     * performs the layout change, and then runs every update hook once init_done is set.
     */
    @Override
    protected void child_update(long time, long lapse_ms) {
        // One step of the mode cycle is 10 s.
        float step_value = 10000;
        JSONArray content_arr;
        // set when this call already accumulated time (live input or no content shown)
        boolean pausing;

        // Before activation, the plugin activation update runs every frame. After init and
        // activation, the reset runs once, guarded by activation_reset.
        if(init_done && is_activate ){
            if(!activation_reset){
                activationPlugginReset();
                activation_reset = true;
            }
        }else
            activationPlugginUpdate(lapse_ms);

        // The toggle flips once more than 60000 ms have accumulated. The counter restarts at 0, so
        // any overshoot is dropped. At 16 ms frames it flips about every 3751 frames.
        pluggin_toggle_lapse += lapse_ms;
        if(pluggin_toggle_lapse > pluggin_toggle_limit){
            plugin_desti_toggle ^= true;
            pluggin_toggle_lapse = 0;
        }

        // Cycle over 50 s: above 10 s mode 1, above 20 s mode 2, above 30 s mode 3, above 40 s
        // mode 4. Above 50 s the counter resets and the mode becomes 0 when solat_time_listing()
        // is true, otherwise 1. For example, at 45000 ms the mode is 4.
        mode_time_lapse += lapse_ms;
        if(mode_time_lapse > (step_value*5)) {
            mode_time_lapse = 0;
            if (solat_time_listing())
                set_mode(0);
            else
                set_mode(1);
        }else
            if(mode_time_lapse > (step_value*4))
                set_mode(4);
            else
               if(mode_time_lapse > (step_value*3))
                   set_mode(3);
              else
                  if(mode_time_lapse > (step_value*2))
                      set_mode(2);
                  else
                      if(mode_time_lapse > step_value)
                          set_mode(1);

        // Banner list by default, replaced by the video list when content_type is 1.
        content_arr = get_jbanner_content();
        if(content_type == 1) content_arr = get_video_content();
        if(  live_input && video_as_live && float_enabled){
            get_backgnd_view(lapse_ms);
        }

        getSpecialistToggle(lapse_ms);

        // Any forced type other than NORMAL_BACKGND drops to mode 0. forced_solat is checked
        // afterwards, so its set_mode(forced_type) wins when both are set.
        if (forced_mode) {

            switch(forced_type){
                case NORMAL_BACKGND:
                    break;
                default:
                    set_mode(0);
                    break;
            }

        }
        if(forced_solat){
            set_mode(forced_type);
        }

        // This branch runs unless all three hold: content is hidden, queue mode is off and the
        // prayer time pause is on. That combination goes to the else branch.
        if(display_content || queue_display_mode || solat_time_pause  == false ) {
            boolean paused_this_call = false;
            // In theater mode without banners, marking the call as handled skips every get_content
            // call in the live branch below.
            if(theater_mode() && !show_banner_when_play_quran()) paused_this_call = true;
            // Forced states hide content and post 406. Outside square mode they mark a query as
            // issued, which stops the catch-up timing further down.
            if (forced_mode || forced_solat) {
                display_content = false;
                PostMessage(406);
                if(!square_mode)query_request_issued = true;
                pausing = false;
            }else if (content_arr != null && !disable_content && !live_input && display_content ) {
                get_content(content_type,lapse_ms);
                pausing = false;
            } else if (live_input) {
                if(video_as_live && content_arr != null) {
                    if (display_content == false) {
                        if (content_type == 1 && (get_jbanner_content() == null || get_jbanner_content().length() == 0)) {
                            if (!paused_this_call) {
                                paused_this_call = get_content(content_type, lapse_ms);
                            }
                        } else {
                            if (!paused_this_call) {
                                paused_this_call = get_content(content_type, lapse_ms);
                            }
                        }
                    } else {
                        if (content_type == 1 && video_as_live == true) {
                            if (!paused_this_call) {
                                paused_this_call = get_content(content_type, lapse_ms);
                            }
                        } else {
                            if (content_type == 0 && video_as_live == true) {
                                if (!paused_this_call) {
                                    paused_this_call = get_content(content_type, lapse_ms);
                                }
                            }
                        }
                    }
                }

                if(content_type != 0 && video_as_live == true){
                    if(!paused_this_call){
                        get_content(0,lapse_ms);
                    }
                }else {
                    boolean specialist_empty = is_speclialist_not_exist();
                    if (video_as_live == false && inner_banner_enabled && specialist_empty) {
                        if (!paused_this_call) {
                            get_content(content_type, lapse_ms);
                        }
                    }
                }
                time_accumlated += lapse_ms;
                pausing = true;
            }  else if (display_content == false || content_type < 0) {
                time_accumlated += lapse_ms;

                if (content_type < 0 && solat_time_pause && display_content == true) {
                    display_content = false;
                    change_enabled = true;
                }
                pausing = true;
            } else {
                pausing = false;
            }
        }else {
            boolean paused_this_call;
            // && binds tighter than ||, so this reads: not forced at all, or (banners allowed
            // during Quran play and Quran or theater mode active).
            if ((!forced_mode && !forced_solat) || show_banner_when_play_quran() && (play_quran_mode() || theater_mode())) {
                // First unforced frame after a forced one: restore the full-size layout outside
                // queue mode, restart the timer and post 402. When not in square mode, it also
                // marks a query as issued.
                if(last_forced_mode){
                    if(!queue_display_mode) {
                        last_reduced_mode = reduced_mode;
                        reduced_mode = false;
                    }
                    if(reduced_permanent) reduced_mode = true;
                    last_forced_mode = false;
                    time_accumlated = 0;
                    if( solat_time_pause == false && live_input == false && queue_display_mode == false) {
                        time_accumlated = 11000;
                        square_horiz_scroll_mode = true;
                    }
                    if(!square_mode) {
                        PostMessage(402);
                        query_request_issued = true;
                    }
                }
                time_accumlated += lapse_ms;

                JSONArray square_arr;
                // Outside Quran and theater modes only square banners count. Inside them the full
                // banner list is used.
                if (!play_quran_mode() && !theater_mode())
                    square_arr = get_square_banner_content();
                else
                    square_arr = get_allbanner_content();

                if (solat_time_pause) {
                    // After 10 s, unless a bottom scroll is running outside square mode, and
                    // without live input: the global clock view is shown first. After more than 20
                    // s of it, global_start_index moves on by 6, wrapping to 0 at the list size,
                    // and the screen enters square mode at position 4. time_accumlated is set to
                    // 11000 so the 10 s threshold stays passed.
                    if (time_accumlated > 10000 && (!bscroll_started || square_mode) && !live_input) {
                        if (!square_mode && !reduced_mode && !play_quran_mode() && global_time_enable && !theater_mode()) {
                            if (!global_time) {
                                global_time = true;
                                PostMessage(397);
                            }
                            global_time_elapsed += lapse_ms;
                            if (global_time_elapsed > 20000) {
                                reset_global_time("20:");
                                global_start_index += 6;
                                if (global_start_index >= global_clock_list_size()) global_start_index = 0;
                                square_horiz_scroll = false;
                                square_horiz_scroll_mode = false;
                                scroll_type = 0;
                                square_rotation = 0;
                                time_accumlated = 11000;
                                if (!square_mode) {
                                    square_mode = true;
                                    position_change(4);
                                    PostMessage(398);
                                }
                            }
                        } else if (!square_mode && !reduced_mode && !play_quran_mode() && !theater_mode() && square_arr != null) {
                            reset_global_time("00:");
                            square_horiz_scroll = false;
                            square_horiz_scroll_mode = false;
                            scroll_type = 0;
                            square_rotation = 0;
                            time_accumlated = 11000;
                            if (!square_mode) {
                                square_mode = true;
                                position_change(4);
                                PostMessage(399);
                            }
                        } else if (square_mode) {
                            // While square content plays and more items remain after
                            // banner_index(), the timer is held at 40000 ms, below the 60000 ms
                            // limit that applies during the pause, so the change waits for the
                            // last item.
                            if (get_square_content(lapse_ms)) {
                                if (time_accumlated > 40000 && square_arr.length() > banner_index() + 1)
                                    time_accumlated = 40000;
                            } else if ((forced_type == 8 || forced_type == 6) && show_banner_when_play_quran()
                                    && (play_quran_mode() || theater_mode())) {
                                time_accumlated = 40000;
                                square_rotation = 0;
                            }
                        }
                    } else if (time_accumlated > 10000 && bscroll_started && horiz_scroll) {
                        time_accumlated = 11000;
                    }
                }
                pausing = true;
            }else{
                last_forced_mode = true;
                pausing = false;
            }
            // Forced states save the current size and force the reduced layout. The restore
            // happens through last_forced_mode once the forced state ends.
            if ((forced_mode || forced_solat)){
                last_reduced_mode = reduced_mode;
                reduced_mode = true;
            }
            // Live input during the pause. Unlike the branch above, the handled flag starts true
            // except in theater mode without banners. A get_content call on the video_as_live path
            // clears it, which suppresses the follow-up calls below.
            if(live_input ){
                if(theater_mode() && !show_banner_when_play_quran())
                    paused_this_call = false;
                else paused_this_call = true;

                if(video_as_live && content_arr != null) {
                    if (!display_content ) {
                        get_content(content_type, lapse_ms);
                        paused_this_call = false;
                    }else {
                        if (content_type == 0 && video_as_live == true) {
                            get_content(content_type, lapse_ms);
                            paused_this_call = false;
                        }
                    }
                }

                if(content_type != 0 && video_as_live == true){
                    if(paused_this_call) {
                        get_content(0, lapse_ms);
                    }
                }else {
                    if (video_as_live == false){
                        if(paused_this_call)
                            get_content(content_type, lapse_ms);
                    }else {
                        if (content_type == 0 && video_as_live == true) {
                            if(paused_this_call) get_content(content_type, lapse_ms);
                        }
                    }
                }
                time_accumlated += lapse_ms;
                pausing = true;
            }
        }

        // Catch-up timing outside any pause, float and prayer time pause. Hidden but allowed
        // content jumps the timer straight to the limit, forcing a change on this frame. Banner
        // content that has not started moves to 5 s before the limit, or to the limit at the end
        // of the playlist.
        if(pausing == false && float_enabled == false && solat_time_pause == false) {
            if ((!display_content && disable_content == false)) {
                time_accumlated = interval_limit;
            } else {
                if (query_request_issued == false && content_type==1)

                    time_accumlated += lapse_ms;
                else if (query_request_issued == false && content_type == 0 && !banner_start_enabled() && disable_content==false) {
                    if (queue_display_mode) {
                        time_accumlated = interval_limit - 5000;
                    } else {
                        if (is_endOfPlaylist()) time_accumlated = interval_limit;
                        else {
                            get_content(content_type, lapse_ms);
                            time_accumlated = interval_limit - 5000;
                        }

                    }
                }
            }
        }

        // During the prayer time pause, time only accumulates while content is allowed but hidden.
        if(pausing == false && float_enabled == false  && solat_time_pause == true) {
            if (!display_content && !disable_content) {
                time_accumlated += lapse_ms;
            }
        }

        // The base limit is 60 s. Live input gives 90 s, or 45 s outside the pause and queue mode.
        // Live queue mode in printer or qos gives 180 s. The final rule overrides the others:
        // outside the pause and queue mode the limit is 45 s, or 90 s for a negative type. Without
        // live input and with a matching banner or video list it is 25 s. For example, non-live
        // banners with type 0 give 25000 ms.
        interval_limit = 60000;
        if( live_input ){
            interval_limit = 180000;
            interval_limit = 90000;
            if(!solat_time_pause && !queue_display_mode)interval_limit = 45000;
        }
        if(live_input && video_as_live){
            interval_limit = 180000;
            interval_limit = 90000;
        }

        if(live_input && queue_display_mode && (printer_display_mode || qos_mode())){
            interval_limit = 180000;
        }

        if(!solat_time_pause && !queue_display_mode) {
            interval_limit = 45000;
            if (content_type < 0) interval_limit = 90000;
            if(!live_input) {
                if ((get_jbanner_content() != null && content_type == 0) || (get_video_content() != null && content_type == 1))
                    interval_limit = 25000;
            }

        }
        disp_debug_info();

        // Change point. Outside the pause, live input and queue mode the timer restarts at 11000
        // instead of 0. With a 25000 ms limit, the next change therefore comes 14000 ms later.
        if(time_accumlated >= interval_limit || change_enabled ) {
            time_accumlated = 0;
            if(solat_time_pause == false && live_input == false && queue_display_mode == false){
                time_accumlated = 11000;

                // Square banners switch to square scroll mode. Otherwise hidden content with a
                // valid type is shown again.
                if(get_square_banner_content() != null  && get_square_banner_content().length() > 0) square_horiz_scroll_mode = true;

                if(square_horiz_scroll_mode == false){
                    if(display_content == false && content_type >= 0){
                        display_content = true;
                    }

                }

            }

            // keep the current layout while the live banner or video still has something to play
            boolean banner_running = false;
            // With live input, the layout is kept while the video plays or while items remain
            // after banner_index(). For example, with 5 items, index 3 keeps running (4 < 5) and
            // index 4 does not. Live input with floating content also picks a new random position
            // here.
            if (live_input == true) {
                if(float_enabled) gen_auto_change_position();
                if(video_as_live){
                    if(content_type == 1){
                        if(videoView.isPlaying()){
                            change_enabled = false;
                            banner_running = true;
                        }

                    }else{
                        if (banner_duration() > 0 && get_jbanner_content() != null  && (banner_index() + 1) < get_jbanner_content().length()) {
                            change_enabled = false;
                            banner_running = true;
                        }
                    }

                }else {
                    if (banner_duration() > 0 && get_jbanner_content() != null
                            && (banner_index() + 1) < get_jbanner_content().length()) {
                        change_enabled = false;
                        banner_running = true;
                    }
                }
            }
            // While still running, only the countdown enlargement, the specialist toggle and the
            // queue scroll type alternate.
            if (banner_running){
                setSpecialistToggleStatus();
                enlarge_count_down ^= true;
                if(disable_content == false && square_mode == false  &&  solat_time_pause == true && global_time == false) enlarge_count_down = false;
                if(global_scroll && queue_display_mode) {
                    if (scroll_type == 0) scroll_type = 1;
                    else scroll_type = 0;
                }
            }

            // Real layout change. Square mode is left, either to a fixed top-right position or a
            // random one. Then a 0/1 choice is made: 0 toggles the reduced size and 1 keeps it. A
            // change request or always_reduced_mode forces 0. A floating horizontal layout forces
            // 1 unless a change was requested.
            if(banner_running == false){

                int opt;
                if(square_mode){
                    square_mode = false;
                    square_horiz_scroll_mode = false;
                    if (!auto_change_position) {
                        position_change(0);
                        prev_position_mode = CP_ALIGN_RIGHT_TOP;
                    }else{
                        gen_auto_change_position();
                    }
                    mode_set = false;
                }
                display_specialist_images();
                opt = new Random().nextInt(2) + 0;
                if(always_reduced_mode) opt = 0;
                if(change_enabled || change_enabled_toggle) opt = 0;
                else
                if(float_enabled)  if(horizontal_align) opt = 1;

                if(opt == 0) {
                    // The reduced size toggles, then the overrides apply in order, with
                    // always_full_screen last so it wins. Repositioning happens when the layout
                    // became reduced (not permanently) or a change was requested. A request reuses
                    // the current alignment and consumes change_enabled_toggle.
                    last_reduced_mode = reduced_mode;
                    reduced_mode ^= true;
                    if(always_reduced_mode) reduced_mode = true;
                    if(!queue_display_mode && live_input) reduced_mode = false;
                    if(reduced_permanent) reduced_mode = true;
                    if(always_full_screen) reduced_mode = false;
                    if ((reduced_mode && !always_reduced_mode ) || change_enabled || change_enabled_toggle){
                        opt = new Random().nextInt(2) + 0;
                        if(change_enabled || change_enabled_toggle){
                            opt = right_align ? 1 : 0; change_enabled_toggle = false;
                            if(horizontal_align && !float_enabled)
                                opt = right_align ? 2 : 3;
                        }
                        position_change(opt);
                    }
                }
                // In either case, queue mode with global scrolling alternates scroll_type between
                // 0 and 1.
                if (opt == 1){
                    if(global_scroll && queue_display_mode) {
                        if(scroll_type == 0) scroll_type = 1;
                        else scroll_type = 0;
                    }
                }else
                if(global_scroll && queue_display_mode) {
                    if(scroll_type == 0) scroll_type = 1;
                    else scroll_type = 0;
                }

                if (allow_backgnd_video) {
                    backgnd_video_toggle ^= true;
                }else
                    backgnd_video_toggle = false;

                // The countdown enlargement alternates, but stays off during the prayer time pause
                // while normal content shows outside square mode and the global clock view.
                enlarge_count_down ^= true;
                if(disable_content == false && square_mode == false &&  solat_time_pause == true && global_time == false) enlarge_count_down = false;

                setSpecialistToggleStatusChange();

                // With banner content, the previous position is restored outside queue mode unless
                // a change was requested. Without it, outside queue mode the layout returns to
                // full size, and content is hidden during the pause or square scroll.
                if (banner_video_enabled && content_arr != null) {
                    if(change_enabled == false && !queue_display_mode) {
                        position_change(prev_position_mode);
                    }
                } else {
                    if(!queue_display_mode){
                        last_reduced_mode = reduced_mode;
                        reduced_mode = false;
                        Log.d("debug_msg","reduced_mode:"+reduced_mode+" 1700:");
                        if(solat_time_pause || square_horiz_scroll_mode)
                            display_content = false;
                    }
                    if(reduced_permanent) reduced_mode = true;
                }

            }
            if(forced_mode == false) {
                PostMessage(404, null, 100);
            }
            // The change request is consumed once per change point.
            change_enabled = false;
        }

        // A reduced layout showing something outside queue mode always uses the horizontal scroll
        // type.
        if(reduced_mode && (display_content || disable_content || live_input)  && queue_display_mode == false){
            scroll_type = 1;
        }
        // Horizontal scrolling turns on only when scrolling is allowed and the bottom scroll has
        // started. A set scroll status or a forced prayer time disables scrolling.
        if(scroll_type == 1) {
            scroll_enabled = true;
            horiz_scroll = true;
            if(get_scroll_status()) scroll_enabled = false;
            if(forced_solat) scroll_enabled = false;
            if(scroll_enabled == false) horiz_scroll = false;

            if(reduced_mode == true && (display_content || disable_content || live_input)) horiz_scroll = true;
            if(horiz_scroll ) horiz_scroll = bscroll_started;
        }else {
            horiz_scroll = false;
            scroll_enabled = true;
            if (get_scroll_status()) scroll_enabled = false;
            if(forced_solat) scroll_enabled = false;
            if(scroll_enabled ==true) scroll_enabled = bscroll_started;
        }
        //Updating scroll text
        if(scroll_type == 1) {
            txt_h = 1.0f * 0.09f;
            txt_h = bottom_h();
            if(layout_style == 1 || (square_horiz_scroll_mode == true && square_mode == true)) txt_h = (bottom_h() * 0.9f) / 2;
        }else{
            txt_h = 1.0f * 0.06f;
        }
        // A width larger than the height means landscape; equal sides count as portrait.
        if(init_done ) {
            if(mScreenWidth > mScreenHeight){
                potrait_mode = false;
            }else{
                potrait_mode = true;
            }
            update_title_plugin(lapse_ms);
            if (digital_mode == false) {
                update_digital_clock(lapse_ms, 0, 0, 0, 0);
            }
        }

       if(init_done){
            update_all(time,lapse_ms);
            update_inner_banner_position();
            update_next_solat_time(time,lapse_ms);
            update_solat_times(lapse_ms);
            draw_count_down_event(lapse_ms);
            update_clock(lapse_ms);

            if(printer_display_mode == false && qos_mode() == false) {
                update_banner(lapse_ms);
            }
            update_progress(lapse_ms);
            // Latches on when Quran or theater mode starts. When both end, one last pass hides the
            // left and right border textures and clears the latch.
            if (internal_quran_mode == false && (play_quran_mode() || theater_mode()))
                internal_quran_mode = true;
            if (internal_quran_mode) {
                update_play_quran(lapse_ms);
                if (!play_quran_mode() && !theater_mode()) {
                    internal_quran_mode = false;
                    TextureObject tobj_cdown = sceneSprite.texture_list.get("border_left");
                    if (tobj_cdown != null) tobj_cdown.visible = false;

                    tobj_cdown = sceneSprite.texture_list.get("border_right");
                    if (tobj_cdown != null) tobj_cdown.visible = false;
                }

            }
            if (queue_display_mode) {

                // The latch lets the exit branch below run one cleanup update of the queue unit
                // and scroll when queue mode ends.
                if (!internal_queue_display_mode) {
                    internal_queue_display_mode = true;
                }

                // The prayer list is shown unless printer display mode is on.
                boolean prayer_list = !printer_display_mode;

                if(scroll_type == 1) {
                    update_scroll_text(time,lapse_ms);
                    update_queue_scroll(false, time, lapse_ms);
                }else {
                    if (enable_queue_scroll) {
                        update_queue_scroll(prayer_list, time, lapse_ms);
                    } else {
                        update_queue_scroll(false, time, lapse_ms);
                    }
                }

                if(prayer_list){
                    if(ward_info)
                        update_live_board(time, lapse_ms);
                    else
                    {
                        update_queue_unit(time, lapse_ms);
                        update_service_button(qos_mode(), time, lapse_ms);
                    }
                }else{
                    if (printer_display_mode) {
                        update_service_button(true, time, lapse_ms);
                    }
                }
                update_doctor_list(time, lapse_ms);
            }else {
                if (internal_queue_display_mode) {
                    update_queue_unit(time, lapse_ms);
                    update_queue_scroll(false, time, lapse_ms);
                    internal_queue_display_mode = false;
                }

                update_scroll_text(time, lapse_ms);
                update_scroll_page(time, lapse_ms);
                update_doctor_list(time, lapse_ms);
            }
        }
    }

    /**
     * Scales a fraction by the shorter screen side. For example, on 1920x1080, v = 0.05 gives 54
     * px.
     */
    public float get_pixel(float v){
       float value;
        float shorter_side = mScreenWidth < mScreenHeight ? mScreenWidth : mScreenHeight;
        value = shorter_side * v;
       return value;
    }

    /**
     * After a reinit, tm takes the texture number of the venue_name_horiz texture. The flag clears
     * only once that texture exists, so the lookup repeats each frame until then.
     */
    @Override
    public void Draw(float[] mtrxProjectionAndView, long time, long elapsedTime){
        if(texture_reinit){
            TextureObject tobj = sceneSprite.texture_list.get("venue_name_horiz");
            if(tobj != null){
                texture_reinit = false;
                int texturenr = tm.texturenr;
                tm.texturenr = tobj.texturenr;
                Log.d(tag, "tm_numeric:texturenr:" + tm.texturenr + " texturenr:" + texturenr);
            }
        }
    }

    /**
     * Empty hooks in this class. child_update calls them every frame once init_done is set.
     */
    public void update_title_plugin(long lapse_ms ){};
    public void  update_play_quran(long lapse_ms){};
    public void update_scroll_page(long time, long lapse_ms ){};
    public void update_clock(long lapse){};
    public void update_service_button(boolean display, long time, long lapse_ms ){};
    public void update_live_board(long time, long lapse_ms){};
    public void update_banner(long lapse){};
    public void update_progress(long lapse){};
    public void update_queue_unit(long time, long lapse_ms ){}
    public void update_queue_scroll(boolean active_scroll,long time, long lapse_ms ){};
    public void update_scroll_text(long time, long lapse_ms ){};
    public void update_doctor_list(long time, long lapse_ms ){};
    public void update_solat_times(long lapse_ms){};
    public void update_next_solat_time(long time, long lapse_ms ){};
    public void update_all(long time, long lapse_ms){};
    public void update_inner_banner_position(){};
    public void disp_debug_info(){

    };
    public void draw_count_down_event(float lapse_ms){};
    /**
     * Default results: these return fixed constants here.
     */
    public boolean gen_doc_img(){
        return  false;
    }

    public boolean get_content_pause(int type, long lapse_ms){
        return false;
    }

    public boolean get_backgnd_view(long lapse_ms){
        return false;
    };

    public void display_specialist_images() {

    }

    public void getSpecialistToggle(long lapse_ms){};
    public boolean get_scroll_status(){
        return false;
    }
    public void create_progress(boolean created){};

    public void setSpecialistToggleStatus(){};
    public void setSpecialistToggleStatusChange(){};

    /**
     * Returns 0 here, which makes the scroll text height computed in child_update 0.
     */
    public float bottom_h(){
        return 0;
    }

    public int global_clock_list_size(){
        return 0;
    }

    public boolean is_video_content_available(){
        return false;
    }

    public float banner_duration(){
        return 0;
    }

    public boolean solat_time_listing(){
        return false;
    }
    public void get_side_content_setting(){};
    public void setup_solat_type(){};
    public void solatTimesStatus(){}
    public boolean is_speclialist_not_exist(){
        return  true;
    }

    public void init_plugin_texture(){};

    public float get_plugin_x(){
        return float_x;
    }
    public float get_plugin_y(){
        return float_y;
    }
    public float get_plugin_w(){
        return float_w;
    }
    public float get_plugin_h(){
      return float_h;
    }
    public float get_cdown_x(){
        return 0;
    }
    public float get_cdown_y(){
        return 0;
    }
    public float get_cdown_w(){
        return 0;
    }
    public float get_cdown_h(){
        return 0;
    }
    /**
     * Returns -1 here, so banner_index() + 1 is 0 and any non-empty banner list counts as having
     * items left.
     */
    public int banner_index(){
        return -1;
    }
    public JSONArray get_jbanner_content(){
        return null;
    };
    public boolean get_square_content(long lapse_ms){
        return false;
    }

    /**
     * Looks up a drawable by name. On API 19 or lower it first decodes only the bounds, derives
     * inSampleSize for 800x800, then decodes sampled. Newer APIs decode fully and make a mutable
     * ARGB_8888 copy. The decoded image and fixed coordinates go to getBitmapAt, and that result
     * is passed with w and h to getResizedBitmap2. Both intermediates are recycled, so the caller
     * owns only the returned bitmap.
     */
    Bitmap get_shadow(int w,int h){
        int b_rc_id = mContext.getResources().getIdentifier("drawable/watch_style_1", null,
                mContext.getPackageName());
        Bitmap mBitmap;
        if(Build.VERSION.SDK_INT <= 19 ) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            mBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    b_rc_id, options);

            int reqWidth, reqHeight;
            reqWidth = 800;
            reqHeight = 800;

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;

            mBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    b_rc_id, options);
        }else mBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                b_rc_id).copy(Bitmap.Config.ARGB_8888, true);
        Bitmap mBitmapShadow = getBitmapAt(mBitmap, 415, 240, 300, 210);
        mBitmap.recycle();
        Bitmap mDstBitmap = getResizedBitmap2(mBitmapShadow,w,h);
        mBitmapShadow.recycle();
        return mDstBitmap;
    }

    /**
     * Activation hooks used by child_update: the reset runs once after activation, and the update
     * runs every frame before it.
     */
    public void activationPlugginReset(){};
    public void activationPlugginUpdate(long lapse_ms){};
    public boolean isPlugginArrayOk(){
        return false;
    }
    public JSONArray sp_array(){
        return null;
    }
}
