/*
 * Robolectric checks of TextManager's text layout against the raw font resource. font() builds a
 * manager with fixed texture and screen sizes. The tests then check that MeasureString grows with
 * the text and that PrepareDraw fills vecs only for visible text in the layer it is asked for.
 */
package com.bravivex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrito.actifsignage.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextManagerTest {

    @After
    public void tearDown() {
        AppState.reset();
    }

    /**
     * The sizes are set straight on the fields after construction, so each test starts from the
     * same 1024 x 1024 texture and 1000 x 500 screen.
     */
    private static TextManager font() {
        TextManager tm = new TextManager(false,
                RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.verdana80));
        tm.texture_w = 1024;
        tm.texture_h = 1024;
        tm.mScreenWidth = 1000;
        tm.mScreenHeight = 500;
        return tm;
    }

    @Test
    public void longerStringMeasuresWider() {
        TextManager tm = font();
        float[] white = {1, 1, 1, 1};
        float shorter = tm.MeasureString(new TextObject("Zohor", white)).x;
        float longer = tm.MeasureString(new TextObject("Zohor 12:45", white)).x;
        assertTrue(shorter > 0);
        assertTrue(longer > shorter);
        // Height is checked too, so an empty measurement cannot pass on the widths alone.
        assertTrue(tm.MeasureString(new TextObject("Zohor", white)).y > 0);
    }

    @Test
    public void invisibleTextIsNotDrawn() {
        TextManager tm = font();
        TextObject shown = new TextObject("12:45", new float[]{1, 1, 1, 1});
        shown.z_order = 2;
        shown.x = 0.1f;
        shown.y = 0.1f;
        shown.w = 0.3f;
        shown.h = 0.1f;
        TextObject hidden = new TextObject("Asar", new float[]{1, 1, 1, 1});
        hidden.z_order = 2;
        hidden.visible = false;
        tm.addText("time", shown);
        tm.addText("label", hidden);

        // vecs holds three floats per vertex, so length / 3 counts vertices; the hidden "Asar"
        // adds none, leaving 20 for the five glyphs.
        tm.PrepareDraw(0f, 2);
        // four vertices per glyph of "12:45" only
        assertEquals(5 * 4, tm.vecs.length / 3);

        // The label's text is replaced before it is shown, so the count that follows is 7 glyphs
        // of "Maghrib" x 4 = 28, with nothing from the now hidden "12:45".
        tm.putText("label", "Maghrib");
        hidden.setVisible();
        shown.setInvisible();
        tm.PrepareDraw(0f, 2);
        assertEquals(7 * 4, tm.vecs.length / 3);
        // other layers draw nothing of layer 2
        tm.PrepareDraw(0f, 3);
        assertEquals(0, tm.vecs.length);
    }
}
