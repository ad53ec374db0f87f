/*
 * Stand-in for DTF, the distributed test framework (see ../shared/DESIGN.md and the README): only
 * the members that this project calls, written from those callers.
 */
package com.pslcl.dtf.core.generator;

import com.pslcl.dtf.core.artifact.Artifact;
import com.pslcl.dtf.core.artifact.Module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class Generator {
    private final List<Module> modules;

    public Generator(Module... modules) {
        this.modules = Arrays.asList(modules);
    }

    /**
     * For each module of the organization and name (null matches any), the first artifact whose name
     * each pattern finds, in the patterns' order; a module where a pattern finds none is left out.
     */
    public Iterable<Artifact[]> createArtifactSet(String organization, String module, String... patterns) {
        List<Artifact[]> sets = new ArrayList<>();
        for (Module m : modules) {
            if ((organization != null && !organization.equals(m.getOrganization())) || (module != null && !module.equals(m.getName()))) {
                continue;
            }
            Artifact[] set = new Artifact[patterns.length];
            for (int i = 0; i < patterns.length; i++) {
                Pattern pattern = Pattern.compile(patterns[i]);
                set[i] = m.getArtifacts().stream().filter(a -> pattern.matcher(a.getName()).find()).findFirst().orElse(null);
            }
            if (!Arrays.asList(set).contains(null)) {
                sets.add(set);
            }
        }
        return sets;
    }
}
