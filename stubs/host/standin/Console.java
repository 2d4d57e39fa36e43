// Stand-in for the Dart side of the Flutter app, and the console that drives the phone and the hub
// around the app (see Phone and Hub); Robolectric hosts Android. Each line of standard input calls
// a channel or sets the phone's or the hub's state; what the app sends back is printed.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dorvator.solarhub2.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final String PREFIX = "com.dorvator.solarhub.";

    private final Phone phone = new Phone();
    private MainActivity activity;
    private Hub hub;

    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(Console.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The app's UDP threads would keep the JVM alive.
        System.exit(0);
    }

    @Test
    public void session() throws Exception {
        activity = phone.start();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartSide((channel, method, arguments) ->
                System.out.println("to dart: " + channel.substring(PREFIX.length()) + " " + method + " " + json(arguments)));
        System.out.println("started MainApplication and MainActivity; engine attached");
        ShadowActivity shadowActivity = shadowOf(activity);
        Object lastRequest = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("netConfig") || words[0].equals("location")) {
                    String[] call = line.trim().split("\\s+", 3);
                    Object arguments = call.length > 2 ? toMap(new JSONObject(call[2])) : null;
                    BinaryMessenger.Reply reply = messenger.call(PREFIX + call[0], call[1], arguments);
                    // Only a reply that the handler gives before call returns is printed, so a
                    // result sent later (for example, while the main looper idles below) leaves
                    // this line showing "no reply". On Flutter, Dart's invokeMethod instead waits
                    // for the result whenever it comes.
                    System.out.println("reply: " + reply.kind + (reply.kind.equals("success") ? " " + json(reply.value)
                            : reply.kind.equals("error") ? " " + reply.errorCode + ", " + reply.errorMessage : ""));
                } else if (!words[0].isEmpty()) {
                    System.out.println(set(words));
                }
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowActivity.getNextStartedActivity()) != null; ) {
                System.out.println("activity started: " + intent.getAction());
            }
            ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
            if (request != null && request != lastRequest) {
                lastRequest = request;
                System.out.println("permissions requested, code " + request.requestCode + ": "
                        + Arrays.toString(request.requestedPermissions));
            }
        }
        if (hub != null) {
            hub.close();
        }
    }

    /** The lines that set the phone's and the hub's state; returns what is printed. */
    private String set(String[] words) throws Exception {
        String line = String.join(" ", words);
        switch (line) {
            case "wifi off":
                phone.wifiOff();
                return "phone: wifi off";
            case "network up":
            case "network down":
                return "phone: network " + words[1] + ", " + phone.network(words[1].equals("up")) + " callbacks told";
            case "grant":
                return "phone: granted " + phone.grantRequested(activity) + " permissions";
            case "bluetooth off":
                phone.bluetoothOff();
                return "phone: bluetooth off";
            case "gps off":
                phone.locationOff();
                return "phone: location off";
            case "hub refuse":
                hub.refuseNextWrite();
                return "hub: will refuse the next write";
        }
        if (words[0].equals("wait") && words.length == 2) {
            // Callbacks that other threads post to the main looper arrive while it runs.
            long end = System.currentTimeMillis() + Long.parseLong(words[1]);
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return "waited " + words[1] + " ms";
        }
        if (words[0].equals("wifi") && words.length == 4) {
            phone.connect(words[1], Integer.parseInt(words[2]), words[3]);
            return "phone: wifi on, connected to " + words[1] + " at " + words[2] + " MHz, IP " + words[3];
        }
        if (words[0].equals("scan") && words.length == 3) {
            phone.scanResult(words[1], Integer.parseInt(words[2]));
            return "phone: scan shows " + words[1] + " at " + words[2] + " MHz";
        }
        if (words[0].equals("gps") && words.length == 3) {
            phone.fix(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            return "phone: fix at " + words[1] + ", " + words[2];
        }
        if (words[0].equals("hub") && words.length == 4) {
            if (hub != null) {
                hub.close();
            }
            hub = new Hub(words[1], words[2], words[3], System.out);
            return "hub " + words[1] + ": advertising";
        }
        return "unknown line: see README.md";
    }

    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    private static String json(Object value) {
        return value instanceof Map<?, ?> ? new JSONObject((Map<?, ?>) value).toString()
                : value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }
}
