/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.core;

public class LinphoneCoreFactoryImpl extends LinphoneCoreFactory {
    private static final LinphoneCoreFactoryImpl INSTANCE = new LinphoneCoreFactoryImpl();

    public static LinphoneCoreFactory instance() {
        return INSTANCE;
    }
}
