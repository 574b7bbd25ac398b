/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.core;

import java.nio.ByteBuffer;

/** Called by the core from inside iterate(). */
public interface LinphoneCoreListener {
    /**
     * LinphoneCore here invokes only registrationState and callState, so handlers for the other
     * events never run with it.
     */
    void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);

    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate, String message);

    void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken);

    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage);

    void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url);

    void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf);

    void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);

    void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf);

    void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data);

    void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event);

    void show(LinphoneCore lc);

    void displayStatus(LinphoneCore lc, String message);

    void displayMessage(LinphoneCore lc, String message);

    void displayWarning(LinphoneCore lc, String message);

    void authInfoRequested(LinphoneCore lc, String realm, String username, String domain);

    void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method);

    void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats);

    void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message);

    void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress);

    void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size);

    int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size);

    void friendListCreated(LinphoneCore lc, LinphoneFriendList list);

    void friendListRemoved(LinphoneCore lc, LinphoneFriendList list);

    void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info);

    void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr);

    void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);

    void networkReachableChanged(LinphoneCore lc, boolean enable);

    void notifyReceived(LinphoneCore lc, LinphoneEvent linphoneEvent, String s, LinphoneContent linphoneContent);

    void publishStateChanged(LinphoneCore lc, LinphoneEvent linphoneEvent, PublishState publishState);

    void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent linphoneEvent, SubscriptionState subscriptionState);

    void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State cstate);

    void uploadProgressIndication(LinphoneCore lc, int offset, int total);

    void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info);
}
