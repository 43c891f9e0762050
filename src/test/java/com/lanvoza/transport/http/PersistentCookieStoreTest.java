/*
 * Checks that PersistentCookieStore keeps cookies across store instances: cookies set through one
 * CookieManager are read back through a second store built on the same context, as after a
 * restart.
 */
package com.lanvoza.transport.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCookieStoreTest {

    @Test
    public void theSessionCookieOutlivesTheStoreAndAnExpiredOneIsGone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        URI uri = URI.create("http://127.0.0.1:8080/user/v5/auth/");
        CookieManager manager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
        manager.put(uri, Collections.singletonMap("Set-Cookie",
                Arrays.asList("sessionid=abc; Path=/", "old=1; Path=/; Max-Age=0")));

        CookieManager afterRestart = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
        // A different path on the same host still gets sessionid, because its Path is /.
        Map<String, List<String>> headers = afterRestart.get(URI.create("http://127.0.0.1:8080/api/cars_v5/"),
                Collections.<String, List<String>>emptyMap());
        assertEquals(Collections.singletonList("sessionid=abc"), headers.get("Cookie"));
    }
}
