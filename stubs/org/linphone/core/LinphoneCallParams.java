/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.core;

public class LinphoneCallParams {
    private boolean videoEnabled;

    LinphoneCallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    /** No codec runs in the stand-in. */
    public PayloadType getUsedVideoCodec() {
        return null;
    }
}
