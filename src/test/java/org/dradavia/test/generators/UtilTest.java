/*
 * Checks the artifact lookups of Util against a Generator that holds five modules: two Java
 * releases, a C module, a C# module and a data-transfer module. The sets helper turns each
 * artifact set it finds into a sorted "version: names" string, so results compare independently of
 * order. The tests cover version and dependency lookup, release filtering, machine preparation and
 * argument building.
 */
package org.dradavia.test.generators;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pslcl.dtf.core.artifact.Artifact;
import com.pslcl.dtf.core.artifact.Module;
import com.pslcl.dtf.core.generator.Generator;
import com.pslcl.dtf.core.generator.resource.Attributes;
import com.pslcl.dtf.core.generator.resource.Machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dradavia.test.generators.Util.Library;
import org.junit.Test;

public class UtilTest {
    /**
     * Each module's attribute map, e.g. platform=linux for the C module, ends up on a machine
     * prepared from its artifacts.
     */
    private final Module java = new Module("org.dradavia.core-java", "dof-oal", "7.0.5", Map.of("platform", "java"),
            "bin/provider", "lib/testing-dof-oal-7.0.5.jar", "lib/dof-oal-7.0.5.jar");
    private final Module oldJava = new Module("org.dradavia.core-java", "dof-oal", "6.0", Map.of(), "bin/provider", "lib/testing-dof-oal-6.0.jar");
    private final Module c = new Module("org.dradavia.core-c", "dof-oal", "8.0", Map.of("platform", "linux"),
            "bin/provider", "libexec/provider", "lib/libdof-oal.a", "lib/libdof-oal.so.8.0");
    private final Module csharp = new Module("org.dradavia.core-csharp", "dof-oal", "7.0.1", Map.of(), "bin/provider.exe", "bin/dof-oal.dll");
    private final Module dataTransfer = new Module("cst-iot-test", "data-transfer-java", "2.0.1", Map.of(),
            "bin/provider", "lib/testing-dof-data-transfer-2.0.1.jar");
    private final Generator generator = new Generator(java, oldJava, c, csharp, dataTransfer);
    private final Library[] all = Library.values();

    /** Each set as "version: artifact names", sorted. */
    private static List<String> sets(Iterable<Artifact[]> sets) {
        List<String> found = new ArrayList<>();
        for (Artifact[] set : sets) {
            // Labels the set with the version of its first artifact's module.
            StringBuilder text = new StringBuilder(set[0].getModule().getVersion() + ":");
            for (Artifact artifact : set) {
                text.append(' ').append(artifact.getName());
            }
            found.add(text.toString());
        }
        Collections.sort(found);
        return found;
    }

    @Test
    public void getVersionsFindsTheEndPointsOfEachLibrary() {
        // For Java both releases match, each pairing the provider with its testing jar and leaving
        // out the plain dof-oal jar.
        assertEquals(List.of("6.0: bin/provider lib/testing-dof-oal-6.0.jar", "7.0.5: bin/provider lib/testing-dof-oal-7.0.5.jar"),
                sets(Util.getVersions(generator, new Library[]{Library.Java}, "provider")));
        assertEquals(List.of("2.0.1: bin/provider lib/testing-dof-data-transfer-2.0.1.jar"), sets(Util.getVersions(generator, new Library[]{Library.DTJava}, "provider")));
        // COS takes both provider files of the C module and none of its lib files.
        assertEquals(List.of("8.0: bin/provider libexec/provider"), sets(Util.getVersions(generator, new Library[]{Library.COS}, "provider")));
        assertEquals(List.of("7.0.1: bin/provider.exe"), sets(Util.getVersions(generator, new Library[]{Library.CWIN}, "provider")));
    }

    @Test
    public void filteredAndCurrentVersionsLeaveOutOldReleases() {
        // The current-release filter drops 6.0 and also the data-transfer 2.0.1, while
        // getCurrentVersions keeps 2.0.1 alongside the same current releases.
        assertEquals(List.of("7.0.1: bin/provider.exe", "7.0.5: bin/provider lib/testing-dof-oal-7.0.5.jar", "8.0: bin/provider libexec/provider"),
                sets(Util.getVersionsFiltered(generator, all, Util.getCurrentReleaseFilter(), "provider")));
        assertEquals(List.of("2.0.1: bin/provider lib/testing-dof-data-transfer-2.0.1.jar", "7.0.1: bin/provider.exe",
                "7.0.5: bin/provider lib/testing-dof-oal-7.0.5.jar", "8.0: bin/provider libexec/provider"),
                sets(Util.getCurrentVersions(generator, all, "provider")));
    }

    @Test
    public void getDependenciesFindsEachLibrarysFiles() {
        // Each dependency file is a set of its own, so the two C lib files give two 8.0 entries;
        // the testing jars and the 6.0 module add nothing.
        assertEquals(List.of("7.0.1: bin/dof-oal.dll", "7.0.5: lib/dof-oal-7.0.5.jar", "8.0: lib/libdof-oal.a", "8.0: lib/libdof-oal.so.8.0"),
                sets(Util.getDependencies(generator, all, "dof-oal")));
    }

    @Test
    public void prepMachineBindsTheAttributesAndPlacesEachArtifact() throws Exception {
        Machine machine = new Machine("m1");
        Artifact[] artifacts = Util.getVersions(generator, new Library[]{Library.C}, "provider").iterator().next();
        List<String> actions = new ArrayList<>();
        Util.prepMachine(machine, new Attributes().putAll(Map.of("role", "provider")), artifacts).forEach(action -> actions.add(action.toString()));
        // Each artifact is deployed to the same relative path on the machine.
        assertEquals(List.of("deploy bin/provider to m1:bin/provider", "deploy libexec/provider to m1:libexec/provider"), actions);
        // The machine carries the module's platform=linux next to the role that was passed in.
        assertEquals("m1 {platform=linux, role=provider}", machine.toString());
        Artifact jar = Util.getDependencies(generator, new Library[]{Library.Java}, "dof-oal").iterator().next()[0];
        Util.setTargetName(jar);
        // setTargetName sets the target path to the artifact's own name.
        assertEquals("lib/dof-oal-7.0.5.jar", jar.getTargetFilePath());
    }

    @Test
    public void buildArgsPutsTheExtraArgumentsFirst() {
        // The extra "--server" comes before the given "--port 1".
        assertArrayEquals(new String[]{"--server", "--port", "1"}, Util.buildArgs(new String[]{"--port", "1"}, "--server"));
    }
}
