/*
 * Stand-in for DTF, the distributed test framework (see ../shared/DESIGN.md and the README): only
 * the members that this project calls, written from those callers.
 */
package com.pslcl.dtf.core.artifact;

/** A file of a module, with the path it is placed at on a machine (its name until set). */
public class Artifact {
    private final Module module;
    private final String name;
    private String targetFilePath;

    Artifact(Module module, String name) {
        this.module = module;
        this.name = name;
        this.targetFilePath = name;
    }

    public Module getModule() {
        return module;
    }

    public String getName() {
        return name;
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }
}
