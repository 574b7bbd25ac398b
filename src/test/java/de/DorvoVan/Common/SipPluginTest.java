/*
 * Exercises the app's Cordova plugin actions under Robolectric. Each test starts a MainActivity
 * through the Cordova helper, calls an action by name with string arguments, and checks the first
 * reply, or the second, which reads "OK " or "Error " plus a message. The files the actions read
 * or write are in the activity's cache dir, in the emulated external storage under
 * Android/data/de.DorvoVan.EisBaer3/cache, or in the app's webview database folder. The tests
 * check the bytes of those files afterwards. Package manager, dialogs and web views are set up or
 * driven through Robolectric shadows.
 */
package de.DorvoVan.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.DorvoVan.EisBaer3.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric supplies the Android framework on the JVM, so the activity, package manager, dialog
 * and web view calls below run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class SipPluginTest {
    /**
     * A fresh activity for each test, set in start(); its cache dir is where write() puts input
     * files.
     */
    private MainActivity activity;

    /**
     * Runs before every test, so no test sees the activity or files that another test left behind
     * in its cache dir.
     */
    @Before
    public void start() {
        activity = Cordova.start();
    }

    /**
     * Files.write replaces any earlier file of that name, so a test can reuse a name and still get
     * exactly the given bytes.
     */
    private File write(String name, byte[] data) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    public void echoAnswersTheMessageAndRefusesAnEmptyOne() throws Exception {
        assertEquals("OK hello", Cordova.exec(activity, "echo", "hello").get(0));
        assertEquals("Error Expected one non-empty string argument.", Cordova.exec(activity, "echo", "").get(0));
        // An action name that the plugin does not know makes execute return false instead of
        // sending an Error reply.
        assertFalse(Cordova.plugin(activity).execute("unknown", new JSONArray(), new Cordova.Results()));
    }

    @Test
    public void toUtf8ConvertsFilesWithBomAndSkipsOthers() throws Exception {
        // The BOM char encoded as UTF-16LE gives the bytes FF FE ahead of the text; after
        // conversion the file must hold the plain UTF-8 text with no BOM.
        File utf16 = write("a.txt", "\uFEFFGrüße".getBytes(StandardCharsets.UTF_16LE));
        assertEquals("OK Convert successful.", Cordova.exec(activity, "toUtf8", "file://" + utf16).get(0));
        assertEquals("Grüße", new String(Files.readAllBytes(utf16.toPath()), StandardCharsets.UTF_8));

        // A UTF-8 BOM (EF BB BF) also counts as convertible and is stripped, leaving the text
        // unchanged.
        File utf8 = write("b.txt", "\uFEFFÄrger".getBytes(StandardCharsets.UTF_8));
        assertEquals("OK Convert successful.", Cordova.exec(activity, "toUtf8", utf8.getPath()).get(0));
        assertEquals("Ärger", new String(Files.readAllBytes(utf8.toPath()), StandardCharsets.UTF_8));

        // Without a BOM the file is not touched, and the reply says skipped rather than
        // successful.
        File plain = write("c.txt", "plain".getBytes(StandardCharsets.UTF_8));
        assertEquals("OK Convert skipped.", Cordova.exec(activity, "toUtf8", plain.getPath()).get(0));
        // Only the Error prefix is checked here, because the message for a missing file is not
        // fixed by the test.
        assertTrue(Cordova.exec(activity, "toUtf8", "/missing/file").get(0).startsWith("Error "));
    }

    @Test
    public void hex2FileWritesIntoTheCacheDirOnly() throws Exception {
        // The name is taken relative to the cache dir, and the test never creates sub, so the
        // action must make the folder itself.
        File out = new File(activity.getCacheDir(), "sub/out.bin");
        // Hex digits are read in either case: "00Ff7a" gives the bytes 0x00, 0xFF and 0x7A. The
        // reply carries the full path that was written.
        assertEquals("OK " + out.getPath(), Cordova.exec(activity, "hex2File", "00Ff7a", "sub/out.bin").get(0));
        assertArrayEquals(new byte[] {0, (byte) 0xff, 0x7a}, Files.readAllBytes(out.toPath()));

        // Three digits cannot form whole bytes, so an odd length is refused.
        assertEquals("Error Invalid hex data. Length not multiple of 2.", Cordova.exec(activity, "hex2File", "abc", "odd.bin").get(0));
        // A name that climbs out of the cache dir with .. is refused and echoed back in the
        // message.
        assertEquals("Error hex2File: invalid file name: ../out.bin", Cordova.exec(activity, "hex2File", "00", "../out.bin").get(0));
    }

    @Test
    public void utcOffsetGivesTheZonesMinutes() throws Exception {
        // Asia/Kolkata is UTC+5:30, so the offset is 5 × 60 + 30 = 330 minutes. India keeps no
        // daylight saving, so the day of the test run does not change the answer.
        assertEquals("OK 330", Cordova.exec(activity, "utcOffset", "Asia/Kolkata").get(0));
    }

    @Test
    public void installCopiesTheDatabaseIntoTheAppsWebViewFolder() throws Exception {
        // Only the bytes are compared, so a short text stands in for the database content.
        File source = write("media.db", "database".getBytes(StandardCharsets.UTF_8));
        // The copy must land in the webview databases folder under the package's data dir, as
        // file__0/1.
        File target = new File("/data/data/de.DorvoVan.EisBaer3/app_webview/databases/file__0/1");
        try {
            assertEquals("OK Database installed successfully.", Cordova.exec(activity, "install", "file://" + source).get(0));
            assertEquals("database", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        } finally {
            target.delete();
        }
        assertTrue(Cordova.exec(activity, "install", "/missing.db").get(0).startsWith("Error "));
    }

    @Test
    public void readlogHasLogcatWriteTheLogFile() throws Exception {
        // The readlog action writes into external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File(Environment.getExternalStorageDirectory(), "Android/data/de.DorvoVan.EisBaer3/cache/eisbaer-logcat.txt");
        // The test makes the log's folders itself, so only the writing of the file is checked.
        log.getParentFile().mkdirs();
        assertEquals("OK " + log.getPath(), Cordova.exec(activity, "readlog").get(0));
        // The file may still be empty when the reply arrives, so waitFor polls until it holds some
        // bytes.
        Cordova.waitFor("the log file", () -> log.length() > 0);
    }

    @Test
    public void startappLaunchesAnInstalledApp() throws Exception {
        // A fake installed app: one activity is registered with the package manager shadow and
        // given a MAIN/LAUNCHER filter, so a launch intent for its package resolves to that
        // activity.
        ComponentName door = new ComponentName("com.example.door", "com.example.door.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(door);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(door, launcher);

        // The doubled OK is the "OK " prefix followed by the action's own message, which is OK.
        assertEquals("OK OK", Cordova.exec(activity, "startapp", "com.example.door").get(0));
        // getNextStartedActivity returns the intent the action started, and that intent must name
        // the registered activity.
        assertEquals(door, shadowOf(activity).getNextStartedActivity().getComponent());
        // A package with no launcher activity gives not_installed.
        assertEquals("Error not_installed", Cordova.exec(activity, "startapp", "com.example.none").get(0));
    }

    @Test
    public void authLoadsTheRootInAHiddenDialogAndReportsTheLoad() throws Exception {
        Cordova.Results ok = Cordova.exec(activity, "auth", "http://localhost:8080/cgi/view", "user", "pass");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The web view is the first child of the dialog's content view.
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:8080", shadowOf(web).getLastLoadedUrl());
        // The dialog is created but never shown, so the login page loads out of sight.
        assertFalse(dialog.isShowing());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Nothing really loads under Robolectric, so the test fires the page-finished callback by
        // hand; the OK reply comes only after it.
        client.onPageFinished(web, "http://localhost:8080");
        assertEquals("OK httpAuth OK", ok.get(0));

        Cordova.Results login = Cordova.exec(activity, "auth", "http://localhost:8080", "user", "wrong");
        web = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // An HTTP auth challenge from the page is reported as a bad login.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, null, "localhost", "cam");
        assertEquals("Error httpAuth failed: bad login", login.get(0));
        // A later load error adds a second reply, read with get(1), which carries the failing URL
        // and the error description.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", "http://localhost:8080");
        assertEquals("Error httpAuth failed: http://localhost:8080 host lookup", login.get(1));
    }

    /**
     * Builds a blob from mixed parts. An Integer becomes 4 little-endian bytes, a String its UTF-8
     * bytes, and any other part must be a byte[] that is copied as is. For example, bytes(7, "ab")
     * gives 07 00 00 00 61 62.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) part).array());
            } else if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
            } else {
                out.writeBytes((byte[]) part);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void loadMediaFromDbDecodesEachEntryType() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = new File(Environment.getExternalStorageDirectory(), "Android/data/de.DorvoVan.EisBaer3/cache");
        root.mkdirs();
        // A short byte run that must reach the saved .png file unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2};
        // In these rows, each Integer equals the byte count of the part after it: 7 for "<Image>"
        // and "Stretch", png.length for the image, and 11 for "<Gradient/>".
        byte[][] rows = {
            {0, 0, 0},
            bytes(new byte[] {0, 0, 1, 0, 0, 0}, 7, "<Image>", new byte[] {0}, png.length, png, 7, "Stretch"),
            bytes(new byte[] {0, 1, 0}, "System.Drawing.Bitmap", "xx", "System.Drawing.Bitmap", new byte[56], png, new byte[] {9}),
            {0, 0, 2, (byte) 0xff, 0x20, 0x40, 0x60},
            bytes(new byte[] {0, 0, 3}, 11, "<Gradient/>"),
        };
        // The file name is the prefix argument plus MediaLibrary.db, so "house" in the calls below
        // opens houseMediaLibrary.db in this folder.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(root, "houseMediaLibrary.db"), null);
        // Rows are keyed by ID 0 to 4, which is the first argument of loadMediaFromDb, and each
        // blob sits in Value.
        db.execSQL("CREATE TABLE MediaLibraryTable (ID INTEGER PRIMARY KEY, Value BLOB)");
        for (int id = 0; id < rows.length; id++) {
            ContentValues row = new ContentValues();
            row.put("ID", id);
            row.put("Value", rows[id]);
            db.insert("MediaLibraryTable", null, row);
        }
        db.close();

        assertEquals("OK {\"type\":\"empty\",\"data\":\"\"}", Cordova.exec(activity, "loadMediaFromDb", "0", "house").get(0));
        // An image entry is saved next to the database as prefix plus ID plus .png, here
        // house1.png. The JSON reply escapes each / as \/, hence the replace.
        String image = root + "/house1.png";
        assertEquals("OK {\"type\":\"image\",\"path\":\"" + image.replace("/", "\\/") + "\",\"options\":[\"<Image>\",\"Stretch\"]}",
                Cordova.exec(activity, "loadMediaFromDb", "1", "house").get(0));
        assertArrayEquals(png, Files.readAllBytes(new File(image).toPath()));
        // The reply for row 2 lists seven options. The bytes of png after the 56 zero bytes land
        // in house2.png, and the trailing 9 is not part of the saved file.
        assertTrue(Cordova.exec(activity, "loadMediaFromDb", "2", "house").get(0).contains("\"options\":[\"<Rectangle Fill=\\\"{x:Null}\\\" \\/>\",\"\",\"\",\"\",\"Center\",\"Center\",\"Fill\"]"));
        assertArrayEquals(png, Files.readAllBytes(new File(root, "house2.png").toPath()));
        // A color entry is given as lowercase hex of its four bytes: FF 20 40 60 becomes
        // "ff204060".
        assertEquals("OK {\"type\":\"color\",\"data\":\"ff204060\"}", Cordova.exec(activity, "loadMediaFromDb", "3", "house").get(0));
        assertEquals("OK {\"type\":\"gradient\",\"data\":\"<Gradient\\/>\"}", Cordova.exec(activity, "loadMediaFromDb", "4", "house").get(0));

        // A prefix with .. is refused as an invalid name, and a prefix with no database file
        // behind it gives its own error.
        assertEquals("Error Invalid DB name", Cordova.exec(activity, "loadMediaFromDb", "0", "../house").get(0));
        assertEquals("Error DB file does not exist", Cordova.exec(activity, "loadMediaFromDb", "0", "garage").get(0));
    }
}
