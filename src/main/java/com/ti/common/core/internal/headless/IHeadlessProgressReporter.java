/*
 * Defines a progress callback of tasks that start, end with a message or a default, or fail, with
 * notes in between. Impl makes every callback a no-op so subclasses override only what they print,
 * and Null is that silent reporter.
 */
package com.ti.common.core.internal.headless;

public interface IHeadlessProgressReporter {

    void note(String message, Object... args);

    void startTask(String message, Object... args);

    void endTask(String message, Object... args);

    void endTask();

    void failTask();

    public static abstract class Impl implements IHeadlessProgressReporter {

        @Override
        public void note(String message, Object... args) {
        }

        @Override
        public void startTask(String message, Object... args) {
        }

        @Override
        public void endTask(String message, Object... args) {
        }

        @Override
        public void endTask() {
        }

        @Override
        public void failTask() {
        }

    }

    public static class Null extends Impl {

    }

}
