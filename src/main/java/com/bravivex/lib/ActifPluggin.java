/*
 * Renders 712×408 PNG slide textures from the JSON records that the database helper stores for one
 * plugin. Each texture is saved as uploads/<keyid>/<index>.png under the external path and
 * described by a small JSON descriptor. Callers first fill the public configuration fields (keyid,
 * file_field, the lineN field and label pairs, the status filter, caption, duration) and then run
 * one generator. generate_pluggin_texture0 and generate_committe_images pack up to two records per
 * image and send the descriptor list as a local SERVICE_UPDATE broadcast with update_type 26.
 * generate_pluggin_texture1 and generate_pluggin_texture2 draw a single table-like image and
 * return its descriptor. Every text block is fitted by lowering its size in 0.5 steps until it
 * meets a height or one-line limit, or until it reaches 10.
 */
package com.bravivex.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one plugin's configuration in public fields plus the renderer that uses them. The
 * generators only read these fields. The one field the class assigns itself is last_sync, set in
 * the constructor, so a single instance can be configured once and run repeatedly.
 */
public class ActifPluggin {
    final String tag="actifPluggin";
    DatabaseHandler mOpenHelper;
    private Context context;
    /**
     * Title drawn centred across the full 712 px width at the top of the texture1 and texture2
     * images. It shrinks from size 50 until its layout fits that generator's height limit.
     */
    public String caption = "";
    /**
     * Drawn once, at the left of the first column in texture1, and only when that first record's
     * photo exists and decodes.
     */
    public String side_caption = "";
    public JSONObject jso;
    /**
     * Identifies this plugin in four places: it selects the rows through get_meta_data, it names
     * the output folder uploads/<keyid>/, it is sent as the plugginid broadcast extra, and it
     * prefixes the attach ids given to FileAsync.
     */
    public String keyid;
    public int cmdid;
    /**
     * Key in each record whose value is a path relative to the uploads folder. "uploads" is
     * prepended with no separator, so a value of "/x/a.jpg" resolves to uploads/x/a.jpg under the
     * external path.
     */
    public String file_field;
    /**
     * Used only by the committee images. When non-empty and present in a record, its value
     * replaces the default server URL passed to FileAsync for a photo that is not on disk.
     */
    public String link_field = "";
    public String sync_link;
    /**
     * Each lineN_field names the record key whose value fills that text line. In texture0 and
     * texture2, a line is used only when its field name is non-empty and the record has that key;
     * otherwise it stays blank.
     */
    public String line1_field = "";
    public String line1_label = "";
    public String line2_field = "";
    /**
     * When non-empty, draw_details switches to labelled output: "label: value" for line2, followed
     * by a separately fitted "line3_label: value" block below it.
     */
    public String line2_label = "";
    public String line3_field = "";
    public String line3_label = "";
    public String line4_field = "";
    public String line4_label = "";
    public String line5_field = "";
    public String line5_label = "";
    public String line6_field = "";
    public String line6_label = "";
    /**
     * texture0 keeps a record only if the record's value for this key equals status_value,
     * compared as strings.
     */
    public String status_field = "";
    public String status_value = "";
    /**
     * Key holding a record's own id. texture0 copies it into the descriptor's id slot, and the
     * committee path sends keyid + "_" + value as the attach id to FileAsync.
     */
    public String attach_id;
    public String venueid = "";
    public String sync_field = "";
    public int limit_count = 0;
    public Map child_pluggin_list = Collections.synchronizedMap(new HashMap());
    /**
     * Forwarded unchanged in the texture0 broadcast; the committee broadcast always sends 1.0
     * instead.
     */
    public float enlarge_scale = 1.0f;
    /**
     * In texture0, true gives a circular 200×200 photo and false a 240×140 resized photo. That 200
     * vs 140 height is also what selects draw_details' layout.
     */
    public boolean square_img = true;
    /**
     * When true, committee photo paths gain a "/<keyid>" prefix before "uploads" is added, so the
     * files are looked up inside the plugin's own folder.
     */
    public boolean subfolder = false;
    public int draw_style = 0;
    public int active_style = 0;
    public String querystr = "";
    /**
     * Copied as-is into the duration field of every descriptor any generator writes.
     */
    public float duration = 4000.0f;
    public long last_sync = 0;
    public boolean local_sync_only = false;

    public ActifPluggin(Context ctx)
    {
        context = ctx;
        // Shared helper from the application; every generator except texture1 reads this plugin's
        // records through it with get_meta_data("pluggin", keyid).
        mOpenHelper = BravivexApplication.getHelper(context);
        // Stamped into every descriptor this instance produces. All images from one instance
        // therefore carry the construction time, however late they are generated.
        last_sync = System.currentTimeMillis();
    }

    /**
     * Builds the paired photo slideshow. It reads the plugin's records and keeps those whose photo
     * file exists and whose status matches, reducing each to file, id and line1–line4. It then
     * paints them two per texture, the first slot at the top and the second 200 px lower. It saves
     * each PNG and broadcasts all the descriptors together. Nothing is broadcast when no record
     * passes the filter.
     */
    public void generate_pluggin_texture0() {
        File extStore = BravivexApplication.get_external_path();
        String meta_data = mOpenHelper.get_meta_data("pluggin",keyid);
        JSONArray jarr2 = new JSONArray();
        // Empty meta data skips parsing entirely. jarr2 stays empty, so the drawing block and the
        // broadcast below are both skipped.
        if (meta_data.length()>0)
        {
            // A JSONException, whether from parsing or from any single record, ends collection at
            // that point. Records already added to jarr2 are still drawn and broadcast.
            try {
                JSONArray jarr = new JSONArray(meta_data);
                for (int i=0;i<jarr.length();i++)
                {
                    JSONObject meta_json = jarr.getJSONObject(i);
                    String meta_file = meta_json.optString(file_field);
                    // The existence check here only admits the record. The file is checked again
                    // at drawing time, and a slot whose file vanished in between is left blank but
                    // still written.
                    File picture_file = new File(extStore,"uploads"+meta_file);
                    if (picture_file.exists()) {
                        String line1 = "";
                        String line2 = "";
                        String line3 = "";
                        String line4 = "";
                        // Copying only configured and present keys means every normalised entry
                        // holds all four line slots, so draw_details can read them without
                        // checking for missing keys.
                        if (line1_field.length()>0 && meta_json.has(line1_field))
                            line1 = meta_json.optString(line1_field);
                        if (line2_field.length()>0 && meta_json.has(line2_field))
                            line2 = meta_json.optString(line2_field);
                        if (line3_field.length()>0 && meta_json.has(line3_field))
                            line3 = meta_json.optString(line3_field);
                        if (line4_field.length()>0 && meta_json.has(line4_field))
                            line4 = meta_json.optString(line4_field);
                        // A record without status_field yields an empty string from optString, so
                        // it passes only when that equals status_value.
                        if (meta_json.optString(status_field).equals(status_value)){
                            JSONObject dataObj = new JSONObject();
                            // Stored with the "uploads" prefix already attached, so the drawing
                            // loop resolves it against extStore without rebuilding the path.
                            dataObj.put("file","uploads"+meta_file);
                            dataObj.put("id",meta_json.optString(attach_id));
                            dataObj.put("line1",line1);
                            dataObj.put("line2",line2);
                            dataObj.put("line3",line3);
                            dataObj.put("line4",line4);
                            jarr2.put(dataObj);
                        }
                    }
                }
            } catch (JSONException e) {
            }
        }
        if (jarr2.length()>0) {
            JSONArray mediaArr = new JSONArray();
            int file_index = 0;
            float ypos = 0.0f;
            // Texture layout constants: the canvas is 712×408. With square_img, photos are
            // 200×200. Otherwise they are new_halfsize 240 wide and new_size-60 = 140 high.
            int texture_width = 712;
            int texture_height = 408;
            int new_halfsize = 240;
            int new_size = 200;
            // ypos and small_ypos are never changed, so slot positions are fixed: first photo at y
            // 5 with text from y 15, second photo at y 205 with text from y 215.
            float small_ypos = 0.0f;
            String docid1 = "";
            String docid2 = "";
            // k is the read cursor into jarr2, and each pass consumes one or two entries. For
            // example, 5 entries give 0.png for entries 0 and 1, 1.png for 2 and 3, and 2.png for
            // entry 4 alone with docid2 empty.
            int k = 0;
            // two entries per texture, one above the other
            while (k<jarr2.length())
            {
                try {
                    JSONObject dataObj = jarr2.getJSONObject(k);
                    docid1 = dataObj.optString("id");
                    k++;
                    // A fresh transparent ARGB bitmap per texture. It is recycled only after a
                    // successful PNG write.
                    Bitmap bitmap = Bitmap.createBitmap(texture_width,texture_height, Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setColor(Color.rgb(255, 255, 255));
                    Canvas canvas = new Canvas(bitmap);
                    // Counts the slots whose file existed, and is written as total_doctor. A slot
                    // is counted before decoding, so a file that fails to decode still adds one.
                    int bitmap_count=0;

                    File docfile = new File(extStore,dataObj.optString("file"));
                    if (docfile.exists()) {
                        bitmap_count++;
                        // The first decode only fills o with the image bounds, so inSampleSize can
                        // be chosen before the full-size decode allocates pixels.
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(docfile.getAbsolutePath(), o);
                        o.inMutable = true;
                        // Non-square photos are sampled towards 400×200, matching their wider
                        // 240×140 target; square photos are sampled towards 200×200.
                        if (!square_img) {
                            o.inSampleSize = calculateInSampleSize(o, new_size * 2, new_size);
                        } else {
                            o.inSampleSize = calculateInSampleSize(o, new_size, new_size);
                        }
                        o.inJustDecodeBounds = false;
                        Bitmap newbitmap = BitmapFactory.decodeFile(docfile.getAbsolutePath(), o);
                        if (newbitmap!=null){
                            Bitmap bmfitted = null;
                            float photo_width;
                            float photo_height;
                            if (square_img)
                            {
                                // photo_width becomes the x where draw_details starts its text,
                                // and photo_height becomes its height budget. 200 versus 140 here
                                // decides which draw_details layout is used.
                                bmfitted = GLClockDesign.getCircularBitmap(newbitmap);
                                photo_width = new_size;
                                photo_height = new_size;
                            }
                            else
                            {
                                bmfitted = GLClockDesign.getResizedBitmap(newbitmap, new_halfsize, new_size - 60);
                                photo_width = new_halfsize;
                                photo_height = new_size - 60;
                            }
                            if (bmfitted!=null) {
                                canvas.drawBitmap(bmfitted, 0, ypos + 5, paint);
                                bmfitted.recycle();
                                // Text is offset 10 px below the photo's top edge: photo at
                                // ypos+5, text at ypos+15.
                                draw_details(dataObj, canvas, photo_width, ypos + 15.0f, photo_height);
                            }
                        }
                        else
                        {
                            // A file that exists but cannot be decoded is deleted. This slot stays
                            // blank in the current texture, and the record will fail the existence
                            // filter on the next run.
                            docfile.delete();
                        }
                    }


                    // The second slot is filled only when an entry remains. The texture is written
                    // either way, with one or two photos.
                    if (k<jarr2.length()) {
                        JSONObject dataObj2 = jarr2.getJSONObject(k);
                        docid2 = dataObj2.optString("id");
                        k++;
                        docfile = new File(extStore, dataObj2.optString("file"));
                        if (docfile.exists()) {
                            bitmap_count++;
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            o.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(docfile.getAbsolutePath(), o);
                            o.inMutable = true;
                            if (!square_img)
                                o.inSampleSize = calculateInSampleSize(o, new_size * 2, new_size);
                            else
                                o.inSampleSize = calculateInSampleSize(o, new_size, new_size);
                            o.inJustDecodeBounds = false;
                            Bitmap newbitmap2 = BitmapFactory.decodeFile(docfile.getAbsolutePath(), o);

                            if (newbitmap2!=null) {
                                Bitmap bmfitted2 = null;
                                float photo_width;
                                float photo_height;
                                if (square_img) {
                                    bmfitted2 = GLClockDesign.getCircularBitmap(newbitmap2);
                                    photo_width = new_size;
                                    photo_height = new_size;
                                } else {
                                    bmfitted2 = GLClockDesign.getResizedBitmap(newbitmap2, new_halfsize, new_size - 60);
                                    photo_width = new_halfsize;
                                    photo_height = new_size - 60;
                                }
                                if (bmfitted2!=null) {
                                    // Bottom slot: 200 px below the top slot plus the same 5 px
                                    // inset, so the photo starts at y 205.
                                    canvas.drawBitmap(bmfitted2, 0,
                                            ypos + 200 + small_ypos + 5, paint);
                                    bmfitted2.recycle();
                                    draw_details(dataObj2, canvas, photo_width,
                                            ypos + 215.0f, photo_height);
                                }
                            }
                            else
                            {
                                docfile.delete();
                            }

                        }

                    }
                    else
                    {
                        // Must be reset because docid2 is declared outside the loop; otherwise a
                        // lone last entry would report the previous texture's second id.
                        docid2 = "";
                    }

                    JSONObject json = new JSONObject();

                    // Files are named by position (0.png, 1.png and so on), so a rerun with the
                    // same keyid overwrites earlier images slot by slot.
                    File savedImagePath = new File(extStore, "uploads/" + keyid + "/" +
                            String.valueOf(file_index) + ".png");
                    // The parent folder is created only when neither the file nor its folder
                    // exists. If the folder still cannot be created, opening the stream below
                    // throws an IOException, which is caught, and the descriptor is still
                    // appended.
                    if (!savedImagePath.exists() && !savedImagePath.getParentFile().exists()) {
                        String pfile = savedImagePath.getParent();
                        File pfile_dir = new File(pfile + "/");
                        pfile_dir.mkdirs();
                    }

                    // Descriptor read by the receiver of the broadcast: absolute PNG path, photo
                    // count, the two record ids, duration, always_inner_view false, and last_sync.
                    json.put("file",savedImagePath.getAbsolutePath());
                    json.put("total_doctor",bitmap_count);
                    json.put("docid1",docid1);
                    json.put("docid2",docid2);
                    json.put("duration",duration);
                    // An IOException while writing is caught inside this block. The descriptor is
                    // still added to mediaArr with its path, and file_index still advances.
                    try {
                        json.put("always_inner_view", false);
                        json.put("last_sync", last_sync);
                        FileOutputStream out = new FileOutputStream(savedImagePath);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        bitmap.recycle();
                    } catch (IOException e) {
                    }
                    mediaArr.put(json);
                    file_index++;
                } catch (JSONException e) {
                    // A JSONException stops the pairing loop. Textures already written before it
                    // are still broadcast below.
                    break;
                }

            }
            // Receivers get the whole descriptor array as one JSON string in "jarray". update_type
            // 26 and plugginid tell them which plugin's images changed.
            Intent msgrcv = new Intent("SERVICE_UPDATE");
            msgrcv.putExtra("update_type", 26);
            msgrcv.putExtra("plugginid", keyid);
            msgrcv.putExtra("jarray", mediaArr.toString());
            msgrcv.putExtra("enlarge_scale",enlarge_scale);
            msgrcv.putExtra("always_inner_view",false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
        }

    }

    /** Decodes a member's photo sampled down towards 200 x 200, the size drawPic scales it to. */
    Bitmap decode_photo(File picture_file) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture_file.getAbsolutePath(), o);
        // Example: a 1600×1200 photo is wider than tall, so calculateInSampleSize returns
        // round(1200/200) = 6. BitmapFactory rounds sample sizes down to a power of two, so the
        // decode uses 4 and yields 400×300.
        o.inSampleSize = calculateInSampleSize(o, 200, 200);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(picture_file.getAbsolutePath(), o);
    }

    /**
     * Picks a BitmapFactory sample size from bounds already read into options. It returns 1 when
     * neither side exceeds the request, including when the bounds decode failed and the sizes are
     * -1. Otherwise it divides the shorter side by the matching requested side and rounds to the
     * nearest integer.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Landscape example: 800×600 against a 400×200 request gives round(600/200) = 3. A
            // very flat 500×90 image gives round(90/200) = 0, which BitmapFactory treats the same
            // as 1.
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }

        }
        return inSampleSize;
    }

    /**
     * Draws one table-style texture for records startpos to endpos-1 of jarr. The caption goes
     * across the top. Each record gets one column, headed by a small photo and its line1 name, and
     * under it the line3 values of that record's "data" rows. Row labels from the first record's
     * line2 values fill a 130 px left column. The result is saved as
     * uploads/<keyid>/<pluggin_index>.png and its descriptor is returned. The return is null if a
     * JSONException occurs before the descriptor object is created. endpos must exceed startpos,
     * because the column width divides by their difference.
     */
    public JSONObject generate_pluggin_texture1(JSONArray jarr, int startpos, int endpos, int pluggin_index) {
        File extStore = BravivexApplication.get_external_path();
        JSONObject json = null;
        try {
            int texture_width = 712;
            int texture_height = 408;
            Bitmap bitmap = Bitmap.createBitmap(texture_width, texture_height, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.rgb(255, 255, 255));
            TextPaint txtpaint= new TextPaint(Paint.ANTI_ALIAS_FLAG);
            txtpaint.setColor(Color.WHITE);
            AssetManager am = context.getResources().getAssets();
            // The font is loaded from the app assets on every call and shared by all text blocks
            // in this texture.
            Typeface ourCustomFont = Typeface.createFromAsset(am, "Fonts/PTF75F.ttf");
            txtpaint.setTypeface(ourCustomFont);
            txtpaint.setTextSize(50);
            Canvas canvas = new Canvas(bitmap);
            StaticLayout textLayout;
            int total_field = (endpos - startpos);
            // column width, integer division
            float ypos = (texture_width - 160) / total_field;
            float ypos2 = ypos / total_field;
            float anchor_xpos = 130.0f;
            float xpos=anchor_xpos+ypos2;
            float fontfactor = 50f;
            float photo_size = 55f;
            float desc_ypos = 50;
            float single_field_height = 47.2f;
            // The caption shrinks from 50 in 0.5 steps until its layout is at most 58.5 px high or
            // the size reaches 10, then it is drawn at y 2.
            textLayout = new StaticLayout(caption, txtpaint,texture_width,Layout.Alignment.ALIGN_CENTER, 1, 0, true);
            while ((float)textLayout.getHeight()>58.5f && fontfactor>10f) {
                fontfactor -= 0.5f;
                txtpaint.setTextSize(fontfactor);
                textLayout = new StaticLayout(caption, txtpaint, texture_width, Layout.Alignment.ALIGN_CENTER, 1, 0, true);
            }
            canvas.save();
            canvas.translate(0, 2);
            textLayout.draw(canvas);
            canvas.restore();
            for(int i=startpos;i<endpos;i++)
            {   //Image
                JSONObject dataObj = jarr.getJSONObject(i);
                String meta_file = dataObj.optString(file_field);
                File picture_file = new File(extStore,"uploads"+meta_file);
                // Only an existing, decodable photo triggers drawing the photo, the line1 name
                // and, for the first column, the side caption. A missing file leaves the column
                // header blank, but the column's data rows below are still drawn.
                if (picture_file.exists()) {
                    Log.d("debug_msg","file exist:"+picture_file.getAbsolutePath());
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(picture_file.getAbsolutePath(), o);
                    o.inMutable = true;
                    // Sampled towards 400×200 and then resized to a 55×40 thumbnail drawn at
                    // (xpos, 59).
                    o.inSampleSize = calculateInSampleSize(o, 200*2, 200);
                    o.inJustDecodeBounds = false;
                    Bitmap newbitmap = BitmapFactory.decodeFile(picture_file.getAbsolutePath(), o);
                    if (newbitmap!=null){
                        Bitmap bmfitted = GLClockDesign.getResizedBitmap(newbitmap,
                                (int)photo_size, (int)(photo_size-15));
                        if (bmfitted!=null) {
                            canvas.drawBitmap(bmfitted, (float)xpos, desc_ypos+9, paint);
                            bmfitted.recycle();
                            String line1 = dataObj.optString(line1_field);
                            float success_height = 26f;
                            fontfactor = 50f;
                            txtpaint.setTextSize(fontfactor);
                            // The name fills the rest of the column to the right of the thumbnail:
                            // width ypos - 58, for example 138 - 58 = 80 px. It shrinks until it
                            // is at most 26 px high.
                            textLayout = new StaticLayout(line1, txtpaint,(int)(ypos-(photo_size+3)), Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                            while ((float)textLayout.getHeight()>(success_height) && fontfactor>10f) {
                                fontfactor -= 0.5f;
                                txtpaint.setTextSize(fontfactor);
                                textLayout = new StaticLayout(line1, txtpaint, (int)(ypos-(photo_size+3)), Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                            }
                            canvas.save();
                            canvas.translate(xpos+photo_size, desc_ypos + 9);
                            textLayout.draw(canvas);
                            canvas.restore();
                            // The side caption is drawn once, with the first record, in a width of
                            // 90% of the first column's x (for example 0.9 × 164.5 = 148 px). It
                            // shrinks to at most 36.8 px high and is drawn at (1, 62).
                            if (i==startpos)
                            {
                                String side_text = side_caption;
                                fontfactor = 50f;
                                txtpaint.setTextSize(fontfactor);
                                success_height = 36.8f;
                                textLayout = new StaticLayout(side_text, txtpaint,(int)(xpos*0.9f), Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                                while ((float)textLayout.getHeight()>(success_height) && fontfactor>10f) {
                                    fontfactor -= 0.5f;
                                    txtpaint.setTextSize(fontfactor);
                                    textLayout = new StaticLayout(side_text, txtpaint,(int)(xpos*0.9f), Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                                }
                                canvas.save();
                                canvas.translate(1, desc_ypos + 12);
                                textLayout.draw(canvas);
                                canvas.restore();
                            }
                        }
                    }
                    else
                    {
                        // An undecodable file is deleted so it is not offered again; this column's
                        // header stays empty.
                        picture_file.delete();
                    }
                }

                JSONArray subarr = null;
                // Row j of "data" is drawn at y (j+2)×59 - 3: row 0 at 115, row 4 at 351. Row 5
                // would start at 410, below the 408 px bottom edge.
                if (dataObj.has("data"))
                {
                    subarr = dataObj.getJSONArray("data");
                    Log.d("debug_msg","array:"+subarr.length());
                    for(int j=0;j<subarr.length();j++)
                    {
                        JSONObject subobj = subarr.getJSONObject(j);
                        // Row labels come only from the first record's rows, in a 130 px wide
                        // block at x 1, 3 px above that row's values.
                        if (i==startpos) {
                            String line2 = subobj.optString(line2_field);
                            float success_height = single_field_height;
                            fontfactor = 50f;
                            txtpaint.setTextSize(fontfactor);
                            textLayout = new StaticLayout(line2, txtpaint,(int)(anchor_xpos), Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                            while ((float)textLayout.getHeight()>(success_height) && fontfactor>10f) {
                                fontfactor -= 0.5f;
                                txtpaint.setTextSize(fontfactor);
                                textLayout = new StaticLayout(line2, txtpaint, (int)(anchor_xpos),Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                            }
                            canvas.save();
                            canvas.translate(1, ((j+2)*59.0f)-6.0f);
                            textLayout.draw(canvas);
                            canvas.restore();
                        }

                        String line3 = subobj.optString(line3_field);
                        Log.d("debug_msg",line3);
                        float success_height = single_field_height;
                        fontfactor = 50f;
                        txtpaint.setTextSize(fontfactor);
                        // Each value is centred in a fixed 76 px block at the column's x and
                        // shrunk until it is at most 47.2 px high.
                        textLayout = new StaticLayout(line3, txtpaint,76, Layout.Alignment.ALIGN_CENTER, 1, 0.0f, true);
                        while ((float)textLayout.getHeight()>(success_height) && fontfactor>10f) {
                            fontfactor -= 0.5f;
                            txtpaint.setTextSize(fontfactor);
                            textLayout = new StaticLayout(line3, txtpaint, 76, Layout.Alignment.ALIGN_CENTER, 1, 0.0f, true);
                        }
                        canvas.save();
                        canvas.translate(xpos, ((j+2)*59.0f)-3.0f);
                        textLayout.draw(canvas);
                        canvas.restore();
                    }
                }
                // Advance by one column width for the next record, whether or not this record drew
                // anything.
                xpos += ypos;
            }
                // single and always_inner_view are true here, unlike the paired generators. docid1
                // is the fixed "01" and total_doctor 1, so receivers treat this as one whole-image
                // slide.
                json = new JSONObject();

                // Named by the caller's pluggin_index, so several pages from the same record array
                // can be rendered into separate files.
                File savedImagePath = new File(extStore, "uploads/" + keyid + "/" +
                        String.valueOf(pluggin_index) + ".png");
                if (!savedImagePath.exists() && !savedImagePath.getParentFile().exists()) {
                    String pfile = savedImagePath.getParent();
                    File pfile_dir = new File(pfile + "/");
                    pfile_dir.mkdirs();
                }

                json.put("file", savedImagePath.getAbsolutePath());
                json.put("total_doctor", 1);
                json.put("docid1", "01");
                json.put("docid2", "");
                json.put("single", true);
                json.put("duration", duration);
                json.put("last_sync", last_sync);
                json.put("always_inner_view", true);
                try {
                    FileOutputStream out = new FileOutputStream(savedImagePath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    bitmap.recycle();
                } catch (IOException e) {
                }
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Draws one list texture from all of this plugin's records. The caption sits at the top, then
     * each record takes one 75 px row, with line1 on the left and line2 centred in a column at x
     * 480. The image is saved as uploads/<keyid>/0.png and its descriptor returned. The return is
     * null when the meta data is empty or a JSONException occurs while parsing or drawing.
     */
    public JSONObject generate_pluggin_texture2() {
        File extStore = BravivexApplication.get_external_path();
        JSONObject json = null;
        String meta_data = mOpenHelper.get_meta_data("pluggin", keyid);
        if (meta_data.length()>0) {
            JSONArray jarr2 = null;
            Bitmap bitmap;
            try {
                jarr2 = new JSONArray(meta_data);
                int texture_width = 712;
                int texture_height = 408;
                bitmap = Bitmap.createBitmap(texture_width, texture_height, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setColor(Color.rgb(255, 255, 255));
                TextPaint txtpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                txtpaint.setColor(Color.WHITE);
                AssetManager am = context.getResources().getAssets();
                Typeface ourCustomFont = Typeface.createFromAsset(am, "Fonts/PTF75F.ttf");
                txtpaint.setTypeface(ourCustomFont);
                txtpaint.setTextSize(50);
                Canvas canvas = new Canvas(bitmap);
                StaticLayout textLayout;
                // Anchor for both columns: line1 is placed at x 480-360 = 120 in a 180 px width,
                // and line2 at x 480.
                float xpos = 480;
                float fontfactor = 50f;
                float desc_ypos = 50;
                // Record i is drawn at y (i+1)×75 + 8: 83 for the first, 308 for the fourth, 383
                // for the fifth. Later records start below the 408 px texture.
                float single_field_height = 75f;
                textLayout = new StaticLayout(caption, txtpaint, texture_width, Layout.Alignment.ALIGN_CENTER, 1, 0, true);
                // The caption limit is desc_ypos + 22 = 72 px of height.
                while ((float) textLayout.getHeight() > (desc_ypos + 22) && fontfactor > 10f) {
                    fontfactor -= 0.5f;
                    txtpaint.setTextSize(fontfactor);
                    textLayout = new StaticLayout(caption, txtpaint, texture_width, Layout.Alignment.ALIGN_CENTER, 1, 0, true);
                }
                canvas.save();
                canvas.translate(0, 2);
                textLayout.draw(canvas);
                canvas.restore();
                for (int i = 0; i < jarr2.length(); i++) {
                    JSONObject dataObj = jarr2.getJSONObject(i);
                    // A record without line1_field, or an unconfigured line1_field, leaves that
                    // row's left cell empty while the row still takes its 75 px.
                    if (line1_field.length() > 0 && dataObj.has(line1_field)) {
                        String line1 = dataObj.optString(line1_field);
                        fontfactor = 50f;
                        txtpaint.setTextSize(fontfactor);
                        // Fitted to 180 px width and at most 69 px height (desc_ypos + 19) before
                        // drawing.
                        textLayout = new StaticLayout(line1, txtpaint, (int) (xpos - 300), Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                        while ((float) textLayout.getHeight() > (desc_ypos + 19) && fontfactor > 10f) {
                            fontfactor -= 0.5f;
                            txtpaint.setTextSize(fontfactor);
                            textLayout = new StaticLayout(line1, txtpaint, (int) (xpos - 300), Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                        }
                        canvas.save();
                        canvas.translate(xpos - 360, (i + 1) * single_field_height + 8);
                        textLayout.draw(canvas);
                        canvas.restore();
                    }
                    if (line2_field.length() > 0 && dataObj.has(line2_field)) {
                        String line2 = dataObj.optString(line2_field);
                        fontfactor = 50f;
                        txtpaint.setTextSize(fontfactor);
                        // line2 is centred in 75 × 1.5 = 112 px and shrunk to at most 69 px high.
                        textLayout = new StaticLayout(line2, txtpaint, (int) (single_field_height * 1.5f), Layout.Alignment.ALIGN_CENTER, 1, 0.0f, true);
                        while ((float) textLayout.getHeight() > (desc_ypos + 19f) && fontfactor > 10f) {
                            fontfactor -= 0.5f;
                            txtpaint.setTextSize(fontfactor);
                            textLayout = new StaticLayout(line2, txtpaint, (int) (single_field_height * 1.5f), Layout.Alignment.ALIGN_CENTER, 1, 0.0f, true);
                        }
                        canvas.save();
                        canvas.translate(480, (i + 1) * single_field_height + 8);
                        textLayout.draw(canvas);
                        canvas.restore();
                    }
                }
            } catch (JSONException e) {
                // Returns null without writing a file; a partially drawn bitmap is discarded.
                return json;
            }
            // Always written as 0.png, so this generator replaces the first image of any earlier
            // set under the same keyid.
            json = new JSONObject();
            try {
                File savedImagePath = new File(extStore, "uploads/" + keyid + "/" +
                        "0.png");
                if (!savedImagePath.exists() && !savedImagePath.getParentFile().exists()) {
                    String pfile = savedImagePath.getParent();
                    File pfile_dir = new File(pfile + "/");
                    pfile_dir.mkdirs();
                }

                json.put("file", savedImagePath.getAbsolutePath());
                json.put("total_doctor", 1);
                json.put("docid1", "01");
                json.put("docid2", "");
                json.put("single", true);
                json.put("duration", duration);
                json.put("last_sync", last_sync);
                json.put("always_inner_view", true);
                // A write failure is caught here and the descriptor is still returned with the
                // file path.
                try {
                    FileOutputStream out = new FileOutputStream(savedImagePath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    bitmap.recycle();
                } catch (IOException e) {
                }
            } catch (JSONException e) {

            }

        }
        return json;
    }

    /**
     * Same as the full overload with empty category and description, so both values come from the
     * record itself.
     */
    void drawPic(Context ctx,Canvas canvas,Bitmap newbitmap,JSONObject dataObj,float ypos,String doctor_title,int new_size){
        drawPic(ctx,canvas,newbitmap,dataObj,ypos,doctor_title,new_size,"","");
    }

    /**
     * Draws a photo at (0, ypos) with three text blocks to its right: committee_name in white, a
     * description in green under it, and a category in yellow under that, aligned to the far edge.
     * doctor_title chooses the name layout. "1" and "2" let the name wrap within a height budget
     * and centre it beside the photo; any other value forces a single line starting at size 34. An
     * empty selectDescription falls back to committee_position. An empty selectCategory falls back
     * to the record's details category.
     */
    void drawPic(Context ctx,Canvas canvas,Bitmap newbitmap,JSONObject dataObj,float ypos,
                 String doctor_title,int new_size,String selectCategory,String selectDescription){
        Bitmap resized=GLClockDesign.getCircularBitmap(newbitmap,new_size);
        if (resized!=null) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            canvas.drawBitmap(resized, 0, ypos, paint);
            resized.recycle();
            StaticLayout textLayout=null;
            TextPaint txtpaint= new TextPaint(Paint.ANTI_ALIAS_FLAG);
            // Text column starts at x 210; its layouts use 511 - 20 = 491 px of width.
            float text_xpos=210.0f;
            float text_ypos = ypos + 15.0f;
            AssetManager am = ctx.getResources().getAssets();
            Typeface ourCustomFont = Typeface.createFromAsset(am, "Fonts/PTF75F.ttf");
                txtpaint.setColor(Color.WHITE);
            txtpaint.setTypeface(ourCustomFont);
            float target_width = 511;
            float fontfactor2 = 48f;
            float line1_success_height = 200f;
            // Title "2" lifts the text by 30 px and limits the name to 140 px of height instead of
            // 200.
            if (doctor_title.equals("2")) {
                text_ypos -= 30;
                line1_success_height = 140f;
            }
            txtpaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
            String line1_text = dataObj.optString("committee_name");
            Log.d("doctor_list",line1_text);
            if (doctor_title.equals("1") || doctor_title.equals("2")) {
                float new_scale2 = fontfactor2;
                txtpaint.setTextSize(new_scale2);
                textLayout = new StaticLayout(line1_text, txtpaint, (int) target_width - 20, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                while ((float) textLayout.getHeight() > (line1_success_height) && new_scale2 > 10f) {
                    new_scale2 -= 0.5f;
                    // fontfactor2 follows the final name size, because the description below
                    // starts 4 sizes smaller than it.
                    fontfactor2=new_scale2;
                    txtpaint.setTextSize(new_scale2);
                    textLayout = new StaticLayout(line1_text, txtpaint, (int) target_width - 20, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                }
            } else {
                // Other titles start 14 below 48, at 34, and shrink until the name is a single
                // line.
                float new_scale2 = fontfactor2 - 14f;
                fontfactor2=new_scale2;
                txtpaint.setTextSize(new_scale2);
                textLayout = new StaticLayout(line1_text, txtpaint, (int) target_width - 20, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                while ((float) textLayout.getLineCount()>1 && new_scale2 > 10f) {
                    new_scale2 -= 0.5f;
                    fontfactor2=new_scale2;
                    txtpaint.setTextSize(new_scale2);
                    textLayout = new StaticLayout(line1_text, txtpaint, (int) target_width - 20, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                }
            }
            // The name layout's height is used twice: to centre the name for titles "1" and "2",
            // and to place the description beneath it.
            float line2height = textLayout.getHeight();
            if (selectDescription.length()==0)
                selectDescription = dataObj.optString("committee_position");
            canvas.save();
            // Example for title "1" at ypos 0 with a 60 px high name: it is drawn at y 15 + (85 -
            // 30) = 70.
            if ((doctor_title.equals("1") || doctor_title.equals("2"))) {
                // vertically centre the name beside the photo
                canvas.translate(text_xpos, text_ypos + ((85.0f-(line2height/2.0f))));
            }
            else
            {
                canvas.translate(text_xpos, text_ypos);
            }
            textLayout.draw(canvas);
            canvas.restore();
            // The description uses the second asset font; the category switches back to the first
            // font later.
            ourCustomFont = Typeface.createFromAsset(am, "Fonts/PTF76F.ttf");
            txtpaint.setTypeface(ourCustomFont);
            Log.d("doctor_list",selectDescription);
            txtpaint.setColor(Color.GREEN);
            // The description starts 4 below the final name size and shrinks in 0.5 steps until it
            // fits on one line. If it never does, the last layout tried at a size of at least 10
            // is drawn.
            float new_scale3 = fontfactor2-4.0f;
            while (new_scale3 >= 10f) {
                txtpaint.setTextSize(new_scale3);
                textLayout = new StaticLayout(selectDescription, txtpaint, (int) target_width - 20, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                if ((float) textLayout.getLineCount()==1)
                    break;
                new_scale3-=0.5f;
            }

            float line3height = textLayout.getHeight();
            // For title "2", this 40 px shift follows the earlier 30 px lift, so the description
            // is placed 10 px lower than it would be otherwise.
            if (doctor_title.equals("2"))
            {
                text_ypos+=40.0f;
            }
            // The description is placed 4 px below text_ypos plus the name height.
            float desc_ypos = text_ypos + line2height + 4.0f;
            canvas.save();
            canvas.translate(text_xpos, desc_ypos);
            textLayout.draw(canvas);
            canvas.restore();

            float text_size_2 = 34f;

            String committee_category = "";
            // selectCategory is used only when the record has "details". Without details the
            // category line is empty, even if a category was passed in.
            if (dataObj.has("details")) {
                String details_str = dataObj.optString("details");
                // "details" holds a PHP-serialized array, which Pherialize turns into a MixedArray
                // for key lookups.
                MixedArray object = Pherialize.unserialize(details_str).toArray();
                if (selectCategory.length()==0) {
                    if (object.containsKey("category"))
                        committee_category = object.getString("category");
                }
                else
                    committee_category=selectCategory;
            }
            AssetManager am2 = ctx.getResources().getAssets();
            Typeface ourCustomFont2 = Typeface.createFromAsset(am2, "Fonts/PTF75F.ttf");
            Log.d("doctor_list",committee_category);
            txtpaint.setColor(Color.YELLOW);
            txtpaint.setTypeface(ourCustomFont2);
            while (text_size_2 >= 10f) {
                txtpaint.setTextSize(text_size_2);
                // Drawn right-aligned within 491 px starting at x 200, and shrunk from 34 until it
                // fits on one line.
                textLayout = new StaticLayout(committee_category, txtpaint, (int) target_width - 20, Layout.Alignment.ALIGN_OPPOSITE, 1, 0.0f, true);
                if ((float) textLayout.getLineCount()==1)
                    break;
                text_size_2-=0.5f;
            }
            canvas.save();
            // Placed 44 px below the bottom of the description block.
            canvas.translate(200, desc_ypos + line3height + 44);
            textLayout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Builds the committee slideshow and broadcasts it. First, for "IMAM" and then "BILAL", it
     * finds the first duty-enabled record of that category whose DAY_OF_MONTH duty_option lists
     * today's day. If one is found, that member is drawn at the top. After midday, when DSolatCalc
     * reports next_waktu 1 or 2, tomorrow's member is also drawn at y 200. Then every record is
     * paged two per image, unless a title "1" forces an image of its own. status_value appears
     * only in log messages here.
     */
    public void generate_committe_images(String status_value,FileAsync fileAsync)
    {
        Log.d("actifPluggin","generate_committe_images:"+status_value);
        File extStore = BravivexApplication.get_external_path();
        String meta_data = mOpenHelper.get_meta_data("pluggin",keyid);
        if (meta_data.length()>0)
        {
            try {
                JSONArray jarr2 = new JSONArray(meta_data);
                Log.d("actifPluggin","generate_committe_images:"+status_value+"comm_count:"+jarr2.length());
                // An empty array ends the method without drawing or broadcasting.
                if (jarr2.length()<=0)
                    return;
                JSONArray new_jarr = new JSONArray();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                // These defaults are overwritten from preferences in order. If one value fails to
                // parse, the values read before it are kept and the rest keep these defaults.
                float GLT = 3.1587f;
                float GBT = 101.70000f;
                float HGT = 0;
                float GMT = 8.0f;
                try {
                    GLT = Float.valueOf(prefs.getString("LAT", "3.1597"));
                    GBT = Float.valueOf(prefs.getString("LONG", "101.70000"));

                    HGT = Float.valueOf(prefs.getString("HEIGHT2","0"));
                    GMT = Float.valueOf(prefs.getString("GMT2","8"));
                }
                catch (Exception e)
                {

                }
                // Shared by both phases. If both duty images are produced they take 0.png and
                // 1.png, and the member pages continue from 2.png.
                int file_index = 0;
                int i=0;
                int j=0;
                // duty roster images: IMAM, then BILAL
                while (i<2)
                {
                    try {
                        String docid1 = "";
                        // "10" for the first pass and "11" for the second. It is replaced by
                        // tomorrow's record id only when a next-day member is found.
                        String docid2 = "1"+String.valueOf(i);
                        // A fresh Calendar per pass, because the look-ahead below advances it by a
                        // day.
                        Calendar calendar = Calendar.getInstance();
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        int hourofday = calendar.get(Calendar.HOUR_OF_DAY);
                        String selectDescription = "IMAM";

                        if (i==1)
                            selectDescription = "BILAL";
                        JSONObject committe = null;
                        // Scans in array order; the first matching record becomes today's duty
                        // member.
                        for (j=0;j<jarr2.length();j++)
                        {
                            JSONObject committe_item = jarr2.getJSONObject(j);
                            if (committe_item.has("details"))
                            {
                                String details_str = committe_item.optString("details");
                                MixedArray object = Pherialize.unserialize(details_str).toArray();
                                if (object.containsKey("duty_enable"))
                                {
                                    if (object.getString("duty_enable").equals("1"))
                                    {
                                        String committee_category = "";
                                        if (object.containsKey("category"))
                                            committee_category = object.getString("category");
                                        Log.d("actifPluggin","generate_committe_images:"+
                                                " selectCategory:"+selectDescription+" category_type:"+
                                                committee_category);
                                        if (object.containsKey("duty_type") && selectDescription.equals(committee_category))
                                        {
                                            if (object.getString("duty_type").equals("DAY_OF_MONTH"))
                                            {
                                                if (object.containsKey("duty_option"))
                                                {
                                                    String duty_option = object.getString("duty_option");
                                                    // duty_option is a comma-separated list of day
                                                    // numbers, so "1,15,30" matches on the 15th. A token
                                                    // that does not parse, such as " 15" with a space,
                                                    // becomes 0 and never matches a calendar day.
                                                    StringTokenizer mTokenizer = new StringTokenizer(duty_option, ",");
                                                    boolean break_loop = false;
                                                    while (mTokenizer.hasMoreElements()) {
                                                        String optiondetails = (String)mTokenizer.nextElement();
                                                        int dayofmonth = 0;
                                                        try {
                                                            dayofmonth = Integer.parseInt(optiondetails);
                                                        }catch (NumberFormatException e)
                                                        {

                                                        }
                                                        if (day==dayofmonth) {
                                                            break_loop=true;
                                                            break;
                                                        }
                                                    }
                                                    if (break_loop) {
                                                        committe = committe_item;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // With no match for this category, no duty image is written and file_index
                        // is unchanged.
                        if (committe!=null) {
                            docid1 = committe.optString("id");
                            Log.d("actifPluggin","generate_committe_images: day:"+day);

                            int total_doctor = 0;
                            JSONObject doctor1 = committe;
                            int texture_width = 712;
                            int texture_height = 408;
                            Bitmap bitmap = Bitmap.createBitmap(texture_width, texture_height, Bitmap.Config.ARGB_8888);
                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setColor(Color.rgb(255, 255, 255));
                            Canvas canvas = new Canvas(bitmap);

                            String committe_image = doctor1.optString(file_field);
                            if (subfolder)
                                committe_image = "/"+keyid+committe_image;
                            File picture_file = new File(extStore, "uploads" + committe_image);
                            // Default download URL built from the server address; link_field can
                            // override it below.
                            String picture_url = "http://" + BravivexApplication.serverIpAddress + "/actif" + committe_image;
                            if (picture_file.exists()) {
                                total_doctor++;
                                Bitmap newbitmap = decode_photo(picture_file);
                                if (newbitmap!=null) {
                                    String formattedDate = DateFormat.format("dd/MM/yyyy", calendar.getTime()).toString();
                                    // Title "2" layout. A single space as category is non-empty,
                                    // so it overrides the record's own category. The description
                                    // reads "<category> BERTUGAS - dd/MM/yyyy" with today's date.
                                    drawPic(context, canvas, newbitmap, doctor1, 0, "2", 200, " ",selectDescription+" BERTUGAS - "+formattedDate);
                                }
                                else
                                {
                                    // An undecodable file is deleted; total_doctor has already
                                    // counted it.
                                    picture_file.delete();
                                }
                                Log.d("actifPluggin","generate_committe_images:"+status_value+
                                        picture_file.getAbsolutePath()+" exist.4");
                            }
                            else
                            {
                                // When the photo is missing, its URL and relative path go to
                                // fileAsync. The image is still written without this member's
                                // photo and with total_doctor unchanged.
                                String link_url = picture_url;
                                if (link_field.length()>0 && doctor1.has(link_field))
                                    link_url = doctor1.optString(link_field);

                                String attachid = "";
                            if (attach_id.length()>0 && doctor1.has(attach_id))
                                attachid = keyid+"_"+doctor1.optString(attach_id);
                                // attachid stays empty when attach_id is not configured or the
                                // record lacks that key.
                                fileAsync.do_svr_action("committe",attachid, link_url, committe_image, keyid, "2017-01-01", false);
                                Log.d("actifPluggin","generate_committe_images:"+status_value+
                                        picture_file.getAbsolutePath()+" not exist 1.");
                                Log.d("actifPluggin","generate_committe_images:"+status_value+
                                        doctor1.optString(link_field));
                            }
                            // Configured from the preference values above. Only next_waktu is read
                            // back after CalcSolatTime.
                            DSolatCalc hsc = new DSolatCalc(context);
                            hsc.calc_GLT = GLT;
                            hsc.calc_GBT = GBT;
                            hsc.GMT = GMT;
                            hsc.HGT = HGT;
                            hsc.day_cache = true;
                            hsc.ignored_timed = true;
                            hsc.CalcSolatTime(true, context, 0, 0, 0, "quran",true);
                            Log.d("actifPluggin","generate_committe_images: next_waktu:"+hsc.next_waktu);
                            // after midday, also show whoever is on duty tomorrow
                            JSONObject next_committe = null;
                            // hourofday > 12 means from 13:00. Calendar handles month rollover, so
                            // on the 31st of January next_day is 1, and the date drawn for
                            // tomorrow's member is tomorrow's.
                            if (((hsc.next_waktu==1 || hsc.next_waktu==2) && hourofday>12)) {
                                calendar.add(Calendar.DAY_OF_MONTH, 1);
                                int next_day = calendar.get(Calendar.DAY_OF_MONTH);
                                Log.d("actifPluggin","generate_committe_images: next_waktu:"+hsc.next_waktu+" dayofmonth:"+next_day);
                                boolean next_break=false;
                                // Same match rules as today's search, but against next_day.
                                // next_break ends the record scan once a match is found, not just
                                // the token loop.
                                for (j = 0; j < jarr2.length(); j++) {
                                    JSONObject committe2 = jarr2.getJSONObject(j);
                                    if (committe2.has("details")) {
                                        String details_str = committe2.optString("details");
                                        MixedArray object = Pherialize.unserialize(details_str).toArray();
                                        if (object.containsKey("duty_enable")) {
                                            if (object.getString("duty_enable").equals("1")) {
                                                String committee_category = "";
                                                if (object.containsKey("category"))
                                                    committee_category = object.getString("category");
                                                if (object.containsKey("duty_type") && selectDescription.equals(committee_category)) {
                                                    if (object.getString("duty_type").equals("DAY_OF_MONTH")) {
                                                        if (object.containsKey("duty_option")) {
                                                            String duty_option = object.getString("duty_option");
                                                            StringTokenizer mTokenizer = new StringTokenizer(duty_option, ",");
                                                            while (mTokenizer.hasMoreElements()) {
                                                                String optiondetails = (String) mTokenizer.nextElement();
                                                                int dayofmonth = 0;
                                                                try {
                                                                    dayofmonth = Integer.parseInt(optiondetails);
                                                                } catch (NumberFormatException e) {

                                                                }
                                                                if (next_day == dayofmonth) {
                                                                    Log.d("actifPluggin", "generate_committe_images: next_waktu:" + hsc.next_waktu + " dayofmonth:" + next_day+" json:"+committe2.toString());
                                                                    next_committe = committe2;
                                                                    next_break=true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        if (next_break)
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (next_committe!=null) {
                                String committe_image2 = next_committe.optString(file_field);
                                // docid2 takes tomorrow's id as soon as the record is found, even
                                // if its photo is missing and not drawn.
                                docid2 = next_committe.optString("id");
                                if (subfolder)
                                    committe_image2 = "/"+keyid+committe_image2;
                                File picture_file2 = new File(extStore, "uploads" + committe_image2);
                                String picture_url2 = "http://" + BravivexApplication.serverIpAddress + "/actif" + committe_image2;
                                if (picture_file2.exists()) {
                                    total_doctor++;
                                    Bitmap newbitmap2 = decode_photo(picture_file2);
                                    if (newbitmap2!=null) {
                                        String formattedDate = DateFormat.format("dd/MM/yyyy", calendar.getTime()).toString();
                                        // Tomorrow's member goes in the lower slot, with the
                                        // advanced calendar's date in its description.
                                        drawPic(context, canvas, newbitmap2, next_committe, 200, "2", 200, " ",selectDescription+" BERTUGAS - "+formattedDate);
                                    }
                                    else
                                    {
                                        picture_file2.delete();
                                    }
                                } else {
                                    String link_url = picture_url2;
                                    if (link_field.length()>0 && next_committe.has(link_field))
                                        link_url = next_committe.optString(link_field);
                                    String attachid = "";
                                    if (attach_id.length()>0 && next_committe.has(attach_id))
                                        attachid = keyid+"_"+next_committe.optString(attach_id);
                                    fileAsync.do_svr_action("committe",attachid, link_url, committe_image2, keyid, "2017-01-01", false);
                                    Log.d("actifPluggin","generate_committe_images:"+status_value+
                                            picture_file2.getAbsolutePath()+" not exist 2");
                                }
                            }
                            Log.d("actifPluggin","generate_committe_images: total_doctor:"+total_doctor+" docid2:"+docid2);
                            // js1 carries today's full record. js2 is added only when tomorrow's
                            // member was found.
                            JSONObject json = new JSONObject();

                            File savedImagePath = new File(extStore, "uploads/" + keyid + "/" +
                                    String.valueOf(file_index) + ".png");
                            if (!savedImagePath.exists() && !savedImagePath.getParentFile().exists()) {
                                String pfile = savedImagePath.getParent();
                                File pfile_dir = new File(pfile + "/");
                                pfile_dir.mkdirs();
                            }

                            json.put("file", savedImagePath.getAbsolutePath());
                            json.put("total_doctor", total_doctor);
                            json.put("docid1", docid1);
                            json.put("duration", duration);
                            json.put("always_inner_view", false);
                            json.put("last_sync", last_sync);
                            json.put("js1",doctor1.toString());
                            json.put("docid2", docid2);
                            if (next_committe!=null)
                                json.put("js2",next_committe.toString());
                            try {
                                FileOutputStream out = new FileOutputStream(savedImagePath);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                out.flush();
                                out.close();
                                bitmap.recycle();
                            } catch (IOException e) {
                            }
                            new_jarr.put(json);
                            file_index++;
                        }
                    } catch (JSONException e) {
                        // Ends the whole method, so nothing is broadcast from this call, including
                        // duty images already written.
                        return;
                    }
                    i++;
                }
                // all committee members, two per image
                j=0;
                // j advances inside the body, by one or two per image depending on titles.
                while (j<jarr2.length())
                {
                    try {
                        String committe_title = "0";
                        JSONObject committe = jarr2.getJSONObject(j);
                        String docid1 = committe.optString("id");
                        // Records without a title use "0", which drawPic treats as the single-line
                        // name layout.
                        if (committe.has("title"))
                            committe_title = committe.optString("title");
                        j++;
                        int total_doctor = 0;
                        int texture_width = 712;
                        int texture_height = 408;
                        Bitmap bitmap = Bitmap.createBitmap(texture_width, texture_height, Bitmap.Config.ARGB_8888);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(Color.rgb(255, 255, 255));
                        Canvas canvas = new Canvas(bitmap);

                        String committe_image = committe.optString(file_field);
                        if (subfolder)
                            committe_image = "/"+keyid+committe_image;
                        File picture_file = new File(extStore, "uploads" + committe_image);
                        if (picture_file.exists()) {
                            total_doctor++;
                            Bitmap newbitmap = decode_photo(picture_file);
                            if (newbitmap!=null) {
                                // Upper slot at y 0; the record's title selects drawPic's name
                                // layout.
                                drawPic(context, canvas, newbitmap, committe, 0, committe_title, 200);
                            }
                            else
                            {
                                picture_file.delete();
                            }
                            Log.d("actifPluggin",status_value+picture_file.getAbsolutePath()+" exist.4");
                        }
                        else
                        {
                            String link_url = "http://" + BravivexApplication.serverIpAddress + "/actif" + committe_image;
                            if (link_field.length()>0 && committe.has(link_field))
                                link_url = committe.optString(link_field);
                            String attachid = "";
                            if (attach_id.length()>0 && committe.has(attach_id))
                                attachid = keyid+"_"+committe.optString(attach_id);
                            fileAsync.do_svr_action("committe",attachid, link_url, committe_image, keyid, "2017-01-01", false);
                            Log.d("actifPluggin",status_value+picture_file.getAbsolutePath()+" not exist 1.");
                            Log.d("actifPluggin",status_value+committe.optString(link_field));
                        }

                        String docid2 = "";
                        JSONObject committe2 = null;
                        // a title of "1" gets an image of its own
                        if (!committe_title.equals("1") && j<jarr2.length()) {
                            committe2 = jarr2.getJSONObject(j);
                            docid2 = committe2.optString("id");
                            String committe_title2 = "";
                            if (committe2.has("title"))
                                committe_title2 = committe2.optString("title");
                            // A next record with title "1" is not consumed: j stays put so it
                            // starts its own image on the next pass, but docid2 and js2 still name
                            // it here. For example, titles 0,0,1,0,0,0 give images (0,1), (2),
                            // (3,4), (5).
                            if (!committe_title2.equals("1")) {
                                j++;
                                String committe_image2 = committe2.optString(file_field);
                                if (subfolder)
                                    committe_image2 = "/"+keyid+committe_image2;
                                File picture_file2 = new File(extStore, "uploads" + committe_image2);
                                if (picture_file2.exists()) {
                                    total_doctor++;
                                    Bitmap newbitmap2 = decode_photo(picture_file2);
                                    if (newbitmap2!=null) {
                                        // Lower slot at y 200, using this record's own title for
                                        // its layout.
                                        drawPic(context, canvas, newbitmap2, committe2, 200, committe_title2, 200);
                                    }
                                    else
                                    {
                                        picture_file2.delete();
                                    }
                                } else {
                                    String link_url = "http://" + BravivexApplication.serverIpAddress + "/actif" + committe_image2;
                                    if (link_field.length()>0 && committe2.has(link_field))
                                        link_url = committe2.optString(link_field);
                                    String attachid = "";
                                    if (attach_id.length()>0 && committe2.has(attach_id))
                                        attachid = keyid+"_"+committe2.optString(attach_id);
                                    fileAsync.do_svr_action("committe",attachid, link_url, committe_image2, keyid, "2017-01-01", false);
                                    Log.d("actifPluggin",status_value+picture_file2.getAbsolutePath()+" not exist 2");
                                }
                            }
                        }
                        JSONObject json = new JSONObject();

                        File savedImagePath = new File(extStore, "uploads/" + keyid + "/" +
                                String.valueOf(file_index) + ".png");
                        if (!savedImagePath.exists() && !savedImagePath.getParentFile().exists()) {
                            String pfile = savedImagePath.getParent();
                            File pfile_dir = new File(pfile + "/");
                            pfile_dir.mkdirs();
                        }

                        json.put("file", savedImagePath.getAbsolutePath());
                        json.put("total_doctor", total_doctor);
                        json.put("docid1", docid1);
                        json.put("duration", duration);
                        json.put("always_inner_view", false);
                        json.put("last_sync", last_sync);
                        json.put("js1",committe.toString());
                        json.put("docid2", docid2);
                        if (committe2!=null)
                            json.put("js2",committe2.toString());
                        try {
                            FileOutputStream out = new FileOutputStream(savedImagePath);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                            bitmap.recycle();
                        } catch (IOException e) {
                        }
                        new_jarr.put(json);
                        file_index++;
                    } catch (JSONException e) {
                        // A JSONException during paging stops it, but the images built so far are
                        // still broadcast below.
                        break;
                    }
                }
                Log.d("actifPluggin",status_value+"file_count:"+new_jarr.length());
                // Besides the descriptors, the broadcast carries the raw records as
                // comittee_array. enlarge_scale is fixed at 1.0 here, unlike texture0.
                Intent msgrcv = new Intent("SERVICE_UPDATE");
                msgrcv.putExtra("update_type", 26);
                msgrcv.putExtra("plugginid", keyid);
                msgrcv.putExtra("jarray", new_jarr.toString());
                msgrcv.putExtra("comittee_array",jarr2.toString());
                msgrcv.putExtra("enlarge_scale",1.0f);
                msgrcv.putExtra("always_inner_view",false);
                LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Writes a texture0 entry's text next to or under its photo. photo_size is the x where text
     * starts and img_height is the height budget. A height of 200 or more (square photo) puts
     * line1–line3 in one block beside the photo. A smaller height puts line2 and line3 beside the
     * photo and line1 across the full width beneath it.
     */
    void draw_details(JSONObject dataObj,Canvas canvas,float photo_size,float ypos,float img_height){

        float desc_ypos = ypos;
        float xpos=photo_size;
        float right_xindent=10;
        // Width left of the 711 px line after the photo: 511 beside a square photo, 471 beside a
        // 240 px one. Layouts use this minus 10.
        float width = 711-xpos;
        String details_txt = "";
        StaticLayout textLayout=null;
        TextPaint txtpaint= new TextPaint(Paint.ANTI_ALIAS_FLAG);
        txtpaint.setColor(Color.WHITE);
        AssetManager am = context.getResources().getAssets();
        Typeface ourCustomFont = Typeface.createFromAsset(am, "Fonts/PTF75F.ttf");
        txtpaint.setTypeface(ourCustomFont);
        float fontfactor = 50f;
        float single_field_height = (img_height);
        txtpaint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));
        if (img_height>=200) {
            // Lines are joined with CRLF so StaticLayout breaks them into separate lines, shrunk
            // together later as one block.
            details_txt = dataObj.optString("line1")+"\r\n"+
                    dataObj.optString("line2")+"\r\n"+
                    dataObj.optString("line3");
        }
        else
        {
            details_txt = "";
            // Labelled mode draws two blocks, each shrunk to at most img_height. The second is
            // stacked 3 px below the first, and both are drawn 10 px above desc_ypos.
            if (line2_label.length()>0) {
                fontfactor = 50f;
                String line2_text = line2_label + ": " + dataObj.optString("line2");
                Log.d("sync_data",line2_text);
                txtpaint.setTextSize(fontfactor);
                textLayout = new StaticLayout(line2_text, txtpaint, (int) width - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                while ((float) textLayout.getHeight() > (single_field_height) && fontfactor > 10f) {
                    fontfactor -= 0.5f;
                    txtpaint.setTextSize(fontfactor);
                    textLayout = new StaticLayout(line2_text, txtpaint, (int) width - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                }
                canvas.save();
                canvas.translate(xpos + right_xindent, desc_ypos - 10.0f);
                textLayout.draw(canvas);
                canvas.restore();
                // Moves the next block below the one just drawn.
                desc_ypos += 3+textLayout.getHeight();
                if (line2_label.length()>0)
                    details_txt = line3_label + ": " + dataObj.optString("line3");
                else
                    details_txt = dataObj.optString("line3");
                fontfactor = 50f;
                txtpaint.setTextSize(fontfactor);
                single_field_height = (img_height);
                textLayout = new StaticLayout(details_txt, txtpaint, (int) width - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                while ((float) textLayout.getHeight() > (single_field_height) && fontfactor > 10f) {
                    fontfactor -= 0.5f;
                    txtpaint.setTextSize(fontfactor);
                    textLayout = new StaticLayout(details_txt, txtpaint, (int) width - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                }
                canvas.save();
                canvas.translate(xpos + right_xindent, desc_ypos - 10.0f);
                textLayout.draw(canvas);
                canvas.restore();
            }
            else if (dataObj.optString("line2").length()>0)
            {
                // Without labels, line2 and line3 form one block at desc_ypos. If line2 is empty,
                // nothing is drawn beside the photo.
                details_txt = dataObj.optString("line2")+"\r\n"+
                        dataObj.optString("line3");
                Log.d("sync_data",details_txt);
                fontfactor = 50f;
                txtpaint.setTextSize(fontfactor);
                single_field_height = (img_height);
                textLayout = new StaticLayout(details_txt, txtpaint, (int)width-10, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                while ((float)textLayout.getHeight()>(single_field_height) && fontfactor > 10f) {
                    fontfactor -= 0.5f;
                    txtpaint.setTextSize(fontfactor);
                    textLayout = new StaticLayout(details_txt, txtpaint,(int)width-10, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
                }
                canvas.save();
                canvas.translate(xpos+right_xindent, desc_ypos);
                textLayout.draw(canvas);
                canvas.restore();
            }
        }
        if (img_height<200) {
            // line1 goes below the picture, across the full width
            float success_height = 200f-img_height;
            details_txt = dataObj.optString("line1");
            Log.d("sync_data",details_txt);
            fontfactor = 50f;
            txtpaint.setTextSize(fontfactor);
            textLayout = new StaticLayout(details_txt, txtpaint, (int)(711) - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
            while ((float) textLayout.getHeight() > (success_height) && fontfactor > 10f) {
                fontfactor -= 0.5f;
                txtpaint.setTextSize(fontfactor);
                textLayout = new StaticLayout(details_txt, txtpaint, (int)(711) - 10, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
            }
            canvas.save();
            canvas.translate(5, ypos+img_height-13);
            textLayout.draw(canvas);
            canvas.restore();
        }
        else
        {
            fontfactor = 50f;
            txtpaint.setTextSize(fontfactor);
            // Square case example in the top slot: the joined text is drawn at x 210, y 15, in 501
            // px width, shrunk until it is at most 200 px high.
            single_field_height = (img_height);
            textLayout = new StaticLayout(details_txt, txtpaint,(int)width-10, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
            while ((float)textLayout.getHeight()>(single_field_height) && fontfactor > 10f) {
                fontfactor -= 0.5f;
                txtpaint.setTextSize(fontfactor);
                textLayout = new StaticLayout(details_txt, txtpaint, (int)width-10, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
            }
            canvas.save();
            // With a square photo the text is drawn beside the photo column rather than over
            // it.
            canvas.translate(xpos + right_xindent, desc_ypos);
            textLayout.draw(canvas);
            canvas.restore();
        }
    }

}
