/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

/** Security is not rebuilt: credentials name a domain and an identity, and are only required. */
public class DOFCredentials {
    private final DOFObjectID.Domain domain;
    private final DOFObjectID.Authentication identity;

    private DOFCredentials(DOFObjectID.Domain domain, DOFObjectID.Authentication identity) {
        this.domain = domain;
        this.identity = identity;
    }

    @Override
    public String toString() {
        return identity + " in " + domain;
    }

    public static final class Key {
        public static DOFCredentials create(DOFObjectID.Domain domain, DOFObjectID.Authentication identity, byte[] key) {
            if (key.length != 32) {
                throw new IllegalArgumentException("A key is 32 bytes.");
            }
            return new DOFCredentials(domain, identity);
        }
    }

    public static final class Password {
        public static DOFCredentials create(DOFObjectID.Domain domain, DOFObjectID.Authentication identity, String password) {
            return new DOFCredentials(domain, identity);
        }
    }
}
