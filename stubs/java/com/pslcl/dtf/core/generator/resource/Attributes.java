/*
 * Stand-in for DTF, the distributed test framework (see ../shared/DESIGN.md and the README): only
 * the members that this project calls, written from those callers.
 */
package com.pslcl.dtf.core.generator.resource;

import java.util.Map;
import java.util.TreeMap;

public class Attributes {
    private final Map<String, String> values = new TreeMap<>();

    public Attributes() {
    }

    public Attributes(Attributes attributes) {
        values.putAll(attributes.values);
    }

    public Attributes putAll(Map<String, String> attributes) {
        values.putAll(attributes);
        return this;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
