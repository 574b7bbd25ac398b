/*
 * Sets up and drives one Linphone SIP core for the app. The constructor reads display strings,
 * creates the core from config files copied out of raw resources, and registers an account and a
 * proxy for every complete entry of the master config. It then starts a timer that calls iterate()
 * every 100 ms. The core, timer, master config and current instance are static, so SipListener and
 * other classes reach them through static getters, and a new SipClient first destroys the previous
 * one. The static lookups match a caller's user and domain against the config entries, and
 * destroy() clears all of this shared state.
 */
package de.DorvoVan.Common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceView;

import de.DorvoVan.EisBaer3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreFactoryImpl;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

public class SipClient {

    /**
     * Entries read from this object carry ip, port, user, pass, realm, number, compName,
     * dtmf_door, dtmf_light and cam_url fields. The constructor stores it only when at least one
     * entry was complete; otherwise it is set only through setMasterConfig().
     */
    private static JSONObject masterConfig;
    private SurfaceView mVideoViewReady;
    private SurfaceView mVideoCaptureViewReady;
    LinphoneCoreFactory factory;
    private Activity activity;
    private String targetIdentity;
    /**
     * Host of the last complete config entry, without the port.
     */
    private static String serverIp;
    private String myIdentity;
    private String dtmfDoor;
    private String dtmfLight;
    /**
     * Display texts filled from the strings JSON in the order idle, incoming, outgoing, connected,
     * so a missing key leaves that text and the later ones empty. stringConnected may hold %s,
     * which SipListener replaces with the caller's name.
     */
    public String stringIdle = "";
    public String stringIncoming = "";
    public String stringOutgoing = "";
    public String stringConnected = "";

    public SipClient(Activity activity, JSONObject masterConfig, JSONObject strings) {

        // Only one client may be active at a time.
        if (instance != null) {
            instance.destroy();
        }

        this.activity = activity;
        factory = LinphoneCoreFactoryImpl.instance();
        factory.setDebugMode(true, "Linphone");

        // Set before initCore() and the config loop so getInstance() already returns the new
        // client, which SipListener uses to read stringConnected.
        instance = this;

        try {
            copyAssetsFromPackage();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            stringIdle = strings.getString("idle");
            stringIncoming = strings.getString("incoming");
            stringOutgoing = strings.getString("outgoing");
            stringConnected = strings.getString("connected");
        }
        catch (Exception e) {
            Log.e(e.getMessage());
            e.printStackTrace();
        }

        // The core must exist before the loop, because addUser() and addProxy() call into it.
        initCore();

        try {

            // Iterates the parameter, not the static field, which is replaced only after at least
            // one entry proves complete.
            Iterator<String> keys = masterConfig.keys();

            boolean configured = false;

            while (keys.hasNext()) {

                try {
                    String key = keys.next();
                    JSONObject ec = masterConfig.getJSONObject(key);

                    String ip = ec.getString("ip");
                    String port = ec.getString("port");
                    String user = ec.getString("user");
                    String pass = ec.getString("pass");
                    String realm = ec.getString("realm");

                    // An entry counts only with non-empty ip, user and realm; a missing field
                    // throws, and the inner catch skips just that entry. With several qualifying
                    // entries, serverIp and the DTMF codes end with the last one's values, and
                    // because addProxy() makes each new proxy the default, the last proxy added is
                    // the default.
                    if (ip.length() > 0 && user.length() > 0 && realm.length() > 0) {
                        serverIp = ip;

                        dtmfDoor = ec.getString("dtmf_door");
                        dtmfLight = ec.getString("dtmf_light");

                        // Modify IP string to include port number, when applicable.
                        if(!"null".equals(port) && port.length() > 0 && Integer.valueOf(port) > 0) {
                            ip += ":" + port;
                        }

                        addUser(user, pass, realm);
                        // The identity has the form sip:user@realm, which is what
                        // setDefaultProxyByIdentity() must be given to find this proxy.
                        addProxy("sip:" + user + "@" + realm, "sip:" + ip);

                        configured = true;
                    }
                } catch (Exception e) {
                    Log.e(e.getMessage());
                }
            }

            // With no complete entry the timer never starts, so the core is never iterated.
            if (configured) {
                SipClient.masterConfig = masterConfig;
                Log.i("Starting SIP client.");
                run();
            } else {
                Log.i("SIP registration not started: Configuration incomplete.");
            }
        } catch (Exception e) {
            Log.e(e.getMessage());
            e.printStackTrace();
        }
    }

    public boolean setDefaultProxyByIdentity(final String identity) {
        LinphoneProxyConfig[] confs = core.getProxyConfigList();
        for (int i = 0; i < confs.length; i++) {
            if (confs[i].getIdentity().equals(identity)) {
                core.setDefaultProxyConfig(confs[i]);
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the last front-facing camera in the list, or id 0 when none is front-facing.
     */
    private void setFrontCamAsDefault() {
        AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
        int camId = 0;
        for (AndroidCameraConfiguration.AndroidCamera androidCamera : cameras) {
            if (androidCamera.frontFacing)
                camId = androidCamera.id;
        }
        System.out.println("Setting camera: " + camId);
        core.setVideoDevice(camId);
    }

    /**
     * Copies both config files from raw resources on every call, overwriting earlier copies, and
     * then creates the core on them. A copy failure is only logged and core creation is still
     * attempted. A LinphoneCoreException is printed and the static core is not assigned.
     */
    public void initCore() {
        // The listener needs this client for the activity and for state updates; it receives the
        // core only after creation, through setCore below.
        SipListener listener = new SipListener(this);
        String basePath = activity.getFilesDir().getAbsolutePath();
        try {
            System.out.println("Copy Linphone config files, basePath: " + basePath);
            // The dot file becomes the user config and the other the factory config in the
            // createLinphoneCore call below.
            copyFromPackage(R.raw.linphonerc_default, ".linphonerc");
            copyFromPackage(R.raw.linphonerc_factory, "linphonerc");
            System.out.println("Copy Linphone config files: OK");
        } catch (IOException e) {
            Log.e(e);
        }
        try {
            core = factory.createLinphoneCore(listener,
                    basePath + "/.linphonerc",
                    basePath + "/linphonerc",
                    null,
                    activity.getApplicationContext());

            // Both UDP and TCP ports are set to -1, which Linphone takes as a randomly chosen
            // local port.
            LinphoneCore.Transports transports = core.getSignalingTransportPorts();
            transports.udp = -1;
            transports.tcp = -1;
            core.setSignalingTransportPorts(transports);
            // Video is enabled for capture and display, and the policy flags make the core start
            // and accept video automatically.
            core.enableVideo(true, true);
            core.setVideoPolicy(true, true);
            core.setNetworkReachable(true);
            listener.setCore(core);
            setFrontCamAsDefault();

            // The core handles at most one call at a time.
            core.setMaxCalls(1);

        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call adds a new proxy config, even for an identity already present. It uses the proxy
     * address also as the route, enables registration and makes the new config the default. A
     * LinphoneCoreException is only printed.
     */
    public void addProxy(final String identity, final String proxy) {
        LinphoneProxyConfig prxCfgs[] = core.getProxyConfigList();
        System.out.println("Current SIP proxies count: " + prxCfgs.length);
        try {
            System.out.println("Setting SIP proxy & route: " + proxy);

            LinphoneProxyConfig prxCfg = core.createProxyConfig();
            prxCfg.setIdentity(identity);
            prxCfg.setProxy(proxy);
            prxCfg.setRoute(proxy);

            Log.i(prxCfg.getAddress());
            System.out.println("Proxy route: " + prxCfg.getRoute());
            prxCfg.enableRegister(true);
            core.addProxyConfig(prxCfg);
            core.setDefaultProxyConfig(prxCfg);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
        prxCfgs = core.getProxyConfigList();
        System.out.println("New SIP proxies count: " + prxCfgs.length);
    }

    public void addUser(final String username, final String password, final String domain) {
        // The domain is passed as both the realm and the domain of the credentials.
        LinphoneAuthInfo authInfo = factory.createAuthInfo(username, password, domain, domain);
        core.addAuthInfo(authInfo);
        Log.d("addUser(): User '" + username + "' added. ");
    }

    public Activity getActivity() {
        return activity;
    }

    public void initButtonListeners() {}

    /**
     * Counts timer ticks; at 100 ms per tick, every 300th tick logs a marker, i.e. every 30
     * seconds.
     */
    private int tick = 0;
    /**
     * Starts a timer thread that runs the core's iterate() every 100 ms, beginning at once.
     * Linphone delivers its listener callbacks from within iterate(), so SipListener runs on this
     * thread.
     */
    public void run() {
        TimerTask mTask;
        mTimer = new Timer("Linphone scheduler");
        mTask = new TimerTask() {
            @Override
            public void run() {
                // The null check sits inside the lock because destroy() clears core under the same
                // lock. An exception from iterate() is logged and the next tick tries again.
                synchronized (SipClient.class) {
                    if (core != null) {
                        try {
                            core.iterate();
                        } catch (Exception e) {
                            Log.e("Error iterate(): " + e.getMessage());
                        }
                    }
                }
                tick++;
                if (tick % 300 == 0) {
                    Log.d(".");
                }
                // When the plugin reports it is no longer running, the client tears itself down;
                // cancelling the timer from inside its own task lets this tick finish and stops
                // the later ones.
                if (!SipPlugin.isRunning()) {
                    Log.e("The EisBaer is dead!");
                    SipClient.this.destroy();
                }
            }
        };
        mTimer.scheduleAtFixedRate(mTask, 0, 100);
    }

    /**
     * Stores both identities for later use, then opens VideoViewActivity with the camera URL and
     * display name as extras.
     */
    public void initVideoViews(String remoteSipUri, String myIdentity, String name, String camUrl) {
        setTargetIdentity(remoteSipUri);
        setMyIdentity(myIdentity);
        Intent intent = new Intent(activity, VideoViewActivity.class);
        intent.putExtra("camUrl", camUrl);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    public void destroyVideoViews() {

    }

    /**
     * Shared by all instances and by SipListener through getCore(); null before initCore()
     * succeeds and after destroy().
     */
    private static LinphoneCore core;

    public static LinphoneCore getCore() {
        return core;
    }

    /**
     * Registered through setVideoViewActivity(); finishVideoView() finishes and clears it.
     */
    private static VideoViewActivity videoViewActivity;

    public static void setVideoViewActivity(VideoViewActivity videoViewActivity) {
        SipClient.videoViewActivity = videoViewActivity;
    }

    public static VideoViewActivity getVideoViewActivity() {
        return videoViewActivity;
    }

    /**
     * Does nothing when no view is registered, so when both CallEnd and CallReleased arrive for
     * one call, the view is closed only once.
     */
    public static void finishVideoView() {
        if (videoViewActivity != null) {
            videoViewActivity.finish();
            videoViewActivity = null;
        }
    }

    /**
     * Set by SipListener when a call arrives.
     */
    private LinphoneCall incomingCall;
    /**
     * Updated by SipListener on every registration state change reported for any proxy.
     */
    private LinphoneCore.RegistrationState registrationState = LinphoneCore.RegistrationState.RegistrationNone;
    private String registrationMessage = "Nicht registriert.";
    public static Timer getmTimer() {
        return mTimer;
    }

    private static Timer mTimer;

    /**
     * The most recently constructed client; cleared by destroy().
     */
    private static SipClient instance;

    public static SipClient getInstance() {
        return instance;
    }

    /**
     * The timer is cancelled first so no further iterate() is scheduled on a core being destroyed,
     * and the lock waits for an iterate() that is running. All static state is cleared, whichever
     * instance this is called on.
     */
    public void destroy() {
        synchronized (SipClient.class) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (getCore() != null) {
                try {
                    getCore().destroy();
                } catch (Exception e) {
                    Log.e("Error destroying core: " + e.getMessage());
                }
                // Cleared so the timer's null check and callers of getCore() see no core after
                // teardown.
                core = null;
            }
            instance = null;
        }
    }

    private void copyAssetsFromPackage() throws IOException {
        Context con = activity.getApplicationContext();
        String basePath = con.getFilesDir().getAbsolutePath();

        Log.i("copyAssetsFromPackage() done. BasePath: " + basePath);
    }

    private void copyIfNotExist(int resourceId, String target) throws IOException {
        File lFileToCopy = new File(target);
        if (!lFileToCopy.exists()) {
            copyFromPackage(resourceId, lFileToCopy.getName());
        } else {
            Log.i("File exists: " + lFileToCopy.getName());
        }
    }

    /**
     * The target is a plain file name inside the app's private files directory, and an existing
     * file is overwritten. Data is copied in chunks of up to 8048 bytes.
     */
    private void copyFromPackage(int resourceId, String target) throws IOException {
        Context con = activity.getApplicationContext();

        FileOutputStream lOutputStream = con.openFileOutput(target, Context.MODE_PRIVATE);
        InputStream lInputStream = con.getResources().openRawResource(resourceId);
        int readByte;
        byte[] buff = new byte[8048];
        while ((readByte = lInputStream.read(buff)) != -1) {
            lOutputStream.write(buff, 0, readByte);
        }
        lOutputStream.flush();
        lOutputStream.close();
        lInputStream.close();
    }

    /**
     * Returns the compName of the first entry whose number equals user and whose ip or realm
     * equals domain, both compared ignoring case, or user@domain when none matches. Example: user
     * "101", domain "EXAMPLE.org" and an entry with number "101", realm "example.org" and compName
     * "Gate" give "Gate". Entries missing a field are skipped. masterConfig must already be set.
     */
    public static String getComponentName(String user, String domain) {

        String compName = user + "@" + domain;

        try {
            Iterator<String> keys = masterConfig.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject ec = masterConfig.getJSONObject(key);

                try {
                    String number = ec.getString("number");
                    String ip = ec.getString("ip");
                    String realm = ec.getString("realm");

                    Log.d("User: " + user + " = " + number + "?");
                    Log.d("Domain: " + domain + " = " + ip + "?");
                    Log.d("Domain: " + domain + " = " + realm + "?");

                    if (user.equalsIgnoreCase(number)) {
                        if (domain.equalsIgnoreCase(ip) || domain.equalsIgnoreCase(realm)) {
                            compName = ec.getString("compName");
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Do nothing.
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return compName;
    }

    /**
     * Uses the same matching as getComponentName() but returns the whole matching entry, or null
     * when none matches, so callers can read further fields such as cam_url.
     */
    public static JSONObject getComponent(String user, String domain) {

        try {
            Log.d("Get component for user: " + user + " domain: " + domain);

            Iterator<String> keys = masterConfig.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject ec = masterConfig.getJSONObject(key);

                try {
                    String number = ec.getString("number");
                    String ip = ec.getString("ip");
                    String realm = ec.getString("realm");

                    Log.d("User: " + user + " = " + number + "?");
                    Log.d("Domain: " + domain + " = " + ip + "?");
                    Log.d("Domain: " + domain + " = " + realm + "?");

                    if (user.equalsIgnoreCase(number)) {
                        if (domain.equalsIgnoreCase(ip) || domain.equalsIgnoreCase(realm)) {
                            return ec;
                        }
                    }
                } catch (Exception e) {
                    // Do nothing.
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    public static String getServerIp() {
        return serverIp;
    }

    public LinphoneCore.RegistrationState getRegistrationState() {
        return registrationState;
    }

    public void setRegistrationState(LinphoneCore.RegistrationState registrationState) {
        this.registrationState = registrationState;
    }

    public String getRegistrationMessage() {
        return registrationMessage;
    }

    public void setRegistrationMessage(String registrationMessage) {
        this.registrationMessage = registrationMessage;
    }

    public LinphoneCall getIncomingCall() {
        return incomingCall;
    }

    public void setIncomingCall(LinphoneCall incomingCall) {
        this.incomingCall = incomingCall;
    }

    public String getTargetIdentity() {
        return targetIdentity;
    }

    public void setTargetIdentity(String targetIdentity) {
        this.targetIdentity = targetIdentity;
    }

    public String getMyIdentity() {
        return myIdentity;
    }

    public void setMyIdentity(String myIdentity) {
        this.myIdentity = myIdentity;
    }

    public String getDtmfLight() {
        return dtmfLight;
    }

    public void setDtmfLight(String dtmfLight) {
        this.dtmfLight = dtmfLight;
    }

    public String getDtmfDoor() {
        return dtmfDoor;
    }

    public void setDtmfDoor(String dtmfDoor) {
        this.dtmfDoor = dtmfDoor;
    }

    public static JSONObject getMasterConfig() {
        return masterConfig;
    }

    public static void setMasterConfig(JSONObject masterConfig) {
        SipClient.masterConfig = masterConfig;
    }
}
