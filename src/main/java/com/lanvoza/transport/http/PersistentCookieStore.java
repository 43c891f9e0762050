package com.lanvoza.transport.http;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store kept in its own preferences file, so the server session outlives the process.
 * Matching and expiry are the platform's in-memory store's; each cookie is also saved as JSON
 * under "name|domain|path" and added to that store again when a new instance starts.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFERENCE_NAME = "cookies";

    /**
     * A store of its own, from a new CookieManager, that keeps this instance's cookies in memory.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences preferences;

    public PersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            // Unreadable or expired entries are removed, so they are not parsed again on every
            // start.
            if (!load(preferences.getString(key, ""))) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // The memory store gets the cookie first, so the session works for this process even if
        // saving fails.
        store.add(uri, cookie);
        // Max-Age 0 only deletes the cookie
        if (cookie.getMaxAge() == 0) {
            preferences.edit().remove(key(cookie)).apply();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("uri", uri == null ? null : uri.toString());
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            // A negative Max-Age (a session cookie) is kept as -1. Otherwise it is made absolute:
            // Max-Age 3600 at now 1,000,000 ms gives 4,600,000.
            json.put("expiry", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            json.put("version", cookie.getVersion());
            json.put("secure", cookie.getSecure());
            json.put("httpOnly", cookie.isHttpOnly());
            // The same key as in remove, so a new value of the cookie replaces the saved one.
            preferences.edit().putString(key(cookie), json.toString()).apply();
        } catch (JSONException e) {
            // The cookie is kept for this process only
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The saved copy is removed even when the memory store does not hold the cookie.
        preferences.edit().remove(key(cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public synchronized boolean removeAll() {
        // Clearing the whole file affects only cookies, since the file holds nothing else.
        preferences.edit().clear().apply();
        return store.removeAll();
    }

    /**
     * HttpCookie.equals compares names and domains ignoring case, and paths exactly.
     */
    private static String key(HttpCookie cookie) {
        String domain = cookie.getDomain() == null ? "" : cookie.getDomain().toLowerCase(Locale.ROOT);
        // A null domain gives an empty part and a null path the text "null", so "SID" on
        // "Example.org" with no path gives "sid|example.org|null".
        return cookie.getName().toLowerCase(Locale.ROOT) + "|" + domain + "|" + cookie.getPath();
    }

    /**
     * Adds one saved cookie to the store again; returns false when it is unreadable or has expired.
     */
    private boolean load(String saved) {
        try {
            JSONObject json = new JSONObject(saved);
            long expiry = json.getLong("expiry");
            long now = System.currentTimeMillis();
            // Session cookies (-1) survive restarts; an expiry equal to now counts as expired.
            if (expiry >= 0 && expiry <= now) {
                return false;
            }
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
            cookie.setVersion(json.getInt("version"));
            // put with a null value leaves the key out, so the null default here restores a
            // missing domain or path.
            cookie.setDomain(json.optString("domain", null));
            cookie.setPath(json.optString("path", null));
            // The remaining seconds are rounded down: expiry 4,600,000 at now 1,000,500 gives
            // 3599.
            cookie.setMaxAge(expiry < 0 ? -1 : (expiry - now) / 1000);
            cookie.setSecure(json.getBoolean("secure"));
            cookie.setHttpOnly(json.getBoolean("httpOnly"));
            store.add(json.isNull("uri") ? null : URI.create(json.getString("uri")), cookie);
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            return false;
        }
    }
}
