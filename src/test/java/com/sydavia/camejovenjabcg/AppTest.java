package com.sydavia.camejovenjabcg;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservice.StandInServer;

/**
 * Starts the web service stand-in on the address that the app's URL strings name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.sydavia_json_webservice_url);
        server = StandInServer.start(Uri.parse(url).getPort(), new File("stubs/webservice/data"));
    }

    /** Runs what the main looper is given (web service answers among it) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(10);
        }
    }
}
