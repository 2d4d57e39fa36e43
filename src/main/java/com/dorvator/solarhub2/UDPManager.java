/*
 * Listens on UDP port 49999 for a JSON reply carrying mid, mac and ip, and can broadcast a
 * discovery datagram to port 48899 once a second. start sets the running flag and launches two
 * threads: one reads a single datagram from a broadcast socket, and the other keeps reading from a
 * socket joined to a fixed multicast group. Each parsed reply reaches Callback.onSuccess on the
 * main looper. startSend loops only while the flag is set, so it must follow start. stop clears
 * the flag and closes both sockets, which ends the reading threads.
 */
package com.dorvator.solarhub2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import org.json.JSONObject;

public class UDPManager {
    private DatagramSocket bSocket = null;
    private MulticastSocket mSocket = null;
    /**
     * Set by start, cleared by stop, and read by the startSend loop as its only stop condition.
     */
    private Boolean isRunning = false;
    /**
     * Both reading threads post through this handler, so onSuccess runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    public static UDPManager instance;

    public static UDPManager getInstance() {
        if (instance == null) {
            instance = new UDPManager();
        }
        return instance;
    }

    public void startSend() {
        new Thread(() -> {
            // 注意，必须在子线程中异步运行，否则 Android 会报网络错误
            try {
                // The flag is checked before each one-second wait, so after stop one more datagram
                // may still go out.
                while (isRunning) {
                    Thread.sleep(1000);
                    try (DatagramSocket soc = new DatagramSocket()) {
                        soc.setBroadcast(true); // 必须设置 setBroadcast 否则发不出去
                        byte[] buff = "devicelinkfind".getBytes();
                        // The target comes from the solarhub.broadcastAddress system property,
                        // defaulting to the limited broadcast address.
                        DatagramPacket packet = new DatagramPacket(buff, buff.length, InetAddress.getByName(System.getProperty("solarhub.broadcastAddress", "255.255.255.255")), 48899);
                        soc.send(packet);
                    }
                }
            } catch (Exception e) {
                // This catch sits outside the loop, so any failure ends the sending thread for
                // good.
                e.printStackTrace();
            }
        }).start();
    }

    public synchronized void start(Context ctx, Callback callback) {
        // A second start while running reports IS_RUNNING through the callback and launches no
        // threads.
        if (isRunning) {
            callback.onFailed(FailedState.IS_RUNNING);
            return;
        }
        isRunning = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bSocket == null) {
                        // Created unbound so setReuseAddress can take effect before bind; with
                        // reuse set, both this socket and the multicast socket can bind port
                        // 49999.
                        bSocket = new DatagramSocket(null);
                    }
                    bSocket.setBroadcast(true);
                    bSocket.setReuseAddress(true);
                    bSocket.bind(new InetSocketAddress(49999));

                    if (bSocket.isClosed()) {
                        return;
                    }

                    byte[] inBuf = new byte[1024];
                    DatagramPacket inPkt = new DatagramPacket(inBuf, inBuf.length);
                    // Blocks for one datagram only, so this thread reports at most one reply; stop
                    // closing the socket makes receive throw and ends the thread.
                    bSocket.receive(inPkt);
                    String text = new String(inPkt.getData(), inPkt.getOffset(), inPkt.getLength());
                    // Malformed JSON or a missing mid, mac or ip key throws, is logged, and no
                    // callback is made.
                    JSONObject json = new JSONObject(text);
                    String mid = json.getString("mid");
                    String mac = json.getString("mac");
                    String ip = json.getString("ip");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(mid, mac, ip);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSocket == null) {
                        mSocket = new MulticastSocket(null);
                        mSocket.setBroadcast(true);
                        mSocket.setReuseAddress(true);
                        // Java's flag is inverted: passing false asks for loopback to stay
                        // enabled.
                        mSocket.setLoopbackMode(false);
                        mSocket.bind(new InetSocketAddress(49999));

                        InetAddress group = InetAddress.getByName("239.0.0.1");
                        String interfaceName = getLocalIpAddress(ctx);
                        mSocket.joinGroup(new InetSocketAddress(group, 49999), NetworkInterface.getByName(interfaceName));
                    }
                    // The local copy keeps the loop on this socket after stop has set the field to
                    // null.
                    MulticastSocket socket = mSocket;

                    // Keeps receiving until stop() closes this thread's socket. The close makes
                    // receive() throw, that exception is logged, and the loop condition then ends
                    // the thread. A malformed packet is skipped and listening continues.
                    while(!socket.isClosed()) {
                        byte[] inBuf = new byte[1024];
                        DatagramPacket inPkt = new DatagramPacket(inBuf, inBuf.length);
                        try {
                            socket.receive(inPkt);
                            String text = new String(inPkt.getData(), inPkt.getOffset(), inPkt.getLength());
                            Log.d("RECV", "run: " + text);
                            JSONObject json = new JSONObject(text);
                            String mid = json.getString("mid");
                            String mac = json.getString("mac");
                            String ip = json.getString("ip");
                            handler.post(() -> callback.onSuccess(mid, mac, ip));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private String getLocalIpAddress(Context ctx) {
        if (isWifiApEnabled(ctx)) {
            return "192.168.0.104";
        }

        // 检查Wifi状态
        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        
        // 获取32位整型IP地址
        int ipAdd = wi != null ? wi.getIpAddress() : 0;

        return ipAdd != 0 ? intToIp(ipAdd) : null;
    }

    public static String intToIp(int i) {
        StringBuilder ipaddress = new StringBuilder();
        boolean needsDot = false;
        for (int x = 0; x < 4; x++) {
            if (needsDot) {
                ipaddress.append('.');
            }
            needsDot = true;

            int part = i >> (3-x)*8;
            part &= 0xFF;
            ipaddress.append(part);

        }
        return ipaddress.toString();
    }

    /**
     * Calls isWifiApEnabled on WifiManager by reflection; if the lookup or the call throws, the
     * result is false.
     */
    private Boolean isWifiApEnabled(Context ctx) {
        try {
            WifiManager manager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            Method method = manager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(manager);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Acts only while running. It leaves the multicast group, closes both sockets to unblock their
     * receive calls, and nulls the fields so the next start builds fresh sockets; a failure to
     * leave the group is logged and the socket is still closed.
     */
    public synchronized void stop() {
        if (isRunning) {
            isRunning = false;

            if (mSocket != null) {
                try {
                    InetAddress group = InetAddress.getByName("239.0.0.1");
                    mSocket.leaveGroup(group);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                mSocket.close();
                mSocket = null;
            }
            if (bSocket != null) {
                bSocket.close();
                bSocket = null;
            }
        }
    }

    /**
     * onSuccess fires once for each parsed reply; in this class onFailed is used only for
     * IS_RUNNING.
     */
    interface Callback {
        void onSuccess(String mid, String mac, String ip);
        void onFailed(FailedState state);
    }
}
