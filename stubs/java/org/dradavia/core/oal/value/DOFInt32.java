/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal.value;

import org.dradavia.core.oal.DOFType;
import org.dradavia.core.oal.DOFValue;

public class DOFInt32 extends DOFValue {
    public static final DOFType TYPE = new DOFType("int32");
    private final int value;

    public DOFInt32(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    /** Values travel in decimal. */
    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
