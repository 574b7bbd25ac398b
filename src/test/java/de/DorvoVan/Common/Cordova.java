package de.DorvoVan.Common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import de.DorvoVan.EisBaer3.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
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
    public static Results exec(Activity activity, String action, Object... args) {
        Results results = new Results();
        try {
            assertTrue(action, plugin(activity).execute(action, new JSONArray(Arrays.asList(args)), results));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return results;
    }

    /** Reads a field that the program keeps to itself; owner is the object, or the class for a static field. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner instanceof Class ? null : owner);
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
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
        public String get(int n) {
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
