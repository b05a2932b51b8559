/*
 * Drives the content request cycle of the signage renderer: queryContent throttles numbered
 * request messages and sends them to a bound service, and queryContentDone applies the service's
 * replies. Those replies carry JSON arrays in Intent extras, which are parsed into the renderer's
 * playlist, banner, video, specialist and ward-bed state. checkContentStatus is a periodic
 * watchdog that stops a frozen video and clears stuck request flags. DonePlaycontent tears down
 * finished content, rearranges the screen and asks for fresh content. All renderer state is
 * reached through mRenderer cast to GLSignageEx, and playlist, banner and video updates are made
 * while holding mRenderer._mutex, with _playlist_mutex taken inside it for playlist changes.
 */
package com.obrito.signagecore;

import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.obrito.signagelib.ContentCore;
import com.obrito.signagelib.GLSignage;
import com.obrito.signagelib.GenerateTexture;
import com.bravivex.lib.TextureObject;

import org.json.JSONArray;
import org.json.JSONException;

public class ContentPlugin  extends ContentCore{
	public static String tag = "contentPlugin" ;
	
	/**
	 * Wall-clock time in milliseconds of the last request of each kind made while a service was
	 * bound; starting at zero makes the first request of each kind pass its throttle.
	 */
	private long last_image_query = 0 ;
	private long last_video_query = 0 ;
	private long last_plugin_query = 0 ;
	private long  last_doctor_query = 0 ;
	private long  last_committee_query = 0 ;
	private long last_bed_info_query = 0 ;
	private long last_reset_venue_profile_query = 0 ;
	/**
	 * Minimum gap in milliseconds between non-forced requests of each kind: one minute for each
	 * kind except bed info, which waits five minutes.
	 */
	private static final int MIN_IMAGE_QUERY_TIME = 60000 ;
	private static final int MIN_VIDEO_QUERY_TIME = 60000 ;	
	private static final int MIN_PLUGIN_QUERY_TIME = 60000;
	private static final int MIN_DOCTOR_QUERY_TIME = 60000;
	private static final int MIN_COMMITTEE_QUERY_TIME = 60000;
	private static final int MIN_BED_INFO_QUERY_TIME = 300000;
	private static final int MIN_RESET_VENUE_QUERY_TIME = 60000;
	
	public ContentPlugin(GLSignage param) {
		super(param);		
	}


	/**
	 * Applies a reply from the service, chosen by message_id, reading its data from the Intent's
	 * string extras as JSON arrays. Malformed JSON is caught, so the reply is dropped or only
	 * partly applied. count keeps the parsed array length and query_done the time since the
	 * matching request; both are used only for the final log line.
	 */
	@Override
	public void queryContentDone(String tag_name, int message_id, int update_type, Intent intent){
		long current_time = System.currentTimeMillis() ;
		long query_done = 0 ;
		String mstr = "MSG_QUERY_IMAGE" ;
		int count = 0 ;
		switch (message_id) {
		case 126: {
				mstr = "MSG_QUERY_IMAGE";
				query_done = current_time - last_image_query ;				
				String jarray_s = intent.getStringExtra("jarray");
				boolean valid = true ;
				
				// A missing extra, or an array that is unparsable or empty, leaves the renderer
				// untouched.
				if (jarray_s != null) {
					JSONArray jarray = null ;
				    try {
				    	jarray = new JSONArray(jarray_s);
				    	count = jarray.length() ;
				    } catch (JSONException e){
					    valid = false ;
				    }
				    
				    if (valid && jarray.length() > 0) {
				    	mRenderer._mutex.lock();
					    
						// update_type picks the target: 2 updates play_list, 5
						// square_banner_array, 6 rect_array and 7 play_list_all; any other value
						// changes nothing.
						if (update_type == 2) {
							int temp_count ;
							int i ;
							// stays true when no playlist entry of the same size is found
							boolean add = true ;
							int remove_index = 0 ;
							((GLSignageEx) mRenderer)._playlist_mutex.lock();
							// Entries are matched by array length alone, scanning from the end, so
							// the newest entry with the same number of items is replaced.
							// Inserting at i shifts the old entry to i + 1, which is then removed.
							// For example, sizes [3,5,2] and a new 5-item array: i=2 misses and
							// i=1 matches. The insert gives [3,new,5,2], and removing index 2
							// leaves [3,new,2].
							for (i = ((GLSignageEx) mRenderer).play_list.size()-1;i >= 0;i--) {
								JSONArray temp_list = ((GLSignageEx) mRenderer).play_list.get(i) ;
								temp_count = temp_list.length() ;
								Log.d(tag,"update_type:" + update_type + " size:" + temp_count + " at:" + i + " count:" +count);
								if (temp_count == count) {									
									((GLSignageEx) mRenderer).play_list.add(i,jarray) ;									
									Log.d(tag,"update_type:" + update_type + " replace at:" + i);
									add = false ;
									remove_index = i + 1 ;
									break ;
								}
							}						
							if (!add) {
								if (remove_index > 0)
									((GLSignageEx) mRenderer).play_list.remove(remove_index);
							}
							// No entry of the same size exists, so the array is appended as a new
							// playlist.
							if (add)
								((GLSignageEx) mRenderer).play_list.add(jarray) ;		

							((GLSignageEx) mRenderer).bannerPlugin.jbanner_array = jarray ;										
							((GLSignageEx) mRenderer)._playlist_mutex.unlock();
							
							/*
							 * Mechanism to resume banner display incase it pause due to lack of banner
							 */
							if (mRenderer.content_type < 0) mRenderer.content_type = 0;
							Log.d(tag,"update_type:" + update_type + " play_list_size:" + ((GLSignageEx) mRenderer).play_list.size());
							
						} else if (update_type == 5) {
							((GLSignageEx) mRenderer).bannerPlugin.square_banner_array = jarray ;
						} else if (update_type == 6) {
							((GLSignageEx) mRenderer).bannerPlugin.rect_array = jarray ;
						} else if (update_type == 7) {
							int temp_count ;
							int i ;
							// stays true when no playlist entry of the same size is found
							boolean add = true ;
							int remove_index = 0 ;
							((GLSignageEx) mRenderer)._playlist_mutex.lock();
							// Same replace-by-length scheme as for play_list, applied to
							// play_list_all.
							for (i = ((GLSignageEx) mRenderer).play_list_all.size()-1;i >= 0;i--) {
								JSONArray temp_list = ((GLSignageEx) mRenderer).play_list_all.get(i) ;
								temp_count = temp_list.length() ;	
								Log.d(tag,"update_type:" + update_type + " size:" + temp_count + " at:" + i + " count:" +count + " total:" + ((GLSignageEx) mRenderer).play_list_all.size()) ;
								if (temp_count == count) {									
									((GLSignageEx) mRenderer).play_list_all.add(i,jarray) ;									
									Log.d(tag,"update_type:" + update_type + " replace at:" + i);
									add = false ;
									remove_index = i + 1 ;
									break ;
								}
							}						
							if (!add) {
								if (remove_index > 0)
									((GLSignageEx) mRenderer).play_list_all.remove(remove_index);
							}
							// Appending here, or the replacement above, leaves play_list_all
							// non-empty, so the get(0) that feeds all_banner below cannot fail.
							if (add)
								((GLSignageEx) mRenderer).play_list_all.add(jarray) ;
							
							((GLSignageEx) mRenderer).bannerPlugin.all_banner = ((GLSignageEx) mRenderer).play_list_all.get(0);
							
							/*
							 * Mechanism to resume banner display incase it pause due to lack of banner
							 */
							((GLSignageEx) mRenderer)._playlist_mutex.unlock();
							if (mRenderer.content_type < 0) mRenderer.content_type = 0;
						}
						
						mRenderer._mutex.unlock();				    	
				    	
				    }
				}
			}
			break ;
		case 145: {
			mstr = "MSG_ASSIGN_VIDEO_CONTENT";			
			
			String jarray_s = intent.getStringExtra("jarray");
			boolean valid = (jarray_s != null) ;
			
			if (valid) {
				JSONArray jarray = null ;
				try {
					jarray = new JSONArray(jarray_s);
					count = jarray.length() ;
					if (jarray.length() <= 0) valid = false ;
				} catch (JSONException e){
					valid = false ;
				}				
				
				if (valid) {
					mRenderer._mutex.lock();
                    
                    // In normal mode the array becomes the foreground video list and
                    // banner_duration is zeroed. content_type switches to video (1) when nothing
                    // was showing or a banner has just finished, and last_banner_played is cleared
                    // so the switch happens once. With video_as_live the array only feeds the
                    // background video list.
                    if (!mRenderer.video_as_live) {
                        ((GLSignageEx) mRenderer).bannerPlugin.banner_duration = 0 ;
                    	((GLSignageEx) mRenderer).videoPlugin.jvideo_array = jarray ;
						if (mRenderer.content_type < 0) mRenderer.content_type = 1 ;
						else if (((GLSignageEx) mRenderer).last_banner_played) {
							mRenderer.content_type = 1 ;
							((GLSignageEx) mRenderer).last_banner_played = false ;
						}
                    } else {
                    	((GLSignageEx) mRenderer).videoPlugin.jbackvideo_array = jarray ; 
                    }					    
                    mRenderer._mutex.unlock();
				}
			}
		}
			break ;
		case 144 :{
			mstr = "MSG_QUERY_SPECIALIST";
			query_done = 0 ;
			Log.d(tag,tag_name + " after specialist query:" + intent.getStringExtra("plugginid") + " enable_committee_display:" + ((GLSignageEx) mRenderer).specialistPlugin.enable_committee_display);
			((GLSignageEx) mRenderer).specialistPlugin.last_query = true;
			// The specialist reply carries two arrays: docarray goes to assignDocArray, and jarray
			// is a specialist list whose plugin id decides where it is stored.
			String jarray_s = intent.getStringExtra("docarray");
			JSONArray jarray = null ;
			if (jarray_s != null) {
			    try {
			    	jarray = new JSONArray(jarray_s);
				    ((GLSignageEx) mRenderer).specialistPlugin.assignDocArray(jarray);
					count = jarray.length() ;
			    } catch (JSONException e){
				}
			}
			jarray_s = intent.getStringExtra("jarray");
			if (jarray_s != null) {
			    try {
			    	
			    	jarray = new JSONArray(jarray_s);
			    	if (jarray.length() > 0) {
					    mRenderer._mutex.lock();
					    // With doctor_listing on, the first list fills the primary sp_array
					    // together with its display options, and later lists go to sp_temp_array
					    // and the inner_* fields. A list from a new plugin id takes the inner slot
					    // only when that slot is empty or holds the primary id. A list from the
					    // current inner id always refreshes it.
					    if (((GLSignageEx) mRenderer).specialistPlugin.doctor_listing) {
							if (((GLSignageEx) mRenderer).specialistPlugin.sp_array == null) {
								((GLSignageEx) mRenderer).specialistPlugin.sp_array = jarray ;
								((GLSignageEx) mRenderer).enlarge_scale = intent.getFloatExtra("enlarge_scale",1.0f);
								((GLSignageEx) mRenderer).always_inner_view = intent.getBooleanExtra("always_inner_view",false);
								((GLSignageEx) mRenderer).plugginid = intent.getStringExtra("plugginid");
								((GLSignageEx) mRenderer).specialistPlugin.always_single_mode = intent.getBooleanExtra("always_single_mode",false) ;
							} else if (!((GLSignageEx) mRenderer).inner_plugginid.equals(intent.getStringExtra("plugginid"))) {
								if (((GLSignageEx) mRenderer).plugginid.equals(((GLSignageEx) mRenderer).inner_plugginid)||
									(((GLSignageEx) mRenderer).inner_plugginid.length() == 0)) {
									((GLSignageEx) mRenderer).specialistPlugin.sp_temp_array = jarray ;
									((GLSignageEx) mRenderer).inner_enlarge_scale = intent.getFloatExtra("enlarge_scale",1.0f);
									((GLSignageEx) mRenderer).inner_plugginid = intent.getStringExtra("plugginid");
									((GLSignageEx) mRenderer).inner_always_inner_view = intent.getBooleanExtra("always_inner_view",false);
									((GLSignageEx) mRenderer).inner_enlarge_scale = intent.getFloatExtra("enlarge_scale",1.0f);
									((GLSignageEx) mRenderer).specialistPlugin.inner_always_single_mode = intent.getBooleanExtra("always_single_mode",false) ;
								}
			
							} else {
								((GLSignageEx) mRenderer).specialistPlugin.sp_temp_array = jarray ;
								((GLSignageEx) mRenderer).inner_enlarge_scale = intent.getFloatExtra("enlarge_scale",1.0f);
								((GLSignageEx) mRenderer).inner_plugginid = intent.getStringExtra("plugginid");
								((GLSignageEx) mRenderer).inner_always_inner_view = intent.getBooleanExtra("always_inner_view",false);
								((GLSignageEx) mRenderer).inner_enlarge_scale = intent.getFloatExtra("enlarge_scale",1.0f);
								((GLSignageEx) mRenderer).specialistPlugin.inner_always_single_mode = intent.getBooleanExtra("always_single_mode",false) ;
							}
					    }
					    ((GLSignageEx) mRenderer).queueDisplayPlugin.sp_array = jarray ;
					    if (mRenderer.square_mode) {
					    	((GLSignageEx) mRenderer).specialistPlugin.committee_display_toggle = true ;
					    }
			    		mRenderer._mutex.unlock();	
			    		
			    		// Texture generation with code 25 is started on its own thread only after
			    		// _mutex is released, so this handler does not wait for it.
			    		GenerateTexture gen_texture = new GenerateTexture(mRenderer,25) ;
						new Thread(gen_texture).start();					    	
			    	}
			    	
			    } catch (JSONException e){
				}
			}
			
			// Without doctor_listing the plugin list is requested next through the throttled
			// two-argument queryContent, so nothing is sent within a minute of the last plugin
			// request.
			if (!((GLSignageEx) mRenderer).specialistPlugin.doctor_listing) {
				queryContent(tag_name,136);						
			}
		}
			break ;
			// These replies need no handling here; each case only sets the label written to the
			// log.
			case 6: {
				mstr = "VenueOption.GET_VENUE_PROFILE";
				query_done = 0;
			}
			break ;
			case 161 :{
				mstr = "VenueOption.GET_EVENT_SYNC";
				query_done = 0;
				
			} break ;
			case 83:{
				mstr = "ChkServer.GET_SOLAT_DATA";
			} break ;
			case 133:{
				mstr = "ChkServer.GET_SPECIFIC_SOLAT_PARAM";
				
			}break ;
			case 167:{
				mstr = "ChkServer.SYNC_SPECIALIST";
			}break ;
			case 142:{
				mstr = "MSG_QUERY_BED_INFO";
				// Bed info is assigned when the extra parses, but the ward layout below is set up
				// whether or not it did.
				String jarray_s = intent.getStringExtra("jarray");
				boolean valid = (jarray_s != null) ;				
				if (valid) {
					JSONArray jarray = null ;
					try {
						jarray = new JSONArray(jarray_s);
						((GLSignageEx) mRenderer).wardBedInfo.assignBedInfo(jarray);
						count = jarray.length() ;
						Log.d(tag,tag_name + "count:" + ((GLSignageEx) mRenderer).wardBedInfo.get_bed_info_page_count() );
					} catch (JSONException e){
						
					}
				}
				int layout_mode = 0 ;
				boolean init_to_ward_display = true ;
				int total_queue_unit = 5 ;
				
				// The switch to the ward layout runs once: after qos_mode and ward_info are both
				// set, later bed replies only refresh the bed data.
				if (((GLSignageEx) mRenderer).qosPluggin.qos_mode && ((GLSignageEx) mRenderer).ward_info) {
					// ward display already active
				} else {
					mRenderer.position_change(layout_mode);
					((GLSignageEx) mRenderer).qosPluggin.qos_mode = true ;
					((GLSignageEx) mRenderer).ward_info = true ;
					((GLSignageEx) mRenderer).queueDisplayPlugin.top_down = init_to_ward_display ;
					((GLSignageEx) mRenderer).queueDisplayPlugin.total_queue_unit = total_queue_unit ;
					((GLSignageEx) mRenderer).queueDisplayPlugin.single_queue_unit = true;
					((GLSignageEx) mRenderer).change_enabled = true ;								
					((GLSignageEx) mRenderer).queueDisplayPlugin.rated_queue_num = "" ;
					((GLSignageEx) mRenderer).qTicketPlugin.gen_prompt_interface();				
					((GLSignageEx) mRenderer).liveDisplayBoard.init();
					// query_done is measured only on this first setup, and only for the log.
					query_done = current_time - last_bed_info_query ;
					GenerateTexture gen_texture = new GenerateTexture(mRenderer,26) ;
					new Thread(gen_texture).start();		
				}				
			} break ;
		// Committee replies are handed whole to the specialist plugin, which receives this class's
		// tag rather than tag_name.
		case 143 :{
			((GLSignageEx) mRenderer).specialistPlugin.AssignContent(tag, intent);
			mstr = "MSG_QUERY_COMMITTEE";
			query_done = 0;
		} break ;
		default: 
			break ;
		}
		
		Log.d(tag,tag_name + " idd:" + mstr + " id:" + message_id + " query_done:" + query_done + " mls type:" + update_type + " count:" + count);
	}

	/**
	 * Ordinary requests always honour the throttle for their kind.
	 */
	@Override
	public boolean queryContent(String tag_name, int message_id)
	{
		return queryContent(tag_name, message_id, false);
	}
	
	
	/**
	 * Decides whether to send request message_id and sends it to mService with mMessenger as
	 * replyTo, returning true when a send was attempted. A request within its minimum gap is
	 * refused unless forcedQuery is set. The timestamp advances only while a service is bound, so
	 * requests made with no service do not start a new gap. Ids without a case here are sent
	 * unthrottled with arg1 0.
	 */
	public boolean queryContent(String tag_name, int message_id, boolean forcedQuery) {
		long current_time = System.currentTimeMillis() ;
		Message msg = null;
		boolean retval = true ;
		boolean sent = false ;
		long query_done = 0 ;
		String mstr = "MSG_QUERY_IMAGE" ;
		int query_type = 0 ;
		switch (message_id) {
			case 126: {
				mstr = "MSG_QUERY_IMAGE";
				// Example: last_image_query 1,000,000 and a current time of 1,030,000 give
				// query_done 30,000, which is below 60,000, so the request is refused unless
				// forced.
				query_done = current_time - last_image_query ;
				if ((query_done < MIN_IMAGE_QUERY_TIME) && (!forcedQuery)) {
					retval = false ;
					break ;
				}
	
				if (((GLSignageEx) mRenderer).mService != null) last_image_query = current_time ;
				break;
			}
			case 142 :{
				mstr = "MSG_QUERY_BED_INFO";
				query_done = current_time - last_bed_info_query ;
				if ((query_done < MIN_BED_INFO_QUERY_TIME) && (!forcedQuery)) {
					retval = false ;
					break ;
				}
	
				if (((GLSignageEx) mRenderer).mService != null) last_bed_info_query = current_time ;
				break;
			}
			case 125: {
				mstr = "MSG_QUERY_VIDEO";
				query_done = current_time - last_video_query ;
				if ((query_done < MIN_VIDEO_QUERY_TIME) && (!forcedQuery)) {
					retval = false ;
					break ;
				}
				
				if (((GLSignageEx) mRenderer).mService != null) last_video_query = current_time ;
				
				// Disabling video refuses the request after the throttle has passed, and by then
				// last_video_query has already been advanced.
				if (((GLSignageEx) mRenderer).disable_video_content) retval = false ;
				break;
			}
	        case 136: {
	        	mstr = "MSG_QUERY_PLUGGIN";
	        	query_done = current_time - last_plugin_query ;
	        	if ((query_done < MIN_PLUGIN_QUERY_TIME) && (!forcedQuery)) {
	        		retval = false ;
	        		break ;
	        	}
	        	
	        	if (((GLSignageEx) mRenderer).mService != null) last_plugin_query = current_time ;
				break;
			}
			
			case 140: {
				mstr = "MSG_SET_DOCTOR_LIST";
				query_done = current_time - last_doctor_query ;
				
				// Doctor and committee requests do not break on refusal, so query_type is still
				// computed. arg1 becomes 1 when doctor_listing is on, or for 137 when
				// enable_committee_display is on.
				if ((query_done < MIN_DOCTOR_QUERY_TIME) && (!forcedQuery)) retval = false ;
				else if (((GLSignageEx) mRenderer).mService != null) last_doctor_query = current_time ;
				if (((GLSignageEx) mRenderer).specialistPlugin.doctor_listing) query_type = 1 ;
				break;
			}
			case 137: {
				mstr = "MSG_COMMITTEE_FLAG";
				query_done = current_time - last_committee_query ;
				
				if ((query_done < MIN_COMMITTEE_QUERY_TIME) && (!forcedQuery)) retval = false ;
				else if (((GLSignageEx) mRenderer).mService != null) last_committee_query = current_time ;
				if (((GLSignageEx) mRenderer).specialistPlugin.enable_committee_display) query_type = 1 ;
				break ;
			}
			
			case 127 : {
				mstr = "MSG_RESET_VENUE_PROFILE";
				query_done = current_time- last_reset_venue_profile_query ;
				
				if ((query_done < MIN_RESET_VENUE_QUERY_TIME) && (!forcedQuery)) {
					retval = false ;
					break ;
				}
				if (((GLSignageEx) mRenderer).mService != null) last_reset_venue_profile_query = current_time ;
				
				break ;
			}
		}  	
		Log.d(tag,tag_name + " " + mstr + ":" + message_id + " lapse:" + query_done+ " proceed:" + retval + " arg1:" + query_type + " forced:" + forcedQuery);
		if ((((GLSignageEx) mRenderer).mService != null) && (retval)) {
	        msg = Message.obtain(null, message_id);
	        msg.replyTo = ((GLSignageEx) mRenderer).mMessenger;        
	        msg.arg1 = query_type ;
			// A RemoteException from the service is swallowed, and sent still reports true.
			try {
	            ((GLSignageEx) mRenderer).mService.send(msg);
	            
	        } catch (RemoteException e) {
	        }
			sent = true ;
	    }
		return sent ;
	}
	
	/**
	 * Watchdog that asks for video when live input has none and stops a video whose playback
	 * position has not moved since the previous call. It also clears stuck request flags once the
	 * shared max_index_wait counter passes 2, which is its third increment since the last reset.
	 */
	public void checkContentStatus(String tag_name, Message msg) {
		int cur_time = 0 ;
		
		if (mRenderer.live_input) {	
			if (mRenderer.get_video_content() == null) ((GLSignageEx) mRenderer).contentPlugin.queryContent(tag_name, 125);
		}
	
		if (mRenderer.videoView.isPlaying()) {
			cur_time = mRenderer.videoView.getCurrentPosition() ;
			
			// playback position has not moved since the last check: treat the video as stalled
			if (cur_time == ((GLSignageEx) mRenderer).last_position) {
				// A position of 0 is never treated as frozen, so a video that has not started yet
				// is left alone. Two calls both reading 12000 ms, for example, stop playback and
				// reset last_position to 0.
				if (cur_time > 0) {
					if (mRenderer.videoView.isPlaying()) {
						Log.d(tag,"stopPlayback: cur_position:" + cur_time);
						mRenderer.videoView.stopPlayback();
						mRenderer.clear_overlay_texture();
					}
					((GLSignageEx) mRenderer).last_position = 0 ;
				}				
			} else ((GLSignageEx) mRenderer).last_position = cur_time ;
		}
		if (!mRenderer.videoView.isPlaying()){
			if ((mRenderer.live_input) && (mRenderer.content_type == 1)) {
				// At or past the last entry of jvideo_array, the third idle check sets video_index
				// to -1, sets a 5000 ms delay and marks the layout for repositioning, besides
				// clearing query_request_issued. Before the end, only the flag and the delay are
				// reset.
				if (((GLSignageEx) mRenderer).videoPlugin.video_index + 1 >= ((GLSignageEx) mRenderer).videoPlugin.jvideo_array.length()){
					((GLSignageEx) mRenderer).max_index_wait ++ ;
					if (((GLSignageEx) mRenderer).max_index_wait > 2) {
						((GLSignageEx) mRenderer).videoPlugin.video_index = -1;
						((GLSignageEx) mRenderer).max_index_wait = 0 ;
						((GLSignageEx) mRenderer).videoPlugin.video_delay_duration = 5000 ;
						((GLSignageEx) mRenderer).query_request_issued = false ;
						((GLSignageEx) mRenderer).layoutPlugin.position_changed = true ;
					}
				} else {
					((GLSignageEx) mRenderer).max_index_wait ++ ;
					if (((GLSignageEx) mRenderer).max_index_wait > 2) {
						((GLSignageEx) mRenderer).max_index_wait = 0 ;
						((GLSignageEx) mRenderer).query_request_issued = false ;
						((GLSignageEx) mRenderer).videoPlugin.video_delay_duration = 5000 ;
					}
				}		
			} else if ((mRenderer.video_as_live) && (mRenderer.content_type == 0)) {
				((GLSignageEx) mRenderer).max_index_wait ++ ;
				// With video_as_live, an idle banner phase clears banner_request_issued after the
				// same three checks.
				if (((GLSignageEx) mRenderer).max_index_wait > 2) {
					((GLSignageEx) mRenderer).max_index_wait = 0 ;
					((GLSignageEx) mRenderer).bannerPlugin.banner_request_issued = false ;
				}
			}
		} else {
			// While a video plays under video_as_live, a banner request that is still pending is
			// likewise given up after three checks.
			if ((mRenderer.video_as_live) && (((GLSignageEx) mRenderer).bannerPlugin.banner_request_issued)) {				
				((GLSignageEx) mRenderer).max_index_wait ++ ;
				if (((GLSignageEx) mRenderer).max_index_wait > 2) {
					((GLSignageEx) mRenderer).max_index_wait = 0 ;
					((GLSignageEx) mRenderer).bannerPlugin.banner_request_issued = false ;
				}
			}
		}
	}	
	
	/**
	 * Handles the end of a content item. It resets textures when there is no live input, hides the
	 * finished banner or video and lets layoutPlugin rearrange the frame. It then asks for video,
	 * image and plugin content, each throttled on its own, and for the committee flag only while
	 * no specialist list has arrived.
	 */
	public void DonePlaycontent(String tag_name, Message msg) {
        Log.d(tag,"DonePlaycontent: " + tag_name + " reduced_mode:" + mRenderer.reduced_mode + " arg1:" + msg.arg1 + " position_changed:" + ((GLSignageEx) mRenderer).layoutPlugin.position_changed + " pos_style:" + mRenderer.prev_position_mode);
          
        if (!mRenderer.live_input) {
			mRenderer.clear_texture();
			mRenderer.mode_set = false ;
		} else {
			if (mRenderer.backgndvideoView.isPlaying()) {
				Log.d(tag,"DonePlaycontent: " + tag_name + ": mRenderer.display_content:" + mRenderer.display_content + " forced_solat:" + mRenderer.forced_solat + " forced_mode:" + mRenderer.forced_mode);
			}
		}
		          
        int message_id = msg.what ;
        // 402: banner content finished, 403: video content finished
        if (message_id == 403) {
        	mRenderer.videoView.setVisibility(View.GONE);
        }
        
	    if (!mRenderer.display_content) {
	    	if (message_id == 402) {
	    		// The finished banner's texture, looked up by banner_id, is hidden and its
	    		// transition texture released; a missing entry is skipped.
	    		TextureObject tex = mRenderer.sceneSprite.texture_list.get(((GLSignageEx) mRenderer).bannerPlugin.banner_id);
	    		if (tex != null) {
					if (tex.transitionObj != null) tex.transitionObj.remove_texture() ;
					tex.visible = false ;
				}
	    		Log.d(tag,"DonePlaycontent: " + tag_name + " .7 mRenderer.display_content:" + mRenderer.display_content);
	    	}
	    	((GLSignageEx) mRenderer).layoutPlugin.arrange_screen_frame(tag_name, message_id) ;
	    	if (message_id == 403) {
		    	Log.d(tag,"DonePlaycontent: " + tag_name + " .20 mRenderer.display_content:" + mRenderer.display_content);
		    	// Under live input query_request_issued is cleared here, as checkContentStatus
		    	// also does after three idle checks.
		    	if (mRenderer.live_input)  ((GLSignageEx) mRenderer).query_request_issued = false ;
	    		mRenderer.videoView.setVisibility(View.GONE);
	    	}


	    } else {
	    	Log.d(tag,"DonePlaycontent: " + tag_name + " .21 mRenderer.display_content:" + mRenderer.display_content);
	    	((GLSignageEx) mRenderer).layoutPlugin.arrange_screen_frame(tag_name, message_id) ;
		}
	    
        queryContent(tag_name, 125);
        Log.d(tag,"DonePlaycontent: MSG_QUERY_VIDEO");
        queryContent(tag_name, 126);
        Log.d(tag,"DonePlaycontent: MSG_QUERY_IMAGE");
        queryContent(tag_name, 136);
        Log.d(tag,"DonePlaycontent: MSG_QUERY_PLUGGIN");
        if (((GLSignageEx) mRenderer).specialistPlugin.sp_array == null)
        	queryContent(tag_name, 137);
        Log.d(tag,"DonePlaycontent: MSG_COMMITTEE_FLAG");
    }
	
}
