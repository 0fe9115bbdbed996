/*
 * Keeps the last fatal failure as one small JSON record in private SharedPreferences, so a later
 * launch can read it. install puts a Handler in front of the previous default handler, and
 * rendererGone records the loss of a WebView renderer. Both go through save, which shortens the
 * fields and commits the record synchronously. take returns the record and removes it, so each
 * record is delivered only once.
 */
package com.peltalin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

/**
 * Last-resort crash capture. Any uncaught exception (or renderer death) is stored in
 * SharedPreferences and can be read once through {@link #take(Context)}.
 */
final class Crash {

    /**
     * save and take must use the same file and key; only one record is kept, and each save
     * overwrites the one before.
     */
    private static final String PREFS = "crash";
    private static final String KEY = "last";

    private Crash() {}

    /** Installs the handler once; the previous default handler is still called afterwards. */
    static void install(Context c) {
        // The handler lives as long as the process, so it holds the application context rather
        // than an Activity passed in.
        final Context a = c.getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (prev instanceof Handler) return; // install once
        Thread.setDefaultUncaughtExceptionHandler(new Handler(a, prev));
    }

    static void rendererGone(Context c, boolean crashed) {
        save(c.getApplicationContext(),
                crashed ? "💥 חלון האתר קרס ונטען מחדש"
                        : "💥 אנדרואיד סגר את חלון האתר (חסר זיכרון) ונטען מחדש",
                "onRenderProcessGone");
    }

    private static void save(Context a, String msg, String where) {
        try {
            JSONObject o = new JSONObject();
            // Fields are capped by char count: a 450-char message keeps its first 300, and
            // location text keeps 260.
            o.put("msg", msg.length() > 300 ? msg.substring(0, 300) : msg);
            o.put("where", where.length() > 260 ? where.substring(0, 260) : where);
            o.put("device", (Build.MODEL == null ? "" : Build.MODEL) + " · Android " + Build.VERSION.RELEASE);
            o.put("at", System.currentTimeMillis());
            // commit is synchronous, so the record is written before the previous handler runs;
            // apply could still be pending at that point.
            a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, o.toString()).commit();
        } catch (Throwable ignored) {}
    }

    /** Read-and-clear the stored crash JSON ("" if none). */
    static String take(Context c) {
        try {
            SharedPreferences p = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String v = p.getString(KEY, "");
            // Removal happens only when something was stored, so a second call returns "".
            if (!v.isEmpty()) p.edit().remove(KEY).apply();
            return v;
        } catch (Throwable e) { return ""; }
    }

    private static final class Handler implements Thread.UncaughtExceptionHandler {
        final Context app;
        final Thread.UncaughtExceptionHandler prev;

        Handler(Context a, Thread.UncaughtExceptionHandler p) { app = a; prev = p; }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                // unwrap to the root cause
                Throwable cause = e;
                while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
                StringBuilder where = new StringBuilder();
                // Joins app frames as "Class.method:line" with " < ", dropping the package prefix,
                // and stops once past 200 chars; save cuts at 260, including the thread suffix.
                for (StackTraceElement f : cause.getStackTrace()) {
                    if (f.getClassName().startsWith("com.peltalin")) {
                        if (where.length() > 0) where.append(" < ");
                        where.append(f.getClassName().replace("com.peltalin.app.", ""))
                             .append('.').append(f.getMethodName()).append(':').append(f.getLineNumber());
                        if (where.length() > 200) break;
                    }
                }
                // With no app frames, the top frame of the root cause is used instead.
                if (where.length() == 0 && cause.getStackTrace().length > 0)
                    where.append(cause.getStackTrace()[0].toString());

                String msg = "💥 האפליקציה נסגרה בגלל תקלה: " + cause.getClass().getSimpleName()
                        + (cause.getMessage() != null ? ": " + cause.getMessage() : "");
                save(app, msg, where.toString() + " · thread " + t.getName());
            } catch (Throwable ignored) {
            }
            // Runs even if recording threw, so the previous handler's behaviour is kept.
            if (prev != null) prev.uncaughtException(t, e);
        }
    }
}
