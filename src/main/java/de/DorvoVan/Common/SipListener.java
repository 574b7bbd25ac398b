/*
 * Receives the Linphone core's callbacks for a SipClient and turns call state changes into UI
 * actions. An incoming call plays the default ringtone, stores the call in the client, and opens
 * the main activity and then VideoViewActivity with the caller's details from the static master
 * config. Connecting stops the ring and shows the connected text in the open video view, while an
 * ended or released call stops the ring and closes that view. Registration changes are copied into
 * the client. The core invokes these methods from iterate(), so they run on SipClient's timer
 * thread.
 */
package de.DorvoVan.Common;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneFriendList;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;
import org.linphone.mediastream.Log;

public class SipListener implements LinphoneCoreListener {

    /**
     * The client that owns this listener; it supplies the activity for context and intents and
     * receives call and registration state.
     */
    private SipClient parent;
    /**
     * The default system ringtone, looked up once in the constructor and reused for every incoming
     * call.
     */
    private Ringtone ring;
    private LinphoneCore core;

    public SipListener(SipClient parent) {
        this.parent = parent;
        Uri ringUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ring = RingtoneManager.getRingtone(parent.getActivity().getApplicationContext(),
                ringUri);
    }

    @Override
    public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
        System.out.println("globalState: " + message);
    }

    /**
     * Each state is tested by its own if in turn; since cstate equals at most one of the tested
     * values, at most one branch runs per callback besides the codec log.
     */
    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate,
                          String message) {
        System.out.println("callState: " + message);

        // Check video codec
        LinphoneCallParams params = call.getRemoteParams();
        // Remote params can be null, so the codec is logged only when both the params and a video
        // codec exist.
        PayloadType p = null;
        if (params != null) {
            p = params.getUsedVideoCodec();
            if (p != null) {
                System.out.println("Video codec: " + p.getMime());
            }
        }

        if (cstate == LinphoneCall.State.StreamsRunning) {
            Log.d("State: StreamsRunning");
            Log.d("Remote video enabled: " + call.getRemoteParams().getVideoEnabled());
            Log.d("Video enabled: " + call.getCurrentParamsCopy().getVideoEnabled());
        }

        if (cstate == LinphoneCall.State.CallUpdatedByRemote) {
            Log.d("State: CallUpdatedByRemote");
        }

        // Show incoming call dialog
        if (cstate == LinphoneCall.State.IncomingReceived) {

            System.out.println("INCOMING!!!");
            ring.play();

            // Stored so other code can reach the call through getIncomingCall().
            parent.setIncomingCall(call);

            Intent intent = new Intent(parent.getActivity(), VideoViewActivity.class);
            String user = call.getRemoteAddress().getUserName();
            String domain = call.getRemoteAddress().getDomain();
            String displayName = call.getRemoteAddress().getDisplayName();

            // Falls back to user@domain when no config entry matches.
            String compName = SipClient.getComponentName(user, domain);

            intent.putExtra("name", compName);
            intent.putExtra("user", user);
            intent.putExtra("domain", domain);
            intent.putExtra("display", displayName);

            try {
                JSONObject comp = SipClient.getComponent(user, domain);

                // Stays empty when no component matches. A matching entry without cam_url throws,
                // and the catch then leaves the intent without a camUrl extra.
                String camUrl = "";

                if(comp != null) {
                    camUrl = comp.getString("cam_url");
                }

                intent.putExtra("camUrl", camUrl);
            } catch (Exception e) {
                Log.e(e.getMessage());
            }

            // The main activity is started first, so the video view started next is shown above
            // it.
            Intent launch = new Intent(parent.getActivity().getApplicationContext(), SipPlugin.getMainClass());
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parent.getActivity().startActivity(launch);
            parent.getActivity().startActivity(intent);
        }

        // Stop ringing and show the connected text
        if (cstate == LinphoneCall.State.Connected) {
            Log.i("Call connected");
            if (ring.isPlaying()) {
                ring.stop();
            }
            VideoViewActivity videoViewActivity = SipClient.getVideoViewActivity();
            if (videoViewActivity != null) {

                // Example: stringConnected "Connected to %s" and a view named "Gate" give
                // "Connected to Gate".
                String connected = SipClient.getInstance().stringConnected;
                connected = connected.replace("%s", videoViewActivity.name);

                try {
                    videoViewActivity.updateText(connected);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Both states can arrive for one call; finishVideoView() does nothing the second time.
        if (cstate == LinphoneCall.State.CallEnd || cstate == LinphoneCall.State.CallReleased) {
            System.out.println("Anruf beendet!");
            if (ring.isPlaying()) {
                ring.stop();
            }
            SipClient.finishVideoView();
        }
    }

    @Override
    public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {
        System.out.println("callEncryptionChanged");
    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
        // Every proxy's report overwrites the single state kept in the client, so with several
        // proxies the client holds the most recent report.
        parent.setRegistrationState(state);
        parent.setRegistrationMessage(message);
        System.out.println("registrationState: " + state + ", " + message);
    }

    @Override
    public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url) {
        System.out.println("newSubscriptionRequest");
    }

    @Override
    public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {
        System.out.println("notifyPresenceReceived");
    }

    @Override
    public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
        System.out.println("messageReceived");
    }

    @Override
    public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
        System.out.println("dtmfReceived");
    }

    @Override
    public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data) {
        System.out.println("ecCalibrationStatus");
    }

    @Override
    public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {
        System.out.println("notifyReceived");
    }

    @Override
    public void show(LinphoneCore lc) {
        System.out.println("show");
    }

    @Override
    public void displayStatus(LinphoneCore lc, String message) {
        System.out.println("displayStatus: " + message);
    }

    @Override
    public void displayMessage(LinphoneCore lc, String message) {
        System.out.println("displayMessage()");
    }

    @Override
    public void displayWarning(LinphoneCore lc, String message) {
        System.out.println("displayWarning()");
    }

    /**
     * Called by SipClient.initCore() once the core has been created.
     */
    public void setCore(LinphoneCore core) {
        this.core = core;
    }

    @Override
    public void authInfoRequested(LinphoneCore lc, String realm, String username, String domain) {
        System.out.println("authInfoRequested: " + username + " " + realm + " " + domain);
    }

    @Override
    public void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method) {
    }

    @Override
    public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {
    }

    @Override
    public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) {
    }

    @Override
    public void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress) {
    }

    @Override
    public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) {
    }

    @Override
    public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) {
        return 0;
    }

    @Override
    public void friendListCreated(LinphoneCore lc, LinphoneFriendList list) {
    }

    @Override
    public void friendListRemoved(LinphoneCore lc, LinphoneFriendList list) {
    }

    @Override
    public void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {
    }

    @Override
    public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
    }

    @Override
    public void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
    }

    @Override
    public void networkReachableChanged(LinphoneCore lc, boolean enable) {
    }

    @Override
    public void notifyReceived(LinphoneCore lc, LinphoneEvent linphoneEvent, String s, LinphoneContent linphoneContent) {
    }

    @Override
    public void publishStateChanged(LinphoneCore lc, LinphoneEvent linphoneEvent, PublishState publishState) {
    }

    @Override
    public void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent linphoneEvent, SubscriptionState subscriptionState) {
    }

    @Override
    public void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate) {
    }

    @Override
    public void uploadProgressIndication(LinphoneCore lc, int offset, int total) {
    }

    @Override
    public void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info) {
    }
}
