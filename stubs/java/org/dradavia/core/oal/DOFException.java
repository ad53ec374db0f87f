/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

public class DOFException extends Exception {
    public DOFException() {
    }

    public DOFException(String message) {
        super(message);
    }

    /** What follows the class name in a "fail" answer: a code or an item ID, or nothing. */
    String detail() {
        return "";
    }
}
