// Stand-in for the solar hub, a device that is not rebuilt here: it advertises XmConfiger's
// service to the phone's Bluetooth LE scanner (Robolectric's), accepts the GATT connection, takes
// the credentials written to the characteristic, and then answers discovery on UDP port 48899 of
// this machine with its mid, MAC and IP.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.dorvator.solarhub2.XmConfiger;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Hub {
    private final BluetoothDevice device;
    private final String name;
    private final String mid;
    private final PrintStream out;
    private boolean refuseNextWrite;
    private DatagramSocket socket;
    /** The last credentials written to the hub, or null. */
    public volatile JSONObject credentials;

    public Hub(String name, String mac, String mid, PrintStream out) {
        this.name = name;
        this.mid = mid;
        this.out = out;
        device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult advert = new ScanResult(device, ScanRecord.parseFromBytes(advertisement(XmConfiger.SERVICE_UUID)), -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(advert);
        // addScanResult reaches only scans started later; a running scan sees the hub now.
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(advert))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
            }
        }
    }

    /** The next GATT connection's write is refused. */
    public void refuseNextWrite() {
        refuseNextWrite = true;
    }

    private static byte[] advertisement(UUID service) {
        ByteBuffer bytes = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put((byte) 17).put((byte) 0x07);
        bytes.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        return bytes.array();
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(XmConfiger.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(XmConfiger.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.setWriteCharacteristicResult(refuseNextWrite ? BluetoothStatusCodes.ERROR_GATT_WRITE_NOT_ALLOWED : BluetoothStatusCodes.SUCCESS);
        if (refuseNextWrite) {
            out.println("hub " + name + ": connected, will refuse the write");
        }
        refuseNextWrite = false;
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                received(characteristic.getValue());
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        // The connection completes after connectGatt has returned, as on a phone.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private void received(byte[] value) {
        try {
            credentials = new JSONObject(new String(value, StandardCharsets.UTF_8));
            out.println("hub " + name + ": received " + credentials);
            if (socket == null) {
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 48899));
                Thread answering = new Thread(this::answer);
                answering.setDaemon(true);
                answering.start();
            }
        } catch (Exception e) {
            out.println("hub " + name + ": " + e);
        }
    }

    /** Answers each "devicelinkfind" with {mid, mac, ip}, sent to the sender's address at port 49999. */
    private void answer() {
        try {
            String ip = socket.getLocalAddress().getHostAddress();
            while (true) {
                DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                socket.receive(packet);
                if (new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).equals("devicelinkfind")) {
                    JSONObject answer = new JSONObject().put("mid", mid).put("mac", device.getAddress()).put("ip", ip);
                    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(bytes, bytes.length, packet.getAddress(), 49999));
                }
            }
        } catch (Exception e) {
            // close() ends the loop.
        }
    }

    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
