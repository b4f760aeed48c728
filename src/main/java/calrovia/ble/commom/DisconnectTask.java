/*
 * Started at pairing step 9: after a 300 ms pause it writes the disconnect command and sets
 * pairStep to 10, so the next disconnection reports success.
 */
package calrovia.ble.commom;

import android.util.Log;

class DisconnectTask implements Runnable {
    final BleDeviceSession device;

    DisconnectTask(BleDeviceSession session) {
        this.device = session;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d(this.device.logTag + 41, "允许断开");
        this.device.sendDisconnect();
        this.device.pairStep = 10;
    }
}
