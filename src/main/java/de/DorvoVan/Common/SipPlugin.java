/*
 * Cordova plugin that maps action strings from JavaScript to native work: it sets up and places
 * SIP calls, converts, writes and installs files, reports time zone offsets, tests HTTP
 * credentials in a hidden WebView, drives MJPEG and RTSP streams, captures logcat and decodes
 * media records from a SQLite library. execute picks a helper by action name, and each helper
 * reports back through the CallbackContext it is given, sometimes later from the UI thread or the
 * Cordova thread pool. Paths built from caller-supplied names are first checked with
 * isInsideFolder so writes stay under the cache folder. Static fields hold state shared by every
 * instance in the process, while the logcat process belongs to one plugin instance.
 */
package de.DorvoVan.Common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCore;

public class SipPlugin extends CordovaPlugin {
    /**
     * Static, so every plugin instance and any other class in the process sees the same Activity;
     * it is set only through setActivity, never by this class itself.
     */
    public static Activity activity;
    /**
     * Process-wide flag that starts as true and changes only through setRunning; nothing in this
     * class reads it.
     */
    private static boolean isRunning = true;
    private static Class mainClass;
    /**
     * Handle to the logcat child process started by readLog, kept so the next readLog call can
     * stop it before starting another.
     */
    private Process logcat;

    public static boolean isRunning() {
        return SipPlugin.isRunning;
    }
    public static void setRunning(boolean run) {
        SipPlugin.isRunning = run;
    }

    public static Activity getActivity() {
        return activity;
    }
    public static void setActivity(Activity act) {
        activity = act;
    }

    public static Class getMainClass() {
        return mainClass;
    }
    public static void setMainClass(Class cls) {
        mainClass = cls;
    }

    /**
     * Returns true for every recognised action and false otherwise, so Cordova reports unknown
     * actions as invalid. Argument positions are fixed per action, and a missing or wrongly typed
     * argument throws JSONException before any helper runs. Most helpers answer through
     * callbackContext themselves, some asynchronously, so true means only that the action was
     * accepted.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("init")) {
            initClient(callbackContext, args.getJSONObject(0), args.getJSONObject(1));
            return true;

        } else if (action.equals("call")) {
            call(callbackContext, args.getString(0), args.getString(1), args.getString(2), args.getString(3));
            return true;

        } else if (action.equals("echo")) {
            System.out.println("echo() called.");
            String message = args.getString(0);
            this.echo(message, callbackContext);
            return true;

        } else if (action.equals("toUtf8")) {
            String fileName = args.getString(0);
            this.toUtf8(callbackContext, fileName);
            return true;

        } else if (action.equals("hex2File")) {
            String hexData = args.getString(0);
            String fileName = args.getString(1);
            this.hex2File(callbackContext, hexData, fileName);
            return true;

        } else if (action.equals("utcOffset")) {
            String cityName = args.getString(0);
            this.utcOffset(callbackContext, cityName);
            return true;

        } else if (action.equals("install")) {
            String fileName = args.getString(0);
            this.install(callbackContext, fileName);
            return true;

        } else if (action.equals("auth")) {
            String url = args.getString(0);
            String user = args.getString(1);
            String pass = args.getString(2);
            this.httpAuth(callbackContext, url, user, pass);
            return true;

        } else if (action.equals("initmjpeg")) {
            String url = args.getString(0);
            String user = args.getString(1);
            String pass = args.getString(2);
            String realUrl = args.getString(3);
            this.initMJPEG(callbackContext, url, user, pass, realUrl);
            return true;

        } else if (action.equals("readmjpeg")) {
            // The int argument selects one open MJPEG stream, the same id later passed to
            // stopmjpeg.
            this.readMJPEG(callbackContext, args.getInt(0));
            return true;

        } else if (action.equals("stopmjpeg")) {
            // An id of -1 closes every open stream instead of one (see stopMJPEG).
            this.stopMJPEG(callbackContext, args.getInt(0));
            return true;

        } else if (action.equals("startrtsp")) {
            FFmpegControl.startRTSP(cordova, callbackContext, args.getString(0));
            return true;

        } else if (action.equals("readrtsp")) {
            // Accepted so the caller gets no invalid-action error, but no callback is sent.
            return true;

        } else if (action.equals("stoprtsp")) {
            FFmpegControl.stopRTSP(cordova, callbackContext, args.getString(0));
            return true;

        } else if (action.equals("readlog")) {
            readLog(callbackContext);
            return true;

        } else if (action.equals("loadMediaFromDb")) {
            // Unlike the other branches, this one catches everything, so a parse error, a SQLite
            // failure or a malformed blob becomes an error callback carrying the exception
            // message.
            try {
                String id = args.getString(0);
                String uldbName = args.getString(1);
                loadMediaFromDb(callbackContext, id, uldbName);
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
            return true;

        } else if (action.equals("startapp")) {
            String packageName = args.getString(0);
            startApp(callbackContext, packageName);
            return true;

        } else {
            return false;
        }
    }

    /*
        Starts the launch activity of the app with the given package name.
     */
    private void startApp(CallbackContext callbackContext, String packageName) {
        try {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity, and that case is reported as "not_installed".
            Intent intent = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                cordova.getActivity().startActivity(intent);
                callbackContext.success("OK");
            } else {
                callbackContext.error("not_installed");
            }
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Chooses the app's folder on external storage when it is mounted, otherwise the internal data
     * folder, each ending in /cache. loadMediaFromDb and readLog both build their paths on this
     * result, so the two always agree on where the media database and the log file live.
     */
    private String getRootFolder() {
        String root;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + cordova.getActivity().getPackageName() + "/cache";
        } else {
            root = "/data/data/" + cordova.getActivity().getPackageName() + "/cache";
        }
        return root;
    }

    /**
     * Decodes an "image" blob laid out as: bytes 6..9 an XML length, the XML text from byte 10,
     * one separator byte, a 4-byte PNG length, the PNG bytes, then zero or more option strings
     * each prefixed with a 4-byte length. All lengths are little endian. The PNG goes to the file
     * named by root, and the XML plus options are returned in order in the options array.
     */
    private JSONObject readImage(int id, byte[] bytes, String root) throws Exception {
        JSONArray options = new JSONArray();
        int optSize;
        int xmlSize = ByteBuffer.wrap(bytes, 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        Log.i("size of xml: " + xmlSize);
        // With xmlSize 20 the XML spans bytes 10..29, byte 30 is the separator, the PNG length
        // sits in bytes 31..34 and the PNG starts at byte 35.
        String xml = new String(bytes, 10, xmlSize, "utf-8");
        options.put(xml);
        Log.i("xml: " + xml);
        byte[] pngSizeBytes = {bytes[10 + xmlSize + 1],             // first 00 separates XML and size
                bytes[10 + xmlSize + 2],
                bytes[10 + xmlSize + 3],
                bytes[10 + xmlSize + 4]};
        int pngSize = ByteBuffer.wrap(pngSizeBytes, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        Log.i("size of png:" + pngSize);
        OutputStream out = new FileOutputStream(root);
        out.write(bytes, 10 + xmlSize + 5, pngSize);   // plus one byte separator
        out.close();
        // pos now points just past the PNG, and the loop reads length-prefixed strings until the
        // blob ends.
        int pos = 10 + xmlSize + 5 + pngSize;
        // remaining data: length-prefixed option strings
        while (pos < bytes.length) {
            // pos++ inside the array initialiser consumes the four length bytes in order, so pos
            // ends on the first byte of the string.
            byte[] optSizeArr = {bytes[pos++],
                bytes[pos++],
                bytes[pos++],
                bytes[pos++]
            };
            optSize = ByteBuffer.wrap(optSizeArr, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            String option = new String(bytes, pos, optSize, "utf-8");
            pos += optSize;
            options.put(option);
            Log.i("option: " + option);
        }
        JSONObject data = new JSONObject();
        data.put("type", "image");
        data.put("path", root);
        data.put("options", options);
        return data;
    }

    /**
     * Returns the first index at or after startIndex where tag occurs in arr, or -1. For arr
     * {1,2,3,4,5} and tag {2,3} it returns 1. The loop stops before arr.length - tag.length, so a
     * tag that ends exactly on the last byte of arr is not found.
     */
    private int arrayIndexOf(byte[] arr, byte[] tag, int startIndex) {
        for (int i = startIndex; i < arr.length - tag.length; i++) {
            boolean match = true;
            for (int j = 0; j < tag.length; j++) {
                if (arr[i + j] != tag[j]) {
                    match = false;
                    break;
                }
            }

            if (match) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles an "image2" blob by locating the second occurrence of the marker text, skipping it
     * plus a fixed 56-byte header and writing everything after that, except the final byte, to the
     * file root. The blob holds no options, so a fixed set of seven option strings is returned in
     * the same shape readImage produces.
     */
    private JSONObject readImage2(int id, byte[] bytes, String root) throws Exception {
        Log.i("readImage2");
        byte[] bm = "System.Drawing.Bitmap".getBytes("UTF-8");
        int pos = arrayIndexOf(bytes, bm, 0);
        if (pos < 0) {
            throw new Exception("System.Drawing.Bitmap not found, first time");
        }
        // The search resumes just after the first match, so the two occurrences cannot overlap.
        pos = arrayIndexOf(bytes, bm, pos + bm.length);
        if (pos < 0) {
            throw new Exception("System.Drawing.Bitmap not found, second time");
        }
        pos += bm.length + 56;  // skip bm and the header bytes before the image data
        OutputStream out = new FileOutputStream(root);
        out.write(bytes, pos, bytes.length - pos - 1);
        out.close();

        // Same array layout as readImage's options: an XML fragment first, then the remaining
        // positional values.
        JSONArray options = new JSONArray();
        options.put("<Rectangle Fill=\"{x:Null}\" />");
        options.put("");
        options.put("");
        options.put("");
        options.put("Center");
        options.put("Center");
        options.put("Fill");
        JSONObject data = new JSONObject();
        data.put("type", "image");
        data.put("path", root);
        data.put("options", options);
        return data;
    }

    /**
     * Opens the library database named after uldbName read-only, fetches the Value blob for the
     * numeric id and dispatches on its type byte. Images are written to a per-id PNG in the root
     * folder, and their path is returned; colours and gradients are returned inline. A missing row
     * throws, which the caller in execute turns into an error callback.
     */
    private void loadMediaFromDb(CallbackContext callbackContext, String id, String uldbName) throws Exception {
        Log.i("loadMediaFromDb()");
        // Throws NumberFormatException for a non-numeric id. Because the SQL below is built from
        // this int, only digits reach the query text.
        int intId = Integer.parseInt(id);
        String root = getRootFolder();
        String dbName = root + "/" + uldbName + "MediaLibrary.db";
        // With uldbName "lib" and id 7 the files are root/libMediaLibrary.db and root/lib7.png.
        String imgName = root + "/" + uldbName + intId + ".png";

        // Both paths are checked because uldbName could contain ".." or separators that would lead
        // out of the root folder.
        if (!isInsideFolder(new File(root), new File(dbName)) || !isInsideFolder(new File(root), new File(imgName))) {
            Log.e("loadMediaFromDb(): invalid db name: " + uldbName);
            callbackContext.error("Invalid DB name");
            return;
        }

        File dbFile = new File(dbName);
        if (!dbFile.isFile()) {
            Log.e("loadMediaFromDb(): file does not exist: " + dbName);
            callbackContext.error("DB file does not exist");
            return;
        }
        // NO_LOCALIZED_COLLATORS lets the database open without the android_metadata locale table,
        // so library files made by other tools can still be read.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        Cursor cr = db.rawQuery("SELECT ID,Value FROM MediaLibraryTable WHERE ID = " + intId, null);
        if (!cr.moveToFirst()) {
            cr.close();
            db.close();
            throw new Exception("No media with ID " + intId);
        }
        // Column 1 is Value; the cursor and database are closed right after so they stay closed
        // even though decoding below may throw.
        byte[] val = cr.getBlob(1);

        cr.close();
        db.close();

        JSONObject data;
        byte b1;
        String type = "unknown";
        String content = "";

        // Byte 2 is the media type; byte 1 is consulted only for type 0, where zero means empty
        // and anything else means image2. Any other type value leaves type "unknown" with empty
        // content.
        b1 = val[1];
        byte t = val[2];

        switch (t) {
            case 0:
                type = (b1 == 0) ? "empty" : "image2";
                break;
            case 1:
                type = "image";
                break;
            case 2:
                // Bytes 3..6 become eight lowercase hex digits, e.g. bytes 0xFF,0x00,0x80,0x10
                // give "ff008010".
                for (int i = 3; i < 7; i++) {
                    content += String.format("%02x", val[i]);
                }
                type = "color";
                break;
            case 3: // gradient
            case 4: // gradient2
                type = "gradient";
                // Gradients store a little-endian text length at bytes 3..6 followed by that many
                // UTF-8 bytes from byte 7.
                int size = ByteBuffer.wrap(val, 3, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                content = new String(val, 7, size, "utf-8");
                break;
        }

        if (type.equals("image")) {
            data = readImage(intId, val, imgName);

        } else if (type.equals("image2")) {
            data = readImage2(intId, val, imgName);

        } else {
            data = new JSONObject();
            data.put("type", type);
            data.put("data", content);
        }
        callbackContext.success(data);
    }

    /**
     * Tests credentials by loading the server root in a WebView inside a dialog that is shown and
     * hidden at once, and reports the outcome through callbacks. A finished page counts as
     * success; an auth challenge or a load error counts as failure, and the challenge is never
     * answered with user or pass. If no page finishes within 3 seconds of a page start, a timeout
     * error is also sent.
     */
    private void httpAuth(final CallbackContext callbackContext, final String url, final String user, final String pass) {
        final Activity activity = this.cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity);
                final WebView web = new WebView(activity);
                int root = url.indexOf("://");
                root = url.indexOf('/', root + 3);
                if(root >= 0) {
                    Log.i("httpAuth root: " + url.substring(0, root));
                    web.loadUrl(url.substring(0, root));
                } else {
                    web.loadUrl(url);
                }
                web.setWebViewClient(new WebViewClient() {
                    // Cleared only by onPageFinished and shared by every timer thread this client
                    // starts.
                    boolean timeout = true;
                    @Override
                    public void onPageStarted (WebView view, String pageUrl, Bitmap favicon) {
                            // A new timer thread starts for each page start, including redirects,
                            // and each one checks the flag once after 3 seconds.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    if (timeout) {
                                        Log.i("httpAuth timeout");
                                        callbackContext.error("httpAuth timeout for " + url);
                                    }
                                }
                            }).start();
                    }

                     @Override
                     public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                         Log.i("httpAuth onReceivedHttpAuthRequest: " + host + " " + realm + " " + user);
                         callbackContext.error("httpAuth failed: bad login");
                         try {
                             view.stopLoading();
                             dialog.dismiss();
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        timeout = false;
                        Log.i("httpAuth Page finished: " + url);
                        callbackContext.success("httpAuth OK");
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
                        Log.i("httpAuth onReceivedError(): " + description);
                        callbackContext.error("httpAuth failed: " + failingUrl + " " + description);
                         try {
                             view.stopLoading();
                             dialog.dismiss();
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                    }
                });
                dialog.setContentView(web);
                // Showing and then hiding attaches the WebView to a window without leaving the
                // dialog visible; the client callbacks dismiss it when loading ends.
                dialog.show();
                dialog.hide();
            }
        });

    }

    /**
     * SipClient's constructor does the setup and is expected to make the instance that call later
     * gets from SipClient.getInstance; any exception it throws becomes the error callback.
     */
    private void initClient(CallbackContext callbackContext, JSONObject masterConfig, JSONObject strings) {
        try {
            new SipClient(this.cordova.getActivity(), masterConfig, strings);
            callbackContext.success("SIP init success");
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("SIP init failed: " + e.getMessage());
        }
    }

    /**
     * Refuses to call unless a SipClient exists and its registration is RegistrationOk, and puts
     * the registration state and message into the German error text the user sees. On success it
     * only hands the addresses and camera URL to initVideoViews and reports success straight away.
     */
    private void call(CallbackContext callbackContext, String address, String myIdentity, String name, String camUrl) {
        System.out.println("Call request: " + address + ", using identity " + myIdentity);
        String err = "none";
        String state = "none";

        final SipClient client = SipClient.getInstance();
        if (client == null || client.getRegistrationState() != LinphoneCore.RegistrationState.RegistrationOk) {
            state = "SipClient not initalized.";
            if (client != null) {
                state = client.getRegistrationState().toString();
                err = client.getRegistrationMessage();
            }
            callbackContext.error("Nicht am Server registriert. Bitte DoorPhone Einstellungen überprüfen.\n\n"
                    + "Registrationsstatus: " + state + "\nFehlermeldung: " + err);
            return;
        }
        client.initVideoViews(address, myIdentity, name, camUrl);
        callbackContext.success("SIP call success");
    }

    private void echo(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Decodes a hex string into bytes on the thread pool and writes them to fileName under the
     * app's cache directory, returning the full path. The path check runs on the calling thread
     * first, so an invalid name fails before any work is queued.
     */
    private void hex2File(final CallbackContext callbackContext, final String hexData, final String fileName) {
        final String cacheDir = cordova.getActivity().getCacheDir().getAbsolutePath();
        final String fullPath = cacheDir + "/" + fileName;
        try {
            if (!isInsideFolder(new File(cacheDir), new File(fullPath))) {
                callbackContext.error("hex2File: invalid file name: " + fileName);
                return;
            }
        } catch (IOException e) {
            callbackContext.error("hex2File: invalid file name: " + e.getMessage());
            return;
        }
        // The parent folder of the target, which may be nested when fileName contains separators.
        final String folder = fullPath.substring(0, fullPath.lastIndexOf(File.separator));
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                new File(folder).mkdirs();   // important to have the folder writeable

                System.out.println("hex2File(): " + fullPath);
                int len = hexData.length();
                // Two hex digits make one byte, so an odd length cannot be decoded.
                if ((len % 2) > 0) {
                    callbackContext.error("Invalid hex data. Length not multiple of 2.");
                    return;
                }
                OutputStream out = null;
                int msb, lsb;
                byte b[] = new byte[len / 2];
                try {
                    out = new FileOutputStream(fullPath);

                    for (int i = 0; i < len; i += 2) {
                        // Characters are mapped to 0..15 by subtracting the base of their range;
                        // "4F" gives msb 4 and lsb 15, so the byte is (4 << 4) + 15 = 79.
                        msb = hexData.charAt(i);
                        if ((msb >= '0') && (msb <= '9')) {
                            msb -= '0';
                        } else if ((msb >= 'A') && (msb <= 'F')) {
                            msb -= 'A';
                            msb += 10;
                        } else if ((msb >= 'a') && (msb <= 'f')) {
                            msb -= 'a';
                            msb += 10;
                        }
                        lsb = hexData.charAt(i + 1);
                        if ((lsb >= '0') && (lsb <= '9')) {
                            lsb -= '0';
                        } else if ((lsb >= 'A') && (lsb <= 'F')) {
                            lsb -= 'A';
                            lsb += 10;
                        } else if ((lsb >= 'a') && (lsb <= 'f')) {
                            lsb -= 'a';
                            lsb += 10;
                        }
                        b[i / 2] = (byte) ((msb << 4) + lsb);
                    }
                    out.write(b);
                    out.close();
                } catch (FileNotFoundException e) {
                    callbackContext.error("hex2File: could not create output file: " + e.getMessage());
                    return;
                } catch (IOException e) {
                    // out is not null here, because FileNotFoundException from opening the stream
                    // is caught above, so only a failed write reaches this branch.
                    try {
                        out.close();
                    } catch (IOException ee) {
                    }
                    callbackContext.error("hex2File: error writing to output file: " + e.getMessage());
                    return;
                }

                callbackContext.success(fullPath);
            }
        });
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. Appending a separator to the base stops a sibling such as /data/cache2 from matching
     * /data/cache; the base folder itself does not count as inside.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Returns the zone's current offset from UTC in minutes including daylight saving, e.g.
     * 3600000 ms becomes 60. TimeZone.getTimeZone falls back to GMT for an unknown ID, giving 0.
     */
    private void utcOffset(CallbackContext callbackContext, String cityName) {
        TimeZone tz = TimeZone.getTimeZone(cityName);
        int offset = 0;
        if (tz != null) {
            Time now = new Time();
            now.setToNow();
            offset = tz.getOffset(now.toMillis(true)) / 60000;
        }
        System.out.println("utcOffset() for " + cityName + ": " + offset);
        callbackContext.success(offset);
    }

    /**
     * Rewrites a file in place as UTF-8 when it begins with a UTF-16 little-endian or a UTF-8 byte
     * order mark; any other file is left untouched and reported as skipped. The text is written to
     * fileName + ".utf8", then the original is deleted and the new file renamed over it.
     */
    private void toUtf8(CallbackContext callbackContext, String fileName) {
        System.out.println("toUtf8()");
        try {
            if (fileName.startsWith("file://")) {
                fileName = fileName.substring(6);
            }
            FileInputStream fis = new FileInputStream(new File(fileName));
            String encoding;
            byte[] bom = new byte[4];
            fis.read(bom);
            System.out.println("UTF-BOM: " + bom[0] + "," + bom[1] + "," + bom[2]);
            // Java bytes are signed, so 0xFF 0xFE read as -1 and -2.
            if ((bom[0] == -1) && (bom[1] == -2)) {
                encoding = "UTF-16";
                System.out.println("File encoding is UTF-16");
                fis.close();
                // The stream is reopened at the start so the UTF-16 decoder reads the BOM itself
                // and picks the byte order from it.
                fis = new FileInputStream(new File(fileName));
            } else if ((bom[0] == -17) && (bom[1] == -69) && (bom[2] == -65)) {
                System.out.println("File encoding is UTF-8");
                fis.close();
                fis = new FileInputStream(new File(fileName));
                // The three BOM bytes are skipped here so the output file does not start with one.
                fis.read(bom, 0, 3);  // skip BOM
                encoding = "UTF-8";
            } else {
                fis.close();
                callbackContext.success("Convert skipped.");
                System.out.println("Not an UTF-16 file: " + fileName);
                return;
            }
            InputStreamReader reader = new InputStreamReader(fis, encoding);

            FileOutputStream fos = new FileOutputStream(fileName + ".utf8");
            OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
            char buf[] = new char[16384];
            int len;
            while ((len = reader.read(buf)) != -1) {
                writer.write(buf, 0, len);
            }
            reader.close();
            writer.close();
            File finp = new File(fileName);
            finp.delete();
            File fout = new File(fileName + ".utf8");
            fout.renameTo(finp);

            callbackContext.success("Convert successful.");

        } catch (Exception e) {
            System.out.println("toUtf8(): " + e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    /*
        creates database file in system Local Databases from path provided as parameter
     */
    private void install(CallbackContext callbackContext, String fileName) {
        try {
            if (fileName.startsWith("file://")) {
                fileName = fileName.substring(6);
            }
            String packageName = cordova.getActivity().getPackageName();
            Log.d("Files path:" + cordova.getActivity().getCacheDir());
            String dbPath = "/data/data/" + packageName + "/app_database/file__0/";
            String dbName = "0000000000000001.db";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dbPath = "/data/data/" + packageName + "/app_webview/databases/file__0/";
                dbName = "1";
            }
            Log.d("Full path: " + fileName);
            copy(fileName, dbPath, dbName);
            callbackContext.success("Database installed successfully.");
            Log.i("MediaLibrary installed.");
        } catch (IOException e) {
            Log.e("Database install failed: " + e.getMessage());
            callbackContext.error(e.getMessage());
        }
    }

    /*
        copy srcFileName to dstFilePath + dstFileName
     */
    private void copy(String srcFileName, String dstFilePath, String dstFileName) throws IOException {
        File file = new File(dstFilePath);
        if (!file.exists()) {
            file.mkdirs();
        }

        FileInputStream myInput = new FileInputStream(new File(srcFileName));

        // Path to the target db file
        String outFileName = dstFilePath + dstFileName;

        //Open the target db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myInput.close();
        myOutput.close();
    }

    private void initMJPEG(CallbackContext callbackContext, String url, String user, String pass, String realUrl) {
        Log.d("initMJPEG URL: " + url);
        // strip credentials from the URL
        String plainUrl = url.replaceFirst("://.*@", "://");
        new MjpegDoRead(callbackContext, user, pass, realUrl).execute(plainUrl);
    }

    /**
     * Runs on the thread pool so reading a frame does not block the thread Cordova uses to call
     * execute.
     */
    private void readMJPEG(final CallbackContext callbackContext, final int id) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                MjpegDoRead.readFrame(callbackContext, id, cordova.getActivity());
            }
        });
    }

    private void stopMJPEG(CallbackContext callbackContext, int id) {
        if (id == -1) {
            MjpegDoRead.closeAll(callbackContext);
        } else {
            MjpegDoRead.close(callbackContext, id);
        }
    }

    /**
     * Starts logcat writing continuously to a file in the root folder and returns the path at
     * once, so the caller can read the log while it grows. Any logcat started earlier by this
     * instance is stopped first so only one writes to the file.
     */
    private void readLog(CallbackContext callbackContext) {
        try {
            String logfile = getRootFolder() + "/eisbaer-logcat.txt";
            if (logcat != null) {
                logcat.destroy();
            }
            logcat = Runtime.getRuntime().exec("logcat -f " + logfile);
            callbackContext.success(logfile);
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

}
