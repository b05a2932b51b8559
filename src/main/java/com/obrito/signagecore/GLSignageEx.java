/*
 * Extends the base signage renderer with feature plugins that the constructor builds around this
 * object, and routes per-frame work to them for the clock, solat times, banners, video, queues,
 * specialists, Quran play and theater mode. Most small methods read or write plugin fields
 * directly, so the plugins and this class share one mutable state through inherited flags such as
 * reduced_mode, float_enabled, queue_display_mode and display_content. get_content_pause and
 * get_square_content step through banner and video arrays and post numbered messages to request
 * the next item. They do not advance again while banner_request_issued or query_request_issued
 * stays set. quran_plugin_set picks forced views near the next solat time, and
 * get_side_content_setting, get_content_area and update_clock turn the flags into rectangles in
 * screen fractions. update_clock runs get_display_mode first because it reads the resulting mode.
 */
package com.obrito.signagecore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.Log;

import com.obrito.signagelib.ActiveSolatPlugin;
import com.obrito.signagelib.AnalogClock;
import com.obrito.signagelib.CountDownEvent;
import com.obrito.signagelib.DynamicPlugin;
import com.obrito.signagelib.GLSignage;
import com.obrito.signagelib.WardBedInfo;
import com.bravivex.lib.CalcParam;
import com.bravivex.lib.TextureObject;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLSignageEx  extends GLSignage {
    /**
     * Wall-clock time of the previous disp_debug_info call. The constructor sets it, so the first
     * measured interval starts at construction and not at the epoch, which would otherwise trigger
     * a log at once.
     */
    private long last_debug_time = 0;
    /**
     * Stays null below API level 21 because the constructor creates it only on LOLLIPOP and later,
     * so any caller must check it for null first.
     */
    public SoundPoolPlayer soundPoolPlayer = null;
    /**
     * Set through set_theme_setting and copied into analogClock on each update_clock call. The
     * public isClock_theme_enabled() method reads analogClock's own field, not this one, so the
     * two agree only after update_clock has run.
     */
    private boolean isClock_theme_enabled = false;
    /**
     * Queue of banner playlists. In this class only element 0 is read, and get_content_pause
     * removes that head once its last item has been requested. That is how the next queued list
     * becomes current.
     */
    public ArrayList<JSONArray> play_list = new ArrayList<JSONArray>();
    /**
     * Queue used in place of play_list when live input is on, solat_time_pause is off and an
     * all_banner array exists. Its head is consumed by the same end-of-list logic in
     * get_content_pause.
     */
    public ArrayList<JSONArray> play_list_all = new ArrayList<JSONArray>();
    /**
     * Fair lock (constructed with true), so waiting threads get it in arrival order. In this class
     * it is held around every read of the head and every removal on play_list and play_list_all
     * inside get_content_pause.
     */
    public final Lock _playlist_mutex = new ReentrantLock(true);
    /**
     * Layout code for the clock, recomputed on each update_clock call through get_display_mode.
     * Later tests in that method overwrite earlier ones, so the value is the last rule that
     * matched. update_clock acts only on value 20.
     */
    private int clock_display_mode = 0;
    public int last_cmdid = 0;
    public int last_last_cmdid = 0;
    public long last_cmdid_time = 0;
    public long last_last_cmdid_time = 0;
    private int count_event_display_mode = 0;
    public String plugginid = "";
    public String inner_plugginid = "";
    public boolean confirm_received = false;
    /**
     * Reset to 0 at the start of each update_clock call. It records which visibility checkpoint
     * (50, 60, 70, 80, 90 or 100) first found the clock disabled, and stays 0 if none did.
     */
    int clock_visible_val = 0;
    /**
     * Log tag used by most logging in this class. reset_global_time shadows it with its own
     * parameter.
     */
    final String tag;
    public String temp_subtag;
    public boolean activation_received;
    public String venue_activated;
    public String activation_key;
    public SettingPlugin settingPlugin;
    public ActiveSolatPlugin activeSolatPlugin;
    public SolatTimePlugin solatTimePlugin;
    public QuranPlayPlugin quranPlayPlugin;
    public QueueDisplayPlugin queueDisplayPlugin;
    public ProgressPlugin progressPlugin;
    public QTicketPlugin qTicketPlugin;
    public SpecialistPlugin specialistPlugin;
    public BannerPlugin bannerPlugin;
    public TitlePlugin titlePlugin;
    public DynamicPlugin dynamicPlugin;
    public WardBedInfo wardBedInfo;
    public LiveDisplayBoard liveDisplayBoard;
    public ContentPlugin contentPlugin;
    public LayoutPlugin layoutPlugin;
    public QuranPlugin quranPlugin;
    public ScrollPlugin scrollPlugin;
    public VideoPlugin videoPlugin;
    public QosPluggin qosPluggin;
    public TheaterModePlugin theaterModePlugin;
    /**
     * The constructor has to finish before any other method runs, because nearly every method
     * reads one of the plugin fields created here. Each plugin gets this object, so the plugins
     * and this class reach each other's state directly.
     */
    public GLSignageEx(Context context, String ipaddr){
        super(context, ipaddr);
        tag = "glSignageEx";
        temp_subtag = "";
        activation_received = false;
        venue_activated = "";
        activation_key = "";
        // Overwrites the empty default with the stored "venue_activated" metadata value. Only a
        // non-empty stored value switches is_activate on. An empty or missing value leaves
        // is_activate as the base class set it.
        venue_activated = mOpenHelper.get_meta_data("signage", "venue_activated", "");
        if(venue_activated.length() > 0){
            is_activate = true;
        }
        // Seeds the debug timer so the first disp_debug_info interval is measured from here.
        last_debug_time = System.currentTimeMillis();
        settingPlugin = new SettingPlugin(this);
        activeSolatPlugin = new ActiveSolatPlugin(this, ipaddr);
        // analogClock and countDownEvent are inherited fields that are assigned here. Accessors
        // such as isClock_theme_enabled, global_clock_list and get_cdown_x rely on them being
        // non-null.
        analogClock = new AnalogClock(this);
        countDownEvent = new CountDownEvent(this);
        solatTimePlugin = new SolatTimePlugin(this);
        quranPlayPlugin = new QuranPlayPlugin(this);
        queueDisplayPlugin = new QueueDisplayPlugin(this);
        progressPlugin = new ProgressPlugin(this);
        qTicketPlugin = new QTicketPlugin(this);
        specialistPlugin = new SpecialistPlugin(this);
        bannerPlugin = new BannerPlugin(this);
        titlePlugin = new TitlePlugin(this);
        dynamicPlugin = new DynamicPlugin(this);
        // wardBedInfo has to exist before liveDisplayBoard, which receives it as a constructor
        // argument. Swapping the two lines would pass null.
        wardBedInfo = new WardBedInfo(context, this);
        liveDisplayBoard = new LiveDisplayBoard(this, wardBedInfo);
        contentPlugin = new ContentPlugin(this);
        layoutPlugin = new LayoutPlugin(this);
        quranPlugin = new QuranPlugin(this);
        scrollPlugin = new ScrollPlugin(this);
        videoPlugin =  new VideoPlugin(this);
        qosPluggin =  new QosPluggin(this);
        theaterModePlugin =  new TheaterModePlugin(this);
        // SoundPoolPlayer is created only from API 21 (LOLLIPOP) upward. On older devices the
        // field keeps its null default.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            soundPoolPlayer = new SoundPoolPlayer(context, this);
        }
    }
    /**
     * These one-line methods read or write plugin fields directly and return the plugin's own
     * objects, not copies. A caller that changes an array returned by analogClockbackgnd_color,
     * for example, changes the plugin's state.
     */
    public boolean theater_mode(){return theaterModePlugin.theater_mode;}
    public boolean rotating_theme(){return layoutPlugin.rotating_theme;}
    public int max_theme(){return layoutPlugin.max_theme;}
    /**
     * Reads layoutPlugin.theme_list without a range check. An index outside the array throws
     * ArrayIndexOutOfBoundsException, and the setter below behaves the same way.
     */
    public int theme_list(int index){return layoutPlugin.theme_list[index];}
    public void theme_list(int index, int val){layoutPlugin.theme_list[index] = val;}
    public void backgnd_is_set(boolean flag){layoutPlugin.backgnd_is_set = flag;}
    public boolean backgnd_is_set(){return layoutPlugin.backgnd_is_set;}
    public boolean show_banner_small_when_play_quran(){return quranPlugin.show_banner_small_when_play_quran;}

    public void position_changed(boolean position_changed) {
        layoutPlugin.position_changed = position_changed;
    }
    public void generate_next_texture(){liveDisplayBoard.generate_next_texture();}
    public void gen_section_image(boolean main_type){queueDisplayPlugin.gen_section_image(main_type);}
    public void create_queue_texture(){queueDisplayPlugin.create_queue_texture();}
    public boolean solat_time_list_toggle(){return solatTimePlugin.solat_time_list_toggle;}
    public boolean isClock_theme_enabled(){return analogClock.isClock_theme_enabled;}
    public CalcParam global_clock_list(int ival){return analogClock.global_clock_list.get(ival);}
    public float[] analogClockbackgnd_color2() {return analogClock.backgnd_color2;}
    public float[] analogClockbackgnd_color(){return analogClock.backgnd_color;}
    public void set_clock_setting(String key, boolean enable){settingPlugin.set_clock_setting(key, enable);}
    public int offset_second(){return activeSolatPlugin.offset_second;}
    public boolean offset_enabled(){return activeSolatPlugin.offset_enabled;}
    public boolean active_solat_started(){return activeSolatPlugin.active_solat_started;}
    public void stopPlaysolatbackgndVideo(String calling_id){ videoPlugin.stopPlaysolatbackgndVideo(calling_id);}
    public void clear_overlay_texture(){videoPlugin.clear_overlay_texture();}
    /**
     * Until activeSolatPlugin.delayed_started is true, the base class update is skipped
     * completely. In that period, once init_done is set, only the next solat time is refreshed.
     * Before init_done, nothing is updated.
     */
    @Override
    protected void child_update(long lappsed, long current_time){
        if(activeSolatPlugin.delayed_started) {
            super.child_update(lappsed, current_time);
        }else if(init_done){
            activeSolatPlugin.update_next_solat_time(lappsed, current_time);
        }
    }

    /**
     * Only current_time is passed on; l_elapsed is accepted for a uniform update signature but not
     * used.
     */
    public void update_live_board(long l_elapsed, long current_time){
        liveDisplayBoard.update_display(current_time);
    }
    @Override
    public  void hideSolatTimeFrame(){solatTimePlugin.hide_frame = true;}
    @Override
    public void showSolatTimeFrame(){solatTimePlugin.hide_frame = false;}
    @Override
    public void setSolatTimeBottomAlign(int val){solatTimePlugin.scrollType = val;}
    /**
     * Sets the solat frame's forced y position; unlike the methods around it, this one does not
     * override a base class method.
     */
    public void setSolatTimeTop(float val) {solatTimePlugin.forced_y = val;}
    @Override
    public float getSolatTimeHeight(){return solatTimePlugin.solat_time_height;}
    @Override
    public boolean getForcedLocation(){return analogClock.digital_clock_forced;}
    @Override
    public void unsetSolatTimeBottomAlign(){solatTimePlugin.scrollType = 0;}
    @Override
    public int getSolatTimeBottomAlign(){return solatTimePlugin.scrollType;}

    /**
     * Per-frame refresh. It stretches the "backgnd_overlay_seed" texture over the whole screen,
     * draws the dynamic plugin, recomputes the specialist panel geometry from the current flags,
     * advances the clock's global time and updates theater mode. The geometry is recalculated on
     * every call, so flag changes take effect on the next frame.
     */
    public void update_all(long lapsed, long current_time){
        TextureObject backgnd = sceneSprite.texture_list.get("backgnd_overlay_seed");
        if(backgnd != null){
            backgnd.visible = true;
            // The factors 0.0 and 1.0 turn screen fractions into pixels, so the target rectangle
            // is (0, 0) to (mScreenWidth, mScreenHeight). On a 1920x1080 screen that is
            // 0,0,1920,1080. The texture's own source rectangle and colour are passed through
            // unchanged.
            backgnd.convertTextToTriangleInfo(0.0f * mScreenWidth,
                    0.0f * mScreenHeight,
                    1.0f * mScreenWidth,
                    1.0f * mScreenHeight, backgnd.s_x, backgnd.s_y, backgnd.s_w, backgnd.s_h,
                    backgnd.color);
        }
        dynamicPlugin.Draw(current_time);
        get_side_content_setting();
        analogClock.update_global_time(current_time);
        theaterModePlugin.update(current_time);
    }
    public void start_play_quran(boolean play_quran_mode){quranPlugin.start_play_quran(play_quran_mode);}
    public boolean play_quran_start(){return quranPlugin.play_quran_start;}

    public void queueDisplayPluginclear_texture(){queueDisplayPlugin.clear_texture();}
    /**
     * Logs the calling id and the current banner index before the reset, so the log shows which
     * index was active when the reset was requested.
     */
    public void bannerPluginresetBanner(String calling_id){
        Log.d(tag, calling_id + ": getNextBanner:" + bannerPlugin.current_banner_index + " " + "bannerPluginresetBanner:");
        bannerPlugin.resetBanner();
    }

    public  void check_quran_ready(){quranPlugin.check_quran_ready();}
    public int quranPluginsuraID(){return quranPlugin.suraID;}
    public int quranPluginverseID(){return quranPlugin.verseID;}
    public boolean qos_mode(){return qosPluggin.qos_mode;}
    public void quranPluginsuraID(int val){quranPlugin.suraID = val;}
    public void quranPluginverseID(int val){quranPlugin.verseID = val;}
    public void bannerPluginclear_texture (String calling_id){bannerPlugin.clear_texture(calling_id);}
    public void bannerPluginclear_texture (){bannerPlugin.clear_texture();}
    public boolean banner_hold (){return bannerPlugin.banner_hold;}
    @Override
    public void clear_texture(){
        clear_texture("glSignageEx");
    }
    /**
     * Clears textures in two phases. Under _mutex it updates the scroll flag and removes the
     * "overlay" entries. After the lock is released it asks the Quran-play, queue, specialist,
     * banner and scroll plugins to clear their own textures.
     */
    public void clear_texture(String calling_id){
        _mutex.lock();
        // bscroll_text_enabled is switched back on when not in reduced mode, when Quran play mode
        // is on, or when reduced_mode just changed compared with last_reduced_mode. A forced solat
        // view blocks it in every case.
        if(!reduced_mode || quranPlugin.play_quran_mode || (last_reduced_mode != reduced_mode) ){
            if(!forced_solat){
                bscroll_text_enabled = true;
            }
            Log.d(tag, "texture cleared!");
        }
        // "overlay" is removed from both texture_list and file_list. "aseed_overlay" is freed only
        // when "overlay" was present, so a missing "overlay" leaves "aseed_overlay" in place.
        TextureObject view_texture = sceneSprite.texture_list.get("overlay");
        if(view_texture != null) {
            sceneSprite.texture_list.remove("overlay");
            file_list.remove("overlay");
            view_texture = sceneSprite.texture_list.get("aseed_overlay");
            if (view_texture != null) {
                // The lock is released while remove_texture runs and taken again right after, so
                // the single unlock that follows still matches the lock taken at the start of the
                // method.
                _mutex.unlock();
                remove_texture(view_texture.texturenr, "aseed_overlay");
                _mutex.lock();
            }
        }
        _mutex.unlock();
        quranPlayPlugin.clear_texture();
        queueDisplayPlugin.clear_texture();
        specialistPlugin.clear_texture(calling_id);
        // While bannerPlugin.banner_hold is set, the banner texture survives a general clear.
        // bannerPluginclear_texture clears it without this check.
        if(!bannerPlugin.banner_hold) {
            bannerPlugin.clear_texture(calling_id);
        }
        scrollPlugin.clear_texture();
    }
    @Override
    public  void init_texture() {
        super.init_texture();
        dynamicPlugin.init();
    }
    public boolean count_down_square_backgnd(){return countDownEvent.count_down_square_backgnd;}
    public int global_clock_list_size(){return analogClock.global_clock_list.size();}
    public void update_scroll_text(long lapsed, long current_time){scrollPlugin.update_scroll_text(lapsed, current_time);}

    public void init_count_down_event(){countDownEvent.init_count_down_event();}
    public void update_scroll_page(long lapsed, long current_time){scrollPlugin.update_scroll_page(lapsed, current_time);}
    public boolean pluggin_display_toggle(){return specialistPlugin.pluggin_display_toggle;}
    /**
     * Passes true only when neither forced_mode nor forced_solat is set and either the specialist
     * display toggle or the committee display toggle is on. Every other case passes false, so the
     * plugin gets called on every frame in both cases.
     */
    public void update_doctor_list(long lapsed, long current_time) {
        if(!forced_mode && !forced_solat && (specialistPlugin.pluggin_display_toggle || specialistPlugin.committee_display_toggle)) {
            specialistPlugin.update_doctor_list(true, lapsed, current_time);
        }else{
            specialistPlugin.update_doctor_list(false, lapsed, current_time);
        }
    }
    public boolean auto_play_mode(){return quranPlugin.auto_play_mode;}
    public void quran_start_playing(boolean start){quranPlugin.quran_start_playing = start;}
    public boolean quran_start_playing(){return quranPlugin.quran_start_playing;}
    public void play_quran_start(boolean start){quranPlugin.play_quran_start = start;}
    public void update_banner(long lappsed){bannerPlugin.update_banner(lappsed);}
    public void update_service_button(boolean show_service, long lappsed, long current_time){qTicketPlugin.update_service_button(show_service, lappsed, current_time);}

    public void display_specialist_images(){
        // Images are generated only when committee display is enabled, queue display mode is off
        // and no specialist array has been loaded yet. Once sp_array is non-null this no longer
        // calls gen_doc_img.
        if(specialistPlugin.enable_committee_display && !queue_display_mode && sp_array() == null ) {
            gen_doc_img();
        }
    }
    /**
     * True when the specialist toggle is off or no specialist array is loaded; false only when
     * both are present.
     */
    public boolean is_speclialist_not_exist(){return !specialistPlugin.pluggin_display_toggle || !isPlugginArrayOk();}
    public void update_inner_banner_position(){bannerPlugin.update_inner_banner_position();}

    /**
     * Flips the specialist display toggle in one of three ways: enlarged countdown without
     * video-as-live, queue display mode, or the default. In the first two, committee_delay_counter
     * limits how often the toggle may turn on. Whenever the toggle ends up off,
     * inner_banner_enabled is set true so a banner fills the space.
     */
    public void  setSpecialistToggleStatusChange(){
        if(enlarge_count_down && !video_as_live){
            specialistPlugin.pluggin_display_toggle = !specialistPlugin.pluggin_display_toggle;
            // The toggle may come on only when the counter is 0 before this call. The counter then
            // counts up and wraps to 0 after passing committee_delay_counter_max. With a max of 2
            // the counter runs 0,1,2,3→0, so the toggle is on for one call in three.
            if (specialistPlugin.pluggin_display_toggle && specialistPlugin.committee_delay_counter > 0) {
                specialistPlugin.pluggin_display_toggle = false;
            }
            specialistPlugin.committee_delay_counter++;
            if (specialistPlugin.committee_delay_counter > specialistPlugin.committee_delay_counter_max) {
                specialistPlugin.committee_delay_counter = 0;
            }
            if(!specialistPlugin.pluggin_display_toggle) {
                inner_banner_enabled = true;
            }
            // Outside queue display mode and solat_time_pause, the toggle is forced back on after
            // the counter logic, so the specialist panel stays visible in that case. The
            // inner_banner_enabled flag set just above is kept.
            if(!queue_display_mode && !solat_time_pause){
                specialistPlugin.pluggin_display_toggle = true;
            }
        }else
        if(queue_display_mode){
            specialistPlugin.pluggin_display_toggle = !specialistPlugin.pluggin_display_toggle;
            if (specialistPlugin.pluggin_display_toggle && specialistPlugin.committee_delay_counter > 0) {
                specialistPlugin.pluggin_display_toggle = false;
            }
            specialistPlugin.committee_delay_counter++;
            if (specialistPlugin.committee_delay_counter > specialistPlugin.committee_delay_counter_max) {
                specialistPlugin.committee_delay_counter = 0;
            }
            if(!specialistPlugin.pluggin_display_toggle) {
                inner_banner_enabled = true;
            }
        }else {
            // Default branch: a plain flip with no delay counter. Unless solat_time_pause is set,
            // the toggle is then forced on, so a flip to off only shows while the pause is active.
            specialistPlugin.pluggin_display_toggle = !specialistPlugin.pluggin_display_toggle;
            if(!specialistPlugin.pluggin_display_toggle) {
                inner_banner_enabled = true;
            }
            if(!solat_time_pause){
                specialistPlugin.pluggin_display_toggle = true;
            }
        }
    }
    /**
     * Same counter-limited flip as setSpecialistToggleStatusChange when in queue display mode.
     * Outside queue mode, inner_banner_enabled is set true when the toggle turns off and then
     * inverted.
     */
    public void  setSpecialistToggleStatus(){
        if(queue_display_mode) {
            specialistPlugin.pluggin_display_toggle = !specialistPlugin.pluggin_display_toggle;
            if (specialistPlugin.pluggin_display_toggle && specialistPlugin.committee_delay_counter > 0) {
                specialistPlugin.pluggin_display_toggle = false;
            }
            specialistPlugin.committee_delay_counter++;
            if (specialistPlugin.committee_delay_counter > specialistPlugin.committee_delay_counter_max) {
                specialistPlugin.committee_delay_counter = 0;
            }
            if(!specialistPlugin.pluggin_display_toggle) {
                inner_banner_enabled = true;
            }
        }else{
            specialistPlugin.pluggin_display_toggle = !specialistPlugin.pluggin_display_toggle;

            if(!specialistPlugin.pluggin_display_toggle) {
                inner_banner_enabled = true;
            }
            // Tracing the non-queue branch: toggle on→off sets inner_banner_enabled true and the
            // inversion makes it false. Toggle off→on leaves it unchanged and then inverts it. The
            // toggle is then forced on unless solat_time_pause is set.
            inner_banner_enabled = !inner_banner_enabled;
            if(!solat_time_pause) {
                specialistPlugin.pluggin_display_toggle = true;
            }

        }
    }

    /**
     * Each guard returns without effect: before init_done, when layout changes are disabled, when
     * img already equals get_img, or while the layout plugin is setting the background. The check
     * on get_img lets per-frame callers such as quran_plugin_set call set_img(7) repeatedly, while
     * only the first call changes anything.
     */
    public void set_img(int img){
        if(!init_done)return;
        if(!layout_change_enabled)return;
        if(img == get_img || layoutPlugin.setting_back_in_progress){
            return;
        }
        String log_tag = "glSignageEx";
        Log.d(log_tag,"set_img: mode:" + img + " prev_mode:" + get_img + " prev_post:" + prev_position_mode);
        // get_img is updated before position_change runs, so a nested call back into set_img with
        // the same value returns early. Message 410 is posted only for a non-zero img; set_img(0)
        // records the value and re-applies the previous position without posting.
        get_img = img;
        position_change(prev_position_mode);
        if(img != 0){// image
            PostMessage(410, null, img);
        }
    }
    public boolean position_changed() {
        return layoutPlugin.position_changed;
    }
    public float get_solat_time_texture(Canvas canvas, Paint paint, float alpha){return solatTimePlugin.get_solat_time_texture(canvas, paint, alpha);}
    public float get_qos_texture(Canvas canvas, Paint paint, float alpha, float scaleX){
        return qosPluggin.get_qos_texture(canvas, paint, alpha, scaleX);}
    public float get_imp_date_custom(Canvas canvas, Paint paint, float alpha, float scaleX){return countDownEvent.get_imp_date_custom(canvas, paint, alpha, scaleX);}
    public void generate_qos_texture(float scaleX){qosPluggin.generate_qos_texture(scaleX);}

    public void set_clock_theme(){analogClock.set_clock_theme();}
    public void update_progress(long lappsed){progressPlugin.update_progress(lappsed);}
    public void create_progress(boolean incremental){progressPlugin.create_progress(incremental);}
    public void update_queue_unit(long lappsed, long current_time){queueDisplayPlugin.update_queue_unit(lappsed, current_time);}
    public void update_queue_scroll(boolean scroll_enable, long lappsed, long time_passed){
        queueDisplayPlugin.update_queue_scroll(scroll_enable, lappsed, time_passed);}

    public void update_title_plugin(long lapsed){titlePlugin.update_title_plugin(lapsed);}
    public void setup_solat_type(){solatTimePlugin.setup_solat_type();}
    public void update_play_quran(long lapsed){quranPlayPlugin.update_play_quran(lapsed);}
    public boolean update_digital_clock(long lapsed, float clock_x, float clock_y, float clock_w, float clock_h){
        return  analogClock.update_digital_clock(lapsed, clock_x, clock_y, clock_w, clock_h);
    }
    public void update_solat_times(long lapsed) {
        solatTimePlugin.update_solat_times(lapsed);
    }
    public void update_next_solat_time(long lappsed, long current_time){activeSolatPlugin.update_next_solat_time(lappsed, current_time);}
    public void always_single_mode(){specialistPlugin.always_single_mode = true;}
    /**
     * With both qos_mode and ward_info set, the live display board supplies the next page of bed
     * information and its result is returned. Otherwise the specialist plugin generates the doctor
     * images.
     */
    public boolean gen_doc_img(){
        Log.d(tag, "gen_doc_img qosmode:" + qosPluggin.qos_mode + " ward_info:" + ward_info);
        if(qosPluggin.qos_mode && ward_info){
            Log.d("liveDisplayboard", "get_bed_info: committe_display_max_time:" + specialistPlugin.committe_display_max_time);
            return liveDisplayBoard.get_next_texture_page();
        }else {
            return specialistPlugin.gen_doc_img();
        }
    }
    public JSONArray sp_array(){return specialistPlugin.sp_array;}
    public float get_cdown_x(){return countDownEvent.x;}
    public float get_cdown_y(){return countDownEvent.y;}
    public float get_cdown_w(){return countDownEvent.w;}
    public float get_cdown_h(){return countDownEvent.h;}
    /**
     * Adds the real time since the previous call to debug_lapse and logs a state snapshot only
     * once the total passes 1500 ms, then resets it. Called every 500 ms, it logs on every fourth
     * call, since 2000 is the first total above 1500.
     */
    public void disp_debug_info(){
        long current_time = System.currentTimeMillis();
        long lapse = current_time- last_debug_time;
        last_debug_time =  current_time;
        debug_lapse += lapse;
        if(debug_lapse > 1500){
            int committee_len = 0;
            boolean allbanner = false;
            boolean square_banner = false;
            boolean committee = false;
            // The flags below only reduce content arrays to present/absent and a length for the
            // log line; nothing here changes state apart from the debug timers.
            if(!(specialistPlugin.sp_array == null)){
                committee = true;
                committee_len = specialistPlugin.sp_array.length();
            }else{
                committee = false;
            }
            if(get_allbanner_content() == null){
                allbanner = false;
            }else{
                allbanner = true;
            }
            if(get_square_banner_content() == null){
                square_banner = false;
            }else{
                square_banner = true;
            }
            Log.d(tag, "solat_time_pause:" + solat_time_pause + " is_activate:" + is_activate + " live_input:" + live_input +
                    " banner_content:" + square_banner + " allbanner:" + allbanner +
                    " square_mode:" + square_mode + " bscroll_started:" +
                    bscroll_started + " global_time:" + global_time + " time_accumlated:" + time_accumlated +
                    " global_time_enable:" + global_time_enable + " clock_square_backgnd:" + analogClock.clock_square_backgnd +
                    " count_down_square_backgnd:" + countDownEvent.count_down_square_backgnd +
                    " solat_time_square_backgnd:" + solatTimePlugin.solat_time_square_backgnd +
                    " listing_toggle:" + specialistPlugin.listing_toggle +
                    " specialist_plugin_started:" + specialistPlugin.specialist_toggle_start +
                    " display_lapse:" + specialistPlugin.display_lapse + " min last_query:" + specialistPlugin.last_query + " last_ended:" + specialistPlugin.last_ended +
                    " pluggin item index:" + specialistPlugin.pluggin_item_index + " plugginid:" + plugginid +
                    " wait id:" + inner_plugginid +
                    " count:" + committee_len  + " reduced_mode:" + reduced_mode +
                    " specialist_content:" + committee);

            JSONArray jbanner_content = get_jbanner_content();
            int banner_len = 0;
            if(jbanner_content != null){
                banner_len = jbanner_content.length();
            }
            Log.d(tag, "init_done:" + init_done + " banner_start_enabled:" + banner_start_enabled() +
                            " query_request_issued:" + query_request_issued +
                            " content_type:" + content_type + " display_content:" +
                            display_content + " banner:" + banner_len + " time_accumlated:" +
                            time_accumlated + " interval_limit:" + interval_limit + " change_enabled:" +
                            change_enabled + " banner-index:" + bannerPlugin.banner_index + " current-index:" + bannerPlugin.current_banner_index);
            {
                // The top background geometry is logged only when both "top_backgnd" and
                // "venue_name_horiz" textures exist, because the line reads the z-order of both.
                TextureObject backgnd = sceneSprite.texture_list.get("top_backgnd");
                if(backgnd != null){
                    TextureObject clockObj = sceneSprite.texture_list.get("venue_name_horiz");
                    if(clockObj != null){
                        Log.d(tag, "top_backgnd: x:" + backgnd.x +
                                " y:" + backgnd.y +
                                " w:" + backgnd.w +
                                " h:" + backgnd.h +
                                " visible:" + backgnd.visible +
                                " z:" + backgnd.z_order +
                                " alphacolor:" + backgnd.color[3] +
                                " venue_name_horiz.z:" + clockObj.z_order
                        );
                    }
                }
            }
            debug_lapse = 0;
        }
    }
    /**
     * Runs each frame to decide forced views around the next solat time and to count down manual
     * Quran play. Each branch sets forced_mode, a forced_type code and a set_img value.
     * play_quran_duration drops by one per call, so its unit is calls of this method.
     */
    public void quran_plugin_set(float duration_prior_to_azan){
        int next_waktu = solatcalc.next_waktu;

        // Only next_waktu values 2, 4, 5, 6 and 7 enter the near-solat logic. For any other value,
        // only the manual Quran handling at the end of the method runs.
        if(next_waktu == 2 || next_waktu == 4 || next_waktu == 5 || next_waktu == 6 || next_waktu == 7) {
            // Both sides are divided by 60, so this is the same as time2solat <
            // duration_prior_to_azan. For example, time2solat 600 against a parameter of 900 gives
            // 10 < 15, so the solat is treated as close.
            if( (solatcalc.time2solat/60.0) < (duration_prior_to_azan/60.0f)) {//If solat time is close
                // Quran play that is already running becomes forced type 6 with image 8 and loses
                // one unit per call. Starting from 3, it reaches 0 on the third call, and play
                // mode then switches off.
                if(quranPlugin.play_quran_mode) {
                    forced_mode = true;
                    quranPlugin.play_quran_duration --;
                    forced_type = 6;
                    if (square_mode) {
                        square_mode = false;
                    }
                    set_img(8);
                    if(quranPlugin.play_quran_duration <= 0){
                        quranPlugin.play_quran_duration = 0;
                        quranPlugin.play_quran_mode = false;
                    }
                }else{
                    // Without Quran play, the forced type 4 view with image 1 is shown only while
                    // solat_time_pause or the calculator's simulation is on. In any other state
                    // nothing is forced here.
                    if(solat_time_pause || solatcalc.simulate_enabled) { // stop signage for prayer-time
                        forced_mode = true;
                        if(square_mode){
                            square_mode = false;
                        }
                        forced_type = 4;
                        set_img(1);
                    }
                }
                // Inside the window, both auto-play flags are cleared on every call, even when no
                // forced view was chosen above.
                quranPlugin.auto_play_quran_stopped = false;
                quranPlugin.auto_play_mode = false;
            }
            // auto-play quran before azan when no forced view is displayed
            if(quranPlugin.enable_autoplay_quran && !forced_mode && !quranPlugin.auto_play_quran_stopped){
                // The schedule table is indexed by the active solat plugin's day and solat
                // indexes, so both must be within the array's bounds. This check runs only when
                // autoplay is enabled, nothing is forced and autoplay was not stopped.
                if(auto_play_quran_day[activeSolatPlugin.day_index][activeSolatPlugin.solat_index]){
                    // Here time2solat/60 is compared with the plugin's own duration_prior_to_azan,
                    // which is not divided, unlike the parameter check above. With time2solat 600
                    // and a plugin value of 15, 10 < 15 passes.
                    if( (solatcalc.time2solat/60.0) <  quranPlugin.duration_prior_to_azan && (solat_time_pause || solatcalc.simulate_enabled)){
                        if(!quranPlugin.play_quran_mode){
                            forced_mode = true;
                            quranPlugin.auto_play_mode = true;
                            forced_type = 7;
                            if(square_mode){
                                square_mode = false;
                            }
                            set_img(6);
                        }else{
                            // When Quran play is already on, this switches to forced type 8 with
                            // image 7 and resets the remaining duration to 30 calls, so the
                            // countdown at the end of the method starts over from 30.
                            forced_mode = true;
                            forced_type = 8;
                            set_img(7);
                            quranPlugin.play_quran_duration = 30;
                        }
                    }
                }
            }
        }

        JSONArray  bannerArray = play_quran_mode()?bannerPlugin.all_banner:bannerPlugin.square_banner_array;
        // Manual Quran play when nothing is forced and autoplay is not active. Above 45 units,
        // forced type 5 with image 6 is used. At 45 or below, type 6 with image 7 is used until 0.
        // Starting at 47: two calls in the first phase (47→46→45), then 45 calls in the second
        // until play mode ends at 0.
        if(!forced_mode  && !quranPlugin.auto_play_mode) {
            if(!queue_display_mode) {
                if (quranPlugin.play_quran_mode && quranPlugin.play_quran_duration > 45) {
                    forced_mode = true;
                    quranPlugin.auto_play_mode = false;
                    position_change(6);
                    forced_type = 5;
                    set_img(6);
                    quranPlugin.play_quran_duration--;
                } else if (quranPlugin.play_quran_mode) {
                    forced_mode = true;
                    forced_type = 6;
                    if (square_mode) {
                        square_mode = false;
                    }
                    quranPlugin.play_quran_duration--;
                    set_img(7);
                    if (quranPlugin.play_quran_duration <= 0) {
                        quranPlugin.play_quran_duration = 0;
                        quranPlugin.play_quran_mode = false;
                    }
                }
            }else{
                // In queue display mode, manual Quran play is cancelled at once by zeroing its
                // duration and clearing the mode, instead of being shown.
                if(quranPlugin.play_quran_mode){
                    quranPlugin.play_quran_duration = 0;
                    quranPlugin.play_quran_mode = false;
                }
            }
        }
    }

    public void auto_play_quran_stopped(boolean val){quranPlugin.auto_play_quran_stopped = val;}
    public boolean enable_autoplay_quran(){return quranPlugin.enable_autoplay_quran;}
    public float[] get_digital_clock_color(){return analogClock.get_digital_clock_color();}

    public void setup_solat_time(String tag){
        // Source coordinates are set up only after the solat plugin has its jso data; before that
        // the call does nothing.
        if(solatTimePlugin.jso != null) {
            solatTimePlugin.setup_source_coor(tag);
        }
    }

    /**
     * The parameter named tag hides the field, so the caller's string is used as the log tag as
     * well as in the message. Elapsed global time is cleared only when global_time was on.
     */
    public void reset_global_time(String tag){
        Log.d(tag, tag + " reset global_time:" + global_time);
        if(global_time){
            global_time_elapsed = 0;
            global_time = false;
            Log.d(tag, "reset global_time:" + global_time);
        }
    }
    public boolean isPlugginArrayOk(){
        return specialistPlugin.sp_array!=null;
    }
    public float banner_duration(){return bannerPlugin.banner_duration;}
    public int banner_index(){return bannerPlugin.banner_index;}
    public boolean is_video_content_available() {
        return videoPlugin.jvideo_array != null;
    }

    /**
     * Advances the square banner rotation. The source is all_banner during Quran play or theater
     * mode, and square_banner_array otherwise. It returns false when that array is null, when the
     * list or rotation limit is reached, or when the next item cannot be read, and true while the
     * rotation continues.
     */
    public boolean get_square_content(long lapsed){
        JSONArray bannerArray = play_quran_mode() || theater_mode() ?bannerPlugin.all_banner:bannerPlugin.square_banner_array;
        if(bannerArray != null) {
            // The shown duration counts down only until the banner reports it has started, so the
            // countdown covers the wait for the item to begin.
            if(!bannerPlugin.banner_started) {
                bannerPlugin.banner_duration -= lapsed;
            }
            // While the current item still has time, a request is pending or the background is
            // being set, nothing is posted. The call still returns false at the last index or once
            // square_rotation reaches max_square_rotation.
            if(bannerPlugin.banner_duration > 0 || bannerPlugin.banner_request_issued || layoutPlugin.setting_back_in_progress) {
                if (bannerPlugin.banner_index + 1 >= bannerArray.length() || square_rotation >= max_square_rotation) {
                    return false;
                }
            }else {
                Log.d(tag, "simulate_n: 1.banner_index:" + bannerPlugin.banner_index);
                // At the end of the list the index wraps to -1 and the rotation count goes up. For
                // example, with 3 banners and banner_index 2, 2+1 >= 3 wraps it, and
                // square_rotation goes from 0 to 1. With max_square_rotation 1 the method then
                // returns false.
                if (bannerPlugin.banner_index + 1 >= bannerArray.length()) {// end of list, restart from the first banner
                    Log.d(tag, "simulate_n: 3.banner_index:" + bannerPlugin.banner_index);
                    bannerPlugin.banner_index = -1;
                    Log.d(tag, "getNextBanner:" + bannerPlugin.current_banner_index);
                    square_rotation++;
                    if (square_rotation >= max_square_rotation) {
                        return false;
                    }
                } else {
                    if (bannerPlugin.banner_index + 1 >= bannerArray.length()) {
                        return false;
                    }
                    try {
                        Log.d(tag, "simulate_n: 2.banner_index:" + bannerPlugin.banner_index);
                        // The next item is sent as message 407. current_banner_index and
                        // banner_request_issued are updated only after getJSONObject succeeds, so
                        // a failed read leaves the index where it was.
                        JSONObject bannerContent = bannerArray.getJSONObject(bannerPlugin.banner_index + 1);
                        bannerPlugin.current_banner_index = bannerPlugin.banner_index + 1;
                        boolean res = bannerContent.has("design");
                        Log.d(tag, "getNextBanner: 2.banner-file:" + bannerContent.optString("file") + " banner-index:" + (bannerPlugin.current_banner_index) + " design:" + res + " len:" + bannerArray.length());
                        PostMessage(407, bannerContent);//Do not use playlist.
                        bannerPlugin.banner_request_issued = true;
                    } catch (JSONException e) {
                        return false;
                    }
                    try {
                        if (1 == 0) throw new JSONException(tag);
                        if (square_rotation >= max_square_rotation) {
                            return false;
                        }
                    } catch (JSONException e) {
                    }
                }
            }
            return true;
        } else{
            return false;
        }
    }
    /**
     * Advances the background video list one item per completion signal and returns true in every
     * case. The completion flag is cleared before message 413 is posted, so one completion starts
     * at most one next item. At the end of the list nothing is posted, and back_video_index is not
     * reset here.
     */
    public boolean get_backgnd_view(long lappsed){
        if(backgndvideoView != null && videoPlugin.jbackvideo_array != null){
            if(back_video_index + 1 < videoPlugin.jbackvideo_array.length()){
                if(videoPlugin.backgnd_video_completion) {
                    try {
                        videoPlugin.backgnd_video_completion = false;
                        JSONObject videoContent = videoPlugin.jbackvideo_array.getJSONObject(back_video_index + 1);
                        // The item's "inner_banner_pause" value takes effect only when live_input,
                        // float_enabled and video_as_live are all set. In any other case,
                        // including a missing key, the pause is cleared.
                        if(videoContent.has("inner_banner_pause")){
                            if(live_input && float_enabled && video_as_live){
                                videoPlugin.inner_banner_pause = videoContent.optBoolean("inner_banner_pause");
                            }else{
                                videoPlugin.inner_banner_pause  = false;
                            }
                        }else{
                            videoPlugin.inner_banner_pause  = false;
                        }
                        PostMessage(413, videoContent, back_video_index + 1);
                    } catch (JSONException e) {
                    }

                }
            }else if(back_video_index + 1 >= videoPlugin.jbackvideo_array.length()){

            }
        }else{
            // With no background video view or no background list, the inner banner pause is
            // cleared, so a pause left over from an earlier list does not stay in effect.
            videoPlugin.inner_banner_pause  = false;
        }
        return true;
    }
    public boolean get_scroll_status(){
        // True only when the scroll plugin has not started, start_i is 0 and i_first is false,
        // which is the idle state of the scroll plugin.
        return !(scrollPlugin.started || scrollPlugin.start_i != 0 || scrollPlugin.i_first == true);
    }
    public boolean is_endOfPlaylist(){
        // Detects a finished playlist: get_content_pause resets banner_index to -1 at the end
        // while current_banner_index still holds the last item. The check then sets the current
        // index to -1, so each wrap is reported once. With 3 items: index -1, current 2 → true,
        // and the next call returns false.
        if(bannerPlugin.banner_index < 0 && bannerPlugin.current_banner_index > 0){
            bannerPlugin.current_banner_index = -1;
            return true;
        }
        return false;
    }
    public JSONArray get_video_content(){return videoPlugin.jvideo_array;}
    public JSONArray get_square_banner_content(){return bannerPlugin.square_banner_array;}
    public JSONArray get_allbanner_content(){

        // Returns the head of the all-banner queue, or null when the queue is empty; the element
        // is not removed.
        if(play_list_all.size() > 0){
            return play_list_all.get(0);
        }
        return null;
    }
    public JSONArray get_jbanner_content(){
        // Returns the head of the banner playlist queue without removing it, or null when empty.
        // disp_debug_info uses it only for its length.
        if(play_list.size() > 0){
            return play_list.get(0);
        }
        return null;
    }
    public void video_index(int val){videoPlugin.video_index = val;}
    public JSONArray get_backvideo_content(){return videoPlugin.jbackvideo_array;}

    /**
     * Specialist rotation starts in one of two ways. In qos ward mode it starts at once.
     * Otherwise, once a specialist array exists, display_lapse counts up to limit_display minutes.
     * With limit_display 2 that is 2*60*1000 = 120000 ms. At that point the lapse resets, and
     * rotation starts only if live_input or float_enabled is set; otherwise counting begins again.
     */
    public void getSpecialistToggle(long lapsed){
        if(!specialistPlugin.specialist_toggle_start){
            if(qosPluggin.qos_mode && ward_info){
                specialistPlugin.specialist_toggle_start = true;
            }else if(specialistPlugin.sp_array == null){

            }else{
                specialistPlugin.display_lapse += lapsed;
                if(specialistPlugin.display_lapse > (specialistPlugin.limit_display*60*1000)) {
                    specialistPlugin.display_lapse = 0;
                    if(live_input || float_enabled) {
                        specialistPlugin.specialist_toggle_start = true;
                    }
                }
            }
        }

        // Once started, the specialist display is advanced on every call; this method never clears
        // specialist_toggle_start.
        if(specialistPlugin.specialist_toggle_start) {
            specialistPlugin.getSpecialistDisplay(lapsed);
        }
    }
    /**
     * Picks and requests the next content item for index 0 (banners) or 1 (videos). It returns
     * true when a request was posted or a list end was handled with content to show, and false
     * otherwise. A negative content_type turns it off before any timer counts.
     */
    public boolean get_content_pause(int index, long lappsed){
        String tag_name = null;
        if(content_type < 0){
            return false;
        }
        // Both timers advance by the frame's elapsed time on every call. They drive the periodic
        // messages 396 and 395 further down, whichever list ends up being used.
        content_lapse += lappsed;
        backgnd_set_lapse += lappsed;
        JSONArray playArray = null;
        // Under the lock, the head of play_list is preferred and jbanner_array is the fallback.
        // The lock is released before the rest of the method, so only this read of the head is
        // atomic.
        _playlist_mutex.lock();
        if(play_list.size() > 0) {
            playArray = play_list.get(0);
            tag_name = "playlist";
        }else {
            playArray = bannerPlugin.jbanner_array;
            tag_name = "jbanner";
        }
        _playlist_mutex.unlock();

        // Index 1 always uses the video array, even if it is null. Otherwise, with live input, no
        // solat pause and an all_banner array, the head of play_list_all replaces the choice, read
        // under the lock again, and all_banner is the fallback.
        if(index == 1) {
            playArray = videoPlugin.jvideo_array;
        }else if(!solat_time_pause && live_input && bannerPlugin.all_banner != null){
            _playlist_mutex.lock();
            if(play_list_all.size() > 0) {
                playArray = play_list_all.get(0);
                tag_name = "playlist";
            }else{
                playArray = bannerPlugin.all_banner;
                tag_name = "allbanner";
            }
            _playlist_mutex.unlock();
        }
        else if(playArray == null || playArray.length() == 0){
            // a list that never came is an empty one
            playArray = bannerPlugin.all_banner != null ? bannerPlugin.all_banner : new JSONArray();
            // The fallback list is labelled "allbanner", the label that appears in the
            // "getNextBanner" log lines.
            tag_name = "allbanner";
        }
        // Message 396 is posted at most about once per second of lapsed time, and only when
        // background setting is enabled and no background change is already in progress. The timer
        // resets either way.
        if(backgnd_set_lapse > 1000){
            backgnd_set_lapse = 0;
            if(set_backgnd_enabled && !layoutPlugin.setting_back_in_progress){
                Log.d(tag, "backgnd_set_lapse:0 396: posted setting_back_in_progress:" + layoutPlugin.setting_back_in_progress);
                PostMessage(396);
            }
        }
        // Message 395 is posted each time more than 10000 ms have built up. With 16 ms frames that
        // is about every 626 calls.
        if(content_lapse > 10000){
            content_lapse = 0;
            PostMessage(395);
        }
        switch(index) {
            case 0://case 0 for banner.
                JSONObject bannerContent;
                // Committee content takes priority; when the specialist plugin handles committee
                // content this frame, no banner is requested.
                if(specialistPlugin.getComitteeContent("get:committee ", lappsed)){
                    return false;
                }
                // When a banner is never reported as started, its duration keeps falling. Below
                // -60000, one minute past its end, the pending request flag is cleared and the
                // duration set to 0, so the check below can issue a request again.
                if(!bannerPlugin.banner_started) {
                    bannerPlugin.banner_duration -= lappsed;
                    if(bannerPlugin.banner_duration < -60000){
                        bannerPlugin.banner_request_issued = false;
                        bannerPlugin.banner_duration = 0;
                    }
                }
                boolean duration_finished = false;

                // A banner_duration_max of 0 means the item ends only when its duration has run
                // out and videoView is no longer playing. An IllegalStateException from isPlaying
                // counts as not finished. With any other max, the duration running out is enough.
                if(bannerPlugin.banner_duration_max == 0){
                    if(bannerPlugin.banner_duration <= 0) {
                        try{
                            duration_finished = (videoView.isPlaying()?false:true);
                        }catch(IllegalStateException e){
                            duration_finished = false;
                        }
                    }else{
                        duration_finished = false;
                    }
                }else{
                    if(bannerPlugin.banner_duration <= 0) {
                        duration_finished = true;
                    }else{
                        duration_finished = false;
                    }
                }
                if (duration_finished && !bannerPlugin.banner_request_issued) {//if needs to play signage
                    // End of the list. The consumed list is removed from a queue only if it is
                    // still that queue's head object (identity, not equality), so a head that
                    // changed in the meantime is kept. The index is then reset to -1.
                    if (bannerPlugin.banner_index + 1 >= playArray.length()) {
                        _playlist_mutex.lock();
                        if(play_list.size() > 0 && playArray == play_list.get(0)){
                            play_list.remove(0);
                            Log.d(tag, "banner-file: top-playlist: removed");
                        }
                        if(play_list_all.size() > 0  && playArray == play_list_all.get(0)){
                            play_list_all.remove(0);
                            Log.d(tag, "banner-file: top-playlist-all: removed");
                        }
                        _playlist_mutex.unlock();
                        bannerPlugin.banner_index = -1;
                        inner_banner_enabled = false;
                        // A list marked as not enabled is used once: at its end it is set to null
                        // and the flag set back to true, so the next pass falls back to the queues
                        // or the other arrays.
                        if(!bannerPlugin.all_banner_enabled){
                            bannerPlugin.all_banner = null;
                            bannerPlugin.all_banner_enabled = true;
                        }
                        if(!bannerPlugin.jbanner_enabled){
                            bannerPlugin.jbanner_array = null;
                            bannerPlugin.jbanner_enabled = true;
                        }
                        bannerPlugin.banner_start_enabled = false;
                        last_banner_played = true;
                        // A loaded video list switches content_type to 1, so the next calls go
                        // through the video case.
                        if (videoPlugin.jvideo_array != null) {
                            content_type = 1;

                        }
                        specialistPlugin.setCommitteeToggleStatus();
                        // When no content area is shown and there is no live input, the method
                        // returns false. This happens after the index reset and queue removal but
                        // before any message is posted.
                        if (!display_content && !live_input) {
                            return false;
                        }
                        gen_auto_change_position();
                        if (float_enabled) {
                            display_content = false;
                            // Two independent checks: the first clears reduced_mode unless
                            // always_reduced_mode is set, the second unless queue_display_mode is
                            // set. So reduced_mode survives only when both are set, or when
                            // reduced_permanent puts it back. The value before each clear is kept
                            // in last_reduced_mode.
                            if(!always_reduced_mode) {
                                last_reduced_mode = reduced_mode;
                                reduced_mode = false;
                                Log.d(tag, "reduced_mode:" + reduced_mode +" 800:");
                            }
                            if(!queue_display_mode) {
                                last_reduced_mode = reduced_mode;
                                reduced_mode = false;
                                Log.d(tag, "reduced_mode:" + reduced_mode +" 700:");
                            }
                            if(reduced_permanent) {
                                reduced_mode = true;
                            }
                            bannerPlugin.banner_request_issued = true;
                        } else {
                            display_content = false;
                            if(!always_reduced_mode) {
                                Log.d(tag, "reduced_mode:" + reduced_mode +" 500:");
                            }
                            if(!queue_display_mode) {
                                Log.d(tag, "reduced_mode:" + reduced_mode +" 400:");
                            }
                            if(reduced_permanent) {
                                reduced_mode = true;
                            }
                            bannerPlugin.banner_request_issued = true;
                        }
                        // With live input the pending flag, start flag and duration are cleared
                        // right after being set, so the list can restart on the next call without
                        // waiting.
                        if(live_input){
                            bannerPlugin.banner_request_issued = false;
                            bannerPlugin.banner_started = false;
                            bannerPlugin.banner_duration = 0;
                            max_index_wait = 0;
                        }
                        PostMessage(402);
                        return true;
                    } else {
                        if (bannerPlugin.banner_index + 1 >= playArray.length()) {
                            return false;
                        }
                        try {
                            // Index -1 means the list is starting again, so mode_set is cleared
                            // before the first item is requested.
                            if (bannerPlugin.banner_index + 1 == 0) {
                                mode_set = false;
                            }
                            bannerPlugin.banner_start_enabled = true;
                            last_banner_played = false;
                            // The next item is requested with message 407, and
                            // banner_request_issued blocks further requests until it is cleared.
                            // That happens in the live path above, through the one-minute timeout,
                            // or outside this method.
                            bannerContent = playArray.getJSONObject(bannerPlugin.banner_index + 1);

                            bannerPlugin.current_banner_index = bannerPlugin.banner_index + 1;
                            if (bannerContent.has("design")) {
                                Log.d(tag, "getNextBanner: bannerid:" + tag_name + ": banner-file:" + bannerContent.optString("file") + " banner-index:" + (bannerPlugin.current_banner_index) + "/" + playArray.length() + " design:" + bannerContent.getJSONObject("design").toString());
                            } else {
                                Log.d(tag, "getNextBanner: bannerid:" + tag_name + ": banner-file:" + bannerContent.optString("file") + " banner-index:" + (bannerPlugin.current_banner_index) + "/" + playArray.length() + " design:false");
                            }
                            PostMessage(407, bannerContent);
                            bannerPlugin.banner_request_issued = true;
                        } catch (JSONException e) {
                            Log.d(tag, "videoplay:41" + e.getStackTrace().toString());
                            return false;
                        }
                        max_index_wait = 0;
                        // In live, video-as-live operation, a loaded video list switches
                        // content_type to 1 after each banner request.
                        if ((videoPlugin.jvideo_array != null) && live_input && video_as_live) {
                            content_type = 1;
                        }
                        return true;
                    }
                } else {
                    return false;
                }
            case 1://case 1 for video
                // A new video is requested only when no query is pending, the view is not playing
                // and video_delay_duration has run out. Without a videoView the case returns
                // false.
                if(videoView != null) {

                    if(videoPlugin.video_delay_duration > 0){
                        videoPlugin.video_delay_duration -= lappsed;
                    }
                    if(!query_request_issued && !videoView.isPlaying() && videoPlugin.video_delay_duration <= 0){
                        // End of the video list: the index and pause are reset, a one-time list is
                        // dropped, and a banner list sends content back to content_type 0. With
                        // live input and video_as_live, content_type is set back to 1.
                        if (videoPlugin.video_index + 1 >= playArray.length()) {
                            videoPlugin.video_index = -1;
                            videoPlugin.video_start_enabled = false;
                            videoPlugin.inner2_banner_pause = false;
                            last_banner_played = false;
                            if (!videoPlugin.video_array_enabled) {
                                videoPlugin.jvideo_array = null;
                                videoPlugin.video_array_enabled = true;
                            }
                            if (bannerPlugin.jbanner_array != null) {
                                content_type = 0;
                            }
                            // With live input, message 403 is posted in both branches. Without
                            // live input, 403 is posted only while display_content is set and the
                            // method returns false otherwise.
                            if (live_input ) {
                                if (video_as_live) {
                                    content_type = 1;
                                }
                                mode_set = false;
                                if (float_enabled) {
                                    if(!always_reduced_mode) {
                                        last_reduced_mode = reduced_mode;
                                        reduced_mode = false;
                                    }
                                    if(!queue_display_mode) {
                                        last_reduced_mode = reduced_mode;
                                        reduced_mode = false;
                                    }
                                    if(reduced_permanent) {
                                        reduced_mode = true;
                                    }
                                    query_request_issued = true;
                                    PostMessage(403);
                                } else {
                                    if(reduced_permanent) {
                                        reduced_mode = true;
                                    }
                                    query_request_issued = true;
                                    PostMessage(403);
                                }
                            } else {
                                if (display_content) {
                                    if (float_enabled) {
                                        display_content = false;
                                        if(!always_reduced_mode) {
                                            last_reduced_mode = reduced_mode;
                                            reduced_mode = false;
                                        }
                                        if(!queue_display_mode) {
                                            last_reduced_mode = reduced_mode;
                                            reduced_mode = false;
                                        }
                                        if(reduced_permanent) {
                                            reduced_mode = true;
                                        }
                                        query_request_issued = true;
                                        PostMessage(403);
                                    } else {
                                        display_content = false;
                                        if(reduced_permanent) {
                                            reduced_mode = true;
                                        }
                                        query_request_issued = true;
                                        PostMessage(403);
                                    }
                                } else {
                                    return false;
                                }
                            }
                        } else {
                            if (videoPlugin.video_index + 1 >= playArray.length()) {
                                return false;
                            }
                            try {
                                query_request_issued = true;
                                last_banner_played = false;
                                JSONObject videoContent = playArray.getJSONObject(videoPlugin.video_index + 1);
                                // After a request, at least 8000 ms of lapsed time must pass
                                // before the not-playing test can advance the index again. That
                                // covers the interval between the request and the start of
                                // playback.
                                videoPlugin.video_delay_duration = 8000;
                                videoPlugin.video_start_enabled = true;
                                // Same rule as the background videos: the item's
                                // "inner_banner_pause" applies only with live_input, float_enabled
                                // and video_as_live all set, and is cleared otherwise.
                                if(videoContent.has("inner_banner_pause")){
                                    if(live_input && float_enabled && video_as_live){
                                        videoPlugin.inner2_banner_pause = videoContent.optBoolean("inner_banner_pause");
                                    }else{
                                        videoPlugin.inner2_banner_pause = false;
                                    }
                                }else{
                                    videoPlugin.inner2_banner_pause = false;
                                }
                                // query_request_issued was set before reading the item, so it
                                // stays set even when getJSONObject throws and the method still
                                // returns true. Further requests wait until the flag is cleared.
                                PostMessage(401, videoContent, videoPlugin.video_index + 1);
                            } catch (JSONException e) {
                            }
                        }
                        return true;
                    }
                }
                return false;
            // Indices other than 0 and 1 never request content.
            case 2:
                return false;
            case 3:
                return false;
            default:
                return false;
        }
    }

    /**
     * Returns the inner content rectangle as [x, y, w, h] in screen fractions. Reduced, floating,
     * permanent-reduced and queue layouts start from the layout plugin's content box with y
     * flipped to 1 - (content_y + content_h). All other cases use a centred 16:9 box.
     */
    public float[] get_content_area(int mtype){
        float inbox_x = layoutPlugin.content_x;
        float inbox_y = layoutPlugin.content_y;
        float inbox_w = layoutPlugin.content_w;
        float inbox_h = layoutPlugin.content_h;
        float[] queue_box = queueDisplayPlugin.get_queue_box_position(1);
        float[] inner_content = new float [4];
        if (reduced_mode || float_enabled || reduced_permanent || queue_display_mode) {
            inner_content[0] = inbox_x;
            inner_content[1] = 1.0f - (inbox_y + inbox_h);
            inner_content[2] = inbox_w;
            inner_content[3] = inbox_h;
        } else {
            // centered 16:9 area
            inner_content[3] = 0.85f;
            // The width fraction is chosen so that w*W / (h*H) equals 1.777778. On 1920x1080, h =
            // 0.85 gives w = 0.85*1080*1.777778/1920 = 0.85, and x = y = 0.075.
            inner_content[2] = inner_content[3] * mScreenHeight * 1.777778f / mScreenWidth;
            inner_content[0] = 0.5f - inner_content[2] / 2.0f;
            inner_content[1] = 0.5f - inner_content[3] / 2.0f;
        }
        // Floating layouts override the box. A horizontal layout other than style 1 takes 95% of
        // the height left around the queue box and the top area, and derives the width for 16:9.
        // Any other layout takes 98% of the content width and derives the height.
        if(float_enabled){
            if(horizontal_align && layout_style != 1){
                inner_content[0] = layoutPlugin.content_x;
                if(!top_align){
                    inner_content[1] = queue_box[1] + queue_box[3] + 0.0025f;
                    inner_content[3] = (1 - (inner_content[1] + layoutPlugin.top_h)) * 0.95f;
                }else{
                    if(!bscroll_started){
                        inner_content[1] = 0.0050f;
                    }else{
                        inner_content[1] = layoutPlugin.bottom_h + (0.0050f);
                    }
                    inner_content[3] = (1 - (inner_content[1] +   queue_box[3] + layoutPlugin.top_h)) * 0.95f;
                }
                inner_content[2] = inner_content[3] * mScreenHeight * 1.777778f / mScreenWidth;
            }else{
                float marquee_ratio_y = layoutPlugin.bottom_h;
                if(right_align){
                    inner_content[0] = queue_box[0] + queue_box[2] + 0.0095f;
                }else{
                    inner_content[0] = 0.0095f;
                }
                if(mtype == 1){
                    if(top_align){
                        inner_content[1] = 1.0f - (layoutPlugin.top_h + (layoutPlugin.content_h/4.0f)*0.93f + 0.0055f);
                    }else{
                        inner_content[1] = marquee_ratio_y + 0.0095f;
                    }
                }else {
                    inner_content[1] = marquee_ratio_y + 0.0095f;
                }
                if(layout_style == 1){
                    inner_content[1] = marquee_ratio_y + 0.0095f;
                }

                inner_content[2] = layoutPlugin.content_w * 0.98f;
                // Height fraction for a 16:9 box from its width fraction. With content_w 0.5 on
                // 1920x1080, w = 0.49 and h = 0.49*1920/1.777778/1080 = 0.49.
                inner_content[3] = inner_content[2] * mScreenWidth / 1.777778f / mScreenHeight;
            }
        }

        return inner_content;
    }
    /**
     * With listing enabled the list toggle flips on each call, but it cannot stay on while
     * global_time is set. With listing disabled it is forced off.
     */
    public void solatTimesStatus(){
        if(solatTimePlugin.solat_time_listing) {
            solatTimePlugin.solat_time_list_toggle = !solatTimePlugin.solat_time_list_toggle;
            if (solatTimePlugin.solat_time_list_toggle && global_time) {
                solatTimePlugin.solat_time_list_toggle = false;
            }
        }else{
            solatTimePlugin.solat_time_list_toggle = false;
        }
    }

    public void scrollPluginclear_texture(){scrollPlugin.clear_texture();}
    public boolean solat_times_visible() {
        return solatTimePlugin.solat_times_visible;
    }
    public boolean solat_time_listing() {
        return solatTimePlugin.solat_time_listing;
    }

    /**
     * Computes the specialist panel's x, y, w, h (screen fractions) and its single_mode and
     * horiz_align flags from the layout flags and layout plugin boxes. Rules run in sequence and
     * later ones overwrite earlier ones, so to change a case a maintainer must find the last
     * assignment that applies to it.
     */
    public void get_side_content_setting(){
        // A local copy of the inherited plugin_desti_toggle, read later by the inner-view check,
        // so that check uses the value from the start of the call.
        boolean plugin_desti_toggle = this.plugin_desti_toggle;
        // Single mode is set for floating horizontal layouts without committee display or live
        // input, and cleared otherwise. always_single_mode can still turn it back on further down.
        if(float_enabled && horizontal_align && !specialistPlugin.enable_committee_display && !live_input){
            specialistPlugin.single_mode = true;
        }else{
            specialistPlugin.single_mode = false;
        }
        specialistPlugin.horiz_align = false;
        if(live_input && float_enabled && horizontal_align){
            specialistPlugin.horiz_align = true;
        }else if(!horizontal_align && reduced_mode && live_input && float_enabled){
            specialistPlugin.horiz_align = true;
        }
        specialistPlugin.horiz_align = true;
        specialistPlugin.x = layoutPlugin.content_x + 0.005f;
        if(live_input && !float_enabled && !horizontal_align) {
            specialistPlugin.x = layoutPlugin.left_w + 0.005f;
        }
        if(display_content && !reduced_mode){
            specialistPlugin.x = 0.005f;
        }
        if(square_mode){
            specialistPlugin.x = layoutPlugin.left_x;
        }
        // With horiz_align set, the panel starts at the left column's width. Right alignment moves
        // it to content_x. Non-horizontal layouts then pick left_w + left_x in reduced mode or
        // 0.005 otherwise, and right alignment gives content_x + 0.005.
        if(specialistPlugin.horiz_align){
            specialistPlugin.x = layoutPlugin.left_w;
            if(right_align){
                specialistPlugin.x = layoutPlugin.content_x;
            }
            if(!horizontal_align) {
                if (reduced_mode ) {
                    specialistPlugin.x = layoutPlugin.left_w + layoutPlugin.left_x;
                } else {
                    specialistPlugin.x = 0.005f;
                }
                if (right_align) {
                    specialistPlugin.x = layoutPlugin.content_x + 0.005f;
                }
            }else{
                specialistPlugin.x = layoutPlugin.content_x + 0.005f;
            }
        }else{
            if (reduced_mode ) {
                specialistPlugin.x = layoutPlugin.left_w + layoutPlugin.left_x;
            } else {
                specialistPlugin.x = 0.005f;
            }
            if (right_align) {
                specialistPlugin.x = layoutPlugin.content_x;
            }
            if(!horizontal_align) {
                if (reduced_mode ) {
                    specialistPlugin.x = layoutPlugin.left_w + layoutPlugin.left_x;
                } else {
                    specialistPlugin.x = 0.005f;
                }
                if (right_align) {
                    specialistPlugin.x = layoutPlugin.content_x + 0.005f;
                }
            }else{
                specialistPlugin.x = layoutPlugin.content_x + 0.005f;
            }
        }
        // Half of 98% of the content height, so two stacked panels fit in the content box. With
        // content_h 0.6 that is 0.294. Full content display without reduced mode uses 0.49, and
        // square mode bases the height on the left box instead.
        specialistPlugin.h = layoutPlugin.content_h * 0.98f/2.0f;
        if(display_content && !reduced_mode){
            specialistPlugin.h = 0.49f;
        }
        if(square_mode){
            specialistPlugin.h = layoutPlugin.left_h * 0.98f/2.0f;
        }
        specialistPlugin.y = 1.0f - layoutPlugin.bottom_h;
        if(float_enabled && live_input && horizontal_align){
            specialistPlugin.y = 1.0f - layoutPlugin.bottom_y;
        }
        if(float_enabled && horizontal_align){
            specialistPlugin.y = 1.0f - layoutPlugin.bottom_y;
        }
        // A horizontal layout that is not top aligned puts the panel at the bottom of the content
        // box, flipped into this y convention. A single panel is moved by half its height, so with
        // h 0.294 it shifts by 0.147.
        if(!top_align && horizontal_align){
            specialistPlugin.y = 1.0f - (layoutPlugin.content_h + layoutPlugin.content_y);
            if (specialistPlugin.single_mode || !specialistPlugin.second_visible) {
                specialistPlugin.y = 1.0f - (layoutPlugin.content_h + layoutPlugin.content_y) + (specialistPlugin.h/2.0f);
            }
        }else{
            if (specialistPlugin.single_mode || !specialistPlugin.second_visible) {
                if (!top_align) {
                    specialistPlugin.y = 1.0f - layoutPlugin.bottom_h + (2.0f * specialistPlugin.h / 3.0f);
                } else {
                    specialistPlugin.y = 1.0f - layoutPlugin.bottom_h + (specialistPlugin.h / 3.0f);
                }
            }
        }
        // In full content display, y is 0.5 (lower panel), 0 when content is not reduced and not
        // floating, and one third for a single panel. These overwrite every earlier rule except
        // the square-mode rule below.
        if(display_content && !reduced_mode) {
            specialistPlugin.y = 0.50f;
            if(!content_reduced_flag && !float_enabled) {
                specialistPlugin.y = 0.00f;
            }
            if (specialistPlugin.single_mode ||!specialistPlugin.second_visible) {
                specialistPlugin.y = 0.33333334f;
            }
        }
        if(square_mode) {
            specialistPlugin.y = 1.0f - (layoutPlugin.left_h + layoutPlugin.left_y) + layoutPlugin.left_h/2.0f;
            if (specialistPlugin.single_mode || !specialistPlugin.second_visible) {
                specialistPlugin.y = 1.0f - (layoutPlugin.left_h + layoutPlugin.left_y) + (specialistPlugin.h/2.0f);
            }
        }
        // Width is the content width minus a margin of 0.01 screen heights converted to a width
        // fraction. On 1920x1080 that margin is 0.01*1080/1920 = 0.005625.
        specialistPlugin.w = layoutPlugin.content_w - (0.01f * mScreenHeight/mScreenWidth);
        if(display_content && !reduced_mode) {
            specialistPlugin.w = 1.0f - (0.01f * mScreenHeight/mScreenWidth);
        }
        if(square_mode) {
            specialistPlugin.w = layoutPlugin.left_w - (0.01f * mScreenHeight/mScreenWidth);
        }
        if(specialistPlugin.horiz_align != true && !always_inner_view){

        }else{
            // In non-horizontal reduced layouts, and in floating live layouts, the panel is scaled
            // to 47.5% in both directions and y is moved to the bottom area or next to the content
            // box.
            if(!horizontal_align && reduced_mode){
                specialistPlugin.w = specialistPlugin.w * 0.475f;
                specialistPlugin.h = specialistPlugin.h * 0.475f;
                specialistPlugin.y = 1.f - layoutPlugin.bottom_h;
            }else {
                if (float_enabled && live_input) {
                    specialistPlugin.w = specialistPlugin.w * 0.475f;
                    specialistPlugin.h = specialistPlugin.h * 0.475f;
                    specialistPlugin.y = 1.f - (layoutPlugin.content_h +layoutPlugin.content_y +  specialistPlugin.h / 2.0f);
                }
            }
            // The inner-view placement applies when always_inner_view, the saved
            // plugin_desti_toggle or a started bottom scroll is set. It also applies when the
            // queue has five or more units, scroll_type is not 1 and video is not full screen.
            // Floating layouts then use the get_plugin_* box, with half its height unless
            // always_inner_view keeps the full height.
            if(always_inner_view || plugin_desti_toggle ||
                    bscroll_started ||
                    ((scroll_type != 1) && (queueDisplayPlugin.queue_list.size() >= 5) && !video_full_screen_mode)) {
                if(float_enabled) {
                    specialistPlugin.single_mode = false;
                    specialistPlugin.x = get_plugin_x();
                    specialistPlugin.y = get_plugin_y() + 0.002f;
                    specialistPlugin.w = get_plugin_w();
                    specialistPlugin.h = get_plugin_h() / 2.f;
                    if(always_inner_view) {
                        specialistPlugin.h = get_plugin_h();
                    }
                }else{
                    specialistPlugin.single_mode = false;
                    specialistPlugin.horiz_align = false;
                    specialistPlugin.h = layoutPlugin.content_h * 0.96f;
                    specialistPlugin.y = 1.0f - (layoutPlugin.content_h + layoutPlugin.content_y) + (((layoutPlugin.content_h * 0.04f))/2.0f);
                }
            }
        }
        // always_single_mode overrides every single_mode decision above; the floating adjustments
        // below change position and size, not this flag.
        if(specialistPlugin.always_single_mode){
            specialistPlugin.single_mode = true;
        }

        if(float_enabled){
            // When the countdown box and the panel are on the same half of the screen (x above 0.5
            // here, below 0.5 in the next check), the panel moves. Vertical layouts move it under
            // the countdown, or to y 0.01 when the countdown is in the lower half. Horizontal
            // layouts move it to the opposite side.
            if((count_down_enable_always || count_down_enable) &&
                    specialistPlugin.x > 0.5f && get_cdown_x() > 0.5f &&
                    ((specialistPlugin.y < get_cdown_y()) || (specialistPlugin.y + specialistPlugin.h*2) > get_cdown_y())){
                if(!horizontal_align){
                    if(get_cdown_y() < 0.5f){
                        specialistPlugin.y = get_cdown_y() + get_cdown_h() + 0.06f;
                    }else{
                        specialistPlugin.y = 0.01f;
                    }
                }else{
                    specialistPlugin.x = 0.01f;
                }
            }
            if((count_down_enable || count_down_enable_always) &&
                    specialistPlugin.x < 0.5f && get_cdown_x() < 0.5f &&
                    ((specialistPlugin.y < get_cdown_y()) || (specialistPlugin.y + specialistPlugin.h*2) > get_cdown_y())){
                if(!horizontal_align){
                    if(get_cdown_y() < 0.5f){
                        specialistPlugin.y = get_cdown_y() + get_cdown_h() + 0.06f;
                    }else{
                        specialistPlugin.y = 0.01f;
                    }
                }else{
                    specialistPlugin.x = 1.0f - (specialistPlugin.w + 0.01f);
                }
            }
            // Floating panels shrink to 70% when video is not full screen and to 80% when it is,
            // then snap to the nearer screen edge with a 0.001 margin. Width 0.4 becomes 0.28 at
            // 70%, so a panel with x above 0.5 gets x = 1 - 0.281 = 0.719.
            if(!video_full_screen_mode) {
                specialistPlugin.w *= 0.7f ;
                specialistPlugin.h *= 0.7f ;
                if(specialistPlugin.x > 0.5f) {
                    specialistPlugin.x = 1.0f - (specialistPlugin.w + 0.001f);
                }
                if(specialistPlugin.x < 0.5f) {
                    specialistPlugin.x = 0.001f  ;
                }
                if(!horizontal_align && float_enabled){
                    if(right_align){
                        specialistPlugin.x = 1.0f - (specialistPlugin.w+ 0.001f);
                    }else{
                        specialistPlugin.x = 0.001f;
                    }
                    specialistPlugin.y = 1.0f - (layoutPlugin.bottom_y)  + 0.075f;
                }
            }else{
                if(float_enabled && horizontal_align && !top_align){
                    specialistPlugin.y += 0.075f;
                }
                specialistPlugin.w *= 0.8f;
                specialistPlugin.h *= 0.8f;
                if (specialistPlugin.x > 0.5f) {
                    specialistPlugin.x = 1.0f - (specialistPlugin.w + 0.001f);
                }
                if (specialistPlugin.x < 0.5f) {
                    specialistPlugin.x = 0.001f;
                }
                if(!horizontal_align && float_enabled){
                    if(right_align){
                        specialistPlugin.x = 1.0f - (specialistPlugin.w+ 0.001f);
                    }else{
                        specialistPlugin.x = 0.001f;
                    }
                    specialistPlugin.y = 1.0f - (layoutPlugin.bottom_y)  + 0.075f;
                }
                if(horizontal_align && float_enabled && specialistPlugin.horiz_align){
                    specialistPlugin.x = 0.001f;
                }
            }
        }
    }
    public boolean clock_make_circle(){return analogClock.clock_make_circle;}
    /**
     * Stores the theme flag here; update_clock copies it into analogClock, and until then the
     * clock keeps its previous value.
     */
    public void set_theme_setting(boolean val){isClock_theme_enabled = val;}
    /**
     * Turns the layout flags into a clock layout code 0–26. Later tests overwrite earlier ones, so
     * the forced-mode codes, the queue-printer codes 24 and 25, and finally code 26 take
     * precedence over all earlier codes. update_clock reads the result only to test for 20.
     */
    public void get_display_mode(){
        clock_display_mode = 0;
        // This branch covers layouts where content is shown or disabled, unless the clock is small
        // and queue display is on; the else branch covers the other layouts.
        if((display_content || disable_content) && !(small_analog_clock && queue_display_mode)) {
            clock_display_mode = 1;
            if(reduced_mode){
                clock_display_mode = 2;
                if(queue_display_mode && !float_enabled) {
                    clock_display_mode = 3;
                }
            }
            if (!small_analog_clock && !reduced_mode){
                if (right_align){
                    clock_display_mode = 4;
                }else{
                    clock_display_mode = 5;
                }
            }
            if(reduced_mode) {
                clock_display_mode = 6;
                if (queue_display_mode && horizontal_align && float_enabled) {
                    clock_display_mode = 7;
                }
                if (queue_display_mode && !float_enabled) {
                    clock_display_mode = 8;
                }
            }
        }else{
            clock_display_mode = 9;
            if(reduced_mode && !display_content || (small_analog_clock)){
                if(queue_display_mode){
                    if((enlarge_count_down && count_down_enable) || small_analog_clock || specialistPlugin.pluggin_display_toggle) {
                        clock_display_mode = 11;
                    }else{
                        clock_display_mode = 10;
                    }
                }
            }
            if(content_reduced_flag){
                clock_display_mode = 12;
                if(right_align){
                    clock_display_mode = 13;
                }else{
                    clock_display_mode = 14;
                }
            }
            if((reduced_mode && !display_content) ||
                    (small_analog_clock && !display_content) ) {
                if (queue_display_mode) {
                    if((enlarge_count_down && count_down_enable) || small_analog_clock || specialistPlugin.pluggin_display_toggle){
                        clock_display_mode = 18;
                    }else {
                        clock_display_mode = 15;
                        if (float_enabled) {
                            if (!right_align) {
                                clock_display_mode = 16;
                            } else {
                                clock_display_mode = 17;
                            }
                        }
                    }
                }
            }else if(reduced_mode && small_analog_clock){
                clock_display_mode = 19;
            }
            // Code 20 is the square-mode layout without content, and update_clock places the clock
            // in the square box for it.
            if(!display_content && !reduced_mode && !disable_content && square_mode){
                clock_display_mode = 20;
            }
        }
        if(forced_mode || forced_solat){
            clock_display_mode = 21;
            if(right_mode) {
                clock_display_mode = 22;
            }else{
                clock_display_mode = 23;
            }
        }

        if(queue_display_mode && printer_display_mode) {
            clock_display_mode = 24;
            if (!potrait_mode) {
                clock_display_mode = 25;
            }
        }
        // Quran play, live input outside queue display, or theater mode give 26, which overrides
        // every earlier code.
        if(play_quran_mode() || (live_input && !queue_display_mode) || theater_mode()){
            clock_display_mode = 26;
        }
    }

    public boolean clock_square_backgnd(){return analogClock.clock_square_backgnd;}
    public void draw_count_down_event(float l_elapsed){countDownEvent.draw(l_elapsed);}
    public float bottom_h(){return layoutPlugin.bottom_h;}
    /**
     * Works out whether the analog clock shows and where, as a rectangle in screen fractions, then
     * pushes both into analogClock and draws it. get_display_mode has to run first because the
     * mode-20 check below reads its result. clock_visible_val records the first checkpoint that
     * disabled the clock.
     */
    public void update_clock(long l_elapsed){

        clock_visible_val = 0;
        get_display_mode();
        float clock_x ;
        float clock_y ;
        float clock_w ;
        float clock_h = 0.25f;
        boolean display_enabled = true;

        // When the full content area is in use and media is loaded for it, the clock is hidden. In
        // floating live layouts any video or banner list hides it. Otherwise the test depends on
        // content_type: banners with videos loaded, or videos with banners loaded.
        if(!reduced_mode && display_content){
            //Hide clock when multimedia content is available for the content area
            if(float_enabled && live_input) {
                display_enabled = !(videoPlugin.jvideo_array != null && videoPlugin.jvideo_array.length() > 0);
                if((bannerPlugin.jbanner_array != null && bannerPlugin.jbanner_array.length() > 0)) {
                    display_enabled = false;
                }
                if((bannerPlugin.all_banner != null && bannerPlugin.all_banner.length() > 0)) {
                    display_enabled = false;
                }
            }else{
                display_enabled = !(content_type == 0 && videoPlugin.jvideo_array != null && videoPlugin.jvideo_array.length() > 0);
                if(content_type == 1 && bannerPlugin.jbanner_array != null && bannerPlugin.jbanner_array.length() > 0) {
                    display_enabled = false;
                }
                if(content_type == 1 && bannerPlugin.all_banner != null && bannerPlugin.all_banner.length() > 0) {
                    display_enabled = false;
                }
            }
        }
        if(!display_enabled &&  clock_visible_val == 0){
            clock_visible_val = 50;
        }
        // The inherited clock_visible switch vetoes the clock here, but later queue and
        // layout-style-1 rules can turn it back on while clock_visible is set.
        if(display_enabled && !clock_visible) {
            display_enabled = false;
        }
        if(!display_enabled &&  clock_visible_val == 0){
            clock_visible_val = 60;
        }

        TextureObject backgnd = sceneSprite.texture_list.get("clock_label");
        // Without a "clock_label" texture the method returns before any geometry is set or
        // analogClock is updated, so the clock keeps last frame's values.
        if(backgnd == null){
            return;
        }
        backgnd.visible = display_enabled;
        if(display_content && reduced_mode && !horizontal_align && queue_display_mode){
            backgnd.visible = false;
            display_enabled = false;
        }
        if(!display_enabled &&  clock_visible_val == 0){
            clock_visible_val = 70;
        }
        // In queue or small-clock layouts a hidden clock comes back on while clock_visible is set
        // and the view is not floating with content shown. With no content, live input, small
        // clock or specialist toggle, it needs an enlarged countdown that is enabled.
        if(!display_enabled
                && clock_visible
                && (!float_enabled || !display_content)
                && (queue_display_mode || small_analog_clock)){
            if((!display_content && !disable_content && !live_input && !small_analog_clock) && !specialistPlugin.pluggin_display_toggle ) {
                if(!enlarge_count_down || !       count_down_enable){
                    display_enabled = false;
                }else{
                    display_enabled = true;
                }
            }else {
                display_enabled = true;
            }
            backgnd.visible = display_enabled;
        }
        if(!display_enabled &&  clock_visible_val == 0){
            clock_visible_val = 80;
        }
        if(queue_display_mode && display_content && float_enabled && ((!content_reduced_flag && horizontal_align && !top_align) || (horizontal_align && top_align))
                && (small_analog_clock)){
            display_enabled = false;
            backgnd.visible = display_enabled;
        }
        if(!display_enabled &&  clock_visible_val == 0){
            clock_visible_val = 90;
        }
        // Digital mode hides only the label texture; display_enabled is left alone, so the analog
        // clock's own visibility is unchanged.
        if(digital_mode){
            backgnd.visible = false;
        }
        if(!display_enabled &&  clock_visible_val == 0){
            clock_visible_val = 100;
        }
        // Geometry for layouts without a content area. The clock is square in pixels, so its
        // height fraction is w*W/H. The default width 0.34375 on 1920x1080 gives a height of
        // 0.34375*1920/1080 = 0.6111.
        if((!display_content && !disable_content) || (small_analog_clock && queue_display_mode)){
            clock_w = 0.34375f;
            if((reduced_mode && !display_content || small_analog_clock) && queue_display_mode){
                if((enlarge_count_down && count_down_enable) || small_analog_clock || specialistPlugin.pluggin_display_toggle){
                    // Queue layouts with an enlarged countdown, a small clock or the specialist
                    // panel size the clock from 90% of the top area's height; other queue layouts
                    // use 65% of the content height, converted to a width fraction.
                    clock_w = layoutPlugin.top_h * 0.9f * mScreenHeight/mScreenWidth;
                }else {
                    clock_w = layoutPlugin.content_h * 0.65f * mScreenHeight / mScreenWidth;
                }
            }
            clock_h = clock_w * mScreenWidth /mScreenHeight;
            clock_y = 1.0f - ((0.08f * mScreenWidth/mScreenHeight )+ clock_h) + (waktu_yy + 0.008f);
            clock_x = 0.105f;

            // With no countdown and no queue display, the clock is centred: x = 0.5 - w/2 and y =
            // 0.5 - h/2.
            if(!count_down_enable && !queue_display_mode){
                clock_x = 0.5f - (clock_w/2.0f) ;
                clock_y = 0.5f - (clock_h/2.0f);
            }
            if(content_reduced_flag){
                clock_x = 0.105f;
                clock_y = 1.0f - ((0.08f * mScreenWidth/mScreenHeight )+ clock_h) +  (waktu_yy + 0.008f);
            }
            if((reduced_mode && !display_content) || (small_analog_clock && !display_content) ) {
                if (queue_display_mode) {
                    if((enlarge_count_down && count_down_enable) || small_analog_clock || specialistPlugin.pluggin_display_toggle){
                        // Small-clock placements all use a square of 95% of the top area height in
                        // pixels, placed at the top area's x with y flipped to 1 - (top_y + h).
                        float clock_size = layoutPlugin.top_h * 0.95f * mScreenHeight;
                        clock_h = clock_size / mScreenHeight;
                        clock_w = clock_size / mScreenWidth;
                        clock_x = layoutPlugin.top_x;
                        clock_y = 1.0f - (layoutPlugin.top_y + clock_h);

                    }else {
                        clock_x = layoutPlugin.content_x +
                                (layoutPlugin.content_w / 2.0f) - (clock_w / 2.0f);
                        if (float_enabled) {
                            if (!right_align) {
                                clock_x += clock_w/4.0f;
                            } else {
                                clock_x -= clock_w/4.0f;
                            }
                        }
                        clock_y = 1.0f - (layoutPlugin.content_y + layoutPlugin.content_h) +
                                (layoutPlugin.content_h / 2.0f) - clock_h / 2.0f;
                    }
                }else{
                    if(small_analog_clock) {
                        float clock_size = layoutPlugin.top_h * 0.95f * mScreenHeight;
                        clock_h = clock_size / mScreenHeight;
                        clock_w = clock_size / mScreenWidth;
                        clock_x = layoutPlugin.top_x;
                        clock_y = 1.0f - (layoutPlugin.top_y + clock_h);
                    }
                }
            }else if(reduced_mode && small_analog_clock){
                float clock_size = layoutPlugin.top_h * 0.95f * mScreenHeight;
                clock_h = clock_size / mScreenHeight;
                clock_w = clock_size / mScreenWidth;
                clock_x = layoutPlugin.top_x;
                clock_y = 1.0f - (layoutPlugin.top_y + clock_h);
            }
            else if(small_analog_clock) {
                float clock_size = layoutPlugin.top_h * 0.95f * mScreenHeight;
                clock_h = clock_size / mScreenHeight;
                clock_w = clock_size / mScreenWidth;
                clock_x = layoutPlugin.top_x;
                clock_y = 1.0f - (layoutPlugin.top_y + clock_h);
            }
            // Square mode without content places the clock at square_size in the corner, offset by
            // 0.1% of its own size.
            if(!display_content && !reduced_mode && !disable_content &&  square_mode){
                clock_w = square_size;
                clock_h = clock_w * mScreenWidth /mScreenHeight;
                clock_x = 0.001f * clock_w;
                clock_y = 0.001f * clock_h;
            }
        }else {
            // Geometry when content is shown. The default clock is 25% of the screen height in
            // pixels, aligned to the right edge: on 1920x1080 that is 270 px, so w = 0.140625 and
            // x = 0.859375.
            float clock_size = mScreenHeight * 0.25f;
            if (reduced_mode) {
                // In reduced mode the size comes from 90% of the top area height for non-floating
                // queue layouts, or from 95% of the left column width otherwise. The clock is then
                // centred in the left column.
                clock_size = (queue_display_mode && !float_enabled) ? layoutPlugin.top_h * 0.9f * mScreenHeight : layoutPlugin.left_w * 0.95f * mScreenWidth;
                clock_h = clock_size / mScreenHeight;
            } else if (small_analog_clock) {
                clock_size = (queue_display_mode && !float_enabled) ? layoutPlugin.top_h * 0.9f * mScreenHeight : layoutPlugin.top_h * 0.95f * mScreenHeight;
                clock_h = clock_size / mScreenHeight;
            }
            clock_w = clock_size / mScreenWidth;
            clock_y = 1.0f - (layoutPlugin.top_y + clock_h);
            clock_x = 1.0f - clock_w;
            if (!small_analog_clock && !reduced_mode) {
                clock_x = layoutPlugin.left_x + ((layoutPlugin.left_w - clock_w)/2.0f);
            }
            if (reduced_mode) {
                clock_x = layoutPlugin.left_x + ((layoutPlugin.left_w - clock_w)/2.0f);
                clock_y = 1.0f - (layoutPlugin.content_y + clock_h);
                if (queue_display_mode && horizontal_align && float_enabled) {
                    clock_y = 1.0f
                            - ((layoutPlugin.left_y)
                            + (1.4f * clock_h)
                            + ((0.05f * mScreenWidth)/(2.0f *mScreenHeight)));
                }
                if (queue_display_mode && !float_enabled) {
                    clock_x = layoutPlugin.top_x;
                    clock_y = 1.0f - (layoutPlugin.top_y + clock_h);
                }
            } else if(!small_analog_clock){
                if(!count_down_enable && !queue_display_mode){
                    clock_x = 0.5f - (clock_w/2.0f) ;
                    clock_y = 0.5f - (clock_h/2.0f);
                }
            }else {
                clock_x = layoutPlugin.top_x;
                clock_y = 1.0f - (layoutPlugin.top_y + clock_h);
            }
        }

        // Forced views outside theater mode use a fixed square of 0.165 screen widths, at x 0.755
        // in right mode and 0.08 otherwise, just below the top area.
        if((forced_mode || forced_solat) && !theater_mode()){
            clock_w = 0.16499999f;
            clock_h = mScreenWidth * 0.16499999f /mScreenHeight;
            clock_x = right_mode ? 0.755f : 0.08f;
            clock_y = 1.0f - ((clock_h*1.0f) + layoutPlugin.top_y + layoutPlugin.top_h);
        }

        if(queue_display_mode && printer_display_mode) {
            clock_x = 0.006f;
            clock_y = 1.0f - (0.003f + clock_h);
            if (!potrait_mode) {
                clock_x = 0.0075f;
            }
        }
        // Quran play, live input outside queue display, and theater mode use a small corner clock
        // 0.085 wide. On 1920x1080 its height is 0.085*1920/1080 = 0.1511. A small-clock setting
        // moves it to the top area, except during Quran play.
        if(play_quran_mode() || (live_input && !queue_display_mode) || theater_mode()){
            clock_w = 0.085f;
            clock_h = mScreenWidth * 0.085f / mScreenHeight;
            clock_x = 0.011f;
            clock_y = 0.02f;
            if(small_analog_clock && !play_quran_mode()){
                float clock_size = layoutPlugin.top_h * 0.95f * mScreenHeight;
                clock_h = clock_size / mScreenHeight;
                clock_w = clock_size / mScreenWidth;
                clock_x = layoutPlugin.top_x;
                clock_y = 1.0f - (layoutPlugin.top_y + clock_h);
            }
        }
        // Mode 20 from get_display_mode gives the same square corner placement as the square-mode
        // rule above, so that placement holds even when an override between the two changed the
        // rectangle.
        if(clock_display_mode == 20){
            float square_clock_size = square_size;
            clock_w = square_clock_size;
            clock_h = clock_w * mScreenWidth /mScreenHeight;
            clock_x = 0.001f * clock_w;
            clock_y = 0.001f * clock_h;
        }
        // Layout style 1 and theater mode size the clock to the bottom area's height as a square,
        // and re-enable it whenever clock_visible is set, overriding earlier hiding. Digital mode
        // is switched on for these two cases a few lines below.
        if(layout_style == 1 || theater_mode()){
            clock_h = layoutPlugin.bottom_h;
            clock_w = clock_h * mScreenHeight/mScreenWidth  ;
            clock_x = clock_w * 0.001f;
            clock_y = clock_h * 0.001f;
            if(clock_visible){
                display_enabled = true;
            }
        }
        // A forced solat view disables rotation whatever disable_clock_rotate says. The calendar
        // is hidden when the full content area is shown.
        boolean disable_rotate = forced_solat ? true : disable_clock_rotate;
        boolean hide_calendar = display_content && !reduced_mode ? true : hide_rotating_name_calendar;
        if(layout_style == 1 || theater_mode()){
            digital_mode = true;
        }
        //Custom User-Defined position
        if(analogClock.forced_position && !theater_mode()){
            clock_x = analogClock.cd_x;
            clock_y = analogClock.cd_y;
            clock_h = analogClock.cd_h;
            clock_w = clock_h * mScreenHeight/mScreenWidth ;
        }
        float x_pos = clock_x;
        float y_pos = clock_y;
        float clock_transparent_w = clock_w;
        float clock_transparent_h = clock_h;

        // The digital clock is updated with the final rectangle, and its return value is passed to
        // analogClock.draw.
        boolean digital_clock_draw = update_digital_clock(l_elapsed, clock_x,  clock_y, clock_w, clock_h);


        analogClock.x = x_pos;
        analogClock.y = y_pos;
        analogClock.w = clock_transparent_w;
        analogClock.h = clock_transparent_h;
        if(queue_display_mode ){
            if(small_analog_clock && float_enabled){
                hide_calendar = true;
            }
            if(display_content || disable_content || live_input || (enlarge_count_down && count_down_enable)){
                hide_calendar = true;
            }
        }
        // During a solat pause with content shown outside queue display mode, the clock is hidden
        // unless the layout is reduced or style 1. Theater mode keeps it visible in this case.
        if(!queue_display_mode && solat_time_pause && display_content){
            if(!reduced_mode && layout_style != 1) {
                display_enabled = false;
            }
            if(theater_mode()){
                display_enabled = true;
            }
        }
        if(queue_display_mode && specialistPlugin.pluggin_display_toggle){
            hide_calendar = true;
        }
        // All computed settings are written to analogClock before draw, so draw sees this frame's
        // visibility, calendar, rotation and theme values together.
        analogClock.small_analog_clock = small_analog_clock;
        analogClock.hide_rotating_name_calendar = hide_calendar;
        analogClock.disable_clock_rotate = disable_rotate;
        analogClock.clock_visible = display_enabled;
        analogClock.isClock_theme_enabled = isClock_theme_enabled;
        analogClock.draw(digital_clock_draw);
    }
    public boolean play_quran_mode(){

        return quranPlugin.play_quran_mode;
    }
    public boolean show_banner_when_play_quran(){
        // In theater mode the theater plugin's banner setting is returned, taking precedence over
        // the Quran plugin's setting.
        if(theater_mode()){
            return theaterModePlugin.show_banner_when_in_mode;
        }
        return quranPlugin.show_banner_when_play_quran;
    }
    public int total_queue_unit(){return queueDisplayPlugin.total_queue_unit;}

}
