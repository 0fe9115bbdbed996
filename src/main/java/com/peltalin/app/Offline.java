package com.peltalin.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves requests for the site's own https origin from the bundled assets under {@code site/},
 * marked no-store so nothing is kept in a persistent cache.
 *
 * <p>Anything that cannot be served from the assets gets {@code null}; the caller decides what
 * happens then.
 */
final class Offline {

    private Offline() {}

    /** Can we serve the page at all? Tests for a real file, not a declared-but-empty folder. */
    private static Boolean has;

    static boolean has(Context c) {
        // The first result is kept for the life of the process; assets added later are not seen.
        if (has == null) {
            try (InputStream in = c.getAssets().open("site/index.html")) {
                has = Boolean.TRUE;
            } catch (Exception e) {
                has = Boolean.FALSE;
            }
        }
        return has;
    }

    /** Returns a response for a request to the site's https origin, or null. */
    static WebResourceResponse serve(Context c, Uri u) {
        // Only the exact https host is served; other schemes or hosts get null.
        if (u == null || !"https".equalsIgnoreCase(u.getScheme())
                || !"www.shop.example".equalsIgnoreCase(u.getHost())) return null;
        String path = u.getPath();
        // A missing, empty or "/" path maps to the bundled index page.
        if (path == null || path.isEmpty() || path.equals("/")) path = "/index.html";
        // no traversal, and only plain path characters
        if (path.contains("..") || !path.matches("/[A-Za-z0-9._/-]+")) return null;
        String mime = mime(path);
        // An unknown extension gets null even if the file is bundled.
        if (mime == null) return null;
        try {
            // The stream is handed to the response and is not closed here. A path ending in "/"
            // names a folder, fails to open and gets null.
            InputStream in = c.getAssets().open("site" + path);
            Map<String, String> h = new HashMap<>();
            h.put("Cache-Control", "no-store");
            // Only text-like types get a charset; images and fonts get null encoding.
            boolean text = mime.startsWith("text/") || mime.endsWith("javascript")
                    || mime.endsWith("json") || mime.endsWith("+xml");
            return new WebResourceResponse(mime, text ? "UTF-8" : null, 200, "OK", h, in);
        } catch (Exception notBundled) {
            return null; // file not bundled
        }
    }

    static String mime(String p) {
        // Locale.ROOT keeps ".PNG" or ".HTML" matching on every device language.
        String q = p.toLowerCase(Locale.ROOT);
        if (q.endsWith(".html"))               return "text/html";
        if (q.endsWith(".js"))                 return "application/javascript";
        if (q.endsWith(".css"))                return "text/css";
        if (q.endsWith(".json"))               return "application/json";
        if (q.endsWith(".webmanifest"))        return "application/manifest+json";
        if (q.endsWith(".svg"))                return "image/svg+xml";
        if (q.endsWith(".png"))                return "image/png";
        if (q.endsWith(".ico"))                return "image/x-icon";
        if (q.endsWith(".woff2"))              return "font/woff2";
        if (q.endsWith(".woff"))               return "font/woff";
        return null;
    }
}
