/*
 * Holds the Wi-Fi, Bluetooth and connectivity system services for an activity and wraps the steps
 * of network configuration. The constructor fetches the services and logs whether the current
 * Wi-Fi passes is24GHz. startConfig hands the unquoted SSID, the password and the server string to
 * XmConfiger, and stopConfig stops it. requestPermissions asks for Wi-Fi, Bluetooth, network and
 * fine-location permissions only when some are missing.
 */
package com.dorvator.solarhub2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class NetConfiger {
    private Activity context;
    private WifiManager wifiManager;
    private BluetoothManager bluetoothManager;
    private ConnectivityManager connectivityManager;
    /**
     * Fetched once at construction and used by both startConfig and stopConfig, so stop acts on
     * the run that start began.
     */
    private XmConfiger xmConfiger = XmConfiger.getInstance();
    private NetConfiger instance;

    public NetConfiger(Activity context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        System.out.println("是否是2.4Ghz: " + this.is24GHz());
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    /**
     * There are two ways to pass. If a scan result has the current SSID on a frequency other than
     * the connected one, the network counts as dual-band and true is returned. Otherwise the
     * connected frequency must lie strictly between 2400 and 2500 MHz. For example, 2437 passes,
     * while 5180 passes only when the same SSID also appears at another frequency in the scan
     * list.
     */
    boolean is24GHz() {
        String ssid = wifiManager.getConnectionInfo().getSSID().replaceAll("\"","");
        // 先查询热点是否支持5G
        boolean dualBand = wifiManager.getScanResults().stream().anyMatch(scanResult -> ssid.equals(scanResult.SSID) && wifiManager.getConnectionInfo().getFrequency() != scanResult.frequency);
        if(dualBand) {
            System.out.println("双频WIFI");
        } else {
            System.out.println("非双频");
        }
        if (!dualBand) {
            int wifiState = wifiManager.getWifiState();
            System.out.println("WIFI状态：" + wifiState);
            // 如果不支持的话，判断当前使用的是否是2.4G
            int frequency = wifiManager.getConnectionInfo().getFrequency();
            return frequency > 2400 && frequency < 2500;
        } else {
            return true;
        }
    }

    void startConfig(String password, String server, Callback callback) {
        Log.d("StartConfig", server);
        // getSSID wraps the name in double quotes; all of them are removed before the name is
        // handed on.
        String ssid = wifiManager.getConnectionInfo().getSSID();
        xmConfiger.start(context,
                ssid.replaceAll("\"", ""),
                password,
                server, callback);
        Log.d("NetConfiger",  "已开始配置");
    }

    void stopConfig () {
        xmConfiger.stop();
    }

    void requestPermissions() {
        final String[] PERMISSIONS = new String[] {
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,

                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // Stays 0 if the package lookup fails, which makes the check below false and skips the
        // request.
        int targetSdkVersion = 0;
        try {
            targetSdkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Runtime permission requests apply only on API 23 and later, and only when the app
        // targets at least that level; below that nothing is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetSdkVersion >= Build.VERSION_CODES.M) {
            if (checkConfigNeededPermission(PERMISSIONS)) {
                Log.e("err", "所有权限已经授权！");
                return;
            }
            try {
                // Request code 1; the user's answer goes to the activity's permission-result
                // callback, and this method does not wait for it.
                ActivityCompat.requestPermissions(context, PERMISSIONS, 1);
            } catch (Exception ex) {
                Log.d("权限", "权限请求错误");
            }
        }
    }

    /**
     * Returns false at the first permission that is not granted, and true only when all are
     * granted, which includes an empty array.
     */
    boolean checkConfigNeededPermission(String[] PERMISSIONS) {
        for (final String perm : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                Log.e("err", "权限" + perm + "没有授权");
                return false;
            }
        }
        return true;
    }
}
