/*
 * Application subclass that adds only a public ListenThread slot, null until assigned, on top of
 * SignageApplication.
 */
package com.obrito.actifsignage;

import com.obrito.signagelib.SignageApplication;
import com.bravivex.lib.BaseService;

public class SignageApp extends SignageApplication {
    public BaseService.ListenClientThread ListenThread = null;

    public SignageApp() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
