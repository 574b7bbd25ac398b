/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinphoneAddress {
    private static final Pattern SIP = Pattern.compile("\\s*(?:\"?([^\"<]*?)\"?\\s*<)?sip:([^@\\s<>]+)@([^:;>\\s]+)(?::\\d+)?[^>\\s]*>?\\s*");
    private final String displayName, userName, domain;

    private LinphoneAddress(String displayName, String userName, String domain) {
        this.displayName = displayName;
        this.userName = userName;
        this.domain = domain;
    }

    /** Reads [display name] sip:user@domain[:port][;params], the port and params dropped. */
    static LinphoneAddress parse(String text) throws LinphoneCoreException {
        Matcher m = SIP.matcher(text == null ? "" : text);
        if (!m.matches()) {
            throw new LinphoneCoreException("Not a SIP address: " + text);
        }
        return new LinphoneAddress(m.group(1), m.group(2), m.group(3));
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }
}
