/*
 * Shows doctor entries on signage in two alternating modes. The first is a paged listing drawn
 * onto a 1920x1080 bitmap grid of up to ten cells, each with photo, name, subclinic, location and
 * availability. The second is a card view that crops one or two cards out of a prepared image file
 * and adds availability badges. AssignContent installs the first card list into sp_array and
 * stages later lists in sp_temp_array, and do_display swaps a staged list in once it runs past the
 * last file. do_display queues hidden BitmapTexture objects on the renderer's bitmap_list, and
 * update_doctor_list later finds the resulting textures by the same ServiceID names to place, show
 * and animate them; clear_texture removes them by name. getComitteeContent and
 * getSpecialistDisplay add up elapsed time and either call gen_doc_img to advance or post a
 * message to change mode, with doc_array guarded by this class's _mutex and the shared renderer
 * state changed under the renderer's _mutex.
 */
package com.obrito.signagecore;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.obrito.signagelib.SignageApplication;
import com.obrito.signagelib.SpecialistCore;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.GLClockDesign;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;
import com.bravivex.lib.UserStatus;

import java.io.File;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card list stepped through by do_display is sp_array, inherited from SpecialistCore; the
 * constructor takes a GLSignageEx, which the many casts of mRenderer in this class depend on.
 */
public class SpecialistPlugin extends SpecialistCore {
    /**
     * Entries for the paged listing, read by get_page_count, generate_bed_info_page and isVisible
     * and replaced only through assignDocArray under _mutex; each entry may supply file, name,
     * userid, room_label, subclinic and availability.
     */
    public JSONArray doc_array = null;
	/**
	 * List received while another is already running; do_display copies it into sp_array, together
	 * with the staged inner_ settings, when it reaches the end of a cycle with last_query set.
	 */
	public JSONArray sp_temp_array = null;
    /**
     * When true, each step shows a single card, and consecutive steps alternate between the top
     * and bottom half of the same file, selected by real_mod.
     */
    public boolean single_mode = false;
    /**
     * Set when the current file exists and cleared when only one card should show;
     * update_doctor_list uses it to decide whether the second card appears and to center a lone
     * first card vertically.
     */
    public  boolean second_visible = false;
    /**
     * Step counter through sp_array: the file index is this counter divided by two, except in
     * always_single_mode where the counter is the file index itself.
     */
    public int pluggin_item_index = 0;
    /**
     * When true, the second card is placed beside the first rather than below it;
     * update_doctor_list sets it back to false in the committee layout and on a layout change
     * outside specialist mode.
     */
    public boolean horiz_align = false;
    /**
     * Set by AssignContent on every incoming intent, even one without a list; the end-of-list
     * handling in do_display clears it when it swaps in staged content, and getNextSpecialist only
     * asks for new content while it is false.
     */
    public boolean last_query = false;
    /**
     * Set the first time do_display runs past the last file; that call returns false so
     * getNextSpecialist counts a finished rotation, and the flag stays set until a query is
     * handled at the end of a cycle.
     */
    public boolean last_ended = false;
    /**
     * Ids of the two people in the current file, taken from its docid1 and docid2 keys and used
     * with SignageApplication.get_user_status to fill the availability badges.
     */
    private String docid1="";
    private String docid2="";
    /**
     * Read from the always_single_mode extra when the first list arrives; the inner_ copy holds
     * the value for a staged list until do_display installs it.
     */
    public boolean always_single_mode = false;
    public boolean inner_always_single_mode = false;
    public int pluggin_index = 0;
	/**
	 * Card placement as fractions of the screen, multiplied by mScreenWidth and mScreenHeight
	 * before drawing; update_doctor_list recomputes x and y from content area 1 on every call,
	 * while w and h change only in the committee layout.
	 */
	public float x = 0f;
	public float y = 0f;
	public float h = 0f;
	public float w = 0f;
    /**
     * Copied from the current file's last_sync key when that key is present, otherwise kept.
     */
    public long last_sync = 0;
    public float display_lapse = 160000f;
    public int limit_display = 4;
	/**
	 * 0 selects the top half of the image and docid1, 1 selects the bottom half and docid2; it
	 * only becomes 1 in single_mode without always_single_mode.
	 */
	int real_mod = 0;
	/**
	 * Read from the file's total_doctor key: 2 lets real_mod 1 show the second person as a single
	 * card, and 1 hides the second card in dual mode.
	 */
	int total_doctor = 0;
	/**
	 * One-shot flag: update_doctor_list clears it and places already visible cards again in the
	 * same call.
	 */
	public boolean layout_changed = false;
    /**
     * The listing grid is row by column cells, so 5 by 2 gives ten cells per page; the page bitmap
     * uses 210 pixel rows, so the page dots go at 210*row = 1050.
     */
    private int row = 5;
    private int column = 2;
    /**
     * Base step duration, in the same unit as the delta passed to the timer methods; do_display
     * copies it into committe_display_max_time and doubles it in listing mode, so 5000 becomes
     * 10000.
     */
    public float display_max_time= 5000;
    public boolean listing_toggle = false;
    public String tag="specialistPlugin";

	/**
	 * RGBA components in 0..1; generate_bed_info_page multiplies the first three by 255 for
	 * Color.rgb, so {1, 1, 0} becomes rgb(255, 255, 0) and the alpha is not used there.
	 */
	public float[] doctor_text_color =  new float[]{1.0f, 1.0f, 0.0f, 1.0f};
	public float[] date_text_color =  new float[]{1.0f, 0.0f, 0.0f, 1.0f};
	public float[] status_text_color =  new float[]{1.0f, 1.0f, 1.0f, 1.0f};
	/**
	 * Colors given to the inbed_frame textures that update_doctor_list positions over each listing
	 * cell.
	 */
	public float[] inner_back_color =  new float[]{1.0f, 0.5f, 0.0f, 1.0f};
	public float[] inner_back_color2 =  new float[]{1.0f, 0.5f, 0.0f, 1.0f};
    /**
     * Starts at -1 so that the first listing step increments it to page 0; do_display resets it to
     * -1 after the last page.
     */
    private int page_index = -1;
    public int committee_delay_counter = 0;
    /**
     * Upper bound of committee_delay_counter; with 4 the counter cycles through five values.
     */
    public int committee_delay_counter_max =   4;
    public boolean enable_committee_display = false;
    public boolean committee_display_toggle = true;
    /**
     * Counts finished passes through the list, incremented in getNextSpecialist when do_display
     * returns false; once it reaches committee_display_rotation the timer methods switch mode
     * instead of advancing.
     */
    public int committee_display_rotation_count = 0;
    public int committee_display_rotation = 1;
	/**
	 * Current step duration: set by do_display from display_max_time and then replaced by a file's
	 * duration key when it has one.
	 */
	public float committe_display_max_time= 5000;
	public boolean doctor_listing = false;
    public boolean doctor_listing_visible = true;
    /**
     * When set, update_doctor_list forces the first card visible and clear_texture keeps the
     * textures of the active mode; gen_doc_img and getSpecialistDisplay clear it.
     */
    public boolean specialist_toggle_start = false;
    /**
     * Cleared by gen_doc_img when nothing is left to show; update_doctor_list uses it, with
     * display_content, to decide card and panel visibility.
     */
    public boolean pluggin_display_toggle = true;
	public float inner_x = 0.5f;
	public float inner_y = 0.5f;
	public float inner_w = 0.36f;
	public float inner_h = 0.36f;
	/**
	 * Time accumulated since the last step; debug_lapse does the same for debug_tag.
	 */
	float pluggin_lapse = 0;
	float debug_lapse = 0;


    /**
     * Fair ReentrantLock guarding doc_array; it is separate from the renderer's _mutex, so holding
     * one does not hold the other.
     */
    public final Lock _mutex = new ReentrantLock(true);

	/**
	 * pluggin_lapse starts at the full step duration, so the first timer call with a positive
	 * delta already reaches the limit and acts at once.
	 */
	public SpecialistPlugin(GLSignageEx ren) {
		super(ren);
        	pluggin_lapse = committe_display_max_time;
		
	}
    /**
     * Integer division counts full pages of row*column entries, and the following check adds one;
     * with the 5 by 2 grid, 25 entries give 25/10 = 2, then 25 >= 20 makes it 3. A null doc_array
     * gives 0.
     */
    public int get_page_count(){
        int ret=0;
        // The lock keeps doc_array from being swapped by assignDocArray between the two length
        // reads.
        _mutex.lock();
        if(doc_array!=null){
            Log.d(tag,"count:"+doc_array.length());
            ret = doc_array.length()/(row*column);
            if(doc_array.length() >= row*ret*column) ret++;
        }
        _mutex.unlock();
        return ret;

    }

    /**
     * Sets the toggle only on the call that finds the counter at 0, then advances the counter and
     * wraps it past committee_delay_counter_max; with a maximum of 4 the counter runs 0,1,2,3,4
     * and the toggle is true on one call out of five.
     */
    public void setCommitteeToggleStatus(){
    	if(committee_delay_counter == 0){
            committee_display_toggle = true;
        }else committee_display_toggle = false;
        committee_delay_counter++;
        if(committee_delay_counter > committee_delay_counter_max) committee_delay_counter = 0;
    }
    public void assignDocArray(JSONArray doc){
    	// Only the reference is replaced; the caller keeps the same JSONArray object.
    	_mutex.lock();
	    doc_array = doc;
    	_mutex.unlock();
    }
	/**
	 * Draws listing page index onto a fresh 1920x1080 bitmap and returns it, or null when there is
	 * no list or the page starts past the end. Page 1 starts at entry 1*5*2 = 10. The caller owns
	 * the bitmap; do_display passes it to getResizedBitmap2, which may recycle it.
	 */
	public Bitmap generate_bed_info_page(int index){
		if(doc_array==null) return null;
        int y=0;
        boolean paginated=false;
        // Called before _mutex is taken here; the page count only decides whether page dots are
        // drawn and how many.
        int count = get_page_count();
        int start_index = index*row*column;
		if(start_index  >=doc_array.length())return null;

        _mutex.lock();
        // The page is drawn at a fixed 1920x1080 size whatever the screen is; do_display scales it
        // to the content area afterwards.
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.rgb(255, 255, 255));
        Canvas canvas = new Canvas(bitmap);
        // The typeface is loaded from assets on each call and shared by every text layer on the
        // page.
        Typeface tf = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(),
                "Fonts/PTF75F.ttf");
        // The loop runs toward the end of the whole array; when there is more than one page it
        // stops early through the break in the pagination block once the page is full.
        for (int i = start_index; i < doc_array.length(); i++) {
            try {
                JSONObject json = doc_array.getJSONObject(i);
                Log.d(tag, json.toString());
                String fileloc = json.optString("file");
                Log.d(tag, "fileloc:" + fileloc);
                File pluginFile2 = new File(SignageApplication.get_external_path(), fileloc);
                // Even absolute indexes go in the left column at x 0 and odd ones at x 990; since
                // every page starts at a multiple of ten, each page begins in the left column.
                int mod = i%2;
                int x = 0;
                if(mod==1)x = 990;
                // When the photo file is missing the circle area stays empty, but the text of the
                // entry is still drawn.
                if (pluginFile2.exists()) {
    				File file = pluginFile2;
    				Bitmap doctor_mast = BitmapFactory.decodeFile(file.getAbsolutePath());
    				// The photo is cut to a 140 pixel circle and drawn 3 pixels in and 13 pixels
    				// down from the cell corner, then recycled, since it is only needed for this
    				// draw.
    				doctor_mast = GLClockDesign.getCircularBitmap(doctor_mast,140);
                    canvas.drawBitmap(doctor_mast, x + 3, y + 3 + 10, p);
    				doctor_mast.recycle();
                }
                TextPaint tp = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
                tp.setColor(Color.WHITE);

                tp.setTypeface(tf);
                tp.setTextSize(48f);
                if(doctor_text_color!=null)tp.setColor(Color.rgb((int)(doctor_text_color[0]*255),(int)(doctor_text_color[1]*255),(int)(doctor_text_color[2]*255)));

                tp.setShadowLayer(5f, 2f, 2f, Color.rgb(15,15,15));
                int width = 770;
                // The name wraps within 770 pixels and starts at x+153, to the right of the photo.
                StaticLayout leftPlace = new StaticLayout(json.optString("name"), tp,
                        width,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f,
                        0.0f, false);
                int lines = leftPlace.getLineCount();

                canvas.save();
                // A single-line name is pushed 40 pixels lower so it sits level with the middle of
                // the photo; a wrapped name starts at the top of the cell.
                if(lines!=1)canvas.translate(x + 3 + 150, y + 4);
                else canvas.translate(x + 3 + 150, y + 4 + 40);

                leftPlace.draw(canvas);
                canvas.restore();
                // Location text comes first from the terminal_label metadata of the user, then
                // from the entry's room_label, then a single space.
                String loc_name = mRenderer.mOpenHelper.get_meta_data(json.optString("userid"), "terminal_label");
                if(loc_name.length()==0) loc_name = json.optString("room_label");
                if(loc_name.length()==0) loc_name = " ";
                // Only labels longer than one character get the colon prefix, so the single-space
                // fallback stays as it is and "Room 3" becomes ": Room 3".
                if(loc_name.length()>1) loc_name = ": "+loc_name;
                String subraya = json.optString("subclinic")+" "+loc_name;
                tp.setTextSize(36f);
                if(doctor_text_color!=null)tp.setColor(Color.rgb((int) (doctor_text_color[0] * 255), (int) (doctor_text_color[1] * 255), (int) (doctor_text_color[2] * 255)));
                else tp.setColor(Color.rgb(255,255,0));


                tp.setShadowLayer(5f, 2f, 2f, Color.rgb(15,15,15));
                // ALIGN_OPPOSITE right-aligns the subclinic and location inside 830 pixels, so
                // they end near the right of the cell while the status is drawn left-aligned on
                // the same line at y+145.
                StaticLayout definePlace = new StaticLayout(subraya, tp,
                        830,
                        Layout.Alignment.ALIGN_OPPOSITE, 1.0f,
                        0.0f, false);
                canvas.save();
                canvas.translate(x + 3, y + 4 + 141);
                definePlace.draw(canvas);
                canvas.restore();
                tp.setColor(Color.rgb(255,255,255));
                tp.setTextSize(40f);
                tp.setShadowLayer(5f, 2f, 2f, Color.rgb(15,15,15));


                tp.setColor(Color.rgb((int)(status_text_color[0]*255),(int)(status_text_color[1]*255),(int)(status_text_color[2]*255)));
                tp.setColor(Color.rgb(255,0,0));
                // Status comes from the availability metadata, then the entry's availability
                // field, and a UserStatus known to SignageApplication overrides both.
                String status = mRenderer.mOpenHelper.get_meta_data(json.optString("userid"), "availability");
                if(status.length()==0) status = json.optString("availability");
				UserStatus user_stat = SignageApplication.get_user_status(json.optString("userid"));
				if(user_stat!=null){
					// This writes the default into the shared UserStatus object, so later lookups
					// of the same user also see "NOT AVAILABLE".
					if(user_stat.availability.equals("")) user_stat.availability = "NOT AVAILABLE";
					status = user_stat.availability;
				}
				
				// Only the exact text "AVAILABLE" is drawn green; any other status, including a
				// lowercase one, is drawn red.
				if(!status.equals("AVAILABLE")) tp.setColor(Color.rgb(255,0,0));
				else tp.setColor(Color.rgb(0,198,0));
                StaticLayout statPlace = new StaticLayout(status, tp,
                        380,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f,
                        0.0f, false);
                canvas.save();
                canvas.translate(x + 3, y + 4 + 141);
                statPlace.draw(canvas);
                canvas.restore();
                
                // The row advances after each right-hand cell, by 210 pixels; five rows end at
                // 1050, within the 1080 pixel page.
                if(mod==1)y+=210;


                // After the tenth cell of a page y is 1050 and 1050+210 >= 1080, so with more than
                // one page the dots are drawn and the loop stops, which limits a page to ten
                // entries.
                if(y+210>=1080  && count >1){
                    paginated=true;
                    Paint paint = new Paint();
                    // One dot per page, centers 44 pixels apart starting at x 44 with radius 20,
                    // placed 10 pixels below y; the current page is green with a white number and
                    // the others are white with a red number.
                    for(int i2=0;i2<count;i2++) {
                        if(i2==index) paint.setColor(Color.rgb(0, 127, 0));
                        else paint.setColor(Color.rgb(255, 255, 255));

                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(44+44*i2, y+15-5, 20, paint);

                        TextPaint tpx = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
                        tpx.setTypeface(tf);
                        tpx.setTextSize(22);
                        if(i2==index) tpx.setColor(Color.rgb(255,255,255));
                        else tpx.setColor(Color.rgb(198,0,0));
                        StaticLayout indx = new StaticLayout(String.valueOf(i2+1), tpx,
                                40,
                                Layout.Alignment.ALIGN_CENTER, 1.0f,
                                0.0f, false);
                        canvas.save();
                        canvas.translate(44+44*i2-21, y-5);
                        indx.draw(canvas);
                        canvas.restore();
                    }
                    break;
                }
            }catch (JSONException exp){
				
		    }
        }
        // Reached when the entries ran out before filling the page; y is set to 210*row = 1050 so
        // these dots sit where a full page puts them.
        if(!paginated && count >1){
            Paint paint = new Paint();
            y=210*row;
            for(int i2=0;i2<count;i2++) {
                if(i2==index) paint.setColor(Color.rgb(0, 127, 0));
                else paint.setColor(Color.rgb(255, 255, 255));

                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(44+44*i2, y + 15 - 5, 20, paint);

                TextPaint tpx = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
                tpx.setTypeface(tf);
                tpx.setTextSize(22);
                if(i2==index) tpx.setColor(Color.rgb(255,255,255));
                else tpx.setColor(Color.rgb(198,0,0));
                StaticLayout indx = new StaticLayout(String.valueOf(i2+1), tpx,
                        40,
                        Layout.Alignment.ALIGN_CENTER, 1.0f,
                        0.0f, false);
                canvas.save();
                canvas.translate(44+44*i2-21, y-5);
                indx.draw(canvas);
                canvas.restore();
            }
        }
        _mutex.unlock();
        return bitmap;
    }
    /**
     * True when the cell of the given page holds an entry: page 1, cell 3 is entry 13, so it is
     * visible only when doc_array has more than 13 entries.
     */
    public boolean isVisible(int index,int cell){
        return ((index*row*column)+cell < doc_array.length());
    }
      /**
       * Decides, after the step timer fires, whether to continue with the card view or hand the
       * screen back: it posts message 418 when there is a list to show, and otherwise turns off
       * both toggles, enables the renderer's inner banner and posts message 419. The return value
       * is true on every path.
       */
      public boolean gen_doc_img(){
          if(sp_array!=null){
              Log.d(tag, "gen_doc_img: " + sp_array.length()+" plugginid:"+((GLSignageEx) mRenderer).plugginid);
              // With the plugin id doctor_status, the listing continues only while
              // doctor_listing_visible is set; other plugin ids always continue while a list
              // exists.
              if((((GLSignageEx) mRenderer).plugginid.equals("doctor_status"))){
                  if(doctor_listing_visible)mRenderer.PostMessage(418);
                  else{
                      pluggin_display_toggle=false;
                      specialist_toggle_start = false;
                      mRenderer.inner_banner_enabled=true;
                      mRenderer.PostMessage(419);
                  }
              }
              else mRenderer.PostMessage(418);
          }
          else{
              // No list at all: the same hand-over as the hidden doctor_status case.
              Log.d(tag, "gen_doc_img: plugginid:"+((GLSignageEx) mRenderer).plugginid);
              pluggin_display_toggle=false;
              specialist_toggle_start = false;
              mRenderer.inner_banner_enabled=true;
              mRenderer.PostMessage(419);
          }
          return true;
    }

    @Override
    public void clear_texture(){
    	clear_texture("");
    }
    @Override
    public void clear_texture(String loc) {
        mRenderer._mutex.lock();
		// True unless the listing is active with specialist_toggle_start set; only then are the
		// listing frames and page texture kept.
		boolean stat_was = !(specialist_toggle_start && listing_toggle);
		if(stat_was){

			// Frame textures are dropped from texture_list and file_list by name only; the page
			// texture below goes through remove_texture with its texture number.
			for (int i = 0; i < (column * row); i++) {
                TextureObject texObj = mRenderer.sceneSprite.texture_list.get("board_frame_"+i);
                if(texObj!=null){
                    mRenderer.sceneSprite.texture_list.remove("board_frame_" + i);
                    mRenderer.file_list.remove("board_frame_" + i);
                }
                texObj = mRenderer.sceneSprite.texture_list.get("inbed_frame_"+i);
                if(texObj!=null){
                    mRenderer.sceneSprite.texture_list.remove("inbed_frame_" + i);
                    mRenderer.file_list.remove("inbed_frame_" + i);
                }
			}
				TextureObject texObj = mRenderer.sceneSprite.texture_list.get("live_info_seed");
				if (texObj != null){
					// The renderer lock is released for the remove_texture call and taken again
					// afterwards, so that call runs without this method holding the lock.
					mRenderer._mutex.unlock();
					mRenderer.remove_texture(texObj.texturenr, "live_info_seed");
					mRenderer._mutex.lock();
				}
		}
		// True unless the card view is active with specialist_toggle_start set; in that case the
		// cards, panels and badges stay.
		if(!(specialist_toggle_start && !listing_toggle)){


			TextureObject texObj = mRenderer.sceneSprite.texture_list.get("doctor_list_seed");
			if (texObj != null){
                mRenderer._mutex.unlock();
                mRenderer.remove_texture(texObj.texturenr, "doctor_list_seed");
                mRenderer._mutex.lock();
            }
			// The outer panel and the badge background are removed together, and the badge text
			// object is only hidden so it can be reused by putText on the next step.
			if (mRenderer.sceneSprite.texture_list.get("specialist1_back") != null) {

                mRenderer.sceneSprite.texture_list.remove("specialist1_back");
                mRenderer.sceneSprite.texture_list.remove("specialist1_back_back");

                mRenderer.file_list.remove("specialist1_back");
					mRenderer.file_list.remove("specialist1_back_back");

					TextObject text = mRenderer.tm.getObject("specialist_available_1");
					if (text!=null) {
						text.visible = false;
				}

			}
			if (mRenderer.sceneSprite.texture_list.get("specialist2_back") != null) {

				mRenderer.sceneSprite.texture_list.remove("specialist2_back");
				mRenderer.sceneSprite.texture_list.remove("specialist2_back_back");

				mRenderer.file_list.remove("specialist2_back");
				mRenderer.file_list.remove("specialist2_back_back");

				TextObject text = mRenderer.tm.getObject("specialist_available_2");
				if (text!=null) {
					text.visible = false;
				}

			}
			// The card textures themselves, cut from the same image, are removed last and only
			// from the maps.
			if (mRenderer.sceneSprite.texture_list.get("specialist1") != null) {
				mRenderer.sceneSprite.texture_list.remove("specialist1");
				mRenderer.file_list.remove("specialist1");
			}
			if (mRenderer.sceneSprite.texture_list.get("specialist2") != null) {
				mRenderer.sceneSprite.texture_list.remove("specialist2");
				mRenderer.file_list.remove("specialist2");
			}
		}
        mRenderer._mutex.unlock();

                // The log runs after the lock is released, with the caller's label to tell the
                // call sites apart.
                Log.d(tag,loc+":texture cleared!");
    }
	/**
	 * Receives a list from an intent: jarray holds the JSON list and the extras hold the plugin id
	 * and view settings. The tag parameter shadows the field, so the logs use this.tag as the log
	 * tag. Parse errors are ignored, and an empty array changes nothing apart from last_query.
	 */
	public void AssignContent(String tag,Intent intent){
		// Set before any checks, so even an intent without a list marks a query as answered for
		// the end-of-list handling in do_display.
		last_query=true;
		String jarray = intent.getStringExtra("jarray");
		String plugginid = intent.getStringExtra("plugginid");
		Log.d(this.tag,"AssignContent:"+tag+" in query plugginid:after "+plugginid+" running:"+((GLSignageEx) mRenderer).plugginid+" queue:"+((GLSignageEx) mRenderer).inner_plugginid);
		// Without a jarray extra nothing is parsed or installed.
		if(jarray==null) return;

		JSONArray sp_arr=null;
		try {
			sp_arr = new JSONArray(jarray);
			if (sp_arr.length() > 0) {
			Log.d(this.tag,"AssignContent:"+tag+" in query plugginid:after "+plugginid+" running:"+((GLSignageEx) mRenderer).plugginid+" queue:"+((GLSignageEx) mRenderer).inner_plugginid+" size:"+sp_arr.length());
				// The lock is taken only after the parse succeeded, so a bad string cannot leave
				// it held.
				mRenderer._mutex.lock();

				// No list yet: the new one goes live at once together with its plugin id, inner
				// view flag, enlarge scale and single mode setting.
				if(sp_array==null){
					sp_array = sp_arr;
					((GLSignageEx) mRenderer).plugginid = plugginid;
					((GLSignageEx) mRenderer).always_inner_view = intent.getBooleanExtra("always_inner_view", false);
					((GLSignageEx) mRenderer).enlarge_scale = intent.getFloatExtra("enlarge_scale", 1f);
					always_single_mode  = intent.getBooleanExtra("always_single_mode",false);
				}
				else{
					// A list from a plugin other than the queued one is staged only when the queue
					// is empty or holds the running plugin; otherwise the queued list from a third
					// plugin stays and this one is dropped.
					if(!((GLSignageEx) mRenderer).inner_plugginid.equals(plugginid)){
						if(((GLSignageEx) mRenderer).plugginid.equals(((GLSignageEx) mRenderer).inner_plugginid) || ((GLSignageEx) mRenderer).inner_plugginid.length()==0){

							Log.d(this.tag,"AssignContent:"+tag+" in query plugginid:a"+intent.getStringExtra("plugginid")+" running:"+((GLSignageEx) mRenderer).plugginid);
							sp_temp_array  = sp_arr;
							((GLSignageEx) mRenderer).inner_plugginid = intent.getStringExtra("plugginid");
							((GLSignageEx) mRenderer).inner_always_inner_view = intent.getBooleanExtra("always_inner_view", false);
							((GLSignageEx) mRenderer).inner_enlarge_scale = intent.getFloatExtra("enlarge_scale", 1f);
							inner_always_single_mode  = intent.getBooleanExtra("always_single_mode",false);
						}
					}
					else{

						// A list from the plugin already queued replaces the staged copy and its
						// settings.
						Log.d(this.tag,"AssignContent:"+tag+" in query plugginid:a"+intent.getStringExtra("plugginid")+" running:"+((GLSignageEx) mRenderer).plugginid);
						sp_temp_array  = sp_arr;
						((GLSignageEx) mRenderer).inner_plugginid = intent.getStringExtra("plugginid");
						((GLSignageEx) mRenderer).inner_always_inner_view = intent.getBooleanExtra("always_inner_view", false);
						((GLSignageEx) mRenderer).inner_enlarge_scale = intent.getFloatExtra("enlarge_scale", 1f);
						inner_always_single_mode  = intent.getBooleanExtra("always_single_mode",false);
						Log.d(this.tag, "AssignContent: not equal: inner_plugginid:" + ((GLSignageEx) mRenderer).inner_plugginid + " plugginid:" + ((GLSignageEx) mRenderer).plugginid + " new_pluggin:" + plugginid);
					}
				}
				// Settings for a staged list live only in the inner_ fields until do_display
				// installs them.
				mRenderer._mutex.unlock();
			}
		}catch (JSONException exp) {
		}
	}
	@Override
	public Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		if(newWidth==width && newHeight==height) return bm;
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(
				bm, 0, 0, width, height, matrix, true);
		if(resizedBitmap!=bm)bm.recycle();

		return resizedBitmap;
	}

	/**
	 * Moves to the next card step: unless the renderer's mode is already set it clears the
	 * renderer and arranges the screen frame for msg.what, then clears the banner and calls
	 * do_display.
	 */
	void getNextSpecialist(String tag,Message msg){
		
		if(!mRenderer.mode_set){
            mRenderer.clear_texture();
            ((GLSignageEx) mRenderer).layoutPlugin.arrange_screen_frame(tag,msg.what);
        }
        ((GLSignageEx) mRenderer).bannerPlugin.clear_texture("getNextSpecialist");
    	// A false result means the list ended or there was nothing to show; it counts one finished
    	// rotation for the timer methods.
    	if(!do_display()) {
			committee_display_rotation_count++;
	    // New content is asked for only after the end of the list was reached and no answer to an
	    // earlier query has arrived.
	    if (last_ended && !last_query) ((GLSignageEx) mRenderer).contentPlugin.queryContent(tag, 136);
		}
	}
	
	/**
	 * Completion of an animation needs no action from this plugin.
	 */
	@Override
	public void onAnimationDone (TextureObject texture ){
	}
    @Override
    public void onSettingParameterWhenDone(){
		String docid = docid1;
		// Matches the card choice in do_display: in single_mode the bottom half of a two-person
		// file, real_mod 1, belongs to docid2.
		if(single_mode && (real_mod ==1) && total_doctor==2){
			docid = docid2;

		}
		UserStatus user_stat = SignageApplication.get_user_status(docid);
    	if(user_stat!=null){
			// An empty availability becomes NOT AVAILABLE in the shared UserStatus, which also
			// selects the red background below.
			if(user_stat.availability.equals("")) user_stat.availability = "NOT AVAILABLE";
        	Log.d(tag,"docid: "+docid +" avail:"+user_stat.availability);
			if (mRenderer.tm.getObject("specialist_available_1") != null) {
				mRenderer.tm.putText("specialist_available_1", user_stat.availability);
			}
	

	
		TextureObject texObj2 = mRenderer.sceneSprite.texture_list.get("specialist1_back_back");
		if(texObj2!=null){
			if(user_stat.availability.equals("NOT AVAILABLE")) texObj2.color = new float[]{0.9f, 0.0f, 0.0f, 0.75f};
			else texObj2.color = new float[]{0.0f, 0.6f, 0.0f, 0.85f};
		}
    }

	// Slot 2 exists only in dual mode, where it always shows docid2.
	if(!single_mode) {
		user_stat = SignageApplication.get_user_status(docid2);
			if(user_stat!=null)	{
				if(user_stat.availability.equals("")) user_stat.availability = "NOT AVAILABLE";
			Log.d(tag,"docid: 2:"+docid2 +" avail:"+user_stat.availability);
			if (mRenderer.tm.getObject("specialist_available_2") != null) {
				mRenderer.tm.putText("specialist_available_2", user_stat.availability);
			}
	

		
		TextureObject texObj2 = mRenderer.sceneSprite.texture_list.get("specialist2_back_back");
		if(texObj2!=null){
			if(user_stat.availability.equals("NOT AVAILABLE")) texObj2.color = new float[]{0.9f, 0.0f, 0.0f, 0.75f};
			else texObj2.color = new float[]{0.0f, 0.6f, 0.0f, 0.85f};
		}
	}

	}
    }

    /**
     * Prepares the next step of the active mode and returns false when there is nothing left to
     * show in this pass. In listing mode it renders the next page; in card mode it picks the next
     * file, swaps in a staged list at the end of a cycle and queues the image, card crops, panels
     * and badges. Everything is queued hidden, and update_doctor_list makes it visible later. JSON
     * errors end the step with the current result.
     */
    public boolean do_display(){
        boolean ret=true;

        try {
			// Listing pages stay twice as long as card steps: with display_max_time 5000 a page
			// gets 10000 and a card step 5000, before any file duration applies.
			if (listing_toggle) committe_display_max_time = display_max_time * 2;
			else committe_display_max_time = display_max_time;

			if (!mRenderer.live_input && !mRenderer.solat_time_pause) {

            }
            // Without a card list the banner is cleared unless it is held, this plugin's textures
            // are removed, and the step reports that nothing is shown.
            if (sp_array == null) {
                if(!((GLSignageEx)mRenderer).bannerPlugin.banner_hold)((GLSignageEx)mRenderer).bannerPlugin.clear_texture();
                clear_texture("sp_array:null");
                return false;
            }
            if(listing_toggle){
						// page_index starts at -1, so the first listing step renders page 0;
						// running past the last page resets it to -1 and returns false.
						page_index+=1;
					if(page_index>=0 &&((page_index<get_page_count()))){
						Bitmap bmp = generate_bed_info_page(page_index);
						float[] bounds = ((GLSignageEx) mRenderer).get_content_area(0);
						float my_w = bounds[2];
						float my_h = bounds[3];
						// Content area 0 is given in screen fractions, so a width of 0.5 on a 1920
						// pixel screen scales the page to 960 pixels.
						if (bmp != null) bmp = getResizedBitmap2(bmp, (int) (my_w * mRenderer.mScreenWidth), (int) (my_h * mRenderer.mScreenHeight));

						if (bmp != null) {
							// The page texture is queued hidden with z_order 6, above the cell
							// frames at 4 and 5; update_doctor_list shows it once the renderer has
							// created it under the live_info_seed name.
							BitmapTexture bTexture = new BitmapTexture(null, "");
							bTexture.bmp = bmp;
							bTexture.s_x = 0;
							bTexture.s_y = 0;
							bTexture.s_w = my_w * mRenderer.mScreenWidth;
							bTexture.s_h = my_h * mRenderer.mScreenHeight;
							bTexture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
							bTexture.color2 = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                                bTexture.resource_file = false;
                                bTexture.filename = "bed_info.png";
							bTexture.ServiceID = "live_info_seed";
							bTexture.touch_filtered = false;
							bTexture.mode = 5;
							bTexture.visible = false;
							bTexture.texture_index = 0;
                                bTexture.z_order = 6;
								bTexture.reinit = false;
                                mRenderer._mutex.lock();
						mRenderer.bitmap_list.add(bTexture);
						mRenderer._mutex.unlock();
						}
					// Two frame textures are created for each of the ten cells: board_frame at
					// z_order 4 and inbed_frame at z_order 5, positioned later in
					// update_doctor_list.
					for (int i_f = 0; i_f < column*row; i_f++) {
                    mRenderer.create_texture_unit("board_frame_" + i_f,
                            "venue_location.png",
                            true, false,
                            5,
                            405,
                            1400,
                            600,
                            200,
                            4,
                            new float[]{0.0f, 0f, 1.0f, 0.85f},
                            new float[]{0.0f, 1, 1.0f, 0.85f});
					mRenderer.create_texture_unit("inbed_frame_" + i_f,
                            "venue_location.png",
                            true, false,
                            5,
                            405,
                            1400,
                            600,
                            200,
                            5,
                            new float[]{1f, 1f, 0.0f, 0.85f},
                            new float[]{1f, 1f, 0.0f, 0.85f});
					}
                }
                else{
                	// Past the last page the page texture is hidden and the index reset, so the
                	// next listing pass starts again at page 0.
                	page_index = -1;		
                	TextureObject texObj = mRenderer.sceneSprite.texture_list.get("live_info_seed");
					if (texObj != null){
						texObj.visible = false;
					}
					ret = false;
				}

			}
        	else{
        		// Card mode removes the previous step's textures before queuing new ones with the
        		// same names.
        		clear_texture("committee: ");

                if (sp_array.length() > 0) {
                	real_mod = 0;
	        		// Dual mode adds two to pluggin_item_index per call, once here and once after
	        		// the entry is chosen, so file_index moves one file per call: 0, 1, 2. In
	        		// single_mode it adds one per call, so the counter 0, 1, 2, 3 gives files 0,
	        		// 0, 1, 1 with real_mod 0, 1, 0, 1.
	        		int file_index = pluggin_item_index/2;
        			boolean larger_than=false;
					// Past the end the counter wraps to the first file, and larger_than routes the
					// step through the end-of-list handling below.
					if(file_index>= sp_array.length()){
						pluggin_item_index=0;
						file_index=0;
						larger_than = true;

					}
					// In always_single_mode each call shows one file: the counter itself is the
					// index and grows by one per call.
					if(always_single_mode)file_index=pluggin_item_index;
					if(single_mode && !always_single_mode){
						real_mod = pluggin_item_index % 2;
					}
					else
					if(!always_single_mode)pluggin_item_index++;

        			Log.d(tag,"do_display: doc array:"+ sp_array.length()+" doc_index_0:"+pluggin_item_index+" file_index:"+file_index+" real_mod:"+real_mod+" single_mode:"+single_mode+" last_query:"+last_query+" last_ended:"+last_ended+" larger_than:"+larger_than);
                    JSONObject jObj;
        			// A valid index just loads the two ids of that file.
        			if((file_index<sp_array.length()) && !larger_than){
                        jObj = sp_array.getJSONObject(file_index);
						docid1 = jObj.optString("docid1");
						docid2 = jObj.optString("docid2");
					}
					else{	
                        // The first time the end is reached the step returns false, so
                        // getNextSpecialist counts a finished rotation.
                        if(!last_ended){
                            last_ended = true;
                            ret=false;
                        }
                        // A query answered since the last cycle lets the staged list and its
                        // settings replace the running ones under the renderer's lock.
                        if(last_query){
                            last_ended = false;
                            last_query=false;
							
							mRenderer._mutex.lock();
							if(sp_temp_array!=null){
								sp_array = sp_temp_array;
								((GLSignageEx) mRenderer).always_inner_view  = ((GLSignageEx) mRenderer).inner_always_inner_view;
								((GLSignageEx) mRenderer).enlarge_scale = ((GLSignageEx) mRenderer).inner_enlarge_scale;
								((GLSignageEx) mRenderer).plugginid = ((GLSignageEx) mRenderer).inner_plugginid;
								always_single_mode = inner_always_single_mode;
							}
							mRenderer._mutex.unlock();
						}

						// After the end handling the step restarts at the first file of the
						// running or swapped-in list.
						jObj = sp_array.getJSONObject(0);
						docid1 = jObj.optString("docid1");
						docid2 = jObj.optString("docid2");
						second_visible = false;
						pluggin_item_index = 0;
						real_mod = 0;
						file_index=0;
						if(single_mode && !always_single_mode){
							real_mod = pluggin_item_index % 2;
						}
					}
							// Every path through the selection above adds one here; in dual mode
							// this is the second of the two increments per call.
							pluggin_item_index++;

							// When "duration" is missing, the current display time is kept.
							committe_display_max_time = (float)jObj.optDouble("duration", committe_display_max_time);
							// optLong falls back to 0 for a value it cannot read, so the check
							// only keeps the old value when the key is absent.
							if(jObj.has("last_sync"))last_sync = jObj.optLong("last_sync");

							// The file path is used as given, not resolved against the external
							// storage path as the photo paths in the listing are.
							String seedFile = jObj.optString("file");
							File file = new File(seedFile);
							// A missing file queues nothing for this step and leaves
							// second_visible as it was.
							if (file.exists()) {
								Log.d(tag,"committee: seed-file:"+file.getAbsolutePath());
								second_visible = true;

								// The full image is decoded and queued only on the first half of a
								// file; in single_mode the bottom-half step reuses the image
								// queued by the step before it.
								if(real_mod == 0) {
										Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
										BitmapTexture bTexture = new BitmapTexture(null, "");
										bTexture.bmp = bmp;
										bTexture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
										bTexture.resource_file = false;
										bTexture.filename = "doctor_list.png";
										bTexture.ServiceID = "doctor_list_seed";
										bTexture.touch_filtered = false;
										bTexture.mode = 5;
										bTexture.visible = false;
										bTexture.texture_index = 0;
										bTexture.z_order = 4;
										bTexture.reinit = false;
										mRenderer._mutex.lock();
										mRenderer.bitmap_list.add(bTexture);

										mRenderer._mutex.unlock();
								}

                                    // The card texture carries no bitmap of its own, only the
                                    // image's file name and a source rectangle: the top 711x200
                                    // band, or 711x400 when always_inner_view is set so one card
                                    // covers both halves.
                                    BitmapTexture bTexture = new BitmapTexture(null, "");
                                    bTexture.s_x = 0;
                                    bTexture.s_y = 0;
                                    bTexture.s_w = 711;
                                    bTexture.s_h = 200;
                                    if(((GLSignageEx) mRenderer).always_inner_view)bTexture.s_h = 200*2;
									total_doctor = jObj.optInt("total_doctor");

									// Single mode on its second step of a two-person file shows
									// the bottom band 0,200 to 711x400 and the second person's
									// status.
									String docid = docid1;
									if(single_mode && (real_mod ==1) && total_doctor==2){
										docid = docid2;
										bTexture.s_x = 0;
										bTexture.s_y = 200;
										bTexture.s_w = 711;
										bTexture.s_h = 200;
									}

									bTexture.x = -1.0f;
									bTexture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
									bTexture.resource_file = false;
									bTexture.filename = "doctor_list.png";
									bTexture.ServiceID = "specialist1";
									bTexture.touch_filtered = false;
									bTexture.mode = 5;
									bTexture.visible = false;
									bTexture.texture_index = 0;
									bTexture.z_order = 4;
									bTexture.reinit = false;
									mRenderer._mutex.lock();
									mRenderer.bitmap_list.add(bTexture);
									mRenderer._mutex.unlock();
									    mRenderer._mutex.lock();
                                    // The badge text and its background are only created when
                                    // SignageApplication has a status for this id.
                                    UserStatus user_stat = SignageApplication.get_user_status(docid);
									if(user_stat!=null)	{
										if(user_stat.availability.equals("")) user_stat.availability = "NOT AVAILABLE";

                                // The badge text object is created once with z_order 6 and
                                // afterwards only updated through putText.
                                if (mRenderer.tm.getObject("specialist_available_1") == null) {

                                        TextObject text = new TextObject(user_stat.availability, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                                        text.z_order = 6;

										text.visible = true;
										mRenderer.tm.addText("specialist_available_1", text);

                                    } else {
                                        mRenderer.tm.putText("specialist_available_1", user_stat.availability);
                                    }
                                        
                                        bTexture = new BitmapTexture(null, "");
                                        bTexture.s_x = 415;
                                        bTexture.s_y = 1410;
                                        bTexture.s_w = 580;
                                        bTexture.s_h = 180;
										// The badge background uses 405,1400,600,200 as its source
										// rectangle unless the renderer is in square mode, where
										// it uses 415,1410,580,180.
										if (!mRenderer.square_mode) {
											bTexture.s_x = 405;
											bTexture.s_y = 1400;
											bTexture.s_w = 600;
											bTexture.s_h = 200;
										}
                                        // The badge background is red for NOT AVAILABLE and green
                                        // otherwise, the same colors used by
                                        // onSettingParameterWhenDone.
                                        if(user_stat.availability.equals("NOT AVAILABLE")) bTexture.color = new float[]{0.9f, 0.0f, 0.0f, 0.75f};
                                        else bTexture.color = new float[]{0.0f, 0.6f, 0.0f, 0.85f};
										bTexture.resource_file = false;
										bTexture.filename = "venue_location.png";
                                        bTexture.ServiceID = "specialist1_back_back";
                                        bTexture.touch_filtered = false;
                                        bTexture.mode = 5;
                                        bTexture.visible = false;
										bTexture.texture_index = 0;
                                        bTexture.z_order = 5;
										bTexture.reinit = false;
                                        // In single_mode the background is linked back to this
                                        // plugin through corePlugin.
                                        if(single_mode)bTexture.corePlugin = this;
                                        mRenderer.bitmap_list.add(bTexture);
								}
                                        mRenderer._mutex.unlock();
								    // The outer panel behind card 1 is queued at z_order 3, below
								    // the card at 4, the badge background at 5 and the badge text
								    // at 6.
								    bTexture = new BitmapTexture(null, "");
                                    bTexture.s_x = 415;
                                    bTexture.s_y = 1410;
                                    bTexture.s_w = 580;
                                    bTexture.s_h = 180;
                                    bTexture.x = -1.0f;
									if (!mRenderer.square_mode) {
										bTexture.s_x = 405;
										bTexture.s_y = 1400;
										bTexture.s_w = 600;
										bTexture.s_h = 200;
									}
									bTexture.color = new float[]{0.0f, 0.2f, 0.5f, 0.65f};
									bTexture.resource_file = false;
									bTexture.filename = "venue_location.png";
									bTexture.ServiceID = "specialist1_back";
									bTexture.touch_filtered = false;
									bTexture.mode = 5;
									bTexture.visible = false;
									bTexture.texture_index = 0;
									bTexture.z_order = 3;
									bTexture.reinit = false;
									mRenderer._mutex.lock();
									mRenderer.bitmap_list.add(bTexture);

									mRenderer._mutex.unlock();

								// Dual mode queues a second card from the bottom band of the same
								// image; single_mode clears second_visible instead.
								if(!single_mode){

										// file_index is recomputed from the already advanced
										// counter, so it now names the next file; with two files
										// the second call has the counter at 4, and 4/2 = 2
										// reaches the length, so that step ends the pass and
										// returns false while still showing the last file.
										file_index = pluggin_item_index / 2;
										Log.d(tag,"committee: single_mode:true file_index:" + file_index + " length:" + sp_array.length());
										if (file_index >= sp_array.length()) {
											// A file with one person hides the second card through
											// second_visible.
											if (total_doctor == 1) {
												second_visible = false;
											}

											last_ended = true;
											ret = false;
										} else {
										if (total_doctor == 1) {
											second_visible = false;
										}
										}
										bTexture = new BitmapTexture(null, "");
										bTexture.s_x = 0;
										bTexture.s_y = 200;
										bTexture.s_w = 711;
										bTexture.s_h = 200;
										bTexture.x = -1.0f;
										bTexture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
										bTexture.resource_file = false;
										bTexture.filename = "doctor_list.png";
										bTexture.ServiceID = "specialist2";
										bTexture.touch_filtered = false;
										bTexture.mode = 5;
										bTexture.visible = false;
										bTexture.texture_index = 0;
										bTexture.z_order = 4;
										bTexture.reinit = false;
										mRenderer._mutex.lock();
										mRenderer.bitmap_list.add(bTexture);
										mRenderer._mutex.unlock();

										bTexture = new BitmapTexture(null, "");
										bTexture.s_x = 415;
										bTexture.s_y = 1410;
										bTexture.s_w = 580;
										bTexture.s_h = 180;
										bTexture.s_x = 405;
										bTexture.s_y = 1400;
										bTexture.s_w = 600;
										bTexture.s_h = 200;
										bTexture.color = new float[]{0.0f, 0.2f, 0.5f, 0.65f};
										bTexture.resource_file = false;
										bTexture.filename = "venue_location.png";
										bTexture.ServiceID = "specialist2_back";
										bTexture.touch_filtered = false;
										bTexture.mode = 5;
										bTexture.visible = false;
										bTexture.texture_index = 0;
										bTexture.z_order = 3;
										bTexture.reinit = false;
										// The lock taken here also covers the badge for the second
										// person and is released after it.
										mRenderer._mutex.lock();
										mRenderer.bitmap_list.add(bTexture);
										user_stat = SignageApplication.get_user_status(docid2);
										if(user_stat!=null){
											if(user_stat.availability.equals(""))user_stat.availability = "NOT AVAILABLE";

                                if (mRenderer.tm.getObject("specialist_available_2") == null) {

                                    		TextObject text = new TextObject(user_stat.availability, new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                                    		text.z_order = 6;

											text.visible = true;
											mRenderer.tm.addText("specialist_available_2", text);

                                        } else {
                                            mRenderer.tm.putText("specialist_available_2", user_stat.availability);
                                        }

										bTexture = new BitmapTexture(null, "");
										bTexture.s_x = 415;
										bTexture.s_y = 1410;
										bTexture.s_w = 580;
										bTexture.s_h = 180;
										if (!mRenderer.square_mode) {
											bTexture.s_x = 405;
											bTexture.s_y = 1400;
											bTexture.s_w = 600;
											bTexture.s_h = 200;
										}
										if(user_stat.availability.equals("NOT AVAILABLE"))bTexture.color = new float[]{0.9f, 0.0f, 0.0f, 0.75f};
										else bTexture.color = new float[]{0.0f, 0.6f, 0.0f, 0.85f};
										bTexture.resource_file = false;
										bTexture.filename = "venue_location.png";
										bTexture.ServiceID = "specialist2_back_back";
										bTexture.touch_filtered = false;
										bTexture.mode = 5;
										bTexture.visible = false;
										bTexture.texture_index = 0;
										bTexture.z_order = 5;
										bTexture.reinit = false;
										if(single_mode)bTexture.corePlugin = this;
										mRenderer.bitmap_list.add(bTexture);
									}
									mRenderer._mutex.unlock();

								}
								else{
									second_visible = false;
								}
							}
							else {
								Log.d(tag,"committee: file not found:"+file.getAbsolutePath());
							}
				Log.d(tag, "do_display:  doc array:" + sp_array.length() + " total_doctor:" + total_doctor + " doc_index_3:" + pluggin_item_index + " file_index:" + file_index + " real_mod:" + real_mod + " single_mode:" + single_mode + " second_visible:" + second_visible + " last_query:" + last_query + " last_ended:" + last_ended + " ret:" + ret);
				// Dual mode reaches this after the recompute above on the last file; with a query
				// answered since the last cycle the counter is reset to 0 and the staged list
				// installed, so the next call starts at the first file of the new list.
				if(file_index>= sp_array.length()){
					if(!last_ended){
				        last_ended = true;
						ret=false;
					}

						if(last_query){
                            last_ended = false;
                            last_query=false;
                            pluggin_item_index = 0;
							mRenderer._mutex.lock();
							if(sp_temp_array!=null){
								sp_array = sp_temp_array;
								((GLSignageEx) mRenderer).always_inner_view  = ((GLSignageEx) mRenderer).inner_always_inner_view;
								((GLSignageEx) mRenderer).enlarge_scale = ((GLSignageEx) mRenderer).inner_enlarge_scale;
								((GLSignageEx) mRenderer).plugginid = ((GLSignageEx) mRenderer).inner_plugginid;
								always_single_mode = inner_always_single_mode;
							}
							mRenderer._mutex.unlock();
						}
						
                	
                }
                Log.d(tag, "do_display: doc array:" + sp_array.length() + " doc_index_4:" + pluggin_item_index + " file_index:" + file_index + " real_mod:" + real_mod+" single_mode:"+single_mode+" second_visible:"+second_visible+" last_query:"+last_query+" last_ended:"+last_ended+" ret:"+ret);
                 
            }
    	}

        	}
	    catch (JSONException exp){
            
        }
	return ret;
    }
    /**
     * Places, shows and animates the textures queued by do_display. In listing mode it lays the
     * page texture and the twenty cell frames over content area 0. Otherwise it lays out the two
     * cards over content area 1, decides their visibility and starts a random fly-in when a card
     * first appears. Once a card has arrived, later calls fill in its availability badge.
     */
    public void update_doctor_list(boolean live_input,long solat_time,long _unix_time){
		final String loc = "update: listing_toggle:"+listing_toggle+" visible:"+live_input;
		// The listing layout applies only while specialist_toggle_start is set; until the renderer
		// has created live_info_seed nothing is placed.
		if(listing_toggle && specialist_toggle_start){
			TextureObject tex = mRenderer.sceneSprite.texture_list.get("live_info_seed");
			if (tex ==null)return;
			tex.visible = true;
			float[] bounds = ((GLSignageEx) mRenderer).get_content_area(0);
            float my_y = bounds[1];
            float my_w = bounds[2];
            float my_h = bounds[3];
            float my_x = bounds[0];
            // Bounds are screen fractions x, y, width, height and are multiplied by the screen
            // size for convertTextToTriangleInfo.
            tex.convertTextToTriangleInfo(my_x * mRenderer.mScreenWidth, my_y * mRenderer.mScreenHeight, my_w * mRenderer.mScreenWidth, my_h * mRenderer.mScreenHeight, tex.s_x, tex.s_y, tex.s_w, tex.s_h, tex.color);
            {
                // bottom edge of the current frame row, relative to the content area
                float y = (1.0f - row * 210.0f / 1080.0f) * my_h + row * 210.0f / 1080.0f * my_h + 0.0074074073f * my_h;
                // h3 is 0.19444445 of the content height, which equals 210/1080, the ratio of a
                // row to the page bitmap's height.
                float h3 = my_h * 0.19444445f;

                // Cells go in pairs: an even cell on the left, an odd cell on the right, and after
                // each odd cell y moves one row. With my_h 1, y starts near 1.0074 and the pairs
                // get ay offsets near 0.813, 0.619, 0.424, 0.230 and 0.035 from my_y.
                for(int i_f=0;i_f<(column*row);i_f++) {
                    TextureObject texObj = mRenderer.sceneSprite.texture_list.get("board_frame_"+i_f);
                    if(texObj!=null)
                    {

                        texObj.color = ((GLSignageEx)mRenderer).doctor_list_backgnd_color;
                        texObj.color2 = ((GLSignageEx)mRenderer).theme_color_qunit;
                        // Left cells start 10/1080 of the content width before the area's left
                        // edge and right cells at its middle; each frame is 0.9925926 of half the
                        // width wide and 95% of a row tall.
                        float ax = my_x - my_w * 10.0f / 1080.0f;
                        float half_w = my_w/2.0f;
                        float aw = half_w*0.9925926f;
                        int i_f2 = i_f%2;
                        if(i_f2==1){
                            ax = my_x+half_w;
                        }

                        float ah = h3*0.95f;

                        float ay = my_y + y - h3;
                        texObj.visible = true;
                        texObj.convertTextToTriangleInfo(ax * mRenderer.mScreenWidth, ay * mRenderer.mScreenHeight, aw * mRenderer.mScreenWidth, ah * mRenderer.mScreenHeight, texObj.s_x, texObj.s_y, texObj.s_w, texObj.s_h, texObj.color);
                        TextureObject texObj2 = mRenderer.sceneSprite.texture_list.get("inbed_frame_"+i_f);
                        if(texObj2!=null){
                            texObj2.visible = true;
                            // The inbed frame gets its colors and the same rectangle as the board
                            // frame, but it is left hidden.
                            texObj2.color = inner_back_color;
                            texObj2.color2 = inner_back_color2;
                            texObj2.visible = false;
                            texObj2.convertTextToTriangleInfo(ax * mRenderer.mScreenWidth, ay * mRenderer.mScreenHeight, aw * mRenderer.mScreenWidth, ah * mRenderer.mScreenHeight, texObj2.s_x, texObj2.s_y, texObj2.s_w, texObj2.s_h, texObj2.color);
                        }

                        if(i_f2==1){
                            y =y - h3;
                        }


                    }
                }
            }
		} else {
			// Card layout uses content area 1, and x and y are reset from it on every call.
			float[] bounds = ((GLSignageEx) mRenderer).get_content_area(1);
			x = bounds[0];
			y = bounds[1];
			// In the committee layout each card takes the full width and half the height, and a
			// lone card moves down by a quarter of the area: bounds y 0.1 and height 0.8 give h
			// 0.4 and y 0.3. Outside this case w and h keep earlier values.
			if (committee_display_toggle && !mRenderer.float_enabled) {
				w = bounds[2];
				h = bounds[3] / 2;
				horiz_align = false;
				if (!second_visible) y = y + h / 2;
			}

				// relayout makes cards that are already visible get placed again once after a
				// layout change.
				boolean relayout = false;
				if(layout_changed){
					layout_changed=false;

					if (!specialist_toggle_start) {
						horiz_align = false;
					}
					relayout = true;
				}

			TextureObject texObj = mRenderer.sceneSprite.texture_list.get("specialist1");
			if (texObj != null) {
				boolean visible = texObj.visible;

				// Visibility is only recomputed while the card is hidden; once shown it stays
				// visible until its texture is removed.
				if (!visible) {
					// Shown when the plugin toggle is on with no other content displayed, or in
					// queue display mode with no content and no live input, or when either toggle
					// is on and content is displayed or the renderer is in square mode.
					if ((pluggin_display_toggle && !mRenderer.display_content) || (!mRenderer.display_content && mRenderer.queue_display_mode && !mRenderer.live_input)
							|| ((specialist_toggle_start || committee_display_toggle) && (mRenderer.display_content || mRenderer.square_mode))) {
						visible = true;
					} else {
						visible = false;

					}
					// Forced mode or the live_input parameter being false hide the card, and
					// specialist_toggle_start then overrides both and shows it.
					if (mRenderer.forced_mode || !live_input) {
						visible = false;

					}
					if (specialist_toggle_start) {
						visible = true;
					}
				}
				if(!listing_toggle && !specialist_toggle_start  && committee_display_toggle && (!texObj.visible)){
					String tag2 = loc+" specialist1.x:"+texObj.x+" specialist1.visible:"+visible+" x:"+x+" y:"+y+" w:"+w+" h:"+h+" committee_display_toggle:"+committee_display_toggle+" committee_display_toggle:"+committee_display_toggle;
					Log.d(tag,tag2);
				}
				// The badge text and its background follow the card's visibility on every call.
				TextObject tap_hint_txt1 = mRenderer.tm.getObject("specialist_available_1");
				if(tap_hint_txt1!=null)tap_hint_txt1.visible = visible;
				TextureObject backBack1 = mRenderer.sceneSprite.texture_list.get("specialist1_back_back");
				if(backBack1!=null)
					backBack1.visible = visible;

				// Placement and the fly-in start only when the card first becomes visible or a
				// relayout was requested.
				if (visible && (!texObj.visible || relayout)) {
					texObj.visible = visible;
	     				String tag2 = loc+"x:"+x+" y:"+y+" w:"+w+" h:"+h+" single_mode:"+single_mode+" horiz_align:"+horiz_align+" committee_display_toggle:"+committee_display_toggle+" second_visible:"+second_visible+" reduced_mode:"+mRenderer.reduced_mode+" content_reduced_flag:"+mRenderer.content_reduced_flag;
	     				Log.d(tag,tag2);
					boolean adjust = false;
					// For stacked cards outside the committee layout, two cards that would pass
					// the bottom are moved up: y 0.7 with h 0.2 gives 1.1 >= 1, so y becomes 1 -
					// (0.4 + 0.02) = 0.58.
					if(!horiz_align && (!committee_display_toggle)){
						if((y+h*2.0f)>=1.0f){
							adjust = true;
							y = 1.0f-((h*2.0f)+0.02f);
						}
					}

					float adjusted_h = 0.98f * h;
					// With two stacked cards the first sits one card height lower in y than the
					// second, which uses y as is; the 0.98 factor leaves a small gap between them.
					float real_y = (!horiz_align && !single_mode && second_visible) || adjust ? h + y : y;

					texObj.convertTextToTriangleInfo(x * mRenderer.mScreenWidth, real_y * mRenderer.mScreenHeight, w * mRenderer.mScreenWidth, adjusted_h * mRenderer.mScreenHeight, texObj.s_x, texObj.s_y, texObj.s_w, texObj.s_h, texObj.color);
					texObj.color[3] = 1.0f;
					texObj.alpha_color_value = 0.0f;
					texObj.angle = 0.0f;
					// nextInt(16) gives a horizontal offset from -0.5 to 1.0 screen widths and
					// nextInt(6) a vertical offset from -1 to 0 screen heights, used as the
					// starting displacement of the fly-in.
					float xx = -5+ (new Random().nextInt(16));
					texObj.xx = mRenderer.mScreenWidth *xx / 10.0f;
					xx = -5+ (new Random().nextInt(6));
					texObj.yy = mRenderer.mScreenHeight *xx / 5.0f;
					if (!mRenderer.live_input) {

						// Without live input the vertical start snaps to 0, half or a full screen
						// height, and a rotation is picked from six angles.
						int type_fx = new Random().nextInt(3) + 0;
						switch (type_fx) {
							case 0:

								texObj.yy = mRenderer.mScreenHeight * 0.0f;

								break;
							case 1:

								texObj.yy = mRenderer.mScreenHeight * 0.5f;

								break;
							default:

								texObj.yy = mRenderer.mScreenHeight * 1.0f;

								break;
						}
						int type_fx2 = new Random().nextInt(6) + 0;
						float angle = 60.0f;
						switch (type_fx2) {
							case 0:

								angle = -30.0f;

								break;
							case 1:

								angle = -45.0f;

								break;
							case 2:

								angle = -15.0f;

								break;
							case 3:

								angle = 30.0f;

								break;
							case 4:

								angle = 45.0f;

								break;
							case 5:

								angle = 60.0f;

								break;
						}
						xx = -5+ (new Random().nextInt(16));
						texObj.xx = mRenderer.mScreenWidth *xx / 10.0f;
						// The factor 3.1415927*360/60/180 turns the angle into angle*pi/30
						// radians: 60 gives 2*pi, one full turn, and -15 gives -pi/2.
						texObj.animated_angle = angle * 3.1415927f * 360 / 60.0f / 180.0f;
					}

					texObj.hh = 0.0f;

					texObj.ww = 0.0f;

					// The move restarts from 0 toward max_move_lapse 0.85; the badge refresh
					// branch further down waits until move_lapse reaches that value.
					texObj.move_lapse = 0;
					texObj.max_move_lapse = 0.85f;
					TextureObject back1 = mRenderer.sceneSprite.texture_list.get("specialist1_back");
					if (back1 != null) {
						// The panel uses the same visibility rules as the card, except that here
						// specialist_toggle_start only matters in the final override.
						if ((pluggin_display_toggle && !mRenderer.display_content) || (!mRenderer.display_content && mRenderer.queue_display_mode && !mRenderer.live_input)) {
							back1.visible = true;
						} else if (committee_display_toggle && (mRenderer.display_content || mRenderer.square_mode)) {
							back1.visible = true;
						} else {
							back1.visible = false;
						}
						if (mRenderer.forced_mode || !live_input) {
							back1.visible = false;
						}
						if (specialist_toggle_start) {
							back1.visible = true;
						}
						back1.color = ((GLSignageEx) mRenderer).doctor_list_backgnd_color;
						// The panel is 0.5% larger than the card and shifted by 0.5% of that size,
						// from the card's pixel rectangle turned back into fractions: a 600 pixel
						// card on 1920 gives 0.3125, then 0.3140625 wide.
						float delta = texObj.w / mRenderer.mScreenWidth;
						delta += delta * 0.005f;
						float bx = texObj.x / mRenderer.mScreenWidth - delta * 0.005f;
						float delta2 = texObj.h / mRenderer.mScreenHeight;
						delta2 += delta2 * 0.005f;
						float by = texObj.y / mRenderer.mScreenHeight - delta2 * 0.005f;
						TextObject tap_hint_txt = mRenderer.tm.getObject("specialist_available_1");
						if (tap_hint_txt != null) {
							tap_hint_txt.visible = back1.visible;
							// The badge starts 2.1/7 of the panel width in from its left and 1/11
							// of its height down, is 1/5.5 of the height tall and 2.6/7 of the
							// width wide, widened to 3.4/7 for the longer NOT AVAILABLE text.
							tap_hint_txt.x = bx + delta*2.1f/7.0f;
							tap_hint_txt.y = by + delta2/11.0f;
							tap_hint_txt.h = delta2/5.5f;
							tap_hint_txt.w = delta-delta*4.4f/7.0f;
							UserStatus user_stat = SignageApplication.get_user_status(docid1);
							if(user_stat!=null && user_stat.availability.equals("NOT AVAILABLE"))tap_hint_txt.w = delta-delta*3.6f/7.0f;

							tap_hint_txt.hh = 0.0f;

							tap_hint_txt.ww = 0.0f;

							tap_hint_txt.move_lapse = 0;
							tap_hint_txt.max_move_lapse = 0.00f;
							// The badge background is drawn over exactly the badge text's
							// rectangle and linked back to this plugin through corePlugin.
							TextureObject backBack = mRenderer.sceneSprite.texture_list.get("specialist1_back_back");
							if (backBack != null) {
								backBack.visible = tap_hint_txt.visible;
								backBack.convertTextToTriangleInfo(tap_hint_txt.x * mRenderer.mScreenWidth, tap_hint_txt.y * mRenderer.mScreenHeight, tap_hint_txt.w * mRenderer.mScreenWidth, tap_hint_txt.h * mRenderer.mScreenHeight, backBack.s_x, backBack.s_y, backBack.s_w, backBack.s_h, backBack.color);
								backBack.hh = 0f;
								backBack.ww = 0.0f;
								backBack.move_lapse = 0;
								backBack.max_move_lapse = 0.85f;
								backBack.alpha_color_value = 0.0f;
								backBack.corePlugin = this;
							}
						}
						back1.convertTextToTriangleInfo(bx * mRenderer.mScreenWidth, by * mRenderer.mScreenHeight, delta * mRenderer.mScreenWidth, delta2 * mRenderer.mScreenHeight, back1.s_x, back1.s_y, back1.s_w, back1.s_h, back1.color);
						back1.alpha_color_value = 0.0f;
						back1.angle = 0.0f;
						xx = -5+ (new Random().nextInt(16));
						back1.xx = mRenderer.mScreenWidth *xx / 10.0f;
						xx = -5+ (new Random().nextInt(6));
						texObj.yy = mRenderer.mScreenHeight *xx / 5.0f;
						if (!mRenderer.live_input) {

							int type_fx = new Random().nextInt(3) + 0;
							switch (type_fx) {
								case 0:

									back1.yy = mRenderer.mScreenHeight * 0.0f;

									break;
								case 1:

									back1.yy = mRenderer.mScreenHeight * 0.5f;

									break;
								default:

									back1.yy = mRenderer.mScreenHeight * 1.0f;

									break;
							}
							int type_fx2 = new Random().nextInt(6) + 0;
							float angle = 60.0f;
							switch (type_fx2) {
								case 0:

									angle = -30.0f;

									break;
								case 1:

									angle = -45.0f;

									break;
								case 2:

									angle = -15.0f;

									break;
								case 3:

									angle = 30.0f;

									break;
								case 4:

									angle = 45.0f;

									break;
								case 5:

									angle = 60.0f;

									break;
							}
							xx = -5+ (new Random().nextInt(16));
							back1.xx = mRenderer.mScreenWidth *xx / 10.0f;
							back1.animated_angle = angle * 3.1415927f * 360 / 60.0f / 180.0f;
						}
						back1.hh = 0.0f;
						back1.ww = 0.0f;
						back1.move_lapse = 0;
						back1.max_move_lapse = 0.85f;
						// The badge text is blanked while the card flies in; it is filled in once
						// the move has finished.
						mRenderer.tm.putText("specialist_available_1", "");
					}
				} else if (texObj.visible && texObj.move_lapse >= texObj.max_move_lapse && mRenderer.tm.getObject("specialist_available_1")!=null) {
					UserStatus user_stat = SignageApplication.get_user_status(single_mode && real_mod == 1 && total_doctor == 2 ? docid2 : docid1);
					if(user_stat!=null){
						float left_width = texObj.w / mRenderer.mScreenWidth;
						left_width += left_width * 0.005f;
						tap_hint_txt1.w = left_width - left_width * 4.4f / 7.0f;
						if(user_stat.availability.equals("NOT AVAILABLE"))tap_hint_txt1.w = left_width - 3.6f * left_width / 7.0f;
						mRenderer.tm.putText("specialist_available_1", user_stat.availability);
					}
				}
				}

				// The second card is handled like the first, with visibility also depending on
				// second_visible and its horizontal position on horiz_align.
				TextureObject texObj2 = mRenderer.sceneSprite.texture_list.get("specialist2");
				if (texObj2 != null) {

					boolean visible = texObj2.visible;

					// While hidden, the card becomes visible only when a toggle is on and the
					// first card's display conditions, with second_visible, allow it.
					if (!visible) {
						boolean inner_visible;
						if ((pluggin_display_toggle && !mRenderer.display_content) || (!mRenderer.display_content && mRenderer.queue_display_mode && !mRenderer.live_input)) {
							inner_visible = second_visible;
						} else
						if ((specialist_toggle_start || committee_display_toggle) && (mRenderer.display_content || mRenderer.square_mode)) {
							inner_visible = second_visible;
						} else {
							inner_visible = false;

						}
						if (mRenderer.forced_mode || !live_input) {
							inner_visible = false;

						}
						if ((specialist_toggle_start || committee_display_toggle) && inner_visible) {
							visible = true;
						}
						else visible=false;
					}
					// A second card is also shown whenever the first is visible and second_visible
					// is set.
					if(!visible && texObj.visible && second_visible){
						visible = true;
					}
					float x_offset = x;
					TextureObject back1 = mRenderer.sceneSprite.texture_list.get("specialist1_back");

					// Beside the first card the second starts after the first panel plus a gap of
					// 2.5% of its width, or before it when that start passes 0.90 of the screen: a
					// panel at 1200 of 1920 and 600 wide gives 0.945, so the card goes to 0.625 -
					// 0.3203 = 0.3047.
					if(horiz_align && back1!=null){
						if( !mRenderer.horizontal_align && mRenderer.reduced_mode)
						{
							x_offset = back1.x/mRenderer.mScreenWidth + back1.w/mRenderer.mScreenWidth + back1.w*0.025f/mRenderer.mScreenWidth;
							if(x_offset >0.90f){
								float offset = back1.w*0.025f;
								x_offset = back1.x/mRenderer.mScreenWidth-((back1.w/mRenderer.mScreenWidth)+offset/mRenderer.mScreenWidth);
							}
						}
						else{
							x_offset = back1.x/mRenderer.mScreenWidth + back1.w/mRenderer.mScreenWidth + back1.w*0.025f/mRenderer.mScreenWidth;
							if(x_offset >0.90f){
								float offset = back1.w*0.025f;
								x_offset = back1.x/mRenderer.mScreenWidth-((back1.w/mRenderer.mScreenWidth)+offset/mRenderer.mScreenWidth);
							}
						}
					}

					TextureObject back2 = mRenderer.sceneSprite.texture_list.get("specialist2_back");
					if(back2 !=null)back2.visible = visible;
					// A card already in place without a relayout, or a hidden one, only gets its
					// badge refreshed once the move is done; otherwise it is placed and animated
					// below.
					if ((texObj2.visible && !relayout) || !visible) {
						if (texObj2.visible && texObj2.move_lapse >= texObj2.max_move_lapse && mRenderer.tm.getObject("specialist_available_2")!=null) {
							UserStatus user_stat = SignageApplication.get_user_status(docid2);
							if(user_stat!=null){
								float left_width = texObj2.w / mRenderer.mScreenWidth;
								left_width += 0.005f * left_width;
								TextObject text = mRenderer.tm.getObject("specialist_available_2");
								if (text != null) {
									text.w = left_width - 4.4f * left_width / 7.0f;
									if(user_stat.availability.equals("NOT AVAILABLE")) text.w = left_width-3.6f*left_width/7.0f;
								}
								mRenderer.tm.putText("specialist_available_2", user_stat.availability);
							}
						}
					}
					else {
						// Card 2 uses y unchanged, so with stacked cards it sits above card 1 in y
						// by one card height.
						texObj2.visible = visible;
						float real_x = x_offset;
						float real_y = y;
						float real_h = h * 0.98f;
						float real_w = w;
						texObj2.convertTextToTriangleInfo(real_x * mRenderer.mScreenWidth, real_y * mRenderer.mScreenHeight, real_w * mRenderer.mScreenWidth, real_h * mRenderer.mScreenHeight, texObj2.s_x, texObj2.s_y, texObj2.s_w, texObj2.s_h, texObj2.color);
						texObj2.color[3] = 1.0f;
						texObj2.alpha_color_value = 0.0f;
						texObj2.angle = 0.0f;
						float xx = -5+ (new Random().nextInt(16));
						texObj2.xx = mRenderer.mScreenWidth *xx / 10.0f;
						xx = -5+ (new Random().nextInt(6));
						texObj2.yy = mRenderer.mScreenHeight *xx / 5.0f;
						if (!mRenderer.live_input) {

							int type_fx = new Random().nextInt(3) + 0;
							switch (type_fx) {
								case 0:

									texObj2.yy = mRenderer.mScreenHeight * 0.0f;

									break;
								case 1:

									texObj2.yy = mRenderer.mScreenHeight * 0.5f;

									break;
								default:

									texObj2.yy = mRenderer.mScreenHeight * 1.0f;

									break;
							}
							int type_fx2 = new Random().nextInt(6) + 0;
							float angle = 60.0f;
							switch (type_fx2) {
								case 0:

									angle = -30.0f;

									break;
								case 1:

									angle = -45.0f;

									break;
								case 2:

									angle = -15.0f;

									break;
								case 3:

									angle = 30.0f;

									break;
								case 4:

									angle = 45.0f;

									break;
								case 5:

									angle = 60.0f;

									break;
							}
							xx = -5+ (new Random().nextInt(16));
							texObj2.xx = mRenderer.mScreenWidth *xx / 10.0f;
							texObj2.animated_angle = angle * 3.1415927f * 360 / 60.0f / 180.0f;
						}
						texObj2.hh = 0.0f;
						texObj2.ww = 0.0f;
						texObj2.move_lapse = 0;
						texObj2.max_move_lapse = 0.85f;
						TextureObject back2b = mRenderer.sceneSprite.texture_list.get("specialist2_back");
						if(back2b!=null){
							if ((pluggin_display_toggle && !mRenderer.display_content) || (!mRenderer.display_content && mRenderer.queue_display_mode && !mRenderer.live_input)) {
								back2b.visible = second_visible;
							} else if (committee_display_toggle && (mRenderer.display_content || mRenderer.square_mode)) {
								back2b.visible = second_visible;
							} else {
								back2b.visible = false;
							}
							if (mRenderer.forced_mode || !live_input) {
								back2b.visible = false;
							}
							// The panel finally takes the card's own visibility, so it appears and
							// disappears with card 2.
							back2b.visible = texObj2.visible;
							back2b.color = ((GLSignageEx) mRenderer).doctor_list_backgnd_color;
							if (texObj2 != null) {
								// The panel rectangle comes from the card's pixel rectangle with
								// the same 0.5% enlargement used for the first panel.
								float delta = texObj2.w / mRenderer.mScreenWidth;
								real_w = delta + delta * 0.005f;
								real_x = texObj2.x / mRenderer.mScreenWidth - real_w * 0.005f;
								float delta2 = texObj2.h / mRenderer.mScreenHeight;
								real_h = delta2 + delta2 * 0.005f;
								real_y = texObj2.y / mRenderer.mScreenHeight - 0.005f * real_h;
							}
							TextObject tap_hint_txt2 = mRenderer.tm.getObject("specialist_available_2");
							if (tap_hint_txt2 != null) {
								tap_hint_txt2.visible = back2b.visible;
								tap_hint_txt2.x = real_x + real_w*2.1f / 7.0f;
								tap_hint_txt2.y = real_y + real_h / 11.0f;
								tap_hint_txt2.h = real_h / 5.5f;
								tap_hint_txt2.w = real_w - real_w * 4.4f / 7.0f;
								UserStatus user_stat2 = SignageApplication.get_user_status(docid2);
								if(user_stat2!=null && user_stat2.availability.equals("NOT AVAILABLE"))tap_hint_txt2.w = real_w-real_w*3.6f/7.0f;

								tap_hint_txt2.hh = 0f;

								tap_hint_txt2.ww = 0.0f;

								tap_hint_txt2.move_lapse = 0;
								tap_hint_txt2.max_move_lapse = 0.00f;
								TextureObject backBack2 = mRenderer.sceneSprite.texture_list.get("specialist2_back_back");
								if (backBack2 != null) {
									backBack2.visible = tap_hint_txt2.visible;
									backBack2.convertTextToTriangleInfo(tap_hint_txt2.x * mRenderer.mScreenWidth, tap_hint_txt2.y * mRenderer.mScreenHeight, tap_hint_txt2.w * mRenderer.mScreenWidth, tap_hint_txt2.h * mRenderer.mScreenHeight, backBack2.s_x, backBack2.s_y, backBack2.s_w, backBack2.s_h, backBack2.color);
									backBack2.hh = 0f;
									backBack2.ww = 0.0f;
									backBack2.alpha_color_value = 0.0f;
									backBack2.move_lapse = 0;
									backBack2.max_move_lapse = 0.85f;
									backBack2.corePlugin = this;
								}
							}
							back2b.convertTextToTriangleInfo(real_x * mRenderer.mScreenWidth, real_y * mRenderer.mScreenHeight, real_w * mRenderer.mScreenWidth, real_h * mRenderer.mScreenHeight, back2b.s_x, back2b.s_y, back2b.s_w, back2b.s_h, back2b.color);
							if (back2b.visible) {
								back2b.alpha_color_value = 0.0f;
								back2b.angle = 0.0f;
								xx = -5+ (new Random().nextInt(16));
								back2b.xx = mRenderer.mScreenWidth *xx / 10.0f;
								xx = -5+ (new Random().nextInt(6));
								back2b.yy = mRenderer.mScreenHeight *xx / 5.0f;
								if (!mRenderer.live_input) {

									int type_fx = new Random().nextInt(3) + 0;
									switch (type_fx) {
										case 0:

											back2b.yy = mRenderer.mScreenHeight * 0.0f;

											break;
										case 1:

											back2b.yy = mRenderer.mScreenHeight * 0.5f;

											break;
										default:

											back2b.yy = mRenderer.mScreenHeight * 1.0f;

											break;
									}
									int type_fx2 = new Random().nextInt(6) + 0;
									float angle = 60.0f;
									switch (type_fx2) {
										case 0:

											angle = -30.0f;

											break;
										case 1:

											angle = -45.0f;

											break;
										case 2:

											angle = -15.0f;

											break;
										case 3:

											angle = 30.0f;

											break;
										case 4:

											angle = 45.0f;

											break;
										case 5:

											angle = 60.0f;

											break;
									}
									xx = -5+ (new Random().nextInt(16));
									back2b.xx = mRenderer.mScreenWidth *xx / 10.0f;
									back2b.animated_angle = angle * 3.1415927f * 360 / 60.0f / 180.0f;
								}
								back2b.hh = 0.0f;
								back2b.ww = 0.0f;
								back2b.move_lapse = 0;
								back2b.max_move_lapse = 0.85f;
							}
							// As with the first card, the badge text is blanked until the move
							// completes.
							mRenderer.tm.putText("specialist_available_2", "");
						}
					}
				}



			}
	}

	/**
	 * Logs at most once per interval: with interval 1000 and a delta of 16 per call, the 63rd call
	 * reaches 1008 > 1000, logs and starts counting from 0 again.
	 */
	void debug_tag(int interval_ms,String msg,long delta){
		debug_lapse+=delta;
		if(debug_lapse>interval_ms){
			Log.d(tag, msg);
			debug_lapse = 0;
		}
		
	}
	/**
	 * Advances the committee view on a timer when it is enabled and toggled on, the renderer is
	 * not in queue display mode and a list exists. It returns whether this view owns the screen,
	 * which is !float_enabled in that case and false in any other.
	 */
	public boolean getComitteeContent(String tag,long delta){
		if(enable_committee_display){
			if(committee_display_toggle){
                if(!mRenderer.queue_display_mode) {
                    if (sp_array != null) {
                        // With a step time of 5000 and a delta of 16, a reset counter reaches the
                        // limit after 313 calls, since 313*16 = 5008.
                        pluggin_lapse += delta;

                        if (pluggin_lapse >= (committe_display_max_time)) {
                            // After enough finished rotations the committee view turns itself off,
                            // posts message 417 and leaves the counter at the full duration so the
                            // next enabled pass acts on its first call.
                            if (committee_display_rotation_count >= committee_display_rotation) {

                                committee_display_toggle = false;
                                committee_display_rotation_count = 0;
                                mRenderer.PostMessage(417);
                                pluggin_lapse = 0;
                                pluggin_lapse = committe_display_max_time;

                            } else {
                                pluggin_lapse = 0;
								Log.d(this.tag,"getComitteeContent:"+tag+": pluggin_item_index:"+pluggin_item_index+" committee_display_rotation_count:"+committee_display_rotation_count+" committee_display_rotation:"+committee_display_rotation+" listing_toggle:"+listing_toggle+" specialist_toggle_start:"+specialist_toggle_start);
                     			
                                // Otherwise the timer restarts and gen_doc_img decides whether to
                                // continue showing cards.
                                gen_doc_img();
                            }
                        }
                        return !mRenderer.float_enabled;
                    }
                }
			}
		}
		return false;
	}
	/**
	 * Same timer as getComitteeContent without the enable checks; after enough rotations it flips
	 * between listing and card mode instead of turning a view off.
	 */
	public void getSpecialistDisplay(long delta){
		pluggin_lapse += delta;
		if(pluggin_lapse >= committe_display_max_time){
    		if(committee_display_rotation_count>=committee_display_rotation){
    				
				specialist_toggle_start=false;
    		    // Flipping listing_toggle also changes the step duration, because do_display
    		    // doubles it in listing mode.
    		    listing_toggle=!listing_toggle;
	    		committee_display_rotation_count = 0;
				pluggin_lapse = committe_display_max_time;
			
				// Message 417 is posted only when the renderer's ward_info flag is off.
				if(!((GLSignageEx) mRenderer).ward_info) mRenderer.PostMessage(417);
    		    
    		    	
    		}
    		else{
				// Between rotations the timer restarts and the renderer's own gen_doc_img is
				// called, not the method of this class.
				pluggin_lapse = 0;
				 ((GLSignageEx)mRenderer).gen_doc_img();
       		    
     		}
		}
	}
}
