/* Stand-in for the linphone SIP and video library: a plain replacement with no network, see README. */
package org.linphone.mediastream;

/** Logs as the project's own Log does. */
public class Log extends de.DorvoVan.Common.Log {
}
