// Stand-in: LinkedIn's OAuth 1.0a sign-in (request token, authorize page, access token) and the token check of its API.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Issues request and access tokens to the app's consumer key and checks HMAC-SHA1 signatures.
 */
final class LinkedInOAuth {

    static final String KEY = "YOUR_LINKEDIN_API_KEY";
    static final String SECRET = "YOUR_LINKEDIN_SECRET_KEY";

    /** request token -> {secret, callback, verifier once approved} */
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    /** access token -> secret */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** requestToken: a new request token for a signed request with oauth_callback. */
    String requestToken(HttpExchange ex, List<String[]> params) {
        String callback = get(params, "oauth_callback");
        if (callback == null || !signed(ex, params, "")) {
            return null;
        }
        String token = newToken(), secret = newToken();
        requestTokens.put(token, new String[] { secret, callback, null });
        return "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true";
    }

    /** The approval link of the authorize page, or null for an unknown request token. */
    String approveUrl(String token) {
        return token == null || !requestTokens.containsKey(token) ? null
                : "https://www.linkedin.com/uas/oauth/authorize/submit?oauth_token=" + enc(token);
    }

    /** The callback URL with the token and a new verifier, or null for an unknown request token. */
    String approve(String token) {
        // Any known request token is approved with no member sign-in. On LinkedIn, the member
        // signs in and grants access before the callback is called.
        String[] t = token == null ? null : requestTokens.get(token);
        if (t == null) {
            return null;
        }
        t[2] = Integer.toString(10000 + random.nextInt(90000));
        return t[1] + (t[1].contains("?") ? "&" : "?") + "oauth_token=" + enc(token) + "&oauth_verifier=" + t[2];
    }

    /** accessToken: a new access token for an approved request token, its verifier and signature. */
    String accessToken(HttpExchange ex, List<String[]> params) {
        String token = get(params, "oauth_token");
        String[] t = token == null ? null : requestTokens.get(token);
        if (t == null || t[2] == null || !t[2].equals(get(params, "oauth_verifier")) || !signed(ex, params, t[0])) {
            return null;
        }
        requestTokens.remove(token);
        String access = newToken(), secret = newToken();
        accessTokens.put(access, secret);
        return "oauth_token=" + access + "&oauth_token_secret=" + secret;
    }

    /** Whether the request is signed with an access token issued here. */
    boolean authorized(HttpExchange ex, List<String[]> params) {
        String token = get(params, "oauth_token");
        String secret = token == null ? null : accessTokens.get(token);
        return secret != null && signed(ex, params, secret);
    }

    /** The request's parameters: query string, OAuth Authorization header and form body, decoded. */
    static List<String[]> params(HttpExchange ex, String body) {
        List<String[]> params = form(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            for (String kv : auth.substring(6).split(",")) {
                String[] p = kv.trim().split("=", 2);
                if (p.length == 2 && !p[0].equals("realm")) {
                    params.add(new String[] { dec(p[0]), dec(p[1].replaceAll("^\"|\"$", "")) });
                }
            }
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.addAll(form(body));
        }
        return params;
    }

    /** Decoded pairs of a query string or form body. */
    static List<String[]> form(String s) {
        List<String[]> pairs = new ArrayList<>();
        if (s != null) {
            for (String kv : s.split("&")) {
                if (!kv.isEmpty()) {
                    String[] p = kv.split("=", 2);
                    pairs.add(new String[] { dec(p[0]), p.length > 1 ? dec(p[1]) : "" });
                }
            }
        }
        return pairs;
    }

    static String get(List<String[]> params, String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    /** Checks the consumer key and the HMAC-SHA1 signature over method, URL and parameters. */
    private static boolean signed(HttpExchange ex, List<String[]> params, String tokenSecret) {
        List<String[]> norm = new ArrayList<>();
        for (String[] p : params) {
            if (!p[0].equals("oauth_signature")) {
                norm.add(new String[] { enc(p[0]), enc(p[1]) });
            }
        }
        norm.sort(Comparator.comparing((String[] p) -> p[0]).thenComparing(p -> p[1]));
        StringBuilder ps = new StringBuilder();
        for (String[] p : norm) {
            ps.append(ps.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        }
        // The port is always dropped here, whereas RFC 5849 keeps a non-default port in the base
        // string URI.
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase();
        String url = (ex instanceof HttpsExchange ? "https" : "http") + "://" + host + ex.getRequestURI().getRawPath();
        String base = ex.getRequestMethod() + "&" + enc(url) + "&" + enc(ps.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((enc(SECRET) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String sig = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            // Only the consumer key and the signature are checked. oauth_timestamp, oauth_nonce
            // and oauth_signature_method are not, while RFC 5849 requires servers to reject a
            // nonce and timestamp that were already used.
            return KEY.equals(get(params, "oauth_consumer_key")) && sig.equals(get(params, "oauth_signature"));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newToken() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    /** OAuth percent-encoding (RFC 3986 unreserved characters kept). */
    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
