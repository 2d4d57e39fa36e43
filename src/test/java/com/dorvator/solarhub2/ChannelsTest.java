/*
 * Tests the location and netConfig method channels that MainActivity registers, with no real Dart
 * side. Calls go in through the engine's messenger, and every call the app makes towards Dart is
 * recorded in toDart as "method arguments". Phone sets the device's Wi-Fi, location, Bluetooth and
 * network state between calls. Results that other threads post are only delivered after the main
 * looper is idled.
 */
package com.dorvator.solarhub2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * Launches the activity and changes the device state that the channels read.
     */
    private final Phone phone = new Phone();
    private final List<String> toDart = new ArrayList<>();
    private MainActivity activity;
    private BinaryMessenger messenger;

    @Before
    public void start() {
        activity = phone.start();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Recorded as plain strings, so assertions compare text such as "onNetChange null".
        messenger.setDartSide((channel, method, arguments) -> toDart.add(method + " " + arguments));
    }

    /**
     * Every channel name carries the "com.dorvator.solarhub." prefix, and no arguments are sent.
     */
    private BinaryMessenger.Reply call(String channel, String method) {
        return messenger.call("com.dorvator.solarhub." + channel, method, null);
    }

    @Test
    public void startAttachesTheEngineAndBothChannels() {
        // The registrant's log line shows that configureFlutterEngine ran during onCreate.
        assertEquals("no plugins to register", ShadowLog.getLogsForTag("GeneratedPluginRegistrant").get(0).msg);
        // The two channels treat unknown methods differently: location leaves the call unanswered,
        // while netConfig answers with error code "-1".
        assertEquals("no reply", call("location", "other").kind);
        BinaryMessenger.Reply unknown = call("netConfig", "other");
        assertEquals("error", unknown.kind);
        assertEquals("-1", unknown.errorCode);
    }

    @Test
    public void getLocationRepliesZeroThenSendsTheFix() {
        // The reply 0 comes at once, but the fix reaches Dart only after the looper runs, as
        // locationResult with lng and lat keys.
        assertEquals(0, call("location", "getLocation").value);
        phone.fix(31.25, 121.5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("locationResult {lng=121.5, lat=31.25}"), toDart);
    }

    @Test
    public void getLocationWithLocationOffRepliesTheError() {
        phone.locationOff();
        BinaryMessenger.Reply reply = call("location", "getLocation");
        // With no enabled provider, the platform's exception message comes back as the error code,
        // and no later fix reaches Dart.
        assertEquals("invalid null provider", reply.errorCode);
        phone.fix(31.25, 121.5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, toDart.size());
    }

    @Test
    public void openBluetoothEnablesTheAdapter() {
        phone.bluetoothOff();
        assertEquals(0, call("netConfig", "openBluetooth").value);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void requestNetPermissionsAsksOnlyWhileOneIsMissing() {
        assertEquals(0, call("netConfig", "requestNetPermissions").value);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // Thirteen permissions are asked for under request code 1. Once grantRequested has granted
        // all 13, a second call asks nothing, so the last request is still the same object.
        assertEquals(13, request.requestedPermissions.length);
        assertEquals(13, phone.grantRequested(activity));
        call("netConfig", "requestNetPermissions");
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void startWifiSettingsOpensTheSettingsScreen() {
        assertEquals(0, call("netConfig", "startWifiSettings").value);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void networkListenerSendsTheNetworkAndItsLoss() throws Exception {
        phone.connect("Home", 2437, "192.168.1.20");
        // Registering twice still gives one onNetChange per change. A connected network is sent
        // with its SSID unquoted, and its loss is sent as null.
        call("netConfig", "setNetworkListener");
        assertEquals(0, call("netConfig", "setNetworkListener").value);
        phone.network(true);
        phone.network(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onNetChange {ssid=Home, frequency=2437}", "onNetChange null"), toDart);
    }

    @Test
    public void removeNetworkListenerUnregistersEveryCallback() {
        call("netConfig", "setNetworkListener");
        call("netConfig", "setNetworkListener");
        assertEquals(0, call("netConfig", "removeNetworkListener").value);
        // network returns how many callbacks were told, so 0 shows that both registrations are
        // gone.
        assertEquals(0, phone.network(true));
    }

    @Test
    public void destroyingTheActivityUnregistersItsNetworkListener() {
        // A separate activity is built so that destroying it can be checked without touching the
        // shared one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().call("com.dorvator.solarhub.netConfig", "setNetworkListener", null);
        controller.destroy();
        assertEquals(0, phone.network(true));
    }

    @Test
    public void connectedWifiStatusGivesTheReportedSsidAndFrequency() throws Exception {
        phone.connect("Home", 2437, "192.168.1.20");
        // Here the SSID keeps its quotes, unlike the one sent with onNetChange.
        assertEquals("{ssid=\"Home\", frequency=2437}", call("netConfig", "getConnectedWifiStatus").value.toString());
    }

    @Test
    public void connectedWifiStatusRules() throws Exception {
        phone.wifiOff();
        assertEquals("1001", call("netConfig", "getConnectedWifiStatus").errorCode);
        phone.connect("Home", 2437, "0.0.0.0");
        assertEquals("1002", call("netConfig", "getConnectedWifiStatus").errorCode);
        phone.connect("Home", 5180, "192.168.1.20");
        phone.scanResult("Other", 2412);
        assertEquals("1003", call("netConfig", "getConnectedWifiStatus").errorCode);
        phone.scanResult("Home", 2412);
        assertEquals("{ssid=\"Home\", frequency=5180}", call("netConfig", "getConnectedWifiStatus").value.toString());
    }
}
