package calrovia.ble.commom;

import android.util.Log;

/**
 * Runs after the UTC time has been written: waits briefly, then sends the
 * disconnect-allowed command and moves on to waiting for measurement data.
 */
class UtcWriteFinisher implements Runnable {
    final BleDeviceSession device;

    UtcWriteFinisher(final BleDeviceSession session) {
        this.device = session;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(300);
        } catch (final InterruptedException e) {
            // An interrupt only prints its trace; the disconnect command is still sent afterwards.
            e.printStackTrace();
        }
        Log.d(device.logTag + 42, "写完UTC，写允许断开命令，同时等待测量数据上传");
        device.sendDisconnect();
        device.uploadStep = BleDeviceSession.stepWaitResult;
    }
}
