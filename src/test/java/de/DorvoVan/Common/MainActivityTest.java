/*
 * Starts MainActivity once under Robolectric, as if launched in the background, and checks what
 * start-up sets up: the plugin's static activity and main class, the launch page and zoom setting
 * of the WebView, the SipPlugin registration, the stream cache folder and the WebView debugging
 * switch, recorded through a shadow.
 */
package de.DorvoVan.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import de.DorvoVan.EisBaer3.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Remembers whether remote debugging of the WebView was switched on. */
    @Implements(WebView.class)
    public static class DebuggedWebView extends ShadowWebView {
        /**
         * Static because the shadowed method is static. It starts false, so the final assertion
         * also holds if the app never calls the method.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggedWebView.class)
    public void startLoadsTheLaunchPageAndKnowsThePlugin() {
        // This extra is what should make the activity move its task to the back, checked below.
        Intent intent = new Intent().putExtra("cdvStartInBackground", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertSame(activity, SipPlugin.getActivity());
        assertSame(MainActivity.class, SipPlugin.getMainClass());
        // The same view id that Cordova.plugin looks up.
        WebView web = (WebView) activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getBuiltInZoomControls());
        assertTrue(Cordova.plugin(activity) instanceof SipPlugin);
        // The app's cache folder under Robolectric's package data directory.
        assertEquals("/data/data/de.DorvoVan.EisBaer3/cache", RTSPStreamReader.rootFolder);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse("a release build keeps WebView debugging off", DebuggedWebView.debugging);
    }
}
