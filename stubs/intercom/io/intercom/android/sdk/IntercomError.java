// Stand-in for the Intercom SDK (see Intercom.java).
package io.intercom.android.sdk;

public class IntercomError {
}
