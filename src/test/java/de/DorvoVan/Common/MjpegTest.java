/*
 * Tests the plugin's MJPEG and recording actions against a local CameraServer. initmjpeg opens a
 * stream and answers its index, readmjpeg answers the path of a saved frame or an error, stopmjpeg
 * closes a stream, and startrtsp and stoprtsp run a recording of the same stream. Each test starts
 * the app and a plain-http camera, and afterwards stops streams and the camera.
 */
package de.DorvoVan.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.DorvoVan.EisBaer3.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MjpegTest {
    private MainActivity activity;
    private CameraServer camera;

    @Before
    public void start() throws Exception {
        activity = Cordova.start();
        camera = new CameraServer(false);
    }

    @After
    public void stop() throws Exception {
        // get(0) waits for the plugin's answer, so stopping is done before the camera closes.
        Cordova.exec(activity, "stopmjpeg", -1).get(0);
        camera.close();
    }

    private int open(String url, String user, String pass) throws Exception {
        // The trailing empty argument fills the fourth parameter of initmjpeg.
        String result = Cordova.exec(activity, "initmjpeg", url, user, pass, "").get(0);
        assertTrue(result, result.startsWith("OK "));
        // "OK 3" gives index 3, read from the text after "OK ".
        return Integer.parseInt(result.substring(3));
    }

    /** Reads until the stream has a frame or an error other than "nodata". */
    private String read(int index) {
        // A one-slot array lets the lambda hand its last answer out.
        String[] result = new String[1];
        // Each try idles the main looper, so answers posted there arrive; waitFor fails after ten
        // seconds of only "Error nodata".
        Cordova.waitFor("a frame", () -> {
            result[0] = Cordova.exec(activity, "readmjpeg", index).get(0);
            return !result[0].equals("Error nodata");
        });
        return result[0];
    }

    private void assertFrame(int index) throws Exception {
        String result = read(index);
        assertTrue(result, result.startsWith("OK "));
        // An OK answer carries the path of a saved frame, whose bytes must equal the camera's
        // JPEG.
        assertArrayEquals(CameraServer.jpeg(), Files.readAllBytes(new File(result.substring(3)).toPath()));
    }

    @Test
    public void framesAreReadUntilTheStreamIsStopped() throws Exception {
        int index = open(camera.url("/video"), "", "");
        assertFrame(index);
        // The stream is taken from the private static map of MjpegDoRead, so its reading thread
        // can be watched after stopping.
        MjpegInputStream stream = Cordova.<java.util.Map<Integer, MjpegInputStream>>field(MjpegDoRead.class, "streams").get(index);

        assertEquals("OK MJPEG stream closed", Cordova.exec(activity, "stopmjpeg", index).get(0));
        Cordova.waitFor("the reading loop to end", () -> !stream.loopThread.isAlive());
        // Once stopped, the index is forgotten, so reading and a second stop both report it
        // missing.
        assertEquals("Error indexnotfound", Cordova.exec(activity, "readmjpeg", index).get(0));
        assertEquals("Error MJPEG stream with index " + index + " not found.", Cordova.exec(activity, "stopmjpeg", index).get(0));
    }

    @Test
    public void basicAndDigestLoginsAreAnswered() throws Exception {
        assertFrame(open(camera.url("/basic"), CameraServer.USER, CameraServer.PASSWORD));
        assertFrame(open(camera.url("/digest"), CameraServer.USER, CameraServer.PASSWORD));
        // Wrong passwords must be told apart from other failures for both schemes.
        assertEquals("Error authfail", Cordova.exec(activity, "initmjpeg", camera.url("/digest"), "user", "wrong", "").get(0));
        assertEquals("Error authfail", Cordova.exec(activity, "initmjpeg", camera.url("/basic"), "user", "wrong", "").get(0));
        // No log message may contain the Authorization header.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("Authorization"));
        }
    }

    @Test
    public void httpsCameraWithASelfSignedCertificate() throws Exception {
        // try-with-resources stops the HTTPS camera even when the assertion fails.
        try (CameraServer secure = new CameraServer(true)) {
            assertFrame(open(secure.url("/video"), "", ""));
        }
    }

    @Test
    public void errorAnswers() throws Exception {
        // A single JPEG answer is refused, since it is not a multipart stream.
        assertEquals("Error image", Cordova.exec(activity, "initmjpeg", camera.url("/image"), "", "", "").get(0));
        assertEquals("Error HTTP status 404", Cordova.exec(activity, "initmjpeg", camera.url("/missing"), "", "", "").get(0));
        // With frames=1 the camera ends the stream after one frame, so reading reaches its end as
        // an I/O error.
        int index = open(camera.url("/video?frames=1"), "", "");
        Cordova.waitFor("ioerror at the end of the stream", () -> read(index).equals("Error ioerror"));
    }

    @Test
    public void ffmpegRecordsTheCameraUntilStopped() throws Exception {
        Cordova.Results rtsp = Cordova.exec(activity, "startrtsp", camera.url("/video"));
        // The first answer is JSON after "OK ", carrying the callback id and the path of the
        // recorded JPEG.
        JSONObject started = new JSONObject(rtsp.get(0).substring(3));
        assertEquals(rtsp.getCallbackId(), started.getString("callbackId"));
        assertEquals("OK OK", rtsp.get(2));
        File jpeg = new File(started.getString("url"));
        Cordova.waitFor("the JPEG file", () -> jpeg.length() > 0);

        assertEquals("OK OK", Cordova.exec(activity, "stoprtsp", started.getString("callbackId")).get(0));
        // After the stop, the recording's last answer is its finish error.
        Cordova.waitFor("ffmpeg to end", () -> rtsp.get(rtsp.size() - 1).equals("Error onFinish()"));
        // A second stop finds no task left.
        assertEquals("Error task not found", Cordova.exec(activity, "stoprtsp", started.getString("callbackId")).get(0));
    }
}
