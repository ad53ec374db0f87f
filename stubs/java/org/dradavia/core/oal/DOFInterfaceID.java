/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

/** An interface ID, written as its string, e.g. [63:{0000}]. */
public class DOFInterfaceID {
    private final String id;

    private DOFInterfaceID(String id) {
        this.id = id;
    }

    public static DOFInterfaceID create(String id) {
        if (!id.matches("\\[\\d+:\\{[0-9A-Fa-f]+\\}\\]")) {
            throw new IllegalArgumentException("Not an interface ID: " + id);
        }
        return new DOFInterfaceID(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DOFInterfaceID && ((DOFInterfaceID) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
