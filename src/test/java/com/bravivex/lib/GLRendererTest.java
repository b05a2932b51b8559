/*
 * Drives GLRenderer through its GL-thread calls under Robolectric with null GL arguments.
 * BitmapTexture requests put in bitmap_list under _mutex become sprites on the next onDrawFrame,
 * placed in px from screen fractions and cut by fractions of the picture. Requests with one
 * filename share a texture unit, and remove_texture drops a sprite, its file entry and its unit,
 * which the next picture reuses.
 */
package com.bravivex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.obrito.actifsignage.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {

    @After
    public void tearDown() {
        AppState.reset();
    }

    /** the subclass part: makes the font on the first frame, as GLSignageBase does */
    static class Scene extends GLRenderer {
        Scene(Context context) {
            super(context, true, false);
        }

        @Override
        public void init_texture() {
            tm = new TextManager(false, mContext.getResources().openRawResource(R.raw.verdana80));
        }
    }

    /**
     * Source in px of the picture, destination in fractions of the screen; every request here uses
     * the same numbers.
     */
    private static BitmapTexture request(Bitmap bmp, String id, String filename) {
        BitmapTexture bt = new BitmapTexture(bmp, id);
        bt.filename = filename;
        bt.s_x = 50;
        bt.s_y = 0;
        bt.s_w = 100;
        bt.s_h = 100;
        bt.x = 0.1f;
        bt.y = 0.2f;
        bt.w = 0.5f;
        bt.h = 0.4f;
        return bt;
    }

    @Test
    public void queuedBitmapBecomesSpriteAndRemoveTextureTakesItAway() {
        Scene r = new Scene(RuntimeEnvironment.getApplication());
        // the GL thread's part
        r.onSurfaceCreated(null, null);
        // 1000 x 500 is the screen size the fractions are scaled against.
        r.onSurfaceChanged(null, 1000, 500);

        r._mutex.lock();
        r.bitmap_list.add(request(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), "pic", "pic.png"));
        // shares the picture loaded for "pic"
        r.bitmap_list.add(request(null, "pic_part", "pic.png"));
        r.bitmap_list.add(request(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), "other", "other.png"));
        r._mutex.unlock();
        r.onDrawFrame(null);

        // A single frame consumes all three requests.
        assertTrue(r.bitmap_list.isEmpty());
        TextureObject t = r.sceneSprite.texture_list.get("pic");
        assertTrue(t.visible);
        // fractions of the 1000 x 500 screen, in px
        assertEquals(100f, t.x, 1e-3);
        assertEquals(100f, t.y, 1e-3);
        assertEquals(500f, t.w, 1e-3);
        assertEquals(200f, t.h, 1e-3);
        // the 50..150 x 0..100 px cut of the 200 x 100 picture
        assertEquals(0.25f, t.s_x, 1e-6);
        assertEquals(0f, t.s_y, 1e-6);
        assertEquals(0.75f, t.s_w, 1e-6);
        assertEquals(1f, t.s_h, 1e-6);
        assertEquals(200f, t.s_width, 1e-6);
        // once its move is over the quad covers that rectangle: bottom-left, top-right
        t.update(0L, t.max_move_lapse);
        // Bottom-left is 100, 100 and top-right is x + w = 600, y + h = 300.
        assertEquals(100f, t.vecs[3], 1e-3);
        assertEquals(100f, t.vecs[4], 1e-3);
        assertEquals(600f, t.vecs[9], 1e-3);
        assertEquals(300f, t.vecs[10], 1e-3);

        TextureObject part = r.sceneSprite.texture_list.get("pic_part");
        TextureObject other = r.sceneSprite.texture_list.get("other");
        assertEquals(t.texturenr, part.texturenr);
        assertNotEquals(t.texturenr, other.texturenr);

        // Checked after a frame: the sprite and the pic.png file entry are gone while "other"
        // stays.
        r.remove_texture(t.texturenr, "pic");
        r.onDrawFrame(null);
        assertNull(r.sceneSprite.texture_list.get("pic"));
        assertFalse(r.file_list.containsKey("pic.png"));
        assertTrue(r.sceneSprite.texture_list.containsKey("other"));

        // the freed unit is handed out again
        r._mutex.lock();
        r.bitmap_list.add(request(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), "next", "next.png"));
        r._mutex.unlock();
        r.onDrawFrame(null);
        assertEquals(t.texturenr, r.sceneSprite.texture_list.get("next").texturenr);
    }
}
