/*
 * Stand-in for DTF, the distributed test framework (see ../shared/DESIGN.md and the README): only
 * the members that this project calls, written from those callers.
 */
package com.pslcl.dtf.core.generator.resource;

import com.pslcl.dtf.core.artifact.Artifact;
import com.pslcl.dtf.core.generator.template.TestInstance;

import java.util.ArrayList;
import java.util.List;

/** A machine that a test binds with attributes; it deploys nothing anywhere. */
public class Machine {
    private final String name;
    private Attributes attributes;

    public Machine(String name) {
        this.name = name;
    }

    public void bind(Attributes attributes) {
        this.attributes = attributes;
    }

    /** One action per artifact, placing it at its target file path. */
    public List<TestInstance.Action> deploy(Artifact... artifacts) {
        List<TestInstance.Action> actions = new ArrayList<>();
        for (Artifact artifact : artifacts) {
            actions.add(new TestInstance.Action("deploy " + artifact.getName() + " to " + name + ":" + artifact.getTargetFilePath()));
        }
        return actions;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
