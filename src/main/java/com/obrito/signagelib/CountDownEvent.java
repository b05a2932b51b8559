package com.obrito.signagelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.GLClockDesign;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the count-down panel: the time left to the next prayer (or the running azan, iqamah and
 * solat counters), or, in display modes 1 to 3, the days left to the current important date with
 * its logo. The panel is the round or square count-down background that gen_Location cuts at
 * (0,1400) of the atlas, with four texts over it. Positions and sizes are fractions of the screen
 * (0..1, y up) until they are multiplied by mScreenWidth or mScreenHeight.
 */
public class CountDownEvent {

	public GLSignageBase mRenderer=null;
	public String tag="countDownEvent";
	/** Last rectangle the panel was drawn at; read through get_cdown_x/y/w/h. */
	public float x=0,y=0,w=0,h=0;
	/** User-defined rectangle, used while forced_position is set. cd_x -1 puts it off screen. */
	public float cd_w=0,cd_h=0,cd_x=0,cd_y=0;
	public boolean forced_position=false;
	public boolean count_down_square_backgnd=false;
	/** Keeps the panel on screen while the world-clock view is up. */
	public boolean global_time_enable=false;
	/** -1 forced rectangle, 0 opposite the clock, 1..5 important-date quadrants. */
	public int position_mode=0;
	public String tracetag="";

	public float count_down_color[]={0.0f,0.2f,0.5f,0.65f};
	public float count_down_gradient_color[]={0.0f,0.6f,0.9f,0.75f};
	public float count_down_numeric_color[]={1.0f,1.0f,1.0f,1.0f};
	public float count_down_unit_color[]={1.0f,1.0f,0.0f,1.0f};
	public float count_down_date_color[]={1.0f,1.0f,1.0f,0.85f};
	public float solat_label_color[]={1.0f,0.85f,0.0f,1.0f};

	private final float white[]={1.0f,1.0f,1.0f,1.0f};
	/** Background rotation in radians; one turn per minute. */
	private float angle=0;
	/** Important-date logos drawn into the atlas by get_imp_date_custom: id, then x,y,w,h in px. */
	private ArrayList<String> logo_ids=new ArrayList<String>();
	private ArrayList<float[]> logo_rects=new ArrayList<float[]>();

	public CountDownEvent(GLSignageBase renderer)
	{
		mRenderer=renderer;
	}

	/**
	 * Queues the background and logo sprites and creates the four texts. Runs from init_texture,
	 * after gen_Location has written the atlas.
	 */
	public void init_count_down_event()
	{
		BitmapTexture texture=new BitmapTexture(null,"");
		texture.s_x=0;
		texture.s_y=1400;
		texture.s_w=400;
		texture.s_h=400;
		texture.color=count_down_color;
		texture.color2=count_down_gradient_color;
		texture.resource_file=false;
		texture.filename=mRenderer.texture_file;
		texture.ServiceID="count_down";
		texture.touch_filtered=false;
		texture.mode=5;
		texture.visible=false;
		texture.texture_index=0;
		texture.z_order=1;
		// bitmap_list is only changed while _mutex is held.
		mRenderer._mutex.lock();
		mRenderer.bitmap_list.add(texture);
		mRenderer._mutex.unlock();

		// Local copies, because get_imp_date_custom swaps in new lists instead of changing these.
		ArrayList<String> ids=logo_ids;
		ArrayList<float[]> rects=logo_rects;
		for(int i=0;i<ids.size();i++)
		{
			float r[]=rects.get(i);
			texture=new BitmapTexture(null,"");
			texture.s_x=r[0];
			texture.s_y=r[1];
			texture.s_w=r[2];
			texture.s_h=r[3];
			texture.color=new float[]{1.0f,1.0f,1.0f,1.0f};
			texture.resource_file=false;
			texture.filename=mRenderer.texture_file;
			texture.ServiceID="imp_logo_"+ids.get(i);
			texture.touch_filtered=false;
			texture.mode=5;
			texture.visible=false;
			texture.texture_index=0;
			texture.z_order=2;
			mRenderer._mutex.lock();
			mRenderer.bitmap_list.add(texture);
			mRenderer._mutex.unlock();
		}

		add_text("cdown_label",solat_label_color);
		add_text("cdown_number",count_down_numeric_color);
		add_text("cdown_unit",count_down_unit_color);
		add_text("cdown_date",count_down_date_color);
	}

	private void add_text(String id,float color[])
	{
		// An existing text object is kept as it is, so a repeated init does not replace it or its
		// colour.
		if(mRenderer.tm.getObject(id)!=null) return;
		TextObject obj=new TextObject("",color);
		obj.z_order=4;
		obj.disable_animate=true;
		obj.visible=false;
		mRenderer.tm.addText(id,obj);
	}

	/**
	 * Draws the logo of every important date that has one (meta imp_date_logo/logo_<id>, a file
	 * under the uploads folder) as a 200 px circle (halved at scale 2) in rows from y down. Returns
	 * the y below the last row, or y when no logo was drawn.
	 */
	public float get_imp_date_custom(Canvas c, Paint paint, float scale, float y)
	{
		ArrayList<String> ids=new ArrayList<String>();
		ArrayList<float[]> rects=new ArrayList<float[]>();
		JSONArray dates=mRenderer.solatcalc.imp_dates_array;
		// 200 px at scale 1 and 100 px at scale 2, truncated to whole pixels.
		int size=(int)(200/scale);
		float x=0;
		float row_y=y;
		float end_y=y;
		for(int i=0;i<dates.length();i++)
		{
			JSONObject date=dates.optJSONObject(i);
			if(date==null) continue;
			String id=date.optString("id");
			String fileloc=mRenderer.mOpenHelper.get_meta_data("imp_date_logo","logo_"+id);
			if(fileloc.length()==0) continue;
			File f=new File(BravivexApplication.get_external_path(),"uploads"+fileloc);
			if(!f.exists()) continue;
			Bitmap b=BitmapFactory.decodeFile(f.getAbsolutePath());
			if(b==null) continue;
			// A logo that would pass the right edge starts a new row, with 2 px between logos and
			// between rows.
			if(x+size>c.getWidth())
			{
				x=0;
				row_y=row_y+size+2;
			}
			// The atlas has no room left below.
			if(row_y+size>c.getHeight())
			{
				// The decoded bitmap is released before stopping; logos already drawn are kept.
				b.recycle();
				break;
			}
			Bitmap logo=GLClockDesign.getCircularBitmap(b,size);
			b.recycle();
			c.drawBitmap(logo,x,row_y,paint);
			logo.recycle();
			ids.add(id);
			rects.add(new float[]{x,row_y,size,size});
			end_y=row_y+size;
			x=x+size+2;
		}
		// The lists are replaced rather than filled, and ids and rects stay index-aligned.
		// init_count_down_event must run after this to queue a sprite for each logo.
		logo_rects=rects;
		logo_ids=ids;
		Log.d(tag,"imp_date logos:"+ids.size()+" y:"+y+" end:"+end_y);
		return end_y;
	}

	/**
	 * Per-frame update. lapse_ms turns the round background, unless rotation is disabled, the
	 * background is square or a theme image is used.
	 */
	public void draw(float lapse_ms)
	{
		TextureObject backgnd=mRenderer.sceneSprite.texture_list.get("count_down");
		// Until the background sprite is loaded nothing is updated, including the texts.
		if(backgnd==null) return;

		boolean visible=mRenderer.count_down_enable || mRenderer.count_down_enable_always;
		// Full-size content covers the panel unless it is shown always.
		if(mRenderer.display_content && !mRenderer.reduced_mode && !mRenderer.count_down_enable_always) visible=false;
		if(mRenderer.global_time && !global_time_enable) visible=false;

		// Modes 1..3 show the important date that set_mode selected, outside the solat phases.
		JSONObject imp_date=null;
		JSONArray dates=mRenderer.solatcalc.imp_dates_array;
		// The index check skips a stale imp_date_index; optJSONObject gives null for a slot that
		// is not an object.
		if(mRenderer.mode>0 && mRenderer.mode<4 && !mRenderer.forced_solat && dates!=null
				&& mRenderer.imp_date_index<dates.length())
			imp_date=dates.optJSONObject(mRenderer.imp_date_index);

		set_position(imp_date!=null);

		String label,number,unit,date;
		if(imp_date!=null)
		{
			label=imp_date.optString("day_desc");
			number=imp_date.optString("to_day");
			// Only the string "1" takes the singular unit.
			unit=number.equals("1") ? mRenderer.day_string : mRenderer.days_string;
			date=imp_date.optString("date");
		}
		else
		{
			label=mRenderer.ActiveAzanStr;
			if(label.length()==0) label=mRenderer.solatcalc.WaktuStr;
			label=label.toUpperCase();
			number=mRenderer.CountUpDownTime;
			if(number.length()==0) number=mRenderer.solatcalc.ToTimeSec;
			unit="";
			date=mRenderer.ActiveAzanTime;
		}

		if(count_down_square_backgnd || mRenderer.disable_countdown_rotate || mRenderer.countdown_backgnd_theme_enabled) angle=0;
		else angle=(float)((angle-lapse_ms*2.0*Math.PI/60000.0)%(2.0*Math.PI));

		backgnd.visible=visible;
		backgnd.mScreenWidth=mRenderer.mScreenWidth;
		backgnd.mScreenHeight=mRenderer.mScreenHeight;
		// The rotation origin is the panel centre, in screen fractions.
		backgnd.o_x=x+w/2;
		backgnd.o_y=y+h/2;
		backgnd.enabled_animate_angle=false;
		backgnd.angle=angle;
		// A theme image keeps its own colours.
		if(mRenderer.countdown_backgnd_theme_enabled)
		{
			backgnd.color=white;
			backgnd.color2=null;
		}
		else
		{
			backgnd.color=count_down_color;
			backgnd.color2=count_down_gradient_color;
		}
		backgnd.convertTextToTriangleInfo(x*mRenderer.mScreenWidth, y*mRenderer.mScreenHeight,
				w*mRenderer.mScreenWidth, h*mRenderer.mScreenHeight, backgnd.s_x, backgnd.s_y, backgnd.s_w, backgnd.s_h, backgnd.color);

		// Only the current date's logo is shown, at the top of the panel and square in pixels.
		ArrayList<String> ids=logo_ids;
		for(int i=0;i<ids.size();i++)
		{
			TextureObject logo=mRenderer.sceneSprite.texture_list.get("imp_logo_"+ids.get(i));
			if(logo==null) continue;
			logo.visible=visible && imp_date!=null && ids.get(i).equals(imp_date.optString("id"));
			float logo_h=h*0.17f;
			// Dividing by the screen aspect makes the logo square in pixels. For example, logo_h
			// 0.1 on 1920x1080 gives logo_w 0.05625, which is 108x108 px.
			float logo_w=logo_h*mRenderer.mScreenHeight/mRenderer.mScreenWidth;
			logo.convertTextToTriangleInfo((x+w/2-logo_w/2)*mRenderer.mScreenWidth, (y+h*0.76f)*mRenderer.mScreenHeight,
					logo_w*mRenderer.mScreenWidth, logo_h*mRenderer.mScreenHeight, logo.s_x, logo.s_y, logo.s_w, logo.s_h, logo.color);
		}

		float cx=x+w/2;
		place_text("cdown_label",label,solat_label_color,cx,y+h*0.62f,h*0.12f,w*0.72f,visible);
		place_text("cdown_number",number,count_down_numeric_color,cx,y+h*0.38f,h*0.22f,w*0.78f,visible);
		place_text("cdown_unit",unit,count_down_unit_color,cx,y+h*0.28f,h*0.09f,w*0.6f,visible);
		place_text("cdown_date",date,count_down_date_color,cx,y+h*0.15f,h*0.10f,w*0.6f,visible);
	}

	/**
	 * Sets x,y,w,h. A forced rectangle wins. An important date goes to its quadrant (the date's own,
	 * or the rotating global one); otherwise the panel mirrors the analog clock across the screen
	 * centre, at the clock's size.
	 */
	void set_position(boolean imp_mode)
	{
		AnalogClock clock=mRenderer.analogClock;
		h=clock.h;
		w=clock.w;
		// Mirrors the clock across the vertical centre line. For example, a clock at x 0.05 with w
		// 0.3 puts the panel at x 0.65, so its right edge sits at 0.95.
		x=1.0f-clock.x-clock.w;
		y=clock.y;
		position_mode=0;
		tracetag="clock_mirror";
		if(imp_mode)
		{
			// Quadrant 0 falls back to the global quadrant. A q outside 1..5 leaves the
			// clock-mirror rectangle and position_mode 0.
			int q=mRenderer.quadrant!=0 ? mRenderer.quadrant : mRenderer.global_quadrant;
			float margin_x=0.02f;
			float margin_y=0.1f;
			switch(q)
			{
			case 1:
				x=1.0f-margin_x-w;
				y=1.0f-margin_y-h;
				break;
			case 2:
				x=1.0f-margin_x-w;
				y=margin_y;
				break;
			case 3:
				x=margin_x;
				y=margin_y;
				break;
			case 4:
				x=margin_x;
				y=1.0f-margin_y-h;
				break;
			case 5:
				x=0.5f-w/2;
				y=0.5f-h/2;
				break;
			}
			if(q>=1 && q<=5)
			{
				position_mode=q;
				tracetag="quadrant";
			}
		}
		// Checked last so a forced rectangle overrides both the mirror and the quadrant placement.
		if(forced_position)
		{
			h=cd_h;
			// square in pixels
			w=cd_h*mRenderer.mScreenHeight/mRenderer.mScreenWidth;
			x=cd_x;
			y=cd_y;
			position_mode=-1;
			tracetag="forced";
		}
	}

	/**
	 * Puts text into a text object of height th with its baseline box at ty, centred on cx. The
	 * width follows the glyph proportions and is capped at max_w by shrinking the height.
	 */
	private void place_text(String id,String text,float color[],float cx,float ty,float th,float max_w,boolean visible)
	{
		TextObject obj=mRenderer.tm.getObject(id);
		if(obj==null) return;
		mRenderer.tm.putText(id,text);
		obj.color=color;
		// Empty text hides the object and leaves its last position untouched.
		obj.visible=visible && text.length()>0;
		if(text.length()==0) return;
		obj.h=th;
		obj.y=ty;
		PointF p=mRenderer.tm.MeasureString(obj);
		// (p.x/W)/(p.y/H) is the width/height ratio of the text in screen fractions.
		float ratio=p.y/mRenderer.mScreenHeight;
		// (p.x/W)/(p.y/H) is the text's width-to-height ratio in screen fractions. For example, a
		// 400x50 px string on a 1920x1080 screen gives 0.208/0.046, about 4.5, so obj.w is 4.5
		// times obj.h.
		ratio=(p.x)/mRenderer.mScreenWidth/ratio;
		obj.w=obj.h*ratio;
		if(obj.w>max_w)
		{
			// Too wide: the height shrinks by max_w/w and the text is re-centred in its band. For
			// example, th 0.1 and w 0.45 against max_w 0.3 give h 0.0667, and y moves up by
			// 0.0167.
			obj.h=obj.h*max_w/obj.w;
			obj.w=max_w;
			obj.y=ty+(th-obj.h)/2;
		}
		obj.x=cx-obj.w/2;
	}
}
