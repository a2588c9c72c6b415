/*
 * Bound service that hands the same LocalBinder to every client, so a client in this process can
 * take the service instance straight from the binder.
 */
package com.lorrobex.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Local service the main screen binds to.
 */
public class HttpServerService extends Service {

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public HttpServerService getService() {
            return HttpServerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
