package com.obrito.signagelib;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService {


	private String venueid;
	public String device_storyid;

	public boolean disable_video_content;

	private boolean always_full_screen;
	private boolean full_screen_toggle;
	private boolean banner_image_alternate;
	private boolean queue_display_mode;
	private boolean disable_content;
	private boolean disable_banner;
	private int alernate_image_max;
	private int alternate_image;

	static PlugginManager plugginManager;
	
	
	public class QueryEventDB  implements Runnable {
		
		void query_image() {
			SQLiteDatabase db=mOpenHelper.getReadableDB();
			
			// Times are compared in minutes: every seconds value is divided by 60. With the plugin
			// offset, the device clock is shifted by offset_second before that division.
			// start_active_day pulls the start earlier by whole days; for example, 2 days is
			// 2*24*60 = 2880 minutes before start_date. Permanent rows ignore the window.
			String now = "strftime('%s','now')";
			if (plugginManager.offset_enabled) {
				now = "(" + plugginManager.offset_second + " + strftime('%s','now'))" ;
			}
			
			// venueid is passed as a bound argument
			String sSql = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,"+now+"/60 as sekarang from events where venueid=? and ((file_type='image') or (file_type='local_image')) and (event_status='ACTIVE' or event_status='active') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by category,start_date";
			if (plugginManager.offset_enabled) {
				sSql = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,"+now+"/60 as sekarang from events where venueid=? and ((file_type='image') or (file_type='local_image')) and (event_status='ACTIVE' or event_status='active') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by category,start_date";
			}
	
			Log.d("onceServiceCore", "query_image: "+ sSql);
			Cursor result=db.rawQuery(sSql,new String[]{String.valueOf(venueid)});
			if (result!=null)
	        {
		        // An empty result sends no SERVICE_UPDATE at all, so the screen keeps whatever it
		        // showed last. query_specialist still runs at the end either way.
		        if (result.moveToFirst()) {
		        	File pathx = BravivexApplication.get_external_path();
		        	String category="";
		        	String eventid="";
		        	String fileloc="";
		        	int id =0;
		        	int idx;
		        	
		        	JSONArray jarray,square_array,all_banner;
		        	JSONObject json, design_json;
		        	jarray = new JSONArray();
		        	square_array = new JSONArray();
		        	all_banner = new JSONArray();
		        	
		        	String details, event_name, file_type,start_date,end_date, event_status;
		        	int end_active_day, start_active_day;
		        	do {
		        		id = 0;
		        		idx = result.getColumnIndex("id");
		        		if (idx >= 0) id = result.getInt(idx);

		        		event_status = "";
		        		idx = result.getColumnIndex("event_status");
		        		if (idx >= 0) event_status = result.getString(idx);
		        		
		        		eventid = "";
		        		idx = result.getColumnIndex("eventid");
		        		if (idx >= 0) eventid = result.getString(idx);
		        		
		        		event_name = "";
		        		idx = result.getColumnIndex("event_name");
		        		if (idx >= 0) event_name = result.getString(idx);
		        		
		        		file_type = "";
		        		idx = result.getColumnIndex("file_type");
		        		if (idx >= 0) file_type = result.getString(idx);
		        		
		        		start_date = "";
		        		idx = result.getColumnIndex("start_date");
		        		if (idx >= 0) start_date = result.getString(idx);
		        		
		        		end_date = "";
		        		idx = result.getColumnIndex("end_date");
		        		if (idx >= 0) end_date = result.getString(idx);
		        		
		        		end_active_day = 0;
		        		idx = result.getColumnIndex("end_active_day");
		        		if (idx >= 0) end_active_day = result.getInt(idx);
		        		
		        		start_active_day = 0;
		        		idx = result.getColumnIndex("start_active_day");
		        		if (idx >= 0) start_active_day = result.getInt(idx);
		        		
		        		fileloc = "";
		        		idx = result.getColumnIndex("fileloc");
		        		if (idx >= 0) fileloc = result.getString(idx);
		        		
		        		category = "";
		        		idx = result.getColumnIndex("category");
		        		if (idx >= 0) category = result.getString(idx);
		        		
		        		details ="";
		        		// The column index of details is kept in idx and read later by both
		        		// branches below. No other getColumnIndex call may run in between.
		        		idx = result.getColumnIndex("details");

	        			String storyid = "";
	        			String exclude_storyid = "0";
	        			String filesize = "0";
	        			int show_sec = 8;
	        			String filetime = "0";
	        			boolean skip = false;
	        			boolean signage_display = true;
	        			String file ="";
	        			boolean overlay_enabled = false;
	        			
	        			json = null;
	        			design_json = null;

		        		if (file_type.equals("local_image")) {
		        			// get size then sync
		        			long size = 0;
							// A missing details column leaves size at 0 and filetime at "0" for
							// the sync request.
							if (idx >= 0) {
								details = result.getString(idx);
								// details carry the file size, file time and duration
								JSONObject djson = null;
								try {
									djson = new JSONObject(details);
									size = djson.optLong("size");
									if (djson.has("filetime"))
										filetime = djson.optString("filetime");
									// optInt returns 0 when "duration" is absent, so a local image
									// without it gets 0 rather than the default of 8 seconds.
									show_sec = djson.optInt("duration");
								} catch(JSONException ee) {
								}
							}
							
		            		// A local image is only downloaded while the event is active and
		            		// content is enabled. Otherwise the existing file is just logged.
		            		if((event_status.equals("active")||event_status.equals("ACTIVE")) && !disable_content && !disable_video_content) {
	            				if (!new File(pathx, "uploads"+fileloc).exists()) {
	            					// filetime must be numeric text, because Long.parseLong throws
	            					// on anything else and nothing here catches it. It is
	            					// multiplied by 1000 to give milliseconds.
	            					plugginManager.fileAsync.do_svr_action("sync_image", eventid, SignageApplication.serverIpAddress, fileloc, venueid+"_local_image", "", true, 500, size, Long.parseLong(filetime)*1000);
	            				}
		            		} else {
		            			Log.d("onceServiceCore", "query_image: sync_data: video_sync: delete: inactive file exist2:"+new File(pathx, "uploads"+fileloc).getAbsolutePath());
		            		}
		        		}
		        		else {
							if (idx >= 0) {
								details = result.getString(idx);
								if (details!=null) {
									Log.d("onceServiceCore", "query_image:  details:" + details);
								}
								if(details!=null && details.length()>0) {
				        			try {
				        				json = new JSONObject(details);
				        				if (json.has("file"))
				        					file = json.optString("file");
				        				
									    // event_location holds the serialized display settings of the content
									    if (json.has("event_location"))
									    {
									    	MixedArray det = Pherialize.unserialize(json.optString("event_location")).toArray();
									    	if (det!=null) {
									    		if (det.containsKey("event_duration")) {
									    			show_sec = det.getInt("event_duration");
									    			Log.d("onceServiceCore", "query_image"+": event_duration:"+det.getString("event_duration"));
									    		}
									    		Log.d("onceServiceCore", "query_image: storyid(device):"+device_storyid+"  det:"+det.toString());
									    		if (det.containsKey("storyid")) {
									    			storyid = det.getString("storyid");
									    			if (storyid.length() == 0)
									    				storyid = "main";
									    			
									    			// Content tagged with a different story is skipped.
									    			// Content for this device's story is skipped only
									    			// when exclude_<storyid> is "1". An empty storyid is
									    			// treated as "main" before the comparison.
									    			if (device_storyid.equals(storyid)) {
									    				skip = false;
									    				if (det.containsKey("exclude_"+storyid)) {
									    					exclude_storyid = det.getString("exclude_"+storyid);
									    					if (exclude_storyid.equals("1")) {
									    						skip = true;
									    					}
									    				}
									    			} else {
									    				skip = true;
									    			}
									    			
										    		if (!skip) {
														Log.d("onceServiceCore", "query_image:"+"query_image"+"(1): storyid(content):"+storyid + " det: skip:"+skip);
										    			// An exclusive entry is shown only on the device
										    			// whose story matches exclusive_storyid, even if the
										    			// story check above let it through.
										    			if (det.containsKey("exclusive") && det.getString("exclusive").equals("1") && det.containsKey("exclusive_storyid")) {
										    				if (!device_storyid.equals(det.getString("exclusive_storyid"))) {
										    					skip = true;
										    				}
										    			}
													}
									    		}
									    		
												Log.d("onceServiceCore", "query_image:"+"query_image"+": storyid(content):"+storyid + " det: skip:"+skip);
									    		if (det.containsKey("filesize")) {
									    			filesize = det.getString("filesize");
									    			filetime = det.getString("filetime");
									    		}
									    		if (det.containsKey("file")) {
									    			file = det.getString("file");
									    		}
									    		
									    		if (det.containsKey("signage_display")) {
									    			int xc = det.getInt("signage_display");
									    			if (xc == 1) {
									    				signage_display = true;
									    			} else {
									    				signage_display = false;
									   				}
									    		}
									    		
									    		Log.d("onceServiceCore", "query_image"+": signage_display:"+signage_display);
									    		// Any row with parsed event_location is marked
									    		// overlay-enabled. The push entry then carries the
									    		// full details JSON, so json is never null at that
									    		// point.
									    		overlay_enabled = true;
									    		if (det.containsKey("overlay")) {
									    			String overlay = det.getString("overlay");
									    			if (overlay.equals("1")) {
									    				if (det.containsKey("speakers")) {
									    					MixedArray speakers = det.getArray("speakers");
									    					if (speakers.size() > 0 && speakers.getArray(0).containsKey("fileloc")) {
									    						String overlayfile = speakers.getArray(0).getString("fileloc");
									    						new File(pathx, "uploads"+overlayfile).exists();
									    					}
									    					
									    				}
									    			}
									    		}
									    	}
									    }
									    
				                        // A design is only fetched and attached for entries that
				                        // are not skipped. An empty PHP-style array arrives as
				                        // "[]" and is treated as having no design.
				                        if(json.has("design")&&skip==false&&!json.optString("design").equals("[]")) {
				                        	design_json = json.getJSONObject("design");
				            				
											String design_fileloc = design_json.optString("fileloc");
				                        	String fn = design_json.optString("file");
				                        	String design_filesize = "0";
				                        	String design_filetime = "0";
				            				if (design_json.has("filesize")) {
				                        		design_filesize = design_json.optString("filesize");
				                        		design_filetime = design_json.optString("filetime");
				            				}
				            				plugginManager.fileAsync.do_svr_action("onceServiceCore: query_image: design: storyid:"+storyid, "video_"+eventid, fn, design_fileloc, venueid+"_venue", "", false, 0, Long.parseLong(design_filesize), Long.parseLong(design_filetime)*1000);
				            				Log.d("onceServiceCore", "query_image: design: storyid:"+storyid + ": fsize:"+design_filesize+" :"+design_json.toString());
				            				
				                        }
				        	            
				        	        }
				        	        catch (JSONException ex)
				        	        {
				        	        	Log.d("onceServiceCore", "query_image: json:" + ex.getMessage() + " details:"+details);
				        	        }
								}
		        			}
		        		}

		        		// Whether the file is on disk decides everything that follows. Present
		        		// files become display entries. Absent ones are requested from the server
		        		// unless skipped, and they can only appear on a later pass.
		        		boolean found_file = new File(pathx, "uploads"+fileloc).exists();
		        		if (found_file) {
		        			JSONObject push_banner = null;
		        			
		        			try {
		        				push_banner = new JSONObject();

		        				push_banner.put("overlay_enabled", false);
		        				if (overlay_enabled) {
			        				push_banner.put("overlay_enabled", true);
		        					push_banner.put("details", json.toString());
		        				}
		        					
		        				push_banner.put("file", "uploads"+fileloc);
		        				push_banner.put("duration", show_sec);
								boolean add_design = false;
			        			if (design_json!=null) {
			        				push_banner.put("design", design_json);
									add_design = true;
			        			}
			        			if (!add_design)
			        				Log.d("onceServiceCore", "query_image"+": getNextBanner: design:"+add_design + " file:"+new File(pathx, "uploads"+fileloc).getAbsolutePath()  +" signage_display:"+signage_display + " main-storyid:"+device_storyid + " storyid:"+storyid +" exclude_storyid:"+exclude_storyid+" skip:"+skip + " eventid:" + eventid);
								else
	        						Log.d("onceServiceCore", "query_image"+": getNextBanner: design:"+add_design + " file:"+new File(pathx, "uploads"+fileloc).getAbsolutePath() + " signage_display:"+signage_display + " main-storyid:"+device_storyid + " storyid:"+storyid +" exclude_storyid:"+exclude_storyid+" skip:"+skip + " eventid:" + eventid + " :"+design_json.toString());
	        					
	        					
			        			// signage_display set to 0 or skip keeps an existing file off
			        			// screen without deleting it.
			        			if (signage_display && !skip) {
			        				
			        				// inJustDecodeBounds makes BitmapFactory read only the image
			        				// size, without allocating pixels. If the file cannot be
			        				// decoded, outWidth and outHeight stay -1, so the ratio comes
			        				// out as -1/-1 = 1.0 and the entry is placed as a square.
			        				BitmapFactory.Options o=new BitmapFactory.Options();
				        	        o.inJustDecodeBounds=true;
				        	        BitmapFactory.decodeFile(new File(pathx, "uploads"+fileloc).getAbsolutePath(), o);
				        	        
				        	        float aspect_rasio = (float)o.outWidth/(float)o.outHeight;
				        	        
				        	        float temp1 = (float)1.777778;
				        	        float temp2 = (float)1.3;
				        	        float temp3 = (float)1.0;
				        	        float distance1 = Math.abs(temp1 - aspect_rasio);
				        	        float distance2 = Math.abs(temp2 - aspect_rasio);
				        	        float distance3 = Math.abs(temp3 - aspect_rasio);
				        	        
									Log.d("onceServiceCore", "query_image"+": getNextBanner: file:"+new File(pathx, "uploads"+fileloc).getAbsolutePath() + " signage_display:"+signage_display + " aspect_ratio:"+aspect_rasio+" distance1:"+distance1+" distance2:"+distance2+" distance3:"+distance3);
				        	        // wide images, queue mode and designs go full screen, the rest to the square list
				        	        if(aspect_rasio>=1.25||queue_display_mode||add_design) {
				        	        	
				        	        	push_banner.put("aspect_ratio", aspect_rasio);
				        	        	jarray.put(push_banner);
				        	        	all_banner.put(push_banner);
				        	        }
				        	        else if( distance2 < distance3 ){
				        	        	push_banner.put("rect", false);
				        	        	push_banner.put("aspect_ratio", aspect_rasio);
				        	            square_array.put(push_banner);
				        	            all_banner.put(push_banner);
				        	        }
				        	        else
				        	        {
				        	            push_banner.put("rect", true);
				        	            push_banner.put("aspect_ratio", aspect_rasio);
				        	            square_array.put(push_banner);
				        	            all_banner.put(push_banner);
				        	        }
				        	        
									Log.d("onceServiceCore", "query_image: aspect_ratio:"+aspect_rasio+" distance1:"+distance1+" distance2:"+distance2+" distance3:"+distance3+" id:" + id + " eventid:" + eventid + " category:" + category + " event_name:" + event_name + " start_date:" + start_date + " end_date:" + end_date + " start_active_day:" + start_active_day + " end_active_day:" + end_active_day + " found_fileloc:" + fileloc + " overlayfile:");
			        			}
		        			}catch(OutOfMemoryError err) {
		        				
				        	} catch (JSONException e) {
				        		
				        	}
				        
		        		}
		        		else {
		        			Log.d("onceServiceCore", "query_image"+": storyid:"+storyid + " exclude_storyid:"+exclude_storyid+" skip:"+skip + " file not found:" + new File(pathx, "uploads"+fileloc).getAbsolutePath()+" link:"+file+" eventid:"+eventid + " fileloc:"+fileloc);
		        			// filesize and filetime fall back to "0" when event_location carries
		        			// no filesize, which sends a zero size and time to the download.
		        			if (!skip)
		        				plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"query_image"+": query_image", eventid, file, fileloc, venueid+"_venue", "", false, 0, Long.parseLong(filesize), Long.parseLong(filetime)*1000, "uploads");
		        		}
		        		
			        }
					while (result.moveToNext());
	                
		        	// With banners disabled, only update_type 8 is sent. Square and full-screen
		        	// lists are not broadcast at all.
		        	if (disable_banner) {
						Intent intent = new Intent("SERVICE_UPDATE");
						intent.putExtra("update_type", 8);
						LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
		        	} else {
						//default: type 2
						if (jarray.length()>0 && !disable_content && alternate_image == 0) {
							Intent intent = new Intent("SERVICE_UPDATE");
							intent.putExtra("update_type", 2);
							// full_screen_toggle flips on each type 2 send, alternating between
							// the full-screen list and the list of all banners. jarray is
							// non-empty in this branch, so its first inner case never applies.
							if (full_screen_toggle && !always_full_screen) {
								if (jarray.length()==0) {
									intent.putExtra("jarray", all_banner.toString());
								} else {
									intent.putExtra("jarray", jarray.toString());
								}
								full_screen_toggle = false;
							} else {
								//ALL
								if (all_banner.length()>0) {
									intent.putExtra("jarray", all_banner.toString());
						        } else{
									intent.putExtra("jarray", jarray.toString());
								}
								full_screen_toggle = true;
							}
							Log.d("onceServiceCore", "query_image: getNextBanner: always_full_screen:"+always_full_screen+" count:"+jarray.length()+" all-count:"+all_banner.length()+ " update_type:2 alternate_image:"+alternate_image);
							LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);

							// Type 7 always receives every displayable banner, full-screen and
							// square alike.
							if (all_banner.length()>0) {
								intent = new Intent("SERVICE_UPDATE");
								intent.putExtra("update_type", 7);
					            intent.putExtra("jarray", all_banner.toString());
								LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
								Log.d("onceServiceCore", "query_image: getNextBanner: all_banner:"+all_banner.length()+" update_type:7 alternate_image:"+alternate_image);
							}
							
							if (banner_image_alternate) alternate_image+=1;
						} else if (all_banner.length()>0&&!disable_content&&(alternate_image == 0 || alernate_image_max == 0)) {
							//update 2 with only all_banner
							Intent intent = new Intent("SERVICE_UPDATE");
							intent.putExtra("update_type", 2);
				            intent.putExtra("jarray", all_banner.toString());
							LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
							Log.d("onceServiceCore", "query_image: getNextBanner: all_banner:"+all_banner.length()+" update_type:2 alternate_image:"+alternate_image);
			                
							if (banner_image_alternate) alternate_image+=1;
							// An alernate_image_max of 0 turns alternation off by resetting the
							// counter straight away.
							if (alernate_image_max == 0) 
								alternate_image = 0;
						} else {
							// update 8 /  no banner
							if (all_banner.length()==0) {
								Intent intent = new Intent("SERVICE_UPDATE");
								intent.putExtra("update_type", 8);
								LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
								Log.d("onceServiceCore", "query_image: getNextBanner: all_banner:0 update_type:8 alternate_image:"+alternate_image);
							}
							// Once started, the counter keeps rising on each pass until it exceeds
							// the max, then returns to 0. With max 2 it goes 1, 2, 3, then back to
							// 0, so two passes are held back between full sends.
							if (alternate_image>0) {
								if (banner_image_alternate)
									alternate_image+=1;
								if (alternate_image>alernate_image_max) {
									alternate_image=0;
								}
					        } else if (!banner_image_alternate) {
					        	alternate_image = 0;
					        }
						}
				        
				        
				        //SQUARE SERVICE_UPDATE
						if (square_array.length()>0&&!disable_content) {
							
							Intent intent = new Intent("SERVICE_UPDATE");
							intent.putExtra("update_type", 5);
				            intent.putExtra("jarray", square_array.toString());
							LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
							Log.d("onceServiceCore", "query_image:  getNextBanner: square_array:"+square_array.length()+" update_type:5 alternate_image:"+alternate_image);
							
						} else if (!disable_content) {
							//SQUARE UNTUK SERVICE_UPDATE (ALL)
							Intent intent = new Intent("SERVICE_UPDATE");
							intent.putExtra("update_type", 5);
				            intent.putExtra("jarray", all_banner.toString());
							LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
						}

					}
	                Log.d("onceServiceCore", "query_image:  getNextBanner: SERVICE_UPDATE: alternate_image:"+alternate_image+"/"+alernate_image_max);
		        }
	        	// The cursor is closed only after all broadcasts have been built from it.
	        	result.close();
	        }
			// This runs even when the query returned nothing.
			query_specialist();
			
		}
		
	}

}
