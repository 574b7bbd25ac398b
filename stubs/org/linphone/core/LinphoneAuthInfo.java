/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.core;

/** Credentials of one account, kept by the core. */
public class LinphoneAuthInfo {
    final String username, password, realm, domain;

    LinphoneAuthInfo(String username, String password, String realm, String domain) {
        this.username = username;
        this.password = password;
        this.realm = realm;
        this.domain = domain;
    }
}
