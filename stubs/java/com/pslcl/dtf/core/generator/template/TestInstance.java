/*
 * Stand-in for DTF, the distributed test framework (see ../shared/DESIGN.md and the README): only
 * the members that this project calls, written from those callers.
 */
package com.pslcl.dtf.core.generator.template;

public class TestInstance {

    /** A step of a test instance, told by its text. */
    public static class Action {
        private final String text;

        public Action(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
