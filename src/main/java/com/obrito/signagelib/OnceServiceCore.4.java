package com.obrito.signagelib;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import com.imin.printerlib.port.UsbPrinter;
import com.posin.device.Printer;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.Chattext;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends com.bravivex.lib.BaseService {

	public final Lock _mutex;
	static PlugginManager plugginManager;

	public Map call_list_queue;
	private static int MAX_CALL_QUEUE = 14;
	
	private static UsbPrinter usbPrinter;
	private  String venueid;
	
	/**
	 * Stores the download parameters, base file, right mode and optional video for one slot named
	 * by key_type, with an optional prefix. With type "iqamah" and prefix "en" the key is
	 * "en_iqamah", so the list is read from "en_iqamah_params".
	 */
	void get_solat_file(JSONObject jo, String key_type,String key_prefix) {
		 String key = key_type;
		 // An empty prefix leaves the key as the bare type, which is how the unprefixed slots are
		 // stored.
		 if ( key_prefix .length() > 0 ) 
				key = key_prefix + "_" + key_type ;
				
				String backgnd_params = key + "_params";
		        Log.d("onceServiceCore","get_solat_param: get_solat_file: key:"+backgnd_params);
		        
		        if ( jo.has(backgnd_params) ) {
		        	String values = jo.optString(backgnd_params);
		        	Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params:"+backgnd_params+":"+values);
		        	
		        	if ( values.length() > 0 ) {
		        			// The value is a serialized array. Each element may hold a typed
		        			// image, a "video" entry and an "images" list, and all three are
		        			// checked separately.
		        			MixedArray arr_backgnd_params = Pherialize.unserialize(values).toArray();
		        			Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params: size:"+arr_backgnd_params.size());
		        			
		        			for(int pm =0;pm< arr_backgnd_params.size();pm++) {
		        				Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params:"+pm+":"+arr_backgnd_params.getArray(pm).toString());
		        				
		        				if (arr_backgnd_params.getArray(pm).containsKey("type") ) {
				        				String type = arr_backgnd_params.getArray(pm).getString("type");
				        				Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params"+pm+": type:"+type);
				        				if ( type.equals("image") ) {
				        					
										String loc = arr_backgnd_params.getArray(pm).getString("fileloc");
										String target = arr_backgnd_params.getArray(pm).getString("file");
										// When there is no "attach_id", getString's result is
										// passed through unchanged. The video branch below
										// defaults it to "0" instead.
										String attach_id = arr_backgnd_params.getArray(pm).getString("attach_id");;
										// Size and time default to "0" when "filesize" is absent.
										// "filetime" is read only when "filesize" is present.
										String filesize="0",filetime ="0";
										if ( arr_backgnd_params.getArray(pm).containsKey("filesize") ) {
											filesize = arr_backgnd_params.getArray(pm).getString("filesize");
											filetime = arr_backgnd_params.getArray(pm).getString("filetime");
										}
										Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params: sync_data: solat_param: image file:"+ arr_backgnd_params.getArray(pm).getString("fileloc") +
												" link:"+arr_backgnd_params.getArray(pm).getString("file"));
										 // filetime is in seconds and is sent as milliseconds, so
										 // 1500 becomes 1500000. A value that is not numeric
										 // throws NumberFormatException, which this method does
										 // not catch.
										 plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+": backgnd_params", attach_id, target, loc, venueid + "_backgnd","2017-01-01",false,0,Long.parseLong(filesize), Long.parseLong(filetime)*1000);
				        				}
		        				} else {
		        					Log.d("onceServiceCore","get_solat_param: get_solat_file"+": backgnd_params: type:notexist");
		        				}
		        				
		        				if ( arr_backgnd_params.getArray(pm).containsKey("video") ) {
		        					MixedArray video_arr = arr_backgnd_params.getArray(pm).getArray("video");
		        					Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params: video:"+video_arr.toString());
		        					
		        					String file_location = video_arr.getString("fileloc");
		        					String target_location = video_arr.getString("file");
		        					String filesize="0",filetime ="0";
									if ( video_arr.containsKey("filesize") ) {
										filesize = video_arr.getString("filesize");
										filetime = video_arr.getString("filetime");
									}
									String video_attach = "0";
		        					if ( video_arr.containsKey("attach_id") ) video_attach = video_arr.getString("attach_id");
		        					
		        					Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params: video: file:"+file_location);
		        					plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+" backgnd_params: video: file: "+file_location, video_attach,target_location,
											file_location, venueid+"_backgnd","2017-01-01",false,0,Long.parseLong(filesize), Long.parseLong(filetime)*1000);
		        				}
		        				
		        				if ( arr_backgnd_params.getArray(pm).containsKey("images") ) {
		        					MixedArray image_arr = arr_backgnd_params.getArray(pm).getArray("images");
		        					Log.d("onceServiceCore","get_solat_param: get_solat_file: images:" +image_arr.toString());

		        					for(int i=0;i<image_arr.size();i++) {
		        						if (image_arr.getArray(i).containsKey("type") ) {
		        							String type = image_arr.getArray(i).getString("type");
		        							Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params"+pm+": type:"+type);
		        							if ( type.equals("image") ) {
											
												String loc = image_arr.getArray(i).getString("fileloc");
												String target = image_arr.getArray(i).getString("file");
												String attach_id = image_arr.getArray(i).getString("attach_id");
												String filesize="0",filetime ="0";
												if ( image_arr.getArray(i).containsKey("filesize") ) {
													filesize = image_arr.getArray(i).getString("filesize");
													filetime = image_arr.getArray(i).getString("filetime");
												}
												Log.d("onceServiceCore","get_solat_param: get_solat_file: backgnd_params: sync_data: solat_param: image file:"+ image_arr.getArray(i).getString("fileloc") +
														" link:"+image_arr.getArray(i).getString("file"));
												 plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+" backgnd_params", attach_id, target, loc, venueid + "_backgnd","2017-01-01",false,0,Long.parseLong(filesize), Long.parseLong(filetime)*1000);
		        							}
		        						} else {
		        							Log.d("onceServiceCore","get_solat_param: get_solat_file"+": backgnd_params: type:notexist");
		        						}
		        					}
		        					
		        				}
		        			}
		        	}
		        	// The raw serialized string is stored even when it is empty. A missing key
		        	// stores "" so that stale params are overwritten.
		        	mOpenHelper.save_meta_data("solat_params", backgnd_params, values);
		        } else {
		        	mOpenHelper.save_meta_data("solat_params", backgnd_params, "");
		        }
		        
		        // optString gives "" for a missing "<key>_fileloc", so the stored file entry is
		        // cleared rather than left over.
		        String backgnd_file = jo.optString(key+"_fileloc");
		        mOpenHelper.save_meta_data("solat_file", key, backgnd_file);
		        Log.d("onceServiceCore","get_solat_param: get_solat_file: init: solat_file key:"+key +" file:"+backgnd_file );
		        
		        String right_mode_ = "right_mode_"+key;
		        if ( jo.has(right_mode_) ) {
		        	Log.d("onceServiceCore","get_solat_param: get_solat_file: rmode: save:right_mode:"+key+":"+jo.optString(right_mode_));
		        	mOpenHelper.save_meta_data("right_mode", key, jo.optString(right_mode_));	
		        } else {
		        	// Without "right_mode_<key>" the mode is reset to "0" instead of keeping the
		        	// previous value.
		        	mOpenHelper.save_meta_data("right_mode", key, "0");	
		        	
		        }
		        
		        // The size and time overload is used only when "<key>_filesize" exists. Otherwise
		        // the shorter overload is called with no size or time.
		        if ( jo.has(key+"_filesize") ) {
		        	String filesize = jo.optString(key+"_filesize");
		        	String filetime = jo.optString(key+"_filetime");
		        	Log.d("onceServiceCore","get_solat_param: get_solat_file: fileloc:"+backgnd_file+" filetime:"+filetime+" filesize:"+filesize);
		        	plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+": solat_param", key, jo.optString(key), backgnd_file, 
		                    venueid+"_solat","2017-01-01",false,0,Long.parseLong(filesize), Long.parseLong(filetime)*1000);
		        } else {
		        	plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+": solat_param", key, jo.optString(key), backgnd_file, 
		                  venueid+"_solat","2017-01-01",false);
		        }
		        
		        if ( jo.has(key+"_video") ) {
		        	//json object
		        	try {
		        	// Here the video is read as a JSON object, not a serialized array. A
		        	// JSONException skips only the video and keeps everything saved above.
		        	JSONObject jo_video = jo.getJSONObject(key+"_video");
		        	Log.d("onceServiceCore","get_solat_param: get_solat_file: video: key:"+key +" values:"+jo_video.toString());
		        	
		        	String file_location = jo_video.optString("fileloc");
		        	String video_size ="0",video_time="0";
		        	if ( jo_video.has("filesize") ) {
		        		video_size = jo_video.optString("filesize");
		        		video_time = jo_video.optString("filetime");
		        	}
		        	
		        	String target = jo_video.optString("file");
		        	// Unlike the other downloads, this one passes an empty date string and uses
		        	// the "_solat_video" group.
		        	plugginManager.fileAsync.do_svr_action("onceServiceCore: "+"get_solat_param: get_solat_file"+": video: key:"+key, key + "_video", target, file_location,
							venueid+"_solat_video","",false,0,Long.parseLong(video_size), Long.parseLong(video_time)*1000);
		        	} catch ( JSONException e) {
		        		
		        	}
		        }
	}
	/**
	 * The plain slots are processed first and the language-prefixed ones after. A slot present in
	 * both forms is stored under two different keys, e.g. "backgnd" and "en_backgnd".
	 */
	void get_solat_files(JSONObject jo,String lang_str) {
        if ( jo.has("backgnd") ) get_solat_file(jo,"backgnd","") ;  
        if ( jo.has("prior_solat") ) get_solat_file(jo,"prior_solat","") ;
        if ( jo.has("during_azan") ) get_solat_file(jo,"during_azan","") ;
        if ( jo.has("iqamah") ) get_solat_file(jo,"iqamah","") ;
        if ( jo.has("solat") ) get_solat_file(jo,"solat","") ;
        if ( jo.has("isolat") ) get_solat_file(jo,"isolat","") ;
        
        // language-prefixed variants
        if ( jo.has(lang_str+"_backgnd") ) get_solat_file(jo,"backgnd",lang_str) ;
        if ( jo.has(lang_str+"_prior_solat") ) get_solat_file(jo,"prior_solat",lang_str) ;
        if ( jo.has(lang_str+"_during_azan") ) get_solat_file(jo,"during_azan",lang_str) ;
        if ( jo.has(lang_str+"_iqamah") ) get_solat_file(jo,"iqamah",lang_str) ;
        if ( jo.has(lang_str+"_solat") ) get_solat_file(jo,"solat",lang_str) ;
        if ( jo.has(lang_str+"_isolat") ) get_solat_file(jo,"isolat",lang_str) ;
	}
	 /**
	  * Each client gets two messages, the int in arg1 and then the same int wrapped in a string,
	  * so 5 becomes "ab5cd".
	  */
	 private void sendMessageToUI(int intvaluetosend) {
	        // The loop walks backward so that removing a dead client at index i does not shift the
	        // clients still to be visited.
	        for ( int i=mClients.size()-1;i>=0; i--) {
	            try {
	                mClients.get(i).send(Message.obtain(null, 3, intvaluetosend, 0));

	                Bundle b = new Bundle();
	                b.putString("str1", "ab" + intvaluetosend + "cd");
	                Message msg = Message.obtain(null, 4);
	                msg.setData(b);
	                mClients.get(i).send(msg);
	                
	               

	            } catch (RemoteException e) {
	                // The client is dead. Remove it from the list; we are going
	                // through the list from back to front so this is safe to do
	                // inside the loop.
	                mClients.remove(i);
	            }
	        }
	    }
	@Override
	  public void sendAMessage(com.bravivex.lib.Chattext chatText,int mode,int param1) {
		  // param1 is ignored and the call goes to the two-argument form.
		  sendAMessage(chatText,mode);

	  }
	
	 
	   /**
	    * Prints a ticket only the first time its Status is seen. Later calls with the same Status
	    * only refresh eviction and print nothing.
	    */
	   void doPrintTicket(Chattext chatText,int m) {
		   // This lock is held across the whole method and released at the end, so the queue check
		   // and the print form one unit.
		   _mutex.lock();
		   
		   int key = 0;
       	// The queue is keyed by Status. The value records when that Status was first inserted.
       	MixedArray val_ = (MixedArray) call_list_queue.get(chatText.Status);
       	
       	
        boolean insert_flag = false;
        
        if ( val_ == null )  {
        	val_ = new MixedArray();
        	val_.put("time_start", System.currentTimeMillis());
        	
        	call_list_queue.put(chatText.Status, val_);
        	insert_flag = true;

        	Log.d("onceServiceCore","playsound("+m+"): inserted: mode: "+chatText.Status+" size:"+call_list_queue.size());
        } else {
        	Log.d("onceServiceCore","playsound("+m+"): already inserted:  mode: "+chatText.Status+" size:"+call_list_queue.size());
        }
        
        /*
         *      evict the oldest entry once the queue grows past MAX_CALL_QUEUE
         */
        int removekey = 0;
        // The largest elapsed time marks the oldest entry. It starts at 0, so an entry with zero
        // elapsed time is never picked.
        long max_time = 0 ;
        
        // Eviction runs only after the size goes past MAX_CALL_QUEUE. With a limit of 14, the 15th
        // distinct Status causes one removal, including possibly the entry just inserted.
        if ( call_list_queue.size() > MAX_CALL_QUEUE ) {
         	Iterator mapIterator = call_list_queue.keySet().iterator();
         	while (mapIterator.hasNext()) {

         		 // Keys are unboxed as int, so every Status stored in the queue must be an
         		 // Integer.
         		 key = (int) mapIterator.next();
         		 MixedArray val = (MixedArray) call_list_queue.get(key);
         		 long time_capture = val.getLong("time_start");
         		 long time_lapse = System.currentTimeMillis() - time_capture;

         		 Log.d("onceServiceCore","playsound("+m+"): key:"+key+" time_lapse:"+time_lapse);
         		 if ( time_lapse > max_time ) {
         			 max_time = time_lapse;
         			 removekey  = key;
         		 }
         		
         		
         	}
         	
         	// A key of 0 is never removed, because 0 also means that nothing was chosen.
         	if ( removekey > 0 ) {
         		call_list_queue.remove(removekey);
         		Log.d("onceServiceCore","playsound("+m+"): removekey:"+removekey+" max_time:"+max_time);
         	}
       }
        
        if ( insert_flag ) {
        	
        	Printer printer = null;

	       	try {
	       	    byte[] out_=chatText.ByteArray.toByteArray();

	       		_mutex.lock();

	       		// A new UsbPrinter is created and initialised for every ticket and replaces the
	       		// static instance.
	       		usbPrinter = new UsbPrinter(this);
	       		usbPrinter.initPrinter();
	       		_mutex.unlock();
	       		
	       		// A negative status falls back to the device Printer's output stream. That path
	       		// writes the whole array, while the USB path writes chatText.Size bytes.
	       		if (usbPrinter.getPrinterStatus() >=0) {
	       			_mutex.lock();

					usbPrinter.writePort(out_,chatText.Size);

					_mutex.unlock();
	       		} else {
	       			printer = Printer.newInstance();
		       	    OutputStream output = printer.getOutputStream();
		       	    output.write(out_);
	       		}
	       		
	       	} catch (Throwable e) {

	       		e.printStackTrace();
	       		Log.e("print",String.valueOf(e.getMessage()));
	       	} finally {
	       		

	       		// Only the fallback Printer is closed here. The UsbPrinter stays referenced in the
	       		// static field.
	       		if ( printer != null ) printer.close();
	       		
	       	}
        }
       	
       	 _mutex.unlock();
   }

}
