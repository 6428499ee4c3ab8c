/*
 * Captures stdout while driving the task methods of IHeadlessInitializationParticipant.Impl and
 * its SubtaskProgressReporter, then compares the whole printed text. It also checks that the
 * result code only rises and what counts as an available parameter.
 */
package com.ti.common.core.internal.headless;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileFilter;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.Test;

class ParticipantOutputTest {

    /** A participant that prints what a test tells it to. */
    static class Printing extends IHeadlessInitializationParticipant.Impl {
        /**
         * The abstract hooks return neutral values; only the inherited printing and helper methods
         * are under test.
         */
        @Override public Set<IPath> getLegacyProductDiscoveryPathArgument(String[] args) { return null; }
        @Override public boolean processProductDiscoveryPathArgument(Set<IPath> a, boolean b, boolean c, boolean d,
                Set<IPath> e, Map<IPath, FileFilter> f) { return false; }
        @Override public Integer run(Set<IPath> a, Map<IPath, FileFilter> b, boolean c, String d, String[] e) { return EXIT_OK; }
    }

    @Test
    void outputReadsAsTheTaskMethodsPromise() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush keeps the buffer complete, and the finally block restores System.out even if a
        // step throws.
        System.setOut(new PrintStream(out, true));
        try {
            Printing p = new Printing();
            IHeadlessProgressReporter reporter = p.new SubtaskProgressReporter();
            p.startSimpleTask("A");
            p.endTask();
            p.startSimpleTask("B");
            p.endTask();
            // "C 100%" is expected to print literally, while "s%d" with 2 and "ok %s" with "x" are
            // formatted.
            p.startSimpleTask("C 100%");
            p.failTask();
            p.startComplexTask("D");
            reporter.startTask("s1");
            reporter.endTask();
            reporter.startTask("s%d", 2);
            reporter.failTask();
            reporter.note("n");
            // The Null reporter must print nothing into the captured text.
            new IHeadlessProgressReporter.Null().startTask("nothing");
            p.endTask();
            p.startSimpleTask("E");
            p.endTask();
            // An announced task followed by a started one is expected to print both names on one
            // header line, "F G:".
            p.announceComplexTask("F");
            p.startComplexTask("G");
            p.endTask("ok %s", "x");
            p.announceComplexTask("H");
            // The two endTask calls after announcing H each print an indented "Finished!".
            p.endTask();
            p.endTask();
            p.startSimpleTask("I");
            p.endTask();
        } finally {
            System.setOut(stdout);
        }
        assertEquals("\nA... Finished!\nB... Finished!\nC 100%... Failed! See log for errors...\n"
                + "\nD:\n\ts1... done!\n\ts2... failed! See log for errors...\n\tn\n\tFinished!\n"
                + "\nE... Finished!\n\nF G:\n\tok x\n\nH:\n\tFinished!\n\tFinished!\n\nI... Finished!\n", out.toString());
    }

    @Test
    void resultCodeOnlyRisesAndParametersMustNotStartWithADash() {
        Printing p = new Printing();
        // EXIT_OK after EXIT_ERROR must not lower the code, which stays 1.
        p.setResultCode(IHeadlessInitializationParticipant.EXIT_ERROR);
        p.setResultCode(IHeadlessInitializationParticipant.EXIT_OK);
        assertEquals(1, p.getResultCode());
        String[] args = {"-a", "b", "-c", "-d"};
        // Index 0 is followed by "b", so a parameter is available. Index 1 is followed by "-c",
        // which starts with a dash. Index 3 has nothing after it.
        assertTrue(Printing.isParameterAvailable(args, 0));
        assertFalse(Printing.isParameterAvailable(args, 1));
        assertFalse(Printing.isParameterAvailable(args, 2));
        assertFalse(Printing.isParameterAvailable(args, 3));
    }
}
