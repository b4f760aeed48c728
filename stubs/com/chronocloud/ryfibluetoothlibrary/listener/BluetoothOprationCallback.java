/* Replacement for the com.chronocloud ryfi Bluetooth body-scale library, which no registry serves:
 * the scale's events. This replacement reports onConnectSuccess, onDisconnected, onWeight and onTestDataInfo. */
package com.chronocloud.ryfibluetoothlibrary.listener;

import android.content.Context;
import android.content.Intent;

import com.chronocloud.ryfibluetoothlibrary.entity.TestDataInfo;
import com.chronocloud.ryfibluetoothlibrary.entity.User;

import java.util.List;

public interface BluetoothOprationCallback {
    void onConnectSuccess(Context context, Intent intent);
    void onCreateNewUser(int staut);
    void onDeleteUser(int staut);
    void onDeleteUserScale(int staut);
    void onDisconnected(Context context, Intent intent);
    void onGetUserInfo(User user);
    void onPureGuestMode(int staut);
    void onQuitPureGuestMode(int staut);
    void onReadMacAddress(String macAddress);
    void onReadNumber(String number);
    void onResetScaleParam(int staut);
    void onSelectAllUser(Context context, Intent intent, List<User> listUser);
    void onSelectUserScale(int staut);
    void onSelectUserScale(List<TestDataInfo> listDataInfo);
    void onTestDataInfo(TestDataInfo dataInfo);
    void onUpdateUser(int staut);
    void onUserIsExist(int staut);
    void onWeight(int staut, double weight);
    void onWriteNumber(int staut);
    void onZero(int staut);
}
