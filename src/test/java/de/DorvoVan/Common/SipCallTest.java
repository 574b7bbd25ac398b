/*
 * Drives the SIP side of the app through Robolectric. Each test starts MainActivity with the
 * plugin marked running, gives the plugin's init a configuration of door stations, waits for
 * registration and then works with SipClient's core, the call screen VideoViewActivity and its
 * buttons. Results are checked through the plugin's answers, started intents, screen texts and, by
 * reflection, private fields of the core and its calls. A local camera server supplies the picture
 * for an entry whose cam_url points at it. Client, core and call screen sit in static fields, so
 * stop destroys and clears them after each test.
 */
package de.DorvoVan.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.DorvoVan.EisBaer3.MainActivity;
import de.DorvoVan.EisBaer3.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SipCallTest {
    /**
     * The fixed start of the plugin's answer to call when there is no registration; the tests
     * append the state and message lines.
     */
    private static final String ERROR = "Error Nicht am Server registriert. Bitte DoorPhone Einstellungen überprüfen.\n\n";
    private ActivityController<MainActivity> app;
    private MainActivity main;
    private CameraServer camera;

    @Before
    public void start() throws Exception {
        // Gives the default ringtone a 1000 ms length and no preparation delay, so the shadow
        // media player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Set before the activity is built.
        SipPlugin.setRunning(true);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        main = app.get();
        camera = new CameraServer(false);
    }

    @After
    public void stop() {
        // The client may never have been created, for example in callNeedsARegisteredClient before
        // init.
        if (SipClient.getInstance() != null) {
            SipClient.getInstance().destroy();
        }
        // The call screen reference is static and would otherwise carry over into the next test.
        SipClient.setVideoViewActivity(null);
        camera.close();
    }

    /**
     * The light code is the door code with a leading star, for example "34" and "*34", which gives
     * "34*34" once both are sent.
     */
    private static JSONObject entry(String host, String user, String dtmf, String number, String name, String camUrl) throws Exception {
        return new JSONObject().put("ip", host).put("port", "5060").put("user", user).put("pass", "secret").put("realm", host)
                .put("dtmf_door", dtmf).put("dtmf_light", "*" + dtmf).put("number", number).put("compName", name).put("cam_url", camUrl);
    }

    /** Two complete entries, one with an empty port, and one without a realm; the last complete one is the default account. */
    private String init() throws Exception {
        JSONObject config = new JSONObject().put("gate", entry("gate.local", "anna", "12", "100", "Gate", "").put("port", ""))
                .put("door", entry("door.local", "bert", "34", "200", "Front door", camera.url("/basic")))
                .put("broken", new JSONObject().put("ip", "x.local").put("port", "5060").put("user", "x").put("pass", ""));
        // Each %s takes the station name, for example "Ready: %s" becomes "Ready: Front door".
        JSONObject strings = new JSONObject().put("idle", "Ready: %s").put("incoming", "%s rings")
                .put("outgoing", "Calling %s").put("connected", "Connected to %s");
        return Cordova.exec(main, "init", config, strings).get(0);
    }

    private void registered() throws Exception {
        assertEquals("OK SIP init success", init());
        // init answers before registration finishes, so the state is polled.
        Cordova.waitFor("registration", () -> SipClient.getInstance().getRegistrationState() == LinphoneCore.RegistrationState.RegistrationOk);
    }

    private Intent started() {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity.
        Cordova.waitFor("a started activity", () -> (intent[0] = shadowOf(main).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** The door station calls: MainActivity opens with NEW_TASK, then the call screen; gives the screen's intent. */
    private Intent ring(String from) throws Exception {
        SipClient.getCore().receiveCall(from);
        // Peeking leaves the intents in place until the call screen has been started.
        Cordova.waitFor("the call screen", () -> shadowOf(main).peekNextStartedActivity() != null
                && shadowOf(main).peekNextStartedActivity().getComponent().getClassName().equals(VideoViewActivity.class.getName()));
        // The shadow gives the latest intent first, so the call screen comes before the earlier
        // MainActivity launch.
        Intent screen = shadowOf(main).getNextStartedActivity();
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return screen;
    }

    private VideoViewActivity screen(Intent intent) {
        // setup runs the screen through create, start and resume.
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
    }

    private static String text(VideoViewActivity screen) {
        return ((TextView) screen.findViewById(R.id.text_incoming)).getText().toString();
    }

    private static void waitForCall(LinphoneCall.State state, LinphoneCall call) {
        Cordova.waitFor(state.toString(), () -> {
            try {
                // Reads the call's private state field, since the test polls the state directly.
                return Cordova.field(call, "state") == state;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private Ringtone ring() throws Exception {
        // The ringtone is held by the core's listener, two private fields deep.
        return Cordova.field(Cordova.field(SipClient.getCore(), "listener"), "ring");
    }

    @Test
    public void initRegistersOneAccountPerCompleteEntry() throws Exception {
        registered();
        // The broken entry, with no realm and an empty password, adds no account, so only gate and
        // door count.
        assertEquals(2, SipClient.getCore().getProxyConfigList().length);
        assertEquals("sip:anna@gate.local", SipClient.getCore().getProxyConfigList()[0].getIdentity());
        assertEquals(2, Cordova.<java.util.List<?>>field(SipClient.getCore(), "authInfos").size());
        assertEquals("Registration successful", SipClient.getInstance().getRegistrationMessage());
        // The door entry, last of the complete ones, supplies the server address.
        assertEquals("door.local", SipClient.getServerIp());
    }

    @Test
    public void callNeedsARegisteredClient() throws Exception {
        assertEquals(ERROR + "Registrationsstatus: SipClient not initalized.\nFehlermeldung: none",
                Cordova.exec(main, "call", "sip:200@door.local", "sip:bert@door.local", "Front door", "").get(0));
        // An empty configuration registers nothing, so the state becomes RegistrationNone instead
        // of "not initialized".
        Cordova.exec(main, "init", new JSONObject(), new JSONObject()).get(0);
        assertEquals(ERROR + "Registrationsstatus: RegistrationNone\nFehlermeldung: Nicht registriert.",
                Cordova.exec(main, "call", "sip:200@door.local", "sip:bert@door.local", "Front door", "").get(0));
    }

    @Test
    public void callOpensTheScreenWhichShowsTheCameraAndBindsTheVideo() throws Exception {
        registered();
        // Puts the camera login into the URL itself, so the screen must read credentials from
        // there; the password contains a colon.
        String camUrl = camera.url("/basic").replace("://", "://user:" + CameraServer.PASSWORD + "@");
        assertEquals("OK SIP call success", Cordova.exec(main, "call", "sip:200@door.local", "sip:bert@door.local", "Front door", camUrl).get(0));
        Intent intent = started();
        assertEquals("Front door", intent.getStringExtra("name"));
        VideoViewActivity screen = screen(intent);
        assertEquals("Ready: Front door", text(screen));
        ImageView picture = (ImageView) screen.findViewById(R.id.imageView1);
        assertEquals(View.VISIBLE, picture.getVisibility());
        Cordova.waitFor("the camera picture", () -> picture.getDrawable() != null);

        SurfaceView video = (SurfaceView) screen.findViewById(R.id.video_surface);
        SurfaceView preview = (SurfaceView) screen.findViewById(R.id.video_capture_surface);
        // Robolectric surfaces never fire their callbacks, so surfaceCreated is called by hand on
        // both.
        for (SurfaceView surface : new SurfaceView[] {video, preview}) {
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
        }
        assertNotNull(Cordova.field(SipClient.getCore(), "videoWindow"));
        assertSame(preview, Cordova.field(SipClient.getCore(), "previewWindow"));
        // Destroying only the video surface must clear the video window.
        for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(video.getHolder());
        }
        assertNull(Cordova.field(SipClient.getCore(), "videoWindow"));
    }

    @Test
    public void callButtonInvitesTheTargetThroughTheOwnAccount() throws Exception {
        registered();
        Cordova.exec(main, "call", "sip:300@gate.local", "sip:anna@gate.local", "Garage", "").get(0);
        VideoViewActivity screen = screen(started());
        screen.findViewById(R.id.call_button).performClick();
        assertEquals("Calling Garage", text(screen));
        LinphoneCall call = SipClient.getCore().getCurrentCall();
        assertEquals("300", call.getRemoteAddress().getUserName());
        assertTrue(call.getCurrentParamsCopy().getVideoEnabled());
        assertEquals("sip:anna@gate.local", Cordova.<org.linphone.core.LinphoneProxyConfig>field(SipClient.getCore(), "defaultProxy").getIdentity());
        waitForCall(LinphoneCall.State.StreamsRunning, call);
        Cordova.waitFor("the connected text", () -> text(screen).equals("Connected to Garage"));
    }

    @Test
    public void callButtonWithoutTargetInvitesTheServersExtension() throws Exception {
        registered();
        VideoViewActivity screen = screen(new Intent(main, VideoViewActivity.class).putExtra("camUrl", ""));
        // Without a name extra, %s is filled with nothing.
        assertEquals("Ready: ", text(screen));
        screen.findViewById(R.id.call_button).performClick();
        LinphoneCall call = SipClient.getCore().getCurrentCall();
        // Without a target, the call goes to this extension on door.local, the server of the
        // default account.
        assertEquals("100000001", call.getRemoteAddress().getUserName());
        assertEquals("door.local", call.getRemoteAddress().getDomain());
    }

    @Test
    public void incomingCallRingsAndTheCallButtonAnswersIt() throws Exception {
        registered();
        Intent intent = ring("sip:200@door.local");
        LinphoneCall call = SipClient.getInstance().getIncomingCall();
        assertEquals("Front door", intent.getStringExtra("name"));
        assertEquals(camera.url("/basic"), intent.getStringExtra("camUrl"));
        assertEquals("200", call.getRemoteAddress().getUserName());
        // Ringing must start with the incoming call and stop once it is answered.
        assertTrue(ring().isPlaying());

        VideoViewActivity screen = screen(intent);
        assertEquals("Front door rings", text(screen));
        screen.findViewById(R.id.call_button).performClick();
        waitForCall(LinphoneCall.State.StreamsRunning, call);
        assertTrue(call.getCurrentParamsCopy().getVideoEnabled());
        Cordova.waitFor("the connected text", () -> text(screen).equals("Connected to Front door"));
        assertFalse(ring().isPlaying());

        // The call ended by the far side closes the screen and clears its static reference.
        SipClient.getCore().terminateCall(call);
        Cordova.waitFor("the screen to close", () -> screen.isFinishing());
        assertNull(SipClient.getVideoViewActivity());
    }

    @Test
    public void unknownCallerGetsItsAddressAndNoCamera() throws Exception {
        registered();
        Intent intent = ring("sip:999@elsewhere.local");
        // A caller matching no entry is named by user@domain and gets an empty camera URL.
        assertEquals("999@elsewhere.local", intent.getStringExtra("name"));
        assertEquals("", intent.getStringExtra("camUrl"));
    }

    @Test
    public void hangUpEndsBothCallsAndReturnsToTheMainScreen() throws Exception {
        registered();
        VideoViewActivity screen = screen(ring("sip:100@gate.local"));
        LinphoneCall incoming = SipClient.getInstance().getIncomingCall();
        // A second, outgoing call checks that hang-up ends every call, not only the incoming one.
        LinphoneCall outgoing = SipClient.getCore().invite("sip:300@gate.local");
        screen.findViewById(R.id.hangup_button).performClick();

        // The screen finishes during the click, while the calls reach CallReleased later.
        assertTrue(screen.isFinishing());
        assertNull(SipClient.getInstance().getIncomingCall());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        waitForCall(LinphoneCall.State.CallReleased, incoming);
        waitForCall(LinphoneCall.State.CallReleased, outgoing);
    }

    @Test
    public void doorAndLightSendTheirCodesOnFingerDown() throws Exception {
        registered();
        VideoViewActivity screen = screen(new Intent(main, VideoViewActivity.class).putExtra("name", "Door"));
        // Each button must be fully on screen: its visible width equals its whole width.
        for (int id : new int[] {R.id.call_button, R.id.hangup_button, R.id.unlock_button, R.id.light_button}) {
            View button = screen.findViewById(id);
            Rect shown = new Rect();
            assertTrue(button.getGlobalVisibleRect(shown));
            assertTrue(button.getWidth() > 0);
            assertEquals(button.getWidth(), shown.width());
        }
        // The call is placed first, so the codes have a call to travel on.
        screen.findViewById(R.id.call_button).performClick();
        long begin = System.currentTimeMillis();
        // ACTION_DOWN alone triggers the code; the door entry's "34" is sent because door.local is
        // the default account.
        screen.findViewById(R.id.unlock_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Cordova.waitFor("the door code", () -> SipClient.getCore().getSentDtmf().equals("34"));
        // The code goes out at least 200 ms after the touch.
        assertTrue(System.currentTimeMillis() - begin >= 200);
        // ACTION_UP sends nothing, so only the following ACTION_DOWN adds "*34".
        screen.findViewById(R.id.light_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        screen.findViewById(R.id.light_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Cordova.waitFor("the light code", () -> SipClient.getCore().getSentDtmf().equals("34*34"));
    }

    @Test
    public void endDestroysTheClient() throws Exception {
        registered();
        // Destroying the activity must stop the plugin and null the client, core and timer.
        app.destroy();
        assertFalse(SipPlugin.isRunning());
        assertNull(SipClient.getInstance());
        assertNull(SipClient.getCore());
        assertNull(SipClient.getmTimer());

        SipPlugin.setRunning(true);
        registered();
        // Clearing the running flag alone is enough: a scheduled task notices it and destroys the
        // client.
        SipPlugin.setRunning(false);
        Cordova.waitFor("the scheduler to destroy the client", () -> SipClient.getInstance() == null && SipClient.getCore() == null);
    }
}
