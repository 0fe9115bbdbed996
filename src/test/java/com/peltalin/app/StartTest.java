/*
 * Starts the app the way a launcher would: it asks the package manager for the launch intent, runs
 * the named activity through Robolectric's lifecycle, and checks the WebView that the activity
 * sets up. The first URL that loads is passed back through the WebView client's request
 * interception to fetch the page's HTML. It then fakes a two-entry history and recreates the
 * activity to check what is restored.
 */
package com.peltalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebResourceResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Job 1, and the README's start command: the launcher intent, as the package manager resolves it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void launcherStartsTheBundledSite() throws Exception {
        RuntimeEnvironment.setFontScale(1.3f);
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        // The class is taken from the resolved intent, so the test follows the manifest;
        // asSubclass throws if that class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, launch).setup();
        // The cast throws ClassCastException if the launcher activity is not OfflineActivity.
        OfflineActivity a = (OfflineActivity) ctl.get();

        ShadowWebView web = shadowOf(a.web);
        String url = web.getLastLoadedUrl();
        // The body comes from whatever the client intercepts and serves, not from a network fetch.
        WebResourceResponse page = web.getWebViewClient().shouldInterceptRequest(a.web, Host.req(url));
        // The non-greedy group stops at the first closing tag, and without DOTALL a title that
        // spans lines won't match.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(SiteTest.body(page));
        assertTrue(title.find());
        String label = pm.getApplicationLabel(app.getApplicationInfo()).toString();
        System.out.println("loaded: " + url);
        System.out.println("label: " + label);
        System.out.println("title: " + title.group(1));

        assertEquals("https://www.shop.example/", url);
        assertEquals("PeltaLin", label);
        assertNotNull(web.getJavascriptInterface("YamApp"));
        // endsWith lets the WebView's default user agent prefix vary.
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" PeltaLinApp/2.2 PeltaLinOffline/1.5"));
        assertEquals(130, a.web.getSettings().getTextZoom());

        // The page's history, as the WebView keeps it; recreation must bring it back, not load HOME.
        web.pushEntryToHistory(url);
        // The second entry gives the restored WebView a page to go back to.
        web.pushEntryToHistory(url + "index.html");
        ctl.recreate();
        OfflineActivity b = (OfflineActivity) ctl.get();
        assertEquals(url + "index.html", b.web.getUrl());
        assertTrue(b.web.canGoBack());
    }
}
