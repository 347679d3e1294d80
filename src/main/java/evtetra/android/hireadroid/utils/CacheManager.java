/*
 * Wraps the app's package-named SharedPreferences with typed get and put helpers, and also holds a
 * lazily built Otto event bus, a WebView-derived user-agent string and a startup broadcast sender.
 * instanceOf is the usual entry point: it asks the application object for a manager when the
 * application implements JobrioSingletons, and otherwise builds a new one. The constructor first
 * loads defaults from R.xml.preferences into the same file that prefs then reads, so getters see
 * XML defaults for keys that were never written. Writes go through commit(), a synchronous write,
 * and each put method returns this so calls can be chained.
 */
package evtetra.android.hireadroid.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import evtetra.android.hireadroid.JobrioApplication;
import evtetra.android.hireadroid.JobrioConstants;
import evtetra.android.hireadroid.JobrioSingletons;
import evtetra.android.hireadroid.R;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/*
 * This class provides basic cache access.
 */
public class CacheManager implements JobrioConstants {
    private static final String TAG = CacheManager.class.getSimpleName();
    /**
     * Returned by getUserAgent whenever no WebView-derived string has been obtained.
     */
    private static final String DEF_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2; en-gb; Nexus One Build/FRF50) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    /**
     * Preferences file named after the package; it is the same file the constructor fills with XML
     * defaults.
     */
    public SharedPreferences prefs;
    /**
     * Created on the first getBus call and owned by this instance only, so two managers never
     * share a bus.
     */
    private Bus bus;
    Context context;
    /**
     * Stays null until a WebView read succeeds; getUserAgent retries while it is null.
     */
    private String userAgent;

    public interface Callback {
        void onOpComplete();
    }

    public CacheManager(Context context) {
        this.context = context;
        final Context ctx = context.getApplicationContext();
        // force update from the xml config file
        try {
            // setDefaultValues only writes keys not already present, so stored user values survive
            // even with readAgain set to true. Any failure is swallowed, which leaves prefs
            // without the XML defaults.
            PreferenceManager.setDefaultValues(ctx, ctx.getPackageName(), Context.MODE_PRIVATE,
                    R.xml.preferences, true);
        } catch (Exception e) {
            // ignored, defaults are optional
        }
        prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        // Receives the application context, so the check below decides the thread only when that
        // context is an Activity.
        initUserAgent(ctx);
    }

    private void initUserAgent(Context context) {
        // The parameter only picks the thread; initUserAgentFromContext builds its WebView from
        // the context field, not from this argument.
        if (Activity.class.isInstance(context)) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CacheManager.this.initUserAgentFromContext();
                }
            });
        } else {
            initUserAgentFromContext();
        }
    }

    /**
     * A key written as a String makes getLong throw ClassCastException, so the stored text is
     * parsed instead. For example, "42" yields 42, while "abc" is logged and the caller's default
     * is returned.
     */
    public long getLong(String key, long def) {
        try {
            def = prefs.getLong(key, def);
        } catch (ClassCastException e) {
            try {
                def = Long.parseLong(prefs.getString(key, Long.toString(def)));
            } catch (NumberFormatException e1) {
                Log.e(TAG, "Failed to get long value for " + key, e1);
            }
        }
        return def;
    }

    public String getString(String... keys) {
        String result = null;
        if (keys != null && keys.length >= 1) {
            // keys[0] is the key and keys[1] the optional default. With one key the default is
            // null, and with no keys null is returned without reading prefs.
            result = prefs.getString(keys[0], keys.length > 1 ? keys[1] : result);
        }
        return result;
    }

    public String[] getStringArray(String key, String[] def) {
        String val = getString(key);
        // For example, "a,b" gives {"a","b"}. A stored empty string is not null, so it gives a
        // one-element array {""} rather than def.
        return val != null ? val.split(",") : def;
    }

    public CacheManager putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
        return this;
    }

    public CacheManager putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
        return this;
    }

    public CacheManager putStringArray(String key, String[] arr) {
        StringBuilder sb = null;
        // Joins with commas, so {"a","b"} becomes "a,b". An empty array stores "", which
        // getStringArray reads back as {""}. Elements that contain commas come back split.
        for (String s : arr) {
            if (sb == null) {
                sb = new StringBuilder();
            } else {
                sb.append(",");
            }
            sb.append(s);
        }
        putString(key, sb == null ? "" : sb.toString());
        return this;
    }

    public static CacheManager instanceOf(Context context) {
        Context app = context.getApplicationContext();
        // On the fallback path every call builds a fresh manager with its own bus, so events
        // posted through one are not delivered to subscribers registered on another.
        return JobrioSingletons.class.isInstance(app) ?
                ((JobrioSingletons) app).getCacheManager(context) : new CacheManager(app);
    }

    public String getUserAgent() {
        // Retries lazily after a failed or deferred read, and only when a context was supplied.
        if (userAgent == null && context != null) {
            initUserAgentFromContext();
        }
        return userAgent == null ? DEF_USER_AGENT : userAgent;
    }

    private void initUserAgentFromContext() {
        try {
            // Any exception here is logged and leaves userAgent null, so callers get
            // DEF_USER_AGENT.
            WebView wv = new WebView(context);
            userAgent = wv.getSettings().getUserAgentString();
            wv.destroy();
        } catch (Exception e) {
            Log.e(TAG, "Failed to init user agent", e);
        }
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }

    public CacheManager putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
        return this;
    }

    public Bus getBus() {
        if (bus == null) {
            // With ThreadEnforcer.MAIN, Otto rejects register and post calls made off the main
            // thread. The package name serves as the bus identifier.
            bus = new Bus(ThreadEnforcer.MAIN, JobrioApplication.class.getPackage().getName());
        }
        return bus;
    }

    public boolean getBoolean(String key, boolean... defaults) {
        boolean result = false;
        if (prefs != null) {
            // If prefs is null, false is returned even when the caller passed true as the default.
            result = prefs.getBoolean(key, defaults != null && defaults.length >= 1 ? defaults[0] : result);
        }
        return result;
    }

    /* Allow to turn off banner ads. */
    public boolean isAdSupported() {
        // Always returns true; nothing in the code turns ads off.
        return true;
    }

    public CacheManager putInt(String key, int value) {
        if (prefs != null)
            prefs.edit().putInt(key, value).commit();
        return this;
    }

    public int getInt(String key, int... defVal) {
        int result = 0;
        if (defVal != null && defVal.length >= 1) {
            result = defVal[0];
        }
        // getInt and putInt check prefs for null, and fall back to the default, which is 0 when
        // none is passed.
        return prefs != null ? prefs.getInt(key, result) : result;
    }

    public String[] getEngines() {
        String val = prefs.getString("engines", null);
        // Utils.isEmpty treats null, blank text and the literal "null" as empty, and each of these
        // falls back to the bundled R.array.engines list.
        return Utils.isEmpty(val) ? context.getResources().getStringArray(R.array.engines) : val.split(",");
    }

    public void setEngines(String[] engines) {
        prefs.edit().putString("engines", TextUtils.join(",", engines)).commit();
    }

    public void resetEngines() {
        // After removal, getEngines returns the resource list again.
        prefs.edit().remove("engines").commit();
    }

    public CacheManager putDefaultString(String key, String value) {
        // The default shared preferences are a separate file from prefs, so values written by
        // putDefaultString are not seen by getString, and the reverse holds as well.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        p.edit().putString(key, value).commit();
        return this;
    }

    public String getDefaultString(String... keys) {
        String result = null;
        if (keys != null && keys.length >= 1) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            result = p.getString(keys[0], keys.length > 1 ? keys[1] : result);
        }
        return result;
    }

    public void sendAlarmBroadcast() {
        Intent i = new Intent();
        // An implicit broadcast, delivered only to receivers whose filter matches this action.
        i.setAction("evtetra.android.hireadroid.onstartup");
        context.sendBroadcast(i);
    }

}
