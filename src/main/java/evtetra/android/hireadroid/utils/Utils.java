/*
 * Static helpers shared across the app: error-message cleanup, empty checks, URL token
 * substitution, typeface setup, distance and device-info formatting, an MD5 hex digest, an
 * email-only share chooser and query token stripping. Most of them are stateless; getIpAddress
 * alone keeps state, caching its answer in the static IP field. setDefaultTypeface reads its
 * on/off switch through CacheManager, and stripAllTokens relies on regex patterns declared in
 * JobrioConstants.
 */
package evtetra.android.hireadroid.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import evtetra.android.hireadroid.JobrioConstants;
import evtetra.android.hireadroid.engine.model.Job;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

/*
 * This class implements some static utilities
 */
public class Utils implements JobrioConstants {

    private static final String TAG = Utils.class.getSimpleName();
    /**
     * Filled by the first successful getIpAddress scan and reused afterwards. While it is null,
     * every call scans again.
     */
    private static String IP = null;

    /**
     * Uses TextUtils.isEmpty rather than Utils.isEmpty, so whitespace-only text and the literal
     * "null" are still appended.
     */
    public static boolean appendIfNotEmpty(StringBuilder sb, String str) {
        boolean result = false;
        if (!TextUtils.isEmpty(str)) {
            result = true;
            sb.append(str);
        }
        return result;
    }

    public static Job findMatch(ArrayList<Job> jobs, String guid) {
        for (Job job : jobs) {
            // Linear scan that returns the first job whose guid matches. A null guid argument
            // never matches, so the result is null.
            if (job.guid.equals(guid)) {
                return job;
            }
        }
        return null;
    }

    public static String formatError(String error) {
        if (isEmpty(error)) {
            error = "Unknown Error";
        } else {
            // Keeps only the text after the first "Exception:". For example, "java.io.IOException:
            // timeout" becomes " timeout", with its leading space.
            int idx = error.indexOf("Exception:");
            if (idx != -1) {
                error = error.substring(idx + "Exception:".length());
            }
        }
        return error;
    }

    public static String formatError(Throwable e) {
        String error = e == null ? "Unknown error" : e.getMessage();
        // Walks the cause chain until a non-empty message is found. If every message is empty,
        // formatError(String) turns the result into "Unknown Error".
        while (isEmpty(error) && e != null) {
            e = e.getCause();
            if (e != null) {
                error = e.getMessage();
            } else {
                break;
            }
        }
        return Utils.formatError(error);
    }

    /**
     * Use this method to obtain device's IPv4 address.
     *
     * @return String IPv4 address of the device or null if
     * nothing found
     */
    public static String getIpAddress() {
        try {
            if (IP == null) {
                List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface ni : nilist) {
                    List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
                    for (InetAddress address : ialist) {
                        // The break leaves only the inner address loop, so the outer loop goes on
                        // and an IPv4 address on a later interface overwrites an earlier one.
                        if (!address.isLoopbackAddress()) {
                            String ipv4 = address.getHostAddress();
                            if (InetAddressUtils.isIPv4Address(ipv4)) {
                                IP = ipv4;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "Failed to get IP address", e);
            // On SocketException this fixed string is returned and IP stays null, so the next call
            // scans again.
            return "168.0.0.1";
        }
        return IP;
    }

    /**
     * Safe string empty evaluation. Input string can be null.
     */
    public static boolean isEmpty(CharSequence s) {
        //noinspection ConstantConditions
        return (s == null) ||
                (s.toString().trim().equals("")) || ("null").equals(s);
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /**
     * Replaces {@link String}-based <code>url</code>'s
     * {@link String} <code>token</code> with the <code>val</code> if
     * <code>val</code> is not {@link #isEmpty(CharSequence)}. In case
     * <code>val</code> is empty <code>token</code> is
     * deleted. Returns updated <code>url</code>.
     */
    public static String replaceOrDelete(String url, String val, String token, String param) {
        String res = url;
        // Substitution happens only when url contains param. For example, url "q={q}&l={l}" with
        // param "l=", token "{l}" and an empty val gives "q={q}&l=".
        if (url != null && url.contains(param)) {
            res = url.replace(token, !isNotEmpty(val) ? "" : val);
        }
        return res;
    }

    /**
     * Sets default typeface for each of the referenced view. The custom font
     * is used unless the "use_custom_font" preference is turned off.
     */
    public static void setDefaultTypeface(Context context, View... views) {
        if (views != null) {
            Typeface tf;
            // The preference defaults to true when unset, so the custom font is used unless the
            // preference is turned off. The asset is loaded once per call and shared by all views.
            if (CacheManager.instanceOf(context).getBoolean("use_custom_font", true)) {
                tf = Typeface.createFromAsset(context.getAssets(),
                        "fonts/exljbrisMuseo700.otf");
            } else {
                tf = Typeface.DEFAULT;
            }
            for (View view : views) {
                if (view != null) {
                    if (TextView.class.isInstance(view)) {
                        ((TextView) view).setTypeface(tf);
                    } else {
                        try {
                            // Non-TextView views are styled only if they expose a public
                            // setTypeface(Typeface). Otherwise the failure is logged and the
                            // remaining views are still processed.
                            Method stf = view.getClass().getMethod("setTypeface", Typeface.class);
                            stf.invoke(view, tf);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to set typeface: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    public static CharSequence toMilesAndKm(int distance) {
        // For example, 10 gives "10 mi | 16 km", since 10 × 1.609344 = 16.09 rounds to 16. Zero
        // yields an empty string.
        return distance == 0 ? "" : new StringBuilder(String.valueOf(distance))
                .append(" mi").append(" | ").append(Math.round(distance * 1.609344)).append(" km").toString();
    }

    public static String compress(String input) {
        String s;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            // Signum 1 keeps the number positive. Because toString(16) drops leading zeros, the
            // loop below pads the result back to the 32 hex digits of a 128-bit digest.
            BigInteger number = new BigInteger(1, messageDigest);
            s = number.toString(16);
            while (s.length() < 32) {
                s = "0" + s;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "SDCardRepo#shorten:133-138", e);
            // If MD5 is unavailable, the URI-encoded input is returned instead, so the result is
            // not fixed-length.
            s = Uri.encode(input);
        }
        return s;
    }

    public static Intent createEmailOnlyChooserIntent(Context context, Intent source, CharSequence chooserTitle) {
        Stack<Intent> intents = new Stack<Intent>();
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null));
        // Finds every activity that handles a mailto SENDTO, then copies source once per package
        // so that only those apps are offered.
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(i, 0);
        for (ResolveInfo ri : activities) {
            Intent target = new Intent(source);
            target.setPackage(ri.activityInfo.packageName);
            intents.add(target);
        }
        if (!intents.isEmpty()) {
            // remove(0) takes the oldest entry as the chooser's main intent. The rest are added as
            // extra initial intents. With no mail handlers, a plain chooser over source is
            // returned.
            Intent chooserIntent = Intent.createChooser(intents.remove(0), chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
            return chooserIntent;
        } else {
            return Intent.createChooser(source, chooserTitle);
        }
    }

    @SuppressLint("NewApi")
    public static String getDeviceInfo(Context context) {
        // Starts with a separator line so the block can be appended below user text. The version
        // line is omitted if the package lookup fails.
        StringBuilder sb = new StringBuilder("\n\n---\n");
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            sb.append("Version: ").append(info.versionName).append('\n');
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "failed to get app version", e);
        }
        sb.append("Model: ").append(Build.MODEL).append('\n');
        sb.append("Brand: ").append(Build.BRAND).append('\n');
        sb.append("Device: ").append(Build.DEVICE).append('\n');
        sb.append("Display: ").append(Build.DISPLAY).append('\n');
        // Build.HARDWARE is read only on FROYO and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            sb.append("Hardware: ").append(Build.HARDWARE).append('\n');
        }
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
        sb.append("Host: ").append(Build.HOST).append('\n');
        sb.append("Release: ").append(Build.VERSION.RELEASE).append('\n');

        sb.append("Board: ").append(Build.BOARD).append('\n');
        sb.append("Product: ").append(Build.PRODUCT).append('\n');
        return sb.toString();
    }

    public static String stripAllTokens(String sq) {
        sq = Utils.stripToken(sq, TITLE_REG);
        sq = Utils.stripToken(sq, COMPANY_REG);
        sq = Utils.stripToken(sq, DBL_QUOTES_REG);
        sq = Utils.stripToken(sq, QUOTES_REG);
        // Each pattern match is replaced by its group 1. The AND, OR and NOT removals are
        // case-sensitive whole-word replacements, and runs of whitespace then collapse to one
        // space.
        return sq.replaceAll("\\bAND\\b", "").replaceAll("\\bOR\\b", "").replaceAll("\\bNOT\\b", "")
                .replaceAll("\\s{2,}", " ");
    }

    public static String stripToken(String sq, Pattern reg) {
        Matcher m = reg.matcher(sq);
        while (m.find()) {
            // String.replace substitutes every literal occurrence of the whole match with its
            // first group. Each pattern therefore needs at least one capturing group, and the
            // matcher keeps scanning the original input.
            sq = sq.replace(m.group(0), m.group(1));
        }
        return sq;
    }
}
