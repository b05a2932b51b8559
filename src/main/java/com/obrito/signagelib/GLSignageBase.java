/*
 * Builds the screen layout and the shared texture atlas for an abstract OpenGL signage renderer.
 * Each screen region (bottom, content, top, left, rcontent, background) is stored as x/y/w/h
 * screen fractions in `layoutCore`. These are read and written by integer slot through the two
 * `layoutPlugin` overloads. `position_change` picks a position mode and `set_position` fills every
 * region for that mode, so `layoutCore` must be assigned before either runs. `gen_Location` paints
 * clock artwork, curved venue text, count-down backgrounds and an ASCII glyph sheet into one
 * 1080-wide bitmap and saves it as `texture_file`. It then appends `BitmapTexture` entries that
 * point into that image to `bitmap_list`. The many small methods return defaults that subclasses
 * override to steer both paths.
 */
package com.obrito.signagelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.CalcParam;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FontChar;
import com.bravivex.lib.GLClockDesign;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextManager;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GLSignageBase extends GLRenderer {

	/**
	 * Slot numbers for `layoutPlugin`. Each run of four consecutive values names x, y, w and h of
	 * one region, and the bottom region takes slots 0 to 3.
	 */
	public final static int bottom_x = 0;
	public final static int bottom_y = 1;
	public final static int bottom_w = 2;
	public final static int bottom_h = 3;

	public final static int content_x = 4;
	public final static int content_y = 5;
	public final static int content_w = 6;
	public final static int content_h = 7;

	public final static int top_x = 8;
	public final static int top_y = 9;
	public final static int top_w = 10;
	public final static int top_h = 11;

	public final static int left_x = 12;
	public final static int left_y = 13;
	public final static int left_w = 14;
	public final static int left_h = 15;

	public final static int rcontent_x = 16;
	public final static int rcontent_y = 17;
	public final static int rcontent_w = 18;
	public final static int rcontent_h = 19;

	/**
	 * These reuse slots 0 to 3, so `cd_x` is the same slot as `bottom_x`. Java forbids duplicate
	 * case labels, so the `layoutPlugin` switches list only the `cd_*` names, and those map onto
	 * the bottom-region fields.
	 */
	public final static int cd_x = 0;
	public final static int cd_y = 1;
	public final static int cd_w = 2;
	public final static int cd_h = 3;
	
	
	/**
	 * Background region slots 20 to 23 follow the rcontent group, so all 24 slots from 0 to 23 are
	 * covered by the switches.
	 */
	public final static int backgnd_x = 20;
	public final static int backgnd_y = 21;
	public final static int backgnd_w = 22;
	public final static int backgnd_h = 23;

	
	/**
	 * Helper objects shared with subclasses. `layoutCore` in particular is dereferenced by every
	 * `layoutPlugin` call, so it must be non-null before `set_position` or `gen_Location` run.
	 */
	public BannerCore bannerCore;
	public ContentCore contentCore;
	public ScrollCore scrollCore;
	public LayoutCore layoutCore;
	public SpecialistCore specialistCore;
	public CountDownEvent countDownEvent;
	public AnalogClock analogClock;

	public JSONArray sura_list;

	public boolean query_request_issued=false;
	
	/**
	 * Set by `gen_Location` to the widest venue-name line divided by the atlas layout width. For
	 * example, a 540 px line on a 1080 px layout gives 0.5.
	 */
	public float real_w=0.0f;
	public float real_h=0.0f;

	// video stuffs
	public View fullvideo = null;
	public VideoView backvideoView =null;
	public VideoView backgndvideoView =null;

	public int prev_position_mode=0;
	public boolean potrait_mode=false;
	public boolean def_theme=false;
	public boolean printer_display_mode=false;
	public boolean hide_clock_maximized=false;

	public boolean top_align =false;
	public boolean content_reduced_flag=false;
	
	public int minute_offset=0;
	public int hour_offset=0;
	 
	public int global_start_index=0;
	public boolean x_shifted=false;

	/**
	 * Name of the PNG that `gen_Location` writes under the external path. All three
	 * `BitmapTexture` entries it registers refer to this same file, so each call overwrites the
	 * previous atlas.
	 */
	public String texture_file="venue_location.png";

	public float square_size=0.135f;
	public boolean live_input=false; 

	public int layout_style=0;
	public boolean horizontal_align=false;
	public float waktu_yy=0.02f;
	public float waktu2_yy=0.02f;
	public boolean float_enabled=false;
	public boolean disable_content=true;
	public float time_accumlated=50000f;
	public boolean square_horiz_scroll=false;
	public boolean square_horiz_scroll_mode=false;
	public boolean vert_scroll_toggle=false;

    public boolean hide_hijri_on_circular=true;
    public int scroll_type=1;
    public boolean horiz_scroll=false;
    
    public boolean solat_time_visible=false;
    /**
     * RGBA colours with each channel in the 0 to 1 range, as used by the GL side.
     */
    public float [] solat_time_color={0.85f,0.85f,0.00f,0.95f};
	public float [] fore_color={0.85882354f,1,0.85882354f,1};
	public float [] solat_type_color={0.0f,0.95f,0.15f,0.88f};
    
    /**
     * Created in the constructor. `gen_Location` reads its `hijri_date` for the curved venue text
     * and its `imp_dates_array` to decide whether important dates are drawn.
     */
    public DSolatCalc solatcalc=null;

    public boolean display_hijri_date=false;

	public boolean forced_mode=false;
    boolean azan_mode=false;
    public int forced_type=0;

    public int get_img=0;

    public boolean hide_title=false;
    public boolean effective_portrait_mode=false;
    public boolean digital_mode=true;
    public boolean forced_solat=false;
    public String CountUpDownTime="";
    public String ActiveAzanTime="";
    public String hijri_date="";
    public String waktustr="";
    public String ActiveAzanStr="";
    public boolean square_mode=false;
    double time_to_iqomah_count=0;

	public boolean solat_time_pause=false;
	public float azan_duration=180;
	 
	public boolean ImsakEnabled=true;
    
	public boolean[][] auto_play_quran_day=new boolean[7][5];
  
	public boolean simulate_error=false;
	
	public float solat_lapse=0;
	public float minute_lapse=0;
	
	public boolean prefEnglish=false;
    public boolean recalc_imp_date=false;
    public boolean reload_hijri=false;
    public boolean dhuha_enabled=false;

	protected int cur_day=0;

	public boolean queue_display_mode=false;
	public boolean auto_restart=true;
	public boolean pref24hrFormat=false;
	public float [] calendar_color={1.0f,1.0f,1.0f,1.0f};
	public boolean enlarge_count_down=true;
	public boolean service_restart=false;
	public String language="english";

	public boolean back_posted=false;
	
	public boolean hide_items=false;
	
	public boolean display_content=false;
	
	public boolean hide_1=false;
	public boolean hide_2=false;
	public boolean hide_3=false;
	public boolean hide_4=false;
	
	public boolean small_analog_clock=false;
	public boolean reduced_mode =false;
	public boolean global_time=false;
	
	public boolean solat_time_visible_enable = true;
	
	public boolean right_align=false;
	
	public boolean count_1=false; 
	public boolean count_2=false;
	public boolean count_3=false;
	public boolean count_4=false;
	public int counter_position=0;
	
	public boolean layout_change_enabled=true;
	
	public float start_x=0;
	public int solat_count=0;
	public int imp_date_index=0;
	/**
	 * Atlas height in pixels. `gen_Location` overwrites it with 2600 before allocating the bitmap,
	 * so the initial 2200 only matters if another path reads it first.
	 */
	public float bitmap_height=2200;

	public boolean count_down_enable_always=false;
	
	public boolean imp_texture_generated=false;
	float forced_blink_duration=0;
	
	public boolean always_full_screen=false;
    
    public boolean count_down_enable=true;
	
	public int global_clock_index=0;
	
	public boolean countdown_backgnd_theme_enabled=false;

	public int quadrant=0;
	public int global_quadrant=0;
	public boolean right_mode=false;
	public int square_rotation=0;
	public boolean mode_set=false;

	public boolean disable_countdown_rotate=false;
    public boolean video_full_screen_mode=false;
	
	public boolean inner_banner_enabled=true;
    public boolean inner_video_mode=false;
	public boolean stream_enable=false;

	public String day_string="days";
	public String days_string="days";
    
    /**
     * Twelve month abbreviations indexed 0 to 11, with a parallel Malay-language array of the same
     * length.
     */
    public String [] months={"JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC"};
    public String [] months_malay={"JAN","FEB","MAC","APR","MEI","JUN","JUL","OGO","SEP","OKT","NOV","DIS"};
    
    public boolean clear_def_theme=false;

    public String venue_name="";
    
    /**
     * Chooses the corner radius of the count-down unit rectangle in `gen_Location`: 13 px when
     * true, otherwise 13 px unless `queue_display_mode` is on, in which case the corners stay
     * square.
     */
    public boolean round_rect_unit=true;

	public VideoView videoView=null;
	public boolean reduced_permanent=false;
	public boolean video_as_live=false;
	public int content_type=-1;
	public boolean back_init=false;
	public int set_back_step=0;
	public boolean backgnd_video_toggle=false;
	public float hd_pixel=1280f;
	public boolean hd_size_small=false;
	boolean fade_out_enabled=true;
	public float temp_duration=0;
	public boolean brect=false;
	public boolean is_activate=false;
	public boolean solat_listing_forced=false;
	public String venueid="";
    
	/**
	 * Hours east of UTC for the default zone at construction time, including any daylight saving
	 * in force then. It is fractional for half-hour zones, for example 19 800 000 ms / 3 600 000 =
	 * 5.5.
	 */
	public double gmtOffset=0;
	public boolean displayGMT=false;
	public boolean twenty24hourEnabled=false;

	private String tag = "glSignageBase";

	/**
	 * Meta-data store consulted by `gen_Location` and `get_clock_theme` for serialized theme
	 * settings, and used to save the glyph coordinate JSON.
	 */
	public DatabaseHandler mOpenHelper;


	/**
	 * The offset below is computed with a float divisor (60f), so it is not truncated by integer
	 * division. UTC+8 gives 28 800 000 / 3 600 000 = 8.0. It is computed once here and is not
	 * refreshed if the zone changes later.
	 */
	public GLSignageBase(Context context) {
        super(context,true,false);
        
        // hours from UTC
        gmtOffset=TimeZone.getDefault().getOffset(new Date().getTime()) /(60f * 60 * 1000);
		// The helper is fetched before `solatcalc` is built. Both exist before any subclass code
		// that runs after this constructor.
		mOpenHelper=BravivexApplication.getHelper(context);
        
        solatcalc=new DSolatCalc(context);
	}
	
	/**
	 * Returns a new opaque-white RGBA array on each call, since 0xFF/255f is 1.0 for every
	 * channel. Callers may change it without affecting later calls.
	 */
	public float [] analogClockbackgnd_color()
	{
		
		return new float[] { 0xFF/ 255f,0xFF/ 255f,0xFF/ 255f,0xFF/ 255f};
	}
	
	/**
	 * Second background colour for the analog clock, also opaque white by default. Subclasses
	 * override either method to recolour.
	 */
	public float [] analogClockbackgnd_color2()
	{
		return new float[] { 0xFF/ 255f,0xFF/ 255f,0xFF/ 255f,0xFF/ 255f};
	}
	
	/**
	 * Reads one region value from `layoutCore` by slot number. Any number outside the listed
	 * constants, for example 24, returns 1.0f instead of failing, so a mistyped slot silently
	 * reads as full size.
	 */
	public float layoutPlugin(int layout) {
		switch (layout) {
		case cd_x:
			return layoutCore.bottom_x;
		case cd_y:
			return layoutCore.bottom_y;
		case cd_w:
			return layoutCore.bottom_w;
		case cd_h:
			return layoutCore.bottom_h;

		case content_x:
			return layoutCore.content_x;
		case content_y:
			return layoutCore.content_y;
		case content_w:
			return layoutCore.content_w;
		case content_h:
			return layoutCore.content_h;

		case top_x:
			return layoutCore.top_x;
		case top_y:
			return layoutCore.top_y;
		case top_w:
			return layoutCore.top_w;
		case top_h:
			return layoutCore.top_h;

		case left_x:
			return layoutCore.left_x;
		case left_y:
			return layoutCore.left_y;
		case left_w:
			return layoutCore.left_w;
		case left_h:
			return layoutCore.left_h;

		case rcontent_x:
			return layoutCore.rcontent_x;
		case rcontent_y:
			return layoutCore.rcontent_y;
		case rcontent_w:
			return layoutCore.rcontent_w;
		case rcontent_h:
			return layoutCore.rcontent_h;
		case backgnd_x:
			return layoutCore.backgnd_x;
		case backgnd_y:
			return layoutCore.backgnd_y;
		case backgnd_w:
			return layoutCore.backgnd_w;
		case backgnd_h:
			return layoutCore.backgnd_h;
		}
		return 1.0f;
	}

	/**
	 * Writes one region value by slot number. A slot that matches no case is ignored without
	 * error, so a wrong constant leaves the layout unchanged.
	 */
	public void layoutPlugin(int layout, float value) {
		switch (layout) {

		case cd_x:
			layoutCore.bottom_x = value;
			break;
		case cd_y:
			layoutCore.bottom_y = value;
			break;
		case cd_w:
			layoutCore.bottom_w = value;
			break;
		case cd_h:
			layoutCore.bottom_h = value;
			break;

		case content_x:
			layoutCore.content_x = value;
			break;
		case content_y:
			layoutCore.content_y = value;
			break;
		case content_w:
			layoutCore.content_w = value;
			break;
		case content_h:
			layoutCore.content_h = value;
			break;

		case top_x:
			layoutCore.top_x = value;
			break;
		case top_y:
			layoutCore.top_y = value;
			break;
		case top_w:
			layoutCore.top_w = value;
			break;
		case top_h:
			layoutCore.top_h = value;
			break;

		case left_x:
			layoutCore.left_x = value;
			break;
		case left_y:
			layoutCore.left_y = value;
			break;
		case left_w:
			layoutCore.left_w = value;
			break;
		case left_h:
			layoutCore.left_h = value;
			break;

		case rcontent_x:
			layoutCore.rcontent_x = value;
			break;
		case rcontent_y:
			layoutCore.rcontent_y = value;
			break;
		case rcontent_w:
			layoutCore.rcontent_w = value;
			break;
		case rcontent_h:
			layoutCore.rcontent_h = value;
			break;
		case backgnd_x:
			layoutCore.backgnd_x = value;
			break;
		case backgnd_y:
			layoutCore.backgnd_y = value;
			break;
		case backgnd_w:
			layoutCore.backgnd_w = value;
			break;
		case backgnd_h:
			layoutCore.backgnd_h = value;
			break;
		}

	}

	/**
	 * Returns the translation stored under `tag` in `jtext`, or `tag` itself when the key is
	 * absent. For example, {"title":"X"} with tag "title" gives "X", and with tag "name" gives
	 * "name". As a side effect, every non-null call refreshes `day_string` and `days_string` from
	 * the "day" and "days" keys or resets them to English defaults. A null object only logs and
	 * leaves both strings as they were.
	 */
	public String get_language(JSONObject jtext,String tag,boolean debug)
	{
			if(jtext!=null)
			{
					if (jtext.has("day"))
						 day_string= jtext.optString("day");
					else
						day_string="day";
					
					if (jtext.has("days"))
						 days_string= jtext.optString("days");
					else
						days_string="days";
					
				if (jtext.has(tag))
				{
					
					return jtext.optString(tag);
				}
			}
			else
			{
				Log.d("actif","get_language= null");
			}
			
			return tag;
	}

	/**
	 * Builds the atlas and returns whether a custom clock background image was drawn. Regions at
	 * texture scale 1: clock strip at (0,0), clock face 400×400 at (0,400), small face at (910,0),
	 * the first important-image square at (500,0), the curved venue circle at (0,800), the
	 * count-down disc at (0,1400), the unit rectangle at (405,1400) and a circle at (405,1600).
	 * Below them come the subclass solat-time texture, the glyph sheet and the venue-name line,
	 * and then optional important-date or queue content. Afterwards it saves the PNG and appends
	 * three `BitmapTexture` entries.
	 */
	public boolean gen_Location() {

		float android_scaling_factor;
		// On API 18 and below, resources are decoded with a sample size so the sheet arrives at
		// reduced size. The factor 2 halves every cut rectangle taken from it, and the cuts are
		// then scaled back to full size.
		if (Build.VERSION.SDK_INT <= 18)
			android_scaling_factor = 2;
		else
			android_scaling_factor = 1;

		File counter_theme = get_clock_theme();
        // Fixed atlas size is 1080×2600 ARGB_8888, which is why the allocation below can run out
        // of memory.
        bitmap_height=2600;
		
		Bitmap bitmap;
		// On `OutOfMemoryError` the method returns false before any state is touched. `def_theme`
		// and `countdown_backgnd_theme_enabled` keep their old values, and no texture is
		// registered.
		try {
		 bitmap=Bitmap.createBitmap((int)(1080/1), (int) (bitmap_height),
				Bitmap.Config.ARGB_8888);
		}
		catch(OutOfMemoryError e)
		{
			return false;	
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(255, 255, 255));   
		Canvas c1 = new Canvas(bitmap);
		
		def_theme=false;
		// Serialized setting for the clock background. An empty string leaves `cData` null, which
		// later forces `enabled` to false. Only the value "1" under "enable" counts as switched
		// on.
		String s = mOpenHelper.get_meta_data("backgnd_theme","clock");
		MixedArray cData=null;
		boolean iedbackgnd_disabled=true;
		if (s.length() > 0) {
			cData = Pherialize.unserialize(s).toArray();
			if(cData.getString("enable").equals("1"))
				iedbackgnd_disabled=false;
			else
				iedbackgnd_disabled=true;
		}
		
        Typeface font=Typeface.createFromAsset(mContext .getResources().getAssets(),"Fonts/PTF75F.ttf");

		// scale of the artwork drawn below; 2 when a down-sampled resource was used
		float texture_scaling;
		// A user clock-theme file is used when it exists and `clear_def_theme` is off. If decoding
		// it fails, the drawable watch_style_1 sprite sheet is cut up instead, exactly as in the
		// default branch.
		if ((counter_theme.exists())&&!clear_def_theme) {
			Log.d(tag,"clocktheme: file exist:"+counter_theme.getAbsolutePath());
			Bitmap b = BitmapFactory.decodeFile(counter_theme.getAbsolutePath());
			texture_scaling=1;
			
			if(b==null)
			{
				// `getIdentifier` returns 0 when the drawable is missing, so the whole fallback is
				// skipped and `b` stays null.
				int	resourcid = mContext.getResources().getIdentifier("drawable/watch_style_1", null, mContext.getPackageName());
				
				if(resourcid>0)
				{
					Bitmap watch;
					// On older APIs the sheet is decoded at a reduced sample size and
					// `texture_scaling` becomes 2. Every later size and offset that divides by it
					// is halved, for example the venue circle moves to y = 800/2 = 400.
					if (Build.VERSION.SDK_INT <=18) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
    				 
						BitmapFactory.decodeResource(mContext.getResources(), resourcid, options);
						// Calculate inSampleSize
						options.inSampleSize = calculateInSampleSize(options, 468, 400);

						// Decode bitmap with inSampleSize set
						options.inJustDecodeBounds = false;
						watch = BitmapFactory.decodeResource(mContext.getResources(), resourcid, options);
						texture_scaling=2;
					}
					else
					{
						watch= BitmapFactory.decodeResource(mContext.getResources(), resourcid) .copy(Bitmap.Config.ARGB_8888, true);
					}

					// With factor 2, `cut_size` is 400/2 = 200, matching the half-size decoded
					// sheet. With factor 1 the cuts are taken at the full 400 px.
					int factor=(int) android_scaling_factor;
					int cut_size=400/factor;
				    
				    Bitmap face = getBitmapAt(watch,0, 400, cut_size, cut_size);

					if(Build.VERSION.SDK_INT<=18)
					{
						face=getResizedBitmap2(face,400, 400);
					}	

					if (face != null)
					{
						c1.drawBitmap(face,0,400, paint);
				        
						Bitmap b1;
						int w=150;
						b1=getResizedBitmap2(face,w, w);
						// A 150 px copy of the face goes at x = 1080 − 150 − 20 = 910, flush with
						// the position used for the 3D circle overlay below.
						c1.drawBitmap(b1,1080-w-20,0, paint);
						b1.recycle();
					}
				
					// The 468-wide strip at the top of the sheet is the clock artwork drawn at
					// (0,0) unless a custom background replaces part of it.
					b = getBitmapAt(watch,0, 0, 468 / factor, cut_size);
					if(Build.VERSION.SDK_INT<=18)
					{
						b=getResizedBitmap2(b,468, 400);
					}
					watch.recycle();
				}
				
			}

			// With a custom background enabled, only the 68 px strip starting at x = 400 is
			// copied. This leaves 0..400 free for the background image drawn later at (1,1).
			if (b != null) {
				if (iedbackgnd_disabled)
					c1.drawBitmap(b, 0, 0, paint);
				else {
					Bitmap strip = getBitmapAt(b,400, 0, 68, 400);
					c1.drawBitmap(strip,400, 0, paint);
					strip.recycle();
				}
				
				b.recycle();
			}
			
			
			// Subclasses that return true get a white 398 px rounded square (radius 24) at the
			// face slot. It is drawn before the 3D overlay so the overlay sits on top.
			if(clock_square_backgnd())
			{
				Bitmap backgnd_bitmap;
				backgnd_bitmap=Bitmap.createBitmap(398,398, Bitmap.Config.ARGB_8888);
				Canvas temp_c=new Canvas(backgnd_bitmap);
				temp_c.drawRect(0, 0, backgnd_bitmap.getWidth(), backgnd_bitmap.getHeight(),paint);
				Bitmap rounded=GLClockDesign.getRoundedCornerBitmap(backgnd_bitmap, 24);
				backgnd_bitmap.recycle();
				
				c1.drawBitmap(rounded,0,400,paint);
				rounded.recycle();
			}
			

			// Overlays from `get_large_circle_3d` and `get_circle_3d` land on the face slot
			// (0,400) and the small-face slot (910,0). Each is recycled immediately after drawing.
			Bitmap large_circle = get_large_circle_3d();
            c1.drawBitmap(large_circle, 0, 400, paint);
            large_circle.recycle();
            
            Bitmap circle=get_circle_3d();
            c1.drawBitmap(circle, 910, 0, paint);
            circle.recycle();

		} else {
			// Default-theme path. `def_theme` becomes true only when the watch_style_1 drawable
			// resolves. Otherwise nothing clock-related is drawn, and `def_theme` stays false from
			// the reset above.
			Log.d(tag,"clocktheme: file not exist:"+counter_theme.getAbsolutePath());
			
			int	resourcid = mContext.getResources().getIdentifier("drawable/watch_style_1", null, mContext.getPackageName());
			if(resourcid>0)
			{
                def_theme=true;

                Bitmap watch;
		    	 if (Build.VERSION.SDK_INT <=18) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeResource(mContext.getResources(), resourcid, options);
						// Calculate inSampleSize
						options.inSampleSize = calculateInSampleSize(options, 400, 400);

						// Decode bitmap with inSampleSize set
						options.inJustDecodeBounds = false;
						watch = BitmapFactory.decodeResource(mContext.getResources(), resourcid, options);
					}
					else
					{
						watch= BitmapFactory.decodeResource(mContext.getResources(), resourcid)
										.copy(Bitmap.Config.ARGB_8888, true);
					}

				// Same cut sizes as the custom-theme fallback: a 468×400 strip and a 400×400 face,
				// halved on API 18 and below before being resized back.
				int factor=(int) android_scaling_factor;
				int cut_size=400/factor;

				Bitmap b = getBitmapAt(watch,0,0, 468/factor, cut_size);

				if(Build.VERSION.SDK_INT<=18)
				{
					b=getResizedBitmap2(b,468, 400);
				}

				c1.drawBitmap(b, 0, 0, paint);
                b.recycle();

                Bitmap face = getBitmapAt(watch,0,400, cut_size, cut_size);
                watch.recycle();

				if(Build.VERSION.SDK_INT<=18)
				{
					face=getResizedBitmap2(face,400, 400);
				}
				
				// The optional square background is painted before the face so the face artwork
				// covers it.
				if(clock_square_backgnd())
				{
					Bitmap backgnd_bitmap;
					backgnd_bitmap=Bitmap.createBitmap(398,398, Bitmap.Config.ARGB_8888);
					Canvas temp_c=new Canvas(backgnd_bitmap);
					temp_c.drawRect(0, 0, backgnd_bitmap.getWidth(), backgnd_bitmap.getHeight(),paint);
					Bitmap rounded=GLClockDesign.getRoundedCornerBitmap(backgnd_bitmap, 24);
					backgnd_bitmap.recycle();
					c1.drawBitmap(rounded,0,400,paint);
					rounded.recycle();
				}

                c1.drawBitmap(face,0,400 ,paint);

				// Small 150×150 face at (910,0), the same slot the custom-theme path uses.
				Bitmap bb= getResizedBitmap2(face, 150, 150);
                c1.drawBitmap(bb,910,0 ,paint);
                bb.recycle();
			}
			// Stays 1 here even on old APIs, because every cut in this branch is resized back to
			// full size before drawing.
			texture_scaling=1;
		}
		
		boolean enabled;
		// Re-reads "enable" and then requires that "backgnd_theme" plus `fileloc` exists under the
		// external path and decodes. A missing or unreadable file turns `enabled` false, and that
		// becomes the return value.
		if (cData != null) {
			enabled = cData.getString("enable").equals("1");
			if(enabled)
			{
				String file_name = "backgnd_theme"+cData.getString("fileloc");			
				File folder_loc=BravivexApplication.get_external_path();
				File f = new File(folder_loc, file_name);
				if (!f.exists()) {
					enabled =false;
				}
				else
				{
			        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
					if (b == null)
						enabled = false;
					else
					{
					// Target edge is 398 px at scale 1 or 199 at scale 2. With the default
					// `clock_make_circle()` returning true the image is cropped to a circle. It is
					// drawn at (1,1), one pixel inside the clock slot.
					int resize=398/(int) texture_scaling;
					
					Bitmap resized=getResizedBitmap2(b,resize,resize);
					Bitmap circular=null;
					if(clock_make_circle())	
						circular=GLClockDesign.getCircularBitmap(resized,resize);
					if(circular!=null)
						resized=circular;
					c1.drawBitmap(resized,1,1,paint);
					resized.recycle();
					}
				}
			}
		}
		else
			enabled=false;
		// The outcome is handed to the subclass hook before any text is drawn, whether or not a
		// background image was found.
		set_theme_setting(enabled);
		
        TextPaint banner_text_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        banner_text_paint.setColor(Color.WHITE);
        banner_text_paint.setTypeface(font);
        
        // Logical atlas width used for text fitting: 1080 at scale 1 or 540 at scale 2.
        float layout_width=1080f/texture_scaling;

		int factor=(int) texture_scaling;
		int dimension=400/factor;

		// create circular bitmap and draw text on path circularly
		Bitmap b0 = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);

		Canvas c0 = new Canvas(b0);

		// At scale 1 the circle is centred at (200,200) with radius 200 − 28 = 172, so text
		// follows a ring inside the 400 px square. The outer 28 px band is reserved for glyph
		// height.
		Path curve = new Path();
		float offset=56f/(texture_scaling*2f);
		float radius=400f/(texture_scaling*2f);
        curve.addCircle(radius,radius, radius-offset, Path.Direction.CW);

        Paint text_Paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		text_Paint.setStyle(Paint.Style.FILL_AND_STROKE);

        text_Paint.setColor(Color.WHITE);
        text_Paint.setTypeface(font);
		text_Paint.setShadowLayer(5,2, 2, Color.rgb(15,15,15));

        Rect bounds = new Rect();
        // Shrinks the text size from 100 in 0.5 steps until the bounds height of `venue_name` is
        // under `offset` (28 px at scale 1). If it never fits, the loop ends at size 10.
        for (float size=100; size >= 10; size -= 0.5f) {
            text_Paint.setTextSize(size);
			text_Paint.getTextBounds(venue_name, 0, venue_name.length(), bounds);
			if (bounds.height() < offset)
				break;
		}		
		// A null or empty name is replaced with a dotted placeholder so the ring is never blank.
		if((venue_name==null)||(venue_name.length()==0))
			venue_name="......";
		
		// The Hijri date follows the name after ten spaces. With `hide_hijri_on_circular` on (the
		// default), only the name and one trailing space are drawn.
		String text = venue_name+"          "+solatcalc.hijri_date;
		
		if(hide_hijri_on_circular)
			text = venue_name+" ";

        c0.drawTextOnPath(text, curve, 0, 0, text_Paint);
		
		// The venue ring sits directly below the 400..800 face slot, at 800 px, or 400 px at scale
		// 2.
		float venue_y=800f/texture_scaling;
        c1.drawBitmap(b0, 0, venue_y, paint);
		b0.recycle();

        // The imp_images drawable is cut into two squares. The left one is drawn at
        // (500/factor,0), and the right one is the default count-down background unless a theme
        // image is enabled.
        int	resourcid = mContext.getResources().getIdentifier("drawable/imp_images", null, mContext.getPackageName());            
        Bitmap imp;

   	    if (Build.VERSION.SDK_INT <=18) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mContext.getResources(), resourcid, options);
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, 512, 512);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			imp = BitmapFactory.decodeResource(mContext.getResources(), resourcid, options);
		}
		else
		{
			imp= BitmapFactory.decodeResource(mContext.getResources(), resourcid) .copy(Bitmap.Config.ARGB_8888, true);
		}

		// Cut size follows the decode scale: 400 px, or 200 px when the API 18 and below path
		// sampled the image down.
		int imp_size=400/(int) android_scaling_factor;

	 	b0 = getBitmapAt(imp,0, 0, imp_size, imp_size);

   	    if (Build.VERSION.SDK_INT <=18) {
   	    	b0=getResizedBitmap2(b0,400, 400);
   	    }
   	    c1.drawBitmap(b0, 500/factor, 0, paint);
		b0.recycle();

        // Serialized count-down background setting. `countdown_backgnd_theme_enabled` is
        // recomputed here on each call, and an empty string leaves its previous value in place.
        String theme_data = mOpenHelper.get_meta_data("backgnd_theme","count_down");
 		if (theme_data.length() > 0) {
 	       	 MixedArray menu_design_data;
             menu_design_data = Pherialize.unserialize(theme_data).toArray();
             if(menu_design_data.getString("enable").equals("1")) countdown_backgnd_theme_enabled=true;
             else countdown_backgnd_theme_enabled=false;
             
             if(countdown_backgnd_theme_enabled)
             {
    				String file_name = "backgnd_theme" +menu_design_data.getString("fileloc");			
    				File folder_loc=BravivexApplication.get_external_path();
    				File f = new File(folder_loc, file_name);
    				if (f.exists()) {
    			        // The decoded image is passed into the resize call. A file that fails to
    			        // decode falls back to the default count-down background.
    			        Bitmap decoded=BitmapFactory.decodeFile(f.getAbsolutePath());
    			        if(decoded!=null)
    			        	b0=GLClockDesign.getResizedBitmap(decoded, dimension, dimension);
    			        else
    			        	countdown_backgnd_theme_enabled=false;
    				}
    				else
    					countdown_backgnd_theme_enabled=false;
     		}
 		}
 		
 		// Second square of the imp_images sheet, starting at x = `imp_size`.
 		if(!countdown_backgnd_theme_enabled)
	    	b0 = getBitmapAt(imp,imp_size,0,imp_size,imp_size);

 		Bitmap count_down_bitmap;
 		// By default (false from `count_down_square_backgnd`) the background is cropped to a
 		// circle. Subclasses returning true get a rounded square with radius 24.
 		if(!count_down_square_backgnd())
 			count_down_bitmap=GLClockDesign.getCircularBitmap(b0, dimension);
 		else
 			count_down_bitmap=GLClockDesign.getRoundedCornerBitmap(b0, 24);
 		
		b0.recycle();
		imp.recycle();

		// The count-down disc starts at y = 1400, or 700 at scale 2.
		float count_down_y=1400/factor;
		c1.drawBitmap(count_down_bitmap, 0, count_down_y, paint);
		count_down_bitmap.recycle();

		// The unit rectangle is 600×200 at scale 1, filled with the white, shadowed text paint
		// before its corners are rounded.
		int rect_w=600/factor;
		int rect_h=200/factor;
		Bitmap backgnd_bitmap=Bitmap.createBitmap(rect_w,rect_h, Bitmap.Config.ARGB_8888);
		new Canvas(backgnd_bitmap).drawRect(0,0,backgnd_bitmap.getWidth(),backgnd_bitmap.getHeight(),text_Paint);
               
		Bitmap rounded;
		if(round_rect_unit)
			rounded=GLClockDesign.getRoundedCornerBitmap(backgnd_bitmap, 13);
		else if(!queue_display_mode)
			rounded=GLClockDesign.getRoundedCornerBitmap(backgnd_bitmap, 13);
		else
			rounded=GLClockDesign.getRoundedCornerBitmap(backgnd_bitmap, 0);
		backgnd_bitmap.recycle();

		// Integer division makes this 405 at scale 1 and 202, not 202.5, at scale 2.
		float rect_x=405/factor;
		c1.drawBitmap(rounded,rect_x,count_down_y,paint);
		rounded.recycle();

		// A 200 px white circle goes under the rectangle at y = 1600/factor, sharing its left
		// edge.
		backgnd_bitmap=Bitmap.createBitmap(rect_h,rect_h, Bitmap.Config.ARGB_8888);
		new Canvas(backgnd_bitmap).drawRect(0,0,backgnd_bitmap.getWidth(),backgnd_bitmap.getHeight(),text_Paint);
		Bitmap circular=GLClockDesign.getCircularBitmap(backgnd_bitmap);
		backgnd_bitmap.recycle();
               
		c1.drawBitmap(circular,rect_x,1600/factor,paint);
		circular.recycle();
		
		// The subclass draws its solat-time artwork and returns the y where the glyph sheet
		// starts. The base hook returns 0, which puts glyphs at the top of the atlas.
		float tab_y=get_solat_time_texture(c1,paint,texture_scaling);

		StaticLayout sl_for_box = null; 
		// Starts at the full layout width so the loop after the fit can only lower it to the
		// smallest line-left offset.
		float text_left=layout_width;
		int spacing=3;
		try {
			banner_text_paint.setTextSize(56);
			banner_text_paint.setShadowLayer(5,2, 2, Color.rgb(15,15,15));
			banner_text_paint.setTypeface(font);

			// Glyph rows start at x = 404, or 202 at scale 2, to the right of the 400 px art
			// column.
			float tab_x=404/factor;

       		// The `TextManager` is built once from the raw font resource. Later calls only resize
       		// its texture to the new atlas, and both branches set `texture_reinit` so the GL
       		// texture is rebuilt.
       		if(!tm_created)
       		{
       			if(tm==null)				
       			tm=new TextManager(true,mContext .getResources().openRawResource(com.bravivex.lib.R.raw.verdana80));
       			
       			tm.texture_w=bitmap.getWidth();
       			tm.texture_h=bitmap.getHeight();
       			tm.spacing_enabled=false;
       			tm.texturenr=0;
       			
       			texture_reinit=true;
       			tm_created=true;
       		}
       		else
       		{
       			tm.texture_w=bitmap.getWidth();
       			tm.texture_h=bitmap.getHeight();
       			tm.spacing_enabled=false;
       			tm.texturenr=0;
       			texture_reinit=true;	
       		}
			// Screen size and uniform scale are copied into the text manager on each call.
			tm.xoffset=3;
			tm.mScreenWidth=mScreenWidth;
			tm.mScreenHeight=mScreenHeight;
			tm.setUniformscale(1.0f);

       		JSONObject jsObj=new JSONObject();
			float h=1;

			// draw every printable ASCII glyph and record its location in the texture
       		for (int i = 32; i <= 126; i++) {
   				// Codes with no `FontChar` entry are skipped, so they get no rectangle and no JSON
   				// key.
   				FontChar ft =(FontChar) tm.CharFonts.get(String.valueOf(i));
   				if(ft==null)
   					continue;

				String glyph = String.format("%c",i);
				
				// Each glyph is laid out in a box 200/factor wide, drawn at the cursor, and its
				// measured rectangle is stored both in the `FontChar` and in JSON keyed by the
				// decimal code, for example "65" for 'A'.
				StaticLayout sl_glyph = new StaticLayout(glyph, banner_text_paint,
						 200/factor, Layout.Alignment.ALIGN_NORMAL, 1.0f,
									0.0f, false);
				 
				c1.save();
				c1.translate(tab_x, tab_y);
				sl_glyph.draw(c1);
				c1.restore();
				 
				h=sl_glyph.getHeight();
				float w=sl_glyph.getLineWidth(0);
				ft.x=tab_x;
				ft.y=tab_y;
				 
				// The rectangles for space and apostrophe are trimmed 7 px and 11 px from the top,
				// lowering their y and reducing their height by the same amount.
				if(glyph.equals(" "))
				{
					ft.y=ft.y+7;
					h=h-7;
				}
				else if(glyph.equals("'"))
				{
					ft.y=ft.y+11;
					h=h-11;
				}

				// The recorded width adds `spacing` (3 px) to the measured line width, while the
				// cursor below advances by the line width plus 11 px.
				ft.width=w+spacing;
				ft.height=h;
				 
				ft.xoffset=0;
				ft.yoffset=0;
				 
				JSONObject j = new JSONObject();
				j.put("x", ft.x);
				j.put("y", ft.y);
				j.put("h", ft.height);
				j.put("w", ft.width);
				j.put("xoffset", ft.xoffset);
				j.put("yoffset", ft.yoffset);
				jsObj.put(String.valueOf(i), j);

				tab_x=tab_x+sl_glyph.getLineWidth(0) + 11;
				 
				// The row wraps when less than 60 px remain to the right edge. At scale 1, a
				// cursor at x = 1030 leaves 50 px, so the next glyph starts a new row at 404, one
				// glyph height plus 3 px lower.
				if(1080/factor-tab_x<60)
				{
					tab_y=tab_y+(int)h+spacing;
					tab_x=404/factor;
				}
       		}

			// Moves below the last glyph row, using the height of the final glyph drawn, plus 2
			// px.
			tab_y=tab_y+(int)h+2;

			// largest single-line size for the venue name
   			for (float size=100f; size >= 6f; size -= 0.5f) {
				// Picks the largest size, from 100 down to 6 in 0.5 steps, where the venue name
				// fits on one line. The height must be at most 8.5 % of 1800/scale (153 px at
				// scale 1) and the width at most 70 % of the layout width (756 px). If nothing
				// fits, the size-6 layout is kept.
				banner_text_paint.setTextSize(size);
				banner_text_paint.setShadowLayer(5,2, 2, Color.rgb(15,15,15));
				sl_for_box = new StaticLayout(venue_name, banner_text_paint,
						 1080/factor, Layout.Alignment.ALIGN_NORMAL, 1f,   
									0f, false);
				if ((sl_for_box.getLineCount() == 1)
						&& (sl_for_box.getHeight() / (1800f/texture_scaling) <= 0.085f)
   					 	&& (sl_for_box.getLineWidth(0) <= (int)(0.7f*layout_width)))
   		            break;
   			}

			// `text_left` ends as the smallest line-left offset, which becomes the source x of the
			// horizontal venue texture.
			for(int index=0;index<sl_for_box.getLineCount();index++)
			{
				if(sl_for_box.getLineLeft(index)<text_left)
					text_left=sl_for_box.getLineLeft(index);							
			}
   			
   			c1.save();
			c1.translate(0,tab_y);
			sl_for_box.draw(c1);
			c1.restore();
			
			// The glyph map is stored under "text"/"json" only after every glyph and the name are
			// drawn. A `JSONException` skips the save and the name drawing, and the method carries
			// on.
			mOpenHelper.save_meta_data("text", "json", jsObj.toString());
		} catch (JSONException e) {
		}

       	// Height of the venue-name layout, which positions the optional content below it.
       	float text_height=sl_for_box.getHeight();
	    
       	File folder_loc = BravivexApplication.get_external_path();
	    
	    // In queue display mode with a printer display or queue-order mode, important dates are
	    // dropped. Queue content is drawn under the venue name only in queue-order mode. Otherwise
	    // important dates are drawn there when `solatcalc` has any.
	    if((queue_display_mode)&&(printer_display_mode||qos_mode()))
	    {
	    	solatcalc.imp_dates_array=null;
	    	if(qos_mode())
	    	get_qos_texture(c1, paint, texture_scaling, text_height+tab_y);
	    }
	    else if(solatcalc.imp_dates_array!=null)
	    {
	    text_height=get_imp_date_custom(c1, paint, texture_scaling, text_height+tab_y);
	    Log.d(tag,"venue.png y:"+tab_y+" h:"+sl_for_box.getHeight()+" height:"+text_height+" orig:"+bitmap_height);
	    }

	    // The PNG is written at quality 100, which PNG ignores since it is lossless. It replaces
	    // the previous file with the same name.
	    File outputFile = new File(folder_loc, texture_file);
	    try {
	    	
	    	// The atlas bitmap is recycled only after a successful write and is not used again
	    	// below, only its measured layouts.
	    	FileOutputStream out = new FileOutputStream(outputFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();	
			bitmap.recycle();
		} catch (IOException e1) {
		}
		    
		// `fullw` is the widest line of the venue layout, used as both the source width and the
		// screen width of the horizontal texture.
		float fullw=0;
		for(int i=0;i<sl_for_box.getLineCount();i++)
		{
			if(sl_for_box.getLineWidth(i)>fullw)
				fullw=sl_for_box.getLineWidth(i);	
		}
			
		// Three hidden, mode-5 entries follow. Each has `s_*` in atlas pixels as its source
		// rectangle and x/y/w/h as screen fractions, and all share `texture_file` with index 0.
		BitmapTexture temp_texture = new BitmapTexture(null,"");

		temp_texture.s_x=text_left;
		temp_texture.s_y=tab_y;
		temp_texture.s_w=fullw;
		temp_texture.s_h=sl_for_box.getHeight();
		
		temp_texture.color = new float[] { 0.9f,0.9f, 0.9f,0.9f };

		// This is 1 − (top_y + 1.05·top_h), measured from the bottom. With `top_y` 0 and `top_h`
		// 0.085 it is 1 − (0.085 + 0.0425 − 0.03825) = 0.91075.
		temp_texture.y = 1-(layoutPlugin(top_y)+layoutPlugin(top_h)+layoutPlugin(top_h)/2.0f-layoutPlugin(top_h)*0.9f/2.0f);
		
		temp_texture.x = layoutPlugin(top_x);
		// The width fraction is the text's pixel width over the screen width, so the text keeps
		// its atlas pixel size on screen.
		temp_texture.w = fullw/ (mScreenWidth);
		temp_texture.h = layoutPlugin(top_h)* 0.80f;
		
		// Uses the atlas layout width rather than the screen width, so it differs from `w` above
		// unless the screen is 1080 px wide at scale 1.
		real_w=fullw/layout_width;
		
		temp_texture.mode = 5;
		temp_texture.z_order = 2;
		temp_texture.visible = false;

		temp_texture.texture_index = 0;
		temp_texture.resource_file = false;
		
		temp_texture.forced_texture=true;
		temp_texture.filename = texture_file;

		temp_texture.ServiceID = "venue_name_horiz";
		temp_texture.touch_filtered=false;
		bitmap_list.add(temp_texture);

        // The venue ring entry covers the whole 400/scale square at (0, `venue_y`) and has no
        // screen position set here.
        temp_texture = new BitmapTexture(null,"");
        temp_texture.s_x=0;
        temp_texture.s_y=venue_y;
		temp_texture.s_h=temp_texture.s_w=400f/texture_scaling;
		
	    temp_texture.color = new float[] { 0.9f,0.9f, 0.9f,0.9f };
		temp_texture.mode = 5;

		temp_texture.z_order = 3;
		temp_texture.visible = false;
		
		temp_texture.texture_index = 0;
		temp_texture.resource_file = false;
        temp_texture.filename = texture_file;
	
		temp_texture.ServiceID = "venue_name";
		temp_texture.touch_filtered=false;
		bitmap_list.add(temp_texture);

		// The source rectangle sits inside the unit rectangle at (405,1400): 415..995 wide and
		// 1410..1585 high at scale 1, all divided by `texture_scaling`. It is tinted with a
		// translucent blue RGBA.
		temp_texture = new BitmapTexture(null,"");
		temp_texture.s_x=415f/texture_scaling;
		temp_texture.s_y=1410f/texture_scaling;
		temp_texture.s_w=580f/texture_scaling;
		temp_texture.s_h=175f/texture_scaling;
		
		temp_texture.color = new float[] { 0,0.2f, 0.5f,0.65f };
		temp_texture.resource_file = false;
		temp_texture.filename = texture_file;
		
		temp_texture.ServiceID = "top_backgnd";
		temp_texture.touch_filtered=false;
		temp_texture.mode=5;

        temp_texture.visible=false;

        temp_texture.texture_index = 0;
		temp_texture.z_order = 0;

		bitmap_list.add(temp_texture);

		// Queue-order subclasses build their extra texture after the atlas entries exist, passing
		// the same scale.
		if(qos_mode())
		generate_qos_texture(texture_scaling);
		
		// The result is true only when the clock background setting is on and its image file
		// exists and decodes.
		return enabled;
	
	}

	/**
	 * Returns the configured theme file under clock_theme, or the default watch_style_1.png path
	 * there. The file may not exist, which is why `gen_Location` checks `exists()`. The folder is
	 * created only on the default path, not when a filename is configured.
	 */
	public File get_clock_theme()
	{
		File folder_loc=BravivexApplication.get_external_path();
		String s = mOpenHelper.get_meta_data("clock_theme","theme_data");
		// An empty setting string or one with no "filename" key falls through to the default path.
		if (s.length() > 0) {
			MixedArray cData = Pherialize.unserialize(s).toArray();
			if ((cData != null) && cData.containsKey("filename"))
				return new File(folder_loc, "clock_theme/"+cData.getString("filename"));
		}
		File theme_folder = new File(folder_loc, "clock_theme");
		if (!theme_folder.exists())
			theme_folder.mkdir();
		return new File(folder_loc, "clock_theme/watch_style_1.png");
	}

	/**
	 * Picks the position mode and applies it through `set_position`, returning the mode actually
	 * used. Layout style 1 forces floating content with no horizontal alignment and chooses side 1
	 * or 0 from `right_align`, overriding the argument.
	 */
	public int position_change(int position)
	{
		int mode=0;
		if(layout_style==1)
		{
			horizontal_align=false;
			float_enabled=true;
			if(right_align)
				position=1;
			else
				position=0;
		}
		// Portrait is judged from the current screen size on every call, and `set_position` reads
		// this flag for every branch.
		if(mScreenWidth<mScreenHeight)
			effective_portrait_mode=true;
		else
			effective_portrait_mode=false;

		// a single queue unit keeps the default position
		if((total_queue_unit()!=1)||!queue_display_mode||(printer_display_mode&&!qos_mode()))
			mode=position;

		// Quran playback overrides every other choice: mode 5 for a small banner, 4 for a banner,
		// and 6 for no banner.
		if(play_quran_mode())
		{
			if(show_banner_when_play_quran())
			{
				if(show_banner_small_when_play_quran())
					mode=5;
				else
					mode=4;
			}
			else
				mode=6;
		}
		Log.d(tag,"position:"+mode);
		// `set_position` records the mode and signals `position_changed(true)` before returning
		// it.
		return set_position(mode);
	}

	/**
	 * Fills every region for a mode as screen fractions, with y measured downward from the top.
	 * Order matters because later values are derived from earlier ones, such as content height
	 * from the top and bottom heights. An unknown mode changes nothing but is still recorded and
	 * still signals a change.
	 */
	public int set_position(int position_mode)
	{
		switch(position_mode)
		{
		case 0:
			layoutPlugin(top_h, 0.085f);
			layoutPlugin(top_x, 0.0f);
			layoutPlugin(top_w, 1.0f);
			layoutPlugin(top_y, 0.0f);
			if(effective_portrait_mode)
				layoutPlugin(top_h, 0.075f);
			if(play_quran_mode())
				layoutPlugin(top_h, 0.153f);
			if(layout_style==1)
				layoutPlugin(top_h, 0.0015f);
			// The side panel gets about a quarter of the width, drops to zero in portrait, and
			// collapses to 0.001 for a single queue unit.
			layoutPlugin(left_w, 0.249f);
			if(effective_portrait_mode)
				layoutPlugin(left_w, 0.0f);
			if((total_queue_unit()==1)&&queue_display_mode&&(!printer_display_mode||qos_mode()))
				layoutPlugin(left_w, 0.001f);
			layoutPlugin(left_x, 0.0f);
			layoutPlugin(left_h, 0.92f);
			layoutPlugin(bottom_h, 0.14f);
			if(effective_portrait_mode)
				layoutPlugin(bottom_h, 0.09f);
			if(effective_portrait_mode)
			{
				layoutPlugin(bottom_h, 0.05f);
				layoutPlugin(top_h, 0.05f);
			}
			layoutPlugin(left_y, layoutPlugin(top_h));
			layoutPlugin(content_x, layoutPlugin(left_w));
			layoutPlugin(content_y, layoutPlugin(top_h));
			layoutPlugin(left_y, layoutPlugin(top_h));
			layoutPlugin(content_w, 0.746f);
			if(effective_portrait_mode)
				layoutPlugin(content_w, 1.0f);
			layoutPlugin(content_h, 1.0f-(layoutPlugin(top_h)+layoutPlugin(bottom_h)));
			// For a single queue unit in queue mode, content fills everything right of the side
			// panel and is raised into the top bar. It moves up by half the top height when the
			// title is hidden and by 35 % otherwise.
			if((total_queue_unit()==1)&&queue_display_mode&&(!printer_display_mode||qos_mode()))
			{
				layoutPlugin(bottom_h, 0.119f);
				layoutPlugin(content_w, 1.0f-layoutPlugin(content_x));
				if(hide_title)
					layoutPlugin(content_y, layoutPlugin(top_h)-layoutPlugin(top_h)*0.5f);
				else
					layoutPlugin(content_y, layoutPlugin(top_h)-layoutPlugin(top_h)*0.35f);
				layoutPlugin(content_h, 1.0f-(layoutPlugin(content_y)+layoutPlugin(bottom_h)));
			}
			else
			{
				// Content width follows a 16:9 ratio (1.77778) from its pixel height, or 16:10
				// (1.6) when content is disabled, not horizontally aligned and not live. At
				// 1920×1080 with top 0.085 and bottom 0.14, the height is 0.775, or 837 px, and
				// 837·1.6/1920 gives a width of 0.6975.
				float content_pixel_h=layoutPlugin(content_h)*mScreenHeight;
				layoutPlugin(content_w, content_pixel_h*1.77778f/mScreenWidth);
				if(!horizontal_align&&disable_content&&!live_input)
					layoutPlugin(content_w, content_pixel_h*1.6f/mScreenWidth);
				if(effective_portrait_mode)
					layoutPlugin(content_w, 1.0f);
				// A 4 px gap is reserved in total, and content starts 2 px past the panel. In the
				// 1920×1080 example the panel width is 1 − (0.6975 + 0.00208) = 0.3004.
				layoutPlugin(left_w, 1.0f-(layoutPlugin(content_w)+4.0f/mScreenWidth));
				layoutPlugin(content_x, layoutPlugin(left_w)+2.0f/mScreenWidth);
			}
			layoutPlugin(bottom_x, layoutPlugin(content_x));
			layoutPlugin(bottom_w, layoutPlugin(content_w));
			layoutPlugin(left_h, 1.0f-(layoutPlugin(top_h)+layoutPlugin(bottom_h)));
			layoutPlugin(bottom_y, layoutPlugin(content_y)+layoutPlugin(content_h));
			// In landscape, content moves down 0.035 and the bottom band loses 0.035, turning 0.12
			// top and 0.14 bottom into 0.12 and 0.105.
			if(!effective_portrait_mode)
			{
				layoutPlugin(content_y, layoutPlugin(content_y)+0.035f);
				layoutPlugin(bottom_h, layoutPlugin(bottom_h)-0.035f);
				layoutPlugin(bottom_y, layoutPlugin(bottom_y)+0.035f);
			}
			// Recomputed from the final bottom height so the band sits flush against the screen
			// bottom, superseding the 0.035 shift applied just above.
			layoutPlugin(bottom_y, 1.0f-layoutPlugin(bottom_h));
			// Floating content is a fixed 16:9 window 0.746 wide. This path needs more than one
			// queue unit here, unlike mode 1.
			if(float_enabled&&(queue_display_mode||!solat_time_pause)&&(total_queue_unit()!=1))
			{
				layoutPlugin(content_x, 0.005f);
				layoutPlugin(content_y, 0.09f);
				layoutPlugin(content_w, 0.746f);
				layoutPlugin(content_h, layoutPlugin(content_w)*mScreenWidth/1.77778f/mScreenHeight);
				layoutPlugin(content_y, layoutPlugin(content_y)-(layoutPlugin(content_h)-0.8f)/2.0f);
				if(effective_portrait_mode)
				{
					layoutPlugin(content_x, 0.0f);
					layoutPlugin(content_y, layoutPlugin(top_h)+0.05f);
					layoutPlugin(content_w, 1.0f);
					layoutPlugin(content_h, layoutPlugin(content_w)*mScreenWidth/mScreenHeight/1.777778f);
				}
				// Layout style 1 puts content right under the top bar. The side panel spans the
				// top, the content and 8 % more, the bottom takes the rest, and content is
				// enlarged by the same 8 %.
				if(layout_style==1)
				{
					layoutPlugin(content_y, layoutPlugin(top_h));
					float old_content_h=layoutPlugin(content_h);
					layoutPlugin(left_h, layoutPlugin(top_h)+layoutPlugin(content_h)+layoutPlugin(content_h)*0.08f);
					layoutPlugin(bottom_h, 1.0f-(layoutPlugin(top_h)+layoutPlugin(content_h)+layoutPlugin(content_h)*0.08f));
					layoutPlugin(bottom_y, 1.0f-layoutPlugin(bottom_h));
					layoutPlugin(content_h, old_content_h+0.08f*old_content_h);
				}
				// Horizontal alignment sizes content from a 0.8 height at 16:9. On a 16:9 screen,
				// 0.8·1080·1.77778/1920 gives a width of 0.8. `top_align` picks y 0.169575 instead
				// of 0.0075, and the side panel narrows to 0.166.
				if(horizontal_align)
				{
					if(top_align)
					{
						layoutPlugin(content_x, 0.18675f);
						layoutPlugin(content_y, 0.169575f);
						layoutPlugin(content_w, 0.746f);
						layoutPlugin(content_h, 0.8f);
						layoutPlugin(content_w, layoutPlugin(content_h)*mScreenHeight*1.77778f/mScreenWidth);
						if(effective_portrait_mode)
						{
							layoutPlugin(content_x, 0.0f);
							layoutPlugin(content_y, layoutPlugin(top_h)+0.05f);
							layoutPlugin(content_w, 1.0f);
							layoutPlugin(content_h, layoutPlugin(content_w)*mScreenWidth/mScreenHeight/1.777778f);
						}
					}
					else
					{
						layoutPlugin(content_x, 0.18675f);
						layoutPlugin(content_y, 0.0075f);
						layoutPlugin(content_w, 0.746f);
						layoutPlugin(content_h, 0.8f);
						layoutPlugin(content_w, layoutPlugin(content_h)*mScreenHeight*1.77778f/mScreenWidth);
						if(effective_portrait_mode)
						{
							layoutPlugin(content_x, 0.0f);
							layoutPlugin(content_y, layoutPlugin(top_h)+0.05f);
							layoutPlugin(content_w, 1.0f);
							layoutPlugin(content_h, layoutPlugin(content_w)*mScreenWidth/mScreenHeight/1.777778f);
						}
					}
					layoutPlugin(left_w, 0.166f);
					layoutPlugin(left_x, 0.0f);
					layoutPlugin(left_y, 0.085f);
					layoutPlugin(left_h, 0.92f);
				}
				// Floating content makes the rcontent region full screen. Otherwise it mirrors the
				// content rectangle, with the usual portrait override.
				layoutPlugin(rcontent_x, 0.0f);
				layoutPlugin(rcontent_y, 0.0f);
				layoutPlugin(rcontent_w, 1.0f);
				layoutPlugin(rcontent_h, 1.0f);
			}
			else
			{
				layoutPlugin(rcontent_x, layoutPlugin(content_x));
				layoutPlugin(rcontent_y, layoutPlugin(content_y));
				layoutPlugin(rcontent_w, layoutPlugin(content_w));
				layoutPlugin(rcontent_h, layoutPlugin(content_h));
				if(effective_portrait_mode)
				{
					layoutPlugin(rcontent_x, 0.0f);
					layoutPlugin(rcontent_y, layoutPlugin(top_h)+0.05f);
					layoutPlugin(rcontent_w, 1.0f);
					layoutPlugin(rcontent_h, layoutPlugin(rcontent_w)*mScreenWidth/mScreenHeight/1.777778f);
				}
			}
			break;
		// Mirror of mode 0 with the panel on the right. Content starts 2 px from the left edge,
		// and the panel begins 2 px after it.
		case 1:
			layoutPlugin(top_h, 0.085f);
			layoutPlugin(top_x, 0.0f);
			layoutPlugin(top_w, 1.0f);
			layoutPlugin(top_y, 0.0f);
			if(effective_portrait_mode)
				layoutPlugin(top_h, 0.065f);
			if(play_quran_mode())
				layoutPlugin(top_h, 0.153f);
			if(layout_style==1)
				layoutPlugin(top_h, 0.0015f);
			layoutPlugin(left_w, 0.249f);
			layoutPlugin(left_x, 0.751f);
			if(effective_portrait_mode)
			{
				layoutPlugin(left_w, 0.0f);
				layoutPlugin(left_x, 1.0f);
			}
			layoutPlugin(left_h, 0.92f);
			layoutPlugin(bottom_h, 0.14f);
			if(effective_portrait_mode)
			{
				layoutPlugin(bottom_h, 0.09f);
				layoutPlugin(bottom_h, 0.06f);
				layoutPlugin(top_h, 0.075f);
			}
			layoutPlugin(left_y, layoutPlugin(top_h));
			layoutPlugin(content_h, 1.0f-(layoutPlugin(top_h)+layoutPlugin(bottom_h)));
			// Content x is fixed at 2 px, so the panel position below depends only on the computed
			// content width.
			layoutPlugin(content_x, 2.0f/mScreenWidth);
			layoutPlugin(content_y, layoutPlugin(top_h));
			{
				float content_pixel_h=layoutPlugin(content_h)*mScreenHeight;
				layoutPlugin(content_w, content_pixel_h*1.77778f/mScreenWidth);
				if(effective_portrait_mode)
					layoutPlugin(content_w, 1.0f);
				if(!horizontal_align&&disable_content&&!live_input)
					layoutPlugin(content_w, content_pixel_h*1.6f/mScreenWidth);
			}
			layoutPlugin(left_w, 1.0f-(layoutPlugin(content_w)+4.0f/mScreenWidth));
			layoutPlugin(left_x, layoutPlugin(content_x)+layoutPlugin(content_w)+2.0f/mScreenWidth);
			layoutPlugin(left_h, 1.0f-(layoutPlugin(top_h)+layoutPlugin(bottom_h)));
			if(!effective_portrait_mode)
			{
				layoutPlugin(content_y, layoutPlugin(content_y)+0.035f);
				layoutPlugin(bottom_h, layoutPlugin(bottom_h)-0.035f);
				layoutPlugin(bottom_y, layoutPlugin(bottom_y)+0.035f);
			}
			layoutPlugin(bottom_y, 1.0f-layoutPlugin(bottom_h));
			// Unlike mode 0, this floating test does not consult `total_queue_unit()`, and here
			// the rcontent region also gets the portrait override.
			if(float_enabled&&(queue_display_mode||!solat_time_pause))
			{
				layoutPlugin(content_x, 0.249f);
				layoutPlugin(content_y, 0.09f);
				layoutPlugin(content_w, 0.746f);
				layoutPlugin(content_h, layoutPlugin(content_w)*mScreenWidth/1.77778f/mScreenHeight);
				layoutPlugin(content_y, layoutPlugin(content_y)-(layoutPlugin(content_h)-0.8f)/2.0f);
				if(effective_portrait_mode)
				{
					layoutPlugin(content_x, 0.0f);
					layoutPlugin(content_y, layoutPlugin(top_h)+0.05f);
					layoutPlugin(content_w, 1.0f);
					layoutPlugin(content_h, layoutPlugin(content_w)*mScreenWidth/mScreenHeight/1.777778f);
				}
				if(layout_style==1)
				{
					layoutPlugin(content_y, layoutPlugin(top_h));
					float old_content_h=layoutPlugin(content_h);
					layoutPlugin(left_h, layoutPlugin(top_h)+layoutPlugin(content_h)+layoutPlugin(content_h)*0.08f);
					layoutPlugin(bottom_h, 1.0f-(layoutPlugin(top_h)+layoutPlugin(content_h)+layoutPlugin(content_h)*0.08f));
					layoutPlugin(bottom_y, 1.0f-layoutPlugin(bottom_h));
					layoutPlugin(content_h, old_content_h+0.08f*old_content_h);
				}
				if(horizontal_align)
				{
					if(top_align)
					{
						layoutPlugin(content_x, 0.062250003f);
						layoutPlugin(content_y, 0.169575f);
						layoutPlugin(content_w, 0.746f);
						layoutPlugin(content_h, 0.8f);
						layoutPlugin(content_w, layoutPlugin(content_h)*mScreenHeight*1.77778f/mScreenWidth);
						if(effective_portrait_mode)
						{
							layoutPlugin(content_y, layoutPlugin(top_h)+0.05f);
							layoutPlugin(content_w, 1.0f);
							layoutPlugin(content_h, layoutPlugin(content_w)*mScreenWidth/mScreenHeight/1.777778f);
						}
					}
					else
					{
						layoutPlugin(content_x, 0.062250003f);
						layoutPlugin(content_y, 0.0075f);
						layoutPlugin(content_w, 0.746f);
						layoutPlugin(content_h, 0.8f);
						layoutPlugin(content_w, layoutPlugin(content_h)*mScreenHeight*1.77778f/mScreenWidth);
						if(effective_portrait_mode)
						{
							layoutPlugin(content_x, 0.0f);
							layoutPlugin(content_y, layoutPlugin(top_h)+0.05f);
							layoutPlugin(content_w, 1.0f);
							layoutPlugin(content_h, layoutPlugin(content_w)*mScreenWidth/mScreenHeight/1.777778f);
						}
					}
					layoutPlugin(left_w, 0.166f);
					layoutPlugin(left_x, 0.834f);
					layoutPlugin(left_y, 0.085f);
					layoutPlugin(left_h, 0.92f);
				}
				layoutPlugin(rcontent_x, 0.0f);
				layoutPlugin(rcontent_y, 0.0f);
				layoutPlugin(rcontent_w, 1.0f);
				layoutPlugin(rcontent_h, 1.0f);
				if(effective_portrait_mode)
				{
					layoutPlugin(rcontent_x, 0.0f);
					layoutPlugin(rcontent_y, layoutPlugin(top_h)+0.05f);
					layoutPlugin(rcontent_w, 1.0f);
					layoutPlugin(rcontent_h, layoutPlugin(rcontent_w)*mScreenWidth/mScreenHeight/1.777778f);
				}
			}
			else
			{
				layoutPlugin(rcontent_x, layoutPlugin(content_x));
				layoutPlugin(rcontent_y, layoutPlugin(content_y));
				layoutPlugin(rcontent_w, layoutPlugin(content_w));
				layoutPlugin(rcontent_h, layoutPlugin(content_h));
				if(effective_portrait_mode)
				{
					layoutPlugin(rcontent_x, 0.0f);
					layoutPlugin(rcontent_y, layoutPlugin(top_h)+0.05f);
					layoutPlugin(rcontent_w, 1.0f);
					layoutPlugin(rcontent_h, layoutPlugin(rcontent_w)*mScreenWidth/mScreenHeight/1.777778f);
				}
			}
			// The bottom band spans only x 0.005 to 0.754, under the content rather than the whole
			// screen.
			layoutPlugin(bottom_x, 0.005f);
			layoutPlugin(bottom_w, 0.749f);
			break;
		// Half-width content at the left: 0.49 wide, 16:9 high minus 0.01 (0.48 at 1920×1080). The
		// panel spans the full width below it. The bottom height is not set here, so the previous
		// mode's value is reused.
		case 2:
			layoutPlugin(content_x, 0.005f);
			layoutPlugin(content_y, 0.095f);
			layoutPlugin(content_w, 0.49f);
			layoutPlugin(content_h, layoutPlugin(content_w)*mScreenWidth/1.77778f/mScreenHeight-0.01f);
			layoutPlugin(bottom_x, 0.0f);
			layoutPlugin(bottom_w, 1.0f);
			layoutPlugin(left_w, 1.0f);
			layoutPlugin(left_x, 0.0f);
			layoutPlugin(left_y, layoutPlugin(content_y)+layoutPlugin(content_h));
			// With `top_align`, the panel moves up under the top bar, shrinks by the content
			// height, and content is placed 0.005 below the panel.
			if(top_align)
				layoutPlugin(left_y, layoutPlugin(top_y)+layoutPlugin(top_h));
			layoutPlugin(left_h, 1.0f-(layoutPlugin(left_y)+layoutPlugin(bottom_h)));
			if(top_align)
				layoutPlugin(left_h, 1.0f-(layoutPlugin(left_y)+layoutPlugin(bottom_h)+layoutPlugin(content_h)));
			if(top_align)
				layoutPlugin(content_y, layoutPlugin(left_y)+layoutPlugin(left_h)+0.005f);
			layoutPlugin(rcontent_x, layoutPlugin(content_x));
			layoutPlugin(rcontent_y, layoutPlugin(content_y));
			layoutPlugin(rcontent_w, layoutPlugin(content_w));
			layoutPlugin(rcontent_h, layoutPlugin(content_h));
			if(effective_portrait_mode)
			{
				layoutPlugin(rcontent_x, 0.0f);
				layoutPlugin(rcontent_y, layoutPlugin(top_h)+0.05f);
				layoutPlugin(rcontent_w, 1.0f);
				layoutPlugin(rcontent_h, layoutPlugin(rcontent_w)*mScreenWidth/mScreenHeight/1.777778f);
			}
			break;
		// Same as mode 2 with content at x 0.505, the right half of the screen.
		case 3:
			layoutPlugin(content_x, 0.505f);
			layoutPlugin(content_y, 0.095f);
			layoutPlugin(content_w, 0.49f);
			layoutPlugin(content_h, layoutPlugin(content_w)*mScreenWidth/1.77778f/mScreenHeight-0.01f);
			layoutPlugin(bottom_x, 0.0f);
			layoutPlugin(bottom_w, 1.0f);
			layoutPlugin(left_w, 1.0f);
			layoutPlugin(left_x, 0.0f);
			layoutPlugin(left_y, layoutPlugin(content_y)+layoutPlugin(content_h));
			if(top_align)
				layoutPlugin(left_y, layoutPlugin(top_y)+layoutPlugin(top_h));
			layoutPlugin(left_h, 1.0f-(layoutPlugin(left_y)+layoutPlugin(bottom_h)));
			if(top_align)
				layoutPlugin(left_h, 1.0f-(layoutPlugin(left_y)+layoutPlugin(bottom_h)+layoutPlugin(content_h)));
			if(top_align)
				layoutPlugin(content_y, layoutPlugin(left_y)+layoutPlugin(left_h)+0.005f);
			layoutPlugin(rcontent_x, layoutPlugin(content_x));
			layoutPlugin(rcontent_y, layoutPlugin(content_y));
			layoutPlugin(rcontent_w, layoutPlugin(content_w));
			layoutPlugin(rcontent_h, layoutPlugin(content_h));
			if(effective_portrait_mode)
			{
				layoutPlugin(rcontent_x, 0.0f);
				layoutPlugin(rcontent_y, layoutPlugin(top_h)+0.05f);
				layoutPlugin(rcontent_w, 1.0f);
				layoutPlugin(rcontent_h, layoutPlugin(rcontent_w)*mScreenWidth/mScreenHeight/1.777778f);
			}
			break;
		// Banner layout used during quran playback.
		case 4:
		{
			// In landscape the margins are 3 % of the height, with 27 % reserved. In portrait the
			// margin is 6 px and the reservation is three margins plus 0.045.
			float margin=0.03f;
			float reserved_h=0.27f;
			if(potrait_mode)
			{
				margin=6.0f/mScreenHeight;
				reserved_h=3.0f*margin+0.045f;
			}
			// Converts the vertical margin to an x fraction of the same pixel size. At 1920×1080,
			// 0.03·1080/1920 = 0.016875.
			float margin_x=mScreenHeight*margin/mScreenWidth;
			layoutPlugin(top_x, 0.0f);
			layoutPlugin(top_h, 0.01f);
			layoutPlugin(top_w, 1.0f);
			layoutPlugin(top_y, 0.0f);
			layoutPlugin(content_x, margin_x);
			// No banner means null or an empty array, and the base `get_square_banner_content`
			// returns null. In that case content width is forced to zero.
			boolean no_banner=(get_square_banner_content()==null)||(get_square_banner_content().length()==0);
			if(potrait_mode)
			{
				if(no_banner)
					layoutPlugin(content_h, 1.0f-reserved_h);
				else
					layoutPlugin(content_h, 0.5f-reserved_h);
			}
			else
				layoutPlugin(content_h, 1.0f-reserved_h);
			// With a banner in landscape, content is 1.3 times its height in pixels. At 1920×1080
			// a 0.73 height gives 0.73·1080·1.3/1920 = 0.534 width, and the panel takes 1 −
			// (0.0169 + 0.534 + 0.0338) = 0.416.
			if(no_banner)
				layoutPlugin(content_w, layoutPlugin(content_h)*mScreenHeight*0.0f/mScreenWidth);
			else
				layoutPlugin(content_w, layoutPlugin(content_h)*mScreenHeight*1.3f/mScreenWidth);
			if(potrait_mode)
			{
				layoutPlugin(content_w, 1.0f-2.0f*margin_x);
				// In portrait, content starts one content height plus 1.5 margins below the top
				// bar, and the panel takes the same rectangle and width.
				layoutPlugin(content_y, layoutPlugin(top_y)+layoutPlugin(top_h)+layoutPlugin(content_h)+1.5f*margin);
			}
			else
				layoutPlugin(content_y, margin);
			if(potrait_mode)
				layoutPlugin(left_w, layoutPlugin(content_w));
			else
				layoutPlugin(left_w, 1.0f-(layoutPlugin(content_x)+layoutPlugin(content_w)+2.0f*margin_x));
			if(potrait_mode)
				layoutPlugin(left_x, margin_x);
			else
				layoutPlugin(left_x, layoutPlugin(content_x)+layoutPlugin(content_w)+margin_x);
			layoutPlugin(left_h, layoutPlugin(content_h));
			layoutPlugin(left_y, layoutPlugin(content_y));
			layoutPlugin(bottom_x, 0.0f);
			layoutPlugin(bottom_w, 1.0f);
			if(potrait_mode)
				layoutPlugin(bottom_y, layoutPlugin(left_y)+layoutPlugin(left_h));
			else
				layoutPlugin(bottom_y, layoutPlugin(content_y)+layoutPlugin(content_h));
			layoutPlugin(bottom_h, 1.0f-layoutPlugin(bottom_y));
			layoutPlugin(rcontent_x, layoutPlugin(content_x));
			layoutPlugin(rcontent_y, layoutPlugin(content_y));
			layoutPlugin(rcontent_w, layoutPlugin(content_w));
			layoutPlugin(rcontent_h, layoutPlugin(content_h));
			// In portrait, rcontent moves just under the top bar and gets zero height when there
			// is no banner.
			if(effective_portrait_mode)
			{
				layoutPlugin(rcontent_y, layoutPlugin(top_y)+layoutPlugin(top_h)+margin/12.0f);
				if(no_banner)
					layoutPlugin(rcontent_h, layoutPlugin(rcontent_h)*0.0f);
			}
			break;
		}
		// Small-banner layout: content is 0.9 high and 1.2 times its height wide, with margins of
		// 0.24 % of the height. The bottom band takes the remaining 0.0976 of the height.
		case 5:
		{
			float margin_x=mScreenHeight*0.0024f/mScreenWidth;
			layoutPlugin(content_x, margin_x);
			layoutPlugin(content_h, 0.9f);
			layoutPlugin(content_w, layoutPlugin(content_h)*mScreenHeight*1.2f/mScreenWidth);
			layoutPlugin(content_y, 0.0024f);
			layoutPlugin(bottom_x, 0.0f);
			layoutPlugin(bottom_w, 1.0f);
			layoutPlugin(bottom_y, layoutPlugin(content_y)+layoutPlugin(content_h));
			layoutPlugin(bottom_h, 1.0f-layoutPlugin(bottom_y));
			layoutPlugin(left_w, 1.0f-(layoutPlugin(content_x)+layoutPlugin(content_w)+2.0f*margin_x));
			layoutPlugin(left_x, layoutPlugin(content_x)+layoutPlugin(content_w)+margin_x);
			layoutPlugin(left_h, layoutPlugin(content_h));
			layoutPlugin(left_y, layoutPlugin(content_y));
			layoutPlugin(top_x, 0.0f);
			layoutPlugin(top_h, 0.01f);
			layoutPlugin(top_w, 1.0f);
			layoutPlugin(top_y, 0.0f);
			layoutPlugin(rcontent_x, layoutPlugin(content_x));
			layoutPlugin(rcontent_y, layoutPlugin(content_y));
			layoutPlugin(rcontent_w, layoutPlugin(content_w));
			layoutPlugin(rcontent_h, layoutPlugin(content_h));
			if(effective_portrait_mode)
			{
				layoutPlugin(rcontent_x, 0.0f);
				layoutPlugin(rcontent_y, layoutPlugin(top_h)+0.05f);
				layoutPlugin(rcontent_w, 1.0f);
				layoutPlugin(rcontent_h, layoutPlugin(rcontent_w)*mScreenWidth/mScreenHeight/1.777778f);
			}
			break;
		}
		// No-banner layout: content spans the width minus two small margins and 0.8 of the height.
		case 6:
		{
			float margin_x=mScreenHeight*0.0024f/mScreenWidth;
			layoutPlugin(content_x, margin_x);
			layoutPlugin(content_h, 0.8f);
			layoutPlugin(content_w, 1.0f-margin_x*2.0f);
			layoutPlugin(content_y, 0.0024f);
			layoutPlugin(bottom_x, 0.0f);
			layoutPlugin(bottom_w, 1.0f);
			layoutPlugin(bottom_y, layoutPlugin(content_y)+layoutPlugin(content_h));
			layoutPlugin(bottom_h, 1.0f-layoutPlugin(bottom_y));
			// The side panel is parked at x = 1.0 with 0.01 width, just off the right edge of the
			// screen.
			layoutPlugin(left_w, 0.01f);
			layoutPlugin(left_x, 1.0f);
			layoutPlugin(left_h, layoutPlugin(content_h));
			layoutPlugin(left_y, layoutPlugin(content_y));
			layoutPlugin(top_x, 0.0f);
			layoutPlugin(top_h, 0.01f);
			layoutPlugin(top_w, 1.0f);
			layoutPlugin(top_y, 0.0f);
			layoutPlugin(rcontent_x, layoutPlugin(content_x));
			layoutPlugin(rcontent_y, layoutPlugin(content_y));
			layoutPlugin(rcontent_w, layoutPlugin(content_w));
			layoutPlugin(rcontent_h, layoutPlugin(content_h));
			if(effective_portrait_mode)
			{
				layoutPlugin(rcontent_x, 0.0f);
				layoutPlugin(rcontent_y, layoutPlugin(top_h)+0.05f);
				layoutPlugin(rcontent_w, 1.0f);
				layoutPlugin(rcontent_h, layoutPlugin(rcontent_w)*mScreenWidth/mScreenHeight/1.777778f);
			}
			break;
		}
		// Full-width content from y 0.025 to 0.77, with the bottom band below. The panel has zero
		// width, and `margin_x` only offsets its x.
		case 10:
		{
			float margin_x=mScreenHeight*0.025f/mScreenWidth;
			layoutPlugin(content_x, 0.0f);
			layoutPlugin(content_h, 0.745f);
			layoutPlugin(content_w, 1.0f);
			layoutPlugin(content_y, 0.025f);
			layoutPlugin(bottom_x, 0.0f);
			layoutPlugin(bottom_w, 1.0f);
			layoutPlugin(bottom_y, layoutPlugin(content_y)+layoutPlugin(content_h));
			layoutPlugin(bottom_h, 1.0f-layoutPlugin(bottom_y));
			layoutPlugin(left_w, 0.0f);
			layoutPlugin(left_x, layoutPlugin(content_x)+layoutPlugin(content_w)+margin_x);
			layoutPlugin(left_h, layoutPlugin(content_h));
			layoutPlugin(left_y, layoutPlugin(content_y));
			layoutPlugin(top_x, 0.0f);
			layoutPlugin(top_h, 0.01f);
			layoutPlugin(top_w, 1.0f);
			layoutPlugin(top_y, 0.0f);
			layoutPlugin(rcontent_x, layoutPlugin(content_x));
			layoutPlugin(rcontent_y, layoutPlugin(content_y));
			layoutPlugin(rcontent_w, layoutPlugin(content_w));
			layoutPlugin(rcontent_h, layoutPlugin(content_h));
			if(effective_portrait_mode)
			{
				layoutPlugin(rcontent_x, 0.0f);
				layoutPlugin(rcontent_y, layoutPlugin(top_h)+0.05f);
				layoutPlugin(rcontent_w, 1.0f);
				layoutPlugin(rcontent_h, layoutPlugin(rcontent_w)*mScreenWidth/mScreenHeight/1.777778f);
			}
			break;
		}
		default:
			break;
		}
		// Recorded and signalled for every mode, including unknown ones.
		this.prev_position_mode=position_mode;
		position_changed(true);
		return position_mode;
	}
	
	/**
	 * Hooks from here on return fixed defaults or do nothing. Subclasses override them to change
	 * how the layout and atlas code above behaves.
	 */
	public boolean active_solat_started()
	{
		return false;
	}

	public boolean auto_play_mode()
	{
		return false;
	}

	public void auto_play_quran_stopped(boolean stopped)
	{
		
	}

	public void backgnd_is_set(boolean set)
	{
		
	}

	public boolean backgnd_is_set()
	{
		return false;
	}

	public void bannerPluginclear_texture()
	{
		
	}

	public void bannerPluginclear_texture(String path)
	{
		
	}
	
	public void bannerPluginresetBanner(String path)
	{
		
	}
	
	public boolean banner_hold()
	{
		return false;
	}

	public boolean banner_start_enabled()
	{
		return false;
	}

	public void check_quran_ready()
	{
		
	}

	public void clear_overlay_texture()
	{
		
	}

	public void clear_texture()
	{
		
	}

	/**
	 * True by default, so `gen_Location` crops the clock background image to a circle.
	 */
	public boolean clock_make_circle()
	{
		return true;
	}

	/**
	 * False by default, so no white rounded square is painted under the clock face.
	 */
	public boolean clock_square_backgnd()
	{
		return false;
	}

	/**
	 * False by default, so the count-down background is cropped to a circle rather than a rounded
	 * square.
	 */
	public boolean count_down_square_backgnd()
	{
		return false;
	}

	public void create_queue_texture()
	{
		
	}

	public boolean enable_autoplay_quran()
	{
		return false;
	}
	
	public void gen_section_image(final boolean counter_enable)
	{
		
	}

	public void generate_next_texture()
	{
		
	}

	public void generate_qos_texture(float scale)
	{
		
	}
	
	public boolean getForcedLocation()
	{
		return false;
	}

	public int getSolatTimeBottomAlign()
	{
		return 0;
	}

	/**
	 * Default solat-time height as a screen fraction.
	 */
	public float getSolatTimeHeight()
	{
		return 0.1f;
	}

	public JSONArray get_allbanner_content()
	{
		return null;
	}

	public JSONArray get_backvideo_content()
	{
		return null;
	}

	public float[] get_digital_clock_color()
	{
		return null;
	}

	/**
	 * The base version draws nothing and returns the start y unchanged, so nothing below the venue
	 * name moves.
	 */
	public float get_imp_date_custom(Canvas c, Paint paint, float scale, float y)
	{
		return y;
	}

	public float get_qos_texture(Canvas c, Paint paint, float scale, float y)
	{
		return 0;
	}

	/**
	 * Returning 0 makes the glyph sheet start at the top of the atlas. Overrides should return the
	 * first free y below their own drawing.
	 */
	public float get_solat_time_texture(Canvas c, Paint paint, float scale)
	{
		return 0;
	}

	/**
	 * Null means no banner to `set_position` mode 4, which then zeroes the content width.
	 */
	public JSONArray get_square_banner_content()
	{
		return null;
	}

	public JSONArray get_video_content()
	{
		return null;
	}

	public CalcParam global_clock_list(int index)
	{
		return null;
	}

	public void hideSolatTimeFrame()
	{
		
	}

	public void init_count_down_event()
	{
		
	}

	/**
	 * Empty here, so any texture loading comes from subclasses.
	 */
	@Override
	public void init_texture()
	{
		
	}

	public boolean isClock_theme_enabled()
	{
		return false;
	}

   public boolean is_endOfPlaylist()
   {
	return false;
   }
	
	public int max_theme()
	{
		return 0;
	}

	public boolean offset_enabled()
	{
		return false;
	}

	public int offset_second()
	{
		return 0;
	}

	/**
	 * False by default, which keeps `position_change` off the quran modes 4, 5 and 6.
	 */
	public boolean play_quran_mode()
	{
		return false;
	}

	public void play_quran_start(boolean start)
	{
		
	}

	public boolean play_quran_start()
	{
		return false;
	}

	public boolean pluggin_display_toggle()
	{
		return false;
	}

	/**
	 * Called by `set_position` after every layout change. The base version ignores it.
	 */
	public void position_changed(boolean changed)
	{
		
	}

	public boolean position_changed()
	{
		return false;
	}

	/**
	 * False by default, which affects queue-mode layout in `set_position` and skips the queue
	 * textures in `gen_Location`.
	 */
	public boolean qos_mode()
	{
		return false;
	}
	
	public void queueDisplayPluginclear_texture()
	{
		
	}

	public int quranPluginsuraID()
	{
		return 1;
	}

	public void quranPluginsuraID(int sura)
	{
		
	}

	public int quranPluginverseID()
	{
		return 1;
	}

	public void quranPluginverseID(int verse)
	{
		
	}

	public void quran_plugin_set(float value)
	{
		
	}

	public void quran_start_playing(boolean start_quran)
	{
		
	}

	public boolean quran_start_playing()
	{
		return false;
	}

	public void reset_global_time(String time)
	{
		
	}
	
	public boolean rotating_theme()
	{
		return false;
	}

	public void scrollPluginclear_texture()
	{
		
	}

	public void setSolatTimeBottomAlign(int align)
	{
		
	}

	public void setSolatTimeTop(float top)
	{
		
	}
	
	public void set_clock_setting(String key,boolean value)
	{
		
	}
	
	public void set_clock_theme()
	{
		
	}

	public void set_img(int enable)
	{
		
	}
	
	public void set_quare_mode_layout()
	{
		
	}

	public void set_theme_setting(boolean enable)
	{
		
	}

	public void setup_solat_time(String text)
	{
		
	}

	public void showSolatTimeFrame()
	{
		
	}

	public boolean show_banner_small_when_play_quran()
	{
		return false;
	}

	public boolean show_banner_when_play_quran()
	{
		return false;
	}

	public boolean solat_time_list_toggle()
	{
		return false;
	}

	public boolean solat_times_visible()
	{
		return false;
	}

	public void start_play_quran(boolean playAzkar)
	{
		
	}
	
	public void stopPlaysolatbackgndVideo(final String resource)
	{
		
	}
   
	public boolean theater_mode()
	{
		return false;
	}

	public int theme_list(int i) {
		return 0;
	}

	public void theme_list(int i, int a) {
		return;
	}

	/**
	 * One unit by default. Combined with `queue_display_mode`, this value selects the
	 * collapsed-panel layout in modes 0 and 1.
	 */
	public int total_queue_unit()
	{
		return 1;
	}

	public void unsetSolatTimeBottomAlign()
	{
		
	}
	
	/**
	 * Reports success without drawing, so callers see the digital clock as updated.
	 */
	public boolean update_digital_clock(long wtime,float adjustment,float x_offset,float canvas_width,float canvas_height)
	{
		return true; 
	}

	public void video_index(int index)
	{
		
	}
}
