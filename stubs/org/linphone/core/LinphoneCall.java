/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.core;

public class LinphoneCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, Connected, StreamsRunning, CallUpdatedByRemote, CallEnd, CallReleased
    }

    private final LinphoneAddress remoteAddress;
    LinphoneCallParams params;
    State state = State.Idle;
    boolean terminated;

    LinphoneCall(LinphoneAddress remoteAddress, LinphoneCallParams params) {
        this.remoteAddress = remoteAddress;
        this.params = params;
    }

    public LinphoneAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Returns this call's own params, not params sent by a far end.
     */
    public LinphoneCallParams getRemoteParams() {
        return params;
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        return new LinphoneCallParams(params.getVideoEnabled());
    }
}
