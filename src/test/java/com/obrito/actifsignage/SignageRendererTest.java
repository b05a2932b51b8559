package com.obrito.actifsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.FontChar;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The signage screen as SignageActivity makes it, with the test doing the GL thread's part: the
 * venue atlas built from the placeholder art, and the activation overlay.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignageRendererTest {
    AppHost host = new AppHost();

    @After
    public void tearDown() {
        // The screen is stopped before the shared state is cleared, so the next test's openScreen
        // builds everything anew.
        host.stop();
        AppState.reset();
    }

    /**
     * A failure prints both colours as ARGB hex, e.g. ff336699 / ff000000.
     */
    static void assertSameColor(int expected, int actual) {
        assertEquals(Integer.toHexString(expected) + " / " + Integer.toHexString(actual), expected, actual);
    }

    /**
     * True as soon as one pixel of the w x h box at (x, y) has a nonzero alpha byte; the box must
     * lie inside the bitmap.
     */
    static boolean hasInk(Bitmap b, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if ((b.getPixel(i, j) >>> 24) != 0) return true;
        return false;
    }

    @Test
    public void atlasIsBuiltFromThePlaceholderArt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GLMainSignage r = host.openScreen();

        // no clock theme file: the bundled watch style is used
        assertTrue(r.def_theme);
        File file = new File(BravivexApplication.get_external_path(), r.texture_file);
        assertEquals("venue_location.png", file.getName());
        Bitmap atlas = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(1080, atlas.getWidth());
        assertEquals(2600, atlas.getHeight());

        Bitmap watch = BitmapFactory.decodeResource(app.getResources(), R.drawable.watch_style_1);
        Bitmap imp = BitmapFactory.decodeResource(app.getResources(), R.drawable.imp_images);
        // header strip and clock face from the watch sheet, the decoration and the count-down
        // background from the two tiles of imp_images
        assertSameColor(watch.getPixel(100, 100), atlas.getPixel(100, 100));
        assertSameColor(watch.getPixel(200, 600), atlas.getPixel(200, 600));
        // The decoration tile sits 500 px right of its place in imp_images (imp x 200 becomes
        // atlas x 700).
        assertSameColor(imp.getPixel(200, 200), atlas.getPixel(700, 200));
        // The second tile lands with imp x 600 at atlas x 200, 1400 px lower (y 200 becomes 1600).
        assertSameColor(imp.getPixel(600, 200), atlas.getPixel(200, 1600));

        // the glyph table: every printable character has a cell inside the atlas, right of x 404
        // (its width takes 3 px of spacing), and the font reads its cells from there
        assertTrue(r.tm_created);
        JSONObject glyphs = new JSONObject(r.mOpenHelper.get_meta_data("text", "json"));
        // Codes 32 through 126 inclusive: 126 - 32 + 1 = 95 glyphs.
        assertEquals(95, glyphs.length());
        for (int i = 32; i <= 126; i++) {
            JSONObject g = glyphs.getJSONObject(String.valueOf(i));
            // The 3 px spacing may run past the right edge; a cell at x 1000 with w 83 still
            // passes (1000 + 83 - 3 = 1080).
            assertTrue(g.toString(), g.getDouble("x") >= 404 && g.getDouble("x") + g.getDouble("w") - 3 <= 1080);
            assertTrue(g.toString(), g.getDouble("w") > 0 && g.getDouble("h") > 0 && g.getDouble("y") + g.getDouble("h") <= 2600);
            FontChar f = r.tm.CharFonts.get(String.valueOf(i));
            // A small tolerance, since the JSON holds doubles and FontChar holds floats.
            assertEquals(g.getDouble("x"), f.x, 1e-3);
            assertEquals(g.getDouble("y"), f.y, 1e-3);
        }
        // Keys are decimal character codes; "65" is 'A', which must have real ink in its cell, not
        // just a valid box.
        JSONObject a = glyphs.getJSONObject("65");
        assertTrue(hasInk(atlas, (int) a.getDouble("x"), (int) a.getDouble("y"), (int) a.getDouble("w"), (int) a.getDouble("h")));

        // the three sprites cut from the atlas, on the unit the text is drawn with
        Integer unit = r.file_list.get("venue_location.png");
        // file_list maps the atlas file name to the texture unit it was loaded on.
        assertNotNull(unit);
        for (String id : new String[]{"venue_name_horiz", "venue_name", "top_backgnd"})
            assertEquals(id, unit.intValue(), r.sceneSprite.texture_list.get(id).texturenr);
        assertEquals(unit.intValue(), r.tm.texturenr);
        assertFalse(r.texture_reinit);
    }

    @Test
    public void activationOverlayOnlyForTheSharedVenue() {
        Application app = RuntimeEnvironment.getApplication();
        // bound to the shared venue, not activated
        BravivexApplication.getHelper(app).save_meta_data("signage", "venueid", app.getString(R.string.SHARED_VENUE));
        GLMainSignage r = host.openScreen();
        // Three frames let the per-frame overlay update run before the checks.
        host.startedFrames(3);

        assertFalse(r.is_activate);
        TextureObject back = r.sceneSprite.texture_list.get("activation_back");
        TextureObject seed = r.sceneSprite.texture_list.get("activation_seed");
        assertTrue(back.visible);
        assertTrue(seed.visible);
        // the overlay is updated every frame: backing panel dimmed, title placed
        assertEquals(0.35f, back.color[3], 1e-6);
        TextObject title = r.tm.getObject("activation_title");
        assertEquals("Activation Key:", title.text);
        assertTrue(title.visible);
        assertEquals(0.32f, title.w, 1e-6);
        // The title is centred on 0.32: with w 0.32, x is 0.32 - 0.16 = 0.16.
        assertEquals(0.32f - title.w / 2, title.x, 1e-6);
        assertNotNull(r.tm.getObject("activationkey"));
        // A second screen in the same test needs the same stop and reset as tearDown before the
        // venue is changed.
        host.stop();
        AppState.reset();

        // another venue: no overlay
        BravivexApplication.getHelper(app).save_meta_data("signage", "venueid", "V42");
        r = host.openScreen();
        host.startedFrames(3);
        // The scene must be built at all, otherwise the null checks below would pass on an empty
        // screen.
        assertTrue(r.sceneSprite.texture_list.size() > 10);
        assertNull(r.sceneSprite.texture_list.get("activation_back"));
        assertNull(r.sceneSprite.texture_list.get("activation_seed"));
        assertNull(r.tm.getObject("activation_title"));
    }
}
