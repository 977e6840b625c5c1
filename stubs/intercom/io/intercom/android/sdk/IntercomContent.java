// Stand-in for the Intercom SDK (see Intercom.java).
package io.intercom.android.sdk;

import java.util.List;

public abstract class IntercomContent {
    public static class HelpCenterCollections extends IntercomContent {
        public final List<String> ids;

        public HelpCenterCollections(List<String> ids) {
            this.ids = ids;
        }
    }
}
