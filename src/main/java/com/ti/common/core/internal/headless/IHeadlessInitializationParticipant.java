/*
 * Defines a pluggable step of the headless initialization run. A participant may supply a legacy
 * discovery path from the raw arguments. It may claim the discovery path options through the
 * output set and filter map, and that boolean answer decides whether later participants are asked.
 * It then runs with the result and returns an exit code. Impl adds a running maximum of result
 * codes and console helpers that lay out tasks, announced complex tasks and tab-indented subtasks;
 * its inner SubtaskProgressReporter routes reporter callbacks into subtask lines.
 */
package com.ti.common.core.internal.headless;

import java.io.FileFilter;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.equinox.app.IApplication;

public interface IHeadlessInitializationParticipant {

    public static final Integer EXIT_OK = IApplication.EXIT_OK;

    /**
     * Equal to 1, so it outranks EXIT_OK wherever the highest code is kept.
     */
    public static final Integer EXIT_ERROR = Initialize.EXIT_ERROR;

    public Set<IPath> getLegacyProductDiscoveryPathArgument(String[] args);

    public boolean processProductDiscoveryPathArgument(
            Set<IPath> arg_productDiscoveryPath, boolean arg_replace,
            boolean arg_restore, boolean arg_reset,
            Set<IPath> out_productDiscoveryPath,
            Map<IPath, FileFilter> out_productDiscoveryFilters);

    /**
     * @param incrementalMode
     *            This is the value of the <code>-ccs.incremental</code> command
     *            line argument.
     * @param args
     *            String arguments passed to the headless initialization launcher
     * @return the result code of this participant; the highest code of all
     *         participants is returned by {@link Initialize}.
     */
    public Integer run(Set<IPath> productDiscoveryPath,
            Map<IPath, FileFilter> productDiscoveryFilters,
            boolean incrementalMode, String profileTag, String[] args)
            throws CoreException;

    public static abstract class Impl implements
            IHeadlessInitializationParticipant {

        /**
         * True only when a value follows position i and does not start with "-": for {"-x","v"}
         * and i=0 this is 0 < 1 and "v", so true, while for {"-x"} it is false.
         */
        protected static boolean isParameterAvailable(String[] args, int i) {
            return i < args.length - 1 && !args[i + 1].startsWith("-");
        }

        private Integer resultCode = EXIT_OK;

        /**
         * Keeps the larger code, so EXIT_OK, then EXIT_ERROR, then EXIT_OK leaves 1; a null
         * argument would throw NullPointerException on unboxing.
         */
        protected void setResultCode(Integer resultCode) {
            if (resultCode > this.resultCode) {
                this.resultCode = resultCode;
            }
        }

        protected Integer getResultCode() {
            return this.resultCode;
        }

        private enum TaskType {
            SIMPLE, COMPLEX, ANNOUNCE_COMPLEX,
        }

        /**
         * Decides how the next start and end calls lay out their text; it is null until a task
         * starts, and endTask then prints nothing.
         */
        private TaskType currentTaskType;
        private TaskType previousTaskType;

        /**
         * Prints the message after a blank line and leaves the line open, so a following
         * startComplexTask or endTask finishes that same line.
         */
        protected void announceComplexTask(String message, Object... args) {
            print("\n" + message, args);
            this.previousTaskType = this.currentTaskType;
            this.currentTaskType = TaskType.ANNOUNCE_COMPLEX;
        }

        protected void startComplexTask(String message, Object... args) {
            // After an announcement the complex task title is appended to the announced line;
            // otherwise it starts after a blank line.
            if (this.currentTaskType == TaskType.ANNOUNCE_COMPLEX) {
                println(" " + message + ":", args);
            } else {
                println("\n" + message + ":", args);
                this.previousTaskType = this.currentTaskType;
            }
            this.currentTaskType = TaskType.COMPLEX;
        }

        protected void startSimpleTask(String message, Object... args) {
            // The blank line is skipped only when the last task was SIMPLE too, so consecutive
            // simple tasks form one block.
            if (this.currentTaskType != TaskType.SIMPLE) {
                print("\n");
            }
            // The "... " suffix leaves the line open so endTask can append the result to it.
            print(message + "... ", args);
            this.previousTaskType = this.currentTaskType;
            this.currentTaskType = TaskType.SIMPLE;
        }

        protected void startSubtask(String message, Object... args) {
            print("\t" + message + "... ", args);
        }

        protected void endSubtask(String message, Object... args) {
            println(message, args);
        }

        protected void endSubtask() {
            endSubtask("done!");
        }

        protected void failSubtask() {
            endSubtask("failed! See log for errors...");
        }

        /**
         * SIMPLE appends to the open line and COMPLEX prints a tab-indented line. ANNOUNCE_COMPLEX
         * closes the announced line with a colon, then switches to COMPLEX so later endTask calls
         * indent.
         */
        protected void endTask(String message, Object... args) {
            if (this.currentTaskType == TaskType.SIMPLE) {
                println(message, args);
            } else if (this.currentTaskType == TaskType.COMPLEX) {
                println("\t" + message, args);
            } else if (this.currentTaskType == TaskType.ANNOUNCE_COMPLEX) {
                println(":\n\t" + message, args);
                this.currentTaskType = TaskType.COMPLEX;
            }
        }

        protected void endTask() {
            endTask("Finished!");
        }

        protected void failTask() {
            endTask("Failed! See log for errors...");
        }

        private void println(String text, Object... args) {
            print(text + "\n", args);
        }

        /**
         * With no args the text is printed literally; with args it is a format string, so a
         * literal percent sign must then be written as %%.
         */
        private void print(String text, Object... args) {
            if (args.length == 0) {
                System.out.print(text);
            } else {
                System.out.format(text, args);
            }
        }

        /**
         * Being an inner class, each instance writes through the enclosing participant's subtask
         * methods: startTask opens a tab-indented line, endTask or failTask closes it, and note
         * prints a tab-indented full line.
         */
        public class SubtaskProgressReporter extends
                IHeadlessProgressReporter.Impl {

            @Override
            public void note(String message, Object... args) {
                endSubtask("\t" + message, args);
            }

            @Override
            public void startTask(String message, Object... args) {
                startSubtask(message, args);
            }

            @Override
            public void endTask(String message, Object... args) {
                endSubtask(message, args);
            }

            @Override
            public void endTask() {
                endSubtask();
            }

            @Override
            public void failTask() {
                failSubtask();
            }

        }

    }

}
