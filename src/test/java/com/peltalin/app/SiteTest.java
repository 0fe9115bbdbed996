/*
 * Checks what OfflineActivity's WebView client does with resource requests, link clicks, Back and
 * finished page loads, by calling the client's callbacks directly with requests from Host.req.
 * Bundled files are served only for the exact https host and plain file names, and every other
 * request gets an empty 404. Back runs the page's own script before touching history. The
 * place-saving scripts, read from Host.Scripts' record, are injected only on the app's own pages.
 */
package com.peltalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Jobs 2 to 5: what the activity's own WebView client serves, where links go, Back, reading place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scripts.class)
public class SiteTest {
    OfflineActivity a;
    WebViewClient client;

    @Before public void start() {
        a = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        client = shadowOf(a.web).getWebViewClient();
    }

    /**
     * Calls shouldInterceptRequest as the WebView would for a main-frame load.
     */
    WebResourceResponse get(String url) { return client.shouldInterceptRequest(a.web, Host.req(url)); }

    static String body(WebResourceResponse r) throws IOException {
        try (InputStream in = r.getData()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test public void servesTheBundledSite() throws IOException {
        // Offline.has confirms the bundled site is present before anything is served from it.
        assertTrue(Offline.has(a));
        WebResourceResponse r = get("https://www.shop.example/index.html");
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertEquals("UTF-8", r.getEncoding());
        // no-store keeps the WebView from caching the bundled pages.
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        String page = body(r);
        assertTrue(page.contains("id=\"paneList\""));
        // The host matches regardless of case, and a bare slash serves the same index page.
        assertEquals(page, body(get("https://WWW.shop.example/")));
    }

    @Test public void everythingElseIsAnEmpty404() throws IOException {
        // Each listed URL must get a real 404 with an empty body; returning null instead would let
        // the WebView fetch the URL itself.
        for (String url : new String[]{
                "http://www.shop.example/index.html",        // other scheme
                "https://shop.example/index.html",           // other host
                "https://www.shop.example/a/../index.html",  // traversal
                "https://www.shop.example/index%20.html",    // odd character
                "https://www.shop.example/index.php",        // unknown extension
                "https://www.shop.example/app.js"}) {        // not bundled
            WebResourceResponse r = get(url);
            assertEquals(url, 404, r.getStatusCode());
            assertEquals(url, "", body(r));
        }
    }

    @Test public void linksStayOrGoToTheirApp() {
        // A link within the site stays in the WebView: false, and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(a.web, Host.req("https://www.shop.example/list.html")));
        assertNull(shadowOf(a).getNextStartedActivity());

        // smsto and tel links are handed to Android as SENDTO and DIAL intents, and return true so
        // the WebView does not load them.
        assertTrue(client.shouldOverrideUrlLoading(a.web, Host.req("smsto:0501234567")));
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0501234567", sms.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(a.web, Host.req("tel:0501234567")));
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());

        // Foreign sites and intent: URLs are also consumed with true, but start no activity.
        assertTrue(client.shouldOverrideUrlLoading(a.web, Host.req("https://elsewhere.example/")));
        assertTrue(client.shouldOverrideUrlLoading(a.web, Host.req("intent://x#Intent;end")));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void backAsksThePageFirst() {
        Host.Scripts web = Shadow.extract(a.web);
        // Back first runs BACK_JS in the page, and its answer decides what happens next.
        a.onBackPressed();
        assertEquals(Place.BACK_JS, web.getLastEvaluatedJavascript());
        // "true" means the page handled Back itself, so history is untouched and the activity
        // stays.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(a.isFinishing());

        web.setCanGoBack(true);
        a.onBackPressed();
        // "false" falls back to WebView history when there is a page to go back to.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(a.isFinishing());

        web.setCanGoBack(false);
        a.onBackPressed();
        // With no history left, Back finishes the activity.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
    }

    @Test public void ownPagesGetThePlaceScripts() {
        Host.Scripts web = Shadow.extract(a.web);
        // Makes loadUrl fire the client's page-load callbacks, which are where the place scripts
        // are injected.
        web.performSuccessfulPageLoadClientCallbacks();
        a.web.loadUrl("https://elsewhere.example/");
        shadowOf(Looper.getMainLooper()).idle();
        // A foreign page gets no scripts.
        assertTrue(web.scripts.isEmpty());

        a.web.loadUrl(OfflineActivity.HOME);
        shadowOf(Looper.getMainLooper()).idle();
        // The app's home page gets SAVE_JS and then RESTORE_JS, in that order.
        assertEquals(List.of(Place.SAVE_JS, Place.RESTORE_JS), web.scripts);
    }
}
