package com.bravivex.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextureObjectTest {

    private static final float PI = (float) Math.PI;

    /** from a zero-size, transparent, half-turned start at the origin to a 200 x 100 box at (100, 100) */
    private static TextureObject moving() {
        // o_x and o_y below are fractions of 1000 and 500: 0.2 * 1000 = 200 and 0.3 * 500 = 150.
        TextureObject t = new TextureObject(0, 1000, 500);
        // The end box's top edge is at y 100 + 100 = 200, which is why its top-left is (100, 200).
        t.convertTextToTriangleInfo(100, 100, 200, 100, 0, 0, 1, 1, new float[]{1, 1, 1, 1});
        t.xx = 0;
        t.yy = 0;
        t.ww = 0;
        t.hh = 0;
        t.alpha_color_value = 0;
        t.animated_angle = PI;
        t.angle = 0;
        // pivot at the end box's centre (200, 150)
        t.o_x = 0.2f;
        t.o_y = 0.3f;
        t.move_lapse = 0;
        // With steps of 1.0 and then 1.5, move_lapse would reach 2.5, but it stops at this 2.
        t.max_move_lapse = 2;
        return t;
    }

    @Test
    public void updateMovesFadesAndRotatesOverMaxMoveLapse() {
        TextureObject t = moving();
        // The second argument is the time passed, so 1.0 out of 2 is halfway.
        t.update(0L, 1.0f);
        // halfway: box (50, 50, 100 x 50), alpha 0.5, turned by PI/2 about (200, 150);
        // its top-left corner (50, 100) lands on (250, 0)
        assertEquals(250f, t.vecs[0], 1e-3);
        assertEquals(0f, t.vecs[1], 1e-3);
        assertEquals(0.5f, t.colors[3], 1e-6);
        assertEquals(0.5f, t.aphavalue, 1e-6);

        t.update(0L, 1.5f);
        assertEquals(2f, t.move_lapse, 1e-6);
        assertEquals(0f, t.aphavalue, 1e-6);
        // the end: unturned box, top-left (100, 200), bottom-right (300, 100), opaque
        assertEquals(100f, t.vecs[0], 1e-3);
        assertEquals(200f, t.vecs[1], 1e-3);
        assertEquals(300f, t.vecs[6], 1e-3);
        assertEquals(100f, t.vecs[7], 1e-3);
        assertEquals(1f, t.colors[3], 1e-6);
    }

    @Test
    public void disableAnimateSnapsToTheEnd() {
        TextureObject t = moving();
        t.disable_animate = true;
        // Even a 0.01 step lands on the end state once animation is off.
        t.update(0L, 0.01f);
        assertEquals(100f, t.vecs[0], 1e-3);
        assertEquals(200f, t.vecs[1], 1e-3);
        assertEquals(300f, t.vecs[6], 1e-3);
        assertEquals(100f, t.vecs[7], 1e-3);
        assertEquals(1f, t.colors[3], 1e-6);
    }
}
