/*
 * Drives the signage renderer through AppHost to check plugin rules: a pushed option string, QoS
 * rating sprites cut from the atlas, ward-board paging, banner hand-over and transition tiles.
 * Tests write images under the external path, run GenerateTexture or SetBannerTask, then call
 * onDrawFrame so queued bitmaps become sprites in sceneSprite.texture_list before they are
 * checked. The helpers shared across tests are writePng, hasInk, find and run. Each test opens its
 * own screen, and tearDown stops the host and resets AppState so nothing leaks between tests.
 */
package com.obrito.signagecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.TextureObject;
import com.bravivex.lib.TransitionObject;
import com.obrito.actifsignage.AppState;
import com.obrito.actifsignage.GLMainSignage;
import com.obrito.actifsignage.AppHost;
import com.obrito.signagelib.GenerateTexture;
import com.obrito.signagelib.SetBannerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Rules the plugins rest on: a pushed option setting, the QoS rating sprites, the ward board's
 * pages, the banner hand-over and the banner's transition tiles.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginRulesTest {
    /**
     * Each test opens its screen through this host, and tearDown stops it.
     */
    AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
        AppState.reset();
    }

    /**
     * Creates missing parent folders so nested paths work on a fresh external directory; PNG is
     * lossless, so atlas pixels can be compared as exact ARGB values.
     */
    static void writePng(Bitmap bmp, File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Copies the rectangle with stride w and reports whether any pixel has non-zero alpha; the
     * rectangle must lie inside the bitmap, or getPixels throws.
     */
    static boolean hasInk(Bitmap b, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, x, y, w, h);
        for (int p : px)
            if ((p >>> 24) != 0) return true;
        return false;
    }

    @Test
    public void pushedOptionSettingIsAppliedAndSaved() {
        GLMainSignage r = host.openScreen();
        // Both values are set away from their defaults, so the checks after the broadcast show
        // that keys absent from the pushed string reset them.
        r.auto_restart = false;
        r.queueDisplayPlugin.display_style = 2;
        // A PHP-serialized array of 8 entries; each s:N must equal its string's length, as in
        // s:5:"LOKET", for the string to be read as written.
        String options = "a:8:{s:17:\"single_queue_unit\";s:1:\"1\";s:17:\"reduced_permanent\";s:1:\"1\";"
                + "s:18:\"always_full_screen\";s:1:\"1\";s:10:\"hdmi_input\";s:1:\"1\";s:13:\"stream_enable\";s:1:\"1\";"
                + "s:13:\"video_as_live\";s:1:\"1\";s:13:\"counter_label\";s:5:\"LOKET\";s:10:\"hide_title\";s:1:\"1\";}";
        // SERVICE_UPDATE 3085 as OnceService passes a pushed setting on
        Intent intent = new Intent("SERVICE_UPDATE");
        intent.putExtra("update_type", 3085);
        intent.putExtra("meta_key", "option_setting");
        intent.putExtra("meta_value", options);
        // The receiver runs on the main looper, so nothing changes until AppHost.idle lets it run.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        AppHost.idle(10);

        // one unit on the queue board, with the venue's label
        assertTrue(r.queueDisplayPlugin.single_queue_unit);
        // single_queue_unit forces the unit count to 1.
        assertEquals(1, r.queueDisplayPlugin.total_queue_unit);
        assertEquals("LOKET", r.queueDisplayPlugin.CounterLabel);
        assertTrue(r.hide_title);
        // always full screen cancels the reduced modes
        assertTrue(r.always_full_screen);
        assertFalse(r.reduced_permanent);
        assertFalse(r.always_reduced_mode);
        // a video as live input wins over HDMI input and the stream: no HDMI display, no stream
        assertFalse(r.stream_enable);
        assertTrue(r.live_input);
        assertNull(r.layoutPlugin.mRealtekeHdmi);
        // keys left out take their defaults
        assertTrue(r.auto_restart);
        assertEquals(0, r.queueDisplayPlugin.display_style);
        // kept for the venue
        assertEquals(options, r.mOpenHelper.get_meta_data(r.venueid, "option_setting"));
        assertTrue(r.change_enabled);
    }

    @Test
    public void qosRatingSpritesComeFromTheOfficerImage() throws Exception {
        GLMainSignage r = host.openScreen();
        // what the bed-info reply turns on before it rebuilds the atlas (GenerateTexture 26)
        r.queue_display_mode = true;
        r.qosPluggin.qos_mode = true;

        // Without qos.png on disk, the rebuild and the next frame create no rating or profile
        // sprites.
        new GenerateTexture(r, 26).run();
        r.onDrawFrame(null);
        for (int i = 1; i <= 5; i++)
            assertNull(r.sceneSprite.texture_list.get("rate" + i));
        assertNull(r.sceneSprite.texture_list.get("qos_profile"));

        // the officer image as the service writes it: five 130 px rating circles at y 201
        Bitmap qos = Bitmap.createBitmap(675, 380, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(qos);
        c.drawColor(Color.rgb(200, 200, 200));
        int[] colors = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA};
        for (int i = 0; i < 5; i++)
            c.drawCircle(132 * i + 65, 201 + 65, 60, paint(colors[i]));
        // The image is placed where the renderer looks for the officer picture.
        writePng(qos, new File(BravivexApplication.get_external_path(), "uploads/qos_profile/qos.png"));

        new GenerateTexture(r, 26).run();
        r.onDrawFrame(null);
        TextureObject profile = r.sceneSprite.texture_list.get("qos_profile");
        assertNotNull(profile);
        Bitmap atlas = BitmapFactory.decodeFile(new File(BravivexApplication.get_external_path(), r.texture_file).getAbsolutePath());
        for (int i = 1; i <= 5; i++) {
            TextureObject rate = r.sceneSprite.texture_list.get("rate" + i);
            assertTrue(rate.touch_filtered);
            // cut from the atlas (1080 x 2600) at x = 132 (N-1), 201 px below the profile
            assertEquals(132f * (i - 1) / 1080f, rate.s_x, 1e-5);
            assertEquals(130f / 1080f, rate.s_w - rate.s_x, 1e-5);
            assertEquals(profile.s_y + 201f / 2600f, rate.s_y, 1e-5);
            int cx = Math.round(rate.s_x * 1080 + 65), cy = Math.round(rate.s_y * 2600 + 65);
            assertEquals(colors[i - 1], atlas.getPixel(cx, cy));
            assertNotNull(r.tm.getObject("rate" + i + "_txt"));
        }
    }

    static android.graphics.Paint paint(int color) {
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColor(color);
        return p;
    }

    /**
     * Builds n bed records with distinct patient, ward and doctor text, so every filled cell draws
     * ink.
     */
    static JSONArray beds(int n) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++)
            a.put(new JSONObject().put("patient", "PATIENT " + i).put("ward", "WARD " + i).put("doctor", "DR " + i)
                    .put("date", "01/02").put("status", "ADMITTED"));
        return a;
    }

    /**
     * find returns the last match, so this is the page most recently queued by
     * generate_next_texture.
     */
    static Bitmap lastPage(GLMainSignage r) {
        return find(r, "live_info_seed").bmp;
    }

    @Test
    public void wardBoardPagesHoldEightBeds() throws Exception {
        GLMainSignage r = host.openScreen();
        {
            // landscape: 2 columns of 4 rows
            r.wardBedInfo.assignBedInfo(beds(8));
            // Eight beds fill one page, so page index 1 is out of range and yields null.
            assertEquals(1, r.wardBedInfo.get_bed_info_page_count());
            assertNull(r.wardBedInfo.generate_bed_info_page(1));

            r.wardBedInfo.assignBedInfo(beds(9));
            // Nine beds need ceil(9/8) = 2 pages; each generate_next_texture call advances
            // page_index.
            assertEquals(2, r.wardBedInfo.get_bed_info_page_count());
            assertTrue(r.liveDisplayBoard.generate_next_texture());
            assertEquals(0, r.wardBedInfo.page_index);
            Bitmap first = lastPage(r);
            assertEquals(1920, first.getWidth());
            assertTrue(r.liveDisplayBoard.generate_next_texture());
            assertEquals(1, r.wardBedInfo.page_index);
            Bitmap second = lastPage(r);
            // the second page holds only the ninth bed, in the first cell (960 x 262 px)
            assertTrue(hasInk(first, 960, 0, 960, 236));
            assertTrue(hasInk(second, 0, 0, 960, 236));
            assertFalse(hasInk(second, 960, 0, 960, 236));
            // 262 + 818 = 1080, so everything below the first row is empty on the second page.
            assertFalse(hasInk(second, 0, 262, 1920, 818));
            // and round again
            assertTrue(r.liveDisplayBoard.generate_next_texture());
            assertEquals(0, r.wardBedInfo.page_index);
            assertNull(r.wardBedInfo.generate_bed_info_page(2));

            // With no beds there are no pages, and generate_next_texture returns false.
            r.wardBedInfo.assignBedInfo(beds(0));
            assertEquals(0, r.wardBedInfo.get_bed_info_page_count());
            assertFalse(r.liveDisplayBoard.generate_next_texture());
        }
        // portrait: one column of 8
        r.onSurfaceChanged(null, 1080, 1920);
        r.wardBedInfo.assignBedInfo(beds(9));
        assertEquals(2, r.wardBedInfo.get_bed_info_page_count());
        Bitmap page = r.wardBedInfo.generate_bed_info_page(1);
        assertEquals(1080, page.getWidth());
        assertEquals(1920, page.getHeight());
    }

    @Test
    public void bannerTaskHandsThePictureToTheBannerAndFadesTheLastOne() throws Exception {
        GLMainSignage r = host.openScreen();
        File dir = BravivexApplication.get_external_path();
        Bitmap big = Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.BLUE);
        writePng(big, new File(dir, "events/a.png"));
        Bitmap small = Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888);
        small.eraseColor(Color.GREEN);
        writePng(small, new File(dir, "events/b.png"));

        // The duration argument 8 becomes 8000 in temp_duration, and the last argument sets the
        // banner core's aspect ratio.
        run(new SetBannerTask("test", r, "events/a.png", "", null, 8, null, 407, false, 3f));
        assertEquals(8000f, r.temp_duration, 0);
        assertEquals(3f, r.bannerCore.aspect_ratio, 0);
        // The hidden seed bitmap is queued ahead of the banner that shows it; no fade banner
        // exists before a banner has been shown.
        BitmapTexture seed = find(r, "aseed_banner");
        BitmapTexture banner = find(r, "banner");
        assertTrue(r.bitmap_list.indexOf(seed) < r.bitmap_list.indexOf(banner));
        assertNull(find(r, "fade_banner"));
        // halved until it fits a 2048 px texture
        assertEquals(1500, seed.bmp.getWidth());
        assertFalse(seed.visible);
        assertTrue(banner.visible);
        // The banner's source width matches the scaled seed, not the original file.
        assertEquals(1500f, banner.s_w, 0);
        assertSame(r.bannerCore, banner.corePlugin);
        assertSame(r.bannerPlugin, r.bannerCore);

        // loaded, the sprite tells the banner plugin its banner has started
        r.onDrawFrame(null);
        assertTrue(r.bannerPlugin.banner_started);
        TextureObject shown = r.sceneSprite.texture_list.get("banner");
        assertTrue(shown.visible);
        // the banner plugin has placed it
        shown.convertTextToTriangleInfo(192, 108, 960, 540, shown.s_x, shown.s_y, shown.s_w, shown.s_h, shown.color);

        // the next banner: the shown one comes back as the fader, at its place, queued first
        run(new SetBannerTask("test", r, "events/b.png", "", null, 5, null, 407, false, 1.78f));
        // 5 seconds gives 5000, like the first call.
        assertEquals(5000f, r.temp_duration, 0);
        BitmapTexture fader = find(r, "fade_banner");
        // Queue order is the fade seed, then the fader, then the new banner's seed.
        assertTrue(r.bitmap_list.indexOf(find(r, "aseed_fade_banner")) < r.bitmap_list.indexOf(fader));
        assertTrue(r.bitmap_list.indexOf(fader) < r.bitmap_list.indexOf(find(r, "aseed_banner")));
        assertEquals(0.1f, fader.x, 1e-6);
        assertEquals(0.1f, fader.y, 1e-6);
        assertEquals(0.5f, fader.w, 1e-6);
        assertEquals(0.5f, fader.h, 1e-6);
        // The fader starts hidden and is not attached to the banner core.
        assertFalse(fader.visible);
        assertNull(fader.corePlugin);
        // The fade seed keeps the previous 1500 px picture; the 800 px picture is under 2048, so
        // it is not scaled.
        assertEquals(1500, find(r, "aseed_fade_banner").bmp.getWidth());
        assertEquals(800, find(r, "aseed_banner").bmp.getWidth());
    }

    /**
     * execute starts the task, get waits up to 10 seconds and rethrows any failure, and idling
     * then runs whatever the task posted to the main looper.
     */
    static void run(SetBannerTask task) throws Exception {
        task.execute();
        task.get(10, TimeUnit.SECONDS);
        AppHost.idle(10);
    }

    /**
     * Returns the last entry with this ServiceID, or null if there is none; each entry's ServiceID
     * must be non-null.
     */
    static BitmapTexture find(GLRenderer r, String id) {
        BitmapTexture found = null;
        for (BitmapTexture t : r.bitmap_list)
            if (t.ServiceID.equals(id)) found = t;
        return found;
    }

    @Test
    public void transitionTilesReassembleTheBanner() {
        // An empty anonymous subclass gives a bare renderer with no app plugins.
        GLRenderer r = new GLRenderer(RuntimeEnvironment.getApplication(), true, false) {
        };
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 1000, 500);
        BitmapTexture bt = new BitmapTexture(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), "banner");
        bt.filename = "banner";
        // The source rect 40..360 x 30..270 of the 400 x 300 bitmap spans texture coordinates 0.1
        // to 0.9, the 0.8 range the assertions use.
        bt.s_x = 40;
        bt.s_y = 30;
        bt.s_w = 320;
        bt.s_h = 240;
        // On the 1000 x 500 surface the banner covers x 100..700 px and y 100..350 px.
        bt.x = 0.1f;
        bt.y = 0.2f;
        bt.w = 0.6f;
        bt.h = 0.5f;
        r.bitmap_list.add(bt);
        // One frame turns the queued bitmap into the sprite "banner" that the transition splits.
        r.onDrawFrame(null);
        TextureObject banner = r.sceneSprite.texture_list.get("banner");
        TransitionObject t = new TransitionObject(r, "banner", banner, 0.1f, 0.2f, 0.6f, 0.5f);

        // whole banner: no tiles, the banner itself comes in
        assertFalse(t.do_transition("test", 3, 1, 4, 3, 0, 0, 0, 0));
        assertTrue(banner.visible);
        assertTrue(t.texture_list.isEmpty());

        // a grid (mode 1), and rows of random widths (mode 0): once the tiles are at rest each
        // shows the part of the picture the banner shows at that place, and together they cover it
        for (int mode = 0; mode <= 1; mode++) {
            // With a 4 x 3 grid, mode 1 yields 12 tiles; mode 0 makes rows of random widths, so
            // its tile count is not fixed.
            assertTrue(t.do_transition("test", 1, mode, 4, 3, 0, 0, 0, 0));
            assertFalse(banner.visible);
            if (mode == 1) assertEquals(12, t.texture_list.size());
            float area = 0;
            for (String id : t.texture_list) {
                TextureObject tile = r.sceneSprite.texture_list.get(id);
                assertEquals(banner.texturenr, tile.texturenr);
                // Advancing by max_move_lapse puts the tile at its resting place before its
                // corners are checked.
                tile.update(0L, tile.max_move_lapse);
                // top-left and bottom-right corners: px -> texture coordinates of the banner
                for (int v : new int[]{0, 2}) {
                    float px = tile.vecs[v * 3], py = tile.vecs[v * 3 + 1];
                    // Example: px 400 gives u = 0.1 + 0.3/0.6·0.8 = 0.5; py 225 gives v = 0.1 +
                    // 0.25/0.5·0.8 = 0.5, so screen y runs opposite to texture v.
                    float u = 0.1f + (px / 1000f - 0.1f) / 0.6f * 0.8f;
                    float w = 0.1f + (0.7f - py / 500f) / 0.5f * 0.8f;
                    assertEquals(u, tile.uvs[v * 2], 1e-4);
                    assertEquals(w, tile.uvs[v * 2 + 1], 1e-4);
                    assertTrue(px >= 100 - 1e-2 && px <= 700 + 1e-2 && py >= 100 - 1e-2 && py <= 350 + 1e-2);
                }
                area += tile.w * tile.h;
            }
            // The tile areas add up to the banner's 600 x 250 px area, which, together with the
            // corner bounds, shows the tiles cover it.
            assertEquals(600f * 250f, area, 1f);
        }
        // the tiles of one transition are dropped by the next
        t.do_transition("test", 3, 1, 4, 3, 0, 0, 0, 0);
        assertNull(r.sceneSprite.texture_list.get("banner_00_00"));
    }
}
