/*
 * Hosts the Cordova web app and connects it to the SIP code. onCreate registers this activity and
 * its class with SipPlugin, lets Cordova start, loads the launch URL, turns on WebView zoom and
 * gives RTSPStreamReader a cache folder. onDestroy marks the plugin as stopped and tears down
 * SipClient if an instance exists.
 */
package de.DorvoVan.EisBaer3;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.DorvoVan.Common.RTSPStreamReader;
import de.DorvoVan.Common.SipClient;
import de.DorvoVan.Common.SipPlugin;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

	//Create and run cordova 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SipPlugin.setActivity(this); //Make plugin aware
		SipPlugin.setMainClass(MainActivity.class);
		// Registration comes before super.onCreate, so SipPlugin already holds this activity while
		// Cordova starts up.
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Start in background if requested
		if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
		    // When "cdvStartInBackground" is true, the whole task moves to the back; the page is
		    // still loaded.
		    moveTaskToBack(true);
		}
		loadUrl(launchUrl);
		WebView mWebView = (WebView) this.appView.getEngine().getView();
		WebSettings settings = mWebView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		// WebView remote debugging exists only from KitKat on, and is for debuggable builds only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
		        && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
		    WebView.setWebContentsDebuggingEnabled(true);
		}
		
		RTSPStreamReader.setRootFolder(getRootFolder());
	}
	
	/**
	 * Uses the app's cache path on external storage when that is mounted, and otherwise the
	 * internal data path; both end in "/cache".
	 */
	private String getRootFolder(){
		String cacheFolder = null;
		if (Environment.getExternalStorageState().equals(
		    Environment.MEDIA_MOUNTED)) {
		    cacheFolder = Environment.getExternalStorageDirectory().getAbsolutePath()
		        + "/Android/data/" + this.getPackageName() + "/cache";
		} else
		    cacheFolder = "/data/data/" + this.getPackageName() + "/cache";
		return cacheFolder;
	}
	
	@Override
	public void onDestroy() {
		// The plugin is marked stopped before Cordova's teardown, and SipClient is destroyed
		// afterwards, only when an instance exists.
		SipPlugin.setRunning(false);
		super.onDestroy();
		System.out.println("Destroy all...");
        if(SipClient.getInstance() != null)
        	SipClient.getInstance().destroy();
	}
}
