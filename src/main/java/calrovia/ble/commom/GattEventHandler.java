/*
 * Routes each connection event to the session by its state (1 pairing, 2 upload) and current step,
 * acting on nothing in any other state. Notifications carry the password and random-number packets
 * that move the handshake on, and during upload also measurement data, with repeats dropped. Write
 * acknowledgements advance the current step, after user info is written where a user is set. An
 * unexpected step, a service-discovery error or an early disconnect ends the run as failed, except
 * that a disconnect while waiting for the random number reconnects.
 */
package calrovia.ble.commom;

import android.util.Log;

import java.util.UUID;

import calrovia.ble.bean.GattNode;

class GattEventHandler implements BleControllerListener {
    final BleDeviceSession device;

    GattEventHandler(BleDeviceSession session) {
        this.device = session;
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDeviceFound(String deviceName, String macAddress) {
    }

    @Override
    public void onCharacteristicChanged(UUID service, UUID characteristic, byte[] data) {
        // In pairing, a packet is used only at the step that waits for it and only if it has at
        // least five bytes; bytes 1 to 4 are copied, so deviceInfo's arrays must hold four bytes.
        if (this.device.state == 1) {
            if (this.device.pairStep == 5 && data.length >= 5 && data[0] == -96) {
                this.device.deviceInfo.password[0] = data[1];
                this.device.deviceInfo.password[1] = data[2];
                this.device.deviceInfo.password[2] = data[3];
                this.device.deviceInfo.password[3] = data[4];
                this.device.advancePairing();
            } else if (this.device.pairStep == 6 && data.length >= 5 && data[0] == -95) {
                this.device.deviceInfo.randomNumber[0] = data[1];
                this.device.deviceInfo.randomNumber[1] = data[2];
                this.device.deviceInfo.randomNumber[2] = data[3];
                this.device.deviceInfo.randomNumber[3] = data[4];
                this.device.advancePairing();
            }
        } else if (this.device.state == 2) {
            // A packet that begins with all of the previous packet is dropped. Example: after
            // {1,2,3}, {1,2,3,4} is dropped but {1,2} passes.
            if (this.device.lastPacket != null && this.device.isPrefixEqual(this.device.lastPacket, data)) {
                Log.d(this.device.logTag + 13, "丢弃重复数据");
            } else if (this.device.uploadStep == BleDeviceSession.stepWaitRandom && data.length >= 5 && data[0] == -95 && this.device.awaitingRandom) {
                this.device.awaitingRandom = false;
                this.device.deviceInfo.randomNumber[0] = data[1];
                this.device.deviceInfo.randomNumber[1] = data[2];
                this.device.deviceInfo.randomNumber[2] = data[3];
                this.device.deviceInfo.randomNumber[3] = data[4];
                this.device.advanceUpload();
            } else {
                Log.d(this.device.logTag + 13, "测量数据上传中...");
                this.device.onMeasurementReceived(service, characteristic, data);
            }
            // Every packet in upload, dropped or not, becomes the reference for the next one.
            this.device.lastPacket = new byte[data.length];
            for (int i = 0; i < data.length; i++) {
                this.device.lastPacket[i] = data[i];
            }
        }
    }

    @Override
    public void onServicesDiscovered(GattNode gattnode) {
        // Stored before the state check, since the read chain and the subscription loops walk this
        // tree.
        this.device.services = gattnode;
        if (this.device.state == 1) {
            UUID typeService = this.device.resolveServiceUuid(this.device.deviceInfo.getDeviceType());
            // Discovery at any step other than 3, or without the type's service, fails the run.
            if (this.device.pairStep != 3 || !this.device.hasService(gattnode, typeService)) {
                this.device.onPairFailed();
            } else {
                this.device.advancePairing();
            }
        } else if (this.device.state == 2) {
            UUID typeService = this.device.resolveServiceUuid(this.device.deviceInfo.getDeviceType());
            Log.d(this.device.logTag + 12, "可以发现服务");
            if (this.device.uploadStep != BleDeviceSession.stepReadInfo || !this.device.hasService(gattnode, typeService)) {
                Log.d(this.device.logTag + 12, "发现服务状态出错" + this.device.uploadStep);
                this.device.onUploadFailed();
            } else {
                this.device.advanceUpload();
            }
        }
    }

    @Override
    public void onDisconnected() {
        if (this.device.state == 1) {
            // Only a disconnection at step 10, after the disconnect command, counts as success; at
            // any other step it fails pairing.
            if (this.device.pairStep == 10) {
                this.device.advancePairing();
            } else {
                this.device.onPairFailed();
            }
        } else if (this.device.state == 2) {
            if (this.device.uploadStep == BleDeviceSession.stepWaitResult) {
                this.device.advanceUpload();
            } else if (this.device.uploadStep == BleDeviceSession.stepWaitRandom) {
                Log.d(this.device.logTag + 11, "重新开始连接");
                this.device.state = 2;
                this.device.uploadStep = BleDeviceSession.stepConnect;
                this.device.advanceUpload();
            } else {
                Log.d(this.device.logTag + 11, "异常断开，包括：连接状态改变的失败");
                this.device.onUploadFailed();
            }
        }
    }

    @Override
    public void onCharacteristicRead(UUID service, UUID characteristic, byte[] data) {
        // Pairing stores each value, while upload only keeps the read chain going.
        if (this.device.state == 1) {
            this.device.readDeviceInfo(service, characteristic, data);
            this.device.readNextCharacteristic();
        } else if (this.device.state == 2) {
            this.device.readNextCharacteristic();
        }
    }

    @Override
    public void onServiceDiscoverFailed() {
        Log.d(this.device.logTag + 15, "发现服务失败");
        if (this.device.state == 1) {
            this.device.onPairFailed();
        } else if (this.device.state == 2) {
            this.device.onUploadFailed();
        }
    }

    @Override
    public void onCharacteristicWrite(UUID service, UUID characteristic, byte[] data) {
        if (this.device.state == 1) {
            String typeService = this.device.resolveServiceUuid(this.device.deviceInfo.getDeviceType()).toString();
            String writtenService = service.toString();
            String deviceInfoService = this.device.profile.deviceInfoService.toString();
            String writtenCharacteristic = characteristic.toString();
            if (!typeService.equals(writtenService) && deviceInfoService.equals(writtenCharacteristic)) {
                this.device.onPairFailed();
            }
            // At step 8 the XOR write was acknowledged, so the key is sent; step 6
            // acknowledgements are ignored because that step waits for the random-number packet.
            if (this.device.pairStep == 8) {
                this.device.advancePairing();
            } else if (this.device.pairStep != 6) {
                // Step 9 acknowledgements first write any user info, then advance. Example for a
                // pedometer user: the first acknowledgement writes, the second writes again and
                // sets writePending, and the third advances and starts DisconnectTask.
                if (this.device.pairStep == 9) {
                    this.device.userInfoResult = this.device.resolveUserInfoType();
                    if (this.device.writePending || this.device.userInfoResult == -1) {
                        this.device.advancePairing();
                    } else {
                        Log.d(this.device.logTag + 14, "断开连接前写用户信息");
                        this.device.writeUserInfo();
                    }
                } else if (this.device.pairStep == 10) {
                    Log.d(this.device.logTag + 14, "配对完毕");
                } else {
                    Log.d(this.device.logTag + 14, "其他用户信息写入设备");
                    this.device.onPairFailed();
                }
            }
        } else if (this.device.state == 2) {
            // At stepSendInfo, user info is written first; only then does the upload advance.
            if (this.device.uploadStep == BleDeviceSession.stepSendInfo) {
                this.device.userInfoResult = this.device.resolveUserInfoType();
                if (this.device.writePending || this.device.userInfoResult == -1) {
                    this.device.advanceUpload();
                } else {
                    Log.d(this.device.logTag + 14, "UTC前写用户信息");
                    this.device.writeUserInfo();
                }
            } else if (this.device.uploadStep == BleDeviceSession.stepUtcSent) {
                this.device.advanceUpload();
            } else if (this.device.uploadStep == BleDeviceSession.stepWaitResult) {
                Log.d(this.device.logTag + 14, "写可断开命令成功");
            } else {
                Log.d(this.device.logTag + 14, "其他用户信息写入设备");
                this.device.onUploadFailed();
            }
        }
    }
}
