/*
 * Keeps a prayer-time signage screen's clock, date lines and prayer countdown up to date from the
 * renderer's frame loop. The constructor reads location values from shared preferences and
 * per-prayer interval settings from stored metadata into mRenderer.solatcalc. The frame loop calls
 * update_next_solat_time with a timestamp and a frame delta. That method accumulates timers and
 * about once a second writes time and date text into mRenderer.tm. After a startup delay it also
 * runs do_solat_time_calc about once a second to choose the azan, iqamah, solat or next-prayer
 * countdown. Nearly all state is shared through fields on mRenderer and mRenderer.solatcalc, and
 * this class reads and writes them directly.
 */
package com.obrito.signagelib;

import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravivex.lib.TextObject;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does no drawing itself: every result is a string or flag written onto the renderer, its text
 * manager tm, or its solatcalc object.
 */
public class ActiveSolatPlugin {

	/**
	 * Owner of all shared state. It must already have mContext, mOpenHelper and solatcalc, because
	 * the constructor uses them at once.
	 */
	public GLSignageBase mRenderer;
	/**
	 * Holds the parsed parameter objects in the order found: Subuh first, then whichever of Zohor,
	 * Asar, Maghrib, Isyak and Jumaat exist. Missing prayers are skipped, so an index does not map
	 * to a fixed prayer.
	 */
	public JSONArray jsonArray=new JSONArray();
	
	/**
	 * GLT, GBT, HGT and GMT are read from the LAT, LONG, HEIGHT2 and GMT2 preference keys. They
	 * are copied into solatcalc on each one-second tick.
	 */
	public double GMT,GLT,GBT,HGT;
	/**
	 * Counts do_solat_time_calc passes since simulate_error was last armed by a hijri change. The
	 * deferred 405 message fires once it exceeds 5.
	 */
	private int delay_count=0;
	/**
	 * Set to 0 to 4 from next_waktu, and only when the display is outside a prayer window.
	 */
	public int solat_index=0;
	/**
	 * Set to 0 (Sunday) through 6 (Saturday) from Calendar.DAY_OF_WEEK, outside a prayer window.
	 */
	public int day_index=0;
	/**
	 * Milliseconds accumulated since construction. It stops growing once both startup flags are
	 * true.
	 */
	public float start_lapse = 0 ;
	/**
	 * Shift in seconds applied to both the displayed clock and the calculation time, but only
	 * while offset_enabled is true.
	 */
	public int offset_second = 0;
	public boolean offset_enabled = false;
	public boolean active_solat_started = false;
	public boolean delayed_started = false;
	/**
	 * Milliseconds since the digital-mode date line last switched between Gregorian and hijri.
	 */
	private float hijri_date_lapse = 0;
	public boolean hijri_date_toggle = false;
	/**
	 * Gates only the recurring calculation. The first calculation at startup runs regardless of
	 * this flag.
	 */
	public boolean solat_time_calc_enabled = true;
	public String tag = "activeSolatPlugin";
	/**
	 * An empty value makes init read the generic metadata keys instead of venue-specific ones.
	 */
	private String venueid="";
	
	/**
	 * init runs inside the constructor, so every setting is loaded before the first frame update.
	 */
	public ActiveSolatPlugin(GLSignageBase renderer,String vid) {
		mRenderer=renderer;
		venueid=vid;
		init();
	}
	
	public void init() {
		SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(mRenderer.mContext.getApplicationContext());

		// Values are stored as strings. A stored non-numeric value makes Float.valueOf throw
		// NumberFormatException, and the defaults apply only when a key is absent.
		GLT=Float.valueOf(prefs.getString("LAT","3.1597")).floatValue();
		GBT=Float.valueOf(prefs.getString("LONG","101.7")).floatValue();
		HGT=Float.valueOf(prefs.getString("HEIGHT2","0")).floatValue();
		GMT=Float.valueOf(prefs.getString("GMT2","8")).floatValue();
		// The 24-hour preference takes effect only when the renderer is activated; otherwise
		// 12-hour display is forced.
		mRenderer.pref24hrFormat =prefs.getBoolean("pref24hrFormat", false);
		if(!mRenderer.is_activate){
			mRenderer.pref24hrFormat =false;
		}		
		
		// With no venue, the literal "venueid" is used as the metadata section. Only the exact
		// value "0" clears the flag, and nothing here sets it back to true.
		String imsak_enable = venueid.length()==0 ? mRenderer.mOpenHelper.get_meta_data("venueid","imsak_enable","1"):mRenderer.mOpenHelper.get_meta_data(venueid,"imsak_enable","1");
		if(imsak_enable.equals("0")){
			mRenderer.ImsakEnabled = false;
		}
		
		String dhuha_enable = venueid.length()==0 ? mRenderer.mOpenHelper.get_meta_data("venueid","dhuha_enable","1"):mRenderer.mOpenHelper.get_meta_data(venueid,"dhuha_enable","1");
		if(dhuha_enable.equals("0")){
			mRenderer.dhuha_enabled = false;
		}

		// fall back to the generic parameter sets when the venue has none
		String loc = venueid.length()>0 ?"solat_param_"+venueid:"solat_param";
		// Subuh is probed in order: solat_param_<venueid> (or solat_param with no venue), then
		// solat_param_, then solat_param. The first non-empty hit fixes loc for every later
		// prayer. For venue "12" the keys tried are solat_param_12, solat_param_ and solat_param.
		String _val = mRenderer.mOpenHelper.get_meta_data(loc,"Subuh");
		if(_val.length()==0){
			loc="solat_param_";
			_val = mRenderer.mOpenHelper.get_meta_data(loc,"Subuh");
			if(_val.length()==0){
				_val = mRenderer.mOpenHelper.get_meta_data("solat_param","Subuh");
				loc="solat_param";
			}
		}
		
		// The other prayers are read only when a Subuh entry was found. Each entry is a JSON
		// object whose prior_azan_int, iqamah_int and solat_int become 0 through optInt when
		// absent.
		if(_val.length()>0){
			try {
				JSONObject jsonobj = new JSONObject(_val);
				jsonArray.put(jsonobj);
				// Subuh settings fill the fajr fields of solatcalc.
				mRenderer.solatcalc.prior_to_azan_fajr = jsonobj.optInt("prior_azan_int");
				mRenderer.solatcalc.time_to_iqomah_fajr = jsonobj.optInt("iqamah_int");
				mRenderer.solatcalc.solat_time_fajr = jsonobj.optInt("solat_int");
				
				_val = mRenderer.mOpenHelper.get_meta_data(loc,"Zohor");
				if(_val.length()>0){
					jsonobj=new JSONObject(_val);
					jsonArray.put(jsonobj);
					mRenderer.solatcalc.prior_to_azan_zohor = jsonobj.optInt("prior_azan_int");
					mRenderer.solatcalc.time_to_iqomah_zohor = jsonobj.optInt("iqamah_int");
					mRenderer.solatcalc.solat_time_zohor = jsonobj.optInt("solat_int");
				}

				_val = mRenderer.mOpenHelper.get_meta_data(loc,"Asar");
				if(_val.length()>0){
					jsonobj=new JSONObject(_val);
					jsonArray.put(jsonobj);
					mRenderer.solatcalc.prior_to_azan_asar = jsonobj.optInt("prior_azan_int");
					mRenderer.solatcalc.time_to_iqomah_asar = jsonobj.optInt("iqamah_int");
					mRenderer.solatcalc.solat_time_asar = jsonobj.optInt("solat_int");
				}
				
				_val = mRenderer.mOpenHelper.get_meta_data(loc,"Maghrib");
				if(_val.length()>0){
					jsonobj=new JSONObject(_val);
					jsonArray.put(jsonobj);
					mRenderer.solatcalc.prior_to_azan_maghrib = jsonobj.optInt("prior_azan_int");
					mRenderer.solatcalc.time_to_iqomah_maghrib = jsonobj.optInt("iqamah_int");
					mRenderer.solatcalc.solat_time_maghrib = jsonobj.optInt("solat_int");
				}

				_val = mRenderer.mOpenHelper.get_meta_data(loc,"Isyak");
				if(_val.length()>0){
					jsonobj=new JSONObject(_val);
					jsonArray.put(jsonobj);
					mRenderer.solatcalc.prior_to_azan_isyak = jsonobj.optInt("prior_azan_int");
					mRenderer.solatcalc.time_to_iqomah_isyak = jsonobj.optInt("iqamah_int");
					mRenderer.solatcalc.solat_time_isyak = jsonobj.optInt("solat_int");
				}
				// Jumaat values are used by do_solat_time_calc on Fridays, when day_of_week is 6.
				_val = mRenderer.mOpenHelper.get_meta_data(loc,"Jumaat");
				if(_val.length()>0){
					jsonobj=new JSONObject(_val);
					jsonArray.put(jsonobj);
					mRenderer.solatcalc.prior_to_azan_jumaat = jsonobj.optInt("prior_azan_int");
					mRenderer.solatcalc.time_to_iqomah_jumaat = jsonobj.optInt("iqamah_int");
					mRenderer.solatcalc.solat_time_jumaat = jsonobj.optInt("solat_int");
				}				
			} catch (JSONException e) {}
		}		
		
	}		
	
	/**
	 * elapsedMillis is an absolute time in milliseconds handed to solatcalc's calendar, and
	 * deltaTime is the milliseconds since the previous call. The method must run every frame,
	 * because all of its timers advance only by deltaTime.
	 */
	public void update_next_solat_time(long elapsedMillis,long deltaTime){
		
		long calcTime = elapsedMillis;
	
		if(offset_enabled){
			calcTime += offset_second*1000; 
		}
		
		// Three independent accumulators: solat_lapse drives the clock text, minute_lapse drives
		// the prayer calculation, and hijri_date_lapse drives the date toggle.
		mRenderer.solat_lapse += deltaTime;
		mRenderer.minute_lapse += deltaTime;
		hijri_date_lapse +=deltaTime;
		
		// Startup happens in two stages. delayed_started becomes true on the first frame after
		// start_lapse passes 5000 ms. The first calculation runs once start_lapse passes 10000 ms,
		// so at 16 ms frames it happens at about 10.0 s.
		if(!active_solat_started || !delayed_started){
			start_lapse+=deltaTime;
			if(!delayed_started){
				if(start_lapse > 5000){
					delayed_started = true;
				}
			}else{
				if(start_lapse > 10000){
					do_solat_time_calc(deltaTime);
					active_solat_started = true;				
				}
			}
		}
	
		// Runs about once a second. The timer is reset to 0 rather than reduced by 1000, so the
		// overshoot (for example 16 ms out of 1016) is dropped.
		if(mRenderer.solat_lapse >= 1000){
			// need_restart is raised by do_solat_time_calc on a new day. Message 205 is posted
			// once, and only when service_restart is false.
			if(mRenderer.need_restart){
				mRenderer.need_restart = false;
				if(!mRenderer.service_restart){
					mRenderer.PostMessage(205);
				}
			}
			mRenderer.solat_lapse=0;
			// solatcalc receives elapsedMillis plus the offset, while the visible clock below uses
			// the device's current time plus the same offset.
			mRenderer.solatcalc.mCalendar.setTimeInMillis(calcTime);
			mRenderer.solatcalc.calc_GLT = GLT;							
			mRenderer.solatcalc.calc_GBT = GBT;						
			mRenderer.solatcalc.GMT = GMT;
			mRenderer.solatcalc.alert_prior = 10;
			mRenderer.solatcalc.format24hr = mRenderer.pref24hrFormat;
			mRenderer.solatcalc.ignored_timed = true;
			
			String am_pm_str,sys_time_str,time_str,sec_str;
			int hour_val,min_val,sec_val,mmonth,dday,yyear,wwday;
			Calendar c = Calendar.getInstance();
			
			// The offset is applied to the displayed clock, keeping it aligned with the shifted
			// calculation time.
			if(offset_enabled){
				c.add(Calendar.SECOND, offset_second);
			}

			hour_val = c.get(Calendar.HOUR_OF_DAY);
			min_val =  c.get(Calendar.MINUTE);
			sec_val =  c.get(Calendar.SECOND);
			sys_time_str=String.format("%d:%02d:%02d", hour_val, min_val,sec_val);
			sec_str=String.format("%02d", sec_val);
			// Digital mode overwrites the renderer's 24-hour flag, so the am_pm and second block
			// at the end also behaves as 12-hour.
			if(mRenderer.digital_mode){
				mRenderer.pref24hrFormat = false;
			}
			
			if(mRenderer.digital_mode){				
				// 12-hour text: 13:05 becomes "1:05" PM, and 12:30 stays "12:30" PM. Hours 0 to 11
				// are printed unchanged with AM, so 00:15 shows "0:15".
				if (hour_val > 12) {
					time_str=String.format("%d:%02d", hour_val-12, min_val);
				} else if (hour_val == 12) {
					time_str=String.format("%d:%02d", hour_val, min_val);
				} else {
					time_str=String.format("%d:%02d", hour_val, min_val);
				}
				hour_val =  c.get(Calendar.HOUR_OF_DAY);
				if (hour_val > 12) {
					am_pm_str=String.format("PM");
				} else if (hour_val == 12) {
					am_pm_str=String.format("PM");
				} else {
					am_pm_str=String.format("AM");
				}				
			}else if(!mRenderer.pref24hrFormat){ //am/pm
				if (hour_val > 12) {
					time_str=String.format("%d:%02d", hour_val-12, min_val);
				} else if (hour_val == 12) {
					time_str=String.format("%d:%02d", hour_val, min_val);
				} else {
					time_str=String.format("%d:%02d", hour_val, min_val);
				}
				hour_val =  c.get(Calendar.HOUR_OF_DAY);
				if (hour_val > 12) {
					am_pm_str=String.format("PM");
				} else if (hour_val == 12) {
					am_pm_str=String.format("PM");
				} else {
					am_pm_str=String.format("AM");
				}				
	
			}else{
				// 24-hour text includes seconds, for example "14:05:09". The AM label set here is
				// blanked later unless digital mode is on.
				time_str=sys_time_str;
				am_pm_str=String.format("AM");				
			}
			
			dday  =  c.get(Calendar.DAY_OF_MONTH);
			mmonth  =  c.get(Calendar.MONTH);
			yyear =  c.get(Calendar.YEAR);
			wwday = c.get(Calendar.DAY_OF_WEEK);
			String day_str="";
			
			// Malay day names are used for the bm, indo and jawi languages, and English names for
			// any other value.
			switch(wwday){
                case Calendar.MONDAY:
                	if(mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")){
                    	day_str="Isnin";                    		
                    }else{
                    	day_str="Monday";
                    }
                    break;					
                case Calendar.TUESDAY:
                	if(mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")){
                    	day_str="Selasa";                    		
                    }else{
                    	day_str="Tuesday";
                    }                	
                    break;					
                case Calendar.WEDNESDAY:
                	if(mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")){
                    	day_str="Rabu";                    		
                    }else{
                    	day_str="Wednesday";
                    } 
                    break;					
                case Calendar.THURSDAY:
                	if(mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")){
                    	day_str="Khamis";                    		
                    }else{
                    	day_str="Thursday";
                    } 
                    break;					
                // Friday, Saturday and Sunday share a case so that simulate_jummaat can make a
                // Saturday or Sunday show the Friday name. Monday to Thursday are unaffected by
                // it.
                case Calendar.FRIDAY:
                case Calendar.SATURDAY:
                case Calendar.SUNDAY:
                	if(wwday == Calendar.FRIDAY || mRenderer.solatcalc.simulate_jummaat){
                    	if(mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")){
                        	day_str="Jumaat";                    		
                        }else{
                        	day_str="Friday";
                        }                    	
                    }else if(wwday == Calendar.SATURDAY){
                    	if(mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")){
                        	day_str="Sabtu";                    		
                        }else{
                        	day_str="Saturday";
                        }                     	
                    }else{
                    	if(mRenderer.language.equals("bm") || mRenderer.language.equals("indo") || mRenderer.language.equals("jawi")){
                        	day_str="Ahad";                    		
                        }else{
                        	day_str="Sunday";
                        }                     	
                    }
                
                    break;					
               	default:
               		day_str="";
               		break;
                }			
			
			// The same three text slots, date, year and hijri_year, carry different content
			// depending on the hijri, enlarged-countdown and digital settings.
			if(mRenderer.display_hijri_date){
				if(mRenderer.enlarge_count_down && !mRenderer.digital_mode){
					hijri_date_toggle=false;
					// h_m must be 1 to 12 to index hijri_months. Any other value leaves the date
					// and year slots empty.
					if(mRenderer.solatcalc.h_m>0 && mRenderer.solatcalc.h_m<=12){
						mRenderer.tm.putText("date",String.format("%d %s",mRenderer.solatcalc.h_d,mRenderer.solatcalc.hijri_months[mRenderer.solatcalc.h_m-1]));
						mRenderer.tm.putText("year",String.format("%d",mRenderer.solatcalc.h_y));
						
						if(mRenderer.analogClock.display_zone){
							mRenderer.tm.putText("hijri_year",mRenderer.solatcalc.solatzone);
						}else{
							mRenderer.tm.putText("hijri_year","");
						}						
					}else{
						mRenderer.tm.putText("date","");
						mRenderer.tm.putText("year","");
						if(mRenderer.analogClock.display_zone){
							mRenderer.tm.putText("hijri_year",mRenderer.solatcalc.solatzone);
						}else{
							mRenderer.tm.putText("hijri_year","");
						}						
					}
				}else{
					// For Malay and jawi the first putText is immediately replaced by the Malay
					// month name. Indo keeps the default month names here.
					mRenderer.tm.putText("date",String.format("%d %s",dday,mRenderer.months[mmonth]));
					if(mRenderer.language.equals("bm") || mRenderer.language.equals("jawi")){
						mRenderer.tm.putText("date",String.format("%d %s",dday,mRenderer.months_malay[mmonth]));
					}                	
					mRenderer.tm.putText("year",String.format("%d",yyear));
					
					// In digital mode, date holds the weekday name and year holds the full
					// Gregorian date such as "5 March 2024".
					if(mRenderer.digital_mode){
						mRenderer.tm.putText("date",day_str);
						mRenderer.tm.putText("year",String.format("%d %s %d",dday,mRenderer.months[mmonth] ,yyear));
						if(mRenderer.language.equals("bm") || mRenderer.language.equals("jawi")){
							mRenderer.tm.putText("year",String.format("%d %s %d",dday,mRenderer.months_malay[mmonth] ,yyear));
						}
											
						// Unless the digital clock is forced, year and hijri_year swap between
						// Gregorian and hijri content. The lapse is checked only on one-second
						// ticks after it passes 10000 ms, so each phase lasts about 10 to 11 s.
						if(!mRenderer.analogClock.digital_clock_forced){
							if(hijri_date_toggle){
								if(mRenderer.solatcalc.h_m>0 && mRenderer.solatcalc.h_m<=12){
									mRenderer.tm.putText("year",String.format("%d %s",mRenderer.solatcalc.h_d,mRenderer.solatcalc.hijri_months[mRenderer.solatcalc.h_m-1]));
									mRenderer.tm.putText("hijri_year",String.format("%d",mRenderer.solatcalc.h_y));
								}					
							}else{
								if(mRenderer.analogClock.display_zone){
									mRenderer.tm.putText("hijri_year",mRenderer.solatcalc.solatzone);									
								}else{
									mRenderer.tm.putText("hijri_year","");
								}
							}
							if(hijri_date_lapse > 10000){
								hijri_date_lapse=0;
								hijri_date_toggle=!hijri_date_toggle;
							}
						}else{
							// When the digital clock is forced, the weekday and full date share
							// one line, and the year slot is cleared.
							mRenderer.tm.putText("date",day_str+" "+ String.format("%d %s %d",dday,mRenderer.months[mmonth] ,yyear));
							if(mRenderer.language.equals("bm") || mRenderer.language.equals("jawi")){
								mRenderer.tm.putText("date",day_str+" "+ String.format("%d %s %d",dday,mRenderer.months_malay[mmonth] ,yyear));
							}												
							mRenderer.tm.putText("year","");
						}

						
						TextObject obj = mRenderer.tm.getObject("date");
						if(obj!=null){
							obj.color=mRenderer.get_digital_clock_color();
						}
						obj = mRenderer.tm.getObject("year");
						if(obj!=null){
							obj.color=mRenderer.get_digital_clock_color();
						}

						obj = mRenderer.tm.getObject("hijri_year");
						if(obj!=null){
							obj.color=mRenderer.get_digital_clock_color();
						}
						
					}
					else{
						hijri_date_toggle=false;						
						if(mRenderer.analogClock.display_zone){
							mRenderer.tm.putText("hijri_year",mRenderer.solatcalc.solatzone);
						}else{
							mRenderer.tm.putText("hijri_year","");
						}
					}
				}
				
				// When the digital clock is forced, hijri_year receives day, month and year on one
				// line, for example "12 Ramadan, 1445". This replaces any value set above.
				if(mRenderer.analogClock.digital_clock_forced){
					if(mRenderer.solatcalc.h_m>0 && mRenderer.solatcalc.h_m<=12){
						String hijri_str=String.format("%d %s",mRenderer.solatcalc.h_d,mRenderer.solatcalc.hijri_months[mRenderer.solatcalc.h_m-1]);						
						hijri_str=hijri_str+", "+String.format("%d",mRenderer.solatcalc.h_y);
						mRenderer.tm.putText("hijri_year",hijri_str);
					}
				}				
			}else{  //hijri not displayed
				// Without the hijri display, hijri_year shows the prayer zone name or nothing,
				// depending on display_zone.
				if(mRenderer.analogClock.display_zone){
					mRenderer.tm.putText("hijri_year",mRenderer.solatcalc.solatzone);
				}else{
					mRenderer.tm.putText("hijri_year","");
				}	            	
				mRenderer.tm.putText("date",String.format("%d %s",dday,mRenderer.months[mmonth]));
				if(mRenderer.language.equals("bm") || mRenderer.language.equals("jawi")){
					mRenderer.tm.putText("date",String.format("%d %s",dday,mRenderer.months_malay[mmonth]));
				}	                	
				mRenderer.tm.putText("year",String.format("%d",yyear));
	            
				if(mRenderer.digital_mode){
					mRenderer.tm.putText("date",day_str);
					mRenderer.tm.putText("year",String.format("%d %s %d",dday,mRenderer.months[mmonth] ,yyear));
					if(mRenderer.language.equals("bm") || mRenderer.language.equals("jawi")){
						mRenderer.tm.putText("year",String.format("%d %s %d",dday,mRenderer.months_malay[mmonth] ,yyear));
					}					
					TextObject obj = mRenderer.tm.getObject("date");
					if(obj!=null){
						obj.color=mRenderer.get_digital_clock_color();
					}
					obj = mRenderer.tm.getObject("year");
					if(obj!=null){
						obj.color=mRenderer.get_digital_clock_color();
					}
				}
			}
			// The time slot is written on every tick in every mode.
			mRenderer.tm.putText("time",time_str);
			TextObject obj = mRenderer.tm.getObject("time");
			if(obj!=null){
				obj.color=mRenderer.get_digital_clock_color();
			}	            
	            
			// These colour assignments run after every branch above, so date, year and hijri_year
			// always end with calendar_color whatever the mode.
			obj = mRenderer.tm.getObject("year");
			if(obj!=null){
				obj.color=mRenderer.calendar_color;
			}
			obj = mRenderer.tm.getObject("hijri_year");
			if(obj!=null){
				obj.color=mRenderer.calendar_color;
			}
			obj = mRenderer.tm.getObject("date");
			if(obj!=null){
				obj.color=mRenderer.calendar_color;
			}
	            
			String info_msg;
			// The offset is formatted to one decimal place within a width of four, so 8.0 renders
			// as " 8.0".
			info_msg=String.format("%4.01f",mRenderer.gmtOffset);
			mRenderer.tm.putText("gmt",info_msg);
			
            // AM/PM and seconds are hidden only in non-digital 24-hour mode. Digital mode always
            // shows them, since it forced 12-hour above.
            if(!mRenderer.digital_mode && mRenderer.pref24hrFormat){
                mRenderer.tm.putText("am_pm","");
            	mRenderer.tm.putText("second","");			                              		
            }else{
                mRenderer.tm.putText("am_pm",am_pm_str);
                obj = mRenderer.tm.getObject("am_pm");
    			if(obj!=null){
    				obj.color=mRenderer.get_digital_clock_color();
    			}    			
    			
            	mRenderer.tm.putText("second",sec_str);
    			obj = mRenderer.tm.getObject("second");
    			if(obj!=null){
    				obj.color=mRenderer.get_digital_clock_color();
    			}		
            }
		}
		
		// Despite its name this timer also resets at 1000 ms, so the calculation repeats about
		// once a second. It runs only after startup and while solat_time_calc_enabled is true.
		if(mRenderer.minute_lapse >= 1000){
			if(active_solat_started && solat_time_calc_enabled){
				do_solat_time_calc(deltaTime);
			}
			mRenderer.minute_lapse=0;
		}				
	}

	/**
	 * Runs the solatcalc calculation, handles day rollover and hijri refresh, optionally advances
	 * a simulation, and chooses the interval lengths for the current window. It then either fills
	 * a count-up or count-down for azan, iqamah or solat, or shows the countdown to the next
	 * prayer. Durations are handled as seconds, as the hour, minute and second formatting below
	 * shows.
	 */
	void do_solat_time_calc(long deltaTime) {

		Log.d(tag,"do_solat_time_calc");
		Calendar c = Calendar.getInstance();			
		float prior_azan=0;		
		float time_to_iqomah=0;
		float solat_time=0;		
		double start_delta_time=0;
		int quran_index=0;
		int day_of_week=0; //1=SUNDAY-7=SATURDAY
		float cut_off=0;
		
		if(offset_enabled){
			c.add(Calendar.SECOND, offset_second);
		}
		
		day_of_week=c.get(Calendar.DAY_OF_WEEK);
		
		// cur_day holds the day of month. A change triggers the offset reload, message 405, an
		// optional restart, and saving the new day under the current/day metadata key. The restart
		// is flagged in normal mode whenever auto_restart is on, but in queue display mode only
		// when offline.
		if(c.get(Calendar.DATE)!=mRenderer.cur_day){
    		mRenderer.cur_day=c.get(Calendar.DATE);
    		Log.d(tag,"1");
    		mRenderer.solatcalc.reloadOffset();
    		Message mMsg = new Message();
            mMsg.what = 405;
            mRenderer.mMsgHandler.sendMessage(mMsg);

			if(!mRenderer.queue_display_mode){
				if(mRenderer.auto_restart){
					mRenderer.need_restart = true;
				}
			}else{
				if(!SignageApplication.getConnectionStatus()){
					if(mRenderer.auto_restart){
						mRenderer.need_restart = true;
					}
				}
			}
            
            mRenderer.mOpenHelper.save_meta_data("current", "day", String.valueOf(mRenderer.cur_day));            
		}
		
        // solatcalc always receives the effective offset, with 0 when offsets are disabled.
        if(offset_enabled){
            mRenderer.solatcalc.offset_second=offset_second;
        }else{
            mRenderer.solatcalc.offset_second=0;
        }		
		
		mRenderer.solatcalc.dhuha_enabled = mRenderer.dhuha_enabled;
		mRenderer.solatcalc.ImsakEnabled = mRenderer.ImsakEnabled;
		
		// A pending hijri reload also arms simulate_error, so a 405 message follows once the
		// counter below passes 5.
		if(mRenderer.reload_hijri){
			mRenderer.reload_hijri=false;
			mRenderer.solatcalc.reloadOffset();
			mRenderer.solatcalc.get_imp_dates();	
			mRenderer.simulate_error=true;
			Log.d(tag,"max_hijri loaded...");
		}
		mRenderer.solatcalc.do_hijri_calc=true;
		// After this call the method reads solatcalc's next_waktu, LapseStr, WaktuStr, lapse_time,
		// hijri_date and the displayed time strings.
		mRenderer.solatcalc.CalcSolatTime( mRenderer.prefEnglish, mRenderer.mContext, 0, 0, 0,"main_calc",true);			
		
		if(mRenderer.recalc_imp_date){
        	mRenderer.recalc_imp_date=false;
        	mRenderer.solatcalc.get_imp_dates();
		}

		// Each call while armed increments delay_count. On the sixth call and later, a non-empty
		// hijri_date disarms the flag and posts 405 once.
		if(mRenderer.simulate_error){
			delay_count++;
			if(delay_count>5){
				Log.d(tag,"max_hijri fired...");
				if(mRenderer.solatcalc.hijri_date.length()>0){
					mRenderer.simulate_error=false;
					mRenderer.PostMessage(405);				
				} 				
			}
		}
		// A new non-empty hijri date is stored on the renderer, triggers get_imp_dates, and
		// restarts the six-pass wait before 405 is posted.
		if(!mRenderer.hijri_date.equals(mRenderer.solatcalc.hijri_date)){ 
			if(mRenderer.solatcalc.hijri_date.length()>0){
				mRenderer.simulate_error=true;
				delay_count=0;
	        	mRenderer.hijri_date=mRenderer.solatcalc.hijri_date;
	        	mRenderer.solatcalc.get_imp_dates();			
			}
		}
	

        // In simulation the configured simulated intervals replace the real ones, with cut_off
        // equal to iqamah plus solat.
        if(mRenderer.solatcalc.simulate_enabled){
            prior_azan=mRenderer.solatcalc.sim_prior_to_azan;
            time_to_iqomah=mRenderer.solatcalc.sim_time_to_iqomah;
            solat_time=mRenderer.solatcalc.sim_solat_time;
            cut_off=time_to_iqomah+solat_time;
            mRenderer.azan_duration=mRenderer.solatcalc.sim_azan_duration;
            quran_index=0;
            
            // The first simulated pass seeds the countdown. start_time2solat is sim_prior_to_azan
            // plus 200 when quran autoplay is on and enabled for that day and prayer, otherwise
            // plus 10. For a prior of 300 with autoplay on, that gives 500. lapse_time starts at
            // 600.
            if(!mRenderer.solatcalc.simulate_started){
            	mRenderer.solatcalc.simulate_started=true;
            	if(mRenderer.enable_autoplay_quran()){
            		start_delta_time=(double)mRenderer.solatcalc.sim_prior_to_azan+200.0;
            	}else{
            		start_delta_time=(double)mRenderer.solatcalc.sim_prior_to_azan+10.0;
            	}
            	
                // Simulated types 4 to 7 map to autoplay columns 1 to 4. Any other type uses
                // column 0.
                switch(mRenderer.solatcalc.simulate_time_type){
                case 4:
                	quran_index=1;
                	break;
                case 5:
                	quran_index=2;
                	break;
                case 6:
                	quran_index=3;
                	break;
                case 7:
                	quran_index=4;
                	break;               
                }
            	// A disabled autoplay entry for the simulated day and prayer falls back to the
            	// shorter +10 lead.
            	if(!mRenderer.auto_play_quran_day[mRenderer.solatcalc.day_index][quran_index]){
            		start_delta_time=(double)mRenderer.solatcalc.sim_prior_to_azan+10.0;
            	}
            	
            	mRenderer.solatcalc.start_time2solat=start_delta_time;
            	mRenderer.solatcalc.start_lapse_time=600; 
            	mRenderer.solatcalc.lapse_time=mRenderer.solatcalc.start_lapse_time;
            	mRenderer.solatcalc.simulate_lapse_time=0;
            }       
        	
            mRenderer.solatcalc.do_simulate(1);
        }
        
        mRenderer.waktustr=mRenderer.solatcalc.WaktuStr;							            	
		
        // Each case pairs the iqamah and solat lengths of the prayer just passed with the
        // prior-to-azan lead of the coming one. For example, next_waktu 5 uses Zohor's iqamah and
        // solat and Asar's lead.
        if(!mRenderer.solatcalc.simulate_enabled){
			switch(mRenderer.solatcalc.next_waktu){
			case 1:
			case 2:
				// During the Imsak window only the Subuh lead is set, so cut_off stays 0.
				if(mRenderer.solatcalc.ImsakEnabled && mRenderer.solatcalc.LapseStr.equals("Imsak")){
					prior_azan=mRenderer.solatcalc.prior_to_azan_fajr; 				
				}else{
					time_to_iqomah=mRenderer.solatcalc.time_to_iqomah_isyak; 
					solat_time=mRenderer.solatcalc.solat_time_isyak;
					cut_off=time_to_iqomah+solat_time;
					prior_azan=mRenderer.solatcalc.prior_to_azan_fajr; 
				}
				break;
			case 3:        
			case 4:                   
				// In the Dhuha and Syuruk windows only the coming Zohor or Jumaat lead is set, and
				// cut_off stays 0.
				if(mRenderer.solatcalc.LapseStr.equals("Dhuha")){
					if(day_of_week==6){ //friday
						prior_azan=mRenderer.solatcalc.prior_to_azan_jumaat;
					}else{
						prior_azan=mRenderer.solatcalc.prior_to_azan_zohor;
					}
				}else if(mRenderer.solatcalc.LapseStr.equals("Syuruk")){
					if(day_of_week==6){ 
						prior_azan=mRenderer.solatcalc.prior_to_azan_jumaat;
					}else{
						prior_azan=mRenderer.solatcalc.prior_to_azan_zohor;
					}
				}else{
					time_to_iqomah=mRenderer.solatcalc.time_to_iqomah_fajr; 
					solat_time=mRenderer.solatcalc.solat_time_fajr;
					// day_of_week 6 is Friday in Calendar numbering. Friday adds 300 s to the
					// solat length here, so an iqamah of 600 and a solat of 600 give a cut_off of
					// 1500.
					if(day_of_week==6){
						solat_time+=300;
					}
					cut_off=time_to_iqomah+solat_time;
					prior_azan=mRenderer.solatcalc.prior_to_azan_zohor;
					if(day_of_week==6){ //friday
						prior_azan=mRenderer.solatcalc.prior_to_azan_jumaat;
					}
				}
				break;
			case 5:         
				time_to_iqomah=mRenderer.solatcalc.time_to_iqomah_zohor; 
				solat_time=mRenderer.solatcalc.solat_time_zohor; 
				cut_off=time_to_iqomah+solat_time;
				prior_azan=mRenderer.solatcalc.prior_to_azan_asar;	
				// On Friday the window after next_waktu 5 uses the Jumaat iqamah and solat
				// lengths, but keeps the Asar lead.
				if(day_of_week==6){ //friday
					time_to_iqomah=mRenderer.solatcalc.time_to_iqomah_jumaat; 
					solat_time=mRenderer.solatcalc.solat_time_jumaat; 
					cut_off=time_to_iqomah+solat_time;
				}
				break;
			case 6:         
				time_to_iqomah=mRenderer.solatcalc.time_to_iqomah_asar; 
				solat_time=mRenderer.solatcalc.solat_time_asar;  
				cut_off=time_to_iqomah+solat_time;
				prior_azan=mRenderer.solatcalc.prior_to_azan_maghrib;	
				break;
			case 7:      
				time_to_iqomah=mRenderer.solatcalc.time_to_iqomah_maghrib; 
				solat_time=mRenderer.solatcalc.solat_time_maghrib;
				cut_off=time_to_iqomah+solat_time;
				prior_azan=mRenderer.solatcalc.prior_to_azan_isyak;	
				break;
           	}					
        }
        
		//check time_to_solat
        if((mRenderer.solatcalc.lapse_time/60.0)<=(cut_off/60.0F)
        		&& (mRenderer.solat_time_pause||mRenderer.solatcalc.simulate_enabled)){
                // The window is entered when lapse_time is at most cut_off and either
                // solat_time_pause or simulation is on. Both sides are divided by 60, so the test
                // matches comparing raw seconds.
                if(mRenderer.solatcalc.simulate_enabled){
                	Log.d(tag, "simulate_time:"+mRenderer.solatcalc.simulate_lapse_time+" start_time2solat:"+mRenderer.solatcalc.start_time2solat+" solat_time_pause:"+mRenderer.solat_time_pause+" prior:"+prior_azan+" lapse_time:"+mRenderer.solatcalc.lapse_time+" next:"+mRenderer.solatcalc.next_waktu+" cut_off:"+cut_off+" iqamah:"+time_to_iqomah+" solat:"+solat_time);                
                }
        	
		        // Inside the window three phases follow each other. Below azan_duration the screen
		        // shows azan and counts lapse_time up. Below time_to_iqomah it counts down to
		        // iqamah. Otherwise it counts down to the end of solat.
		        mRenderer.forced_solat = true;
		        if((mRenderer.solatcalc.lapse_time/60.0)< ((float)mRenderer.azan_duration/60)){
		        	mRenderer.azan_mode=true;
		        	if(mRenderer.square_mode){
		            	mRenderer.square_mode=false;
		            }
		        	
		        	if(mRenderer.ActiveAzanStr.length()==0){
		        		mRenderer.ActiveAzanStr = mRenderer.solatcalc.LapseStr;
		        	}
		        	mRenderer.set_img(2);
		        	mRenderer.forced_type=1;
		        	double tLong = mRenderer.solatcalc.lapse_time;
		        	double SECONDS_IN_HOUR = 60.0 * 60.0;
		        	double SECONDS_IN_MINUTE = 60.0;
		        	// The seconds are split into hours, minutes and seconds. A lapse_time of 125
		        	// gives 0, 2 and 5, so "00:02:05".
		        	double hours = Math.floor(tLong / SECONDS_IN_HOUR);
		        	int hours1 =(int) hours;
		        	String hour = String.valueOf(hours1);
		        	if(hour.length()==1){
		        		hour="0"+String.valueOf(hours1);
		        	}  
		        	double minutes = Math.floor(tLong / SECONDS_IN_MINUTE)
		        							- (hours * SECONDS_IN_MINUTE);
		        	int minute =(int) minutes;
		        	String minute1 = String.valueOf(minute);
		        	int second=(int) (tLong - (hours * SECONDS_IN_HOUR + minutes
								* SECONDS_IN_MINUTE));	  
		        	String second1 = String.valueOf(second);
		        	if(second1.length()==1){
		        		second1="0"+String.valueOf(second);
		        	}
		        	if(minute1.length()==1){
		        		minute1="0"+String.valueOf(minute);
		        	}
		        	second1 = String.valueOf(second);
		        	if(second1.length()==1){
		        		second1="0"+String.valueOf(second);
		        	}            		             		        	
		                     		
		        	mRenderer.CountUpDownTime= hour+":"+minute1+":"+second1;
		        	// Leading zero groups are dropped: "00:02:05" becomes "02:05", and "00:00:45"
		        	// becomes "45".
		        	if(hour.equals("00")){
		        		mRenderer.CountUpDownTime=minute1+":"+second1;
		        	
		        		if(minute1.equals("00")){
		        			mRenderer.CountUpDownTime=second1;
		        		}
		        	}             		

		        }else if(mRenderer.solatcalc.lapse_time/60.0 <(time_to_iqomah/60.0F)){
		        	if(mRenderer.square_mode){
		            	mRenderer.square_mode=false;
		            }
		        	mRenderer.forced_type=1;
		        	if(mRenderer.ActiveAzanStr.length()==0){
		        		mRenderer.ActiveAzanStr = mRenderer.solatcalc.LapseStr;
		        	}
		        	mRenderer.set_img(3);
		        	mRenderer.azan_mode=false;
		        	// Remaining time to iqamah: an iqamah of 600 with a lapse_time of 250 leaves
		        	// 350, shown as "05:50".
		        	mRenderer.time_to_iqomah_count = time_to_iqomah-mRenderer.solatcalc.lapse_time;
		        	double tLong = mRenderer.time_to_iqomah_count;
		        	double SECONDS_IN_HOUR = 60.0 * 60.0;
		        	double SECONDS_IN_MINUTE = 60.0;
		        	double hours = Math.floor(tLong / SECONDS_IN_HOUR);
		        	int hours1 =(int) hours;
		        	String hour = String.valueOf(hours1);
		        	if(hour.length()==1){
		        		hour="0"+String.valueOf(hours1);
		        	}  
		        	double minutes = Math.floor(tLong / SECONDS_IN_MINUTE)
		        							- (hours * SECONDS_IN_MINUTE);
		        	int minute =(int) minutes;
		        	String minute1 = String.valueOf(minute);
		        	double tLong1 = (double) (mRenderer.time_to_iqomah_count);
		        	int second=(int)(tLong1 - (hours * SECONDS_IN_HOUR + minutes  * SECONDS_IN_MINUTE));	  
		        	String second1 = String.valueOf(second);
		        	if(second1.length()==1){
		        		second1="0"+String.valueOf(second);
		        	}
		        	if(minute1.length()==1){
		        		minute1="0"+String.valueOf(minute);
		        	}
		                		
		        	second=(int)(mRenderer.time_to_iqomah_count-(hours*SECONDS_IN_HOUR + minutes * SECONDS_IN_MINUTE));		
		        	second1 = String.valueOf(second);
		        	if(second1.length()==1){
		        		second1="0"+String.valueOf(second);
		        	}            		             		        	
		                     		
		        	mRenderer.CountUpDownTime= hour+":"+minute1+":"+second1;
		        	if(hour.equals("00")){
		        		mRenderer.CountUpDownTime=minute1+":"+second1;
		        	
		        		if(minute1.equals("00")){
		        			mRenderer.CountUpDownTime=second1;
		        		}
		        	}             		          		
		        }else{
		        	if(mRenderer.square_mode){
		            	mRenderer.square_mode=false;
		            }
		        	
		        	mRenderer.forced_type=3;
		        	if(mRenderer.ActiveAzanStr.length()==0){
		        		mRenderer.ActiveAzanStr = mRenderer.solatcalc.LapseStr;
		        	}											
		        	mRenderer.set_img(4);
		        	mRenderer.azan_mode=false;
	                // azan_done is set only during a simulation. The branch outside the window
	                // uses it to end the simulation.
	                if(mRenderer.solatcalc.simulate_started){
	        			mRenderer.solatcalc.azan_done=true;
	                }		                
		        	// Remaining time until the end of solat: 600 + 600 − 700 = 500, shown as
		        	// "08:20".
		        	double seconds = (double) (time_to_iqomah+solat_time) - mRenderer.solatcalc.lapse_time;
		       
		        	double tLong = seconds;
		        	double SECONDS_IN_HOUR = 60.0 * 60.0;
		        	double SECONDS_IN_MINUTE = 60.0;
		        	double hours = Math.floor(tLong / SECONDS_IN_HOUR);
		        	int hours1 =(int) hours;
		        	String hour = String.valueOf(hours1);
		        	if(hour.length()==1){
		        		hour="0"+String.valueOf(hours1);
		        	}  
		        	double minutes = Math.floor(tLong / SECONDS_IN_MINUTE)
		        							- (hours * SECONDS_IN_MINUTE);
		        	int minute =(int) minutes;
		        	String minute1 = String.valueOf(minute);
		        	double tLong1 = seconds ;
		        	int second=(int) ((tLong1 - (hours * SECONDS_IN_HOUR + minutes
								* SECONDS_IN_MINUTE)));
		                     		
		        	String second1 = String.valueOf(second);
		        	if(second1.length()==1){
		        		second1="0"+String.valueOf(second);
		        	}
		        	if(minute1.length()==1){
		        		minute1="0"+String.valueOf(minute);
		        	}
		        	second = (int) ((seconds-(hours * SECONDS_IN_HOUR + minutes  * SECONDS_IN_MINUTE)));		
		        	second1 = String.valueOf(second);
		        	if(second1.length()==1){
		        		second1="0"+String.valueOf(second);
		        	}            		             		        	
		                     		
		        	mRenderer.CountUpDownTime= hour+":"+minute1+":"+second1;
		        	if(hour.equals("00")){
		        		mRenderer.CountUpDownTime=minute1+":"+second1;
		        	
		        		if(minute1.equals("00")){
		        			mRenderer.CountUpDownTime=second1;
		        		}
		        	}          		          		     	
		        }
		        
	        	// Inside the window the label follows LapseStr, the prayer in progress, and the
	        	// time shown is PrevTime.
	        	if(mRenderer.active_solat_started()){		        		
	        		mRenderer.setup_solat_time(mRenderer.solatcalc.LapseStr);
					mRenderer.ActiveAzanStr = mRenderer.solatcalc.LapseStr;
	        	}
		           
	        	mRenderer.forced_mode =false;
	        	mRenderer.ActiveAzanTime = mRenderer.solatcalc.PrevTime;        		        		
        	}
        	else{
        		
        		// A simulation that reached the solat phase ends on the first pass outside the
        		// window. Quran autoplay is stopped and all simulation flags are cleared.
        		if(mRenderer.solatcalc.azan_done){
        			mRenderer.auto_play_quran_stopped(false);                				            		
        			mRenderer.solatcalc.simulate_enabled=false;
        			mRenderer.solatcalc.simulate_started=false;
        			mRenderer.solatcalc.azan_done=false;
        			mRenderer.solatcalc.simulate_jummaat=false;                				
        		}
        		mRenderer.forced_mode =false;			
        		mRenderer.forced_solat=false;
        		mRenderer.azan_mode=false;
        		// When Subuh is next and autoplay is on, next_waktu, labels and time2solat (+600
        		// s) are switched to an Imsak view before the quran and image setup. The labels
        		// are then rewritten after CountUpDownTime is taken.
        		boolean saved_imsak = false;
                if(mRenderer.solatcalc.next_waktu==1 && mRenderer.enable_autoplay_quran()){
                	if(!mRenderer.forced_solat){                    		
                		saved_imsak=true;
                		mRenderer.solatcalc.next_waktu=2;
                		mRenderer.solatcalc.LapseStr="Imsak";
                		mRenderer.solatcalc.WaktuStr="Subuh";
                		mRenderer.solatcalc.time2solat+=600;
                	}
                }
            	// Maps Calendar.DAY_OF_WEEK 1 (Sunday) to 7 (Saturday) onto indexes 0 to 6.
            	switch(day_of_week){
            	case 1:
            		day_index=0;
            		break;
            	case 2:
            		day_index=1;
            		break;
            	case 3:
            		day_index=2;
            		break;
            	case 4:
            		day_index=3;
            		break;
            	case 5:
            		day_index=4;
            		break;
            	case 6:
            		day_index=5;
            		break;
            	case 7:
            		day_index=6;
            		break;            		
            	}
            	// next_waktu values not listed here leave solat_index at its previous value.
            	switch(mRenderer.solatcalc.next_waktu){
            	case 1:
            	case 2:
            		solat_index=0;
            		break;
            	case 4:
            		solat_index=1;
            		break;
            	case 5:
            		solat_index=2;
            		break;
            	case 6:
            		solat_index=3;
            		break;
            	case 7:
            		solat_index=4;
            		break;
            	}
            	
            	// A simulation uses solatcalc's chosen day instead of today's.
            	if(mRenderer.solatcalc.simulate_enabled){
            		day_index=mRenderer.solatcalc.day_index;
            	}
            	
            	// quran_plugin_set receives the coming prayer's lead in seconds, which is 0 when
            	// no case above set it.
            	mRenderer.quran_plugin_set(prior_azan);
                if(mRenderer.forced_mode==false){
            		mRenderer.set_img(5);
                }		        		
        		// Outside a window the countdown text comes straight from solatcalc's ToTimeSec.
        		mRenderer.CountUpDownTime=mRenderer.solatcalc.ToTimeSec;                		
        		
        		if(saved_imsak){
            		mRenderer.solatcalc.WaktuStr="Imsak";
            		mRenderer.solatcalc.LapseStr="Isyak";
            	}
            	
        		// Outside a window the label and time follow the coming prayer, WaktuStr and
        		// NextTime.
        		if(mRenderer.active_solat_started()){		        		
	            mRenderer.setup_solat_time(mRenderer.solatcalc.WaktuStr);
					mRenderer.ActiveAzanStr = mRenderer.solatcalc.WaktuStr;
				}           
	        	mRenderer.ActiveAzanTime = mRenderer.solatcalc.NextTime;	        		
        	}	
			
		// The timetable values are refreshed on every pass, whichever branch ran above.
		mRenderer.tm.putText("imsak_value", mRenderer.solatcalc.JakimImsak);        		
		mRenderer.tm.putText("fajr_value", mRenderer.solatcalc.JakimSubuh);
		mRenderer.tm.putText("syuruk_value", mRenderer.solatcalc.JakimSyuruk);            								
		mRenderer.tm.putText("zohor_value", mRenderer.solatcalc.JakimZohor);
		mRenderer.tm.putText("asar_value", mRenderer.solatcalc.JakimAsar);
		mRenderer.tm.putText("maghrib_value", mRenderer.solatcalc.JakimMaghrib);
		mRenderer.tm.putText("isyak_value", mRenderer.solatcalc.JakimIsyak);
		mRenderer.tm.putText("dhuha_value", mRenderer.solatcalc.DhuhaTime);
		mRenderer.tm.putText("hijri_cal", mRenderer.solatcalc.hijri_date);        		
        		
        // Each active flag asks the renderer to reset its global time, passing the flag's name as
        // the reason.
        if(mRenderer.forced_mode){
        	mRenderer.reset_global_time("forced_mode");
        }
        if(mRenderer.azan_mode){
        	mRenderer.reset_global_time("azan_mode");
        }
        if(mRenderer.forced_solat){
        	mRenderer.reset_global_time("forced_solat");
        }
	}	

}
