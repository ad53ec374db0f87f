/*
 * Stand-in for DTF, the distributed test framework (see ../shared/DESIGN.md and the README): only
 * the members that this project calls, written from those callers.
 */
package com.pslcl.dtf.core.artifact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A module: organization, name, version, attributes and its artifacts by file name. */
public class Module {
    private final String organization;
    private final String name;
    private final String version;
    private final Map<String, String> attributes;
    private final List<Artifact> artifacts = new ArrayList<>();

    public Module(String organization, String name, String version, Map<String, String> attributes, String... artifactNames) {
        this.organization = organization;
        this.name = name;
        this.version = version;
        this.attributes = attributes;
        for (String artifactName : artifactNames) {
            artifacts.add(new Artifact(this, artifactName));
        }
    }

    public String getOrganization() {
        return organization;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public List<Artifact> getArtifacts() {
        return artifacts;
    }
}
