package com.lanvoza.transport.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store kept in its own preferences file, so the server session outlives the process.
 * Each cookie is saved as JSON under "name|domain|path"; expired cookies are dropped.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFERENCE_NAME = "cookies";

    private final SharedPreferences preferences;
    /**
     * Cookies by key, and the host of the address that set each of them.
     */
    private final Map<String, HttpCookie> cookies = new LinkedHashMap<>();
    private final Map<String, String> hosts = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!load(entry.getKey(), String.valueOf(entry.getValue()))) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        String key = key(cookie);
        remove(key);
        // Max-Age 0 only deletes the cookie
        if (cookie.getMaxAge() == 0) {
            return;
        }
        long expiry = cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000;
        String host = uri == null ? null : uri.getHost();
        cookies.put(key, cookie);
        hosts.put(key, host);
        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("expiry", expiry);
            json.put("version", cookie.getVersion());
            json.put("secure", cookie.getSecure());
            json.put("httpOnly", cookie.isHttpOnly());
            json.put("host", host);
            preferences.edit().putString(key, json.toString()).apply();
        } catch (JSONException e) {
            // The cookie is kept for this process only
        }
    }

    /**
     * Returns the cookies whose domain matches the host of uri, or that were set by that host.
     * Secure cookies come only for https; the path is left to the CookieManager.
     */
    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        dropExpired();
        List<HttpCookie> result = new ArrayList<>();
        String host = uri.getHost();
        boolean secureLink = "https".equalsIgnoreCase(uri.getScheme());
        for (Map.Entry<String, HttpCookie> entry : cookies.entrySet()) {
            HttpCookie cookie = entry.getValue();
            boolean matches = domainMatches(cookie, host)
                    || (host != null && host.equalsIgnoreCase(hosts.get(entry.getKey())));
            if (matches && (secureLink || !cookie.getSecure())) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        dropExpired();
        return new ArrayList<>(cookies.values());
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<>();
        for (String host : hosts.values()) {
            try {
                URI uri = host == null ? null : new URI("http", host, null, null);
                if (uri != null && !uris.contains(uri)) {
                    uris.add(uri);
                }
            } catch (URISyntaxException e) {
                // A host that is no valid address has no URI
            }
        }
        return uris;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        return remove(key(cookie));
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = !cookies.isEmpty();
        cookies.clear();
        hosts.clear();
        preferences.edit().clear().apply();
        return removed;
    }

    /**
     * HttpCookie.equals compares names and domains ignoring case, and paths exactly.
     */
    private static String key(HttpCookie cookie) {
        String domain = cookie.getDomain() == null ? "" : cookie.getDomain().toLowerCase(Locale.ROOT);
        return cookie.getName().toLowerCase(Locale.ROOT) + "|" + domain + "|" + cookie.getPath();
    }

    /**
     * Netscape cookies (version 0) go to the domain and every host under it; RFC 2965 cookies
     * follow HttpCookie.domainMatches.
     */
    private static boolean domainMatches(HttpCookie cookie, String host) {
        String domain = cookie.getDomain();
        if (domain == null || host == null) {
            return false;
        }
        if (cookie.getVersion() != 0) {
            return HttpCookie.domainMatches(domain, host);
        }
        String bare = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase(Locale.ROOT);
        String lowerHost = host.toLowerCase(Locale.ROOT);
        return lowerHost.equals(bare) || lowerHost.endsWith("." + bare);
    }

    private boolean remove(String key) {
        hosts.remove(key);
        if (cookies.remove(key) == null) {
            return false;
        }
        preferences.edit().remove(key).apply();
        return true;
    }

    private void dropExpired() {
        for (String key : new ArrayList<>(cookies.keySet())) {
            if (cookies.get(key).hasExpired()) {
                remove(key);
            }
        }
    }

    /**
     * Restores one saved cookie; returns false when it is unreadable or has expired.
     */
    private boolean load(String key, String saved) {
        try {
            JSONObject json = new JSONObject(saved);
            long expiry = json.getLong("expiry");
            long now = System.currentTimeMillis();
            if (expiry >= 0 && expiry <= now) {
                return false;
            }
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
            cookie.setVersion(json.getInt("version"));
            cookie.setDomain(json.optString("domain", null));
            cookie.setPath(json.optString("path", null));
            cookie.setMaxAge(expiry < 0 ? -1 : (expiry - now) / 1000);
            cookie.setSecure(json.getBoolean("secure"));
            cookie.setHttpOnly(json.getBoolean("httpOnly"));
            cookies.put(key, cookie);
            hosts.put(key, json.optString("host", null));
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            return false;
        }
    }
}
