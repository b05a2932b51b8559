package com.obrito.signagelib;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service core that turns the local events table into SERVICE_UPDATE broadcasts for the player;
 * plugin and timing state is static, so it is shared by every instance in the process.
 */
public class OnceServiceCore extends BaseService {
    private String venueid;
    static PlugginManager plugginManager;
    /**
     * Timestamps in milliseconds of the last real plugin query, kept across instances so a second
     * query inside the throttle window is answered from the cached state.
     */
    static long last_query_specialist=0,last_query_pluggin=0;

    private boolean same_department=false;
    private String Department;
    private boolean disable_content,banner_image_alternate;
    private int alternate_video,alernate_image_max;
    public boolean disable_video_content;
    public String device_storyid;

    public class QueryEventDB implements Runnable {
        void query_pluggin() {
            Department = mOpenHelper.get_meta_data("department", "name");
            plugginManager.same_department = same_department;
            plugginManager.Department = Department;
            plugginManager.query_pluggin(venueid);

        }
        void query_specialist() {
            long now=System.currentTimeMillis();
            // Throttle of 120 seconds: a call within two minutes of the last real query only
            // re-announces the current plugin index (update_type 27) and lists the cached plugins
            // without touching the database.
            if( (now - last_query_specialist)<(120*1000)) {
                Intent pluggin_intent = new Intent("SERVICE_UPDATE");
                pluggin_intent.putExtra("update_type", 27);
                pluggin_intent.putExtra("pluggin_index", PlugginManager.pluggin_index);
                LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(pluggin_intent);
                plugginManager.listAllpluggin();
                return;
            }
            // The timestamp is set before the query so a slow or failing query still blocks
            // repeats for the next two minutes.
            last_query_specialist = System.currentTimeMillis();
            query_pluggin();
            now=System.currentTimeMillis();
            last_query_pluggin = now;
        }

        void query_video() {
            File external_path = BravivexApplication.get_external_path();

            final SQLiteDatabase db = mOpenHelper.getReadableDB();
            // Times are compared in whole minutes since the epoch; start_second is moved earlier
            // by start_active_day days, so a start_active_day of 1 lets an event show 1440 minutes
            // before its start_date. Permanent events pass regardless of dates.
            String query = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,strftime('%s','now')/60 as sekarang from events where venueid='"+venueid+"' and (file_type='video' or file_type='local_video') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by category,start_date";
            // With the offset enabled, "now" is shifted by offset_second seconds before dividing
            // by 60, so an offset of 3600 makes events scheduled one hour ahead already count as
            // current.
            if(plugginManager.offset_enabled)
              query = "select *,(strftime('%s',start_date)/60 - start_active_day*24*60) as start_second,(strftime('%s',end_date)/60 + 0*24*60) as end_second,("+plugginManager.offset_second+" + strftime('%s','now'))/60 as sekarang from events where venueid='"+venueid+"' and (file_type='video' or file_type='local_video') and ((category='permanent' ) or (( sekarang > (start_second)) and ( end_second >= sekarang ))) order by category,start_date";

            Log.d("onceServiceCore","query_video:"+query);
            JSONArray jarray = new JSONArray();
            JSONArray backgnd_array = new JSONArray();
            // Rows come ordered by category, then start_date, and that order is kept in the arrays
            // that are broadcast.
            Cursor c = db.rawQuery(query, null);
            int video_fetched = 0;
            if (c != null) {
                if (c.moveToFirst()) {
                    do {

                        File path;
                        // Every column is read only if present; a missing column leaves the
                        // default shown, for example 0 for id and an empty string for status.
                        int columnIndex = c.getColumnIndex("id");
                        int id =0;
                        if (columnIndex >= 0) {
                            id = c.getInt(columnIndex);
                        }
                        String status="";
                        columnIndex = c.getColumnIndex("event_status");
                        if (columnIndex >= 0) {
                            status=c.getString(columnIndex);
                        }

                        String eventid="";
                        columnIndex = c.getColumnIndex("eventid");
                        if (columnIndex >= 0) {
                            eventid = c.getString(columnIndex);
                        }
                        columnIndex = c.getColumnIndex("sync_date");
                        if (columnIndex >= 0) {
                            c.getString(columnIndex);
                        }

                        String file_type="";
                        columnIndex = c.getColumnIndex("file_type");
                        if (columnIndex >= 0)
                            file_type = c.getString(columnIndex);

                        String event_name="";
                        columnIndex = c.getColumnIndex("event_name");
                        if (columnIndex >= 0)
                            event_name = c.getString(columnIndex);

                        String start_date="";
                        columnIndex = c.getColumnIndex("start_date");
                        if (columnIndex >= 0)
                            start_date = c.getString(columnIndex);

                        String end_date="";
                        columnIndex = c.getColumnIndex("end_date");
                        if (columnIndex >= 0)
                            end_date = c.getString(columnIndex);

                        columnIndex = c.getColumnIndex("end_active_day");
                        int end_active_day=0;
                        if (columnIndex >= 0)
                            end_active_day = c.getInt(columnIndex);

                        columnIndex = c.getColumnIndex("start_active_day");
                        int start_active_day=0;
                        if (columnIndex >= 0)
                            start_active_day = c.getInt(columnIndex);

                        String fileloc="";
                        columnIndex = c.getColumnIndex("fileloc");
                        if (columnIndex >= 0)
                            fileloc = c.getString(columnIndex);

                        String category="";
                        columnIndex = c.getColumnIndex("category");
                        if (columnIndex >= 0)
                            category = c.getString(columnIndex);
                        Log.d("onceServiceCore", "query_video: id:"+id+" event_name:" + event_name);
                        String storyid = "";
                        String filesize="0";
                        String server_file="";
                        String filetime="0";
                        String exclude ="0";
                        boolean  skip = false;
                        // Defaults used when details or event_location give no value: 8 seconds
                        // duration, volume 0, a 1920x1080 frame, displayed, and not background.
                        int duration=8;
                        long total_size=0;
                        float volume=0;
                        boolean signage_display=true,backgnd=false,inner_banner_pause=false;
                        float json_width=1920,json_height=1080;
                        JSONObject design=null;

                        columnIndex = c.getColumnIndex("details");
                        if (columnIndex >= 0) {
                            String details = c.getString(columnIndex);
                            // A null or empty details value skips all JSON parsing, so the row
                            // keeps the defaults above.
                            if(details!=null)if(details.length()>0){
                                try {
                                    JSONObject a_details = new JSONObject(details);
                                    if (a_details.has("size")) {
                                        total_size = a_details.optLong("size");
                                    }
                                    if (a_details.has("filetime"))
                                        filetime = a_details.optString("filetime");
                                    if(a_details.has("backgnd")){
                                        backgnd = a_details.optInt("backgnd")==1;
                                    }
                                    if(a_details.has("float_enabled")){
                                        String enabled = a_details.optString("float_enabled");
                                        // Any float_enabled value other than the string "1" marks
                                        // the banner as paused during this item.
                                        if(!enabled.equals("1"))
                                            inner_banner_pause=true;
                                    }
                                    Log.d("onceServiceCore","query_video: id:"+id+" details:"+a_details.toString());
                                    if (a_details.has("audiomuted")) {
                                        volume = (float) a_details.optDouble("audiomuted");
                                        Log.d("onceServiceCore","query_video: volume:"+volume);
                                    }

                                    if (a_details.has("file"))
                                        server_file = a_details.optString("file");

                                    if (!a_details.has("event_location")) {
                                        Log.d("onceServiceCore","query_video: event_location: not found"+true);
                                    }else {
                                        Log.d("onceServiceCore","query_video: "+a_details.opt("event_location").toString());
                                        // event_location holds a PHP-serialized array inside the
                                        // JSON string, so it is unserialized with Pherialize
                                        // rather than read as JSON.
                                        MixedArray detail_array = Pherialize.unserialize(a_details.optString("event_location")).toArray();
                                        if (detail_array != null) {
                                            if (detail_array.containsKey("storyid")) {
                                                storyid = detail_array.getString("storyid");
                                                // An empty storyid is treated as the "main" story
                                                // before it is compared with this device's story.
                                                if(storyid.length()==0)
                                                    storyid="main";
                                                // content of another story is skipped, content of this device's story honours its exclude flag
                                                if (device_storyid.equals(storyid)) {
                                                    if (detail_array.containsKey("exclude_" + storyid)) {
                                                        exclude = detail_array.getString("exclude_" + storyid);
                                                        skip = exclude.equals("1");
                                                    } else
                                                        exclude = "0";
                                                } else
                                                    skip = true;
                                            }
                                            if (detail_array.containsKey("filesize")) {
                                                filesize = detail_array.getString("filesize");
                                                // filetime is read only together with filesize, and
                                                // width only together with height; filetime here
                                                // replaces the one taken from details.
                                                filetime = detail_array.getString("filetime");
                                                if (detail_array.containsKey("width")) {
                                                    json_width = detail_array.getFloat("width");
                                                    json_height = detail_array.getFloat("height");
                                                }
                                                Log.d("onceServiceCore","query_video: filesize:"+filesize + " filetime:"+filetime+" width:"+json_width+" height:"+json_height);
                                            }

                                            if (detail_array.containsKey("event_duration")) {
                                                duration = detail_array.getInt("event_duration");
                                                Log.d("onceServiceCore","query_video: event_duration:"+duration);
                                            }

                                            signage_display = true;
                                            if (detail_array.containsKey("signage_display")) {
                                                signage_display = detail_array.getInt("signage_display") == 1;
                                                Log.d("onceServiceCore","query_video: signage_display:"+detail_array.getInt("signage_display"));
                                            }
                                            Log.d("onceServiceCore","query_video: signage_display:"+signage_display);

                                        }else{
                                            Log.d("onceServiceCore","query_video: detail_array: null"+true);
                                        }
                                    }

                                    // A design is kept only for rows not skipped, and an empty
                                    // "[]" design is ignored; getJSONObject throws if design is
                                    // not an object, which the catch below logs, leaving the row
                                    // with its earlier values.
                                    if (a_details.has("design") &&  skip==false && !a_details.optString("design").equals("[]")) {
                                        design = a_details.getJSONObject("design");
                                        design.optString("fileloc");
                                        if(design.has("fileloc")) {
                                            design.optString("filesize");
                                            design.optString("filetime");
                                        }
                                        design.optString("file");

                                        Log.d("onceServiceCore","query_video: design: storyid:"+storyid+" :"+design.toString());
                                    }

                                } catch (JSONException e) {
                                    Log.d("onceServiceCore", "query_video: json:"+e.getMessage()+" details:"+details);
                                }
                            }
                        }
                        try {

                            Log.d("onceServiceCore", "query_video: event_status:"+status+" disable_video_content:"+disable_video_content+" signage_display: volume:"+volume+" backgnd:"+backgnd+
                                    " 0. id:" + id + " eventid:" + eventid+
                                    " category:" + category + " event_name:" + event_name + " start_date:" + start_date+
                                    " end_date:" + end_date+" start_active_day:" + start_active_day + " end_active_day:" + end_active_day +" fileloc:" + fileloc+" storyid:"+storyid+" exclude:"+exclude + " skip:" +skip);

                            String local_path = "uploads" + fileloc;
                            path = new File(external_path,local_path );
                            // A local file that exists ends the row here with continue, so
                            // download handling below only runs for files not on disk or rows
                            // being skipped.
                            if(path.exists() && path.isFile() && !skip) {
                                Log.d("onceServiceCore", "query_video: exist:" + path.getAbsolutePath());
                                if(status.equals("ACTIVE") || status.equals("active")) {

                                    // Background items carry their id and go to backgnd_array;
                                    // foreground items are only built and logged, so jarray stays
                                    // empty.
                                    if(backgnd){
                                        JSONObject detail = new JSONObject();
                                        detail.put("file", "uploads" + fileloc);
                                        detail.put("fileloc",fileloc);

                                        if (design != null)
                                            detail.put("design", design);
                                        detail.put("duration",duration);
                                        detail.put("volume",volume);
                                        detail.put("id",id);
                                        detail.put("width",json_width);
                                        detail.put("height",json_height);
                                        detail.put("file_type",file_type);
                                        detail.put("inner_banner_pause",inner_banner_pause);

                                        backgnd_array.put(detail);
                                    }
                                    if(!backgnd) {

                                        JSONObject detail = new JSONObject();
                                        detail.put("file", "uploads" + fileloc);
                                        detail.put("fileloc",fileloc);

                                        if (design != null)
                                            detail.put("design", design);
                                        detail.put("duration",duration);
                                        detail.put("volume",volume);
                                        detail.put("width",json_width);
                                        detail.put("height",json_height);
                                        detail.put("file_type",file_type);
                                        detail.put("inner_banner_pause",inner_banner_pause);

                                        Log.d("onceServiceCore", "query_video: notbackgnd: " + detail.toString());
                                    }
                                } else
                                    fileloc.equals("/shapes/while_backgnd.png");

                                Log.d("onceServiceCore","query_video: 1. id:" + id +" eventid:"+eventid+ " category:"+category+
                                        " event_name:"+event_name+" start_date:"+start_date+" end_date:"+ end_date+
                                        " start_active_day:"+ start_active_day+" end_active_day:"+ end_active_day+" fileloc:"+ fileloc);

                                continue;
                            }
                            // Rows that reach this point had no usable local file; disabled
                            // content and inactive rows stop here without any download.
                            if(disable_content || disable_video_content)continue;
                            if (!status.equals("ACTIVE") && !status.equals("active")) continue;

                            Log.d("onceServiceCore", "query_video: 1. id:" + id +" eventid:"+eventid+ " category:"+category+
                                    " event_name:"+event_name+" start_date:"+start_date+" end_date:"+ end_date+
                                    " start_active_day:"+ start_active_day+" end_active_day:"+ end_active_day+" fileloc:"+ fileloc);

                            if(!path.exists() && !skip) {
                                if(signage_display){

                                    Log.d("onceServiceCore", "timer: query_video: file not found:" + path.getAbsolutePath() + " file_type:" + file_type + " fileloc:" + fileloc);
                                    // local_video files are fetched from the local server address
                                    // with a 500 value and the size from details; Long.parseLong
                                    // throws NumberFormatException, not JSONException, if filetime
                                    // is not numeric, and that is not caught here.
                                    if(file_type.equals("local_video")){
                                        String local_url="http://"+ SignageApplication.serverIpAddress + fileloc;
                                        Log.d("onceServiceCore","query_video:local_path:"+local_url);
                                        FileAsync fileAsync = plugginManager.fileAsync;
                                        Log.d("onceServiceCore","query_video: fileAsync.loading:"+FileAsync.bloading+" local_path:"+local_url+" total_size:"+total_size+" filetime:"+filetime);
                                        // filetime is in seconds and is passed on multiplied by
                                        // 1000 as milliseconds.
                                        plugginManager.fileAsync.do_svr_action("onceServiceCore: query_video:", eventid, SignageApplication.serverIpAddress, fileloc, venueid+"_venue", "", true,500,total_size,Long.parseLong(filetime)*1000);
                                        continue;
                                    }

                                    // Other videos are downloaded only when details name a server
                                    // file; the size here comes from event_location's filesize,
                                    // not details.
                                    if(server_file.length()>0) {
                                        plugginManager.fileAsync.do_svr_action("onceServiceCore: query_video:", eventid, server_file,fileloc, venueid+"_venue", "",false,0,Long.parseLong(filesize),Long.parseLong(filetime)*1000);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            Log.d("onceServiceCore", "query_video: "+e.getMessage());
                        }


                    } while (c.moveToNext());

                }
                // The cursor is closed only after every row is processed, including rows that
                // stopped early with continue.
                c.close();

                // Background videos are broadcast on their own as update_type 33 before the
                // foreground decision.
                if(backgnd_array.length()>0){
                    Intent intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 33);
                    intent.putExtra("jarray", backgnd_array.toString());
                    LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
                }
                video_fetched = jarray.length();
                Log.d("onceServiceCore","query_video: total_backgnd:"+backgnd_array.length()+" total_video:"+jarray.length()+" alternate_video:"+alternate_video+" disable_content:"+disable_content+" disable_video_content:"+disable_video_content);

                // Foreground videos go out as update_type 3 only when content is enabled and no
                // image turn is under way (alternate_video is 0).
                if ( jarray.length() > 0 && disable_content==false && disable_video_content == false && alternate_video == 0) {
                    Intent intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 3);

                    intent.putExtra("jarray", jarray.toString());
                    LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
                    Log.d("onceServiceCore","query_video: service_update:3 total_video:"+video_fetched);
                    // With banner_image_alternate set, alternate_video becomes 1 so the next calls
                    // take the else branch and count image turns; an alernate_image_max of 0 turns
                    // alternation off at once.
                    if (banner_image_alternate) {
                        alternate_video++;
                    }
                    if(alernate_image_max==0)
                        alternate_video =0;

                }else{
                    boolean track_could_be_played=false;
                    // update_type 333 is sent unless background videos exist with no foreground
                    // video.
                    if(backgnd_array.length()>0 && jarray.length()==0)
                        track_could_be_played=false;
                    else
                        track_could_be_played=true;

                    if(track_could_be_played) {
                        Intent intent = new Intent("SERVICE_UPDATE");
                        intent.putExtra("update_type", 333);
                        LocalBroadcastManager.getInstance(OnceServiceCore.this).sendBroadcast(intent);
                    }

                    // While an image turn is running the counter advances and wraps to 0 once it
                    // passes alernate_image_max; with a max of 2 it goes 1, 2, 3, then 0, and
                    // videos are offered again on the next call.
                    if(alternate_video>0) {
                        if (banner_image_alternate) {
                            alternate_video++;
                        }
                        if(alternate_video > alernate_image_max)
                            alternate_video=0;
                    }

                }
            }

            Log.d("onceServiceCore","query_video: SERVICE_UPDATE: alternate_video:"+ alternate_video +"/"+ alernate_image_max);

            // Images are queried only when no foreground video was sent; video_fetched stays 0
            // when the cursor is null. Text is always queried last.
            if(video_fetched==0){
                Log.d("onceServiceCore","query_video: query_image: 3. once_start query image...");
                query_image();
            }
            query_text();

        }
    }
}
