/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

public class DOFProviderException extends DOFException {
    private final DOFInterface.Exception exception;

    public DOFProviderException(DOFInterface.Exception exception, DOFValue[] values) {
        this.exception = exception;
    }

    @Override
    String detail() {
        return " " + exception.getItemID();
    }
}
