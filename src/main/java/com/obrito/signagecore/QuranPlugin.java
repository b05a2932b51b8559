/*
 * Manages Quran recitation on the signage renderer: it checks that a sura's verses and its
 * downloaded zips are present, fetches what is missing, starts playback and draws each verse on
 * screen. set_quranic_mode parses the sura, verse and volume, then calls check_quran_ready. That
 * method starts DownloadQuran for any missing database rows or files, or sets play_quran_start
 * once everything checks out, which also switches on play_quran_mode. quran_down_load then sends
 * PlayQuran a start intent, with or without autoplay depending on the renderer's forced_type. For
 * each verse message, display_quran_text renders the Arabic text, the verse number and the
 * translation into bitmaps and queues them as textures on the shared renderer.
 */
package com.obrito.signagecore;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.obrito.signagelib.DownloadQuran;
import com.obrito.signagelib.GLSignage;
import com.obrito.signagelib.PlayQuran;
import com.obrito.signagelib.SignageApplication;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.QuranDBHandler;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuranPlugin {

    /**
     * Readiness signal: check_quran_ready or quran_down_load sets it once files are verified, and
     * start_play_quran clears it.
     */
    public boolean play_quran_start = false;
    public boolean delay_enabled = false;
    public boolean translation_only = false;
    public boolean display_translation = false;
    public boolean forced_quran = false;
    public boolean isDelayed = false;
    public float duration_prior_to_azan = 20;
    public boolean auto_play_quran_stopped = false;
    public boolean auto_play_mode = false;
    public boolean enable_autoplay_quran = false;
    public boolean quran_start_playing = false;

    /**
     * Current sura and verse. check_quran_ready reads sura_list entry suraID - 1, so the sura
     * number is 1-based.
     */
    public int suraID = 0;
    public int verseID = 0;
    /**
     * Records that the en_sahih translation check has been done. While it is false,
     * quran_down_load verifies the rows and the zip first; once it is true, later calls go
     * straight to playback.
     */
    protected boolean en_sahih_downloaded = false;
    /**
     * DatabaseID of the translation rows in the quran table; it is also sent to PlayQuran as
     * TranslationID.
     */
    public int lang_use = 200;
    public String reciter = "alafasy";
    public int vol = 0;
    /**
     * True while a recitation session is active. display_quran_text draws nothing without it, and
     * set_quranic_mode uses it to choose between starting and stopping.
     */
    public boolean play_quran_mode = false;
    public  float play_quran_duration = 0;
    /**
     * These take effect only together with auto_play_mode. The small variant lays the text out in
     * layoutPlugin's content_* region; otherwise the left_* region is used.
     */
    public boolean show_banner_when_play_quran = false;
    public boolean show_banner_small_when_play_quran = false;

    private String tag = "quranPlugin";
    public GLSignageEx mRenderer;

    /**
     * The cast means a renderer that is not a GLSignageEx throws ClassCastException here.
     */
    public QuranPlugin(GLSignage renderer)
    {
        mRenderer = (GLSignageEx)renderer;
    }

    public void start_play_quran(boolean autoplayQuran)
    {
        // Consumes the readiness flag before the service is started, so one successful check does
        // not trigger another start.
        play_quran_start = false;
        // Clears the renderer's textures before playback begins.
        mRenderer.clear_texture();
        auto_play_quran_stopped = false;
        quran_start_playing = true;

        Log.d(tag, "debug: start playing suraID:"+suraID+" verseID:"+verseID+" auto_start:"+autoplayQuran);

        Intent mIntent = new Intent(mRenderer.mContext, PlayQuran.class);
        mIntent.putExtra("suraID",suraID);
        mIntent.putExtra("VerseID",verseID);
        mIntent.putExtra("TranslationID", lang_use);
        mIntent.putExtra("reciter", reciter);
        mIntent.putExtra("full_screen",true);
        mIntent.putExtra("signage_mode",true);

        //use previous volume
        mIntent.putExtra("volume",vol);
        // Makes PlayQuran apply the stored vol value instead of leaving its own volume unchanged.
        mIntent.putExtra("set_volume",true); //enable volume control

        // In autoplay the service plays the whole chapter and continues into the next sura.
        // Without autoplay none of these extras are sent.
        if(autoplayQuran) {
            mIntent.putExtra("AutoPlay", true);
            mIntent.putExtra("wholeChapter", true);
            mIntent.putExtra("continueNewSura", true);

        }

        mRenderer.mContext.startService(mIntent);
    }

    /**
     * Loads a 7 by 5 grid of auto-play switches from the stored JSON, using keys auto_<j>_<i> with
     * j from 0 to 6 and i from 0 to 4. Only the string "1" turns a cell on; any other value, or a
     * missing key, turns it off. For example, {"auto_2_4":"1"} sets only [2][4] true. An empty
     * setting leaves the grid unchanged. If the JSON fails to parse, no cell is changed.
     */
    void set_auto_quran_play()
    {
        String quran_setting = mRenderer.mOpenHelper.get_meta_data("auto_play","quran_setting");
        try {
            if(quran_setting.length() > 0) {
                JSONObject json = new JSONObject(quran_setting);
                Log.d(tag, "set_auto_quran_play:" + quran_setting);

                for (int j = 0; j < 7; j++) {
                    for (int i = 0; i < 5; i++) {
                        String str = "auto_" + String.valueOf(j) + "_" + String.valueOf(i);

                        if (json.has(str)) {
                            String resume = json.optString(str);
                            if (resume.equals("1")) {
                                mRenderer.auto_play_quran_day[j][i] = true;
                                Log.d("set_auto_quran_play", str + ":" + resume);
                            } else {
                                mRenderer.auto_play_quran_day[j][i] = false;
                                Log.d("set_auto_quran_play", str + ":" + resume);
                            }
                        } else {
                            mRenderer.auto_play_quran_day[j][i] = false;
                        }
                    }
                }


            }


        }
        catch(JSONException jo){

        }


    }

    /**
     * Counts the rows of the quran table for one DatabaseID and sura. Both values are ints, so the
     * query text is made only of digits. Returns 0 when the query gives no row or no total column.
     * For example, is_exist(1, 2) counts the verses of sura 2 stored under database 1.
     */
    public int is_exist(int db_id,int sura_id) {

        QuranDBHandler dbHelper = SignageApplication.getQuranDB(mRenderer.mContext);
        SQLiteDatabase db = dbHelper.getReadableDB();

        String sqlstr = "Select count(VerseID) as total from quran where DatabaseID='" + db_id+"' and SuraID='"+sura_id+"'";

        Cursor cursor = db.rawQuery(sqlstr,null);

        int cnt = 0;

        // A count query gives exactly one row. The checks protect against an empty cursor or a
        // renamed column.
        if (cursor.moveToFirst()) {
            int column_row_id = cursor.getColumnIndex("total");

            if (column_row_id >= 0) {
                cnt = cursor.getInt(column_row_id);
            }
        }

        cursor.close();

        return cnt;

    }

    /**
     * Prepares the en_sahih translation and then starts playback. On the first call it verifies
     * that the translation rows and the zip exist, and downloads whichever is missing
     * (service_mode 1 or 2). When both are present it starts playing: forced_type 5 plays without
     * autoplay, and 8 plays with it. On later calls it skips straight to playing by forced_type.
     * service_mode records which path was taken and drives the follow-up step at the end.
     */
    public void quran_down_load()
    {
        int service_mode = 0;

        if(!en_sahih_downloaded) {
            en_sahih_downloaded = true;
            int total_verse = is_exist(lang_use, suraID);

            if(total_verse == 0) {
                //not found need to download
                String localFileName = String.format("%03d.zip", suraID);
                File imgfile;
                File storagePath = BravivexApplication.get_external_path();

                File mydir = new File(storagePath, "adzans/en_sahih");
                if (!mydir.exists())
                    mydir.mkdir();

                imgfile = new File(storagePath, "adzans/en_sahih/" + localFileName);

                Log.d(tag, "debug_mesg:" + imgfile.getAbsolutePath());

                service_mode = 1;
                Intent mIntent = new Intent(mRenderer.mContext, DownloadQuran.class);
                // Every download request sends total_size 1L; nothing here computes the real size.
                mIntent.putExtra("total_size", 1L);
                mIntent.putExtra("voice", "en_sahih");
                mIntent.putExtra("filename", localFileName);
                mIntent.putExtra("suraID", mRenderer.quranPlugin.suraID);

                mRenderer.mContext.startService(mIntent);
            }
            else  {
                String localFileName = String.format("%03d.zip", suraID);
                File imgfile;
                File storagePath = BravivexApplication.get_external_path();

                File mydir = new File(storagePath, "adzans/en_sahih");
                if (!mydir.exists())
                    mydir.mkdir();

                imgfile = new File(storagePath, "adzans/en_sahih/" + localFileName);

                Log.d(tag, "debug_mesg:" + imgfile.getAbsolutePath());

                if(!imgfile.exists())
                {
                    service_mode = 2;

                    Intent mIntent = new Intent(mRenderer.mContext, DownloadQuran.class);
                    mIntent.putExtra("total_size", 1L);
                    mIntent.putExtra("voice", "en_sahih");
                    mIntent.putExtra("filename", localFileName);
                    mIntent.putExtra("suraID", suraID);

                    mRenderer.mContext.startService(mIntent);
                }
                else
                {
                    if(mRenderer.forced_type==5) {
                        service_mode = 3;
                        start_play_quran(false);
                    }
                    else
                        if(mRenderer.forced_type==8){
                            service_mode = 4;
                            start_play_quran(true);
                        }


                }
            }

        }
        else {
            if(mRenderer.forced_type==5 ) {
                service_mode = 4;
                start_play_quran(false);
            }
            else
                if(mRenderer.forced_type==8){
                service_mode = 4;
                start_play_quran(true);
            }
        }

        /**
         * check play_quran_mode is true or not
         */

        if(service_mode==0) {
            // Mode 0 means nothing was downloaded or started, because forced_type was neither 5
            // nor 8. The flags are raised so that a later call can start playback.
            play_quran_start = true; //start play after download/ verfiy file ok
            play_quran_mode = true;
        }
        else
            if(play_quran_mode)
            {
                if(mRenderer.forced_type==8 ) {
                    // With forced_type 8 the start point comes from the read_whole_chapter meta
                    // data, defaulting to sura 1 and verse 0. A stored value that is not numeric
                    // throws NumberFormatException out of this method.
                    suraID = 1;
                    String sura_id = mRenderer.mOpenHelper.get_meta_data("read_whole_chapter","sura");
                    if(sura_id.length() > 0)
                        suraID = Integer.valueOf(sura_id);

                    verseID = 0;
                    String verse_id = mRenderer.mOpenHelper.get_meta_data("read_whole_chapter","verse");
                    if(verse_id.length() > 0)
                        verseID = Integer.valueOf(verse_id);

                    Log.d(tag,"debug: 1. sura:"+suraID+" verse:"+verseID+" sura:"+sura_id+" verse:"+verse_id);

                    start_play_quran(true);
                }
                else
                if(mRenderer.forced_type==5) {
                    service_mode = 4;
                    start_play_quran(false);
                }
            }
            else
                play_quran_start = false;

        Log.d(tag, "debug_mesg: start_service_mode:" + service_mode+" forced_type:"+mRenderer.forced_type+" suraID:"+suraID+" verseID:"+verseID+" vol:"+vol);

    }

    /**
     * Passes df through the renderer's get_pixel and divides the result by mScreenWidth, so the
     * result is a fraction of the screen width. Every layout constant in display_quran_text goes
     * through this method.
     */
    protected float readjust(float df)
    {
        float hu = mRenderer.get_pixel(df);
        return hu/mRenderer.mScreenWidth;
    }

    /**
     * Renders one verse from a Message whose obj must be a JSONArray. The first element needs a
     * "quran" key, and AyahID, SuraID, AyahText and Translation are read from it. Missing keys
     * fall back to 0 or "". The Arabic text and the translation are each shrunk until they fit,
     * vertical and horizontal positions are worked out as screen fractions, and BitmapTexture
     * pieces are added to mRenderer.bitmap_list. The verse-number marker geometry is published in
     * num_* fields.
     */
    public void display_quran_text(Message message)
    {

        if(!play_quran_mode)
            return;

        // Translation-only mode forces the translation on, even when display_translation is off.
        boolean display_translate = display_translation;
        if(translation_only)
            display_translate = true;

        Log.d(tag, "202: display_translation:" + display_translation+" display_translate:"+display_translate);

        try {
            JSONArray jsonArray = ((JSONArray) message.obj);

            if(jsonArray.getJSONObject(0).has("quran")) {

            int ayahID = jsonArray.getJSONObject(0).optInt("AyahID");

            // Bitmap size in pixels: 600x800 in portrait, 980x600 in landscape, and 800x550 in
            // landscape square mode.
            int img_w = 600;
            int img_h = 800;

            if(mRenderer.mScreenWidth > mRenderer.mScreenHeight) //landscape
            {
                img_w = 980;
                img_h = 600;

                if(mRenderer.square_mode)
                {
                    img_w = 800;
                    img_h = 550;
                }


            }

            Bitmap mybitmap = null;
            Canvas tempCanvas = null;

            // This local variable hides the suraID field, so the sura shown comes from the message
            // and not from the playback state.
            int suraID = jsonArray.getJSONObject(0).optInt("SuraID");

            String arabicText="";

            TextPaint textPaint = null;

            // In translation-only mode the bitmap, canvas, paint and Arabic layout stay null.
            // Every later use of them is guarded by !translation_only.
            if(!translation_only) {
                mybitmap = Bitmap.createBitmap(img_w, img_h, Bitmap.Config.ARGB_4444);

                tempCanvas = new Canvas(mybitmap);

                Typeface font = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/UthmanicHafs1.otf");
                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setTypeface(font);
                textPaint.setColor(0xFFFFFFFF);

                arabicText = jsonArray.getJSONObject(0).optString("AyahText");

                //remove bisimillah if ayah no = 1

                if(ayahID == 1)
                {
                    // For ayah 1 of any sura after the first, a leading bismillah is removed
                    // together with the single character after it. Sura 1 keeps its bismillah. The
                    // text is cut only when it is longer than the bismillah and starts with it.
                    if(suraID > 1) {
                        String bismillah = mRenderer.mContext.getResources().getString(com.obrito.signagelib.R.string.bismillah);
                        if(arabicText.length() > bismillah.length())
                            if(bismillah.equals(arabicText.substring(0,bismillah.length())))
                                arabicText = arabicText.substring(bismillah.length()+1);
                    }
                }

            }

            // xx is the text inset and ww is the width of the verse-number marker, both as
            // fractions of the screen. Verse 2:282 gets its own, smaller constants.
            float xx = readjust(0.165f);

            if(suraID == 2 && ayahID == 282)
                xx = readjust(0.08f);

            float ww = xx - readjust(0.085f);

            if(suraID == 2 && ayahID == 282)
                ww = xx - readjust(0.0175f);

            // x_pix turns the inset into pixels. new_w, the Arabic wrap width, is img_w minus that
            // inset. ww_pix is the widest the number glyphs may be.
            float x_pix = xx * img_w;
            float ww_pix;

            if(suraID == 2 && ayahID == 282)
                ww_pix = (ww - readjust(0.035f)) * img_w;
            else
                ww_pix = (ww - readjust(0.04f)) * img_w;

            // When the banner is shown, the marker width is scaled by the region's width fraction.
            if(show_banner_when_play_quran && auto_play_mode) {
                ww *= show_banner_small_when_play_quran?mRenderer.layoutPlugin.content_w:mRenderer.layoutPlugin.left_w;
            }

            int new_w = img_w - (int) x_pix;
            int new_h;

            // textBorder is the largest pixel height the Arabic layout may have: 414 in portrait
            // and 302 in landscape. Without a translation it grows by the space the translation
            // would have taken.
            int textBorder = 414;

            if(img_w > img_h)
                textBorder = 302;

            // text_h2 is the starting vertical fraction: readjust(0.35) with a translation,
            // readjust(0.2) without, and readjust(0.04) for verse 2:282.
            float text_h2 = readjust(0.35f);

            if(!display_translate) {

                text_h2 = readjust(0.2f);

                if(suraID == 2 && ayahID == 282)
                    text_h2 = readjust(0.04f);

                textBorder += (int)((readjust(0.35f) - (readjust(0.03f) + text_h2)) * img_h);
            }


            StaticLayout mLayout = null;

            //shrink the verse text until it fits the border
            if(!translation_only)
            for(float fontSize = 78 ; fontSize >= 6;fontSize -= 0.5f) {
                textPaint.setTextSize(fontSize);
                textPaint.setShadowLayer(5, 2f, 2f, Color.rgb(15, 15, 15));

                mLayout = new StaticLayout(arabicText, textPaint, new_w, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                new_h = mLayout.getHeight();

                if(new_h <= textBorder)
                    break;
            }

            StaticLayout mTranslate = null;
            if(display_translate) {

                // The translation is shrunk from 36 down to 10. Its height cap is 260 px in
                // portrait (570 when showing only the translation) and 200 px in landscape (345
                // when showing only the translation).
                TextPaint textPaint2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint2.setColor(0xFFFFFFFF);
                textPaint2.setTextSize(26);
                textPaint2.setShadowLayer(5, 2f, 2f, Color.rgb(15, 15, 15));

                Typeface font2 = Typeface.createFromAsset(mRenderer.mContext.getResources().getAssets(), "Fonts/PTF55F.ttf");
                textPaint2.setTypeface(font2);

                int newW2 = img_w;
                int newH2 = 260;

                if(mRenderer.quranPlugin.translation_only) {
                    newH2 = 570;
                }

                if(img_w > img_h)
                {
                    newH2 = 200;
                    if(mRenderer.quranPlugin.translation_only)
                        newH2 = 345;
                }

                for (float fs2 = 36; fs2 >= 10; fs2 -= 0.5f) {

                    textPaint2.setTextSize(fs2);
                    textPaint2.setShadowLayer(5, 2f, 2f, Color.rgb(15, 15, 15));

                    // When ayahID is positive, a reference is put in front, for example "(2:255)
                    // ..."; otherwise only the translation is shown.
                    if(ayahID > 0)
                        mTranslate = new StaticLayout("(" + suraID + ":" + ayahID + ") " + jsonArray.getJSONObject(0).optString("Translation"), textPaint2, newW2 - 4, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true); //if ayahid is 0, not shown
                    else
                        mTranslate = new StaticLayout(jsonArray.getJSONObject(0).optString("Translation"), textPaint2, newW2 - 4, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
                    if (mTranslate.getHeight() <= newH2)
                        break;
                }

            }

            // ratio_y is where the Arabic texture starts; the translation texture ends there.
            // Without a translation, the layout is centred in the space left after
            // readjust(0.131). For example, if that gives 0.1 and the layout is 300 of 600 px,
            // ratio_y = (1 - 0.1 - 0.5) / 2 = 0.2.
            float ratio_y = text_h2;

            if(!display_translate) {
                ratio_y = (1.0f - readjust(0.131f) - mLayout.getHeight() / (float)img_h) / 2.0f;
            }
            else {

                if(!translation_only)
                    ratio_y = mTranslate.getHeight() / (float)img_h + (1.0f - readjust(0.131f) - (mLayout.getHeight() + mTranslate.getHeight())/(float)img_h) /2.0f;
            }

            // Translation-only mode centres just the translation. Landscape reserves
            // readjust(0.262) instead of readjust(0.131), and the result is clamped at 0.
            if(translation_only)
            {
                if(mRenderer.mScreenWidth > mRenderer.mScreenHeight) //landscape
                {
                    ratio_y = mTranslate.getHeight() / (float)img_h +  (1.0f - readjust(0.262f) - mTranslate.getHeight() /(float)img_h) /2.0f;
                }
                else
                    ratio_y = mTranslate.getHeight() / (float)img_h +  (1.0f - readjust(0.131f) - mTranslate.getHeight() /(float)img_h) /2.0f;

                //protege ratio_y
                if(ratio_y < 0.0f)
                    ratio_y = 0.0f;

            }


            // With the banner, the offset is the space above the chosen region, 1 - (py + ph).
            // Otherwise a fixed 1/9 is added.
            if(show_banner_when_play_quran && auto_play_mode) {
                float py = show_banner_small_when_play_quran?mRenderer.layoutPlugin.content_y:mRenderer.layoutPlugin.left_y;
                float ph = show_banner_small_when_play_quran?mRenderer.layoutPlugin.content_h:mRenderer.layoutPlugin.left_h;

                ratio_y += ((1.0f - (py + ph)));
            }
            else
                ratio_y += 0.111111111f; //needed added 1/9

            float nh = 0;
            float ny= 0.0f;

            StaticLayout myStaticLayout2 = null;

            float xx_pos = 0.0f;

            if(!translation_only) {
                tempCanvas.save();

                // mLayout is new_w wide, so this padding is half of x_pix, which centres the
                // wrapped text in the bitmap. The y offset of 2 matches the s_y values of 2 used
                // for the texture pieces below.
                float padding_x = (img_w - mLayout.getWidth()) / 2.0f;
                tempCanvas.translate(padding_x, 2);
                mLayout.draw(tempCanvas);


                // Maps each decimal digit of ayahID to the Arabic-Indic digits U+0660 to U+0669.
                // For example, 255 becomes U+0662 U+0665 U+0665. A minus sign is copied as it is.
                char[] arabdigit = {0x0660, 0x0661, 0x0662, 0x0663, 0x0664, 0x0665, 0x0666, 0x0667, 0x0668, 0x0669};

                StringBuilder arabicNumber = new StringBuilder();
                String str = String.valueOf(ayahID);
                for (int ix = 0; ix < str.length(); ix++) {
                    if (Character.isDigit(str.charAt(ix))) {
                        int digitValue = str.charAt(ix) - 48;
                        arabicNumber.append(arabdigit[digitValue]);
                    } else {
                        arabicNumber.append(str.charAt(ix));
                    }
                }

                TextPaint textPaint3 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint3.setColor(0xFFFFFFFF);

                //shrink the verse number until it fits the width
                for (float fs2 = 52; fs2 >= 6; fs2 -= 0.5f) {
                    textPaint3.setTextSize(fs2);
                    textPaint3.setShadowLayer(5, 2f, 2f, Color.rgb(15, 15, 15));
                    myStaticLayout2 = new StaticLayout(arabicNumber.toString(), textPaint3, 250, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    if (myStaticLayout2.getLineWidth(0) < ww_pix)
                        break;
                }

                int lastLine = mLayout.getLineCount() - 1;

                int view_hit = (int) mRenderer.mScreenWidth;

                // Scales the marker height by the screen aspect ratio so that the marker is as
                // tall as it is wide on screen. For example, ww 0.05 on a 1920x1080 screen gives
                // nh ≈ 0.0889.
                nh = ww * view_hit / mRenderer.mScreenHeight;

                if(show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode) {
                    float fraction = show_banner_small_when_play_quran ? mRenderer.layoutPlugin.content_h : mRenderer.layoutPlugin.left_h;
                    nh *= fraction;
                }


                // Sets the marker's vertical position to ratio_y plus half of one line's height,
                // minus 20 px, converted to a fraction. The height divided by the line count is
                // integer division, so 301 px over 4 lines gives 75 and then 37.5.
                ny = ratio_y + (mLayout.getHeight() / mLayout.getLineCount() / 2.0f - 20) /(float)img_h;

                if(show_banner_when_play_quran && mRenderer.quranPlugin.auto_play_mode) {
                    ny = (show_banner_small_when_play_quran ? mRenderer.layoutPlugin.content_h : mRenderer.layoutPlugin.left_h) * (mLayout.getHeight() / mLayout.getLineCount() / 2.0f - 20) / (float) img_h + ratio_y;
                }


                //place the end marker after the centered last line
                xx_pos = 0.5f - (mLayout.getLineWidth(lastLine)  / (2.0f * (float)img_w)) - (ww + readjust(0.016f));

                if(show_banner_when_play_quran && auto_play_mode)
                {
                    Log.d(tag, "end_point: 0: xx:"+xx_pos);

                    if(show_banner_small_when_play_quran) {
                        float text_w = mLayout.getLineWidth(lastLine);
                        xx_pos = mRenderer.layoutPlugin.content_x + mRenderer.layoutPlugin.content_w / 2.0f - (mRenderer.layoutPlugin.content_w * text_w / (2.0f * (float) img_w)) - (ww + readjust(0.016f));
                        Log.d(tag, "end_point: 8: xx:" + xx_pos+" content_x:"+mRenderer.layoutPlugin.content_x+" content_w:"+mRenderer.layoutPlugin.content_w);
                    }
                    else
                    {
                        float text_w = mLayout.getLineWidth(lastLine);

                        xx_pos = mRenderer.layoutPlugin.left_x + mRenderer.layoutPlugin.left_w / 2.0f - (mRenderer.layoutPlugin.left_w * text_w / (2.0f * (float) img_w)) - (ww + readjust(0.016f));

                    }

                }

                Log.d(tag, "end_point: 8: xx:"+xx_pos);

                // Clamps the marker so it does not go past the left edge of its region, or past 0
                // when there is no banner.
                if(show_banner_when_play_quran && auto_play_mode)
                {
                    if(show_banner_small_when_play_quran)
                    {
                        if(xx_pos <  mRenderer.layoutPlugin.content_x)
                            xx_pos =  mRenderer.layoutPlugin.content_x;
                    }
                    else
                    if(xx_pos < mRenderer.layoutPlugin.left_x)
                        xx_pos = mRenderer.layoutPlugin.left_x;

                }
                else {
                    if(xx_pos < 0.0f)
                        xx_pos = 0.0f;
                }

                Log.d(tag, "end_point: 9: xx:"+xx_pos);

                // The "end" sprite is shown only for verses with a positive ayahID. If there is no
                // such texture, nothing happens.
                TextureObject texobj = mRenderer.sceneSprite.texture_list.get("end");

                if (texobj != null) {
                    texobj.visible = true;

                    if (ayahID <= 0)
                        texobj.visible = false;

                }



                tempCanvas.restore();


                // Draws the verse number below the Arabic text, at (2, layout height + 2). The
                // numeric texture's source rectangle reads it back from that spot.
                tempCanvas.save();

                float padding = 2;
                tempCanvas.translate(padding, mLayout.getHeight()+padding);
                myStaticLayout2.draw(tempCanvas);
                tempCanvas.restore();
            }

            mRenderer.num_xx = xx_pos;
            mRenderer.num_yy = ny;
            mRenderer.num_hh = nh;
            mRenderer.num_ww = ww;

            Log.d(tag, "end_point: 10: xx:"+xx_pos);

            // This scaling depends only on show_banner_when_play_quran, not on auto_play_mode.
            if(show_banner_when_play_quran)
            {
                mRenderer.num_hh *= 1.5f;
                mRenderer.num_ww *= 1.5f;

            }

            // This lock is held until the unlock after the translation block. The screen size is
            // copied into tm and sceneSprite before any textures are added.
            mRenderer._mutex.lock();

            if(mRenderer.tm != null)
            {
                mRenderer.tm.mScreenHeight = mRenderer.mScreenHeight;
                mRenderer.tm.mScreenWidth = mRenderer.mScreenWidth;
            }

            if(mRenderer.sceneSprite != null)
            {
                mRenderer.sceneSprite.mScreenHeight = mRenderer.mScreenHeight;
                mRenderer.sceneSprite.mScreenWidth = mRenderer.mScreenWidth;
            }

            if(!translation_only) {
                //add left side
                float hh = (mLayout.getHeight()) / ((float) img_h - (0.0f / (float) img_w) * (float) img_h) / 2.0f;

                if(show_banner_when_play_quran && auto_play_mode) {
                    float fraction = show_banner_small_when_play_quran ? mRenderer.layoutPlugin.content_h : mRenderer.layoutPlugin.left_h;
                    hh *= fraction * 0.8f;
                }


                // The Arabic bitmap is queued as four pieces, each half the bitmap wide and half
                // the layout tall. Pieces 3 and 4 take the left half and pieces 5 and 6 the right
                // half. In each pair, the source's lower half is placed at ratio_y and its upper
                // half one hh further on.
                BitmapTexture btexture3 = new BitmapTexture(null, "");
                btexture3.bmp = mybitmap;

                btexture3.y = ratio_y + readjust(0.01f);
                btexture3.x = -0.5f;
                btexture3.w = 0.5f;
                btexture3.h = hh;
                btexture3.mode = 5;

                btexture3.s_x = 0.0f;
                btexture3.s_y = mLayout.getHeight() / 2.0f + 2;
                btexture3.s_w = (float) img_w / 2.0f;
                btexture3.s_h = mLayout.getHeight() / 2.0f;
                btexture3.z_order = 3;
                btexture3.color = new float[]{1.0f, 1.0f, 1.0f, 0.85f};
                btexture3.visible = true;
                btexture3.resource_file = false;
                btexture3.filename = "quran_capture.png";
                btexture3.ServiceID = "quran_capture_1_1";
                btexture3.touch_filtered = false;
                btexture3.reinit = false;


                mRenderer._mutex.lock();
                mRenderer.bitmap_list.add(btexture3);
                mRenderer._mutex.unlock();

                BitmapTexture btexture4 = new BitmapTexture(null, "");
                btexture4.y = readjust(0.01f) + ratio_y + hh;
                btexture4.x = -0.5f;
                btexture4.w = 0.5f;
                btexture4.h = hh;
                btexture4.mode = 5;

                btexture4.s_x = 0.0f;
                btexture4.s_y = 2;
                btexture4.s_w = (float) img_w / 2.0f;
                btexture4.s_h = mLayout.getHeight() / 2.0f;
                btexture4.z_order = 3;
                btexture4.color = new float[]{1.0f, 1.0f, 1.0f, 0.85f};
                btexture4.visible = true;
                btexture4.resource_file = false;
                btexture4.filename = "quran_capture.png";
                btexture4.ServiceID = "quran_capture_1_2";
                btexture4.touch_filtered = false;
                btexture4.reinit = false;


                mRenderer._mutex.lock();
                mRenderer.bitmap_list.add(btexture4);
                mRenderer._mutex.unlock();

                BitmapTexture btexture5 = new BitmapTexture(null, "");
                btexture5.y = readjust(0.01f) + ratio_y;
                btexture5.x = 1.0f;
                btexture5.w = 0.5f;
                btexture5.h = hh;
                btexture5.mode = 5;

                btexture5.s_x = (float) img_w / 2.0f;
                btexture5.s_y = mLayout.getHeight() / 2.0f + 2;
                btexture5.s_w = (float) img_w / 2.0f;
                btexture5.s_h = mLayout.getHeight() / 2.0f;
                btexture5.z_order = 3;
                btexture5.color = new float[]{1.0f, 1.0f, 1.0f, 0.85f};
                btexture5.visible = true;
                btexture5.resource_file = false;
                btexture5.filename = "quran_capture.png";
                btexture5.ServiceID = "quran_capture_2_1";
                btexture5.touch_filtered = false;
                btexture5.reinit = false;


                mRenderer._mutex.lock();
                mRenderer.bitmap_list.add(btexture5);
                mRenderer._mutex.unlock();

                BitmapTexture btexture6 = new BitmapTexture(null, "");
                btexture6.y = readjust(0.01f) + ratio_y + hh;
                btexture6.x = 1.0f;
                btexture6.w = 0.5f;
                btexture6.h = hh;
                btexture6.mode = 5;

                btexture6.s_x = (float) img_w / 2.0f;
                btexture6.s_y = 2;
                btexture6.s_w = (float) img_w / 2.0f;
                btexture6.s_h = mLayout.getHeight() / 2.0f;
                btexture6.z_order = 3;
                btexture6.color = new float[]{1.0f, 1.0f, 1.0f, 0.85f};
                btexture6.visible = true;
                btexture6.resource_file = false;
                btexture6.filename = "quran_capture.png";
                btexture6.ServiceID = "quran_capture_2_2";
                btexture6.touch_filtered = false;
                btexture6.reinit = false;


                mRenderer._mutex.lock();
                mRenderer.bitmap_list.add(btexture6);
                mRenderer._mutex.unlock();

                // The source rectangle covers only the drawn number glyphs: the top padding is
                // skipped, the bottom padding is removed from the height, and the width is the
                // first line's width.
                BitmapTexture btexture = new BitmapTexture(null, "");
                btexture.s_x = 2.0f;
                btexture.s_y = mLayout.getHeight() + 2.0f + myStaticLayout2.getTopPadding();
                btexture.s_w = myStaticLayout2.getLineWidth(0);
                btexture.s_h = (myStaticLayout2.getHeight() - (myStaticLayout2.getBottomPadding() + myStaticLayout2.getTopPadding()));

                mRenderer.num_w = myStaticLayout2.getLineWidth(0) / (float) img_w;
                mRenderer.num_h = myStaticLayout2.getHeight() / (float) img_h;

                // Centres the number inside the marker box. With the banner, its size is scaled by
                // 1.75 times the region's width and height fractions, and the position is
                // recalculated.
                mRenderer.num_x = xx_pos + ww/2.0f - mRenderer.num_w / 2.0f;
                mRenderer.num_y = ny + nh/2.0f - mRenderer.num_h / 2.0f - (3.5f / (float) img_h);

                if(show_banner_when_play_quran && auto_play_mode)
                {
                    if(show_banner_small_when_play_quran) {
                        mRenderer.num_w = 1.75f * mRenderer.layoutPlugin.content_w * myStaticLayout2.getLineWidth(0) / (float) img_w;
                        mRenderer.num_h = 1.75f * mRenderer.layoutPlugin.content_h * myStaticLayout2.getHeight() / (float) img_h;
                    }
                    else {
                        mRenderer.num_w = 1.75f * mRenderer.layoutPlugin.left_w * myStaticLayout2.getLineWidth(0) / (float) img_w;
                        mRenderer.num_h = 1.75f * mRenderer.layoutPlugin.left_h * myStaticLayout2.getHeight() / (float) img_h;

                    }

                    mRenderer.num_x = xx_pos + ww/2.0f - mRenderer.num_w / 2.0f;
                    mRenderer.num_y = ny + nh/2.0f - mRenderer.num_h / 2.0f - (3.5f / (float) img_h);

                }

                btexture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                btexture.mode = 5;
                btexture.z_order = 4;
                btexture.visible = true;
                // As with the "end" sprite, the number is hidden for an ayahID of 0 or less.
                if(ayahID <= 0)
                btexture.visible = false;
                btexture.resource_file = false;
                btexture.filename = "quran_capture.png";
                btexture.ServiceID = "numeric";
                btexture.touch_filtered = false;
                btexture.reinit = false;


                mRenderer._mutex.lock();
                mRenderer.bitmap_list.add(btexture);
                mRenderer._mutex.unlock();
            }

            if(display_translate) {
                // The translation gets its own new bitmap, drawn at (2, 2) to match s_y 2 on the
                // texture.
                mybitmap = Bitmap.createBitmap(img_w, img_h, Bitmap.Config.ARGB_4444);
                tempCanvas = new Canvas(mybitmap);


                tempCanvas.save();
                tempCanvas.translate(2, 2);
                mTranslate.draw(tempCanvas);
                tempCanvas.restore();

                BitmapTexture btexture2 = new BitmapTexture(null, "");


                btexture2.bmp = mybitmap;

                // The 0.0f term makes this just the translation's height over img_h. With the
                // banner, it is scaled by the region's width fraction.
                btexture2.h = mTranslate.getHeight() / (float) (img_h - (0.0f / (float) img_w) * (float) img_h);

                if(show_banner_when_play_quran && auto_play_mode) {
                    float fraction = show_banner_small_when_play_quran ? mRenderer.layoutPlugin.content_w : mRenderer.layoutPlugin.left_w;
                    fraction *= mTranslate.getHeight() / (float) (img_h - (0.0f / (float) img_w) * (float) img_h);
                    btexture2.h = fraction;
                }
                // The texture ends at ratio_y, which places the translation right next to where
                // the Arabic pieces begin.
                btexture2.y = ratio_y - btexture2.h;

                btexture2.x = 2 / (float) img_w;
                if(show_banner_when_play_quran && auto_play_mode) {
                    if(show_banner_small_when_play_quran)
                    btexture2.x =  mRenderer.layoutPlugin.content_x + 2 / (float) img_w;
                    else
                    btexture2.x =  mRenderer.layoutPlugin.left_x + 2 / (float) img_w;
                }

                // Takes the bitmap width minus 20 px as a fraction. With the banner, it is scaled
                // by the region's width.
                btexture2.w = (img_w - 20) / (float) img_w;
                if(show_banner_when_play_quran && auto_play_mode) {
                    if(show_banner_small_when_play_quran)
                        btexture2.w = mRenderer.layoutPlugin.content_w * ((img_w - 20) / (float) img_w);

                    else
                       btexture2.w = mRenderer.layoutPlugin.left_w * ((img_w - 20) / (float) img_w);

                }


                btexture2.mode = 5;

                btexture2.s_x = 0.0f;
                btexture2.s_y = 2;
                btexture2.s_w = img_w;
                btexture2.s_h = mTranslate.getHeight();
                btexture2.z_order = 4; //higher than benang
                btexture2.color = new float[]{0.9529412f, 0.85490197f, 0.09411765f, 1.0f};
                btexture2.visible = true;
                btexture2.resource_file = false;
                btexture2.filename = "quran_translate.png";
                btexture2.ServiceID = "quran_translate";
                btexture2.touch_filtered = false;
                btexture2.reinit = false;


                mRenderer._mutex.lock();
                mRenderer.bitmap_list.add(btexture2);
                mRenderer._mutex.unlock();
            }

            mRenderer._mutex.unlock();
            mRenderer.display_translate = display_translate;

            }

        } catch (JSONException e) {
        }
        Log.d(tag, "dimen202: w:" + mRenderer.mScreenWidth + " h:" + mRenderer.mScreenHeight);
    }

    /**
     * Starts or stops a recitation, depending on play_quran_mode. To start, args is split on
     * whitespace: the 1st token is the sura, the 2nd the verse and the 3rd the volume; extra
     * tokens are ignored, and values not given keep their previous settings. For example, "2 255
     * 7" gives sura 2, verse 255, volume 7. info becomes play_quran_duration. A token that is not
     * numeric throws NumberFormatException.
     */
    public void set_quranic_mode(String info,String args) {

        if (!play_quran_mode)
        {
            quran_start_playing = false;

            StringTokenizer st2 = new StringTokenizer(args);

            int row_cnt = 0;
            while (st2.hasMoreElements()) {
                String str = (String) st2.nextElement();
                row_cnt++;

                Log.d("CB", "Token=" + String.valueOf(row_cnt) + " " + str);

                if(row_cnt == 1)
                    suraID = Integer.parseInt(str);

                if(row_cnt == 2)
                    verseID = Integer.parseInt(str);

                if(row_cnt == 3)
                    vol = Integer.parseInt(str);

            }

            play_quran_duration = Float.valueOf(info);

            check_quran_ready();
        }
        else
        {
            /**
             * stop play quran
             */
            Intent mIntent = new Intent(mRenderer.mContext,PlayQuran.class);
            // To stop, PlayQuran receives both a pause and a stop extra. The renderer's simulation
            // flags are reset and its textures cleared.
            mIntent.putExtra("pause",true);
            mIntent.putExtra("stop",true);
            mRenderer.mContext.startService(mIntent);

            if(mRenderer.solatcalc.simulate_enabled)
                auto_play_quran_stopped = false;

            play_quran_mode = false;
            quran_start_playing = false;

            auto_play_quran_stopped = true;
            mRenderer.solatcalc.simulate_enabled = false;
            mRenderer.solatcalc.simulate_started = false;
            mRenderer.solatcalc.azan_done = false;
            mRenderer.solatcalc.simulate_jummaat = false;

            mRenderer.clear_texture();
        }

    }

    /**
     * Checks that sura suraID is fully available and starts the first download that is missing.
     * First the verse count under DatabaseID 1 is compared with the sura's "count" in sura_list,
     * then the reciter's zip is checked, then the translation rows, then the en_sahih zip, and
     * finally that sura_list meta data is present. str_mesg records the path for the log (1 to 5
     * for downloads, 0 when ready). Only the ready path sets play_quran_start, which turns on
     * play_quran_mode.
     */
    public void check_quran_ready() {

        QuranDBHandler dbHelper = SignageApplication.getQuranDB(mRenderer.mContext);

        String localFileName = String.format("%03d.zip", suraID);
        File imgfile;

        boolean not_available = false;

        int str_mesg;
        int lang_id = 1;

        int surah_total = is_exist(1, suraID);
        if(surah_total == 0)
            not_available = true; //cater if no verse available

        if(!not_available) {
            String json_sura_meta = dbHelper.get_meta_data("quranic", "sura_list");

            if (json_sura_meta.length() > 0) {

                try {
                    JSONArray json = new JSONArray(json_sura_meta);
                    // Entry suraID - 1 holds the expected verse count; sura 1 reads element 0. A
                    // JSON error here is swallowed, which leaves the sura counted as available.
                    int total_verse = json.getJSONObject(suraID - 1).optInt("count");

                    if (surah_total < total_verse)
                        not_available = true;

                } catch (JSONException jo) {

                }

            } else
                not_available = true;
        }

        if(not_available)
        {
            // A missing sura text or reciter zip keeps en_sahih_downloaded false, so that
            // quran_down_load still checks the translation afterwards.
            en_sahih_downloaded = false;

            File storagePath = BravivexApplication.get_external_path();

            File mydir = new File(storagePath, "adzans/" + reciter);
            if (!mydir.exists())
                mydir.mkdir();

            imgfile = new File(storagePath, "adzans/" + reciter + "/" + localFileName);

            Log.d(tag, imgfile.getAbsolutePath());

            Intent mIntent = new Intent(mRenderer.mContext, DownloadQuran.class);
            mIntent.putExtra("total_size", 1L);
            mIntent.putExtra("voice", reciter);

            mIntent.putExtra("filename", localFileName);

            mIntent.putExtra("suraID", suraID);

            mRenderer.mContext.startService(mIntent);

            str_mesg = 1;
        }
        else  {
            en_sahih_downloaded = false;
            File storagePath = BravivexApplication.get_external_path();

            File mydir = new File(storagePath, "adzans/" + reciter);
            if (!mydir.exists())
                mydir.mkdir();

            imgfile = new File(storagePath, "adzans/" + reciter + "/" + localFileName);

            Log.d(tag, imgfile.getAbsolutePath());

            if(!imgfile.exists()) {
                Intent mIntent = new Intent(mRenderer.mContext, DownloadQuran.class);
                mIntent.putExtra("total_size", 1L);
                mIntent.putExtra("voice", reciter);

                mIntent.putExtra("filename", localFileName);

                mIntent.putExtra("suraID", suraID);

                mRenderer.mContext.startService(mIntent);

                str_mesg = 2;
            }
            else
            {
                lang_id = lang_use;

                int verse_count = is_exist(lang_id, suraID);

                //en_sahih missing
                Log.d(tag, "verse_count: lang:"+lang_id+" total:"+surah_total+" count:"+verse_count);

                // The translation must have exactly as many rows as the DatabaseID 1 count;
                // otherwise the en_sahih zip is downloaded again.
                if(surah_total != verse_count)
                {
                    en_sahih_downloaded = true;
                    File storagePath2 = BravivexApplication.get_external_path();

                    File mydir2 = new File(storagePath2, "adzans/en_sahih");
                    if (!mydir2.exists())
                        mydir2.mkdir();

                    File imgfile2 = new File(storagePath2, "adzans/en_sahih/" + localFileName);

                    Log.d(tag, imgfile2.getAbsolutePath());

                    Intent mIntent = new Intent(mRenderer.mContext, DownloadQuran.class);
                    mIntent.putExtra("total_size", 1L);
                    mIntent.putExtra("voice", "en_sahih");

                    mIntent.putExtra("filename", localFileName);

                    mIntent.putExtra("suraID", suraID);

                    mRenderer.mContext.startService(mIntent);
                    str_mesg = 3;
                }
                else {

                    // Every path from here sets en_sahih_downloaded, so a later quran_down_load
                    // skips its own translation check and starts playback.
                    en_sahih_downloaded = true;
                    File storagePath2 = BravivexApplication.get_external_path();

                    File mydir2 = new File(storagePath2, "adzans/en_sahih");
                    if (!mydir2.exists())
                        mydir2.mkdir();

                    File imgfile2 = new File(storagePath2, "adzans/en_sahih/" + localFileName);

                    Log.d(tag, imgfile2.getAbsolutePath());

                    if (!imgfile2.exists()) {
                        Intent mIntent = new Intent(mRenderer.mContext, DownloadQuran.class);
                        mIntent.putExtra("total_size", 1L);
                        mIntent.putExtra("voice", "en_sahih");

                        mIntent.putExtra("filename", localFileName);

                        mIntent.putExtra("suraID", suraID);

                        mRenderer.mContext.startService(mIntent);

                        str_mesg = 4;
                    } else {

                        String json_sura_meta = dbHelper.get_meta_data("quranic", "sura_list");

                        if (json_sura_meta.length() == 0) {

                            Intent mIntent = new Intent(mRenderer.mContext, DownloadQuran.class);
                            mIntent.putExtra("total_size", 1L);
                            mIntent.putExtra("voice", "en_sahih");

                            mIntent.putExtra("filename", localFileName);

                            mIntent.putExtra("suraID", suraID);

                            mRenderer.mContext.startService(mIntent);

                            str_mesg = 5;
                        } else {

                            str_mesg = 0;
                            // Ready path: all rows and files are present, so playback may start.
                            play_quran_start = true; //start play after download/ verfiy file ok

                        }
                    }

                }

            }


        }


        Log.d(tag, "quranPlugin: "+str_mesg + " forced_type:" + mRenderer.forced_type+" langid:"+lang_id+" suraID:"+suraID+" verseID:"+verseID+" vol:"+vol+" verses:"+surah_total+" fileid:"+localFileName);

        if(play_quran_start)
            play_quran_mode = true;
    }
}
