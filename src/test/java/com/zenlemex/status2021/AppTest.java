/*
 * Base class for these tests: it runs them under Robolectric on a fixed 360 by 640 dp xhdpi screen
 * and gives each test its own StubServer. startServer runs before each test and points
 * ApiConfig.API_URL at that server, and stopServer shuts it down afterwards. waitUntil lets a test
 * wait for the answers that arrive on the main looper.
 */
package com.zenlemex.status2021;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.zenlemex.status2021.util.ApiConfig;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.api.StubServer;

/** Each test gets the stand-in server, fresh from its data file, on a free port. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url() then reports.
        server = StubServer.start(0);
        // API_URL is static, so every request the app sends during this test goes to this server.
        ApiConfig.API_URL = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (where the HTTP answers arrive) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            // SystemClock.sleep moves Robolectric's clock on, so delayed looper messages fall due
            // at the next idle; Thread.sleep gives the server's threads real time to answer.
            SystemClock.sleep(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
