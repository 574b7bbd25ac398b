/*
 * Tracks RTSP streams handled by native methods and exposes them to Cordova callbacks by integer
 * index. startRTSP registers a reader, opens the URL natively on the Cordova thread pool, adopts
 * the index the native open returns and starts reading; readFrame and stopRTSP later find readers
 * by that index in the shared synchronized list. The static rootFolder is passed to every native
 * open.
 */
package de.DorvoVan.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;

public class RTSPStreamReader {
	
	private native int openStream(String url, String rootFolder);
	private native String readStream(int index);
	private native String pullFrame(int index);
	private native String stopStream(int index);
	
	/**
	 * Shared by every static entry point; iteration is wrapped in synchronized blocks because a
	 * synchronized list guards only single calls.
	 */
	static List<RTSPStreamReader> streams = Collections.synchronizedList(new ArrayList<RTSPStreamReader>());

	static String rootFolder = "";
	static int lastIndex = 0;
	
	int index;
	String url;

	/**
	 * The counter value is a provisional index until startRTSP replaces it with the native one;
	 * the reader is listed at once, so it can be found under that provisional index meanwhile.
	 */
	private RTSPStreamReader() {
		this.index = ++RTSPStreamReader.lastIndex;
		streams.add(this);
	}

	public static void setRootFolder(String folder) {
		RTSPStreamReader.rootFolder = folder;
	}

	public int open(String url) {
		this.url = url;
		return openStream(url, rootFolder);
    }

	public String startReading() {
		return readStream(this.index);
    }

	public String pullFrame() {
		return pullFrame(this.index);
    }

	public String stop() {
		return stopStream(this.index);
    }

	public static void startRTSP(CordovaInterface cordova,
			final CallbackContext callbackContext, final String url) {
		final RTSPStreamReader stream = new RTSPStreamReader();
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				int index = stream.open(url);
				// -1 from the native open means failure; the reader is removed from the list
				// before the error is reported.
				if(index == -1) {
					streams.remove(stream);
					callbackContext.error("error");
				} else {
					android.util.Log.d("FFMPEG", "Stream opened with index " + index);
					stream.index = index;
					callbackContext.success(stream.index);
					// Success is sent first, so the caller has the index before reading starts on
					// this pool thread.
					stream.startReading();
				}
			}});
		
	}

	public static void readFrame(CordovaInterface cordova,
			final CallbackContext callbackContext, final int index) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				String response = "notfound";
				RTSPStreamReader stream = getStream(index);				
				if(stream != null) {
					response = stream.pullFrame();
				}
				// The native replies "error" and "timeout", and "notfound" for an unknown index,
				// go to the error callback; any other string is passed on as the frame.
				if(response.equals("error") || response.equals("timeout") || response.equals("notfound")) {
					callbackContext.error(response);
				} else {
					callbackContext.success(response);
				}
			}});		
	}

	public static void stopRTSP(CordovaInterface cordova,
			final CallbackContext callbackContext, final int index) {
		
		// Index -1 stops every stream and empties the list.
		if(index == -1){
			android.util.Log.d("FFMPEG", "Stop all streams");
			synchronized (streams) {
				for (RTSPStreamReader rtspStream : streams) {
					rtspStream.stop();
				}
				streams.clear();
			}
			callbackContext.success("Stop all streams OK");
		} else {
			RTSPStreamReader stream = getStream(index);
			if(stream != null) {
				stream.stop();
				streams.remove(stream);
				callbackContext.success("Stream closed");
			} else {
				// An unknown index is still reported through success.
				callbackContext.success("Stream width index " + index + " not found");
			}
		}
		
	}

	/**
	 * Linear search by index; returns null when no reader matches.
	 */
	public static RTSPStreamReader getStream(int index) {
		synchronized (streams) {
			int size = streams.size();
			for(int i =0; i<size; i++) {
				RTSPStreamReader rtspStreamReader = streams.get(i);
				if(rtspStreamReader.index == index)
					return rtspStreamReader;
			}
		}
		return null;
	}
}
