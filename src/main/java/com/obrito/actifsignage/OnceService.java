/*
 * Supplies OnceServiceCore with the activity to open and its own restart intent;
 * portrait_orientation is never changed from false, so SignageActivity is always returned.
 */
package com.obrito.actifsignage;

import android.content.Intent;

import com.obrito.signagelib.OnceServiceCore;

public class OnceService extends OnceServiceCore {

    private boolean portrait_orientation=false;
    @Override
    public Intent getSignalActivity() {
       if(portrait_orientation){
           return new Intent(this, PortraitSignageActivity.class);
       }else{
           return new Intent(this, SignageActivity.class);
       }
    }

    @Override
    public Intent getService() {
        return new Intent(this, OnceService.class);
    }
}
