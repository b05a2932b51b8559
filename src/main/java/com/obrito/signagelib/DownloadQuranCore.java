/*
 * Runs background download jobs, chosen by the int "download_type" extra, on the worker thread of
 * an IntentService, which handles one intent at a time. The jobs fetch reciter voice files and
 * surah text, clock theme files, background theme images, and committee photos that are then drawn
 * into card images. Files are streamed over HTTP into a temporary file named from the current time
 * in the external storage root, then renamed onto the target name. Progress and completion go out
 * as local broadcasts, and metadata is saved through the application's database helper so later
 * runs can skip finished work or rebuild the committee cards offline.
 */
package com.obrito.signagelib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLClockDesign;
import com.bravivex.lib.QuranDBHandler;
import com.bravivex.lib.BravivexApplication;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadQuranCore extends IntentService {
 
        public static final String FILENAME = "filename";
        public static final String FILEPATH = "filepath";
        public static final String RESULT = "result";
        /**
         * Action for every progress and completion broadcast sent by this service, so receivers
         * must register for this exact string. The "result" extra tells the jobs apart:
         * 2000/1500/1000 for clock themes, 200/150/100 for voice and verse work, and 1000 alone
         * for background themes.
         */
        public static final String NOTIFICATION = "DOWNLOAD_PROGRESS";
        public static final String URL = "urlpath";
        static String deviceId;
        static String sharedPrefDbName = "SOLAT";

    /**
     * Busy flag used only by download_quran_voice. It is set before the file and verse work starts
     * and cleared in that method's finally block.
     */
    private boolean isDownloading = false;

    /**
     * Empty hook called from onCreate. It is public, so a subclass can override it together with
     * stopFore.
     */
    public void startFore() {
    }
    public DownloadQuranCore() {
        // The name handed to IntentService becomes the name of its worker thread.
        super("DownloadQuran");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        startFore();
        Log.d("myTag", "Service onCreate()");
    }

    /**
     * Empty hook called from onDestroy after the superclass has been torn down.
     */
    public void stopFore()
    {
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopFore();
    }



    /**
     * Resolves a string resource by its resource name within the context's own package. An unknown
     * name makes getIdentifier return 0, getString then throws, and the catch leaves the result as
     * "".
     */
    public String getStringResourceByName(Context con, String aString)  {
        String packageName = con.getPackageName();
        String result = "";
        try
        {
            int resId = con.getResources().getIdentifier(aString, "string", packageName);
            result = con.getString(resId);
        }
        catch (Exception e)
        {

        }
        return result;
    }
    /**
     * Sends one NOTIFICATION broadcast. "PROGRESS" carries an integer percent (0–100, or 150 in
     * the clock theme loop) and "download_progress" a fraction where 1 means done. "KEY" is the
     * file name the receiver matches on, and "filepath" may be "" for text-only steps.
     */
    private void publishResults(String key,String outputPath, int result,int result2,float progress) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra("filepath", outputPath);
        intent.putExtra("result", result);
        intent.putExtra("PROGRESS", result2);
        intent.putExtra("download_progress", progress);
        intent.putExtra("KEY",key);
        LocalBroadcastManager.getInstance(DownloadQuranCore.this).sendBroadcast(intent);
    }
    /**
     * Holds the type of the intent currently being handled and is overwritten on each call.
     */
    int download_type = 0;
      @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            // A missing extra defaults to 0, which means a voice download. A value outside 0–4
            // matches no case, so nothing is done.
            download_type = intent.getIntExtra("download_type", 0);
            Log.d("committee", "download_type:" + download_type);
            switch (download_type)
            {
                case 0:
                    download_quran_voice(intent);
                    break;
                case 1:
                    download_clock_theme(intent);
                    break;
                case 2:
                    download_backround_theme(intent);
                    break;
                case 3:
                    download_committee(intent);
                    break;
                case 4:
                    // Type 4 rebuilds the committee cards from the list saved by
                    // download_committee, without any network access. An empty stored list skips
                    // generation, and a list that fails to parse is silently ignored.
                    String committee_list = BravivexApplication.getHelper(this).get_meta_data("venueid","committee_list");
                    if(committee_list.length()>0 )
                    {
                        try {
                            JSONArray arr = new JSONArray(committee_list);
                            generate_committe_images(arr);
                        }catch (JSONException e)
                        {

                        }
                    }
                    break;

            }
        }

    }
    /**
     * Fetches the committee list for a venue and downloads each member photo. The server is
     * expected to return a JSON array of objects with "filename" and "link". The list is saved and
     * the cards are regenerated only when every photo download reports success. The first failure
     * stops the loop and saves nothing, so the previously stored list stays in effect. Photos
     * already on disk count as successes without being fetched again, because download_file
     * returns true for existing files.
     */
    void download_committee(Intent intent){
        String venueid = intent.getStringExtra("venueid");
        String url = "https://www.vendor.example/vendor_functions.php";
        String para = "id=2000&venueid="+venueid+"&deviceid="+BravivexApplication.getDeviceId(this);
        Log.d("committee",venueid);
        // get_post_method returns null on any HTTP, I/O or parse failure, and then this method
        // does nothing at all.
        JSONArray arr = get_post_method(url,para);
        if(arr!=null)
        {

            boolean bretry = false;
            Log.d("committee",arr.toString());
            for(int i=0;i<arr.length();i++)
            {
                try {
                    JSONObject obj = arr.getJSONObject(i);

                    // The "committee" prefix must match the one generate_committe_images uses to
                    // find the photo on disk.
                    String filename = "committee"+obj.optString("filename");
                    String link = obj.optString("link");

                    if(!download_file(filename,link))
                    {
                        bretry = true;
                        break;
                    }
                }catch (JSONException e)
                {

                }
            }
            if(!bretry)
            {
                DatabaseHandler handler = BravivexApplication.getHelper(this);
                handler.save_meta_data("venueid","committee_list",arr.toString());
                generate_committe_images(arr);
            }
        }
    }

    /**
     * Draws one member into a 712-wide card. The circular photo sits at the left edge, and the
     * text column starts at x 210 with a wrap width of 491 (511 - 20). Despite its name, startX is
     * the vertical offset of the slot: 0 for the top slot and 200 for the bottom one. The method
     * draws three blocks from top to bottom: the name, the position and a right-aligned category.
     */
    void drawPic(Canvas canvas, Bitmap pic,JSONObject obj, float startX,String title)
    {
        Bitmap circleBitmap = GLClockDesign.getCircularBitmap(pic);

        if(circleBitmap!=null)
        {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(circleBitmap, 0,startX, paint);
            // The circular copy is recycled right after drawing, because only the canvas keeps the
            // pixels. The caller still owns pic.
            circleBitmap.recycle();
            TextPaint paint_tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            String fontPath = "Fonts/PTF75F.ttf";
            Typeface CF = Typeface.createFromAsset(getResources().getAssets(), fontPath);
            paint_tp.setColor(Color.WHITE);
            paint_tp.setTypeface(CF);
            paint_tp.setShadowLayer(5f, 2f, 2f, Color.rgb(15, 15, 15));
            StaticLayout l;
            String doctor_name = obj.optString("committee_name");
            Log.d("doctor_list", doctor_name);
            // A title card ("1") starts larger and accepts a multi-line name up to 200 px tall. A
            // paired card starts at 34 and needs the name on one line. For example, a name that
            // wraps at 34 is retried at 33.5, then 33, and so on.
            float fontsze = title.equals("1") ? 48.0f : 34.0f;
            // shrink the font until the name fits, but not below 10
            do {
                paint_tp.setTextSize(fontsze);
                l = new StaticLayout(doctor_name, paint_tp, 511-20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                if(title.equals("1")) {
                    if (l.getHeight() <= 200)
                        break;
                } else {
                    if(l.getLineCount()==1)
                        break;
                }
                // Stops at the last size of 10 or more even if the text still does not fit, so an
                // overlong name is drawn wrapped at that size.
                if (fontsze - 0.5f < 10.0f)
                    break;
                fontsze-=0.5;
            } while (true);

            float total_height = l.getHeight();
            String doctor_position = obj.optString("committee_position");
            canvas.save();

            float name_y = startX + 15;
            if(title.equals("1")) {

                // Centres the name block around startX + 100 on title cards. For example, a 60 px
                // tall block gives name_y = startX + 15 + (85 - 30) = startX + 70, so the block
                // spans from startX + 70 to startX + 130.
                name_y = startX + 15 + (85 - total_height / 2);
            }
            // The x offset of 210 keeps the text to the right of the photo.
            canvas.translate(210, name_y); //position the text
            l.draw(canvas); // draw text on the Canvas using StaticLayout

            canvas.restore();
            String fontPath2 = "Fonts/PTF76F.ttf";
            Typeface CF2 = Typeface.createFromAsset(getResources().getAssets(), fontPath2);
            paint_tp.setTypeface(CF2);
            Log.d("doctor_list", doctor_position);
            paint_tp.setColor(Color.WHITE);
            // The position starts 4 smaller than the size the name ended at, so a name fitted at
            // 34 gives a position first tried at 30. It then shrinks in steps of 0.5 until it fits
            // on one line or would drop below 10.
            fontsze = fontsze-4.0f;
            while (fontsze >= 10.0f) {
                paint_tp.setTextSize(fontsze);
                l = new StaticLayout(doctor_position, paint_tp, 511-20, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                if(l.getLineCount() == 1)
                    break;

                fontsze-=0.5;
            }

            // The position block's height sets where the category goes below it.
            float position_height = l.getHeight();

            canvas.save();
            // The position sits 4 px below the bottom of the name block. This is measured from
            // where the name block was drawn, including a title card whose name was centred.
            float starClinic = name_y + total_height + 4;
            canvas.translate(210, starClinic); //position the text
            l.draw(canvas);
            canvas.restore();

            String category ="";
            // "details" holds a PHP-serialized array, and only its "category" entry is used.
            // Without the key, the category stays "" and an empty layout is drawn.
            if(obj.has("details")) {
                String details_ser = obj.optString("details");
                MixedArray arr = Pherialize.unserialize(details_ser).toArray();
                if(arr.containsKey("category"))
                    category = arr.getString("category");
            }

            String fontPath3 = "Fonts/PTF75F.ttf";
            Typeface CF3 = Typeface.createFromAsset(getResources().getAssets(), fontPath3);

            Log.d("doctor_list", category);
            paint_tp.setColor(Color.YELLOW);
            paint_tp.setTypeface(CF3);
            // The category always restarts at 34, whatever size the name and position ended at.
            // ALIGN_OPPOSITE right-aligns it within the 491-wide column.
            float font_size = 34.0f;
            while (font_size >= 10.0f) {
                paint_tp.setTextSize(font_size);
                l = new StaticLayout(category, paint_tp, 511-20, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, true);

                if(l.getLineCount() == 1)
                    break;

                font_size-=0.5;
            }


            canvas.save();

            // The category goes 44 px below the bottom of the position block, at x 200 rather than
            // the 210 used for the other texts.
            canvas.translate(200, starClinic+position_height+44); //position the text

            l.draw(canvas); // draw text on the Canvas using StaticLayout
            canvas.restore();

        }

    }
 /**
  * Turns the committee list into 712x408 PNG cards under uploads/doclistN.png in external storage.
  * Each card holds one titled member or up to two untitled ones. For each card it records a
  * descriptor with the file path, the number of photos found, both member ids and their raw JSON.
  * It then broadcasts all descriptors in one SERVICE_UPDATE intent. Cards are rebuilt from scratch
  * on every call, overwriting earlier PNGs of the same index.
  */
 void generate_committe_images(JSONArray arr)
 {

     String filename = "";

     int slope = 408;
     int scr_width = 712;
     File external_path = BravivexApplication.get_external_path();
     if(arr.length()>0)
     {
         JSONArray site_array = new JSONArray();
         // an entry titled "1" fills an image alone, other entries are paired two per image
         for(int i=0;i<arr.length();i++)
         {

             try {

                 JSONObject obj = arr.getJSONObject(i);
                 String docid1 = obj.optString("id");
                 String title = obj.has("title")?obj.optString("title"):"0";
                 float startX = 0.0f;
                 int doc_count = 0;
                 String docid2="";
                 // A new bitmap is made for each card, and each one is recycled after its PNG is
                 // written.
                 Bitmap myBitmap = Bitmap.createBitmap(scr_width, slope, Bitmap.Config.ARGB_8888);

                 Paint paint = new Paint();
                 paint.setAntiAlias(true);
                 int r=255,g = 255,b = 255;
                 paint.setColor(Color.rgb(r, g, b));
                 Canvas canvas = new Canvas(myBitmap);

                 filename = "committee"+obj.optString("filename");


                 File file = new File(external_path, filename);
                 // The photo is drawn only if its file lies inside the external directory and
                 // exists. A file that cannot be decoded is deleted, so the next
                 // download_committee fetches it again instead of treating it as already present.
                 if (isWithin(external_path, file) && file.exists())
                 {
                     // doc_count counts photo files found on disk, including those that then
                     // failed to decode.
                     doc_count++;
                     Bitmap pic = BitmapFactory.decodeFile(file.getAbsolutePath());
                     if(pic!=null) {
                         drawPic(canvas,pic,obj,0.0f,title);
                     }
                     else
                     {
                         file.delete();
                     }
                 }
                 JSONObject obj2 = null;
                 // Worked pairing example with titles [0, 0, 1, 0]. Entries 0 and 1 share a card,
                 // because i is advanced past 1. Entry 2 is alone as a title card. Entry 3 is
                 // alone because it has no successor. A missing title on the second entry defaults
                 // to "", which, like "0", is treated as untitled.
                 if(!title.equals("1")) {
                     if (i + 1 < arr.length()) {
                         obj2 = arr.getJSONObject(i + 1);
                         docid2 = obj2.optString("id");
                         title = obj2.has("title") ? obj2.optString("title") : "";
                         if (!title.equals("1"))
                         {
                             i++;
                             // The second member's slot starts 200 px down, in the lower half of
                             // the 408-high card.
                             startX = 200.0f;
                             filename = "committee"+obj2.optString("filename");

                             file = new File(external_path, filename);
                             if (isWithin(external_path, file) && file.exists()) {
                                 doc_count++;
                                 Bitmap pic = BitmapFactory.decodeFile(file.getAbsolutePath());
                                 if (pic != null) {
                                     drawPic(canvas, pic,obj2, startX,title);
                                 } else {
                                     file.delete();
                                 }
                             }

                         }
                     }
                 }

                 JSONObject site = new JSONObject();
                 // The index comes from the number of cards already built, so file names run 0, 1,
                 // 2, … in card order.
                 filename = "uploads/doclist" + site_array.length() + ".png";
                 file = new File(external_path, filename);
                 site.put("file", file.getAbsolutePath());
                 site.put("total_doctor",doc_count);
                 site.put("docid1",docid1);
                 // Every card gets the same fixed duration value.
                 site.put("duration",5000.0);
                 site.put("always_inner_view",false);
                 if(obj != null)
                 {
                     site.put("js1",obj.toString());
                 }
                 site.put("docid2",docid2);
                 if(obj2!=null)
                 {
                     site.put("js2",obj2.toString());
                 }

                 // PNG is lossless, so the quality argument of 100 has no effect. A write failure
                 // is swallowed, and the descriptor is still added below.
                 try {
                     FileOutputStream os = new FileOutputStream(file);
                     myBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                     os.flush();
                     os.close();

                     if(myBitmap!=null)
                     {
                         myBitmap.recycle();
                     }
                 } catch (IOException e) {

                 }
                 site_array.put(site);
             }
             catch (JSONException e)
             {
                 // A JSON error stops the loop, but the cards built so far are still broadcast.
                 break;
             }
         }



         // update_type 26 with plugin id "committee" tells the receiver to replace its committee
         // slides with the descriptors in "jarray".
         Intent intent = new Intent("SERVICE_UPDATE");
         intent.putExtra("update_type", 26);
         intent.putExtra("plugginid", "committee");
         intent.putExtra("jarray", site_array.toString());
         intent.putExtra("enlarge_scale",1.0f);
         intent.putExtra("always_inner_view",false);
         LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
     }

 }


    /**
     * Handles one background theme command. "meta_value" is a PHP-serialized array with id_cmd,
     * enable, fileloc and link. The id_cmd values 103, 104 and 121 map to the keys clock,
     * count_down and solat_time. The file is downloaded only when enable is "1", but the metadata
     * is saved either way, and a result 1000 broadcast follows. Any other id_cmd is only logged.
     */
    public void download_backround_theme(Intent intent)
    {
        String meta_value = intent.getStringExtra("meta_value");
        if(meta_value.length()>0) {
            MixedArray array = Pherialize.unserialize(meta_value).toArray();
            int id_cmd = array.getInt("id_cmd");
            String enable = array.getString("enable");
            boolean ret = enable.equals("1");
            String key = "";
            String filename = "";
            String url = "";
            DatabaseHandler handler = BravivexApplication.getHelper(this);
            switch (id_cmd)
            {
                case 103:
                    key = "clock";
                    filename = array.getString("fileloc");
                    url = array.getString("link");
                    if(ret) {
                        // The download result is not checked. A failed fetch still saves the
                        // metadata and sends the completion broadcast.
                        download_file("backgnd_theme"+filename, url);
                    }

                    handler.save_meta_data("backgnd_theme",key,meta_value);

                    Intent intent2 = new Intent(NOTIFICATION);
                    intent2.putExtra("result", 1000);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
                    break;
                case 104:
                    key = "count_down";
                    filename = array.getString("fileloc");
                    url = array.getString("link");
                    if(ret) {
                        download_file("backgnd_theme"+filename, url);
                    }

                    handler.save_meta_data("backgnd_theme",key,meta_value);
                    Intent intent3 = new Intent(NOTIFICATION);
                    intent3.putExtra("result", 1000);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent3);
                    break;
                case 121:
                    key = "solat_time";
                    filename = array.getString("fileloc");
                    url = array.getString("link");
                    if(ret) {
                        download_file("backgnd_theme"+filename, url);
                    }

                    handler.save_meta_data("backgnd_theme",key,meta_value);
                    Intent intent4 = new Intent(NOTIFICATION);
                    intent4.putExtra("result", 1000);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent4);
                    break;
            }

            Log.d("service", "enable:" + enable + " id_cmd:" + id_cmd + " fileloc:"+filename+" link:"+url+"");
        }
    }
    /**
     * Checks containment by canonical paths, so ".." segments and symbolic links are resolved
     * before comparing. The appended separator stops a sibling such as base "/x/ext" from matching
     * "/x/ext2/a". The base directory itself is not "within" itself. Any I/O error while resolving
     * counts as outside.
     */
    private static boolean isWithin(File base, File f)
    {
        try {
            String basePath = base.getCanonicalPath();
            String path = f.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Downloads urlpath to filename under the external directory and returns true when the body
     * was fully copied, or when the target already exists. A name that resolves outside that
     * directory returns false before any file work.
     */
    boolean download_file(String filename,String urlpath)
    {
        boolean ret = false;
        File mypath = BravivexApplication.get_external_path();
        File file = new File(mypath,filename);
        if(!isWithin(mypath, file))
            return false;
        // A directory sitting at the target name is cleared of its plain files and then removed.
        // Subdirectories are not descended into, and the directory delete only succeeds when none
        // remain.
        if(file.exists() && file.isDirectory())
        {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                File f = new File(file, children[i]);
                if (!f.isDirectory()) {
                    Log.d("service", "Delete File" + f.getPath());
                    boolean success = f.delete();
                    if (!success) {
                        Log.d("service", "DELETE FAIL");
                    }
                }
            }
            file.delete();
        }
        // An existing file is treated as already downloaded, and no network request is made.
        if(file.exists())
            return true;
        // The file name may contain subdirectories, so missing parent folders are created first.
        File parentCheck = file.getParentFile();
        if(!parentCheck.exists())
        {
            String ps = file.getParent();
            File punya = new File(ps+"/");
            punya.mkdirs();
        }
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        File file0 = null;
        try {
            Log.d("download", urlpath);
            // The temporary name is the current time in milliseconds, and it sits in the external
            // root rather than next to the target.
            String filetemp = System.currentTimeMillis() + ".prefix";
            file0 = new File(mypath,filetemp);
            String store = file0.getPath();
            if(file0.exists())
            {
                file0.delete();
            }
            Log.d("service", "Start downloading..." + urlpath);
            URL url = new URL(urlpath);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            Log.d("service", "Start downloading...1.." + urlpath);
            // connect
            connection.connect();
            Log.d("service", "Start downloading...2.." + urlpath);

            input = connection.getInputStream();

            if (input != null) {
                output = new FileOutputStream(store);
                byte data[] = new byte[1024];
                int count;
                long total = 0;
                long sizelimit = 0;
                // Copies in 1 KiB chunks and logs the running total each time more than 20 KiB has
                // come in since the last log.
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                    long las = count;
                    sizelimit += las;
                    total += las;
                    if (sizelimit > 20 * 1024) {
                        sizelimit = 0;
                        Log.d("service", "size:" + total);

                    }
                }
                Log.d("service", String.valueOf(total));

                output.close();
                Log.d("service", String.valueOf(total));
                if (file.exists())
                    file.delete();
                Log.d("service", String.valueOf(total));

                // The old target was deleted just before this, so the rename puts the new file in
                // its place. ret becomes true once the stream has been copied.
                file0.renameTo(file);
                if (file.exists())
                {
                    Log.d("servcie", "done:" + String.valueOf(total));
                } else
                    Log.d("service", "failed:" + String.valueOf(total));
                ret = true;
            }
        } catch (IOException e) {
            // Any failure leaves ret false and removes the partial temporary file.
            if (file0 != null && file0.exists())
                file0.delete();
        } catch (Exception e) {
            e.printStackTrace();
            if (file0 != null && file0.exists())
                file0.delete();
        } finally {
            // After a successful rename the temporary file no longer exists, so these cleanup
            // deletes only act when the download stopped part-way.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file0 != null && file0.exists())
                    file0.delete();
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (file0 != null && file0.exists())
                    file0.delete();
            }
        }
        return ret;
    }
/**
 * Downloads a clock theme file into clock_theme/<filename> under external storage. Without a
 * "venueid_design" extra it replaces the global theme, stored under ("clock_theme", "theme_data").
 * With one it stores a venue-specific design under ("clock_venue_design", venueid_design). Null
 * string extras are turned into "" so they can be appended to the URL.
 */
protected void download_clock_theme(Intent intent) {

        if (intent != null ) {
           final String filename =  intent.getStringExtra("filename");
           int themeid = intent.getIntExtra("id",0);
            String venueid = intent.getStringExtra("venueid");
            if(venueid==null)
                venueid = "";
            String venueid_design = intent.getStringExtra("venueid_design");
            if(venueid_design==null)
                venueid_design = "";
           String userid = intent.getStringExtra("userid");
           if(userid==null)
               userid="";
           File mypath = BravivexApplication.get_external_path();
            File file_path = new File(mypath,"clock_theme");
            if(!file_path.exists())
                file_path.mkdir();

           File file = new File(mypath,"clock_theme/"+filename);
            // Stops here when the file name would resolve outside the clock_theme folder.
            if(!isWithin(file_path, file))
                return;
            DatabaseHandler handler = BravivexApplication.getHelper(this);
            Log.i("meta_value_save", intent.getStringExtra("meta_value"));
            Log.i("venueid",venueid);

            // For a global theme, the previous theme's file, named in the saved "filename", is
            // deleted first. This only happens when the saved data has a "url" entry and that path
            // stays inside clock_theme.
            if(venueid_design.length()==0) {
                String themeddata = handler.get_meta_data("clock_theme", "theme_data");
                if(themeddata.length()>0)
                {
                    MixedArray serz = Pherialize.unserialize(themeddata).toArray();
                   if(serz.containsKey("url"))
                   {
                       File f = new File(mypath,"clock_theme/"+serz.getString("filename"));
                       if(isWithin(file_path, f) && f.exists())
                           f.delete();
                   }

                }


            }
            else
            {
                String themeddata = handler.get_meta_data("clock_venue_design", venueid_design);
               if(themeddata.length()>0)
               {
                   MixedArray serz = Pherialize.unserialize(themeddata).toArray();
                   serz.containsKey("url");
               }
            }


            File dir = getApplicationContext().getCacheDir();

            {
                InputStream input = null;
                FileOutputStream output = null;
                HttpURLConnection connection = null;
                File file0 = null;
                try {
                    {
                        // The server picks the file from the theme id, device id, user id and
                        // venue id. The local file name only decides where the file is stored.
                        String url = "https://www.vendor.example/apps/download_theme.php?id="+themeid+"&deviceid="+BravivexApplication.getDeviceId(this)+"&userid="+userid;
                        if(venueid!=null)
                        {
                            url = url + "&venueid="+venueid;
                        }
                        Log.d("download",url);
                        String filetemp = System.currentTimeMillis()+".prefix";
                        file0 = new File(mypath,filetemp);
                        String store = file0.getPath();
                        if(file0.exists())
                        {
                            file0.delete();
                        }
                        Log.d("WS", "Start downloading..." + url);
                        URL imageUrl = new URL(url);

                        connection = (HttpURLConnection) imageUrl.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setDoOutput(true);
                        Log.d("WS", "Start downloading...1.." + url);
                        // connect
                        connection.connect();
                        Log.d("WS", "Start downloading...2.." + url);

                        input = connection.getInputStream();

                        if (input != null) {
                            output = new FileOutputStream(store);
                            byte data[] = new byte[1024];
                            int count;
                            long total = 0;
                            long sizelimit = 0;
                            // Reports a start (2000), then 1500 with PROGRESS 150 each time more
                            // than 100,000 bytes have arrived since the last report, then 1000 on
                            // completion.
                            publishResults(filename,file.getAbsolutePath(),2000,0,0);
                            while ((count = input.read(data)) > 0) {
                                output.write(data, 0, count);
                                long las = count;
                                sizelimit += las;
                                total += las;
                                if (sizelimit > 1000 * 100) {
                                    Log.d("dwn", "size:" + total);
                                    publishResults(filename,file.getAbsolutePath(),1500,150,0);
                                    sizelimit = 0;
                                }
                            }
                            Log.d("dwn", String.valueOf(total));

                            output.close();
                            // The existing theme file is deleted before the rename so the new
                            // download can take its place.
                            if (file.exists())
                                file.delete();

                            file0.renameTo(file);
                            Log.i("meta_value_save", intent.getStringExtra("meta_value"));
                            // The metadata is saved only after the file has been renamed into
                            // place, so a failed download keeps the old record.
                            if(venueid_design.length()==0) {
                                handler.save_meta_data("clock_theme", "theme_data", intent.getStringExtra("meta_value"));
                                publishResults(filename,file.getAbsolutePath(),1000,100,1);
                            }
                            else
                            {
                                handler.save_meta_data("clock_venue_design", venueid_design, intent.getStringExtra("meta_value"));
                                // The venue design broadcast also carries "file" and the raw
                                // "meta_value", so the receiver can apply the design without
                                // reading the database.
                                Intent intent2 = new Intent(NOTIFICATION);
                                intent2.putExtra("filepath", file.getAbsolutePath());
                                intent2.putExtra("result", 1000);
                                intent2.putExtra("PROGRESS", 100);
                                intent2.putExtra("KEY",filename);
                                intent2.putExtra("file", file.getAbsolutePath());
                                intent2.putExtra("meta_value", intent.getStringExtra("meta_value"));
                                LocalBroadcastManager.getInstance(DownloadQuranCore.this).sendBroadcast(intent2);
                            }

                        }
                    }
                } catch (IOException e) {
                    // On failure no metadata is saved and no completion broadcast is sent. Only
                    // the temporary file is removed.
                    if (file0 != null && file0.exists())
                        file0.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (file0 != null && file0.exists())
                        file0.delete();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (file0 != null && file0.exists())
                            file0.delete();
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (file0 != null && file0.exists())
                            file0.delete();
                    }
                }
            }
        }
    }

 /**
  * Sends parameters as a form-encoded POST and parses the whole response body as a JSON array. It
  * returns null for a non-200 status, an I/O error or a body that is not a JSON array. Redirects
  * are not followed, so a 3xx status also yields null. The parameters are sent exactly as given,
  * so callers build them already joined with "&".
  */
 protected JSONArray get_post_method(String url_link,String parameters)
 {
     HttpURLConnection urlConnection = null;

     StringBuilder sb = new StringBuilder();
     JSONArray jArray = null;

     String urlParameters = parameters;
     // On Android, String.getBytes() uses UTF-8, so Content-Length counts UTF-8 bytes.
     byte[] postData = urlParameters.getBytes();
     int postDataLength = postData.length;

     try {
         Log.d("trace","start...1");
         URL url = new URL(url_link);
         urlConnection = (HttpURLConnection) url.openConnection();

         urlConnection.setDoOutput(true);

         urlConnection.setInstanceFollowRedirects(false);
         urlConnection.setRequestMethod("POST");
         urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         Log.d("trace", "start...3");

         urlConnection.setRequestProperty("charset", "utf-8");
         urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
         urlConnection.setUseCaches(false);
         Log.d("trace",url_link+parameters);
         DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
         wr.write(postData);
         Log.d("trace", "start...6");

         // getResponseCode completes the request with the body written above and blocks until the
         // status line arrives.
         int HttpResult = urlConnection.getResponseCode();
         Log.d("trace", "start...7");
         Log.i("POST", "HTTP Response is : " + urlConnection.getResponseMessage() + ": " + HttpResult);
         wr.flush();
         wr.close();
         if (HttpResult == HttpURLConnection.HTTP_OK) {

             BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
             String line = "";
             while ((line = br.readLine()) != null) {
                 // Lines are rejoined with "\n". JSON parsing does not depend on the original line
                 // breaks.
                 sb.append(line + "\n");
                 Log.d("WS", line);
             }
             br.close();
             try {
                 Log.d("WS","f="+sb.toString());
                 jArray = new JSONArray(sb.toString());


             } catch (JSONException e) {
                 Log.e("log_tag", "Error parsing data " + e.toString());
             }
             System.out.println(""+sb.toString());
         } else {
             System.out.println(urlConnection.getResponseMessage());
         }

     } catch (MalformedURLException e) {
         e.printStackTrace();

     } catch (IOException e) {
         e.printStackTrace();
     } finally {
         if (urlConnection != null) {
             urlConnection.disconnect();
         }
     }

     return jArray;

 }


    /**
     * Makes sure a reciter's voice file and one surah's text are stored locally. First it loads or
     * fetches the surah list, then downloads the voice file if it is missing, then fills the verse
     * database for the Arabic text (DatabaseID 1) and the chosen translation. A "total_size" of 0
     * or less does nothing. The value 1 means "ask the server for the size", and larger values are
     * used directly as the expected byte count for progress. A missing reciter defaults to
     * "alafasy", and a missing suraID defaults to 1.
     */
    protected void download_quran_voice(Intent intent) {
        if (intent != null) {
            String qari_name = intent.getStringExtra("voice");
            String filename = intent.getStringExtra("filename");
            long tsize = intent.getLongExtra("total_size",0L);
            int suraNumber = intent.getIntExtra("suraID",1);
            if(qari_name==null)
                qari_name = "alafasy";
            if(isDownloading)
            {
                Log.d("WS", "downloading in progress....");
            } else if (tsize > 0) {
                    Random r = new Random();
                    int Low = 0;
                    int High = 2;
                    int pos = r.nextInt(High - Low) + Low;
                    boolean isvalid = false;

                    QuranDBHandler handler = BravivexApplication.getQuranDB(this);
                    // The surah list is cached in the Quran database and fetched with function 154
                    // only while the cache is empty. If that fetch fails, sura_list stays "", the
                    // JSONArray constructor throws, and the whole job is skipped with
                    // isDownloading cleared.
                    String sura_list = handler.get_meta_data("quranic", "sura_list");
                    boolean getata = false;
                    if (sura_list.length() == 0)
                        getata = true;

                    if (getata) {
                        String url = "https://www.vendor.example/" + "apps/sc_functions.php";
                        String para = "function_id=" + String.valueOf(154) + "&userid=1" + "&DatabaseID=1&suraID=2&TranslationID=200";

                        JSONArray arr = get_post_method(url, para);
                        if (arr != null) {

                            handler.save_meta_data("quranic", "sura_list", arr.toString());
                            sura_list = arr.toString();
                        }

                        Log.d("get", url + para);
                    }
                    Log.d("sura_list", sura_list);
                    try {
                        JSONArray sura_array = new JSONArray(sura_list);

                        isDownloading = true;

                        File external_path = BravivexApplication.get_external_path();

                        // Voice files live at adzans/<reciter>/<filename>. If either path escapes
                        // the adzans folder, no folder is created and no download happens, but the
                        // verse sync below still runs.
                        File path = new File(external_path,"adzans/"+qari_name);
                        File file = new File(external_path,"adzans/"+qari_name+"/"+filename);
                        File adzans = new File(external_path,"adzans");
                        boolean inside = isWithin(adzans, path) && isWithin(adzans, file);
                        if(inside && !path.exists())
                            path.mkdirs();
                        if(file.exists()) {
                            isvalid = true;
                        }
                        // an already present voice file is not downloaded again
                        if(!isvalid && inside)
                        {
                            // A size of 1 triggers a lookup that reads "tsize" from the first
                            // object the server returns. A null reply, an empty array or a bad
                            // object leaves tsize at 0, which skips the download.
                            if(tsize == 1)
                            {
                                String para = "reciter="+qari_name+"&fileid="+filename+"&deviceid="+BravivexApplication.getDeviceId(this);
                                JSONArray myarr = get_post_method("https://www.vendor.example/"+"apps/get_file_size.php",para);
                                if(myarr!=null) {

                                    Log.d("debug_mesg",myarr.toString());
                                    tsize = 0;
                                    if(myarr.length()>0) {
                                        try {
                                            JSONObject obj = myarr.getJSONObject(0);
                                            tsize = obj.optLong("tsize");
                                        }catch (JSONException e)
                                        {

                                        }

                                    }
                                }
                                else
                                    tsize = 0;
                            }
                            InputStream input = null;
                            FileOutputStream output = null;
                            HttpURLConnection connection = null;
                            File file0 = null;
                            if (tsize > 0) {

                                File dir = getApplicationContext().getCacheDir();

                                try {
                                    String url =  "https://www.vendor.example/" + "apps/download_voice.php?reciter="+qari_name+"&fileid="+filename+"&deviceid="+BravivexApplication.getDeviceId(this);
                                    Log.d("download",url);
                                    String filetemp = System.currentTimeMillis()+".prefix";
                                    file0 = new File(external_path,filetemp);
                                    String store = file0.getPath();
                                    if(file0.exists())
                                    {
                                        file0.delete();
                                    }
                                    Log.d("WS", "Start downloading..." + url);
                                    URL imageUrl = new URL(url);

                                    connection = (HttpURLConnection) imageUrl.openConnection();
                                    connection.setRequestMethod("GET");
                                    connection.setDoOutput(true);
                                    Log.d("WS", "Start downloading...1.." + url);
                                    // connect
                                    connection.connect();
                                    Log.d("WS", "Start downloading...2.." + url);

                                    input = connection.getInputStream();

                                    if (input != null) {
                                        output = new FileOutputStream(store);
                                        byte data[] = new byte[1024];
                                        int count;
                                        long total = 0;
                                        long sizelimit = 0;
                                        Log.d("dwn", "tsize:" + tsize);
                                        // Reports 200 at the start and 150 while downloading. It
                                        // reports at most once per 100,000 bytes, with an integer
                                        // percent and a fraction. For example, 250,000 of
                                        // 1,000,000 bytes gives PROGRESS 25 and download_progress
                                        // 0.25. The final report sends 100 and 1.
                                        publishResults(filename,file.getAbsolutePath(),200,0,0);
                                        while ((count = input.read(data)) > 0) {
                                            output.write(data, 0, count);
                                            long las = count;
                                            sizelimit += las;
                                            total += las;
                                            if (sizelimit > 1000 * 100) {
                                                Log.d("dwn", total+"/"+tsize);
                                                int progres = (int) (((double) total / tsize) * 100);
                                                float percentage = (float)(((double) total / tsize));
                                                publishResults(filename,file.getAbsolutePath(),150,progres,percentage);
                                                sizelimit = 0;
                                            }
                                        }
                                        Log.d("dwn", total+"/"+tsize);

                                        output.close();
                                        if (file.exists())
                                            file.delete();

                                        // The existing voice file was deleted just before this, so
                                        // the rename puts the new download in its place. A failed
                                        // download never reaches this step.
                                        file0.renameTo(file);
                                        publishResults(filename,file.getAbsolutePath(),150,100,1);

                                    }
                                } catch (IOException e) {
                                    if (file0 != null && file0.exists())
                                        file0.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    if (file0 != null && file0.exists())
                                        file0.delete();
                                } finally {
                                    if (input != null) {
                                        try {
                                            input.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        if (file0 != null && file0.exists())
                                            file0.delete();
                                    }
                                    if (output != null) {
                                        try {
                                            output.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        if (file0 != null && file0.exists())
                                            file0.delete();
                                    }
                                }

                            }
                        }


                        DatabaseHandler base = BravivexApplication.getHelper(this);
                        String username = base.get_meta_data("profile", "user_id");
                        String lang = base.get_meta_data("quranic", "lang_use");
                        // The translation database id defaults to 200 unless "lang_use" holds a
                        // stored numeric id.
                        int dbid = 200;
                        if (lang.length() > 0) {
                            dbid = Integer.valueOf(lang);
                        }
                        String url = "https://www.vendor.example/" + "apps/sc_functions.php";

                        // Compares the Arabic verses already stored for the surah with the
                        // expected count in the cached list. Surah n is at index n - 1, so surah 2
                        // reads element 1.
                        int sizecount = is_exist(1, suraNumber);
                        int requiredCount = sura_array.getJSONObject(suraNumber - 1).getInt("count");

                        // When the Arabic text is incomplete, function 155 returns each verse with
                        // both its Arabic text and its translation. The Arabic text is stored
                        // under the row's own DatabaseID and the translation under dbid.
                        if (sizecount < requiredCount) {

                                publishResults(filename, "", 200, 0, 0);


                                String para = "function_id=" + String.valueOf(155) + "&userid=" + username + "&DatabaseID=1&suraID=" + String.valueOf(suraNumber) + "&TranslationID=" + String.valueOf(dbid);
                                JSONArray arr = get_post_method(url, para);
                                if (arr != null) {
                                    for (int j = 0; j < arr.length(); ++j) {
                                        try {
                                            JSONObject object = arr.getJSONObject(j);
                                            int databaseID = object.optInt("DatabaseID");
                                            int dbsuraID = object.optInt("SuraID");
                                            int dbverseID = object.optInt("VerseID");
                                            String text = object.optString("AyahText");
                                            handler.save_quranic_verse(databaseID, dbsuraID, dbverseID, text);
                                            if (object.optInt("VerseID") == 1) {
                                                // On verse 1, the row's Bismillah text is also
                                                // stored as verse 1 of surah 1 under the translation
                                                // id.
                                                handler.save_quranic_verse(dbid, 1, 1, object.optString("Bismillah"));


                                            }
                                            handler.save_quranic_verse(dbid, object.optInt("SuraID"), object.optInt("VerseID"), object.optString("Translation"));
                                            // Sends a keep-alive broadcast on rows 0, 10, 20 and
                                            // so on. PROGRESS stays 0, because the row total is
                                            // not used for a percentage.
                                            if (j % 10 == 0) {
                                                publishResults(filename,"",150,0,0);
                                            }
                                        } catch (JSONException e) {

                                        }

                                    }
                                    // Both the Arabic and the translation completion markers are
                                    // written once the reply has been processed, even if some rows
                                    // failed to parse.
                                    handler.save_meta_data("quranic", 1 + "_" + suraNumber, "done");
                                    handler.save_meta_data("quranic", dbid + "_" + suraNumber, "done");

                                }

                        } else {
                            // When the Arabic text is complete, only the translation is topped up.
                            // Function 157 is called when fewer translated verses than Arabic
                            // verses are stored for this surah.
                            publishResults(filename, "", 200, 0, 0);
                            lang = base.get_meta_data("quranic", "lang_use");
                            dbid = 200;
                            if (lang.length() > 0) {
                                dbid = Integer.valueOf(lang);
                            }
                            if (is_exist(dbid, suraNumber) < sizecount) {
                                username = base.get_meta_data("profile", "user_id");
                                String para = "function_id=" + String.valueOf(157) + "&userid=" + username + "&DatabaseID=" + String.valueOf(dbid) + "&suraID=" + String.valueOf(suraNumber);
                                JSONArray qkq = get_post_method(url, para);
                                if (qkq != null) {
                                    for (int j = 0; j < qkq.length(); ++j) {
                                        try {
                                            JSONObject obj = qkq.getJSONObject(j);
                                            if (obj.optInt("VerseID") == 1) {
                                                // Bismillah rows are stored as verse 1 of surah 1
                                                // under the DatabaseID of the row that carried them.
                                                handler.save_quranic_verse(obj.optInt("DatabaseID"), 1, 1, obj.optString("Bismillah"));
                                            }
                                            handler.save_quranic_verse(obj.optInt("DatabaseID"), obj.optInt("SuraID"), obj.optInt("VerseID"), obj.optString("AyahText"));

                                            if (j % 10 == 0) {
                                                publishResults(filename,"",150,0,0);
                                            }
                                        } catch (JSONException e) {

                                        }
                                    }
                                    handler.save_meta_data("quranic", dbid + "_" + suraNumber, "done");
                                }


                            }
                        }
                        // Reached whenever the steps above did not throw, so it reports 100/1 even
                        // when a verse fetch returned null.
                        publishResults(filename,"",100,100,1);
                    }catch (JSONException e)
                    {

                    }
                    finally
                    {
                        isDownloading = false;
                    }
            }

        }


    }

    /**
     * Counts the stored verses of one surah in one database (Arabic or a translation) with a COUNT
     * query. It returns 0 when the query gives no row or no "total" column, and the cursor is
     * closed on both paths.
     */
    public int is_exist(int databaseid, int suraID) {
        QuranDBHandler handler = BravivexApplication.getQuranDB(this);
        int sura_id = suraID;
        String sura_ver = "Select count(VerseID) as total from quran where DatabaseID='" + databaseid + "' and SuraID='" + sura_id + "'";
        Cursor c = handler.getReadableDB().rawQuery(sura_ver, null);
        if (c.moveToFirst()) {
            int colIndex = c.getColumnIndex("total");
            if(colIndex>=0)
            {
                int countt = c.getInt(colIndex);
                c.close();
                return countt;
            }
        }
        c.close();
        return 0;
    }

    /**
     * Copies src to dst in 1 KiB chunks, creating or truncating dst. Exceptions from opening,
     * reading or writing pass to the caller.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
}
