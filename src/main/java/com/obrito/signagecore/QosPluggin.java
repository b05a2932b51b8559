package com.obrito.signagecore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import com.obrito.signagelib.SignageApplication;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.TextObject;

import java.io.File;

/**
 * Quality-of-service (rating kiosk) mode. Copies the officer image that PlugginManager.get_qos_image
 * writes (uploads/qos_profile/qos.png, 675x380: photo and caption in the top 200 px, five 130 px
 * rating circles at y 201, x 0, 132, 264, 396, 528) into the venue atlas, and registers the
 * sprites "qos_profile" and "rate1".."rate5" (touch targets; rate1 is the best score) and the
 * captions "rate1_txt".."rate5_txt" that QueueDisplayPlugin places.
 */
public class QosPluggin {
    public final String tag = "qosPluggin";
    public GLSignageEx mRenderer;
    public boolean qos_mode = false;
    private final String[] rate_caption = {"BEST", "GOOD", "FAIR", "POOR", "BAD"};
    /** Atlas y of the QoS block drawn by the last get_qos_texture, -1 when none was drawn. */
    private float qos_y = -1;

    public QosPluggin(GLSignageEx renderer) {
        mRenderer = renderer;
    }

    /**
     * Draws qos.png into the atlas at y, scaled down by scale. Returns the y below it, or y when
     * there is no image yet.
     */
    public float get_qos_texture(Canvas canvas, Paint paint, float scale, float y) {
        // Cleared first, so an image that is missing or fails to decode leaves
        // generate_qos_texture nothing to register.
        qos_y = -1;
        File file = new File(SignageApplication.get_external_path(), "uploads/qos_profile/qos.png");
        if (!file.exists()) return y;
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bmp == null) return y;
        // The whole image goes into a 675/scale by 380/scale rectangle: scale 2 gives 337.5 x 190
        // px starting at y.
        canvas.drawBitmap(bmp, null, new RectF(0, y, 675f / scale, y + 380f / scale), paint);
        // The image is already drawn into the canvas, so the bitmap can be recycled at once.
        bmp.recycle();
        qos_y = y;
        Log.d(tag, "qos block at y:" + y);
        return y + 380f / scale;
    }

    /**
     * Registers the sprites for the block drawn by get_qos_texture in the same gen_Location pass;
     * does nothing when none was drawn. The captions are added first, since QueueDisplayPlugin
     * reads rateN_txt whenever rateN exists.
     */
    public void generate_qos_texture(float scale) {
        if (qos_y < 0) return;
        // The y is taken once and cleared, so a second call without a new draw adds no sprites.
        float y = qos_y;
        qos_y = -1;
        for (int i = 1; i <= 5; i++) {
            // Captions are kept across passes and only the missing ones are added. rate_caption[0]
            // goes with rate1.
            if (mRenderer.tm.getObject("rate" + i + "_txt") == null) {
                TextObject text = new TextObject(rate_caption[i - 1], new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                text.z_order = 8;
                text.visible = false;
                mRenderer.tm.addText("rate" + i + "_txt", text);
            }
        }
        // Source rectangles in atlas px follow the layout drawn by get_qos_texture: for scale 2,
        // rate3 starts at x 132 and y + 100.5.
        add_texture("qos_profile", 0, y, 675f / scale, 200f / scale, false);
        for (int i = 1; i <= 5; i++) {
            add_texture("rate" + i, 132f * (i - 1) / scale, y + 201f / scale, 130f / scale, 130f / scale, true);
        }
    }

    /**
     * Appends one invisible sprite cut from the venue atlas file. Every call adds a new entry.
     */
    void add_texture(String id, float s_x, float s_y, float s_w, float s_h, boolean touch) {
        BitmapTexture texture = new BitmapTexture(null, "");
        texture.s_x = s_x;
        texture.s_y = s_y;
        texture.s_w = s_w;
        texture.s_h = s_h;
        texture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
        texture.resource_file = false;
        texture.filename = mRenderer.texture_file;
        texture.ServiceID = id;
        texture.touch_filtered = touch;
        texture.mode = 5;
        texture.visible = false;
        texture.texture_index = 0;
        texture.z_order = 7;
        // bitmap_list is changed only under _mutex, like the other writers here.
        mRenderer._mutex.lock();
        mRenderer.bitmap_list.add(texture);
        mRenderer._mutex.unlock();
    }
}
