/*
 * Drives OfflineActivity under Robolectric and checks crash capture and each bridge method the
 * page can call. It uses the object the activity registered on its WebView as YamApp, so each call
 * passes through the same argument checks the page would meet. Before every test, start swaps in a
 * default uncaught-exception handler that records what reaches it, and only then builds the
 * activity. The handler the activity installs during setup therefore sits in front of that
 * recorder and passes crashes on to it. Outcomes are read back through shadows: WebView clients,
 * started intents, toasts, the vibrator, the window and the content resolver.
 */
package com.peltalin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6 to 11: crash capture and the page's bridge calls, as the page and Android make them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Every throwable that reaches the recording handler; the crash test expects the activity's
     * handler to pass the original exception on here exactly once.
     */
    final List<Throwable> passedOn = new ArrayList<>();
    ActivityController<OfflineActivity> ctl;
    OfflineActivity a;
    OfflineActivity.Bridge page;

    @Before public void start() {
        // Set before the activity is built, so the handler installed during setup finds this
        // recorder as the previous default and has somewhere to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        ctl = Robolectric.buildActivity(OfflineActivity.class).setup();
        a = ctl.get();
        // Taking the interface from the shadow's registry means the tests call exactly the object
        // the page sees, not a separately built bridge.
        page = (OfflineActivity.Bridge) shadowOf(a.web).getJavascriptInterface("YamApp");
    }

    /**
     * The default handler is process-wide, so it is cleared here; otherwise the recorder and the
     * activity's handler would carry over into the next test run in the same JVM.
     */
    @After public void end() { Thread.setDefaultUncaughtExceptionHandler(null); }

    // ---- job 6 ----

    @Test public void crashIsKeptAndHandedToThePageOnce() throws Exception {
        Throwable app = null;
        // A real NullPointerException thrown inside Bt's constructor gives a stack whose first app
        // frame is Bt.<init>, which the where field must start with.
        try { new Bt(null, null); } catch (NullPointerException e) { app = e; }
        // The wrapper's own message is "outer" and its top frame is in this class, so msg naming
        // NullPointerException and where starting at Bt show the report is built from the inner
        // cause.
        RuntimeException wrapped = new RuntimeException("outer", app);
        // Calls the installed handler directly instead of letting a thread die, so the report is
        // stored before the next line runs.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), wrapped);
        // The very wrapper object, not its cause or a copy, must reach the previous handler, and
        // only once.
        assertEquals(List.of(wrapped), passedOn);
        JSONObject crash = new JSONObject(page.lastCrash());
        assertTrue(crash.getString("msg").contains("NullPointerException"));
        assertTrue(crash.getString("where"), crash.getString("where").startsWith("Bt.<init>:"));
        // where ends with a middle-dot separator followed by the crashing thread's name.
        assertTrue(crash.getString("where").endsWith(" · thread " + Thread.currentThread().getName()));
        // lastCrash hands a stored report out once and then answers an empty string, so the page
        // never shows the same crash twice.
        assertEquals("", page.lastCrash());

        // A renderer that really crashed, as opposed to one the system killed, is what didCrash
        // true reports.
        RenderProcessGoneDetail gone = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // Returning true tells the WebView the loss was handled; the activity is expected to
        // recreate itself, which only happens once the main looper runs.
        assertTrue(shadowOf(a.web).getWebViewClient().onRenderProcessGone(a.web, gone));
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation ctl.get() returns the new instance, so inequality shows the activity
        // was rebuilt rather than left holding a dead WebView.
        assertNotEquals("not recreated", a, ctl.get());
        // The renderer loss is stored as a crash that survives the recreation and is still
        // readable through the bridge taken from the old instance.
        crash = new JSONObject(page.lastCrash());
        assertEquals("onRenderProcessGone", crash.getString("where"));
        // For a renderer loss, where names the callback instead of a stack frame and msg carries a
        // fixed Hebrew notice.
        assertTrue(crash.getString("msg").contains("קרס"));
        assertEquals("", page.lastCrash());
    }

    @Test public void crashKeepsAppFramesOnlyCapsItsTextAndInstallsOnce() throws Exception {
        Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
        // Installing again for the same activity must keep the handler already in place, so a
        // recreated activity never stacks a second handler over the first.
        Crash.install(a);
        assertSame("installed twice", h, Thread.getDefaultUncaughtExceptionHandler());

        // Sixty frames alternate between a framework class at even indexes and an app class at odd
        // ones; each line number equals its index, so the kept app frames read serve:1, serve:3
        // and onward.
        StackTraceElement[] frames = new StackTraceElement[60];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = i % 2 == 0 ? new StackTraceElement("android.os.Handler", "dispatch", "H.java", i)
                    : new StackTraceElement("com.peltalin.app.Offline", "serve", "Offline.java", i);
        }
        // A 1000-character message and a thread name of 7 × 50 = 350 characters push both fields
        // past their caps.
        IllegalStateException e = new IllegalStateException("x".repeat(1000));
        e.setStackTrace(frames);
        // The thread is never started; it only supplies a name for the report.
        h.uncaughtException(new Thread("worker-".repeat(50)), e);
        JSONObject crash = new JSONObject(Crash.take(a));
        // Only app frames are kept, shortened to simple class name, method and line, innermost
        // first and joined with " < ".
        assertTrue(crash.getString("where").startsWith("Offline.serve:1 < Offline.serve:3 < "));
        assertFalse(crash.getString("where").contains("android.os"));
        // where is cut to exactly 260 characters and msg to 300, however long the frames, thread
        // name and message are.
        assertEquals(260, crash.getString("where").length());
        assertEquals(300, crash.getString("msg").length());
    }

    // ---- job 7 ----

    @Test public void pageHelpers() throws Exception {
        // appInfo is a JSON object with the offline and offApp flags, the app version and the
        // Android release string.
        JSONObject info = new JSONObject(page.appInfo());
        assertTrue(info.getBoolean("offline") && info.getBoolean("offApp"));
        assertEquals("1.5", info.getString("ver"));
        assertEquals(Build.VERSION.RELEASE, info.getString("android"));

        // A six-digit colour is applied fully opaque, so #0b5e55 becomes 0xFF0B5E55.
        page.setBars("#0b5e55");
        assertEquals(0xFF0B5E55, a.getWindow().getStatusBarColor());
        // The three-digit short form is ignored, leaving the previous colour in place.
        page.setBars("#fff");
        assertEquals(0xFF0B5E55, a.getWindow().getStatusBarColor());

        Vibrator v = a.getSystemService(Vibrator.class);
        // buzz clamps its duration into 10 to 400 ms: 20 passes through, 1000 becomes 400 and 1
        // becomes 10.
        page.buzz(20);
        assertEquals(20, shadowOf(v).getMilliseconds());
        page.buzz(1000);
        assertEquals(400, shadowOf(v).getMilliseconds());
        page.buzz(1);
        assertEquals(10, shadowOf(v).getMilliseconds());

        // keepScreen sets FLAG_KEEP_SCREEN_ON on the window, and false clears it again.
        page.keepScreen(true);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.keepScreen(false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ---- job 8 ----

    @Test public void syncFileGoesToDownloads() throws IOException {
        // On the default test SDK the text goes straight into the MediaStore Downloads collection
        // with no prompt; it is read back by finding the row with that display name.
        page.saveSyncFile("list.txt", "חלב\nלחם");
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor c = a.getContentResolver().query(downloads, new String[]{MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{"list.txt"}, null);
             InputStream in = a.getContentResolver().openInputStream(
                     ContentUris.withAppendedId(downloads, c.moveToFirst() ? c.getLong(0) : -1))) {
            assertEquals("חלב\nלחם", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The success toast names the Downloads folder and the saved file name.
        assertEquals("✅ נשמר בתיקיית ההורדות (Download): list.txt", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Below API 29 the bridge opens the document creator with the file name as its suggested
     * title, and writes only once a location comes back.
     */
    @Test public void syncFileBelow29GoesToThePickedDocument() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, changed by reflection and restored in finally so later
        // tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            page.saveSyncFile("list.txt", "חלב");
            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
            assertEquals("list.txt", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
            Uri doc = Uri.parse("content://docs/list.txt");
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            // The shadow resolver hands out this in-memory stream for the chosen document, so the
            // written bytes can be checked directly.
            shadowOf(a.getContentResolver()).registerOutputStream(doc, file);
            // Delivering RESULT_OK with the document URI completes the save, so the text must be
            // held by the activity between saveSyncFile and this result.
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
            assertEquals("חלב", file.toString(StandardCharsets.UTF_8));
            assertEquals("✅ קובץ הסנכרון נשמר", ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test public void syncFileNameSizeAndFailure() {
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        // Empty text and text of 3,000,001 characters are both refused before any row is inserted.
        page.saveSyncFile("list.txt", "");
        page.saveSyncFile("list.txt", "x".repeat(3_000_001));
        assertTrue(cr.getInsertStatements().isEmpty());

        // the media store's first row; a stream registered for it is used in place of the file
        cr.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), new OutputStream() {
            // Every write fails, so the save reaches its error path after the row has been
            // inserted.
            @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
        });
        // A name containing a path is replaced by the default name yam-sync.txt instead of being
        // used.
        page.saveSyncFile("../secret", "x");
        assertEquals("yam-sync.txt", cr.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        // The failed write ends in a Hebrew error toast rather than an exception reaching the
        // page.
        assertEquals("שמירת הקובץ נכשלה", ShadowToast.getTextOfLatestToast());
    }

    // ---- job 9 ----

    @Test public void shareOpensTheSmsComposer() {
        // Empty text and text over 20,000 characters start no activity at all.
        page.shareText("");
        page.shareText("x".repeat(20001));
        assertNull(shadowOf(a).getNextStartedActivity());

        // The text goes to the SMS composer as ACTION_SENDTO with an empty smsto: address and the
        // body in sms_body, so the user picks the recipient.
        page.shareText("חלב");
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals("חלב", sms.getStringExtra("sms_body"));

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so this takes the no-app path, which the bridge answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        page.shareText("חלב");
        assertEquals("אין בטלפון אפליקציה לשליחה", ShadowToast.getTextOfLatestToast());
    }

    // ---- job 10 ----

    static class Ask extends PermissionRequest {
        /**
         * A page permission request that records what was granted or whether it was denied;
         * granted stays null until grant is called.
         */
        final Uri origin; final String[] what; String[] granted; boolean denied;
        Ask(String origin, String... what) { this.origin = Uri.parse(origin); this.what = what; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return what; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test public void cameraIsGrantedToThePageOnceAndroidGrantsIt() {
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        Ask ask = new Ask(OfflineActivity.HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // The page's camera request from the app's own origin is held, not granted, while
        // Android's CAMERA permission is requested with REQ_CAM.
        chrome.onPermissionRequest(ask);
        assertNull(ask.granted);
        assertEquals(OfflineActivity.REQ_CAM, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric records permission requests but does not answer them, so the result callback
        // is driven by hand.
        a.onRequestPermissionsResult(OfflineActivity.REQ_CAM, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once Android grants the permission, the held request gets exactly the resource it asked
        // for.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, ask.granted);

        Ask again = new Ask(OfflineActivity.HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // With CAMERA already granted, a later request is answered at once without another prompt.
        chrome.onPermissionRequest(again);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, again.granted);
    }

    @Test public void otherPermissionRequestsAreDenied() {
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        Ask elsewhere = new Ask("https://elsewhere.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Ask audio = new Ask(OfflineActivity.HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A request from a foreign origin, or for anything but video capture, is denied at once.
        chrome.onPermissionRequest(elsewhere);
        chrome.onPermissionRequest(audio);
        assertTrue(elsewhere.denied && audio.denied);

        Ask first = new Ask(OfflineActivity.HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(first);
        // A second camera request while the first still waits takes its place, and the first is
        // denied so the page is not left waiting on it.
        chrome.onPermissionRequest(new Ask(OfflineActivity.HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertTrue("a waiting request left unanswered", first.denied);
        // A denied Android result grants nothing to the held request.
        a.onRequestPermissionsResult(OfflineActivity.REQ_CAM, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(first.granted);
    }

    // ---- job 11 ----

    static class Files extends WebChromeClient.FileChooserParams {
        /**
         * Parameters for a single image pick; createIntent gives the GET_CONTENT intent the
         * activity wraps in a chooser.
         */
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /**
     * Host.Chooser supplies parseResult, so a chooser result can be turned into the URI array the
     * page's callback receives.
     */
    @Config(shadows = Host.Chooser.class)
    @Test public void fileChooserAnswersThePage() {
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(a.web, first::add, new Files()));
        // Opening a second chooser while one is pending answers the first callback with null at
        // once, so no earlier page request is left unanswered.
        assertTrue(chrome.onShowFileChooser(a.web, second::add, new Files()));
        assertEquals("the first chooser is answered with null", 1, first.size());
        assertNull(first.get(0));

        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser is started for a result with REQ_FILE, which routes the answer back to the
        // pending callback.
        assertEquals(OfflineActivity.REQ_FILE, chooser.requestCode);
        Uri photo = Uri.parse("content://media/photo/1");
        // The picked URI reaches only the second, still pending callback.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, second.get(0));

        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(a.web, cancelled::add, new Files());
        // A cancelled pick answers its callback with null, and exactly once.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }
}
