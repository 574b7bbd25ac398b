package de.DorvoVan.Common;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheLaunchPageAndKnowsThePlugin() {
        Intent intent = new Intent().putExtra("cdvStartInBackground", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertSame(activity, SipPlugin.getActivity());
        assertSame(MainActivity.class, SipPlugin.getMainClass());
        WebView web = (WebView) activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getBuiltInZoomControls());
        assertTrue(Cordova.plugin(activity) instanceof SipPlugin);
        assertEquals("/data/data/de.DorvoVan.EisBaer3/cache", RTSPStreamReader.rootFolder);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
