/*
 * Puts a hub on Wi-Fi through one shared instance. start scans Bluetooth LE for the configuration
 * service, and the first result stops the scan and opens a GATT connection. A successful
 * connection triggers service discovery, and discovery writes the credentials as UTF-8 JSON to the
 * characteristic. A successful write closes the connection, reports onConfiged and starts
 * UDPManager with the same callback. Each failure closes what is open and reports one FailedState
 * through onFailed. stop tears down the scan, the connection and UDPManager, whichever of them
 * exist.
 */
package com.dorvator.solarhub2;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/**
 * Puts a hub on the Wi-Fi: finds it over Bluetooth LE by its configuration service, writes the
 * credentials to that service's characteristic, then hands over to UDPManager, which finds the hub
 * on the LAN.
 */
public class XmConfiger {
    /** The hub's configuration service, and its characteristic that takes the credentials. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Created on the first getInstance call. start and stop work on its scanner, scanCallback and
     * gatt fields, so a later stop reaches what an earlier start opened.
     */
    private static XmConfiger instance;
    private BluetoothLeScanner scanner;
    /**
     * Non-null only while a scan runs. stopScan and onScanFailed set it back to null, and
     * onScanResult compares itself with it to tell whether its scan is still the current one.
     */
    private ScanCallback scanCallback;
    /**
     * Set from the latest connectGatt so that stop can close it. The GATT callbacks close the
     * connection they are handed but leave this field as it is.
     */
    private BluetoothGatt gatt;

    public static XmConfiger getInstance() {
        if (instance == null) {
            instance = new XmConfiger();
        }
        return instance;
    }

    /**
     * ssid, password and server are captured by the callbacks and used only once services are
     * discovered. Every outcome after the scan starts arrives asynchronously on the callback.
     */
    public void start(Activity context, String ssid, String password, String server, Callback callback) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter gives no scanner while it is off.
        scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            callback.onFailed(FailedState.SCAN_FAILED);
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Only the first hub found is configured.
                if (scanCallback != this) {
                    return;
                }
                callback.onDeviceFound(result.getDevice());
                // The scan is stopped before connecting. Because this clears scanCallback, the
                // check above rejects any further results.
                stopScan();
                gatt = result.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        // Any other combination, such as a failed status or a disconnect, closes
                        // the connection and reports CONNECTION_LOST.
                        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                            gatt.discoverServices();
                        } else {
                            gatt.close();
                            callback.onFailed(FailedState.CONNECTION_LOST);
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        BluetoothGattService service = gatt.getService(SERVICE_UUID);
                        // A missing service and a missing characteristic both end in
                        // SERVICE_NOT_FOUND.
                        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
                        if (characteristic == null) {
                            gatt.close();
                            callback.onFailed(FailedState.SERVICE_NOT_FOUND);
                            return;
                        }
                        try {
                            // With ssid "Home", password "secret" and server "server.example", the
                            // bytes written are
                            // {"ssid":"Home","password":"secret","server":"server.example"}. A
                            // null value makes org.json leave its key out.
                            JSONObject json = new JSONObject();
                            json.put("ssid", ssid);
                            json.put("password", password);
                            json.put("server", server);
                            characteristic.setValue(json.toString().getBytes(StandardCharsets.UTF_8));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // false means the write could not be started. Otherwise the result arrives
                        // later, in onCharacteristicWrite.
                        if (!gatt.writeCharacteristic(characteristic)) {
                            gatt.close();
                            callback.onFailed(FailedState.WRITE_FAILED);
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        // The Bluetooth part ends here whatever the status, so the connection is
                        // closed before anything is reported.
                        gatt.close();
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            callback.onFailed(FailedState.WRITE_FAILED);
                            return;
                        }
                        callback.onConfiged();
                        // The callback handed on here receives the LAN discovery result and
                        // UDPManager's failures, as described on Callback.
                        UDPManager.getInstance().start(context, callback);
                        UDPManager.getInstance().startSend();
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Cleared so that a later stopScan does not try to stop a scan that never ran.
                scanCallback = null;
                callback.onFailed(FailedState.SCAN_FAILED);
            }
        };
        // Only advertisements that list SERVICE_UUID are reported. The scan uses default settings.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        scanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scanCallback);
    }

    /**
     * Each step checks its own field first, so it does nothing when no scan or connection is open.
     */
    public void stop() {
        stopScan();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        UDPManager.getInstance().stop();
    }

    private void stopScan() {
        if (scanCallback != null) {
            // The scanner is non-null here, because scanCallback is only assigned after start has
            // checked the scanner.
            scanner.stopScan(scanCallback);
            scanCallback = null;
        }
    }
}
