/*
 * Body of the upload worker thread, started the same way: it runs enableNotificationsLoop, and an
 * interrupt only prints a stack trace.
 */
package calrovia.ble.commom;

import android.util.Log;

class NotificationStarter implements Runnable {
    final BleDeviceSession device;

    NotificationStarter(BleDeviceSession session) {
        this.device = session;
    }

    @Override
    public void run() {
        try {
            Log.d(this.device.logTag + 42, "启动线程：set indicate");
            this.device.enableNotificationsLoop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
