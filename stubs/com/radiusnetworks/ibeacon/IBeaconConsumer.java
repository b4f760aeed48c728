/* Replacement for the Radius Networks iBeacon library (com.radiusnetworks.ibeacon), which no registry serves:
 * what binds to IBeaconManager; bind() calls onIBeaconServiceConnect later on the main thread. */
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public interface IBeaconConsumer {
    void onIBeaconServiceConnect();
    Context getApplicationContext();
    boolean bindService(Intent intent, ServiceConnection connection, int mode);
    void unbindService(ServiceConnection connection);
}
