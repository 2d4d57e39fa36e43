package com.dorvator.solarhub2;

import android.bluetooth.BluetoothDevice;

/**
 * Reports the steps of provisioning; the same object is handed on to UDPManager, which reports
 * the hub found on the LAN and its own failures.
 */
interface Callback extends UDPManager.Callback {
    void onDeviceFound(BluetoothDevice device);

    void onConfiged();
}
