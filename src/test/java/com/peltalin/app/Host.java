/*
 * Robolectric shadows and a request builder shared by the activity tests, each enabled through
 * @Config and reached with Shadow.extract. Scripts records every script the activity evaluates
 * before handing it to the stock shadow. Chooser turns an activity result into the URI array the
 * page's file callback receives. Radio records each GATT notification and reports success instead
 * of sending anything.
 */
package com.peltalin.app;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers: a WebView shadow that keeps every script handed to the page, the file chooser's
 * result parser, the radio's notifications, and a request. */
final class Host {
    private Host() {}

    /** Keeps all evaluated scripts in order. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        /**
         * Synchronized because the list can grow while tests read it; readers still take its lock
         * while iterating.
         */
        final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            scripts.add(script);
            // Calling super keeps the stock shadow's last-script and callback tracking, which the
            // Back test relies on.
            super.evaluateJavascript(script, cb);
        }
    }

    /** Plays the WebView provider's FileChooserParams.parseResult, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only RESULT_OK with data carrying a URI gives a one-element array; a cancel or empty
            // data gives null, meaning nothing was picked.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null;
        }
    }

    /** Plays the radio's side of GATT notifications, which Robolectric's server lacks: keeps each one. */
    @Implements(BluetoothGattServer.class)
    public static class Radio extends ShadowBluetoothGattServer {
        final List<byte[]> notified = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice d, BluetoothGattCharacteristic c, boolean confirm, byte[] value) {
            // Cloned so later changes to the caller's array cannot alter what was recorded.
            notified.add(value.clone());
            // Reporting success lets the sender carry on as after a real notification.
            return BluetoothStatusCodes.SUCCESS;
        }
    }

    /** A main-frame GET request for the url, as the WebView hands it to its client. */
    static WebResourceRequest req(String url) {
        // Main frame, not a redirect and with a user gesture, with no headers, which is the
        // simplest request the client's URL checks can receive.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
