/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.core;

/** One account: identity, proxy and route, and whether it registers. */
public class LinphoneProxyConfig {
    private String identity, proxy, route;
    private LinphoneAddress address;
    boolean registerEnabled, registered;

    public void setIdentity(String identity) throws LinphoneCoreException {
        address = LinphoneAddress.parse(identity);
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public LinphoneAddress getAddress() {
        return address;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getRoute() {
        return route;
    }

    public void enableRegister(boolean enable) {
        registerEnabled = enable;
    }
}
