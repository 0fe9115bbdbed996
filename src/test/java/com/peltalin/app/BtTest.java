/*
 * Exercises the Bluetooth link the page drives through the bridge, with Robolectric's adapter,
 * sockets and GATT server playing the radio and the test playing the remote device. Every status
 * the activity reports is a script calling offBt with a JSON event, which Host.Scripts records.
 * told turns that record into a short string, and expect waits on the main looper until the string
 * is long enough, then compares. The remote side is reached through the server, gattServer and
 * sock fields of a.bt and by calling the GATT server callback as a peer would. On both transports
 * a frame is Bt.MAGIC, a big-endian byte length and UTF-8 text.
 */
package com.peltalin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 to 16: Bluetooth through the bridge, with Robolectric as the radio and the test as the peer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Scripts.class, Host.Radio.class})
public class BtTest {
    // The three runtime permissions Bluetooth start-up asks for together; start grants them so
    // most tests skip the prompt.
    static final String[] PERMS = {Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE};
    OfflineActivity a;
    OfflineActivity.Bridge page;
    Host.Scripts web;
    BluetoothAdapter radio;
    BluetoothDevice peer, other;

    @Before public void start() {
        a = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        web = Shadow.extract(a.web);
        page = (OfflineActivity.Bridge) web.getJavascriptInterface("YamApp");
        // The default adapter is Robolectric's shadow, switched on here so start-up does not ask
        // to enable it.
        radio = BluetoothAdapter.getDefaultAdapter();
        shadowOf(radio).setEnabled(true);
        shadowOf(a).grantPermissions(PERMS);
        // Two distinct remote devices: peer is the one that connects, other is found or arrives
        // late and must be ignored.
        peer = radio.getRemoteDevice("00:11:22:33:44:55");
        other = radio.getRemoteDevice("66:77:88:99:AA:BB");
    }

    /** What the page was told, e.g. "wait live msg:hi lost". */
    String told() {
        StringBuilder b = new StringBuilder();
        // The list is a synchronized wrapper, and iterating one needs its lock held.
        synchronized (web.scripts) {
            for (String s : web.scripts) {
                JSONObject e;
                // Each script is offBt(...) behind a guard; cutting the fixed prefix and the
                // closing parenthesis leaves the JSON event.
                try { e = new JSONObject(s.substring("window.offBt&&offBt(".length(), s.length() - 1)); }
                catch (JSONException x) { throw new AssertionError("not JSON: " + s); }
                // A msg event becomes msg:data, and any other event becomes its s field with /m
                // added when present, so {s:fail,m:code} reads fail/code.
                b.append(b.length() > 0 ? " " : "").append(e.optString("t").equals("msg") ? "msg:" + e.optString("data")
                        : e.optString("s") + (e.has("m") ? "/" + e.optString("m") : ""));
            }
        }
        return b.toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The main looper is idled between checks because results are handled through posts to it;
        // the final idle runs anything posted just as the condition became true.
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void expect(String events) throws InterruptedException {
        // Waiting only on length and then comparing means a wrong event of equal or greater length
        // fails with a readable diff rather than a timeout.
        await(() -> told().length() >= events.length());
        assertEquals(events, told());
    }

    // Makes the app's server socket accept a connection from peer, as if the remote device had
    // connected to the listener.
    BluetoothSocket classicPeer() { return shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(a.bt, "server")).deviceConnected(peer); }
    BluetoothGattServer gatt() { return ReflectionHelpers.getField(a.bt, "gattServer"); }
    BluetoothGattServerCallback peerSide() { return shadowOf(gatt()).getGattServerCallback(); }
    // The app's service is the first one registered on the GATT server; characteristics are looked
    // up by Bt's UUIDs.
    BluetoothGattCharacteristic ch(UUID id) { return gatt().getServices().get(0).getCharacteristic(id); }

    static byte[] frame(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        // ByteBuffer writes big-endian, so a 400-character text gives 8 + 400 = 408 bytes: magic,
        // length 400, then the bytes.
        return ByteBuffer.allocate(8 + b.length).putInt(Bt.MAGIC).putInt(b.length).put(b).array();
    }

    void bleLive(BluetoothDevice d) {
        // Writing 1,0 to the TX characteristic's client configuration descriptor turns on
        // notifications, which the server treats as that device going live.
        peerSide().onDescriptorWriteRequest(d, 1, ch(Bt.BLE_TX).getDescriptor(Bt.CCCD), false, true, 0, new byte[]{1, 0});
    }

    // Delivers bytes as the device's write to the RX characteristic at offset 0, with a response
    // requested.
    void bleWrite(BluetoothDevice d, byte[] v) { peerSide().onCharacteristicWriteRequest(d, 2, ch(Bt.BLE_RX), false, true, 0, v); }

    // ---- job 12 ----

    @Test public void listenAsksOnceTurnsTheRadioOnAndTakesTheFirstPeer() throws Exception {
        // With permissions denied and the radio off, listen first asks for all three permissions
        // in a single REQ_PERM request.
        shadowOf(a).denyPermissions(PERMS);
        shadowOf(radio).setEnabled(false);
        page.btListen("12-34 56", true);
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertEquals(Bt.REQ_PERM, ask.requestCode);
        assertEquals(Set.of(PERMS), Set.of(ask.requestedPermissions));
        shadowOf(a).grantPermissions(PERMS);
        a.onRequestPermissionsResult(Bt.REQ_PERM, PERMS, new int[]{0, 0, 0});

        // After the grant the radio is asked to be enabled, and after that to be discoverable, in
        // that order.
        ShadowActivity.IntentForResult on = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, on.intent.getAction());
        shadowOf(radio).setEnabled(true);
        shadowOf(a).receiveResult(on.intent, Activity.RESULT_OK, null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        expect("wait");
        // The wait event carries the code with non-digits removed, so "12-34 56" becomes 123456,
        // and ble is 1 because listen was called with true.
        assertTrue(web.scripts.get(0).contains("\"code\":\"123456\",") && web.scripts.get(0).contains("\"ble\":\"1\""));
        // The GATT service UUID is derived from the code, so a device that knows the code can find
        // this service.
        assertNotNull(gatt().getService(Bt.bleUuid("123456")));

        BluetoothGattServer ble = gatt();
        // The first peer to arrive wins: a classic connection goes live and closes the GATT
        // server.
        classicPeer();
        expect("wait live");
        assertTrue("BLE left running beside the classic link", shadowOf(ble).isClosed());
    }

    // ---- job 13 ----

    @Test public void joinTriesBondedThenFoundDevices() throws Exception {
        // Join reports search, and once discovery finishes the bonded peer is tried before the
        // found device; Robolectric's socket connects at once, so live names the bonded address.
        shadowOf(radio).setBondedDevices(Set.of(peer));
        page.btJoin("1234");
        expect("search");
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        expect("search try live");
        assertTrue(web.scripts.get(2).contains("\"addr\":\"00:11:22:33:44:55\""));

        // With nothing bonded and nothing found, finished discovery ends in notfound.
        shadowOf(radio).setBondedDevices(Set.of());
        page.btJoin("1234");
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        expect("search try live search notfound");
    }

    // ---- job 14 ----

    @Test public void connectGoesLiveOrAway() throws Exception {
        // A valid address connects directly without discovery: try, then live.
        page.btConnect("00:11:22:33:44:55", "1234");
        expect("try live");
        // An address the adapter cannot parse ends in away instead of an exception.
        page.btConnect("not-an-address", "1234");
        expect("try live away");
    }

    // ---- job 15 ----

    @Test public void classicExchange() throws Exception {
        page.btListen("1234", false);
        expect("wait");
        BluetoothSocket s = classicPeer();
        expect("wait live");

        // btSend answers true while a link is live.
        assertTrue(page.btSend("שלום"));
        PipedInputStream sink = shadowOf(s).getOutputStreamSink();
        byte[] got = new byte[frame("שלום").length];
        // The write may finish after btSend returns, so the test waits until the whole frame is in
        // the pipe.
        await(() -> { try { return sink.available() >= got.length; } catch (IOException e) { return false; } });
        new DataInputStream(sink).readFully(got);
        // The header is the four magic bytes, then length 8, the UTF-8 size of four Hebrew letters
        // at two bytes each.
        assertArrayEquals(new byte[]{0x59, 0x41, 0x4D, 0x31, 0, 0, 0, 8}, Arrays.copyOf(got, 8));
        assertArrayEquals(frame("שלום"), got);
        // Frames arrive in the order they were sent, even while a long one is still being written.
        String[] sent = {"x".repeat(5000), "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        for (String t : sent) assertTrue(page.btSend(t));
        DataInputStream din = new DataInputStream(sink);
        for (String t : sent) {
            din.readInt();
            byte[] b = new byte[din.readInt()];
            din.readFully(b);
            assertEquals(t, new String(b, StandardCharsets.UTF_8));
        }

        // Bytes written to the feeder are what the app reads from the socket.
        DataOutputStream in = new DataOutputStream(shadowOf(s).getInputStreamFeeder());
        in.write(frame("חלב"));
        in.flush();
        expect("wait live msg:חלב");
        // Closing the feeder gives the app's reader end of stream, which is reported as lost.
        in.close();
        expect("wait live msg:חלב lost");
    }

    @Test public void bleExchange() throws Exception {
        page.btListen("1234", false);
        expect("wait");
        bleLive(peer);
        expect("wait live");
        // The live event names its transport, here ble.
        assertTrue(web.scripts.get(1).contains("\"via\":\"ble\""));

        // With an MTU of 185, each notification carries at most 182 bytes (185 minus the 3-byte
        // ATT header), so the 408-byte frame goes out as 182, 182 and 44.
        peerSide().onMtuChanged(peer, 185);
        byte[] whole = frame("x".repeat(400));
        assertTrue(page.btSend("x".repeat(400)));
        Host.Radio air = Shadow.extract(gatt());
        // One sent confirmation per expected chunk lets the sender pace itself as it would with a
        // real radio.
        for (int i = 0; i < 3; i++) peerSide().onNotificationSent(peer, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] chunk : air.notified) out.write(chunk);
        assertEquals(List.of(182, 182, 44), air.notified.stream().map(c -> c.length).toList());
        assertArrayEquals(whole, out.toByteArray());

        bleWrite(peer, frame("חלב"));
        expect("wait live msg:חלב");
        // A GATT disconnect of the live peer is reported as lost.
        peerSide().onConnectionStateChange(peer, 0, BluetoothProfile.STATE_DISCONNECTED);
        expect("wait live msg:חלב lost");
    }

    // ---- job 16 ----

    @Test public void stateAndStop() throws Exception {
        // btState reports adapter present, radio on and link live as a fixed JSON object.
        assertEquals("{\"has\":true,\"on\":true,\"live\":false}", page.btState());
        page.btConnect("00:11:22:33:44:55", "1234");
        expect("try live");
        assertEquals("{\"has\":true,\"on\":true,\"live\":true}", page.btState());
        // The socket is taken before stop, which clears the field.
        BluetoothSocket s = ReflectionHelpers.getField(a.bt, "sock");
        page.btStop();
        assertEquals("{\"has\":true,\"on\":true,\"live\":false}", page.btState());
        assertFalse(s.isConnected());
        // After stop, btSend refuses and returns false.
        assertFalse(page.btSend("late"));

        page.btListen("1234", false);
        // Earlier events stay in the record, so listen adds only wait.
        expect("try live wait");
        BluetoothGattServer ble = gatt();
        page.btStop();
        assertTrue(shadowOf(ble).isClosed());
        // Stop also drops the server socket, and the abandoned listen posts nothing afterwards.
        assertNull(ReflectionHelpers.getField(a.bt, "server"));
        await(() -> true);
        assertEquals("try live wait", told());
    }

    // ---- the rules they rest on ----

    @Test public void startFailures() throws Exception {
        // "12-3" keeps only three digits, which is too few, so listen fails at once with
        // fail/code.
        page.btListen("12-3", false);
        expect("fail/code");

        shadowOf(a).denyPermissions(PERMS);
        page.btJoin("1234");
        // Denied permissions are reported as perm, with no attempt made.
        a.onRequestPermissionsResult(Bt.REQ_PERM, PERMS, new int[]{-1, -1, -1});
        expect("fail/code perm");

        shadowOf(a).grantPermissions(PERMS);
        shadowOf(radio).setEnabled(false);
        page.btConnect("00:11:22:33:44:55", "1234");
        // Refusing to enable the radio is reported as off.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        expect("fail/code perm off");

        // the radio's wait ends with nobody connected
        shadowOf(radio).setEnabled(true);
        page.btListen("1234", false);
        expect("fail/code perm off wait");
        // The listener waits on a thread named bt-listen; interrupting it ends that wait, which is
        // reported as fail/timeout.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("bt-listen")) t.interrupt();
        expect("fail/code perm off wait fail/timeout");
    }

    @Test public void afterStopLateResultsStartNothing() throws Exception {
        shadowOf(a).denyPermissions(PERMS);
        page.btListen("1234", false);
        // Stop while the permission prompt is open; the grant that arrives later must start
        // nothing.
        page.btStop();
        shadowOf(a).grantPermissions(PERMS);
        a.onRequestPermissionsResult(Bt.REQ_PERM, PERMS, new int[]{0, 0, 0});
        while (shadowOf(a).getNextStartedActivityForResult() != null) continue;

        shadowOf(radio).setEnabled(false);
        page.btConnect("00:11:22:33:44:55", "1234");
        Intent on = shadowOf(a).getNextStartedActivityForResult().intent;
        page.btStop();
        shadowOf(radio).setEnabled(true);
        // The enable result also arrives after stop and must start nothing: no events, no
        // discoverable request, and server and sock stay null.
        shadowOf(a).receiveResult(on, Activity.RESULT_OK, null);
        await(() -> true);
        assertEquals("", told());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertNull(ReflectionHelpers.getField(a.bt, "server"));
        assertNull(ReflectionHelpers.getField(a.bt, "sock"));
    }

    @Test public void noAdapter() throws Exception {
        // A new activity built without Bluetooth support reports has false, and any start is
        // answered with none.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        a = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        web = Shadow.extract(a.web);
        page = (OfflineActivity.Bridge) web.getJavascriptInterface("YamApp");
        assertEquals("{\"has\":false,\"on\":false,\"live\":false}", page.btState());
        page.btListen("1234", false);
        expect("none");
    }

    @Test public void classicBadHeaderOrLengthDropsTheLink() throws Exception {
        // Two bad headers, a wrong magic and a length one past Bt.MAX; either makes the reader
        // drop the link before reading a body.
        for (int[] head : new int[][]{{0x59414D32, 2}, {Bt.MAGIC, Bt.MAX + 1}}) {
            // The record is cleared so each round is compared on its own.
            web.scripts.clear();
            page.btConnect("00:11:22:33:44:55", "1234");
            expect("try live");
            BluetoothSocket s = ReflectionHelpers.getField(a.bt, "sock");
            DataOutputStream in = new DataOutputStream(shadowOf(s).getInputStreamFeeder());
            in.writeInt(head[0]);
            in.writeInt(head[1]);
            in.flush();
            expect("try live lost");
        }
    }

    @Test public void bleFramingAndLatePeers() throws Exception {
        page.btListen("1234", false);
        expect("wait");
        bleLive(peer);
        // other also enables notifications, but the first device to go live stays the only peer,
        // and other's writes are ignored later.
        bleLive(other);
        // A classic peer arriving after BLE went live is disconnected, and no second live is
        // reported.
        BluetoothSocket late = classicPeer();
        expect("wait live");
        await(() -> !late.isConnected());

        byte[] one = frame("לחם");
        // One frame split at byte 5, inside the length field, is joined across the two writes.
        bleWrite(peer, Arrays.copyOfRange(one, 0, 5));
        bleWrite(peer, Arrays.copyOfRange(one, 5, one.length));
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(frame("a"));
        two.write(frame("b"));
        // Two whole frames in one write both come through, in order.
        bleWrite(peer, two.toByteArray());
        bleWrite(other, frame("intruder"));
        byte[] bad = frame("bad");
        bad[0] = 0;
        // A frame with a broken magic is dropped, and the good frame after it still arrives.
        bleWrite(peer, bad);
        bleWrite(peer, frame("ok"));
        expect("wait live msg:לחם msg:a msg:b msg:ok");

        page.btSend("hi");
        Host.Radio air = Shadow.extract(gatt());
        assertEquals(1, air.notified.size());
        // With no MTU change the default 23 leaves 20-byte chunks, and the 10-byte frame for "hi"
        // fits in one.
        assertEquals("default MTU 23 gives 20-byte chunks", 10, air.notified.get(0).length);
    }
}
