/*
 * Base for the Robolectric tests. Before each test it starts ChatServer on loopback port 8080, the
 * port in constant's root, and signs in the admin; after each test it stops the server.
 */
package com.evveza.androidmatkaa;

import static android.content.Context.MODE_PRIVATE;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.NetworkDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.function.BooleanSupplier;

import chatserver.ChatServer;

// The host's part: the server stand-in on localhost, and the session that sign-in stores.
@RunWith(RobolectricTestRunner.class)
public abstract class ChatHost {

    /**
     * These are keys into server.users, which is loaded from users.csv; signIn fails for a session
     * that file lacks.
     */
    static final String ADMIN = "admin-session", RAVI = "ravi-session";

    ChatServer server;

    @Before
    public void startServer() throws Exception {
        server = ChatServer.start(8080);
        // In JUnit 4 the superclass's @Before methods run first, so subclasses do their setup with
        // the server running and the admin signed in.
        signIn(ADMIN);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void signIn(String session) {
        RuntimeEnvironment.getApplication().getSharedPreferences(constant.prefs, MODE_PRIVATE).edit()
                .putString("session", session).putInt("is_admin", server.users.get(session).admin() ? 1 : 0).apply();
    }

    /**
     * Calls the server directly, without HTTP, to set up data. The params alternate key and value,
     * for example "mobile" followed by "9000000002", and an unknown session throws Refused.
     */
    String call(String endpoint, String session, String... params) {
        Map<String, String> map = new java.util.HashMap<>(Map.of("session", session));
        for (int i = 0; i < params.length; i += 2) map.put(params[i], params[i + 1]);
        return server.handle(endpoint, map, Map.of());
    }

    static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /**
     * Pumps the main looper so Volley replies get delivered, for up to 200 rounds of 50 ms, and
     * then asserts the condition.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
