/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.core;

import android.content.Context;

public class LinphoneCoreFactory {
    /** The stand-in has no native log to switch. */
    public void setDebugMode(boolean enable, String tag) {
    }

    /** The config files are not read: the stand-in has no settings of its own. */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String userConfig,
            String factoryConfig, Object userData, Context context) throws LinphoneCoreException {
        return new LinphoneCore(listener);
    }

    public LinphoneAuthInfo createAuthInfo(String username, String password, String realm, String domain) {
        return new LinphoneAuthInfo(username, password, realm, domain);
    }
}
