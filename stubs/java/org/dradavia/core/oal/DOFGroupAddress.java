/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

public class DOFGroupAddress {
    private final DOFObjectID.Authentication group;

    public DOFGroupAddress(DOFObjectID.Authentication group) {
        this.group = group;
    }

    @Override
    public String toString() {
        return group.toString();
    }
}
