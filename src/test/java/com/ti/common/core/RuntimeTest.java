/*
 * Starts the initialize application three times up front through Launch, then checks stdout, exit
 * codes, the Eclipse log and the p2 data area. main installs two core utils providers (priorities
 * 3 and 7), seeds external reference files and passes arguments that steer the test bundle's
 * participants. debug runs by product, with startup tracing, -clean and a legacy discovery path.
 * bare leaves out the base bundle and gets an empty install folder. Most assertions read the
 * probe.KEY lines that Probe prints.
 */
package com.ti.common.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's jobs inside the runtime: three shared runs of the initialize application (the
 * repository test makes two of its own), with the test bundle's participants printing what they
 * got and what the plug-in's services answer.
 */
class RuntimeTest {

    /**
     * The start of a provider element; each use appends ":DATA" and a priority, and Eclipse hands
     * the text after the colon to the class as its initialization data.
     */
    static final String PROVIDER = "<provider class=\"com.ti.common.core.tests/com.ti.common.core.tests.Provider";

    /**
     * Shared by every test, so each run happens once; the repository test makes its own Launch
     * because it runs twice.
     */
    static Launch main, debug, bare;

    @BeforeAll
    static void launch() throws Exception {
        // The Home provider at priority 7 outranks the plain one at 3. So core utils are expected
        // to answer with the high folders and a user home, and the low provider never gets
        // setInstallDir.
        main = new Launch(Files.createTempDirectory("main"), PROVIDER + ":low\" priority=\"3\"/>" + PROVIDER
                + "$Home:high\" priority=\"7\"/>", true);
        // The reference files go under the high provider's home folder, and each names refs itself
        // as its path so that path exists.
        Path refs = Files.createDirectories(main.workspace().resolve("high/home/ti/CCSExternalReferences"));
        String target = "path=" + refs + "\n";
        // Only tool_2_0_0_a is expected to survive. It is newer than tool_1_0_0_a, and 12.8.0 lies
        // in its 12.0 to 12.9 range. tool_3 needs at least 13.0, other allows at most 12.0, and
        // gone names a path that does not exist.
        Files.writeString(refs.resolve("tool_1_0_0_a"), "product.min.ver=12.0\n" + target);
        Files.writeString(refs.resolve("tool_2_0_0_a"), "product.min.ver=12.0\nproduct.max.ver=12.9\n" + target);
        Files.writeString(refs.resolve("tool_3_0_0_a"), "ccs.min.ver=13.0\n" + target);
        Files.writeString(refs.resolve("other_1_0_0_a"), "ccs.max.ver=12.0\n" + target);
        Files.writeString(refs.resolve("gone_1_0_0_a"), "path=/no/such/file\n");
        // The first and second participants return 3 and 2, and the run is expected to exit with
        // 3, the higher code. -first.probe makes the first participant call Probe.run.
        main.run(null, "-ccs.productDiscoveryPath:replace", "/p1;/p2", "-ccs.incremental", "-ccs.profileTag", "T1",
                "-ccs.removeP2Repositories", "file:/tmp/a;file:/tmp/b", "-first.probe", "-first.code", "3", "-second.code", "2");

        debug = new Launch(Files.createTempDirectory("debug"), PROVIDER + ":plain\" priority=\"5\"/>", true);
        // Startup tracing is switched on only for this run, which is why main's output must not
        // contain "Plugin startup".
        Path options = Files.writeString(debug.dir.resolve(".options"), "com.ti.common.core/debug/pluginStartup=true\n");
        // With -application stripped from the script, the product picks the application, so every
        // mode probe except debug and clean is expected to read false.
        debug.byProduct = true;
        // -second.handles makes the second participant claim the discovery path, so the third is
        // never asked. -first.throw makes the first fail, which is expected to give exit code 1
        // and a logged error.
        debug.run(null, "-debug", options.toString(), "-clean", "-second.legacy", "/L", "-second.handles", "-first.probe",
                "-first.throw");

        bare = new Launch(Files.createTempDirectory("bare"), null, false);
        // The empty install/eclipse folder has no DebugServer, which the bare run's debugServer
        // probe must report as an exception.
        bare.run(Files.createDirectories(bare.dir.resolve("install/eclipse")), "-first.probe");
    }

    @Test
    void initializeRunsParticipantsAndStoresTheProfileTag() throws Exception {
        // Participants print the paths and flags they got: "/p1;/p2" arrives as a set, with
        // replace true and restore and reset false.
        assertTrue(main.out.contains("first process [/p1, /p2] true false false\nsecond process"), main.out);
        assertTrue(main.out.contains("second run [/p1, /p2] true T1\nthird run [/p1, /p2] true T1"), main.out);
        assertTrue(main.out.contains("Removing p2 repositories:\n\tfile:/tmp/a "), main.out);
        assertTrue(main.out.matches("(?s).*file:/tmp/b +\\.\\.\\. done!.*"), main.out);
        assertFalse(main.out.contains("legacy"));
        assertEquals(3, main.code);
        assertTrue(main.p2("org.eclipse.equinox.p2.engine/profileRegistry/DefaultProfile.profile/state.properties")
                .contains("1700000000000.org.eclipse.equinox.p2.state.tag=T1"));
        // the workspace was saved
        assertTrue(main.workspace().resolve(".metadata/.plugins/org.eclipse.core.resources/.root").toFile()
                .list((folder, name) -> name.endsWith(".tree")).length > 0);
    }

    @Test
    void discoveryRoundsEndAtTheFirstAnswerAndAThrowingParticipantGivesAnError() throws Exception {
        // Each round stops at the first participant that answers. The legacy round stops at second
        // because it returned a path, and the process round stops there because second handles it.
        assertTrue(debug.out.contains("first legacy\nsecond legacy\nfirst process [/L] false false false\n"
                + "second process [/L] false false false\nfirst run"), debug.out);
        assertFalse(debug.out.contains("third legacy") || debug.out.contains("third process"));
        assertTrue(debug.out.contains("second run [/L] false null\nthird run [/L] false null"), debug.out);
        assertEquals(1, debug.code);
        assertTrue(debug.log().contains("thrown by first"));
        // bare passes no discovery path, so the third participant is expected to get null.
        assertTrue(bare.out.contains("third process null false false false"), bare.out);
        assertEquals(0, bare.code);
    }

    @Test
    void removesRepositoriesNamedInAFileFromBothManagersAndPrunesTheCache() throws Exception {
        Launch repos = new Launch(Files.createTempDirectory("repos"), null, true);
        String settings = "org.eclipse.equinox.p2.engine/profileRegistry/DefaultProfile.profile/.data/.settings/";
        // The line "a b" is not a URI. The run is expected to fail with 1 and leave r1 known to
        // both managers, yet the cache must still lose com.ti.prune while keeping
        // org.eclipse.keep.
        Path bad = Files.writeString(repos.dir.resolve("bad"), "file:/tmp/r1\na b\n");
        repos.run(null, "-first.add", "file:/tmp/r1;file:/tmp/r2", "-ccs.removeP2Repositories", bad.toString());
        assertEquals(1, repos.code, repos.out);
        for (String manager : new String[] {"metadata", "artifact"}) {
            assertTrue(repos.p2(settings + "org.eclipse.equinox.p2." + manager + ".repository.prefs").contains("/tmp/r1"));
        }
        String cache = repos.p2("org.eclipse.equinox.p2.core/cache/artifacts.xml");
        assertTrue(cache.contains("org.eclipse.keep") && !cache.contains("com.ti.prune"), cache);

        // A file of valid URIs must remove both repositories, printing "... done!" for each in
        // file order.
        Path good = Files.writeString(repos.dir.resolve("good"), "file:/tmp/r1\nfile:/tmp/r2\n");
        repos.run(null, "-ccs.removeP2Repositories", good.toString());
        assertEquals(0, repos.code, repos.out);
        assertTrue(repos.out.matches("(?s).*file:/tmp/r1 +\\.\\.\\. done!\n\tfile:/tmp/r2 +\\.\\.\\. done!.*"), repos.out);
        for (String manager : new String[] {"metadata", "artifact"}) {
            String known = repos.p2(settings + "org.eclipse.equinox.p2." + manager + ".repository.prefs");
            assertFalse(known.contains("/tmp/r1") || known.contains("/tmp/r2"), known);
        }
    }

    @Test
    void lifeCycleSetsAndClearsTheDefaultPersistsSettingsAndTracesStartup() {
        // stopped: getDefault() is null, the preferences were flushed; started again: it is set
        assertTrue(main.out.contains("probe.persistSettings\nprobe.lifeCycle=null true true\n"), main.out);
        assertTrue(debug.out.matches("(?s).*Plugin startup: com.ti.common.core took \\d+ ms.*"), debug.out);
        assertFalse(main.out.contains("Plugin startup"));
    }

    @Test
    void logsReachTheEclipseLogWithThisBundleAndTheSeverityTheCodePicks() throws Exception {
        String log = main.log();
        // Without an exception the entry is info (1), with one it is error (4). A CoreException is
        // logged with its own status, so it shows the tests bundle, warning (2) and code 5.
        assertTrue(log.matches("(?s).*!ENTRY com.ti.common.core 1 0 [^\n]*\n!MESSAGE probe info\n.*"), log);
        assertTrue(log.matches("(?s).*!ENTRY com.ti.common.core 4 0 [^\n]*\n!MESSAGE probe error\n.*"), log);
        assertTrue(log.matches("(?s).*!ENTRY com.ti.common.core.tests 2 5 [^\n]*\n!MESSAGE probe core\n.*"), log);
        assertEquals("XTIStatus com.ti.common.core 2 7", main.probe("status"));
    }

    @Test
    void preferencesAreTheInstanceNodeAndTheStartScopeIsDetected() throws Exception {
        assertEquals("/instance/com.ti.common.core", main.probe("prefsNode"));
        // Called from the test bundle's start method, the check is expected to answer false and
        // log its message. Called later from Probe, it answers true and logs nothing.
        assertEquals("false", main.probe("inStartScope"));
        assertEquals("true", main.probe("startScope"));
        assertTrue(main.log().contains("!MESSAGE test bundle start scope"));
        assertFalse(main.log().contains("not in start"));
    }

    @Test
    void configurationFolderIsCreatedPerBundle() {
        assertEquals(main.dir.resolve("configuration/com.ti.common.core.tests") + " true", main.probe("configLocation"));
    }

    @Test
    void installFactsComeFromThePropertiesFile() {
        assertEquals("12.8.0.00005", main.probe("ccsVersion"));
        assertEquals("/opt/ti/ccs", main.probe("installDir"));
    }

    @Test
    void debugServerFolderComesFromTheOverrideTheInstallOrAnError() {
        String folder = Launch.absolute("stubs/ccs/ccs_base/DebugServer").toString();
        // Without an override, both the returned folder and the ccs.debugServerDir property are
        // the install's DebugServer. With the property set to " /override ", that text is returned
        // with its spaces kept.
        assertEquals(folder + " " + folder, main.probe("debugServer"));
        assertEquals("[ /override ]", main.probe("debugServerOverride"));
        assertEquals("!java.lang.RuntimeException: java.lang.Exception: Debug Server cannot be found in this install!",
                bare.probe("debugServer"));
    }

    @Test
    void coreUtilsAskTheHighestPriorityProvider() {
        Path high = main.workspace().resolve("high");
        assertEquals(folders(high, high.resolve("home")), main.probe("coreUtils"));
        assertEquals(Launch.absolute("stubs") + "/", main.probe("installDirOf.high"));
        assertNull(main.probe("installDirOf.low"));
        Path plain = debug.workspace().resolve("plain");
        String tmp = System.getProperty("java.io.tmpdir");
        assertEquals(folders(plain, tmp), debug.probe("coreUtils"));
        // bare has no provider, so all four folders are expected to fall back to java.io.tmpdir.
        assertEquals("[" + tmp + ", " + tmp + ", " + tmp + ", " + tmp + "]", bare.probe("coreUtils"));
    }

    /** The temporary, global, shared temporary and user home folders that a provider's folder gives. */
    static String folders(Path provider, Object home) {
        return List.of(provider.resolve("tmp"), provider.resolve("global"), provider.resolve("shared"), home).toString();
    }

    @Test
    void referenceFilesAreTheNewestInRangeWithAnExistingPath() {
        assertEquals("[tool_2_0_0_a]", main.probe("refFiles"));
    }

    @Test
    void servicesAndP2ContextComeFromTheRuntime() {
        assertEquals("Services", main.probe("ideServices"));
        assertEquals("DefaultProfile", main.probe("p2"));
    }

    @Test
    void highlightsAndResourceProvidersResolveTheirEntries() throws Exception {
        String pluginXml = Launch.absolute("target/test-classes/plugin.xml").toString();
        // Sorted entries: an href naming a local file is expected to become a file URL, here the
        // test bundle's plugin.xml. A missing file is logged as invalid and dropped, while
        // absolute, liveaction and http hrefs pass unchanged.
        assertEquals("[abs|/abs/x.html|d, class|class.html|d, live|liveaction:do|d, rel|file://" + pluginXml
                + "|d, remote|http://host/x.html|d]", main.probe("highlights"));
        assertTrue(main.log().contains("HightlightProvider2 - Invalid href " + Launch.absolute("target/test-classes/missing.html")));
        assertEquals(new TreeSet<>(List.of("/class.xml|true", pluginXml + "|false")).toString(), main.probe("resources"));
        // An unknown plug-in id gives empty lists for both kinds of provider.
        assertEquals("0", main.probe("noProviders"));
    }

    @Test
    void contentTypesAnswerForTheirFilesButCFilesAreNeverCpp() {
        // a.cmd CMD, m.cpp CPP, system.xml SYSTEM_XML, m.c CPP, m.C CPP, m.c C, a.out OUT
        assertEquals("[true, true, true, false, false, true, true]", main.probe("contentTypes"));
    }

    @Test
    void runModesFollowTheApplicationAndLaunchOptions() {
        // initialize, headless, test, p2 app, debug, clean, development; the debug run has no
        // application property, as the product names the application
        assertEquals("[true, true, false, false, false, false, false]", main.probe("modes"));
        // The debug run comes by product, so only debug and clean are expected to be true.
        assertEquals("[false, false, false, false, true, true, false]", debug.probe("modes"));
    }
}
