// Stand-in for the Intercom SDK (see Intercom.java).
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only name, e-mail and custom attributes; Intercom's builder also takes phone, company and
 * more.
 */
public class UserAttributes {
    public final String name;
    public final String email;
    public final Map<String, Object> customAttributes;

    private UserAttributes(Builder builder) {
        name = builder.name;
        email = builder.email;
        customAttributes = builder.customAttributes;
    }

    public static class Builder {
        private String name;
        private String email;
        private final Map<String, Object> customAttributes = new HashMap<>();

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder withCustomAttribute(String key, Object value) {
            customAttributes.put(key, value);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(this);
        }
    }
}
