/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the accounts, the calls and the video windows. Nothing goes over a network: every proxy
 * that registers is accepted, and the far end of a call answers at once. Events reach the listener
 * only inside iterate(), on the thread that calls it.
 */
public class LinphoneCore {
    /**
     * Only two registration states exist here, and only RegistrationOk is ever reported; linphone
     * also has progress, cleared and failed states.
     */
    public enum RegistrationState { RegistrationNone, RegistrationOk }

    /**
     * These enums are empty here, unlike linphone's enums of the same names, and the core never
     * passes any of them to its listener.
     */
    public enum GlobalState {}

    public enum EcCalibratorStatus {}

    public enum AuthMethod {}

    public enum RemoteProvisioningState {}

    public enum LogCollectionUploadState {}

    public static class Transports {
        public int udp, tcp;
    }

    private final LinphoneCoreListener listener;
    private final List<LinphoneProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final List<Runnable> events = new ArrayList<>();
    private final StringBuilder sentDtmf = new StringBuilder();
    private LinphoneProxyConfig defaultProxy;
    private Transports transports = new Transports();
    private Object videoWindow, previewWindow;

    LinphoneCore(LinphoneCoreListener listener) {
        this.listener = listener;
    }

    public void iterate() {
        List<Runnable> due;
        synchronized (this) {
            for (final LinphoneProxyConfig cfg : proxyConfigs) {
                if (cfg.registerEnabled && !cfg.registered) {
                    cfg.registered = true;
                    events.add(() -> listener.registrationState(this, cfg, RegistrationState.RegistrationOk, "Registration successful"));
                }
            }
            due = new ArrayList<>(events);
            events.clear();
        }
        for (Runnable event : due) {
            event.run();
        }
    }

    private void queue(LinphoneCall call, LinphoneCall.State... states) {
        for (LinphoneCall.State state : states) {
            events.add(() -> {
                synchronized (this) {
                    call.state = state;
                    if (state == LinphoneCall.State.CallReleased) {
                        calls.remove(call);
                    }
                }
                listener.callState(this, call, state, "Call " + state);
            });
        }
    }

    public synchronized void destroy() {
        events.clear();
        calls.clear();
        proxyConfigs.clear();
        authInfos.clear();
        defaultProxy = null;
    }

    public LinphoneProxyConfig createProxyConfig() {
        return new LinphoneProxyConfig();
    }

    public synchronized void addProxyConfig(LinphoneProxyConfig cfg) {
        proxyConfigs.add(cfg);
    }

    public synchronized LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    public synchronized void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxy = cfg;
    }

    public synchronized void addAuthInfo(LinphoneAuthInfo info) {
        authInfos.add(info);
    }

    public synchronized Transports getSignalingTransportPorts() {
        return transports;
    }

    public synchronized void setSignalingTransportPorts(Transports transports) {
        this.transports = transports;
    }

    /** The stand-in has no media, camera or network to set. */
    public void enableVideo(boolean capture, boolean display) {
    }

    public void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
    }

    public void setNetworkReachable(boolean reachable) {
    }

    public void setVideoDevice(int id) {
    }

    /**
     * No call limit is kept here, so receiveCall and invite always add a call.
     */
    public void setMaxCalls(int max) {
    }

    public void playDtmf(char number, int duration) {
    }

    public synchronized void setVideoWindow(Object window) {
        videoWindow = window;
    }

    public synchronized void setPreviewWindow(Object window) {
        previewWindow = window;
    }

    /**
     * Only the full sip:user@domain form is accepted, and any other text throws; linphone also
     * completes a bare user name with the default proxy's domain.
     */
    public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
        return LinphoneAddress.parse(url);
    }

    public LinphoneCallParams createCallParams(LinphoneCall call) {
        return new LinphoneCallParams(call != null && call.params.getVideoEnabled());
    }

    public LinphoneCall invite(String uri) throws LinphoneCoreException {
        return inviteAddressWithParams(interpretUrl(uri), createCallParams(null));
    }

    /** The far end answers: Connected, then StreamsRunning. */
    public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) {
        LinphoneCall call = new LinphoneCall(to, params);
        call.state = LinphoneCall.State.OutgoingInit;
        calls.add(call);
        queue(call, LinphoneCall.State.Connected, LinphoneCall.State.StreamsRunning);
        return call;
    }

    public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
        if (call.state != LinphoneCall.State.IncomingReceived || call.terminated) {
            throw new LinphoneCoreException("Call is not ringing");
        }
        call.params = params;
        queue(call, LinphoneCall.State.Connected, LinphoneCall.State.StreamsRunning);
    }

    public synchronized void terminateCall(LinphoneCall call) {
        if (!call.terminated) {
            call.terminated = true;
            queue(call, LinphoneCall.State.CallEnd, LinphoneCall.State.CallReleased);
        }
    }

    public synchronized boolean isInComingInvitePending() {
        for (LinphoneCall call : calls) {
            if (call.state == LinphoneCall.State.IncomingReceived && !call.terminated) {
                return true;
            }
        }
        return false;
    }

    /** The call placed or answered, until it ends. */
    public synchronized LinphoneCall getCurrentCall() {
        for (LinphoneCall call : calls) {
            switch (call.state) {
                case OutgoingInit:
                case Connected:
                case StreamsRunning:
                    return call;
                default:
            }
        }
        return null;
    }

    public boolean isIncall() {
        return getCurrentCall() != null;
    }

    /**
     * Digits are only recorded for getSentDtmf and are not sent anywhere. They are kept even when
     * no call is running.
     */
    public synchronized void sendDtmf(char number) {
        sentDtmf.append(number);
    }

    /** The door station calls: IncomingReceived comes at the next iterate(). */
    public synchronized LinphoneCall receiveCall(String from) throws LinphoneCoreException {
        LinphoneCall call = new LinphoneCall(interpretUrl(from), createCallParams(null));
        calls.add(call);
        queue(call, LinphoneCall.State.IncomingReceived);
        return call;
    }

    /** The door station reads the DTMF digits sent so far. */
    public synchronized String getSentDtmf() {
        return sentDtmf.toString();
    }
}
