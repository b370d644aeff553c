package com.ixnenex.liltrips;

import android.app.Application;
import android.os.Looper;

import com.ixnenex.liltrips.data.DatabaseHelper;
import com.ixnenex.liltrips.preferences.LilTripPreferences;
import com.ixnenex.liltrips.utils.DBUtil;
import com.parse.ParseTestReset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app under Robolectric against the backend stand-in on this machine
 * (tools/test.sh starts and seeds it): waiting for the backend's answers, reading what it stored,
 * re-seeding, and undoing the singletons that would otherwise outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private static final String SERVER = "http://localhost:1337/parse/";
    private static final String MASTER_KEY = "liltrips-master-key";

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected LilTripPreferences preferences() {
        return new LilTripPreferences(app());
    }

    /** Stores what a finished sign-in stores, for the given seeded user. */
    protected void signedInAs(String role, String objectId) {
        LilTripPreferences preferences = preferences();
        preferences.setUserRole(role);
        preferences.setUserObjectID(objectId);
        preferences.setLoggedIn(true);
    }

    @After
    public void resetSingletons() throws Exception {
        Field helper = DatabaseHelper.class.getDeclaredField("helper");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DatabaseHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        Field dbUtilHelper = DBUtil.class.getDeclaredField("databaseHelper");
        dbUtilHelper.setAccessible(true);
        dbUtilHelper.set(null, null);
        ParseTestReset.destroy();
    }

    /** Runs the main looper until the condition holds, while the backend's answers arrive. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Brings the backend's data back to the seed. */
    protected static void reseed() throws Exception {
        Process seed = new ProcessBuilder("node", new File("stubs/server/seed.js").getAbsolutePath())
                .redirectErrorStream(true).start();
        String output = read(seed.getInputStream());
        if (seed.waitFor() != 0) {
            fail("seeding failed: " + output);
        }
    }

    /** The backend's rows of a class matching a where clause (JSON), read with the master key. */
    protected static JSONArray query(String className, String where) throws Exception {
        URL url = new URL(SERVER + "classes/" + className + "?limit=1000&where=" + URLEncoder.encode(where, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "liltrips");
        connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
        return new JSONObject(read(connection.getInputStream())).getJSONArray("results");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
