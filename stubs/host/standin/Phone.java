// Stand-in for the phone around the app, with Robolectric as its Android: it starts the app as the
// host does, and sets what its Wi-Fi, default network, GPS, Bluetooth adapter and permission
// dialog report.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dorvator.solarhub2.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class Phone {
    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private final List<ScanResult> scanResults = new ArrayList<>();

    /** Starts MainApplication and MainActivity; before any scan, the phone's scan list is empty. */
    public MainActivity start() {
        shadowOf(wifiManager).setScanResults(scanResults);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public void wifiOff() {
        wifiManager.setWifiEnabled(false);
    }

    /** Wi-Fi on and connected to ssid; ip 0.0.0.0 means no address. */
    public void connect(String ssid, int frequency, String ip) throws UnknownHostException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    public void scanResult(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        scanResults.add(result);
        shadowOf(wifiManager).setScanResults(scanResults);
    }

    /** Tells each callback registered on the default network that it came up or was lost. */
    public int network(boolean up) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(100);
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(connectivityManager).getNetworkCallbacks());
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            if (up) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
        return callbacks.size();
    }

    /** Grants what the activity asked for last; returns how many permissions that was. */
    public int grantRequested(Activity activity) {
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        return permissions.length;
    }

    public void bluetoothOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }

    public void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
    }

    public void locationOff() {
        shadowOf(locationManager).setLocationEnabled(false);
    }
}
