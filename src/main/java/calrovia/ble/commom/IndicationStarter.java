/*
 * Body of the pairing worker thread, which readNextCharacteristic starts after the last device
 * information read: it runs enableIndicationsLoop, and an interrupt only prints a stack trace.
 */
package calrovia.ble.commom;

import android.util.Log;

class IndicationStarter implements Runnable {
    final BleDeviceSession device;

    IndicationStarter(BleDeviceSession session) {
        this.device = session;
    }

    @Override
    public void run() {
        try {
            Log.d(this.device.logTag + 41, "线程启动indicate");
            this.device.enableIndicationsLoop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
