/*
 * Renderer that drives an ActivationPlugin. It builds the activation textures only when venueid
 * equals the SHARED_VENUE string resource, forwards each update delay to the plugin, and does
 * nothing on reset.
 */
package com.obrito.actifsignage;

import android.content.Context;

import com.obrito.signagecore.GLSignageEx;

public class GLMainSignage extends GLSignageEx {
    private ActivationPlugin activationPlugin= new ActivationPlugin(this);

    public GLMainSignage(Context context,String callbacks) {
        super(context,callbacks);
    }
    @Override
    public void init_plugin_texture(){
        if (mContext.getString(R.string.SHARED_VENUE).equals(venueid)) {
            activationPlugin.init_texture();
        }
    }

    @Override
    public void activationPlugginUpdate(long delayMillis) {
        activationPlugin.update(delayMillis);
    }

   @Override
   public void activationPlugginReset() {

   }
}
