package de.DorvoVan.Common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import de.DorvoVan.EisBaer3.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/** Starts the app and calls SipPlugin as Cordova's bridge does. */
public final class Cordova {
    private static int callbackIds;

    public static MainActivity start() {
        SipPlugin.setRunning(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static CordovaPlugin plugin(Activity activity) {
        return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView()
                .getPluginManager().getPlugin("SipPlugin");
    }

    /** Runs an action and returns the callback that records its results. */
    public static Results exec(Activity activity, String action, Object... args) throws Exception {
        Results results = new Results();
        assertTrue(action, plugin(activity).execute(action, new JSONArray(Arrays.asList(args)), results));
        return results;
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A CallbackContext that keeps each PluginResult sent to the page. */
    public static class Results extends CallbackContext {
        private final List<PluginResult> results = new ArrayList<>();

        Results() {
            super("SipPlugin" + (++callbackIds), null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public synchronized int size() {
            return results.size();
        }

        /** Waits for result number n (from 0) and gives its status and message, e.g. "OK SIP init success". */
        public String get(int n) throws InterruptedException {
            waitFor("result " + n, () -> size() > n);
            PluginResult r;
            synchronized (this) {
                r = results.get(n);
            }
            String message = r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
            return PluginResult.StatusMessages[r.getStatus()] + " " + message;
        }
    }
}
