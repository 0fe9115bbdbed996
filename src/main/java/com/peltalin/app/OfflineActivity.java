/*
 * Hosts one WebView that loads the site's https home page, and answers every request from
 * Offline.serve or with an empty 404, so nothing is fetched from the network. Page script reaches
 * the app through Bridge, registered as YamApp. Bridge methods are called on a WebView background
 * thread, so UI work is posted with runOnUiThread. Pending fields tie requests to later callbacks:
 * pendingCam waits for onRequestPermissionsResult, while fileCb and pendingSync wait for
 * onActivityResult, and each is cleared when taken. Events from bt reach the page through js, and
 * renderer loss is recorded by Crash before the Activity is recreated.
 */
package com.peltalin.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * WebView host for the bundled offline site, with a JavaScript bridge for saving the sync file,
 * sharing text, device helpers and Bluetooth.
 */
public class OfflineActivity extends Activity implements Bt.Out {

    /**
     * Shown to the page both in the user agent and in appInfo.
     */
    static final String VER = "1.5";
    static final String HOME = "https://www.shop.example/";
    /**
     * Request codes route results; onActivityResult asks bt first, so these must not clash with
     * codes bt.onResult claims.
     */
    static final int REQ_CAM = 7401;
    static final int REQ_FILE = 7402;
    static final int REQ_SYNCFILE = 7403;

    WebView web;
    ValueCallback<Uri[]> fileCb;
    PermissionRequest pendingCam;
    private String pendingSync;   // waiting for the SAF destination pick
    Bt bt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first, so failures in the rest of setup are recorded; later creations,
        // including recreate, return early inside install.
        Crash.install(this);
        bt = new Bt(this, this);

        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File and content access stay off; all content comes through shouldInterceptRequest.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportMultipleWindows(false);
        String ua = s.getUserAgentString();
        s.setUserAgentString(ua + " PeltaLinApp/2.2 PeltaLinOffline/" + VER);

        // follow the system font scale, clamped to 85..200%
        float fs = getResources().getConfiguration().fontScale;
        // A font scale of 1.3 gives 130; 0.8 gives 80, raised to 85; 2.5 gives 250, lowered to
        // 200; a non-positive scale counts as 1, giving 100.
        s.setTextZoom(Math.max(85, Math.min(200, Math.round(100f * (fs > 0 ? fs : 1f)))));

        // YamApp is the global object name page script uses to call Bridge.
        web.addJavascriptInterface(new Bridge(), "YamApp");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        // A restore keeps the page and back history; only a fresh start loads HOME.
        if (savedInstanceState != null) web.restoreState(savedInstanceState);
        else web.loadUrl(HOME);
    }
    @SuppressWarnings("deprecation")
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (web != null) web.saveState(out);
    }

    @Override protected void onDestroy() {
        // bt is stopped before the Activity is torn down.
        if (bt != null) bt.stop();
        super.onDestroy();
    }

    /**
     * Same scheme and host test as Offline.serve; it gates navigation, page-finished scripts and
     * camera requests.
     */
    static boolean ours(Uri u) {
        return u != null && "https".equalsIgnoreCase(u.getScheme())
                && "www.shop.example".equalsIgnoreCase(u.getHost());
    }

    /** Bluetooth events are passed to the page's offBt handler, if it has one. */
    @Override public void js(String json) {
        // js may be called from any thread, but evaluateJavascript must run on the UI thread. json
        // is pasted in as raw script, so it must be a valid literal; the guard does nothing when
        // the page defines no offBt.
        runOnUiThread(() -> {
            if (web != null) web.evaluateJavascript("window.offBt&&offBt(" + json + ")", null);
        });
    }

    // ---- the page-facing API ----
    class Bridge {
        @JavascriptInterface public String appInfo() {
            try {
                JSONObject o = new JSONObject();
                // Both flags are always true in this host.
                o.put("offline", true); o.put("offApp", true); o.put("ver", VER);
                o.put("model", Build.MODEL == null ? "" : Build.MODEL);
                o.put("android", Build.VERSION.RELEASE);
                return o.toString();
            } catch (Exception e) { return "{}"; }
        }
        /**
         * Returns "" when nothing is stored; reading clears the record.
         */
        @JavascriptInterface public String lastCrash() { return Crash.take(getApplicationContext()); }

        @JavascriptInterface public void setBars(String hex) {
            // Only exact #RRGGBB is accepted: "#1a2b3c" passes, while "#fff" or an alpha form is
            // ignored.
            if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return;
            int c = Color.parseColor(hex);
            runOnUiThread(() -> getWindow().setStatusBarColor(c));
        }

        @JavascriptInterface public void buzz(int ms) {
            try {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v == null) return;
                // Duration is clamped: 5 becomes 10 and 1000 becomes 400. Below API 26 nothing
                // vibrates.
                int m = Math.max(10, Math.min(400, ms));
                if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createOneShot(m, VibrationEffect.DEFAULT_AMPLITUDE));
            } catch (Exception ignored) {}
        }

        @JavascriptInterface public void keepScreen(boolean on) {
            runOnUiThread(() -> {
                if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        /** Saves the sync file: to Downloads, or to a user-picked document on older Android. */
        @JavascriptInterface public void saveSyncFile(String name, String text) {
            // Null, empty or over-3,000,000-char text is dropped silently.
            if (text == null || text.isEmpty() || text.length() > 3_000_000) return;
            // Any name that is not 1 to 60 letters, digits, dots, underscores or hyphens becomes
            // yam-sync.txt; for example "../a.txt" contains a slash.
            String safe = (name == null || !name.matches("[A-Za-z0-9._-]{1,60}")) ? "yam-sync.txt" : name;
            runOnUiThread(() -> saveSync(safe, text));
        }

        /** Opens the SMS composer with the text; this needs no SEND_SMS permission. */
        @JavascriptInterface public void shareText(String text) {
            if (text == null || text.isEmpty() || text.length() > 20000) return;
            runOnUiThread(() -> {
                // smsto: has no number, so the user picks the recipient in the composer.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                i.putExtra("sms_body", text);
                try { startActivity(i); }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(OfflineActivity.this, "אין בטלפון אפליקציה לשליחה", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * btState and btSend run directly on the bridge thread; the other bt calls are posted to
         * the UI thread.
         */
        @JavascriptInterface public String btState() { return bt.state(); }
        @JavascriptInterface public void btListen(String code, boolean vault) { runOnUiThread(() -> bt.listen(code, vault)); }
        @JavascriptInterface public void btJoin(String pin) { runOnUiThread(() -> bt.join(pin)); }
        @JavascriptInterface public void btConnect(String addr, String code) { runOnUiThread(() -> bt.connect(addr, code)); }
        @JavascriptInterface public boolean btSend(String hex) { return bt.send(hex); }
        @JavascriptInterface public void btStop() { runOnUiThread(() -> bt.stop()); }
    }

    /** Save to Downloads through MediaStore (Android 10+), which needs no storage permission. */
    void saveSync(String name, String text) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A null insert becomes an IOException and ends in the failure toast.
                if (u == null) throw new IOException("insert");
                writeTo(u, text);
                Toast.makeText(this, "✅ נשמר בתיקיית ההורדות (Download): " + name, Toast.LENGTH_LONG).show();
            } else {
                // Android 9 and older: let the user pick where the file goes
                pendingSync = text;
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("text/plain").putExtra(Intent.EXTRA_TITLE, name);
                startActivityForResult(i, REQ_SYNCFILE);
            }
        } catch (Exception e) {
            Toast.makeText(this, "שמירת הקובץ נכשלה", Toast.LENGTH_LONG).show();
        }
    }
    private void writeTo(Uri u, String text) throws IOException {
        try (OutputStream os = getContentResolver().openOutputStream(u)) {
            // openOutputStream may return null, which is treated as a failure; try-with-resources
            // closes the stream.
            if (os == null) throw new IOException("no stream");
            os.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- permissions and file picker ----
    @Override public void onRequestPermissionsResult(int req, String[] p, int[] res) {
        if (req == REQ_CAM) {
            // Taking and clearing first means a late or repeated result finds nothing to answer.
            PermissionRequest pr = pendingCam; pendingCam = null;
            if (pr == null) return;
            // An empty results array, as when the dialog is cancelled, leads to deny.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
                pr.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            else pr.deny();
        } else if (req == Bt.REQ_PERM) {
            bt.onPermission();
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // If bt claims the request code, no other branch runs.
        if (bt.onResult(req)) return;
        if (req == REQ_FILE) {
            ValueCallback<Uri[]> cb = fileCb; fileCb = null;
            // parseResult gives null for a cancelled pick; the WebView reads that as no file
            // chosen.
            if (cb != null) cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
        } else if (req == REQ_SYNCFILE) {
            String text = pendingSync; pendingSync = null;
            // A cancelled pick or a missing URI discards the text without a message.
            if (res == Activity.RESULT_OK && data != null && data.getData() != null && text != null) {
                try { writeTo(data.getData(), text);
                    Toast.makeText(this, "✅ קובץ הסנכרון נשמר", Toast.LENGTH_LONG).show();
                } catch (Exception e) { Toast.makeText(this, "שמירת הקובץ נכשלה", Toast.LENGTH_LONG).show(); }
            }
        }
    }

    @Override public void onBackPressed() {
        // Ask the page to close an open overlay with a synthetic Escape first; only if nothing
        // changed does Back navigate or finish.
        web.evaluateJavascript(Place.BACK_JS, v -> {
            // The callback receives the script result as JSON text, so a true result arrives as
            // the string "true".
            if ("true".equals(v)) return;
            if (web.canGoBack()) web.goBack(); else finish();
        });
    }

    class Client extends WebViewClient {
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            WebResourceResponse r = Offline.serve(OfflineActivity.this, req.getUrl());
            if (r != null) return r;
            // Other hosts, unknown types and unbundled files all get this empty 404, so the
            // WebView never loads them from the network.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                    null, new ByteArrayInputStream(new byte[0]));
        }
        @Override public void onPageFinished(WebView v, String url) {
            // Own pages get the place saver, then the restorer (see Place).
            if (!ours(Uri.parse(url))) return;
            v.evaluateJavascript(Place.SAVE_JS, null);
            v.evaluateJavascript(Place.RESTORE_JS, null);
        }
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Returning false lets the WebView load its own pages, which are then served from
            // assets.
            if (ours(u)) return false;
            // sms:, smsto: and tel: links go to the matching app; anything else is swallowed
            String s = (u == null) ? "" : String.valueOf(u.getScheme()).toLowerCase(Locale.ROOT);
            if (s.equals("sms") || s.equals("smsto") || s.equals("tel")) {
                // tel opens the dialer with ACTION_DIAL, so no call permission is needed; a
                // missing app is ignored.
                try { startActivity(new Intent(s.equals("tel") ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, u)); }
                catch (ActivityNotFoundException ignored) {}
            }
            // Every URL that is not the site's own is consumed here, so the WebView never
            // navigates away.
            return true;
        }
        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            // didCrash false means the system ended the renderer, and Crash picks its message from
            // that.
            Crash.rendererGone(OfflineActivity.this, d != null && d.didCrash());
            // The old WebView cannot be used once its renderer is gone; recreate builds a new one,
            // and returning true reports the loss as handled.
            recreate();
            return true;
        }
    }

    class Chrome extends WebChromeClient {
        @Override public void onPermissionRequest(PermissionRequest pr) {
            boolean wantsCam = false;
            for (String r : pr.getResources())
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) wantsCam = true;
            // Requests without video capture, or from any other origin, are denied.
            if (!wantsCam || !ours(pr.getOrigin())) { pr.deny(); return; }
            if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                pr.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            } else {
                // Only one slot is kept, so an earlier waiting request is denied before it is
                // replaced.
                if (pendingCam != null) { try { pendingCam.deny(); } catch (RuntimeException ignored) {} }
                pendingCam = pr;
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQ_CAM);
            }
        }
        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // Each chooser callback must be answered; an outstanding one gets null before the new
            // one takes its place.
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = cb;
            // With no chooser app, fileCb is cleared and false hands the request back to the
            // WebView.
            try { startActivityForResult(Intent.createChooser(p.createIntent(), null), REQ_FILE); return true; }
            catch (ActivityNotFoundException e) { fileCb = null; return false; }
        }
    }
}
