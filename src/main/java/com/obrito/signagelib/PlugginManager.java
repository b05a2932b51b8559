/*
 * Keeps a registry of display plugins for one venue, renders doctor pages and a profile card
 * itself, and collects entries from the other plugins, announcing all results through local
 * SERVICE_UPDATE broadcasts. loadPluggin reads serialized settings from the meta_data table and
 * fills two maps through addPluggin and addCommitteePluggin. pluggin_sync_list holds every plugin
 * that takes part in syncing, while pluggin_list holds the top-level plugins that are drawn, with
 * children attached to their parent. Each call to query_pluggin handles at most one entry of
 * pluggin_list, and each call to firstSyncData or processWhenDone starts at most one sync from
 * pluggin_sync_list. Each of these remembers its place in a static index, and both maps and both
 * indexes are guarded by _mutex.
 */
package com.obrito.signagelib;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravivex.lib.ActifPluggin;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.FileAsync;
import com.bravivex.lib.GLClockDesign;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.UserStatus;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;
import de.ailis.pherialize.exceptions.PherializeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlugginManager {
    /**
     * Round-robin cursors. pluggin_index is the position in pluggin_list that query_pluggin
     * handled last, and pluggin_sync_index is the position in pluggin_sync_list last handed to a
     * sync; -1 means the next call starts from the first entry. Because they are static, every
     * PlugginManager instance shares and advances the same two cursors.
     */
    static int pluggin_index = -1, pluggin_sync_index = -1;
    public String venueid;
    /**
     * When true, query_doctor_list keeps only doctors whose subclinic from the details JSON equals
     * Department exactly, with case counting. The others are handed to fileAsync instead of being
     * put on a page.
     */
    public boolean same_department = false;
    Context context;
    String tag = "pluginManager";
    public String Department = "";
    /**
     * Keyed by keyid. Holds the top-level plugins that query_pluggin draws. Child plugins live in
     * their parent's child_pluggin_list instead, and entries marked sync_only are left out. The
     * synchronized wrapper covers single calls only, so every iteration over it here also holds
     * _mutex.
     */
    public java.util.Map pluggin_list = Collections.synchronizedMap(new HashMap());
    /**
     * Keyed by keyid. Every plugin created through addPluggin lands here, children and sync-only
     * ones included, and the sync methods walk this map. The doctor and committee plugins are
     * placed in both maps.
     */
    public java.util.Map pluggin_sync_list = Collections.synchronizedMap(new HashMap());
    /**
     * Fair lock: it is created with true, so waiting threads get it in arrival order. It guards
     * both maps and both cursors, and because it is reentrant, a thread already holding it may
     * lock it again.
     */
    public final Lock _mutex = new ReentrantLock(true);
    /**
     * True while no sync pass is running. firstSyncData and processWhenDone set it back to true
     * when they run out of plugins to sync. Nothing in this class sets it to false, so
     * processWhenDone does work only after a caller has cleared it.
     */
    public boolean query_done = true;
    public boolean enable_committee_display = false;
    public FileAsync fileAsync = null;
    /**
     * Holds System.currentTimeMillis() from the moment the last sync pass ran out of plugins.
     */
    public long last_sync = 0;
    public int offset_second = 0;
    /**
     * offset_enabled, qos_mode and ward_info are set by loadPluggin from the venue's
     * option_setting and qos_mode settings, each true only for the string "1". ward_info is also
     * sent along in the QoS card broadcast.
     */
    public boolean offset_enabled = false, qos_mode = false, ward_info = false;
    public String qosid = "", DisplayGroup = "", QOSServiceID = "";
    public boolean  local_sync_only = false;
    public JSONArray bedinfo_array = null;
    public final Lock _bedinfo_mutex = new ReentrantLock(true);



    private DatabaseHandler mOpenHelper;
    /**
     * Takes the shared database helper from SignageApplication and creates the FileAsync used by
     * query_doctor_list and the committee plugin, wiring it to the given handler and the
     * application's current UserID. Nothing is loaded here, so loadPluggin has to run before the
     * maps hold anything.
     */
    public PlugginManager(Context ctx, BaseService.UpdateHandler handler){
        this.context = ctx;
        mOpenHelper = SignageApplication.getHelper(ctx);
        fileAsync = new FileAsync(ctx ,handler);
        fileAsync.UserID = SignageApplication.UserID;
    }
    /**
     * Copies a width×height window of bmp, starting at (startX, startY), into a new ARGB_8888
     * bitmap. The source and destination rectangles are the same size, so pixels are copied 1:1
     * without scaling: for (403, 460, 131, 131) the source runs from x 403 to 534 and y 460 to
     * 591. A null or recycled bmp, or any exception while drawing, gives back the untouched blank
     * bitmap instead of an error. The caller owns the returned bitmap.
     */
    public Bitmap getBitmapAt(final Bitmap bmp, int startX, int startY, int width, int height){
        Bitmap resultBmp = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBmp);

        if (bmp != null) {
            try {
                if (!bmp.isRecycled()){
                    canvas.drawBitmap(bmp, new Rect(startX, startY, startX
                                    + width, startY + height), new Rect(0, 0, width,
                                    height), null);
                }
            }
            catch (Exception e){
            }
        }
        return resultBmp;
    }
    /**
     * Builds a 675×380 profile card from the image at fileinfo and the name in file_info, saves it
     * as uploads/qos_profile/qos.png under the external path, and broadcasts its path. If the
     * image cannot be decoded, the source file is deleted and nothing is drawn, saved or
     * broadcast. file_info is changed in place: its name is copied to committee_name and
     * committee_position is emptied, because drawPic reads committee_name.
     */
    public void get_qos_image(File fileinfo, JSONObject file_info){
        Bitmap resultBmp = Bitmap.createBitmap(675, 380,
                Bitmap.Config.ARGB_8888);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor( Color.rgb(255, 255, 255));
        File file = null;

        Canvas canvas = new Canvas(resultBmp);
        Bitmap mBitmap = BitmapFactory.decodeFile(fileinfo.getAbsolutePath());
        if (mBitmap != null) {
            try {
                file_info.put("committee_name", file_info.optString("name"));
                file_info.put("committee_position", "");
                // Style "1" with radius 200 puts the photo at x 5, y 0 and the name at x 229. The
                // name starts at 48 pt and is shrunk until its layout is no taller than 100 px.
                drawPic(context, canvas, mBitmap, file_info, 0.0f, "1", 200);

                Bitmap circle_mask = null;
                Bitmap outputBitmap = null;
                int id;
                // The decoration sheet is looked up by name at run time. getIdentifier returns 0
                // when no such drawable exists, and then the card keeps only the photo and the
                // name.
                id = context.getResources().getIdentifier("drawable/watch_style_1", null, context.getPackageName());
                if (id > 0) {
                    Bitmap watch_style_bitmap = BitmapFactory.decodeResource(context.getResources(),id).copy(
                            Bitmap.Config.ARGB_8888, true);

                    // Five 131×131 tiles are cut from the sheet, passed through
                    // GLClockDesign.getCircularBitmap and drawn in a row at y 201, 132 px apart: x
                    // 132, 264, 396, 528 and finally 0. Each processed tile is recycled right
                    // after it is drawn, so only one is held at a time.
                    circle_mask = getBitmapAt(watch_style_bitmap,403, 460,131, 131);
                    outputBitmap = GLClockDesign.getCircularBitmap(circle_mask,130 );
                    canvas.drawBitmap(outputBitmap, 132, 201, mPaint);
                    outputBitmap.recycle();

                    circle_mask = getBitmapAt(watch_style_bitmap,403, 599,131, 131);
                    outputBitmap = GLClockDesign.getCircularBitmap(circle_mask,130 );
                    canvas.drawBitmap(outputBitmap, 264, 201, mPaint);
                    outputBitmap.recycle();

                    circle_mask = getBitmapAt(watch_style_bitmap,532, 462,131, 131);
                    outputBitmap = GLClockDesign.getCircularBitmap(circle_mask,130 );
                    canvas.drawBitmap(outputBitmap, 396, 201, mPaint);
                    outputBitmap.recycle();

                    circle_mask = getBitmapAt(watch_style_bitmap,535, 601,131, 131);
                    outputBitmap = GLClockDesign.getCircularBitmap(circle_mask,130 );
                    canvas.drawBitmap(outputBitmap, 528, 201, mPaint);
                    outputBitmap.recycle();

                    circle_mask = getBitmapAt(watch_style_bitmap,666, 462,131, 131);
                    outputBitmap = GLClockDesign.getCircularBitmap(circle_mask,130 );
                    canvas.drawBitmap(outputBitmap, 0, 201, mPaint);
                    outputBitmap.recycle();

                    watch_style_bitmap.recycle();
                }
            }
            catch (JSONException e){

            }
            // Any previous qos.png is deleted first. If there is none, its folder is created so
            // that the FileOutputStream below can open the path.
            File directoryPath = SignageApplication.get_external_path();
            file = new File(directoryPath,"uploads/qos_profile/qos.png");
            if (!file.exists()) {
                if (!file.getParentFile().exists()) {
                    String file_loc = file.getParent() + "/";
                    new File(file_loc).mkdirs();
                }
            }
            else{
                file.delete();
            }
            try {
                FileOutputStream out = new FileOutputStream(file);
                resultBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                resultBmp.recycle();
            } catch (IOException e){
            }

            {
                // Update type 320 carries the absolute path of the saved card and the current
                // ward_info flag to the local SERVICE_UPDATE receivers.
                Intent intent = new Intent("SERVICE_UPDATE");
                intent.putExtra("update_type", 320);
                intent.putExtra("ward_info", ward_info);
                intent.putExtra("file", file.getAbsolutePath());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        else
        {
            fileinfo.delete();
        }
    }
    /**
     * Returns the "doctor_list" plugin, creating it on the first call with cmdid and draw_style
     * 167 so that query_pluggin sends it to query_doctor_list. A new plugin is placed in both maps
     * under _mutex. An existing one is returned unchanged, so a different venueid on a later call
     * does not replace the one stored when the plugin was created.
     */
    public ActifPluggin addDoctorListPluggin(String venueid){
        ActifPluggin plugin = (ActifPluggin) PlugginManager.this.pluggin_list.get("doctor_list");
        if (plugin == null){
            plugin = new ActifPluggin(context);
            plugin.cmdid = 167;
            plugin.keyid = "doctor_list";
            plugin.attach_id = "ID";
            plugin.venueid	= venueid;
            plugin.sync_field = "update_sync";
            plugin.file_field = "file";
            plugin.draw_style = 167;

            PlugginManager.this._mutex.lock();
            PlugginManager.this.pluggin_list.put(plugin.keyid, plugin);
            PlugginManager.this.pluggin_sync_list.put(plugin.keyid, plugin);
            PlugginManager.this._mutex.unlock();
        }
        return plugin;
    }
    /**
     * Drops keyid from both maps under the lock. Children held in another plugin's
     * child_pluggin_list are not touched here; the MixedArray overload removes those.
     */
    public void removePluggin(String keyid){
        PlugginManager.this._mutex.lock();
        PlugginManager.this.pluggin_list.remove(keyid);
        PlugginManager.this.pluggin_sync_list.remove(keyid);
        PlugginManager.this._mutex.unlock();
    }

    /**
     * Rebuilds the doctor pages for plugin.venueid in two phases. First it reads active doctors
     * from the specialist table into doctor_array, and hands any doctor whose profile image is
     * missing, or who fails the department filter, to fileAsync instead. Then it draws the
     * collected doctors two per 712×408 image, saves each image as uploads/doclistN.png and
     * broadcasts the page list. Nothing is broadcast when no doctor made it into doctor_array.
     * When called from query_pluggin, it runs while _mutex is held.
     */
    void query_doctor_list(ActifPluggin plugin){
        Cursor cur;
        SQLiteDatabase db;
        File external_path = BravivexApplication.get_external_path();
        db = mOpenHelper.getReadableDB();
        // Doctors match on venue, on user_type 'doctor' and on an active_status of either 'ACTIVE'
        // or 'AKTIF'. Sorting by name fixes the order in which doctors are paired onto pages.
        // venueid is bound through the ? placeholder.
        String sql = "select * from specialist where venueid=?" +
                " and user_type='doctor' and ((active_status='ACTIVE') or (active_status ='AKTIF')) order by name";
        Log.d(tag, "query_doctor_list: refresh: " + sql);
        // The cursor is closed only at the end, after both phases, so it stays open while the
        // pages are drawn and saved.
        cur = db.rawQuery(sql, new String[]{String.valueOf(plugin.venueid)});
        if (cur != null) {
            if (cur.moveToFirst()) {
                int id = 0;
                JSONArray doctor_array = new JSONArray();
                do {
                    id = 0;
                    // Every field starts empty for each row, so a missing column or missing
                    // details leaves an empty string instead of the previous doctor's value.
                    String name = "", availability = "", subclinic = "", specialistid = "";
                    String devicemac_adderess = "", userid = "";
                    String filename = "", profile_url = "", details = "", expertise = "", room_label = "";
                    boolean proceed = true;
                    int index2 = cur.getColumnIndex("id");
                    if (index2 >= 0) {
                        id = cur.getInt(index2);
                    }
                    index2 = cur.getColumnIndex("specialistid");
                    if (index2 >= 0) {
                        specialistid = cur.getString(index2);
                    }
                    // The value read from the sync_date column is held in devicemac_adderess and
                    // passed as the next-to-last argument to fileAsync.do_svr_action.
                    index2 = cur.getColumnIndex("sync_date");
                    if (index2 >= 0) {
                        devicemac_adderess = cur.getString(index2);
                    }
                    index2 = cur.getColumnIndex("name");
                    if (index2 >= 0) {
                        name = cur.getString(index2);
                    }
                    index2 = cur.getColumnIndex("availability");
                    if (index2 >= 0) {
                        availability = cur.getString(index2);
                    }
                    index2 = cur.getColumnIndex("userid");
                    if (index2 >= 0) {
                        userid = cur.getString(index2);
                    }
                    index2 = cur.getColumnIndex("details");
                    if (index2 >= 0) {
                        // details is a JSON object. docprofile gives the file name under
                        // /docprofile/, title is put before the name with a space, and expertise
                        // stays empty unless the key is present. For example, title "Dr." and name
                        // "Name" give "Dr. Name". A parse error is logged and leaves filename
                        // empty, so the image path checked below becomes the uploads folder
                        // itself.
                        details = cur.getString(index2);
                        if (details != null) {
                            Log.d(tag, "query_doctor_list: refresh: details:" + details);
                            if (details.length() > 0) {
                                try {
                                    JSONObject jb = new JSONObject(details);
                                    filename = "/docprofile/" + jb.optString("docprofile");
                                    subclinic = jb.optString("subclinic");
                                    expertise = "";
                                    room_label = "";
                                    if (jb.has("expertise")) {
                                        expertise = jb.optString("expertise");
                                    }
                                    // With same_department on, a doctor from another subclinic is
                                    // marked not to proceed. The comparison is exact and
                                    // case-sensitive.
                                    if (same_department == true) {
                                        proceed = false;
                                        if (subclinic.equals(PlugginManager.this.Department)) {
                                            proceed = true;
                                        }
                                    }

                                    room_label = jb.optString("room_label");
                                    String prefix = jb.optString("title");
                                    if (prefix.length() > 0){
                                        name = prefix + " " + name;
                                    }
                                    Log.d(tag, "query_doctor_list: expertise: " + expertise + " name:" + name + " subclinic:" + subclinic + " Dept:" + PlugginManager.this.Department + " same:" + same_department + " proceed:" + proceed);
                                    profile_url = jb.optString("profile_url");
                                } catch (JSONException e) {
                                    Log.d(tag, "query_doctor_list: json:" + e.getMessage() + " details:" + details);
                                }
                            }
                        }
                    }
                    // A doctor joins doctor_array only when the image file exists and the
                    // department check passed. Otherwise the row goes to fileAsync.do_svr_action
                    // with the specialist id, profile_url, the target file name and a
                    // venue-specific key ending in _specialist.
                    File image = new File(external_path, "uploads" + filename);
                    if (!image.exists() || proceed == false){
                        fileAsync.do_svr_action(tag + ": query_doctor_list:", specialistid, profile_url, filename, plugin.venueid+"_specialist",  devicemac_adderess, false);
                    }
                    else{
                        try {
                            JSONObject doctorjson = new JSONObject();
                            doctorjson.put("file", "uploads" + filename);
                            doctorjson.put("name", name);
                            doctorjson.put("userid", userid);
                            doctorjson.put("availability", availability);
                            doctorjson.put("subclinic", subclinic);
                            doctorjson.put("room_label", room_label);
                            doctorjson.put("expertise", expertise);
                            doctorjson.put("last_sync", plugin.last_sync);
                            doctor_array.put(doctorjson);
                            // A UserStatus is registered only for users with no cached entry,
                            // seeded from the availability column. Existing entries are left for
                            // the paging step, which updates them from meta data.
                            UserStatus userStatus = SignageApplication.get_user_status(userid);
                            if (userStatus == null){
                                userStatus = new UserStatus();
                                userStatus.user_id = userid;
                                userStatus.availability = availability;
                                SignageApplication.set_user_status(userStatus);
                            }
                            Log.d(tag, "query_doctor_list: refresh: speacia1ist: id:" + id + " expertise:" + expertise +  " specialistid:" + specialistid + " name:" + name + " fileloc:" + filename + " room_label:" + room_label + " subclinic:" + subclinic + " availability:" + availability);
                        } catch (JSONException e) {

                        }
                    }
                } while (cur.moveToNext());

                Log.d(tag, "query_doctor_list: speacia1ist: total specialist:" + doctor_array.length());
                if (doctor_array.length() > 0){
                    // docinfo_array collects one JSON entry per saved page. index3 counts the
                    // pages and names their files doclist0.png, doclist1.png and so on.
                    JSONArray docinfo_array = new JSONArray();
                    int index3 = 0;
                    // each page holds up to two doctors: one at the top half, one at the bottom half
                    for (int i = 0; i < doctor_array.length(); i++){
                        Log.d(tag, "query_doctor_list: refresh: speacia1ist: index:" + i);
                        try {
                            // tobj is the top doctor, drawn in the upper band starting at y 0. The
                            // photo sits at the left, and the text column starts at x 210 with a
                            // wrap width of 531 − 40 = 491 px.
                            JSONObject tobj = doctor_array.getJSONObject(i);
                            String docid1 = tobj.optString("userid"), docid2 = "";
                            // A fresh 712×408 page and a white anti-aliased paint are made for
                            // each pair. The page is recycled after a successful save.
                            Bitmap resultBmp = Bitmap.createBitmap(712, 408, Bitmap.Config.ARGB_8888);
                            Paint mPaint = new Paint();
                            mPaint.setAntiAlias(true);
                            mPaint.setColor( Color.rgb(255, 255, 255));
                            Canvas canvas = new Canvas(resultBmp);
                            int total = 0;
                            File file = new File(external_path, tobj.optString("file"));
                            if(file.exists()){
                                // total counts doctors whose image file exists, even if decoding
                                // it then fails. A file that cannot be decoded is deleted, so on
                                // the next run that doctor goes to fileAsync again.
                                total++;
                                Bitmap mBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                if (mBitmap != null) {
                                    Bitmap outputBitmap = null;
                                    outputBitmap = GLClockDesign.getCircularBitmap(mBitmap);
                                    if (outputBitmap != null) {
                                        canvas.drawBitmap(outputBitmap, 0, 0, mPaint);
                                        outputBitmap.recycle();
                                        StaticLayout layout = null;
                                        TextPaint mTextPaint3 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                                        mTextPaint3.setColor(Color.WHITE);
                                        // The font is loaded from the app's assets each time a
                                        // doctor is drawn. The text is white, with a 5 px dark
                                        // shadow offset by 2 px.
                                        Typeface tf3 = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
                                        mTextPaint3.setTypeface(tf3);
                                        int cmd = Color.rgb(15,15,15);
                                        mTextPaint3.setShadowLayer(5.0f, 2.0f, 2.0f, cmd);
                                        int span = 40;
                                        float text_w = 531;
                                        UserStatus user = SignageApplication.get_user_status(tobj.optString("userid"));
                                        // Live meta data overrides the row. The availability meta
                                        // value replaces the cached UserStatus availability, and
                                        // the terminal_label meta value wins over room_label. If
                                        // both are empty, the label becomes a single space, which
                                        // is stored in UserStatus but gets no "- " prefix, because
                                        // only labels longer than one character get it. For
                                        // example, subclinic "Eye" with room_label "R2" and no
                                        // terminal_label prints "Eye - R2".
                                        String meta_val = mOpenHelper.get_meta_data(tobj.optString("userid"), "availability");
                                        if (user != null){
                                            user.availability = meta_val;
                                        }

                                        meta_val = mOpenHelper.get_meta_data(tobj.optString("userid"), "terminal_label");
                                        if (meta_val.length() == 0){
                                            meta_val = tobj.optString("room_label");
                                        }
                                        if (meta_val.length() == 0){
                                            meta_val = " ";
                                        }
                                        if (user != null){
                                            user.terminal_label = meta_val;
                                        }
                                        if (meta_val.length() > 1){
                                            meta_val = "- " + meta_val;
                                        }
                                        String text =  tobj.optString("name");
                                        Log.d(tag, "query_doctor_list: speacia1ist: " + text);
                                        float text_size = 30.0f;
                                        float last_success = text_size;
                                        // Shrinks the name in 0.5 pt steps from 30 until it fits
                                        // on one 491 px line. last_success trails the size just
                                        // tried, so if nothing fits, the loop ends at 9.5 and the
                                        // size is set back to 10, matching the last layout built.
                                        // name_size then decides how far down the next lines go.
                                        while (text_size >= 10){
                                            mTextPaint3.setTextSize(text_size);
                                            layout = new StaticLayout(text, mTextPaint3,
                                                    (int) (text_w - span), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                                                    true);
                                            if ((layout.getLineCount() <= 1)) {
                                                break;
                                            }
                                            last_success = text_size;
                                            text_size -= 0.5f;
                                        }
                                        if (text_size < 10) {
                                            text_size = last_success;
                                        }
                                        float name_size = text_size;
                                        canvas.save();
                                        canvas.translate(210, 3);
                                        layout.draw(canvas);
                                        canvas.restore();

                                        text = tobj.optString("expertise");
                                        Log.d(tag, "query_doctor_list: refresh: speacia1ist: " + text);
                                        // Expertise may take up to two lines, starting at 28 pt.
                                        // Its block height is estimated as size times line count,
                                        // so two lines at 28 pt give 56 px, and the subclinic line
                                        // is placed below that.
                                        text_size = 28.0f;
                                        last_success = text_size;
                                        while (text_size >= 10){
                                            mTextPaint3.setTextSize(text_size);
                                            layout = new StaticLayout(text, mTextPaint3,
                                                    (int) (text_w - span), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                                                    true);
                                            if ((layout.getLineCount() <= 2)) {
                                                break;
                                            }
                                            last_success = text_size;
                                            text_size -= 0.5f;
                                        }
                                        if (text_size < 10) {
                                            text_size = last_success;
                                        }
                                        float expertise_height = text_size * layout.getLineCount();
                                        canvas.save();
                                        canvas.translate(210, 8 + name_size);
                                        layout.draw(canvas);
                                        canvas.restore();

                                        text = tobj.optString("subclinic") + " " + meta_val;
                                        Log.d(tag, "query_doctor_list: refresh: speacia1ist: " + text);
                                        for (text_size = 30; text_size >= 10; text_size -= 0.5f) {
                                            mTextPaint3.setTextSize(text_size);
                                            layout = new StaticLayout(text, mTextPaint3,
                                                    (int) (text_w - span), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                                                    true);
                                            if ((layout.getLineCount() <= 1)) {
                                                break;
                                            }
                                        }
                                        canvas.save();
                                        canvas.translate(210, name_size + 19 + expertise_height);
                                        layout.draw(canvas);
                                        canvas.restore();
                                    }
                                }
                                else{
                                    file.delete();
                                }
                            }
                            // The next doctor, if there is one, fills the lower band starting at y
                            // 200 with the same layout. Its name is fixed at y 204, and the lines
                            // after it are offset from 200 instead of 0. With an odd number of
                            // doctors, the last page has only the top doctor and docid2 stays
                            // empty.
                            if ((i + 1) < doctor_array.length()) {
                                JSONObject tobj2 = doctor_array.getJSONObject(i + 1);
                                docid2 = tobj2.optString("userid");
                                File file2 = new File(external_path, tobj2.optString("file"));
                                if (file2.exists()){
                                    total ++;
                                    int top2 = 200;
                                    Bitmap mBitmap2 = BitmapFactory.decodeFile(file2.getAbsolutePath());
                                    if (mBitmap2 != null) {
                                        Bitmap outputBitmap = null;
                                        outputBitmap = GLClockDesign.getCircularBitmap(mBitmap2);
                                        if (outputBitmap != null) {
                                            canvas.drawBitmap(outputBitmap, 0, top2, mPaint);
                                            outputBitmap.recycle();
                                            StaticLayout layout = null;
                                            TextPaint mTextPaint4 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                                            mTextPaint4.setColor(Color.WHITE);
                                            Typeface tf4 = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
                                            mTextPaint4.setTypeface(tf4);
                                            int cmd = Color.rgb(15,15,15);
                                            mTextPaint4.setShadowLayer(5.0f, 2.0f, 2.0f, cmd);
                                            int span = 40;
                                            float text_w = 531;


                                            UserStatus user = SignageApplication.get_user_status(tobj2.optString("userid"));
                                            String meta_val = mOpenHelper.get_meta_data(tobj2.optString("userid"), "availability");
                                            if (user != null){
                                                user.availability = meta_val;
                                            }

                                            meta_val = mOpenHelper.get_meta_data(tobj2.optString("userid"), "terminal_label");
                                            if (meta_val.length() == 0){
                                                meta_val = tobj2.optString("room_label");
                                            }
                                            if (meta_val.length() == 0){
                                                meta_val = " ";
                                            }
                                            if (user != null){
                                                user.terminal_label = meta_val;
                                            }

                                            if (meta_val.length() > 1){
                                                meta_val = "- " + meta_val;
                                            }
                                            Log.d(tag, "query_doctor_list: refresh: speacia1ist: 2.1: ");

                                            String text =  tobj2.optString("name");
                                            Log.d(tag, "query_doctor_list: refresh: speacia1ist: 2: " + text);
                                            float text_size = 30.0f;
                                            float last_success = text_size;
                                            while (text_size >= 10){
                                                mTextPaint4.setTextSize(text_size);
                                                layout = new StaticLayout(text, mTextPaint4,
                                                        (int) (text_w - span), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                                                        true);
                                                if ((layout.getLineCount() <= 1)) {
                                                    break;
                                                }
                                                last_success = text_size;
                                                text_size -= 0.5f;
                                            }
                                            if (text_size < 10) {
                                                text_size = last_success;
                                            }
                                            float name_size = text_size;
                                            Log.d(tag, "query_doctor_list: refresh: speacia1ist: 2.2: ");
                                            canvas.save();
                                            canvas.translate(210, 204);
                                            layout.draw(canvas);
                                            canvas.restore();

                                            text = tobj2.optString("expertise");
                                            Log.d(tag, "query_doctor_list: refresh: speacia1ist: 2: " + text);
                                            text_size = 28.0f;
                                            last_success = text_size;
                                            while (text_size >= 10){
                                                mTextPaint4.setTextSize(text_size);
                                                layout = new StaticLayout(text, mTextPaint4,
                                                        (int) (text_w - span), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                                                        true);
                                                if ((layout.getLineCount() <= 2)) {
                                                    break;
                                                }
                                                last_success = text_size;
                                                text_size -= 0.5f;
                                            }
                                            if (text_size < 10) {
                                                text_size = last_success;
                                            }
                                            Log.d(tag, "query_doctor_list: refresh: speacia1ist: 2.2: ");
                                            canvas.save();
                                            canvas.translate(210, top2 + 9 + name_size);
                                            layout.draw(canvas);
                                            canvas.restore();
                                            float expertise_height = text_size * layout.getLineCount();

                                            text = tobj2.optString("subclinic") + " " + meta_val;
                                            Log.d(tag, "query_doctor_list: refresh: speacia1ist: 2: " + text);
                                            for (text_size = 30; text_size >= 10; text_size -= 0.5f) {
                                                mTextPaint4.setTextSize(text_size);
                                                layout = new StaticLayout(text, mTextPaint4,
                                                        (int) (text_w - span), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                                                        true);
                                                if ((layout.getLineCount() <= 1)) {
                                                    break;
                                                }
                                            }
                                            Log.d(tag, "query_doctor_list: refresh: speacia1ist: 2.2: ");
                                            canvas.save();
                                            // For the lower doctor, expertise_height comes from
                                            // the two-line layout after drawing, so the subclinic
                                            // line lands at name_size + 200 + 20 +
                                            // expertise_height.
                                            canvas.translate(210, name_size + top2 + 20 + expertise_height);
                                            layout.draw(canvas);
                                            canvas.restore();
                                            Log.d(tag, "query_doctor_list: refresh: speacia1ist: 2.3: ");
                                        }
                                    }
                                    else{
                                        file2.delete();
                                    }
                                }
                            }
                            Log.d(tag, "query_doctor_list: refresh: speacia1ist: 3.1: ");
                            // Each page entry records the saved path, how many of its doctors were
                            // found on disk, both user ids (docid2 is empty for a doctor alone on
                            // a page), a fixed 5000 display duration and the plugin's last_sync.
                            // An IOException while saving is logged, and the entry is still added.
                            JSONObject obj = new JSONObject();
                            File file4 = new File(external_path,"uploads/doclist" + index3 + ".png");
                            FileOutputStream out;
                            obj.put("file", file4.getAbsolutePath());
                            obj.put("total_doctor", total);
                            obj.put("docid1", docid1);
                            obj.put("docid2", docid2);
                            obj.put("duration", 5000.0);
                            obj.put("last_sync", plugin.last_sync);
                            obj.put("always_inner_view", false);
                            try {
                                out = new FileOutputStream(file4);
                                resultBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                                out.close();
                                resultBmp.recycle();
                            }
                            catch (IOException e){
                                Log.d(tag, "query_doctor_list: refresh: speacia1ist: 9.2: " + e.getMessage());
                            }
                            docinfo_array.put(obj);
                            Log.d(tag, "query_doctor_list: speacia1ist: 10.2: ");
                        }
                        catch (JSONException e){
                            Log.d(tag, "query_doctor_list: speacia1ist: 10.2: " + e.getMessage());
                            // A JSON error stops paging at that pair. Pages already built are
                            // still broadcast below.
                            break;
                        }

                        // This extra increment, together with the loop's own, moves two doctors
                        // per page: with five doctors the pages hold indexes 0 and 1, 2 and 3, and
                        // 4 alone.
                        i++;
                        index3++;
                    }

                    Log.d(tag, "query_doctor_list: speacia1ist: " + docinfo_array.length());

                    // Update type 25 under plugginid "doctor_status" carries the page list in
                    // jarray and the full per-doctor list in docarray, so receivers get both the
                    // images and the raw fields.
                    Intent intent = new Intent("SERVICE_UPDATE");
                    intent.putExtra("update_type", 25);
                    intent.putExtra("plugginid", "doctor_status");
                    intent.putExtra("jarray", docinfo_array.toString());
                    intent.putExtra("docarray", doctor_array.toString());
                    intent.putExtra("enlarge_scale", 1.0f);
                    intent.putExtra("always_inner_view", false);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
            cur.close();
        }
    }
    /**
     * Starts a sync for the one plugin whose keyid equals pluginid, through
     * ChkServer.get_local_data, but only if that plugin's local_sync_only flag matches the
     * manager's. It does not move pluggin_sync_index. When nothing qualifies, the pass counts as
     * finished: query_done becomes true and last_sync is stamped.
     */
    public void firstSyncData(String pluginid, BaseService.UpdateHandler mHandler){
        Iterator it;
        ActifPluggin plugin = null;
        _mutex.lock();
        boolean found = false;
        it = pluggin_sync_list.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            plugin = (ActifPluggin) pluggin_sync_list.get(key);
            Log.d(tag, "firstSyncData: plugin_sync: firstSyncData, pluggin sync index:" + pluggin_sync_index + " id:" + plugin.keyid + " local_sync_only:" + local_sync_only  + " actifPluggin.local_sync_only:"+ plugin.local_sync_only);
            if (pluginid.equals(plugin.keyid)){
                boolean do_download = false;
                if (local_sync_only == plugin.local_sync_only){
                    do_download = true;
                }
                if (do_download){
                    // Each sync gets a new ChkServer carrying the plugin and the handler that
                    // get_local_data is given. The call is made while _mutex is held.
                    ChkServer chkServer = new ChkServer(context, "https://www.signage-host.example/", "apps");
                    chkServer.actifPluggin = plugin;
                    chkServer.thread_safe = true;
                    chkServer.TAG = tag + ": firstSyncData";
                    chkServer.mHandler = mHandler;
                    chkServer.get_local_data(tag + ": firstSyncData");
                    Log.d(tag, "firstSyncData: plugin_sync: found: firstSyncData, pluggin sync index:" + pluggin_sync_index + " id:" + plugin.keyid);
                    found = true;
                    break;
                }
            }
        }
        if (found == false){
            Log.d(tag, "firstSyncData: plugin_sync: firstSyncData, not found!");
            query_done = true;
            last_sync = System.currentTimeMillis();
        }
        _mutex.unlock();
    }
    /**
     * Starts the next sync in round-robin order. It scans pluggin_sync_list for the first plugin
     * after pluggin_sync_index whose local_sync_only flag matches the manager's, hands it to
     * ChkServer.get_local_data and stores its position. For example, with the index at -1 and
     * entries A (flag mismatch) then B (match), B starts and the index becomes 1. If the end is
     * reached with no match, the index goes back to -1 and the pass ends with query_done true and
     * last_sync stamped.
     */
    public void firstSyncData(BaseService.UpdateHandler mHandler){
        Iterator it;
        ActifPluggin plugin = null;
        _mutex.lock();
        int index = 0;
        boolean found = false;
        it = pluggin_sync_list.keySet().iterator();
        // If the map shrank since the last call, the stored index can be past its end. Resetting
        // it to -1 restarts from the first entry instead of finding nothing. Positions only stay
        // meaningful while the map is unchanged, because HashMap iteration order can shift when
        // entries are added or removed.
        if (pluggin_sync_index >= pluggin_sync_list.size()){
            pluggin_sync_index = -1;
        }
        while (it.hasNext()) {
            String key = (String) it.next();
            plugin = (ActifPluggin) pluggin_sync_list.get(key);
            Log.d(tag, "firstSyncData: plugin_sync: firstSyncData, index:" + index + " pluggin sync index:" + pluggin_sync_index + " id:" + plugin.keyid + " local_sync_only:" + local_sync_only  + " actifPluggin.local_sync_only:"+ plugin.local_sync_only);
            if (index > pluggin_sync_index){
                boolean do_download = false;
                if (local_sync_only == plugin.local_sync_only){
                    do_download = true;
                }
                if (do_download){
                    ChkServer chkServer = new ChkServer(context, "https://www.signage-host.example/", "apps");
                    chkServer.actifPluggin = plugin;
                    chkServer.thread_safe = true;
                    chkServer.TAG = tag + ": firstSyncData";
                    chkServer.mHandler = mHandler;
                    chkServer.get_local_data(tag + ": firstSyncData");
                    pluggin_sync_index = index;
                    Log.d(tag, "firstSyncData: plugin_sync: found: firstSyncData, pluggin sync index:" + pluggin_sync_index + " id:" + plugin.keyid);
                    found = true;
                    break;
                }
            }
            index ++;
        }
        if (found == false){
            Log.d(tag, "firstSyncData: plugin_sync: firstSyncData, not found!");
            pluggin_sync_index = -1;
            query_done = true;
            last_sync = System.currentTimeMillis();
        }
        _mutex.unlock();
    }
    /**
     * Logs every plugin in both maps with the cursor, cmdid and draw_style. It holds _mutex so the
     * iteration does not race with additions or removals.
     */
    public void listAllpluggin(){
        Iterator it;
        String key;
        ActifPluggin plugin = null;
        _mutex.lock();
        it = pluggin_sync_list.keySet().iterator();
        while (it.hasNext()) {
            key = (String) it.next();
            plugin = (ActifPluggin) pluggin_sync_list.get(key);
            if (plugin != null) {
                Log.d(tag, "listAllpluggin: query_done:" + query_done + " sync plugginid:" + plugin.keyid + " pluggin_sync_index:" + pluggin_sync_index + " cmd:" + plugin.cmdid + " draw_style:" + plugin.draw_style);
            }
        }
        it = pluggin_list.keySet().iterator();
        while (it.hasNext()) {
            key = (String) it.next();
            plugin = (ActifPluggin) pluggin_list.get(key);
            if (plugin != null) {
                Log.d(tag, "listAllpluggin: list plugginid:" + plugin.keyid + " pluggin_sync_index:" + pluggin_sync_index + " cmd:" + plugin.cmdid + " draw_style:" + plugin.draw_style);
            }
        }
        _mutex.unlock();

    }
    /**
     * Handles one plugin per call. It finds the entry at position pluggin_index + 1 in
     * pluggin_list, chooses the work by its draw_style, then advances pluggin_index and wraps it
     * to -1 after the last entry. With three plugins, successive calls handle positions 0, 1, 2,
     * then 0 again. A draw_style not listed in the switch does nothing but still uses up its turn.
     */
    public void query_pluggin(String pluginid){
        Iterator it;
        ActifPluggin plugin = null;
        _mutex.lock();
        {
            Log.d(tag, "query_pluggin: " + " size:" + pluggin_list.size());
            it = pluggin_list.keySet().iterator();
            int index = -1;
            while (it.hasNext()) {
                index ++;
                String key = (String) it.next();
                plugin = (ActifPluggin) pluggin_list.get(key);
                Log.d(tag, "query_pluggin: plugginid:" + plugin.keyid + " pluggin_index:" + pluggin_index + " index:" + index + " cmd:" + plugin.cmdid + " draw_style:" + plugin.draw_style + " size:" + pluggin_list.size());
                if (index > pluggin_index){
                    switch (plugin.draw_style){
                        case 0:
                            plugin.generate_pluggin_texture0();
                            break;
                        case 1:
                            {
                            // Draw style 1 is a carousel. The plugin's JSON array, stored in
                            // meta_data under ("pluggin", keyid), is cut into chunks of
                            // limit_count items, and each chunk is passed to
                            // generate_pluggin_texture1 with a running file index. For 20 items
                            // and limit_count 8, the chunks are [0,8), [8,16) and [16,20), with
                            // file indexes 0, 1 and 2. The equal-bounds check ends the loop when
                            // limit_count is 0 instead of looping forever.
                            JSONArray plugin_source_array = new JSONArray();
                            String ret = mOpenHelper.get_meta_data("pluggin", plugin.keyid);
                            try {
                                JSONArray carousel_array = new JSONArray(ret);

                                int index2 = 0;
                                int fileindex = 0;
                                while (index2 < carousel_array.length()){
                                    int s_index = index2;
                                    int e_index = index2 + plugin.limit_count;
                                    if (e_index > carousel_array.length()){
                                        e_index = carousel_array.length();
                                    }
                                    if (e_index == s_index){
                                        break;
                                    }
                                    JSONObject obj1 = plugin.generate_pluggin_texture1(carousel_array, s_index, e_index, fileindex);
                                    fileindex ++;
                                    index2 = e_index;
                                    if (obj1 != null){
                                        plugin_source_array.put(obj1);
                                    }
                                }

                                // Each child adds its generate_pluggin_texture2 result after the
                                // carousel entries, so the broadcast lists the parent's chunks
                                // first.
                                for (java.util.Iterator obj_it = plugin.child_pluggin_list.keySet().iterator(); obj_it.hasNext(); ) {
                                    String obj_key = (String) obj_it.next();
                                    ActifPluggin child_plugin = (ActifPluggin) plugin.child_pluggin_list.get(obj_key);
                                    Log.d(tag, "query_pluggin:  in query plugginid: child:" + child_plugin.keyid + " pluggin_index:" + pluggin_index + " index:" + index + " cmd:" + child_plugin.cmdid + " draw_style:" + child_plugin.draw_style + " size:" + pluggin_list.size());
                                    JSONObject obj2 = child_plugin.generate_pluggin_texture2();
                                    if (obj2 != null){
                                        plugin_source_array.put(obj2);
                                    }
                                }
                                {
                                    // Update type 26 sends the combined entries for this plugin.
                                    // If the stored array fails to parse, this whole block is
                                    // skipped and nothing is broadcast for the plugin.
                                    Intent intent = new Intent("SERVICE_UPDATE");
                                    intent.putExtra("update_type", 26);
                                    intent.putExtra("plugginid", plugin.keyid);
                                    intent.putExtra("jarray", plugin_source_array.toString());
                                    intent.putExtra("enlarge_scale", plugin.enlarge_scale);
                                    intent.putExtra("always_inner_view", true);
                                    intent.putExtra("always_single_mode", true);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }
                            }
                            catch (JSONException e){

                            }
                            }
                            break;
                        case 2:
                            {
                            // Draw style 2 starts with the plugin's own generate_pluggin_texture2
                            // entry and then adds its children. A child with draw_style 1 adds
                            // carousel chunks cut by the child's limit_count from the child's
                            // stored array and passed to the parent's generate_pluggin_texture1;
                            // any other child adds its own texture2 entry. A child whose stored
                            // array fails to parse adds nothing, but the broadcast still goes out.
                            JSONArray plugin_source_array = new JSONArray();
                            JSONObject obj = plugin.generate_pluggin_texture2();
                            if (obj != null){
                                plugin_source_array.put(obj);
                            }

                            for (java.util.Iterator obj_it = plugin.child_pluggin_list.keySet().iterator(); obj_it.hasNext(); ) {
                                String obj_key = (String) obj_it.next();
                                ActifPluggin child_plugin = (ActifPluggin) plugin.child_pluggin_list.get(obj_key);
                                Log.d(tag, "query_pluggin:  in query plugginid: child:" + child_plugin.keyid + " pluggin_index:" + pluggin_index + " index:" + index + " cmd:" + child_plugin.cmdid + " draw_style:" + child_plugin.draw_style + " size:" + pluggin_list.size());
                                switch (child_plugin.draw_style){
                                    case 1:
                                        String meta_value = mOpenHelper.get_meta_data("pluggin", child_plugin.keyid);
                                        Log.d(tag, "query_pluggin:  in query plugginid: child:" + child_plugin.keyid + " pluggin_index:" + pluggin_index + " index:" + index + " cmd:" + child_plugin.cmdid + " draw_style:" + child_plugin.draw_style + " meta_value:" + meta_value);
                                        try {
                                            JSONArray carousel_info = new JSONArray(meta_value);
                                            int index3 = 0;
                                            int fileindex3 = 0;
                                            while (index3 < carousel_info.length()){
                                                int s_index2 = index3;
                                                int e_index2 = index3 + child_plugin.limit_count;
                                                if (e_index2 > carousel_info.length()){
                                                    e_index2 = carousel_info.length();
                                                }
                                                if (e_index2 == s_index2){
                                                    break;
                                                }
                                                JSONObject obj3 = plugin.generate_pluggin_texture1(carousel_info, s_index2, e_index2, fileindex3);
                                                fileindex3 ++;
                                                index3 = e_index2;
                                                if (obj3 != null){
                                                    plugin_source_array.put(obj3);
                                                }
                                            }
                                        }
                                        catch (JSONException e2){
                                        }
                                        break;
                                    default:
                                        JSONObject obj2 = child_plugin.generate_pluggin_texture2();
                                        if (obj2 != null){
                                            plugin_source_array.put(obj2);
                                        }
                                        break;
                                }
                            }
                                Intent intent = new Intent("SERVICE_UPDATE");
                                intent.putExtra("update_type", 26);
                                intent.putExtra("plugginid", plugin.keyid);
                                intent.putExtra("jarray", plugin_source_array.toString());
                                intent.putExtra("enlarge_scale", plugin.enlarge_scale);
                                intent.putExtra("always_inner_view", true);
                                intent.putExtra("always_single_mode", true);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        }
                            break;
                        // 167 and 2000 are the draw styles set by addDoctorListPluggin and
                        // addCommitteePluggin. They send those two built-in plugins to
                        // query_doctor_list and generate_committe_images.
                        case 167:
                            query_doctor_list(plugin);
                            break;
                        case (int) 2000:
                            plugin.generate_committe_images("query_pluggin: ", fileAsync);
                            break;
                    }
                    // Only one plugin is handled per call; this break leaves the scan once it has
                    // been handled.
                    break;
                }
            }
            // Adding one lands on the position just handled, because whenever an entry exists past
            // pluggin_index, the first such index is pluggin_index + 1.
            pluggin_index ++;
            if (pluggin_index >= pluggin_list.size()){
                pluggin_index = -1;
            }
            Log.d(tag, "query_pluggin:  in query plugginid:done next pluggin_index:" + pluggin_index + " index:" + index);
        }
        _mutex.unlock();
    }

    /**
     * Continues a sync pass while query_done is false, with the same round-robin rule as
     * firstSyncData(handler): the next plugin after pluggin_sync_index with a matching
     * local_sync_only flag is started and its position stored. Once no further plugin qualifies,
     * the pass ends: the index is reset, query_done is set and last_sync is stamped.
     */
    public void processWhenDone(BaseService.UpdateHandler mHandler){
        if (query_done == false)
        {
            _mutex.lock();
            Iterator it;
            ActifPluggin plugin = null;
            int index = 0;
            boolean found = false;
            it = pluggin_sync_list.keySet().iterator();
            if (pluggin_sync_index >= pluggin_sync_list.size()){
                pluggin_sync_index = -1;
            }
            while (it.hasNext()) {
                String key = (String) it.next();
                plugin = (ActifPluggin) pluggin_sync_list.get(key);
                if (index > pluggin_sync_index){
                    boolean do_download = false;
                    if (local_sync_only == plugin.local_sync_only){
                        do_download = true;
                    }
                    if (do_download){
                        ChkServer chkServer = new ChkServer(context, "https://www.signage-host.example/", "apps");
                        chkServer.actifPluggin = plugin;
                        chkServer.thread_safe = true;
                        chkServer.TAG = tag + ": processWhenDone";
                        chkServer.mHandler = mHandler;
                        chkServer.get_local_data(tag);
                        pluggin_sync_index = index;
                        Log.d(tag, "processWhenDone: pluggin sync index:" + pluggin_sync_index + " id:" + plugin.keyid);
                        found = true;
                        break;
                    }
                }
                index ++;
            }
            if (found == false){
                pluggin_sync_index = -1;
                query_done = true;
                last_sync = System.currentTimeMillis();
            }
            _mutex.unlock();
        }
    }
    /**
     * Removes the plugin named by keyid from pluggin_sync_list and from the map that displays it.
     * That is its parent's child_pluggin_list when parentkey names a plugin in pluggin_list, and
     * pluggin_list itself otherwise. A missing parentkey is treated as empty.
     */
    public void removePluggin(MixedArray jb){
        _mutex.lock();

        String keyid = jb.getString("keyid");
        String parentkey = jb.getString("parentkey");
        if (parentkey == null)
            parentkey = "";

        pluggin_sync_list.remove(keyid);
        ActifPluggin parent_plugin = (ActifPluggin) pluggin_list.get(parentkey);
        if (parent_plugin != null){
            parent_plugin.child_pluggin_list.remove(keyid);
        }
        else {
            pluggin_list.remove(keyid);
        }
        _mutex.unlock();
    }
    /**
     * Sets venueid and fills the manager from the venue's stored settings, each a PHP-serialized
     * array decoded with Pherialize. venueid is assigned first because addCommitteePluggin builds
     * its query string from it. The committee plugin is added when enable_committee_display is
     * "1". committe_display_max_time is read as seconds, so 8 gives 8000 ms, and a missing key
     * gives 5000 ms.
     */
    void loadPluggin(String venueid){
        SQLiteDatabase db;
        String key = "", value ="";
        this.venueid = venueid;
        String ret = mOpenHelper.get_meta_data(venueid, "committee_display");
        if (ret != null) {
            if (ret.length() > 0) {
                MixedArray jb = (MixedArray) Pherialize.unserialize(ret).toArray();

                if (jb.containsKey("enable_committee_display")) {
                    String s = jb.getString("enable_committee_display");
                    if (s.equals("1")) {
                        enable_committee_display = true;
                        float max_time = 5000;
                        if (jb.containsKey("committe_display_max_time")){
                            max_time = jb.getFloat("committe_display_max_time");
                            max_time = max_time * 1000;
                        }
                        addCommitteePluggin(max_time);
                    }
                }
            }
        }
        db = mOpenHelper.getReadableDB();
        // first pass: top-level plugins, so that children can find their parent in the second pass
        Cursor data_cur = db.rawQuery("Select meta_value,meta_key from meta_data where meta_id='pluggin_keyid'", null);
        key = "";
        value = "";
        if (data_cur != null) {
        if (data_cur.getCount() > 0) {
            // key and value keep the previous row's contents if a column is absent; the query
            // selects both columns, so each row normally sets both.
            data_cur.moveToFirst();
            do {
                int index = data_cur.getColumnIndex("meta_value");
                if (index >= 0) {
                    value = data_cur.getString(index);
                }
                index = data_cur.getColumnIndex("meta_key");
                if (index >= 0) {
                    key = data_cur.getString(index);
                }

                Log.d(tag, "loadPluggin: key:" + key + " val:" + value);
                if (value.length() > 0){
                try {
                    MixedArray jb = (MixedArray) Pherialize.unserialize(value).toArray();
                    if (jb != null) {
                        Log.d(tag, "loadPluggin:" + jb.toString());
                        // Only rows whose enable value is "1" are added, and in this pass only
                        // those with a null or empty parentkey. A row that fails to unserialize is
                        // logged and skipped.
                        if (jb.containsKey("enable")){
                            String s = jb.getString("enable");
                            if (s.equals("1")) {
                                String parentkey = jb.getString("parentkey");
                                if (parentkey == null) {
                                    addPluggin(jb);
                                }
                                else if (parentkey.length() == 0) {
                                    addPluggin(jb);
                                }
                            }
                        }
                    }
                }
                catch (PherializeException e){
                        Log.d(tag, "loadPluggin: 2." + e.getMessage());
                }
            }
            }while(data_cur.moveToNext());
        }
        }

        // second pass: child plugins
        data_cur = db.rawQuery("Select meta_value,meta_key from meta_data where meta_id='pluggin_keyid'", null);
        key = "";
        value = "";
        if (data_cur != null) {
            if (data_cur.getCount() > 0) {
                data_cur.moveToFirst();
                do {
                    int index = data_cur.getColumnIndex("meta_value");
                    if (index >= 0) {
                        value = data_cur.getString(index);
                    }
                    index = data_cur.getColumnIndex("meta_key");
                    if (index >= 0) {
                        key = data_cur.getString(index);
                    }

                    Log.d(tag, "loadPluggin: 3. key:" + key + " val:" + value);
                    if (value.length() > 0){
                        try {
                            MixedArray jb = (MixedArray) Pherialize.unserialize(value).toArray();
                            if (jb != null) {
                                Log.d(tag, "loadPluggin: " + jb.toString());
                                if (jb.containsKey("enable")){
                                    String s = jb.getString("enable");
                                    if (s.equals("1")) {
                                        String parentkey = jb.getString("parentkey");
                                        // Only children with a non-empty parentkey are added in
                                        // this pass. addPluggin attaches each one to its parent
                                        // when that parent is in pluggin_list, and otherwise
                                        // places it at top level.
                                        if (parentkey != null) {
                                            if (parentkey.length() > 0) {
                                                addPluggin(jb);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        catch (PherializeException e){
                            Log.d(tag, "loadPluggin: 3." + e.getMessage());
                        }
                    }
                }while(data_cur.moveToNext());
            }
        }
        // offset_enabled changes only when the option_setting array has the key; otherwise it
        // keeps its earlier value. The same holds for qos_mode and ward_info_mode below.
        ret = mOpenHelper.get_meta_data(venueid, "option_setting");
        if (ret != null) {
            if (ret.length() > 0) {
                MixedArray jb = (MixedArray) Pherialize.unserialize(ret).toArray();
                if (jb.containsKey("offset_enabled")){
                    String s = jb.getString("offset_enabled");
                    if (s.equals("1")){
                        offset_enabled = true;
                    }
                    else{
                        offset_enabled = false;
                    }
                }
            }
        }

        Log.d(tag, "loadPluggin: " + venueid);
        // The qos_mode settings array also supplies ward_info_mode, which get_qos_image forwards
        // in its broadcast.
        ret = mOpenHelper.get_meta_data(venueid, "qos_mode");
        Log.d(tag, "loadPluggin: 2");
        if (ret != null) {
            Log.d("qos_mode.2",ret);
            if (ret.length() > 0) {
                Log.d(tag, "loadPluggin:" + ret);
                MixedArray jb = (MixedArray) Pherialize.unserialize(ret).toArray();
                if (jb.containsKey("qos_mode")){
                    String s = jb.getString("qos_mode");
                    if (s.equals("1")){
                        qos_mode = true;
                    }
                    else{
                        qos_mode = false;
                    }
                }
                if (jb.containsKey("ward_info_mode")){
                    String s = jb.getString("ward_info_mode");
                    if (s.equals("1")){
                        ward_info = true;
                    }
                    else{
                        ward_info = false;
                    }
                }
            }
        }
    }
    /**
     * Draws the bitmap from GLClockDesign.getCircularBitmap at (5, top), and capterinfo's
     * committee_name to its right at (229, top) in white with a dark shadow. The text wraps at 425
     * − 10 = 415 px. Style "1" starts at 48 pt and shrinks in 0.5 pt steps until the layout is at
     * most 100 px tall. Any other style starts at 34 pt and shrinks until the name fits on one
     * line. If nothing fits, the layout built at 10 pt is drawn, and nothing is drawn at all if
     * getCircularBitmap returns null.
     */
    void drawPic(Context context, Canvas canvas, Bitmap photo, JSONObject capterinfo, float top, String style, int rad) {
        Bitmap outputBitmap = null;
        outputBitmap = GLClockDesign.getCircularBitmap(photo, rad);
        if (outputBitmap != null) {
            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            canvas.drawBitmap(outputBitmap, 5, top, mPaint);
            outputBitmap.recycle();
                StaticLayout layout = null;
                TextPaint mTextPaint3 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                mTextPaint3.setColor(Color.WHITE);
                Typeface tf3 = Typeface.createFromAsset(context.getResources().getAssets(), "Fonts/PTF75F.ttf");
                mTextPaint3.setTypeface(tf3);
                int cmd = Color.rgb(15, 15, 15);
                mTextPaint3.setShadowLayer(5.0f, 2.0f, 2.0f, cmd);

                int span = 10;
                float text_w = 425;
                String text = capterinfo.optString("committee_name");
                Log.d(tag, "drawPic:" + text);
                float text_size = 30;
                String s_style = style;
                if (s_style.equals("1")) {
                    text_size = 48;
                } else {
                    text_size = 34;
                }
                for (; text_size >= 10; text_size -= 0.5f) {
                    mTextPaint3.setTextSize(text_size);
                    layout = new StaticLayout(text, mTextPaint3,
                            (int) (text_w - span), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                            true);
                    if (s_style.equals("1")) {
                        if ((layout.getHeight() <= 100)) {
                            break;
                        }
                    } else {
                        if ((layout.getLineCount() == 1)) {
                            break;
                        }
                    }
                }
                canvas.save();
                canvas.translate(229, top);
                layout.draw(canvas);
                canvas.restore();
        }
    }
    /**
     * Creates or refreshes the plugin for jb's keyid under _mutex. An existing plugin is found
     * through pluggin_sync_list and updated in place by assignPluggin, without moving it between
     * maps. A new plugin goes into pluggin_sync_list and then into its parent's child_pluggin_list
     * when parentkey names a plugin already in pluggin_list, or otherwise into pluggin_list itself
     * unless sync_only is "1". A child whose parent is not yet loaded therefore becomes top-level,
     * which is why loadPluggin adds parents first.
     */
    public ActifPluggin addPluggin(MixedArray jb){
        ActifPluggin plugin ;
        boolean add_it = false;
        _mutex.lock();
        String keyid = jb.getString("keyid");
        String parentkey = jb.getString("parentkey");
        if (parentkey == null)
            parentkey = "";
        plugin = (ActifPluggin)  pluggin_sync_list.get(keyid);
        if (plugin == null){
            plugin = new ActifPluggin(context);
            add_it = true;
        }
        Log.d(tag, "ActifPluggin: in query plugginid:add pluggin keyid:" + keyid + " parentkey:" + parentkey);
        assignPluggin(plugin, keyid, jb);
        if (add_it == true) {
            pluggin_sync_list.put(keyid, plugin);

            // The parent is looked up in pluggin_list only, so a parent added as sync_only
            // receives no children, and its children are placed at top level instead.
            ActifPluggin parent_pluggin = (ActifPluggin) pluggin_list.get(parentkey);
            if (parent_pluggin != null) {
                Log.d(tag, "ActifPluggin: in query plugginid:2 add pluggin keyid:" + keyid + " parentkey:" + parentkey);
                parent_pluggin.child_pluggin_list.put(keyid, plugin);
            } else {
                boolean add = true;
                if (jb.containsKey("sync_only")){
                    String sync_only = jb.getString("sync_only");
                    if (sync_only.equals("1")) {
                        add = false;
                    }
                }
                if (add) {
                    pluggin_list.put(keyid, plugin);
                }
            }
        }
        _mutex.unlock();
        return (plugin);
    }
    /**
     * Copies display settings from the serialized array onto the plugin. square_img is always
     * reset to false, and limit_count defaults to 8 and duration to 5000 when their keys are
     * absent. sync_link is built from cmdid, so cmdid 12 gives "id=4000&subid=12".
     */
    void assignPluggin(ActifPluggin plugin, String keyid, MixedArray jb){
        plugin.cmdid = jb.getInt("cmdid");
        plugin.keyid = keyid;
        plugin.attach_id = jb.getString("syncid");
        plugin.caption = jb.getString("title");
        plugin.side_caption = jb.getString("side_caption");
        plugin.draw_style = jb.getInt("draw_style");
        plugin.file_field = jb.getString("file_field");
        plugin.line1_field = jb.getString("line1_field");
        plugin.line2_field = jb.getString("line2_field");
        plugin.line2_label = jb.getString("line2_label");
        plugin.line3_field = jb.getString("line3_field");
        plugin.line3_label = jb.getString("line3_label");
        plugin.square_img = false;
        plugin.status_field = jb.getString("status_field");
        plugin.status_value = jb.getString("status_value");
        plugin.enlarge_scale = jb.getFloat("enlarge_scale");
        if (jb.containsKey("limit_count")) {
            plugin.limit_count = jb.getInt("limit_count");
        }
        else {
            plugin.limit_count = 8;
        }
        if (jb.containsKey("duration")) {
            plugin.duration = jb.getFloat("duration");
        }
        else {
            plugin.duration = 5000;
        }
        plugin.sync_link = "id=4000&subid=" + plugin.cmdid;
    }
    /**
     * Returns the "committee_list" plugin, creating it if pluggin_list lacks it, and resets its
     * fields on every call, including duration and a query string built from venueid and the
     * device id. draw_style 2000 sends it to generate_committe_images in query_pluggin. Only a new
     * plugin is put into both maps, under _mutex.
     */
    public ActifPluggin addCommitteePluggin(float duration){
        ActifPluggin plugin ;
        boolean add_it = false;

        plugin = (ActifPluggin)  pluggin_list.get("committee_list");
        if (plugin == null){
            plugin = new ActifPluggin(context);
            add_it = true;
        }

        plugin.cmdid = 2000;
        plugin.keyid = "committee_list";
        plugin.attach_id = "id";
        plugin.file_field = "filename";
        plugin.link_field = "link";
        plugin.subfolder = true;
        plugin.draw_style = 2000;
        plugin.duration = duration;
        plugin.querystr =  "id=2000&venueid=" + venueid + "&deviceid="+ SignageApplication.getDeviceId(context);
        Log.d(tag, "addCommitteePluggin:" + plugin.querystr + " insert:" + add_it);

        if (add_it == true) {
            _mutex.lock();
            pluggin_list.put(plugin.keyid, plugin);
            pluggin_sync_list.put(plugin.keyid, plugin);
            _mutex.unlock();
        }

        return (plugin);
    }
}
