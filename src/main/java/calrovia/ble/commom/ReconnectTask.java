package calrovia.ble.commom;

/**
 * Started by BleGattCallback when the link drops before discovery: after a short wait it connects
 * the same device again with the controller's callback. It does not call connect(), which would
 * reset the retry count.
 */
class ReconnectTask implements Runnable {
    final BleGattCallback callback;

    ReconnectTask(BleGattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BleController c = this.callback.controller;
        c.gatt = c.device.connectGatt(c.context, false, c.gattCallback);
    }
}
