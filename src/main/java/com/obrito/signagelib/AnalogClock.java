/*
 * Draws an analog clock from textured quads (hands, face, frame, label and the "venue_name" ring)
 * and lays out the digital time and date text objects kept in the renderer's text manager.
 * set_clock_theme creates those text entries and queues bitmap textures whose source regions and
 * colours come from a serialized theme read through the renderer's database helper. The per-frame
 * methods look textures and texts up by the same ids and skip any that are missing. draw rotates
 * the hands from the current time, update_digital_clock sizes the text boxes, and
 * update_global_time copies the face six times around the screen centre for the world-time view.
 * All state is held in public fields that the renderer reads and writes, and positions are
 * fractions of screen width and height.
 */
package com.obrito.signagelib;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.CalcParam;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.util.ArrayList;
import java.util.Calendar;

public class AnalogClock {

	/**
	 * Owning renderer: every method reads screen size, mode flags, the sprite texture list and the
	 * text manager through it, so it must be non-null before any call.
	 */
	public GLSignageBase mRenderer=null;
	public boolean clock_theme_enabled=false;
	public boolean clock_visible=false;
	/**
	 * Clock box as fractions of the screen; draw and the update_clock_* methods centre every
	 * texture on (x+w/2, y+h/2).
	 */
	public float x=0,y=0,w=0,h=0;
	/**
	 * Centred box for the main clock, written by update_global_time when the world-time view is
	 * on; forced_position is raised at the same time.
	 */
	public float cd_w=0,cd_h=0,cd_x=0,cd_y=0;
	public boolean forced_position=false;
	public boolean inner_label_ontop=false;
	public boolean clock_label_invisible=false;
	private long global_elapsed=0;
	private boolean global_second_toggle=false;
	public boolean tawaf_direction=false;
	
	public float hour_pixel=0;
	public float second_pixel=0;
	public float minute_pixel=0;
	/**
	 * Hand tints parsed from the theme; while null, draw falls back to fixed orange-yellow
	 * colours.
	 */
	public float hour_color[];
	public float minute_color[];
	public float second_color[];
	/**
	 * Face tints passed to the clock_color texture as color and color2; set_clock_theme replaces
	 * them when the theme holds a backgnd_color entry.
	 */
	public float  backgnd_color[]= new float[]{1.0f,1.0f,1.0f,0.65f};
	public float  backgnd_color2[]= new float[]{1.0f,1.0f,1.0f,0.45f};
	public float digital_clock_color[]=new float[]{1.0f,1.0f,0.0f,1.0f};
	
	/**
	 * Returns the array itself, so every text object given this colour shares it and a change to
	 * one element shows on all of them.
	 */
	public float[] get_digital_clock_color()
	{
		return digital_clock_color;
	}
	public boolean isClock_theme_enabled=false;
	
	public float rotate_text_color[]= {1.0f,1.0f,0.0f,1.0f};
	public boolean small_analog_clock=false;
	public boolean hide_rotating_name_calendar=false;
	public boolean disable_clock_rotate=false;
	public boolean reverse_direction=false;
	
	public boolean clock_square_backgnd=false;	public boolean clock_make_circle=true;
	public float hijri_date_lapse=0;
	public boolean digital_clock_forced=false;
	/**
	 * Position, size and alignment of the digital texts used only while digital_clock_forced is
	 * true; an align type of 2 right-aligns the text inside its forced width.
	 */
	public float forced_x=0,forced_y=0,forced_w=0,forced_h=.001f;
	public int forced_align_type=0,forced_date_align_type=0;
	public int forced_hijri_align_type=0;
	public float forced_date_w=0,forced_date_y=0,forced_date_x=0,forced_date_h=0;
	public float forced_hijri_y=0,forced_hijri_x=0,forced_hijri_h=0,forced_hijri_w=0;
	/**
	 * Face heights as fractions of screen height for the replicated clocks and the centred main
	 * clock; the ring radius is also a fraction of screen height.
	 */
	public float global_clock_size=.28f;
	public float global_clock_size_main=.28f;
	public float global_radius_clock=0.38f;
	public String tag="analogClock";
	public boolean display_zone=false;
	/**
	 * Cities cycled through by update_global_time; each offset is a fixed number of hours added to
	 * the adjusted time, so changing a city's offset means editing its entry here.
	 */
	public ArrayList<CalcParam> global_clock_list=new ArrayList<CalcParam>();
	/**
	 * Fills global_clock_list with 13 cities whose ids "00" to "12" match their list index;
	 * update_global_time walks this order from the renderer's start index.
	 */
	public AnalogClock(GLSignageBase renderer)
	{
	 mRenderer=renderer;
     CalcParam cp = new CalcParam();
     cp.id= String.format("%02d",0);
     cp.ActiveWaktuStr="Jakarta";
     cp.gmt_offset=7.0;
     global_clock_list.add(cp);
     

     cp = new CalcParam();
     cp.id= String.format("%02d",1);
     cp.ActiveWaktuStr="Bangkok";
     cp.gmt_offset=7.0;
     global_clock_list.add(cp);

     cp = new CalcParam();
     cp.id= String.format("%02d",2);
     cp.ActiveWaktuStr="Los Angeles";
     cp.gmt_offset=-7.0;
     global_clock_list.add(cp);
     

     cp = new CalcParam();
     cp.id= String.format("%02d",3);
     cp.ActiveWaktuStr="New York";
     cp.gmt_offset=-5.0;
     global_clock_list.add(cp);

     cp = new CalcParam();
     cp.id= String.format("%02d",4);
     cp.ActiveWaktuStr="London";
     cp.gmt_offset=0;
     global_clock_list.add(cp);
     
     cp = new CalcParam();
     cp.id= String.format("%02d",5);
     cp.ActiveWaktuStr="Islamabad";
     cp.gmt_offset=5;
     global_clock_list.add(cp);

     cp = new CalcParam();
     cp.id= String.format("%02d",6);
     cp.ActiveWaktuStr="New Delhi";
     cp.gmt_offset=5.5;
     global_clock_list.add(cp);
     
     cp = new CalcParam();
     cp.id= String.format("%02d",7);
     cp.ActiveWaktuStr="Hong Kong";
     cp.gmt_offset=8;
     global_clock_list.add(cp);
     
     cp = new CalcParam();
     cp.id= String.format("%02d",8);
     cp.ActiveWaktuStr="Tokyo";
     cp.gmt_offset=9;
     global_clock_list.add(cp);
    
     cp = new CalcParam();
     cp.id= String.format("%02d",9);
     cp.ActiveWaktuStr="Sydney";
     cp.gmt_offset=11;
     global_clock_list.add(cp);

     cp = new CalcParam();
     cp.id= String.format("%02d",10);
     cp.ActiveWaktuStr="Abu Dhabi";
     cp.gmt_offset=4;
     global_clock_list.add(cp);
     
     cp = new CalcParam();
     cp.id= String.format("%02d",11);
     cp.ActiveWaktuStr="Paris";
     cp.gmt_offset=2;
     global_clock_list.add(cp);


     cp = new CalcParam();
     cp.id= String.format("%02d",12);
     cp.ActiveWaktuStr="Manila";
     cp.gmt_offset=8;
     global_clock_list.add(cp);
	}
     

	// Places a copy of the clock face at the given angle on a circle around the screen centre
	void replicate_clock(String id,double angle,int hour,int minute,int second,int year,int month,int day,String label,float height)
	{
		// Every copy is keyed by the caller's id plus a suffix, so repeated calls for one id reuse
		// the same texture and text entries instead of adding more.
		String ServiceID=id+"_clock_color"; 
		boolean visible=mRenderer.global_time;
		TextureObject texture=null;
		
		// The copy is cloned from the main clock_color texture; if that texture is absent nothing
		// is drawn for this clock.
		texture=mRenderer.sceneSprite.replicate_texture("clock_color", ServiceID);
		if(texture!=null)
		{
		texture.visible=visible;
		// Converts the height fraction into a width fraction so the face is square in pixels; on a
		// 1920x1080 screen a height of 0.28 gives a width of 0.1575.
		float h=mRenderer.mScreenHeight*height/mRenderer.mScreenWidth;
		// Radius in pixels; with 0.38 on a 1080-pixel-high screen the faces sit 410.4 pixels from
		// the centre.
		double radius=global_radius_clock*mRenderer.mScreenHeight;
		// Centre plus the cosine and sine offsets, less half the face, gives the top-left corner;
		// at angle 0 on 1920x1080 with height 0.28 this gives x 0.635 and y 0.36.
		float new_x=(float)(Math.cos(angle)*radius/mRenderer.mScreenWidth)+.5f-h/2;
		float new_y=(float)(Math.sin(angle)*radius/mRenderer.mScreenHeight)+.5f-height/2;
		texture.convertTextToTriangleInfo(new_x*mRenderer.mScreenWidth, new_y*mRenderer.mScreenHeight, 
				h*mRenderer.mScreenWidth, height*mRenderer.mScreenHeight,texture.s_x,texture.s_y,
		texture.s_w,texture.s_h,texture.color);
		String time=String.format("%d:%02d:%02d",hour,minute,second);
		String time_string=String.format("%02d",second);
		String time_string2=String.format("%d:%02d",hour,minute);
		String am_pm="";

		// Twelve-hour conversion: hour 13 becomes "1:05 PM", hour 12 stays "12:05 PM" and hour 9
		// gives "9:05 AM".
		if(hour>12) am_pm=String.format("PM");
		else if(hour==12) am_pm=String.format("PM");
		else am_pm=String.format("AM");

		if(hour>12) time_string2=String.format("%d:%02d",hour-12,minute);
		else if(hour==12) time_string2=String.format("%d:%02d",hour,minute);
		else time_string2=String.format("%d:%02d",hour,minute);
		
		// The label copy is made only when a clock_label texture exists; it is 0.84 of the face
		// width and centred on it.
		if(mRenderer.sceneSprite.texture_list.get("clock_label")!=null)
		{
			ServiceID=id+"_clock_label";
			TextureObject label_texture=mRenderer.sceneSprite.replicate_texture("clock_label", ServiceID);
			if(label_texture!=null)
			{
			float label_w=0.84f*h;
			float label_h=mRenderer.mScreenWidth*label_w/mRenderer.mScreenHeight;
			label_texture.visible=visible;
			label_texture.convertTextToTriangleInfo((new_x-(label_w-h)/2)*mRenderer.mScreenWidth, (new_y-(label_h-height)/2)*mRenderer.mScreenHeight, 
			label_w*mRenderer.mScreenWidth, label_h*mRenderer.mScreenHeight,label_texture.s_x,label_texture.s_y,
					label_texture.s_w,label_texture.s_h,label_texture.color);
			}
		}
		TextObject obj=null;
		ServiceID=id+"_time";
		// Each text is created once on first use with z order 4 and no animation; later calls only
		// refresh its colour, content and box.
		obj=mRenderer.tm.getObject(ServiceID);
		if(obj==null)
		{
			obj=new TextObject(time_string2,new float[]{1.0f,1.0f,1.0f,1.0f});
			obj.z_order=4;
			obj.disable_animate=true;
			obj.visible=visible;
			mRenderer.tm.addText(ServiceID,obj);
		}
		obj.color=get_digital_clock_color();
		mRenderer.tm.putText(ServiceID, time_string2);
		float clock_w=h*0.85f;
		float clock_h=0.35f*height;
		// Time text sits just off the vertical centre of the face; its height is 35% of the face
		// and its width 85% of the face width.
		float text_y=new_y+height/2-1.10f*clock_h/2;
		float time_w;
		if(obj!=null)
		{
			obj.visible=visible;
			obj.x=new_x+h/2-clock_w/2;
			obj.y=text_y;
			obj.w=0.75f*clock_w;
			obj.h=clock_h;
			time_w=obj.w;
		}
		else time_w=clock_w;
		// Seconds text holds only the two-digit second; it is placed to the right of the
		// hour:minute text, which takes 75% of the text width.
		ServiceID=id+"_second";
		obj=mRenderer.tm.getObject(ServiceID);
		if(obj==null)
		{
			obj=new TextObject(time_string2,new float[]{1.0f,1.0f,1.0f,1.0f});
			obj.z_order=4;
			obj.disable_animate=true;
			obj.visible=visible;
			mRenderer.tm.addText(ServiceID,obj);
		}

		obj.color=get_digital_clock_color();
		mRenderer.tm.putText(ServiceID, time_string);

		if(obj!=null)
		{
			obj.visible=visible;
			float second_h=clock_h*0.9f/2;
			// text_y is moved here, so the year and date placed below are measured from this
			// shifted value rather than from the time text's own y.
			text_y=text_y+0.42f*second_h;
			obj.x=new_x+time_w+time_w*0.175f;
			obj.y=text_y;
			obj.w=(clock_w-time_w)*0.550f;
			obj.h=second_h*0.90f;
		}
		ServiceID=id+"_am_pm";
		obj=mRenderer.tm.getObject(ServiceID);
		if(obj==null)
		{
			obj=new TextObject(time_string2,new float[]{1.0f,1.0f,1.0f,1.0f});
			obj.z_order=4;
			obj.disable_animate=true;
			obj.visible=visible;
			mRenderer.tm.addText(ServiceID,obj);
		}
		obj.color=get_digital_clock_color();
		mRenderer.tm.putText(ServiceID, am_pm);

		if(obj!=null)
		{
			obj.visible=visible;
			float am_pm_h=clock_h*0.8f/2;
			obj.x=new_x+time_w+time_w*0.175f;
			obj.y=0.8f*am_pm_h+text_y;
			obj.w=(clock_w-time_w)*0.550f;
			obj.h=am_pm_h;
		}

		// Year text sits beside the time text by 85% of its own height and the city label sits 65%
		// of the time height the other way.
		float year_w=h*0.65f;
		float year_h=0.2f*height;
		float year_y=text_y-year_h*0.85f;
		ServiceID=id+"_year";
		obj=mRenderer.tm.getObject(ServiceID);
		if(obj==null)
		{
			obj=new TextObject(time_string2,new float[]{1.0f,1.0f,1.0f,1.0f});
			obj.z_order=4;
			obj.disable_animate=true;
			obj.visible=visible;
			mRenderer.tm.addText(ServiceID,obj);
		}
		obj.color=mRenderer.calendar_color;
		// Calendar months are zero-based, so the renderer's months array is indexed 0 to 11.
		mRenderer.tm.putText(ServiceID, String.format("%d %s %d",day,mRenderer.months[month],year));
		if(obj!=null)
		{
			obj.visible=visible;
			obj.x=new_x+h/2-year_w/2;
			obj.y=year_y;
			obj.w=year_w;
			obj.h=year_h;
		}

		float date_y=text_y+clock_h*0.65f;
		float date_w=h*0.55f;
		ServiceID=id+"_date";
		obj=mRenderer.tm.getObject(ServiceID);
		if(obj==null)
		{
			obj=new TextObject(time_string2,new float[]{1.0f,1.0f,1.0f,1.0f});
			obj.z_order=4;
			obj.disable_animate=true;
			obj.visible=visible;
			mRenderer.tm.addText(ServiceID,obj);
		}
		obj.color=mRenderer.calendar_color;
		mRenderer.tm.putText(ServiceID, label);
		if(obj!=null)
		{
			obj.visible=visible;
			obj.x=new_x+h/2-date_w/2;
			obj.y=date_y;
			obj.w=date_w;
			obj.h=year_h;
		}
		}
	}

// Draws the Makkah clock and five world clocks from the rotating city list around it
public void update_global_time(long elapsed_time)
{
	// One Calendar is read for the seconds and milliseconds that set the ring position, so every
	// clock on the ring moves together.
	Calendar cal=Calendar.getInstance();
	// The accumulated time flips global_second_toggle each time it passes 15000 and then restarts
	// from zero.
	global_elapsed+=elapsed_time;
	if(global_elapsed>15000)
	{
		global_elapsed=0;
		global_second_toggle=!global_second_toggle;
	}
	int millisecond=cal.get(Calendar.MILLISECOND);
	int second=cal.get(Calendar.SECOND);
	float position=second;
	// Removes the renderer's hour and minute offsets and then adds the fixed Makkah offset of 3
	// hours; a fractional offset would add its remainder as minutes.
	cal.add(Calendar.HOUR,-mRenderer.hour_offset);
	cal.add(Calendar.MINUTE,-mRenderer.minute_offset);
	double mecca_offset=3.0;
	int offset_hour=(int)mecca_offset;
	cal.add(Calendar.HOUR,offset_hour);
	cal.add(Calendar.MINUTE,(int)((mecca_offset-offset_hour)*60.0));
	int year=cal.get(Calendar.YEAR);
	int month=cal.get(Calendar.MONTH);
	int day=cal.get(Calendar.DAY_OF_MONTH);
	int hour=cal.get(Calendar.HOUR_OF_DAY);
	int minute=cal.get(Calendar.MINUTE);
	float fraction=millisecond/1000.0f;
	// Angle in radians is position times 2π/60, so second 15.0 places the Makkah face a quarter
	// turn from angle 0.
	double angle=position+fraction;
	replicate_clock("mecca",angle*Math.PI*360.0/60.0/180.0,hour,minute,second,year,month,day,"Makkah",global_clock_size);

	// Start index must not be negative; values at or above the list size wrap to 0 on the first
	// pass. From index 11 the five clocks show Paris, Manila, Jakarta, Bangkok and Los Angeles.
	int index=mRenderer.global_start_index;
	for(int i=1;i<6;i++)
	{
		// Wrap check comes before the read so the walk continues from the start of the list once
		// the end is reached.
		if(index>=global_clock_list.size()) index=0;
		CalcParam cp=global_clock_list.get(index);
		index++;
		Calendar city_cal=Calendar.getInstance();
		city_cal.add(Calendar.HOUR,-mRenderer.hour_offset);
		city_cal.add(Calendar.MINUTE,-mRenderer.minute_offset);
		double gmt_offset=cp.gmt_offset;
		int gmt_hour=(int)gmt_offset;
		city_cal.add(Calendar.HOUR,gmt_hour);
		// Half-hour offsets add minutes: New Delhi's 5.5 adds 5 hours and 30 minutes.
		city_cal.add(Calendar.MINUTE,(int)((gmt_offset-gmt_hour)*60.0));
		int city_year=city_cal.get(Calendar.YEAR);
		int city_month=city_cal.get(Calendar.MONTH);
		int city_day=city_cal.get(Calendar.DAY_OF_MONTH);
		int city_hour=city_cal.get(Calendar.HOUR_OF_DAY);
		int city_minute=city_cal.get(Calendar.MINUTE);
		String label=cp.ActiveWaktuStr;
		// Ids "01" to "05" keep these copies apart from the "mecca" copy and from each other.
		String id=String.format("%02d",i);
		// each following clock sits ten "seconds" further along the circle
		position+=10;
		if(position>59) position-=60;
		angle=position+fraction;
		replicate_clock(id,angle*Math.PI*360.0/60.0/180.0,city_hour,city_minute,second,city_year,city_month,city_day,label,global_clock_size);
	}
	// Centres the main clock box in the world-time view; cd_w is derived from cd_h so the face
	// stays square in pixels.
	if(mRenderer.global_time==true)
	{
		forced_position=true;
		cd_h=global_clock_size_main;
		cd_w=cd_h*mRenderer.mScreenHeight/mRenderer.mScreenWidth;
		cd_x=0.5f-cd_w/2;
		cd_y=0.5f-cd_h/2;
	}
}

    public boolean update_digital_clock(long elapsed_time,float px,float py,float width,float height) 
    {
       // Phase one runs only in renderer digital mode and fits the texts inside the given px, py,
       // width and height box around the clock_color texture; phase two uses the layoutPlugin
       // values.
       boolean digital_mode=mRenderer.digital_mode;
       boolean visible=true;
       if(mRenderer.digital_mode==true)
       {
       // A shifted layout clears the local digital flag so phase two also runs, even when the
       // first phase has placed the texts.
       if(mRenderer.x_shifted==true) digital_mode=false;
       TextureObject text=null;
       text=mRenderer.sceneSprite.texture_list.get("clock_color");
       if(text!=null)
       {
    	   // Forced digital mode hides the clock_color texture, and the texts placed here copy its
    	   // visible flag.
    	   if(digital_clock_forced==true) text.visible=false;
    	   visible=text.visible;
    	   TextObject obj=null;
    	   TextObject obj2=null;
    	   obj=mRenderer.tm.getObject("time");
    		float w,h;
    		float x,y;
    		float sw=0;
    		
    		w=0.85f*width; // w,h for whole clock time dimension 
    		h=0.35f*height;
    		// y is the top edge of the time text, 10% of its height off the box centre; seconds
    		// and am_pm are then offset from it.
    		y=py+height/2-1.10f*h/2;
    		
    		if(obj!=null)
    		{
    		obj.visible=text.visible;
    		obj.x=px+width/2-w/2;
    		obj.y=y;
    		obj.w=w*0.75f;
    		obj.h=h;
    		sw=obj.w;
    		}
    		else sw=w;
    		
    		obj=mRenderer.tm.getObject("second");
    		if(obj!=null)
    		{
    			obj.visible=text.visible;
    			float sh=h*0.90f/2;
    			// y is moved by 42% of the seconds height, and the year and date below are
    			// measured from this moved value.
    			y=y+0.42f*sh;
	    		obj.x=px+sw+0.175f*sw;
	    		obj.y=y;
	    		obj.w= 0.55f*(w-sw);
	    		obj.h=sh*0.90f;
    		}

    		obj=mRenderer.tm.getObject("am_pm");
    		if(obj!=null)
    		{
    			obj.visible=text.visible;
    			float sh=h*0.80f/2;
	    		obj.x=px+sw+sw*0.175f;
	    		obj.y=sh*0.80f+y;
	    		obj.w=0.55f*(w-sw);
	    		obj.h=sh;
    		}
    		
			float year_w=0.65f*width;
			float year_h=0.2f*height;
			float year_y=y-year_h*0.85f;
    		obj=mRenderer.tm.getObject("year");
    		if(obj!=null)
    		{
    			obj.visible=text.visible;
    			obj.x=px+width/2-year_w/2;
    			obj.y=year_y;
    			obj.w=year_w;
    			obj.h=year_h;
    		}	
    		
    		obj2=mRenderer.tm.getObject("hijri_year");
    		if(obj2!=null)
    		{
    			// Hijri year is hidden only in layout style 1 with right alignment; in every other
    			// case it follows the clock_color texture.
    			if(mRenderer.layout_style==1 && mRenderer.right_align==false)	obj2.visible=text.visible;
    			else if(mRenderer.layout_style==1 && mRenderer.right_align==true) obj2.visible=false;
    			else	obj2.visible=text.visible;
    			float hijri_w=0.3f*width;
    			float hijri_h=year_h*0.7f;
    			obj2.x=px+width/2-hijri_w/2;
    			obj2.y=year_y-hijri_h*0.7f;
    			obj2.w=hijri_w;
    			obj2.h=hijri_h;
    		}	
    		
			float date_y=y+h*0.65f;
			float date_w=width*0.55f;
    		obj=mRenderer.tm.getObject("date");
    		if(obj!=null)
    		{
    			obj.visible=text.visible;
				x=px+width/2;
				obj.x=x-date_w/2;
				obj.y=date_y;
				obj.w=date_w;
				obj.h=year_h;
				if(mRenderer.displayGMT==true)
				{
					obj2=mRenderer.tm.getObject("gmt");
					if(obj2!=null)
					{
						obj2.visible=text.visible;
					obj2.y=date_y+year_h*0.8f;
					obj2.h=year_h*0.7f;
					// Width comes from the measured text aspect so the GMT text keeps its
					// proportions; it is then centred under the date.
					PointF p=mRenderer.tm.MeasureString(obj2);
					float ratio=p.y/mRenderer.mScreenHeight;
					ratio=(p.x)/mRenderer.mScreenWidth/ratio;
					obj2.w=obj2.h*ratio;
					obj2.x=x-obj2.w/2;
					}
				}
    		}		
       }
       }
	// layoutPlugin 11 gives the row height, 10 the width, 9 the bottom offset and 8 the left edge
	// of the digital area.
	float h=(float)mRenderer.layoutPlugin(11);
	if(mRenderer.layout_style==1) h=0.085f;
	// Heights below 0.075 are raised to 0.085, and layout style 1 always uses 0.085.
	if(h<0.075f) h=0.085f;
	float y=0;
	float w=(float)mRenderer.layoutPlugin(10);
	if(mRenderer.layout_style==1 && mRenderer.right_align==false) 
	{
		digital_mode=true;
		visible=true;
	}
	// This queue, portrait and printer combination restores the raw layout height after the clamp,
	// so the 0.085 floor does not apply there.
	if(mRenderer.queue_display_mode==true && mRenderer.potrait_mode==true && mRenderer.printer_display_mode==true)
	{
		h=(float)mRenderer.layoutPlugin(11);
	}
	
	// Phase two runs when the digital clock is forced, when digital mode is off, or when the clock
	// is hidden outside reduced mode; otherwise the method returns false.
	if(digital_clock_forced==true || digital_mode==false || (visible==false && mRenderer.reduced_mode==false))
	{
	TextObject obj=mRenderer.tm.getObject("time");
	if(obj!=null)
	{
		// setVisible or setInvisible is chosen from reduced mode and content state, while the
		// visible flag below is set separately.
		if((mRenderer.reduced_mode==true && (mRenderer.display_content==true || mRenderer.disable_content==true || mRenderer.live_input==true))) 
		{
			obj.setVisible();
		}
		else obj.setInvisible();
		// Maximised content with queue, reduced and float modes off and hide_clock_maximized set
		// hides this text; the same test is repeated for each text below.
		obj.visible=true;
		if(mRenderer.display_content==true && mRenderer.queue_display_mode==false && mRenderer.reduced_mode==false && mRenderer.float_enabled==false && mRenderer.hide_clock_maximized==true) obj.visible=false;

		// Screen y is flipped: the box top sits at 1 minus the bottom offset and the row height.
		y=1.0f-((float)mRenderer.layoutPlugin(9)+h);
		mRenderer.layoutPlugin(8);
			obj.x=(float)mRenderer.layoutPlugin(8)+w-0.15f;
			obj.y=y;
			obj.w=0.15f;
			// Twelve-hour and digital modes narrow the time text from 0.15 to 0.11 to leave space
			// for the 0.0275-wide seconds and am_pm column.
			if(mRenderer.pref24hrFormat==false || mRenderer.digital_mode==true)  obj.w=0.11f;
			obj.h=h;
		float time_h=0;
		float time_w=0;
		if(digital_clock_forced==true)
		{
			obj.visible=true;
			obj.x=forced_x;
			obj.y=forced_y;
			obj.h=forced_h;
			// Aspect ratio in normalised units is (p.x / screen width) divided by (p.y / screen
			// height); text measured at 200x50 pixels on 1920x1080 gives 2.25, so a forced height
			// of 0.05 gives a width of 0.1125.
			PointF p=mRenderer.tm.MeasureString(obj);
			float ratio=p.y/mRenderer.mScreenHeight;
			ratio=(p.x)/mRenderer.mScreenWidth/ratio;
			time_h=obj.h;
			time_w=obj.h*ratio;
			obj.w=time_w;
			// Right alignment puts the text's right edge at 90% of the forced width, less a gap of
			// 5% of its height.
			if(forced_align_type==2) 
			{
				obj.x=forced_x+forced_w*0.90f-(time_h*0.05f+time_w);
			}
		}
		
		// Keeps the measured width of the forced seconds text so am_pm can reuse it; it stays 0
		// when the seconds text is missing.
		float obj_w=0;
	// Seconds and am_pm are positioned only when the 12-hour format or digital mode needs them.
	if(mRenderer.pref24hrFormat==false || mRenderer.digital_mode==true)
	{
		obj=mRenderer.tm.getObject("second");
		if(obj!=null)
		{
			obj.visible=true;
			if(mRenderer.display_content==true && mRenderer.queue_display_mode==false && mRenderer.reduced_mode==false && mRenderer.float_enabled==false && mRenderer.hide_clock_maximized==true) obj.visible=false;

			obj.w=0.0275f;
			obj.x=(float)mRenderer.layoutPlugin(8);
			obj.x=obj.x+w;
			obj.x=obj.x-obj.w*1.15f;
			// Seconds text is 40% of the row height and starts 20% of the row height from y.
			float med=0.80f*h;
			obj.y=h-med+y;
			obj.h=med/2.0f;
			if(digital_clock_forced==true)
			{
				obj.visible=true;
				if(forced_align_type==2) obj.x=forced_x+forced_w*0.9175f-time_h*0.05f;
				else obj.x=forced_x+time_w+time_h*0.05f;
				obj.h=time_h/2.5f;
				obj.y=forced_y+obj.h*1.085f;
				PointF p=mRenderer.tm.MeasureString(obj);
				float ratio=p.y/mRenderer.mScreenHeight;
				ratio=(p.x)/mRenderer.mScreenWidth/ratio;
				obj.w=obj.h*ratio;
				obj_w=obj.w;
			}	
		}
		obj=mRenderer.tm.getObject("am_pm");
		if(obj!=null)
		{
			obj.visible=true;
			if(mRenderer.display_content==true && mRenderer.queue_display_mode==false && mRenderer.reduced_mode==false && mRenderer.float_enabled==false && mRenderer.hide_clock_maximized==true) obj.visible=false;
			obj.w=0.0275f;
			obj.x=(float)mRenderer.layoutPlugin(8);
			obj.x=obj.x+w;
			obj.x=obj.x-obj.w*1.15f;

			// am_pm text is 46% of the row height and starts that same 46% from y.
			float med=0.92f*h;
			obj.h=med/2.0f;
			obj.y=obj.h+y;
			if(digital_clock_forced==true)
			{
				obj.visible=true;
				if(forced_align_type==2) obj.x=forced_x+forced_w*0.9175f-0.05f*time_h;
				else obj.x=forced_x+time_w+0.05f*time_h;
				obj.h=time_h/2.5f;
				obj.y=forced_y+obj.h*0.375f;
				PointF p=mRenderer.tm.MeasureString(obj);
				float ratio=p.y/mRenderer.mScreenHeight;
				ratio=(p.x)/mRenderer.mScreenWidth/ratio;
				// Matches the seconds width so both short texts in the forced column have the same
				// width.
				obj.w=obj_w;
			}	
		}

	}
		
	}
	
	
	
	// Date and year share one box 0.08 wide, 0.24 in from the right edge of the layout width and
	// 40% of the row height tall.
	obj=mRenderer.tm.getObject("date");
	if(obj!=null)
	{
		
		// Date is hidden whenever content is displayed, except in the two float layouts allowed by
		// the inner tests.
		if((mRenderer.display_content==true && ((mRenderer.horizontal_align==true && mRenderer.float_enabled==true && mRenderer.top_align==false && mRenderer.content_reduced_flag==true)==false) && (mRenderer.horizontal_align==false && mRenderer.float_enabled==true)==false))
			obj.visible=false;
		else obj.visible=true;
		obj.color=mRenderer.calendar_color;
		if(mRenderer.play_quran_mode()==true) obj.visible=false;
		if(mRenderer.display_content==true && mRenderer.queue_display_mode==false && mRenderer.reduced_mode==false && mRenderer.float_enabled==false && mRenderer.hide_clock_maximized==true) obj.visible=false;
		
		if(mRenderer.display_hijri_date==true) 
		{
			obj.x=(float)mRenderer.layoutPlugin(8)+w-0.24000001f;
			obj.y=1-((float)mRenderer.layoutPlugin(9)+h/2);
			obj.w=0.080000006f;
			obj.h=h/2.50f;
		}
		else
		{
		obj.x=(float)mRenderer.layoutPlugin(8)+w-0.24000001f;
		obj.y=1-((float)mRenderer.layoutPlugin(9)+h/2);
		obj.w=0.080000006f;
		obj.h=h/2.50f;
		}
		// Forced mode sizes the date from its measured aspect at forced_date_h; align type 2 puts
		// its right edge at forced_date_x plus forced_date_w.
		if(digital_clock_forced==true)
		{
			obj.visible=true;
			obj.x=forced_date_x;
			obj.h=forced_date_h;
			PointF p=mRenderer.tm.MeasureString(obj);
			float ratio=p.y/mRenderer.mScreenHeight;
			ratio=(p.x)/mRenderer.mScreenWidth/ratio;
			obj.w=obj.h*ratio;
			obj.y=forced_date_y;
			if(forced_date_align_type==2) obj.x=forced_date_x+forced_date_w-obj.w;
		}	
	}
	// Year uses the same visibility rules as the date and sits a further h/3.35 lower.
	obj=mRenderer.tm.getObject("year");
	if(obj!=null)
	{
		if((mRenderer.display_content==true && ((mRenderer.horizontal_align==true && mRenderer.float_enabled==true && mRenderer.top_align==false && mRenderer.content_reduced_flag==true)==false) && (mRenderer.horizontal_align==false && mRenderer.float_enabled==true)==false))
			obj.visible=false;
		else obj.visible=true;
		if(mRenderer.play_quran_mode()==true) obj.visible=false;
		if(mRenderer.display_content==true && mRenderer.queue_display_mode==false && mRenderer.reduced_mode==false && mRenderer.float_enabled==false && mRenderer.hide_clock_maximized==true) obj.visible=false;
		obj.color=mRenderer.calendar_color;
		if(mRenderer.display_hijri_date==true) 
		{
			obj.x=(float)mRenderer.layoutPlugin(8)+w-0.24000001f;
			obj.y=1-((float)mRenderer.layoutPlugin(9)+h/2+h/3.35f);
			obj.w=0.080000006f;
			obj.h=h/2.50f;
		}
		else
		{
			obj.x=(float)mRenderer.layoutPlugin(8)+w-0.24000001f;
			obj.y=1-((float)mRenderer.layoutPlugin(9)+h/2+h/3.35f);
			obj.w=0.080000006f;
			obj.h=h/2.50f;
		}
		// In forced mode the year text itself is hidden and the hijri year takes the forced hijri
		// slot, measured and right-aligned the same way as the date.
		if(digital_clock_forced==true)
		{
			obj.visible=false;
			obj.h=forced_hijri_h;
			obj.x=forced_hijri_x;
			obj.y=forced_hijri_y;
			PointF p=mRenderer.tm.MeasureString(obj);
			float ratio=p.y/mRenderer.mScreenHeight;
			ratio=(p.x)/mRenderer.mScreenWidth/ratio;
			obj.w=obj.h*ratio;
			obj=mRenderer.tm.getObject("hijri_year");
			if(obj!=null)
			{
				obj.visible=true;
				obj.x=forced_hijri_x;
				obj.y=forced_hijri_y;
				obj.h=forced_hijri_h;
				p=mRenderer.tm.MeasureString(obj);
				ratio=p.y/mRenderer.mScreenHeight;
				ratio=(p.x)/mRenderer.mScreenWidth/ratio;
				obj.w=obj.h*ratio;
				if(forced_hijri_align_type==2)
				{
					obj.x=forced_hijri_x+forced_hijri_w-obj.w;
				}
			}
		}	
		// obj now refers to the year text, or to the hijri year in forced mode, so the result is
		// that text's visibility.
		return obj.visible;
	}
	}
	// Reached when phase two is skipped or no year text exists.
	return false;
}
    
public void set_clock_theme()
{
	String meta_data="";
	String meta_key_value="";
	// Reset before parsing so the flag reflects only the theme read in this call.
	inner_label_ontop=false;
	
	boolean bxisted=false;
	// Return value of gen_Location decides the branch below: the stored theme is applied only when
	// it is false.
	boolean enabled=mRenderer.gen_Location();
	// the main clock's texts, which the clock, ActiveSolatPlugin and ProgressPlugin read by id
	for(String id : new String[]{"time","second","am_pm","date","year","hijri_year","gmt"})
	{
		// Existing entries are kept, so calling this again does not replace texts already shown.
		if(mRenderer.tm.getObject(id)!=null) continue;
		TextObject obj=new TextObject("",new float[]{1.0f,1.0f,1.0f,1.0f});
		obj.z_order=4;
		obj.disable_animate=true;
		obj.visible=false;
		mRenderer.tm.addText(id,obj);
	}
	// When a venue id is set, the venue design replaces the general theme, even if the venue entry
	// is empty and the theme is not.
	meta_data=mRenderer.mOpenHelper.get_meta_data("clock_theme","theme_data");
	
	MixedArray cfg_object=null;
	meta_key_value="";
	
	if(mRenderer.venueid.length()>0) meta_data=mRenderer.mOpenHelper.get_meta_data("clock_venue_design",mRenderer.venueid);
	if(meta_data.length()>0)
	{
		if(meta_data.length()>0)
		{
				// Data is PHP-serialized text parsed into a MixedArray; an empty string instead
				// yields an empty array, which sends every later test to its default branch.
				cfg_object=(MixedArray)Pherialize.unserialize(meta_data).toArray();
		}
	}
	else
	{
		Log.d(tag,"init: meta_value:"+0);
		cfg_object=new MixedArray();
	}
	if (cfg_object!=null)
	{
	// A theme counts as present only if source_w exists and is non-zero; the hand entries below
	// use the same test on their own _w key.
	bxisted=cfg_object.containsKey("source_w");
	if(bxisted==false) bxisted=false;
	else
	{
		float value=(float)cfg_object.getFloat("source_w");
		if(value==0) bxisted=false;
		else bxisted=true;
	}
	Log.d(tag,"init: bxisted:"+bxisted+" clock_theme_enable:"+enabled +" inner_label_ontop:"+inner_label_ontop);
		
	if(bxisted==true && enabled==false )
	{
		// With inner_label_ontop the themed region becomes clock_frame at z order 1, and a second
		// texture from a fixed region takes the clock_label id.
		if(cfg_object.containsKey("inner_label_ontop")) inner_label_ontop=(boolean)cfg_object.getBoolean("inner_label_ontop");
		BitmapTexture texture=new BitmapTexture(null,"");
		texture.s_x=(float)cfg_object.getFloat("source_x");
		texture.s_y=(float)cfg_object.getFloat("source_y");
		// Theme's source_y is shifted by one texture pixel.
		texture.s_y=texture.s_y+1.0f;
		texture.s_w=(float)cfg_object.getFloat("source_w");
		texture.s_h=(float)cfg_object.getFloat("source_h");
		texture.color= new float[]{1.0f,1.0f,1.0f,1.0f};
		texture.resource_file=false;
		texture.filename=mRenderer.texture_file;
		texture.ServiceID="clock_label";
		if(inner_label_ontop==true)	texture.ServiceID="clock_frame";
		texture.touch_filtered=false;
		texture.mode=5;
		texture.visible=true;
		texture.texture_index=0;
		texture.z_order=2;
		if(inner_label_ontop==true) texture.z_order=1;
		mRenderer.bitmap_list.add(texture);
		
		if(inner_label_ontop==true)
		{
			texture=new BitmapTexture(null,"");
			texture.s_x=0.0f;
			texture.s_y=0.0f+400.0f;
			texture.s_w=400.0f;
			texture.s_h=400.0f;
			
			texture.s_x=0.0f+500.0f;
			texture.s_y=0.0f+0.0f;
			texture.s_w=400.0f;
			texture.s_h=400.0f;
			texture.color= new float[]{1.0f,1.0f,1.0f,1.0f};
			texture.resource_file=false;
			texture.filename=mRenderer.texture_file;
			texture.ServiceID="clock_label";
			texture.touch_filtered=false;
			texture.mode=5;
			texture.visible=true;
			texture.texture_index=0;
			texture.z_order=2;
			mRenderer.bitmap_list.add(texture);
		}

		int roundPx=35;
		if(cfg_object.containsKey("roundPx")) roundPx=(int)cfg_object.getInt("roundPx");
		if(roundPx==40)
		{
			texture=new BitmapTexture(null,"");
			texture.s_x=(float)0;
			texture.s_y=(float)0;
			texture.s_w=255;
			texture.s_h=120;
		}
		else
		{
			texture=new BitmapTexture(null,"");
			texture.s_x=(float)0;
			texture.s_y=(float)0;
			texture.s_w=800;
			texture.s_h=800;
	
			texture.s_x=0.0f+23;
			texture.s_y=0.0f+129;
			texture.s_w=205;
			texture.s_h=192;
			texture.s_x=0.0f+23;
			texture.s_y=0.0f+129;
			texture.s_w=207;
			texture.s_h=194;
			texture.s_x=0.0f+405;
			texture.s_y=0.0f+1601;
			texture.s_w=200;
			texture.s_h=200;
		}
		texture.s_x=0.0f+0;
		texture.s_y=0.0f+400;
		texture.s_w=400;
		texture.s_h=400;
		// Face texture is queued hidden at z order 1 under the fixed 400x400 region;
		// update_clock_color later sets its region, visibility and tint each frame.
		texture.color= new float[]{0.23f,0.23f,0.23f,0.68f};
		texture.color2= new float[]{0.00f,0.25f,0.95f,0.88f};
		texture.mode=3;
		texture.mode=5;
		texture.filename=mRenderer.texture_file;
		texture.resource_file=false;
		texture.z_order=1;
		texture.texture_index=0;
		texture.visible=false;
		texture.ServiceID="clock_color";
		mRenderer.bitmap_list.add(texture);
	}
	else
	{
		// Default face: frame from the region at (1,1) size 398, label from (500,0) size 400 at z
		// order 3, so the label draws above the frame.
		inner_label_ontop=true;
		BitmapTexture texture=new BitmapTexture(null,"");
		texture.s_x=1;
		texture.s_y=1;
		texture.s_w=400-2;
		texture.s_h=400-2;
		if(enabled==true)
		{
			texture.s_x=0.0f+1;
			texture.s_y=0.0f+1;
			texture.s_w=400.0f-2;
			texture.s_h=400.0f-2;
		}
		texture.color= new float[]{1.0f,1.0f,1.0f,1.0f};
		texture.resource_file=false;
		texture.filename=mRenderer.texture_file;
		texture.ServiceID="clock_label";
		if(inner_label_ontop==true)	texture.ServiceID="clock_frame";
		texture.touch_filtered=false;
		texture.mode=5;
		texture.visible=true;
		texture.texture_index=0;
		texture.z_order=2;
		if(inner_label_ontop==true) texture.z_order=2;
		mRenderer.bitmap_list.add(texture);

		texture=new BitmapTexture(null,"");
		texture.s_x=0.0f+0;
		texture.s_y=0.0f+400+1;
		texture.s_w=400.0f;
		texture.s_h=400.0f;
		
		texture.s_x=0.0f+500;
		texture.s_y=0.0f+0.0f;
		texture.s_w=400.0f;
		texture.s_h=400.0f;
		
		boolean def_theme=mRenderer.def_theme;
		
		texture.color= new float[]{1.0f,1.0f,1.0f,1.0f};
		texture.resource_file=false;
		texture.filename=mRenderer.texture_file;
		texture.ServiceID="clock_label";
		texture.touch_filtered=false;
		texture.mode=5;
		texture.visible=true;
		texture.texture_index=0;
		texture.z_order=2;
		if(inner_label_ontop==true) texture.z_order=3;
		mRenderer.bitmap_list.add(texture);
		
			texture=new BitmapTexture(null,"");
			texture.s_x=0.0f+0;
			texture.s_y=0.0f+0;
			texture.s_w=800;
			texture.s_h=800;
	
			texture.s_x=0.0f+23;
			texture.s_y=0.0f+129;
			texture.s_x=0.0f+23+1;
			texture.s_y=0.0f+129+1;
			texture.s_w=205;
			texture.s_h=192;
			texture.s_x=0.0f+405;
			texture.s_y=0.0f+1601;
			texture.s_w=200;
			texture.s_h=200;
			
			texture.s_x=0.0f+0;
			texture.s_y=0.0f+400;
			texture.s_w=400;
			texture.s_h=400;
			texture.color= new float[]{0.23f,0.23f,0.23f,0.68f};
			texture.color2= new float[]{0.00f,0.25f,0.95f,0.88f};
			texture.mode=3;
			texture.mode=5;
			texture.filename=mRenderer.texture_file;
			texture.resource_file=false;
			texture.z_order=1;
			texture.texture_index=0;
			texture.visible=false;
			texture.ServiceID="clock_color";
			mRenderer.bitmap_list.add(texture);
	}

	// Each hand is read from its theme keys x, y, w, h and p when w is present and non-zero;
	// otherwise a fixed region with a tint is used.
	bxisted=cfg_object.containsKey("second_w");
	if(bxisted==false) bxisted=false;
	else
	{
		float value=(float)cfg_object.getFloat("second_w");
		if(value==0) bxisted=false;
		else bxisted=true;
	}

	Log.d("clock_theme:second","exist:"+bxisted);
	// Default hands are queued hidden; draw sets visibility every frame, and z orders 5, 4 and 3
	// keep the second hand above the minute and hour hands.
	if(bxisted==false)
	{
		BitmapTexture texture=new BitmapTexture(null,"");
		texture.s_x=0.0f+409;
		texture.s_y=0.0f+8;
		texture.s_w=12;
		texture.s_h=213;
		texture.color= new float[]{1.0f,0.5f,0.0f,0.5f};
		texture.mode=3;
		texture.mode=5;
		texture.resource_file=false;
		texture.filename=mRenderer.texture_file;
		texture.texture_index=0;
		texture.z_order=5;
		texture.ServiceID="second";
		texture.visible=false;
		// Pixel values give how far along each hand texture the pivot lies; draw uses them to
		// place that point on the clock centre.
		second_pixel=58;
		mRenderer.bitmap_list.add(texture);
	}
	else
	{
		
		BitmapTexture texture=new BitmapTexture(null,"");
		texture.s_x=(float)cfg_object.getFloat("second_x");
		texture.s_y=(float)cfg_object.getFloat("second_y");
		texture.s_w=(float)cfg_object.getFloat("second_w");
		texture.s_h=(float)cfg_object.getFloat("second_h");
		texture.color= new float[]{1.0f,1.0f,1.0f,1.0f};
		texture.resource_file=false;
		texture.filename=mRenderer.texture_file;
		texture.ServiceID="second";
		texture.touch_filtered=false;
		texture.mode=5;
		texture.visible=true;
		texture.texture_index=0;
		texture.z_order=5;
		second_pixel=(float)cfg_object.getFloat("second_p");
		mRenderer.bitmap_list.add(texture);
	}
	
	bxisted=cfg_object.containsKey("minute_w");
	if(bxisted==false) bxisted=false;
	else
	{
		float value=(float)cfg_object.getFloat("minute_w");
		if(value==0) bxisted=false;
		else bxisted=true;
	}
	Log.d("clock_theme:minute","exist:"+bxisted);

	if(bxisted==false)
	{
		BitmapTexture texture=new BitmapTexture(null,"");
		texture.s_x=0.0f+424;
		texture.s_y=0.0f+56;
		texture.s_w=19;
		texture.s_h=164;
		texture.color= new float[]{1.0f,0.85f,0.0f,0.75f};
		texture.mode=3;
		texture.mode=5;
		texture.resource_file=false;
		texture.filename=mRenderer.texture_file;
		texture.texture_index=0;
		texture.z_order=4;
		texture.ServiceID="minute";
		texture.visible=false;
		minute_pixel=19;
		mRenderer.bitmap_list.add(texture);
	}
	else
	{
		
		BitmapTexture texture=new BitmapTexture(null,"");
		texture.s_x=(float)cfg_object.getFloat("minute_x");
		texture.s_y=(float)cfg_object.getFloat("minute_y");
		texture.s_w=(float)cfg_object.getFloat("minute_w");
		texture.s_h=(float)cfg_object.getFloat("minute_h");
		texture.color= new float[]{1.0f,1.0f,1.0f,1.0f};
		texture.resource_file=false;
		texture.filename=mRenderer.texture_file;
		texture.ServiceID="minute";
		texture.touch_filtered=false;
		texture.mode=5;
		texture.visible=true;
		texture.texture_index=0;
		texture.z_order=4;
		minute_pixel=(float)cfg_object.getFloat("minute_p");
		mRenderer.bitmap_list.add(texture);
	}

	bxisted=cfg_object.containsKey("hour_w");
	if(bxisted==false) bxisted=false;
	else
	{
		float value=(float)cfg_object.getFloat("hour_w");
		if(value==0) bxisted=false;
		else bxisted=true;
	}
	Log.d("clock_theme:hour","exist:"+bxisted);
	if(bxisted==false)
	{
		BitmapTexture texture=new BitmapTexture(null,"");
		texture.s_x=0.0f+449;
		texture.s_y=0.0f+97;
		texture.s_w=19;
		texture.s_h=123;
		texture.color= new float[]{1.0f,0.75f,0.0f,0.75f};
		texture.mode=3;
		texture.mode=5;
		texture.resource_file=false;
		texture.filename=mRenderer.texture_file;
		texture.texture_index=0;
		texture.z_order=3;
		texture.ServiceID="hour";
		texture.visible=false;
		hour_pixel=18;
		mRenderer.bitmap_list.add(texture);
	}
	else
	{
		
		BitmapTexture texture=new BitmapTexture(null,"");
		texture.s_x=(float)cfg_object.getFloat("hour_x");
		texture.s_y=(float)cfg_object.getFloat("hour_y");
		texture.s_w=(float)cfg_object.getFloat("hour_w");
		texture.s_h=(float)cfg_object.getFloat("hour_h");
		texture.color= new float[]{1.0f,1.0f,1.0f,1.0f};
		texture.resource_file=false;
		texture.filename=mRenderer.texture_file;
		texture.ServiceID="hour";
		texture.touch_filtered=false;
		texture.mode=5;
		texture.visible=true;
		texture.texture_index=0;
		texture.z_order=3;
		hour_pixel=(float)cfg_object.getFloat("hour_p");
		mRenderer.bitmap_list.add(texture);
	}
	
	if(cfg_object.containsKey("backgnd_color"))
	{
		// Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on
		// anything else; "#80FF0000" becomes {1, 0, 0, 0.502}.
		int col=Color.parseColor(cfg_object.getString("backgnd_color"));
		backgnd_color= new float[]{Color.red(col)/255.0f,Color.green(col)/255.0f,Color.blue(col)/255.0f,Color.alpha(col)/255.0f};
	}

	if(cfg_object.containsKey("backgnd_color2"))
	{
		int col=Color.parseColor(cfg_object.getString("backgnd_color2"));
		backgnd_color2= new float[]{Color.red(col)/255.0f,Color.green(col)/255.0f,Color.blue(col)/255.0f,Color.alpha(col)/255.0f};
	}
	
	if(cfg_object.containsKey("hour_color"))
	{
		int col=Color.parseColor(cfg_object.getString("hour_color"));
		hour_color= new float[]{Color.red(col)/255.0f,Color.green(col)/255.0f,Color.blue(col)/255.0f,Color.alpha(col)/255.0f};
	}

	if(cfg_object.containsKey("minute_color"))
	{
		int col=Color.parseColor(cfg_object.getString("minute_color"));
		minute_color= new float[]{Color.red(col)/255.0f,Color.green(col)/255.0f,Color.blue(col)/255.0f,Color.alpha(col)/255.0f};
	}
	

	if(cfg_object.containsKey("second_color"))
	{
		int col=Color.parseColor(cfg_object.getString("second_color"));
		second_color= new float[]{Color.red(col)/255.0f,Color.green(col)/255.0f,Color.blue(col)/255.0f,Color.alpha(col)/255.0f};
	}
	
	// Flag and the stored clock_theme preference are set only when the theme data was parsed; the
	// clock setting below is applied either way.
	clock_theme_enabled=true;
	
	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mRenderer.mContext.getApplicationContext());
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean("clock_theme",true);
    editor.commit();
	}
	// Per-venue clock settings are stored under the venue id and passed to set_clock_setting only
	// when non-empty.
	meta_key_value=mRenderer.mOpenHelper.get_meta_data(mRenderer.venueid,"clock_setting");
	if(meta_key_value!=null && meta_key_value.length()>0) mRenderer.set_clock_setting(meta_key_value,false);
}
   
    /**
     * Runs every frame from draw; it picks the face source region, sets visibility and tint,
     * rotates the face for the default theme or 24-hour mode, and rebuilds its geometry.
     */
    public void update_clock_color(TextureObject text,float h,float m,float s)
    {
    	if(mRenderer.def_theme==true)
    	{
    		// Regions are divided by the texture size, and s_w and s_h are then turned into right
    		// and bottom edges; on a 2048-pixel texture 5 and 390 give 5/2048 and 395/2048.
    		text.s_x=(0.0f+5)/text.s_width;
    		text.s_y=(0.0f+405)/text.s_height;
    		text.s_w=(0.0f+390)/text.s_width;
    		text.s_h=(0.0f+390)/text.s_height;
    		text.s_w=text.s_x+text.s_w;
    		text.s_h=text.s_y+text.s_h;
    		if(clock_square_backgnd==true)
    		{
        		text.s_x=(0.0f+0)/text.s_width;
        		text.s_y=(0.0f+400)/text.s_height;
        		text.s_w=(0.0f+400)/text.s_width;
        		text.s_h=(0.0f+400)/text.s_height;
        		text.s_w=text.s_x+text.s_w;
        		text.s_h=text.s_y+text.s_h;
    		}
    	}
    	else
    	{
    		text.s_x=(0.0f+405)/text.s_width;
    		text.s_y=(0.0f+1601)/text.s_height;
    		text.s_w=(0.0f+200)/text.s_width;
    		text.s_h=(0.0f+200)/text.s_height;
    		text.s_w=text.s_x+text.s_w;
    		text.s_h=text.s_y+text.s_h;
    		
    		text.s_x=(0.0f+5)/text.s_width;
    		text.s_y=(0.0f+405)/text.s_height;
    		text.s_w=(0.0f+390)/text.s_width;
    		text.s_h=(0.0f+390)/text.s_height;
    		text.s_w=text.s_x+text.s_w;
    		text.s_h=text.s_y+text.s_h;
    		if(clock_square_backgnd==true)
    		{
        		text.s_x=(0.0f+0)/text.s_width;
        		text.s_y=(0.0f+400)/text.s_height;
        		text.s_w=(0.0f+400)/text.s_width;
        		text.s_h=(0.0f+400)/text.s_height;
        		text.s_w=text.s_x+text.s_w;
        		text.s_h=text.s_y+text.s_h;
    		}
    	}
    	// Theme mode overrides both branches above with the 400x400 region at the texture origin.
    	if(isClock_theme_enabled==true)
    	{
    		text.s_x=(0.0f+0)/text.s_width;
    		text.s_y=(0.0f+0)/text.s_height;
    		text.s_w=(0.0f+400)/text.s_width;
    		text.s_h=(0.0f+400)/text.s_height;
    		text.s_w=text.s_x+text.s_w;
    		text.s_h=text.s_y+text.s_h;
    	}

    	text.visible=true;
    	if(clock_visible==false)
    	{
    		text.visible=false;
    	}
    	
		// With inner_label_ontop the face is 97.5% of the clock width and centred; otherwise it
		// fills the clock box exactly.
		float h_size=0.975f;
		float w=this.w*h_size;
		// Height in screen fractions is width times screen width over screen height, which keeps
		// the face square in pixels.
		float hhh=mRenderer.mScreenWidth*w/mRenderer.mScreenHeight;
		float x=this.x-(w-this.w)/2;
		float y=this.y-(hhh-this.h)/2;
		if(inner_label_ontop==false)
		{
			w=this.w;
			hhh=this.h;
			x=this.x;
			y=this.y;
		}
		if(mRenderer.def_theme==true && isClock_theme_enabled==false)
		{
			text.o_x=x+w/2;
			text.o_y=y+hhh/2;
			// Default face turns with the minutes: 15 minutes 0 seconds gives π/2 radians.
			double t=m+s/60;
			text.angle=(float)(t*Math.PI*360.0/60.0)/180.0f;
		}
		// Square background is held upright, but 24-hour mode runs after this line and still
		// rotates it.
		if(clock_square_backgnd==true) text.angle=0;
		text.mScreenWidth=mRenderer.mScreenWidth;
		text.mScreenHeight=mRenderer.mScreenHeight; 
		text.color=backgnd_color;
		text.color2=backgnd_color2;
		
		// 24-hour mode turns the face backwards once a day; 18:00 gives an angle of -3π/2.
		if(mRenderer.twenty24hourEnabled==true)
		{
			text.o_x=x+w/2;
			text.o_y=y+hhh/2;
			double t=h+m/60+s/3600;
			text.angle=-(float)(t*Math.PI*360.0/24.0)/180.0f;
		}
		
		if(digital_clock_forced==true) text.visible=false;
		text.convertTextToTriangleInfo(x*mRenderer.mScreenWidth, y*mRenderer.mScreenHeight, 
				mRenderer.mScreenWidth*w,mRenderer.mScreenHeight*hhh,text.s_x,text.s_y,text.s_w,text.s_h,text.color);
    }

    /**
     * Label is 84% of the clock width and centred; it is hidden in digital mode when
     * isClock_theme_enabled is set and otherwise follows clock_visible.
     */
    public void update_clock_label(TextureObject text,boolean digital_mode,float h,float m,float s,float s_s)
    {
    	boolean visible=false;
		float w=this.w*0.84f;
		float hhh=mRenderer.mScreenWidth*w/mRenderer.mScreenHeight;
		float x=this.x-(w-this.w)/2;
		float y=this.y-(hhh-this.h)/2;
		text.o_x=w/2+x;
		text.o_y=hhh/2+y;
		if(mRenderer.def_theme==false)
		{

			visible=false;
			if(isClock_theme_enabled==true && digital_mode==false)
			{
				visible=clock_visible;
			}
			if(digital_mode==true && isClock_theme_enabled==true)
			{
				visible=false;
			}
			else visible=clock_visible;
			text.visible=visible;
		}
		else
		{
			if(digital_mode==true && isClock_theme_enabled==true)
			{
				visible=false;
			}
			else visible=clock_visible;
			text.visible=visible;
		}
		// clock_label_invisible hides the label, and forced digital mode hides it and also leaves
		// its geometry unchanged.
		if(clock_label_invisible==true) text.visible=false;
		if(digital_clock_forced==true)
		{
			text.visible=false;
		}
		else	text.convertTextToTriangleInfo(x*mRenderer.mScreenWidth, y*mRenderer.mScreenHeight, 
				mRenderer.mScreenWidth*w,mRenderer.mScreenHeight*hhh,text.s_x,text.s_y,text.s_w,text.s_h,text.color);
    }
    /**
     * Frame fills the clock box; the result leaves it visible only when clock_visible is true,
     * digital mode, isClock_theme_enabled and forced digital are all off, and either
     * clock_theme_enabled is off or inner_label_ontop is on.
     */
    public void update_clock_frame(TextureObject text,boolean digital_mode)
    {
    	boolean visible=false;
    	
		{
			if(clock_theme_enabled==false)
			{
				visible=true;
			}
			else
			{
				visible=false;
			}
			if(inner_label_ontop==true) visible=true;
			text.visible=visible;
		}
		if(clock_visible==false)
		{
			visible=false;
			text.visible=visible;
		}
		if(digital_mode==true)
		{
			if(isClock_theme_enabled==true)
			{
				if(text.visible==true) text.visible=true;
			}
			else text.visible=false;
		}
		
		// Width scale of 1.0 keeps the frame the same size as the clock box, so the centring
		// offsets below are zero.
		float w=this.w*1.0f;
		float hhh=mRenderer.mScreenWidth*w/mRenderer.mScreenHeight;
		float x=this.x-(w-this.w)/2;
		float y=this.y-(hhh-this.h)/2;
		text.o_x=w/2+x;
		text.o_y=hhh/2+y;
		text.mScreenWidth=mRenderer.mScreenWidth;
		text.mScreenHeight=mRenderer.mScreenHeight; 
		if(isClock_theme_enabled==true && digital_mode==true) text.visible=false;
		if(isClock_theme_enabled==true) text.visible=false;
		if(digital_clock_forced==true) text.visible=false;
		
		
		text.convertTextToTriangleInfo(x*mRenderer.mScreenWidth, y*mRenderer.mScreenHeight, 
				mRenderer.mScreenWidth*w,mRenderer.mScreenHeight*hhh,text.s_x,text.s_y,text.s_w,text.s_h,text.color);
    }
    
    
    
    /**
     * Reads the adjusted time and updates the venue ring, label, frame, face and the three hands
     * in that order, skipping any texture that is missing.
     */
    public void draw(boolean force_digital_mode) {
       Calendar c= (Calendar)Calendar.getInstance();
       
       
       // Renderer's second offset shifts every hand and the ring together.
       if(mRenderer.offset_enabled()==true)
       {
       c.add(Calendar.SECOND, mRenderer.offset_second());
       }
       
       float h=c.get(Calendar.HOUR_OF_DAY);
       float minute=c.get(Calendar.MINUTE);
       float second=c.get(Calendar.SECOND);
       float mss=c.get(Calendar.MILLISECOND);
       
       boolean visible=clock_visible;
       boolean digital_mode=mRenderer.digital_mode;
		// Forcing while the renderer is in digital mode makes the analog hands draw anyway.
		if(digital_mode==true && force_digital_mode==true)
		{
			visible=true;
			digital_mode=false;
		}
		// Forced digital mode hides the venue ring and hands, overriding the force above.
		if(digital_clock_forced==true) visible=false;
        TextureObject text=null;
        text=mRenderer.sceneSprite.texture_list.get("clock_label");
        if(text!=null)
        {
	            // Ring is drawn only when the clock_label texture exists, since it sits inside
	            // that lookup.
	            TextureObject venue=mRenderer.sceneSprite.texture_list.get("venue_name");
	            if(venue!=null)
	            {
	 		    	venue.mScreenWidth=mRenderer.mScreenWidth;
	 		    	venue.mScreenHeight=mRenderer.mScreenHeight; 
	            	venue.visible=true;
	        		float h_size=this.w*0.018f;
	        		if(visible==false) venue.visible=false;
	        		venue.color=rotate_text_color;
	        		if(venue.visible==true && hide_rotating_name_calendar==true) venue.visible=false;
	
	        		// Ring is larger than the clock by 1.8% of its width and centred on it, with
	        		// height scaled to keep it square in pixels.
	        		float w=this.w+h_size;
	        		float hhh=this.h+mRenderer.mScreenWidth*h_size/mRenderer.mScreenHeight;
	        		float x=this.x-h_size/2;
	        		float y=this.y-h_size*mRenderer.mScreenWidth/mRenderer.mScreenHeight/2;
	        		venue.o_x=this.x+this.w/2;
	        		venue.o_y=this.y+this.h/2;
	        		
	        		// the venue name ring turns once per minute
	        		float new_ms=mss/1000.0f+second;
	        		venue.enabled_animate_angle=false;
	        		// Fixed angle when rotation is off; otherwise it turns backwards by default,
	        		// for example -15.5π/30 radians at 15.5 seconds, or forwards when
	        		// reverse_direction is set.
	        		if(disable_clock_rotate==true)
	        		{
	            		venue.angle=-3.1415925f;
	        		}
	        		else if(reverse_direction==false)
	        		{
	        			venue.angle=-(new_ms*(float)Math.PI*360.0f/60.0f)/180.0f;
	        		}
	        		else
	        		{
	        			venue.angle=new_ms*(float)Math.PI*360.0f/60.0f/180.0f;
	        		}
	                venue.convertTextToTriangleInfo(x*mRenderer.mScreenWidth, y*mRenderer.mScreenHeight, 
	        				w*mRenderer.mScreenWidth,hhh*mRenderer.mScreenHeight,venue.s_x,venue.s_y,venue.s_w,venue.s_h,venue.color);
	            }
	           
	        	// Label, frame and face are updated before the hands so each frame uses the same
	        	// time values.
	        	update_clock_label(text,digital_mode,h,minute,second,mss);
	        	text=mRenderer.sceneSprite.texture_list.get("clock_frame");
	            if(text!=null)
	            {
	        		update_clock_frame(text,digital_mode);
	            }
	        	text=mRenderer.sceneSprite.texture_list.get("clock_color");
	            if(text!=null)
	            {
	        		update_clock_color(text,h,minute,second);
	            }
	            
	            
	            text=mRenderer.sceneSprite.texture_list.get("hour");
	            if(text!=null)
	            {
	        		text.visible=visible;
	            	if(digital_mode==true)
	            		text.visible=false;
	        		// Hand lengths are 32.5%, 45% and 50% of the clock height for hour, minute and
	        		// second; width keeps the texture's s_ww to s_hh aspect.
	        		float hhh=this.h*0.65f/2;
	        		float w=text.s_ww/text.s_hh*hhh;
	        		float x=this.x+this.w/2-w/2;
	        		// Placed so that y + (hour_pixel / s_hh) × length lands on the centre; with 18
	        		// of 123 pixels and length 0.091 the offset is about 0.0133.
	        		float y=this.y+this.h/2-hour_pixel/text.s_hh*hhh;
	        		
	        		text.o_x=this.x+this.w/2;
	        		text.o_y=this.y+this.h/2;
	        		
	        		float t=h+minute/60.0f+second/3600.0f;
	        		// Hours are folded into 0 to 12, so 15:30 becomes 3.5 and gives -3.5π/6
	        		// radians.
	        		double hour_t=t>=12 ? t-12 : t;
	        		text.angle=-(float)(hour_t*Math.PI*360.0/12.0)/180.0f;
	        		// tawaf_direction mirrors the hand's turn by flipping the angle's sign, and
	        		// the minute and second hands do the same.
	        		if(tawaf_direction==true) text.angle=-text.angle;
	        		text.mScreenWidth=mRenderer.mScreenWidth;
	        		text.mScreenHeight=mRenderer.mScreenHeight; 
	        		
	        		// Theme colour is used when set; otherwise a new default array is made each
	        		// frame.
	        		if(hour_color!=null) text.color=hour_color;
	        		else text.color= new float[]{1.0f,0.75f,0.0f,0.75f};
	        		text.convertTextToTriangleInfo(x*mRenderer.mScreenWidth, y*mRenderer.mScreenHeight, 
		        			w*mRenderer.mScreenWidth,hhh*mRenderer.mScreenHeight,text.s_x,text.s_y,text.s_w,text.s_h,text.color);	            
	            
	            }
	            
	        	
	        	text=mRenderer.sceneSprite.texture_list.get("minute");
	            if(text!=null)
	            {
	        		text.visible=visible;
	            	if(digital_mode==true) 
	            		text.visible=false;

	        		float hhh=this.h*0.9f/2;
	        		float w=text.s_ww/text.s_hh*hhh;
	        		float x=this.x + this.w/2-w/2;
	        		float y=this.y + this.h/2-minute_pixel/text.s_hh*hhh;
	        		
	        		text.o_x=this.x+this.w/2;
	        		text.o_y=this.y+this.h/2;
	        		
	        		// Minute hand moves continuously: 20 minutes 30 seconds gives 20.5 minutes of
	        		// a 60-minute turn.
	        		double t=minute+second/60.0f;
	        		text.angle=-(float)(t*Math.PI*360.0/60.0)/180.0f;
	        		if(tawaf_direction==true) text.angle=-text.angle;
	        		text.mScreenWidth=mRenderer.mScreenWidth;
	        		text.mScreenHeight=mRenderer.mScreenHeight; 
	        		if(minute_color!=null)	
	        			text.color=minute_color;
	        		else
	        		text.color= new float[]{1.0f,0.85f,0.0f,0.75f};
	        		text.convertTextToTriangleInfo(x*mRenderer.mScreenWidth, y*mRenderer.mScreenHeight, 
	        			w*mRenderer.mScreenWidth,hhh*mRenderer.mScreenHeight,text.s_x,text.s_y,text.s_w,text.s_h,text.color);	            
	        		}
		
	            text=mRenderer.sceneSprite.texture_list.get("second");
	            if(text!=null)
	            {
	        		text.visible=visible;
	            	if(digital_mode==true) 
	            		text.visible=false;

	        		float hhh=this.h*1.0f/2;
	        		float w=text.s_ww/text.s_hh*hhh;
	        		float x=this.x + this.w/2-w/2;
	        		float y=this.y + this.h/2-second_pixel/text.s_hh*hhh;
	        		
	        		text.o_x=this.x+this.w/2;
	        		text.o_y=this.y+this.h/2;
	        		text.enabled_animate_angle=false;
	        		text.mScreenWidth=mRenderer.mScreenWidth;
	        		text.mScreenHeight=mRenderer.mScreenHeight; 
	        		// Only whole seconds are used, so the second hand steps once per second rather
	        		// than sweeping.
	        		text.angle=-(second*(float)Math.PI*360.0f/60.0f)/180.0f;
	        		if(tawaf_direction==true) text.angle=-text.angle;
	        		if(second_color!=null)	
	        			text.color=second_color;
	        		else
	        		text.color= new float[]{1.0f,0.5f,0.0f,0.5f};
	        		text.convertTextToTriangleInfo(x*mRenderer.mScreenWidth, y*mRenderer.mScreenHeight, 
	        			w*mRenderer.mScreenWidth,hhh*mRenderer.mScreenHeight,text.s_x,text.s_y,text.s_w,text.s_h,text.color);	            
	            }
        }
    }
    
}
