/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

/** An object ID, written as its string, e.g. [3:qa@testing.dradavia.org]. */
public class DOFObjectID {
    private final String id;

    DOFObjectID(String id) {
        if (!id.matches("\\[\\d+:\\S+\\]")) {
            throw new IllegalArgumentException("Not an object ID: " + id);
        }
        this.id = id;
    }

    public static DOFObjectID create(String id) {
        return new DOFObjectID(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DOFObjectID && ((DOFObjectID) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }

    public static class Authentication extends DOFObjectID {
        private Authentication(String id) {
            super(id);
        }

        public static Authentication create(String id) {
            return new Authentication(id);
        }
    }

    public static class Domain extends DOFObjectID {
        private Domain(String id) {
            super(id);
        }

        public static Domain create(String id) {
            return new Domain(id);
        }
    }
}
