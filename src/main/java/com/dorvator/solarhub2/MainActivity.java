/*
 * Connects a Flutter UI to Android location, Bluetooth and network services through two method
 * channels that onCreate sets up. Calls on the location channel start a location lookup. Calls on
 * the netConfig channel turn Bluetooth on, ask for permissions, open Wi-Fi settings, watch the
 * default network, check the current Wi-Fi, and start or stop device configuration through
 * NetConfiger. Each handled call replies at once, and results that come later travel back as
 * separate invokeMethod calls posted to the UI thread. The single network callback is kept in a
 * field so it can be replaced, removed on request, and removed in onDestroy.
 */
package com.dorvator.solarhub2;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    /**
     * Created in onCreate with this activity and shared by every netConfig case; it holds the
     * Wi-Fi, Bluetooth and connectivity services used below.
     */
    NetConfiger netConfiger;
    // What setNetworkListener registered last, for removeNetworkListener and onDestroy to unregister.
    private ConnectivityManager.NetworkCallback registeredNetworkCallback;
    /**
     * Static so the anonymous callbacks can send later events back to Dart through it; each
     * onCreate replaces both channels with ones on the current engine.
     */
    public static MethodChannel locationChannel;
    public static  MethodChannel netConfigChannel;
    /**
     * Each channel name is this prefix plus ".location" or ".netConfig", and the Dart side must
     * use the same full names.
     */
    private static final String INTERFACE_PREFIX = "com.dorvator.solarhub";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        netConfiger = new NetConfiger(this);

        // Built after super.onCreate, which attaches the Flutter engine whose messenger the
        // channels need.
        netConfigChannel =  new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), INTERFACE_PREFIX + ".netConfig");
        locationChannel = new MethodChannel(getFlutterEngine().getDartExecutor().getBinaryMessenger(), INTERFACE_PREFIX + ".location");

//        获取位置
        locationChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
                                                    @Override
                                                    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                                                        switch (call.method) {
                                                            case "getLocation":
                                                                try {
                                                                    // The reply does not carry the location:
                                                                    // result.success(0) only says the lookup was
                                                                    // started, and the position arrives later as a
                                                                    // "locationResult" call with "lng" and "lat"
                                                                    // doubles.
                                                                    Locator.getLocation(MainActivity.this, new Locator.LocCallback() {
                                                                        @Override
                                                                        public void getLocInfo(Location location) {
                                                                            locationChannel.invokeMethod("locationResult", new HashMap(){{
                                                                                put("lng", location.getLongitude());
                                                                                put("lat", location.getLatitude());
                                                                            }});
                                                                        }
                                                                    });
                                                                    result.success(0);

                                                                } catch (Exception e) {
                                                                    // The exception message becomes the error code, so
                                                                    // Dart sees free-form text as the code here rather
                                                                    // than a fixed value.
                                                                    result.error(e.getMessage(), "内部错误", e);
                                                                }
                                                                break;

                                                        }
                                                    }
                                                });

        netConfigChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                switch (call.method) {
                    case "openBluetooth":
//                        判断蓝牙是否关闭
                        boolean opened = netConfiger.getBluetoothManager().getAdapter().isEnabled();
                        if (!opened) {
                            opened = netConfiger.getBluetoothManager().getAdapter().enable();
                        }
                        // enable() only starts turning the adapter on, so its answer decides the
                        // reply: 0 if the adapter is on or turning on, otherwise error "2001".
                        if (opened) {
                            result.success(0);
                        } else {
                            result.error("2001", "蓝牙打开失败", "");
                        }
                        break;

                    case "requestNetPermissions":
                        // Only starts the system permission request: the reply is 0 whether or not
                        // the user grants anything, and also when every permission was already
                        // held.
                        netConfiger.requestPermissions();
                        result.success(0);
                        break;

                    case "startWifiSettings":
                        // Sends the user to the system Wi-Fi list; the reply 0 comes back once the
                        // screen is launched, before the user picks a network.
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        result.success(0);
                        break;

                    case "setNetworkListener":
                        ConnectivityManager connectivityManager = netConfiger.getConnectivityManager();
                        // Each call to setNetworkListener replaces the callback registered before
                        // on the default network. onLost sends "onNetChange" with a null argument, and
                        // onAvailable sends a map. A Dart handler can use that difference to tell
                        // loss from arrival.
                        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                                super.onCapabilitiesChanged(network, networkCapabilities);
                                Log.d("WIFI连接", "Cap变更");
                            }

                            @Override
                            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                                super.onLinkPropertiesChanged(network, linkProperties);
                                Log.d("WIFI连接", "Line变更");

                            }
                            @Override
                            public void onLost(@NonNull Network network) {
                                super.onLost(network);
                                Log.d("WIFI连接", "Lost");
                                // Network callbacks run off the main thread, while
                                // MethodChannel.invokeMethod must be called on the platform main
                                // thread, so each event is posted with runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        netConfigChannel.invokeMethod("onNetChange", null);
                                    }
                                });
                            }

                            @Override
                            public void onAvailable(@NonNull Network network) {
                                super.onAvailable(network);
                                Log.d("WIFI连接", "可获取");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The map describes whatever WifiManager reports as the
                                        // current connection, not the Network passed in; frequency
                                        // is in MHz and the SSID has its surrounding quotes
                                        // removed.
                                        WifiInfo wifiInfo = netConfiger.getWifiManager().getConnectionInfo();
                                        Map<String, Object> data = new HashMap();
                                        data.put("frequency", wifiInfo.getFrequency());
                                        data.put("ssid", wifiInfo.getSSID().replaceAll("\"",""));
                                        netConfigChannel.invokeMethod("onNetChange", data);
                                    }
                                });
                            }
                        };
                        // The old callback is removed before the new one is registered and stored,
                        // so only one listener sends onNetChange; without this the old callback
                        // would keep firing and the last reference needed to unregister it would
                        // be lost.
                        unregisterNetworkCallback();
                        connectivityManager.registerDefaultNetworkCallback(networkCallback);
                        registeredNetworkCallback = networkCallback;
                        result.success(0);
                        Log.d("WIFI连接", "注册成功");
                        break;

                    case "removeNetworkListener":
                        unregisterNetworkCallback();
                        result.success(0);
                        break;

                    case "getConnectedWifiStatus":
                        // The three checks run in order and the first failure ends the call: Wi-Fi
                        // off gives 1001, no connection or an IP of 0 gives 1002, and a band that
                        // fails is24GHz gives 1003.
                        Log.d("WIFI STATUS", "WIFI状态: " + netConfiger.getWifiManager().getWifiState());
                        if (!netConfiger.getWifiManager().isWifiEnabled()) {
                            result.error("1001", "Wifi is turn off", "");
                            // return rather than break leaves onMethodCall at once after the error
                            // is sent, so no second reply is made.
                            return;
                        }
                        if (netConfiger.getWifiManager().getConnectionInfo() == null || netConfiger.getWifiManager().getConnectionInfo().getIpAddress() == 0) {
                            result.error("1002", "Wifi connection is disconnected", "");
                            return;
                        }
                        // is24GHz also passes when the same SSID is seen on another frequency, so
                        // a dual-band network passes even while joined on 5 GHz.
                        if (!netConfiger.is24GHz()) {
                            result.error("1003", "The wifi which is not frequency of 2.4HZ is unable to supported. just switch and try again!", "");
                            return;
                        }
                        WifiInfo wifiInfo = netConfiger.getWifiManager().getConnectionInfo();
                        // Here the reply itself carries the frequency and SSID, whereas
                        // setNetworkListener delivers them later through onNetChange.
                        Map<String, Object> data = new HashMap();
                        data.put("frequency", wifiInfo.getFrequency());
                        data.put("ssid", wifiInfo.getSSID());
                        result.success(data);
                        break;

                    case "startConfig":
                        // Same gate as getConnectedWifiStatus with the same error codes, so
                        // configuration starts only when Wi-Fi is on, connected and on a band that
                        // passes is24GHz.
                        Log.d("WIFI STATUS", "WIFI状态: " + netConfiger.getWifiManager().getWifiState());
                        if (!netConfiger.getWifiManager().isWifiEnabled()) {
                            result.error("1001", "Wifi has turn off", "");
                            return;
                        }
                        if (netConfiger.getWifiManager().getConnectionInfo() == null || netConfiger.getWifiManager().getConnectionInfo().getIpAddress() == 0) {
                            result.error("1002", "Wifi connection is disconnected", "");
                            return;
                        }
                        if (!netConfiger.is24GHz()) {
                            result.error("1003", "The wifi which is not frequency of 2.4HZ is unable to supported. just switch and try again!", "");
                            return;
                        }

                        // call.argument returns null for a missing key; the value under
                        // "bluetooth" is what NetConfiger receives as its server string.
                        String password = call.argument("password");
                        String server = call.argument("bluetooth");
                        // Progress comes back through this callback, and each step becomes its own
                        // netConfig call on the UI thread: onFailed with the state message,
                        // onDevicefound with the device name, onConfiged with "configured", and
                        // onSuccess with a map of mid, mac and ip.
                        netConfiger.startConfig(password, server, new Callback() {
                            @Override
                            public void onFailed(FailedState state) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        netConfigChannel.invokeMethod("onFailed", state.getMessage());
                                    }
                                });
                            }
                            @Override
                            public void onDeviceFound(BluetoothDevice device) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        netConfigChannel.invokeMethod("onDevicefound", device.getName());
                                    }
                                });

                            }
                            @Override
                            public void onConfiged() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        netConfigChannel.invokeMethod("onConfiged", "configured");
                                    }
                                });
                            }
                            @Override
                            public void onSuccess(String mid, String mac, String ip) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        HashMap map = new HashMap();
                                        map.put("mid", mid);
                                        map.put("mac", mac);
                                        map.put("ip", ip);
                                        netConfigChannel.invokeMethod("onSuccess", map);
                                    }
                                });
                            }
                        });
                        // This case replies with the string "0" where the others reply with the
                        // integer 0; either way the reply only means configuration was started.
                        result.success("0");
                        break;

                    case "stopConfig":
                        // Stops the run begun by startConfig; the reply is 0 whether or not a run
                        // was active.
                        netConfiger.stopConfig();
                        result.success(0);
                        break;

                    default:
                        // 未识别
                        result.error("-1", "Nativecall Have Not Implementation.", null);
                        break;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so the callback stops sending events to channels of
        // an activity that is going away.
        unregisterNetworkCallback();
        super.onDestroy();
    }

    /**
     * The null check makes repeated calls harmless: ConnectivityManager rejects unregistering a
     * callback it does not hold, and the field is cleared after each removal.
     */
    private void unregisterNetworkCallback() {
        if (registeredNetworkCallback != null) {
            netConfiger.getConnectivityManager().unregisterNetworkCallback(registeredNetworkCallback);
            registeredNetworkCallback = null;
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Registers the plugins listed in the generated registrant with this engine, after the
        // default engine setup.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }
}
