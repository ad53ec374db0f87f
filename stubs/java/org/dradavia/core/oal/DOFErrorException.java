/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

public class DOFErrorException extends DOFException {
    private final int code;

    private DOFErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public static DOFErrorException create(int code, String message, Throwable cause) {
        DOFErrorException e = new DOFErrorException(code, message);
        e.initCause(cause);
        return e;
    }

    @Override
    String detail() {
        return " " + code;
    }
}
