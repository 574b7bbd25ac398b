/*
 * Runs an FFmpeg process through the bravobit library that pulls one frame per second from a
 * stream and keeps rewriting a single JPEG in the app cache, reporting progress to a Cordova
 * callback. startRTSP builds the command line and hands it to runFFmpeg, which stores the running
 * task in the static map under the caller's callback ID. stopRTSP later looks up that same ID to
 * kill the process, and the finish handler removes the entry.
 */
package de.DorvoVan.Common;

import android.content.Context;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class FFmpegControl {
    /**
     * Shared by every call and keyed by Cordova callback ID; an entry lives from execute until
     * onFinish removes it.
     */
    static HashMap<String, FFtask> tasks = new HashMap<>();
    /**
     * Pre-incremented before use, so the first output file is out1.jpg and each start writes to
     * its own file.
     */
    static int counter = 0;

    public static void runFFmpeg(Context context, CallbackContext callbackContext, String[] params) {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        final String callbackID = callbackContext.getCallbackId();

        // Captures the frame counter from progress lines, for example 42 from "frame=   42 fps=1".
        Pattern framePattern = Pattern.compile("frame=\\s*(\\d+)");
        FFtask task = ffmpeg.execute(params, new ExecuteBinaryResponseHandler() {

            // Starts at -1 so the first parsed frame, even frame 0, counts as new and is reported.
            int lastFrameNum = -1;

			 @Override
             public void onStart() {
                 android.util.Log.d("RTSP", "onStart()");
             }

             @Override
             public void onProgress(String message) {
                 if (message.startsWith("frame=")) {
                     Matcher matcher = framePattern.matcher(message);
                     while (matcher.find()) {
                         int frameNum = Integer.parseInt(matcher.group(1));
                         // Only a changed counter sends an empty OK result with keepCallback, so
                         // progress lines repeating frame=5, frame=5, frame=6 produce two
                         // notifications.
                         if(frameNum != lastFrameNum){
                             lastFrameNum = frameNum;
                             PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                             pluginResult.setKeepCallback(true);
                             callbackContext.sendPluginResult(pluginResult);
                         }
                     }
                 }
             }

             @Override
             public void onFailure(String message) {
                 android.util.Log.d("RTSP", "onFailure()" + message);
                }

             @Override
             public void onSuccess(String message) {
                 android.util.Log.d("RTSP", "onSuccess()" + message);
            }

             @Override
             public void onFinish() {
                 android.util.Log.d("RTSP", "onFinish()");
                 // Every finish, whether FFmpeg succeeded or failed, is sent as ERROR with
                 // keepCallback false, which ends the JavaScript callback.
                 PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "onFinish()");
                 pluginResult.setKeepCallback(false);
                 callbackContext.sendPluginResult(pluginResult);
                 tasks.remove(callbackID);

            }
        });
        tasks.put(callbackID, task);
    }

    public static void stopRTSP(CordovaInterface cordova, CallbackContext callbackContext, String callbackID) {
	    FFtask task = tasks.get(callbackID);

        if(task != null) {
        	// The map entry is not removed here; that happens in onFinish once the process ends.
        	task.killRunningProcess();

        	callbackContext.success();
        } else {
        	callbackContext.error("task not found");
        }
    }

    public static void startRTSP(CordovaInterface cordova, CallbackContext callbackContext, String rtspUrl) {
        String filename = cordova.getContext().getCacheDir().getAbsolutePath() + "/out" + (++counter) + ".jpg";

        if (FFmpeg.getInstance(cordova.getContext()).isSupported()) {
            android.util.Log.d("RTSP", "FFMPEG supported");

            // RTSP input is forced over TCP, anything else is read as MJPEG; "-update 1" makes
            // FFmpeg keep overwriting the same image file.
            if(rtspUrl.startsWith("rtsp://")) {
                String[] cmd = {"-y", "-rtsp_transport", "tcp", "-i", rtspUrl, "-vf", "fps=1", "-update", "1", filename};
                runFFmpeg(cordova.getContext(), callbackContext, cmd);
            } else {
                String[] cmd = {"-y", "-f", "mjpeg", "-i", rtspUrl, "-vf", "fps=1", "-update", "1", filename};
                runFFmpeg(cordova.getContext(), callbackContext, cmd);
            }

            // The callbackId sent back is the key stopRTSP needs, and url is the image path; a
            // JSON error is only printed and the result is still sent.
            JSONObject res = new JSONObject();

            try {
                res.put("callbackId", callbackContext.getCallbackId());
                res.put("url", filename);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, res);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } else {
            android.util.Log.d("RTSP", "FFMPEG not supported");
            callbackContext.error("FFMPEG not supported");
        }
    }
}
