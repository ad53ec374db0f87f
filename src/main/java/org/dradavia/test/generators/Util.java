/*
 * Helpers for test generators that turn library kinds and endpoint names into regex file patterns,
 * ask the Generator for matching artifact sets, and join the per-library results into one
 * Iterable. Version lists can then be narrowed, either by an organization#name#version key list or
 * by fixed per-organization rules, with duplicate artifact arrays dropped. Chosen artifacts are
 * deployed in a fixed order: the machine is bound with the first module's attributes, each
 * artifact gets a target path under bin, libexec or lib, and then deploy is called.
 */
package org.dradavia.test.generators;

import com.google.common.collect.Iterables;
import com.pslcl.dtf.core.artifact.Artifact;
import com.pslcl.dtf.core.generator.Generator;
import com.pslcl.dtf.core.generator.resource.Attributes;
import com.pslcl.dtf.core.generator.resource.Machine;
import com.pslcl.dtf.core.generator.template.TestInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Util
{
    /**
     * C and COS select the same pattern family, as do CSharp and CWIN, so listing both members of
     * a pair adds no extra set.
     */
    public enum Library {Java,C,CWIN,CSharp,COS,DTJava};

    /**
     * Each entry has the organization#name#version form that getVersionsFiltered builds from an
     * artifact's module, so this list can be passed there as the filter.
     */
    private static List<String> filterCurrent = Arrays.asList(new String[]{"org.dradavia.core-c#cos#7.0", "org.dradavia.core-c#dof-oal#8.0", "org.dradavia.core-c#dof-oal#7.1.6", "org.dradavia.core-csharp#dof-oal#7.0.1", "org.dradavia.core-java#dof-oal#7.0.5"});
    /**
     * Returns the shared list itself; it is fixed-size, but a caller's set call would change it
     * for every later caller.
     */
    public static List<String> getCurrentReleaseFilter()
    {
        return filterCurrent;
    }

    /**
     * Each library family adds one artifact set made of the endpoint patterns plus family-specific
     * ones, in the order Java, DTJava, C/COS, CSharp/CWIN; with no matching library the result is
     * empty. For endpoint "ep": Java uses bin/ep$ and the testing-dof-oal jar pattern, C uses
     * bin/ep$ and libexec/ep, CSharp uses bin/ep.exe$.
     */
    public static Iterable<Artifact[]> getVersions(Generator generator, Library [] libraries, String ...endPoints)
    {
        List<Library> libs = Arrays.asList(libraries);
        ArrayList<Iterable<Artifact[]>> artifactSets = new ArrayList<Iterable<Artifact[]>>();

        List<String> testFiles = new ArrayList<String>();
        List<String> binFiles = new ArrayList<String>();
        for (int c = 0; c < endPoints.length; c++) {
            testFiles.add("bin/"+endPoints[c]+"$");
            binFiles.add("bin/"+endPoints[c]);
        }

        if(libs.contains(Library.Java)) {
            ArrayList<String> artifacts = new ArrayList<String>(testFiles);
            artifacts.add("lib/testing-dof-oal-.+\\.jar$");
            Iterable<Artifact[]> moduleSet = generator.createArtifactSet(null, null, artifacts.toArray(new String[artifacts.size()]));
            artifactSets.add(moduleSet);
        }

        if(libs.contains(Library.DTJava)) {
            ArrayList<String> artifacts = new ArrayList<String>(testFiles);
            artifacts.add("lib/testing-dof-data-transfer-.+\\.jar$");
            Iterable<Artifact[]> moduleSet = generator.createArtifactSet(null, null, artifacts.toArray(new String[artifacts.size()]));
            artifactSets.add(moduleSet);
        }

        if(libs.contains(Library.C)||libs.contains(Library.COS)) {
            ArrayList<String> artifacts = new ArrayList<String>(testFiles);
            for (String endpoint : endPoints) {
                artifacts.add("libexec/"+endpoint);
            }
            Iterable<Artifact[]> moduleSet = generator.createArtifactSet(null, null,artifacts.toArray(new String[artifacts.size()]));
            artifactSets.add(moduleSet);
        }

        if(libs.contains(Library.CSharp)||libs.contains(Library.CWIN)) {
            ArrayList<String> artifacts = new ArrayList<String>(binFiles);
            // Rewrites each entry in place, so bin/ep becomes bin/ep.exe$.
            for (int c = 0; c < artifacts.size(); c++) {
                artifacts.set(c, artifacts.get(c)+".exe$");
            }
            Iterable<Artifact[]> moduleSet = generator.createArtifactSet(null, null, artifacts.toArray(new String[artifacts.size()]));
            artifactSets.add(moduleSet);
        }

        // Iterables.concat returns a lazy view that walks the sets in insertion order only when
        // the result is iterated.
        return Iterables.concat(artifactSets);
    }

    /**
     * Keeps only arrays whose first artifact's module gives an organization#name#version key
     * contained in filter; other artifacts in the array are not checked, and each array must be
     * non-empty. Order from getVersions is kept.
     */
    public static Iterable<Artifact []> getVersionsFiltered(Generator generator, Library [] libraries, List<String> filter, String ...endPoints) {

        Collection<Artifact[]>versions = new ArrayList<Artifact[]>();
        Set<List<Artifact>> seen = new HashSet<List<Artifact>>();
        for (Artifact[]item : Util.getVersions(generator, libraries, endPoints)) {
            if (filter.contains(item[0].getModule().getOrganization()+"#"+item[0].getModule().getName()+"#"+item[0].getModule().getVersion()))
                versions.add(item);
        }

        // arrays with equal contents count once, the first kept in place
        versions.removeIf(item -> !seen.add(Arrays.asList(item)));

        return versions;
    }

    /**
     * Like getVersionsFiltered but with fixed rules: organization and name match by substring,
     * version by exact equality, and arrays matching no rule are dropped.
     */
    public static Iterable<Artifact[]> getCurrentVersions(Generator generator, Library[] libraries, String ...endPoints) {

        Collection<Artifact[]>versions = new ArrayList<Artifact[]>();
        Set<List<Artifact>> seen = new HashSet<List<Artifact>>();
        for (Artifact[]item : Util.getVersions(generator, libraries, endPoints)) {

            // core-c is also a substring of core-csharp, so the second test keeps C# modules out
            // of this branch and lets them reach the core-csharp branch below.
            if (item[0].getModule().getOrganization().contains("core-c") && !item[0].getModule().getOrganization().contains("core-csharp"))
            {
                if (item[0].getModule().getName().contains("dof-oal"))
                {
                    if (item[0].getModule().getVersion().equals("7.1.6") || item[0].getModule().getVersion().equals("8.0") )
                        versions.add(item);
                }
                else if (item[0].getModule().getName().contains("cos")) {
                    if (item[0].getModule().getVersion().equals("7.0"))
                        versions.add(item);
                }
            }
            else if (item[0].getModule().getOrganization().contains("core-csharp"))
            {
                if (item[0].getModule().getName().contains("dof-oal"))
                {
                    if (item[0].getModule().getVersion().equals("7.0.1"))
                        versions.add(item);
                }
            }
            else if (item[0].getModule().getOrganization().contains("core-java"))
            {
                if (item[0].getModule().getName().contains("dof-oal"))
                {
                    if (item[0].getModule().getVersion().equals("7.0.5"))
                        versions.add(item);
                }
            }
            else if (item[0].getModule().getOrganization().contains("cst-iot-test")) {
                // Names are tested in order and the first contained match decides; a name matching
                // none adds nothing.
                if (item[0].getModule().getName().contains("c-dof-oal")) {
                    if (item[0].getModule().getVersion().equals("7.1.5") || item[0].getModule().getVersion().equals("7.1.3") || item[0].getModule().getVersion().equals("7.1.2") || item[0].getModule().getVersion().equals("8.0"))
                        versions.add(item);
                }
                else if (item[0].getModule().getName().contains("c-cos")) {
                    if (item[0].getModule().getVersion().equals("7.0"))
                        versions.add(item);
                }
                else if (item[0].getModule().getName().contains("java-dof-oal")) {
                    if (item[0].getModule().getVersion().equals("7.0.5"))
                        versions.add(item);
                }
                else if (item[0].getModule().getName().contains("csharp-dof-oal")) {
                    if (item[0].getModule().getVersion().equals("7.0.1"))
                        versions.add(item);
                }
                else if (item[0].getModule().getName().contains("data-transfer-c")) {
                    if (item[0].getModule().getVersion().equals("2.0.2"))
                        versions.add(item);
                }
                else if (item[0].getModule().getName().contains("data-transfer-java")) {
                    if (item[0].getModule().getVersion().equals("2.0.1"))
                        versions.add(item);
                }
            }
        }

        // arrays with equal contents count once, the first kept in place
        versions.removeIf(item -> !seen.add(Arrays.asList(item)));

        return versions;
    }

    /**
     * Builds patterns from one base name instead of endpoints; for "x", Java gives
     * lib/x-<anything>.jar, C and COS add two sets (static lib/libx.a and shared lib/libx.so with
     * optional numeric suffix), and CSharp gives bin/x.dll.
     */
    public static Iterable<Artifact []> getDependencies(Generator generator, Library [] libraries, String baseName)
    {
        List<Library> libs = Arrays.asList(libraries);
        ArrayList<Iterable<Artifact[]>> artifactSets = new ArrayList<>();

        if(libs.contains(Library.Java))
        {
            Iterable<Artifact[]> moduleSet = generator.createArtifactSet(null, null, "lib/"+baseName+"-.+\\.jar$");
            artifactSets.add(moduleSet);
        }

        if(libs.contains(Library.C)||libs.contains(Library.COS)) {
        	Iterable<Artifact[]> moduleSet = generator.createArtifactSet(null,  null,  "lib/lib" + baseName + ".a$");
        	artifactSets.add(moduleSet);
        	moduleSet = generator.createArtifactSet(null,  null,  "lib/lib" + baseName + "\\.so\\.*[.0-9]*$");  // .so & .so.n.n
        	artifactSets.add(moduleSet);
        }

        if(libs.contains(Library.CSharp)||libs.contains(Library.CWIN))
        {
            Iterable<Artifact[]> moduleSet = generator.createArtifactSet(null, null, "bin/"+baseName+".dll$");
            artifactSets.add(moduleSet);
        }

        return Iterables.concat(artifactSets);
    }

    public static List<TestInstance.Action> prepMachine(Machine machine, Attributes bindingAttributes, Artifact [] modules) throws Exception
    {
        return prepMachine(machine, bindingAttributes, modules, true);
    }

    /**
     * modules needs at least one artifact, since binding reads the first one's module attributes.
     * Binding comes before deploy, and target names are set before deploy so the deployed paths
     * use them.
     */
    public static List<TestInstance.Action> prepMachine(Machine machine, Attributes bindingAttributes, Artifact [] modules, boolean setTargetFiles) throws Exception
    {
        machine.bind(new Attributes(bindingAttributes).putAll(modules[0].getModule().getAttributes()));
        if (setTargetFiles)
            for(Artifact mod : modules)
                setTargetName(mod);

        return machine.deploy(modules);
    }

    /**
     * Keeps the part after the last slash, then picks the folder by a substring test on the full
     * name with bin checked first: bin/ep.exe stays bin/ep.exe, libexec/ep stays libexec/ep,
     * anything else goes under lib. A name containing bin anywhere goes under bin.
     */
    public static void setTargetName(Artifact artifact)
    {
        String toPlace = artifact.getName();
        if(toPlace.contains("/"))
            toPlace = toPlace.substring(toPlace.lastIndexOf("/") + 1);
        if (artifact.getName().contains("bin"))
            artifact.setTargetFilePath("bin/" + toPlace);
        else if(artifact.getName().contains("libexec"))
            artifact.setTargetFilePath("libexec/" + toPlace);
        else
        	artifact.setTargetFilePath("lib/" + toPlace);
    }


    /**
     * Puts extra first and args after, so buildArgs({"-v"}, "a", "b") returns {"a", "b", "-v"}.
     */
    public static String [] buildArgs(String [] args, String ...extra)
    {
        ArrayList<String> argsList = new ArrayList<String>(Arrays.asList(extra));
        Collections.addAll(argsList, args);
        return argsList.toArray(new String[argsList.size()]);
    }
}
