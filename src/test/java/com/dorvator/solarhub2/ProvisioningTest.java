/*
 * Runs provisioning end to end through the netConfig channel. Each test starts with permissions
 * granted, Wi-Fi connected to "Home" and a Hub advertising the configuration service. A test then
 * checks the calls that reach Dart, in order, as the Bluetooth write and the UDP discovery run on
 * their own threads. Every test ends with stopConfig and hub.close, so the UDP socket and the
 * hub's port are free for the next test.
 */
package com.dorvator.solarhub2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.BindException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Hub;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    private static final String NET_CONFIG = "com.dorvator.solarhub.netConfig";

    private final Phone phone = new Phone();
    private final List<String> toDart = new ArrayList<>();
    private BinaryMessenger messenger;
    private Hub hub;

    @Before
    public void start() throws Exception {
        MainActivity activity = phone.start();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartSide((channel, method, arguments) -> toDart.add(method + " " + arguments));
        // Provisioning needs the permissions, so they are requested and then granted before any
        // test runs.
        messenger.call(NET_CONFIG, "requestNetPermissions", null);
        phone.grantRequested(activity);
        phone.connect("Home", 2437, "192.168.1.20");
        hub = new Hub("SolarHub-01", "AA:BB:CC:DD:EE:01", "M1001", System.out);
    }

    @After
    public void stop() {
        messenger.call(NET_CONFIG, "stopConfig", null);
        hub.close();
    }

    /**
     * The hub receives the value under "bluetooth" as "server". The SSID is taken from the
     * connected network, as the credentials assertion shows.
     */
    private BinaryMessenger.Reply startConfig() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("password", "secret");
        arguments.put("bluetooth", "server.example");
        return messenger.call(NET_CONFIG, "startConfig", arguments);
    }

    /** Runs the main looper until the app has sent the Dart side a call that starts so, for 10 s at most. */
    private void await(String call) throws InterruptedException {
        // Callbacks from the Bluetooth and UDP threads are posted to the main looper, so it is
        // idled on every pass, and the loop sleeps 10 ms between passes.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (toDart.stream().anyMatch(sent -> sent.startsWith(call))) {
                return;
            }
        }
        throw new AssertionError(call + " not among " + toDart);
    }

    @Test
    public void startConfigPutsTheHubOnTheWifi() throws Exception {
        // This channel method replies with the string "0", not a number.
        assertEquals("0", startConfig().value);
        await("onSuccess");
        assertEquals("onDevicefound SolarHub-01", toDart.get(0));
        assertEquals("onConfiged configured", toDart.get(1));
        assertEquals("onSuccess {ip=127.0.0.1, mid=M1001, mac=AA:BB:CC:DD:EE:01}", toDart.get(2));
        assertEquals("{\"ssid\":\"Home\",\"password\":\"secret\",\"server\":\"server.example\"}", hub.credentials.toString());
    }

    @Test
    public void stopConfigClosesTheSocketsAndAllowsAnotherStart() throws Exception {
        startConfig();
        await("onSuccess");
        assertEquals(0, messenger.call(NET_CONFIG, "stopConfig", null).value);
        // A socket that a thread is receiving on is released once that thread has left receive.
        for (long end = System.currentTimeMillis() + 2000; ; Thread.sleep(10)) {
            try (DatagramSocket socket = new DatagramSocket(49999)) {
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        toDart.clear();
        startConfig();
        await("onSuccess");
        // No onFailed after a restart shows that stopConfig also cleared the running state.
        assertFalse(toDart.toString(), toDart.stream().anyMatch(sent -> sent.startsWith("onFailed")));
    }

    @Test
    public void failuresReachTheDartSide() throws Exception {
        startConfig();
        await("onSuccess");
        toDart.clear();
        // The first run was never stopped, so this start must fail with IS_RUNNING.
        startConfig();
        await("onFailed");
        assertTrue(toDart.contains("onFailed " + FailedState.IS_RUNNING.getMessage()));

        messenger.call(NET_CONFIG, "stopConfig", null);
        toDart.clear();
        hub.refuseNextWrite();
        startConfig();
        await("onFailed");
        // A refused write gives exactly these two calls: there is no onConfiged and no UDP
        // discovery.
        assertEquals("[onDevicefound SolarHub-01, onFailed " + FailedState.WRITE_FAILED.getMessage() + "]", toDart.toString());

        phone.wifiOff();
        // With Wi-Fi off, startConfig fails at once with 1001, the same code
        // getConnectedWifiStatus uses.
        assertEquals("1001", startConfig().errorCode);
    }
}
