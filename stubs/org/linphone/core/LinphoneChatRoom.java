/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.core;

public interface LinphoneChatRoom {
}
