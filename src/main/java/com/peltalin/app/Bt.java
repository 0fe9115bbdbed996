/*
 * Runs a Bluetooth link for an Activity that pairs two peers through a shared numeric code, either
 * over classic RFCOMM or, while listening, over a BLE GATT server, and reports every event as a
 * small JSON string through Out. Listening waits for a classic peer and a BLE subscriber at the
 * same time, and the first one to connect wins. Joining tries bonded and discovered devices in
 * turn, and connecting dials one address. Both transports carry the same frames: a magic int, a
 * length int, then UTF-8 bytes. Each start() first calls stop(), which bumps gen, and every thread
 * and callback checks its captured gen before it reports or acts. go() moves through a single
 * permission prompt, then turning the radio on, then the chosen transport.
 */
package com.peltalin.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class Bt {
    /**
     * Every frame on both transports begins with this int, followed by a big-endian payload
     * length; a reader that sees any other value treats the stream as foreign.
     */
    static final int MAGIC = 0x59414D31; // YAM1
    /**
     * Payload limit in bytes (2,097,152): send and bleSend refuse longer strings before queueing,
     * and both readers reject a length header above it or below zero.
     */
    static final int MAX = 2 * 1024 * 1024;
    /**
     * Request codes handed to requestPermissions and startActivityForResult; onResult claims only
     * REQ_ON and REQ_DISC.
     */
    static final int REQ_PERM = 7301;
    static final int REQ_ON = 7302;
    static final int REQ_DISC = 7303;

    /**
     * Receives every event as one JSON object whose "t" is either "state" or "msg".
     */
    interface Out { void js(String json); }

    private final Activity activity;
    private final Out out;
    private final BluetoothAdapter adapter;
    private final Handler main;
    /**
     * action is the pending mode ("listen", "join", "connect", or empty after stop), code holds
     * digits only, and addr is the target used by connect.
     */
    private String action = "", code = "", addr = "";
    /**
     * asked limits each start to one permission prompt, so a denial ends in "perm" instead of
     * prompting again.
     */
    private boolean visible, asked;
    /**
     * Generation counter: stop() increments it, and each worker thread and GATT callback compares
     * its captured value so stale sessions stay silent.
     */
    private volatile int gen;
    /**
     * These are volatile because worker threads set them while stop(), state() and send() read or
     * clear them from other threads.
     */
    private volatile BluetoothServerSocket server;
    private volatile BluetoothSocket sock;
    private volatile DataOutputStream dataOut;
    private BroadcastReceiver receiver;
    // One writer thread takes frames in the order send() queued them, and ends once idle.
    private final ThreadPoolExecutor sender = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> new Thread(r, "bt-send"));

    /**
     * adapter stays null when there is no radio or the lookup throws; go() then reports "none" and
     * state() reports has=false.
     */
    Bt(Activity activity, Out out) {
        this.activity = activity;
        this.out = out;
        BluetoothAdapter found = null;
        try { found = BluetoothAdapter.getDefaultAdapter(); }
        catch (Exception ignored) {}
        adapter = found;
        main = new Handler(activity.getMainLooper());
    }

    /**
     * Builds {"t":type,...} from key/value pairs, so emit("state","s","fail","m","code") gives
     * {"t":"state","s":"fail","m":"code"}. A trailing key without a value is skipped because the
     * loop needs i+1 < length. Errors from JSON or from the sink are swallowed, so reporting never
     * throws into a worker thread.
     */
    private void emit(String type, String... kv) {
        try {
            JSONObject o = new JSONObject();
            o.put("t", type);
            for (int i = 0; i + 1 < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
            out.js(o.toString());
        } catch (Exception ignored) {}
    }

    /**
     * On API 31 and up, CONNECT and SCAN are always wanted, plus ADVERTISE when listening or
     * visible. Below 31, only join asks for fine location. Returns only the ones not yet granted,
     * which is an empty array when all are held.
     */
    private String[] missing() {
        List<String> want = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 31) {
            want.add(Manifest.permission.BLUETOOTH_CONNECT);
            want.add(Manifest.permission.BLUETOOTH_SCAN);
            if (visible || "listen".equals(action)) want.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        } else if ("join".equals(action)) {
            want.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        List<String> miss = new ArrayList<>();
        for (String p : want) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) miss.add(p);
        }
        return miss.toArray(new String[0]);
    }

    // Snapshot: adapter present, radio on, link live.
    String state() {
        try {
            JSONObject o = new JSONObject();
            o.put("has", adapter != null);
            o.put("on", adapter != null && adapter.isEnabled());
            // && binds tighter than ||, so the link counts as live with a classic socket plus
            // stream, or with BLE alone.
            o.put("live", sock != null && dataOut != null || bleLive);
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    void listen(String code, boolean visible) { start("listen", code, "", visible); }
    void join(String code) { start("join", code, "", false); }
    void connect(String address, String code) { start("connect", code, address, false); }

    /**
     * stop() runs first so any earlier session is torn down and its generation made stale.
     * Non-digits are stripped, so "12-34 a" becomes "1234", and fewer than four digits fails with
     * m=code before Bluetooth is touched.
     */
    private void start(String action, String code, String addr, boolean visible) {
        stop();
        this.action = action;
        this.code = code == null ? "" : code.replaceAll("[^0-9]", "");
        this.addr = addr == null ? "" : addr;
        this.visible = visible;
        asked = false;
        if (this.code.length() < 4) { emit("state", "s", "fail", "m", "code"); return; }
        go();
    }

    /**
     * Re-entered from start, onPermission and onResult. The first pass with missing permissions
     * prompts and returns, and any permission still missing afterwards ends the attempt with
     * "perm".
     */
    private void go() {
        if (adapter == null) { emit("state", "s", "none"); return; }
        String[] miss = missing();
        if (miss.length > 0 && !asked) {
            asked = true;
            activity.requestPermissions(miss, REQ_PERM);
            return;
        }
        if (miss.length > 0 && (Build.VERSION.SDK_INT >= 31 || "join".equals(action))) {
            emit("state", "s", "perm"); return;
        }
        // With the radio off, this asks the system to enable it and returns; onResult(REQ_ON) then
        // resumes go() or reports "off", and a missing handler also reports "off".
        if (!adapter.isEnabled()) {
            try {
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ON);
            } catch (Exception e) { emit("state", "s", "off"); }
            return;
        }
        if ("listen".equals(action)) doListen();
        else if ("join".equals(action)) doJoin();
        else if ("connect".equals(action)) doConnect();
    }

    /**
     * Resumes only while a start is pending, since stop() empties action.
     */
    void onPermission() { if (!action.isEmpty()) go(); }

    // True when the request was ours.
    boolean onResult(int req) {
        if (req == REQ_ON) {
            if (adapter != null && adapter.isEnabled()) go(); else emit("state", "s", "off");
            return true;
        }
        // Listening has already begun by the time discoverability is answered, so there is nothing
        // left to do here.
        if (req == REQ_DISC) return true;
        return false;
    }

    /**
     * Starts the BLE server, which also advertises, and a thread waiting for one RFCOMM peer;
     * whichever side connects first closes or ignores the other. When visible is set, it first
     * asks for 300 seconds of discoverability.
     */
    private void doListen() {
        final int g = gen;
        if (visible) {
            try {
                Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                activity.startActivityForResult(i, REQ_DISC);
            } catch (Exception ignored) {}
        }
        final boolean ble = startBle(g);
        // The joining side computes the same UUID from the same digits, which is how peers using
        // different codes miss each other.
        final UUID uuid = uuidFor(code);
        new Thread(() -> {
            BluetoothServerSocket ss = null;
            try {
                ss = adapter.listenUsingInsecureRfcommWithServiceRecord("PeltaLinSync", uuid);
                server = ss;
                String name = "";
                try { name = adapter.getName(); } catch (Exception ignored) {}
                // ble tells the UI whether the GATT server started; "0" means only the classic
                // socket is waiting.
                emit("state", "s", "wait", "code", code,
                        "name", name == null ? "" : name,
                        "ble", ble ? "1" : "0");
                // The timeout matches the 300 s discoverable window when visible, and is one hour
                // (3,600,000 ms) otherwise.
                BluetoothSocket s = ss.accept(visible ? 300000 : 3600000);
                // A stale generation, or BLE having gone live first, means this socket is
                // unwanted, so it is closed without a report.
                if (g != gen || bleLive) { closeQuiet(s); return; }
                stopBle();
                live(s, g);
            } catch (IOException e) {
                // When BLE goes live it closes the server, which makes accept throw; that case and
                // stale sessions return without reporting a timeout.
                if (g != gen || bleLive) return;
                stopBle();
                // Accept timed out or the socket failed with nothing connected.
                emit("state", "s", "fail", "m", "timeout");
            } catch (SecurityException e) {
                emit("state", "s", "perm");
            } finally {
                closeQuiet(ss);
                if (server == ss) server = null;
            }
        }, "bt-listen").start();
    }

    /**
     * Candidates are bonded devices plus any found by discovery, keyed by address so repeats
     * collapse, with bonded ones first in insertion order. Once discovery finishes, or if it
     * cannot start, a worker thread tries them in order.
     */
    private void doJoin() {
        final int g = gen;
        final Map<String, BluetoothDevice> devices = new LinkedHashMap<>();
        try {
            for (BluetoothDevice d : adapter.getBondedDevices()) devices.put(d.getAddress(), d);
        } catch (SecurityException e) { emit("state", "s", "perm"); return; }

        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(a)) {
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The map is locked because the receiver adds to it while the list for tryAll
                    // is copied out of it.
                    if (d != null) synchronized (devices) { devices.put(d.getAddress(), d); }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(a)) {
                    // Unregistering before the worker starts keeps a second finish broadcast from
                    // launching another pass.
                    unregister();
                    List<BluetoothDevice> list;
                    synchronized (devices) { list = new ArrayList<>(devices.values()); }
                    new Thread(() -> tryAll(list, g), "bt-join").start();
                }
            }
        };
        IntentFilter f = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(receiver, f);
        boolean discovering = false;
        try {
            discovering = adapter.startDiscovery();
        } catch (SecurityException ignored) {}
        // If discovery did not start, only bonded devices are tried, and this happens right away.
        if (discovering) emit("state", "s", "search");
        else {
            unregister();
            List<BluetoothDevice> list = new ArrayList<>(devices.values());
            new Thread(() -> tryAll(list, g), "bt-join").start();
        }
    }

    /**
     * Dials each device with the code's UUID in order; the first to connect enters live(), which
     * blocks until that link ends, and then returns without "notfound". Failures close the socket
     * and move on, and "notfound" is sent only if the session is still current.
     */
    private void tryAll(List<BluetoothDevice> list, int g) {
        UUID uuid = uuidFor(code);
        for (BluetoothDevice d : list) {
            if (g != gen) return;
            emit("state", "s", "try", "name", name(d));
            BluetoothSocket s = null;
            try {
                s = d.createInsecureRfcommSocketToServiceRecord(uuid);
                // sock is published before connect so stop() can close it and abort a blocking
                // connect.
                sock = s;
                s.connect();
                live(s, g);
                return;
            } catch (IOException | SecurityException ignored) {
                closeQuiet(s);
                // sock is reset only if it still holds this socket, so a newer one is kept.
                if (sock == s) sock = null;
            }
        }
        if (g == gen) emit("state", "s", "notfound");
    }

    private void doConnect() {
        final int g = gen;
        // addr is copied before the thread starts because a later start() rewrites the field.
        final String a = addr;
        new Thread(() -> {
            BluetoothSocket s = null;
            try {
                BluetoothDevice d = adapter.getRemoteDevice(a);
                emit("state", "s", "try", "name", name(d));
                s = d.createInsecureRfcommSocketToServiceRecord(uuidFor(code));
                sock = s;
                s.connect();
                live(s, g);
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                closeQuiet(s);
                if (sock == s) sock = null;
                if (g != gen) return;
                // Any failure, including a malformed address rejected by getRemoteDevice, becomes
                // "away" while the session is current.
                emit("state", "s", "away");
            }
        }, "bt-connect").start();
    }

    /**
     * Runs on the caller's worker thread and blocks reading frames until an error or a generation
     * change. The payload "hi" arrives as the magic, the length 2, then two bytes. A wrong magic
     * or a bad length throws and ends the link as "lost". stop() closing the socket also ends it,
     * but quietly, since gen has changed.
     */
    private void live(BluetoothSocket s, int g) throws IOException {
        sock = s;
        DataInputStream in = new DataInputStream(s.getInputStream());
        // Publishing dataOut here is what lets send() start writing.
        dataOut = new DataOutputStream(s.getOutputStream());
        emit("state", "s", "live", "name", name(s.getRemoteDevice()),
                "addr", s.getRemoteDevice().getAddress());
        try {
            while (g == gen) {
                if (in.readInt() != MAGIC) throw new IOException("not ours");
                int n = in.readInt();
                if (n < 0 || n > MAX) throw new IOException("too big");
                byte[] buf = new byte[n];
                in.readFully(buf);
                emit("msg", "data", new String(buf, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            if (g == gen) emit("state", "s", "lost");
        } finally {
            // dataOut is cleared first so send() returns false once the link is gone.
            dataOut = null;
            closeQuiet(s);
            if (sock == s) sock = null;
        }
    }

    /**
     * Returns false when there is no link, data is null, or the bytes exceed MAX. The stream is
     * captured once, so a concurrent stop() cannot null it mid-write. Writes run on the single
     * sender thread, and a write failure closes the current socket so the reader in live() ends
     * the link.
     */
    boolean send(String data) {
        // Use the BLE link when it is live, else the classic socket.
        if (bleLive) return bleSend(data);
        DataOutputStream o = dataOut;
        if (o == null || data == null) return false;
        byte[] b = data.getBytes(StandardCharsets.UTF_8);
        if (b.length > MAX) return false;
        sender.execute(() -> {
            try {
                synchronized (o) {
                    o.writeInt(MAGIC);
                    o.writeInt(b.length);
                    o.write(b);
                    o.flush();
                }
            } catch (IOException e) {
                closeQuiet(sock);
            }
        });
        // True means the frame was queued for the writer thread, not that it was delivered.
        return true;
    }

    @SuppressLint("MissingPermission")
    private static String name(BluetoothDevice d) {
        try {
            String n = d.getName();
            return n == null || n.isEmpty() ? d.getAddress() : n;
        } catch (Exception e) { return ""; }
    }

    private static void closeQuiet(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Exception ignored) {}
    }

    /**
     * Returns at once when no receiver is set, so repeated calls do nothing.
     */
    private void unregister() {
        if (receiver == null) return;
        try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {}
        receiver = null;
    }

    /**
     * gen is bumped before the closes below so threads woken by them see a stale generation and
     * stay silent; action is emptied so onPermission cannot resume.
     */
    void stop() {
        gen++;
        unregister();
        try {
            if (adapter != null) adapter.cancelDiscovery();
        } catch (Exception ignored) {}
        closeQuiet(server); server = null;
        closeQuiet(sock); sock = null;
        dataOut = null;
        stopBle();
        action = "";
    }

    /* ============================================================
       BLE transport

       A GATT server peripheral using the same YAM1 framing as the
       classic link.
       - Notifications queue and resume on onNotificationSent, with a
         one-second fallback if that callback doesn't arrive.
       - Large frames go out in MTU-sized slices and are reassembled
         in feed().
       - If advertising with the device name fails as too large, it is
         retried once without the name.
     */

    static final UUID BLE_RX = UUID.fromString("59414d31-0001-4000-8000-000000000000");
    /**
     * The central writes incoming frames to BLE_RX and receives outgoing chunks as notifications
     * on BLE_TX.
     */
    static final UUID BLE_TX = UUID.fromString("59414d31-0002-4000-8000-000000000000");
    /**
     * Standard Client Characteristic Configuration descriptor; a central writes it to subscribe to
     * BLE_TX.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advCb;
    private BluetoothGattServer gattServer;
    private BluetoothGattCharacteristic txCharacteristic;
    /**
     * bleDev is the one central allowed to exchange data, set when it subscribes and cleared when
     * it disconnects or stop() runs.
     */
    private volatile BluetoothDevice bleDev;
    private volatile boolean bleLive;
    /**
     * Starts at 23, the smallest ATT MTU, until onMtuChanged reports more; bleSend slices chunks
     * of mtu - 3.
     */
    private volatile int mtu = 23;
    private final ByteArrayOutputStream rxBuf = new ByteArrayOutputStream();
    /**
     * Collects prepared-write pieces until onExecuteWrite hands them to feed.
     */
    private final ByteArrayOutputStream prep = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> txQ = new ArrayDeque<>();
    /**
     * txBusy allows one notification in flight. txSeq advances on each send, completion and
     * failure, so a delayed timeout can tell whether its chunk was resolved.
     */
    private boolean txBusy;
    private int txSeq;

    // Service UUID with the pairing code in its last group: its last 12 digits, zero-padded on the left.
    static UUID bleUuid(String code) {
        // Code "1234" gives ("000000000000" + "1234").substring(4) = "000000001234"; longer codes
        // keep their last twelve digits.
        return UUID.fromString("59414d31-0000-4000-8000-" + ("000000000000" + code).substring(code.length()));
    }

    // Name-based (MD5) UUID from the pairing code, used for the RFCOMM service record.
    static UUID uuidFor(String code) {
        // Code "1234" hashes the bytes of "peltalin-sync-1234", so both sides get the same UUID
        // only with identical digits.
        return UUID.nameUUIDFromBytes(("peltalin-sync-" + code).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns false when multi-advertisement, the advertiser, the manager or the server is
     * unavailable, so doListen reports ble=0 and waits on classic alone. It builds one primary
     * service with writable RX and notifying TX plus CCCD, then advertises it. The callbacks
     * capture g to ignore stale sessions.
     */
    private boolean startBle(final int g) {
        stopBle();
        try {
            // Both advertising and the GATT server have to exist.
            if (!adapter.isMultipleAdvertisementSupported()) return false;
            advertiser = adapter.getBluetoothLeAdvertiser();
            BluetoothManager bm = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (advertiser == null || bm == null) return false;
            final UUID svcId = bleUuid(code);
            gattServer = bm.openGattServer(activity, new BluetoothGattServerCallback() {
                @Override public void onConnectionStateChange(BluetoothDevice dev, int status, int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        try { if (gattServer != null && g == gen) gattServer.connect(dev, false); }
                        catch (Exception ignored) {}
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED && dev.equals(bleDev)) {
                        bleDev = null;
                        if (bleLive) {
                            bleLive = false;
                            synchronized (txQ) { txQ.clear(); txBusy = false; }
                            if (g == gen) {
                                emit("state", "s", "lost");
                                // Advertise again so the peer can reconnect.
                                main.post(() -> {
                                    if (g == gen && !bleLive && gattServer != null) {
                                        advertise(svcId, true);
                                    }
                                });
                            }
                        }
                    }
                }
                @Override public void onMtuChanged(BluetoothDevice dev, int m) {
                    // Clamped to 23..517, so 600 gives 517 and 10 gives 23.
                    mtu = Math.max(23, Math.min(m, 517));
                }
                @Override public void onDescriptorWriteRequest(BluetoothDevice dev, int id, BluetoothGattDescriptor d,
                                                                boolean prepared, boolean response, int offset, byte[] value) {
                    // The response goes first so the central's write completes even when the
                    // subscription is ignored below.
                    if (response) gattServer.sendResponse(dev, id, BluetoothGatt.GATT_SUCCESS, offset, value);
                    if (bleDev != null && !dev.equals(bleDev)) return;
                    // Any nonzero first byte, as in the enable values 01 00 or 02 00, binds this
                    // central and resets both buffers. Writing zeros does not unbind here.
                    if (value != null && value.length > 0 && value[0] != 0) {
                        bleDev = dev;
                        bleLive = true;
                        synchronized (rxBuf) { rxBuf.reset(); }
                        synchronized (txQ) { txQ.clear(); txBusy = false; }
                        // Prefer BLE: stop the classic wait so exactly one
                        // link exists.
                        closeQuiet(server);
                        stopAdvertising();
                        String n = "";
                        try { n = dev.getName(); } catch (Exception ignored) {}
                        // via=ble with an empty addr marks a BLE link; the name falls back to
                        // "PC".
                        emit("state", "s", "live", "name",
                                n == null || n.isEmpty() ? "PC" : n, "addr", "", "via", "ble");
                    }
                }
                @Override public void onDescriptorReadRequest(BluetoothDevice dev, int id, int offset, BluetoothGattDescriptor d) {
                    // The bound device reads back 01 00 (subscribed), and every other device reads
                    // 00 00.
                    gattServer.sendResponse(dev, id, BluetoothGatt.GATT_SUCCESS, 0,
                            new byte[]{(byte) (dev.equals(bleDev) ? 1 : 0), 0});
                }
                @Override public void onCharacteristicWriteRequest(BluetoothDevice dev, int id, BluetoothGattCharacteristic c,
                                                                    boolean prepared, boolean response, int offset, byte[] value) {
                    // Writes from any other device, and all writes made before a subscription, are
                    // refused with GATT_FAILURE when a response is requested.
                    if (!dev.equals(bleDev)) {
                        if (response) gattServer.sendResponse(dev, id, BluetoothGatt.GATT_FAILURE, offset, null);
                        return;
                    }
                    if (prepared) {
                        // Offsets are ignored: pieces are appended in arrival order.
                        synchronized (prep) { prep.write(value, 0, value.length); }
                    } else feed(value, g);
                    if (response) gattServer.sendResponse(dev, id, BluetoothGatt.GATT_SUCCESS, offset, value);
                }
                @Override public void onExecuteWrite(BluetoothDevice dev, int id, boolean execute) {
                    byte[] all;
                    // prep is emptied every time, so a cancelled execute or another device's
                    // execute discards what was collected.
                    synchronized (prep) { all = prep.toByteArray(); prep.reset(); }
                    if (execute && dev.equals(bleDev)) feed(all, g);
                    gattServer.sendResponse(dev, id, BluetoothGatt.GATT_SUCCESS, 0, null);
                }
                @Override public void onNotificationSent(BluetoothDevice dev, int status) {
                    // Bumping txSeq disarms the pending one-second fallback for the chunk that
                    // just completed.
                    synchronized (txQ) { txBusy = false; txSeq++; }
                    pump();
                }
            });
            if (gattServer == null) return false;
            BluetoothGattService svc = new BluetoothGattService(svcId, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BLE_RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            txCharacteristic = new BluetoothGattCharacteristic(BLE_TX,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            txCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            svc.addCharacteristic(rx);
            svc.addCharacteristic(txCharacteristic);
            gattServer.addService(svc);
            advertise(svcId, true);
            return true;
        } catch (SecurityException | IllegalStateException e) {
            stopBle();
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    private void advertise(final UUID svcId, final boolean withName) {
        if (advertiser == null) return;
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true).setTimeout(0).build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(new ParcelUuid(svcId)).setIncludeDeviceName(false).build();
        AdvertiseData scan = new AdvertiseData.Builder()
                .setIncludeDeviceName(withName).build();
        advCb = new AdvertiseCallback() {
            @Override public void onStartFailure(int err) {
                // Too large with the device name: retry without it.
                if (withName && err == ADVERTISE_FAILED_DATA_TOO_LARGE) advertise(svcId, false);
            }
        };
        try { advertiser.startAdvertising(settings, data, scan, advCb); }
        catch (SecurityException | IllegalStateException ignored) {}
    }

    /**
     * Appends the bytes and pulls out every complete frame. For a 30-byte payload (38-byte frame)
     * sent in 20-byte slices, the first call reads n=30 and waits because 20 < 38. The second
     * brings 38 and emits. Leftover bytes are written back so back-to-back frames parse. A bad
     * magic or length discards the whole buffer, and stale generations consume frames without
     * emitting.
     */
    private void feed(byte[] v, int g) {
        if (v == null || v.length == 0) return;
        synchronized (rxBuf) {
            rxBuf.write(v, 0, v.length);
            while (true) {
                byte[] b = rxBuf.toByteArray();
                if (b.length < 8) return;
                ByteBuffer bb = ByteBuffer.wrap(b);
                int magic = bb.getInt(), n = bb.getInt();
                if (magic != MAGIC || n < 0 || n > MAX) { rxBuf.reset(); return; }
                if (b.length < 8 + n) return;
                String data = new String(b, 8, n, StandardCharsets.UTF_8);
                rxBuf.reset();
                rxBuf.write(b, 8 + n, b.length - 8 - n);
                if (g == gen) emit("msg", "data", data);
            }
        }
    }

    // Same framing as the classic link, cut into MTU-sized chunks.
    @SuppressLint("MissingPermission")
    private boolean bleSend(String data) {
        BluetoothDevice d = bleDev;
        if (d == null || data == null) return false;
        byte[] b = data.getBytes(StandardCharsets.UTF_8);
        if (b.length > MAX) return false;
        byte[] frame = ByteBuffer.allocate(8 + b.length)
                .putInt(MAGIC).putInt(b.length).put(b).array();
        int chunk = Math.max(20, mtu - 3);
        synchronized (txQ) {
            for (int i = 0; i < frame.length; i += chunk) {
                txQ.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + chunk)));
            }
        }
        pump();
        return true;
    }

    @SuppressLint("MissingPermission")
    private void pump() {
        final BluetoothDevice d = bleDev;
        final byte[] next;
        synchronized (txQ) {
            if (txBusy || d == null || gattServer == null || txCharacteristic == null) return;
            next = txQ.poll();
            if (next == null) return;
            txBusy = true;
        }
        // If onNotificationSent doesn't arrive within a second for this
        // chunk, clear the busy flag and send the next one.
        final int seq = ++txSeq;
        main.postDelayed(() -> {
            boolean stuck;
            synchronized (txQ) {
                // With seq 5 in flight, a completion raises txSeq to 6, so this check fails and
                // the timeout does nothing.
                stuck = txBusy && txSeq == seq;
                if (stuck) txBusy = false;
            }
            if (stuck) pump();
        }, 1000);
        try {
            boolean ok;
            // API 33+ passes the value directly and returns a status code; older levels store it
            // on the characteristic and return a boolean.
            if (Build.VERSION.SDK_INT >= 33) {
                ok = gattServer.notifyCharacteristicChanged(d, txCharacteristic, false, next)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                txCharacteristic.setValue(next);
                ok = gattServer.notifyCharacteristicChanged(d, txCharacteristic, false);
            }
            if (!ok) {
                // Stack said no; keep the data and retry shortly.
                synchronized (txQ) { txQ.addFirst(next); txBusy = false; txSeq++; }
                // The chunk goes back to the head, so order is kept, and the txSeq bump above
                // disarms this attempt's one-second fallback.
                main.postDelayed(this::pump, 30);
            }
        } catch (SecurityException e) {
            // Only the busy flag is reset; the polled chunk is not put back.
            synchronized (txQ) { txBusy = false; }
        }
    }

    @SuppressLint("MissingPermission")
    private void stopAdvertising() {
        try {
            if (advertiser != null && advCb != null) advertiser.stopAdvertising(advCb);
        } catch (Exception ignored) {}
        advCb = null;
    }

    @SuppressLint("MissingPermission")
    private void stopBle() {
        stopAdvertising();
        advertiser = null;
        BluetoothDevice d = bleDev;
        try {
            if (gattServer != null && d != null) gattServer.cancelConnection(d);
        } catch (Exception ignored) {}
        try { if (gattServer != null) gattServer.close(); } catch (Exception ignored) {}
        gattServer = null;
        txCharacteristic = null;
        bleDev = null;
        bleLive = false;
        synchronized (txQ) { txQ.clear(); txBusy = false; }
    }
}
