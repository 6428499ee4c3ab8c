/*
 * Implements the IDE services with stubs: persistSettings prints a fixed probe line to standard
 * output, and every other method does nothing or returns null or false.
 */
package com.ti.common.core.tests;

import com.ti.common.core.internal.IIDEServices;
import com.ti.common.core.internal.IPendingIDESettingsChange;

import java.io.File;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/** The IDE services of the test bundle: only persistSettings does something, it says so. */
public class Services implements IIDEServices {

    @Override
    public void persistSettings() {
        // This printed line is the only visible effect of the class, so output shows whether
        // persistSettings ran.
        System.out.println("probe.persistSettings");
    }

    /**
     * Every key reads as null, and setSetting stores nothing, so a value set here is never read
     * back.
     */
    @Override public Set<String> getSetting(String key) { return null; }
    @Override public void setSetting(String key, Set<String> value) { }
    @Override public IPendingIDESettingsChange newPendingSettingsChange() { return null; }
    @Override public boolean hasP2ProfileChanged() { return false; }
    @Override public File findFile_forReading(String fileName, Bundle bundle) { return null; }
    @Override public File getFile_forWriting(String fileName, Bundle bundle) { return null; }
    @Override public Version getVersion() { return null; }
    @Override public IPath getInstallLocation() { return null; }
    @Override public IPath getUtilsLocation() { return null; }
    @Override public IPath getBasePackageRepository() { return null; }
    /**
     * Returning false claims no project, like the false from hasP2ProfileChanged.
     */
    @Override public boolean handlesProject(IProject project) { return false; }
    /**
     * The runnable is dropped and never run.
     */
    @Override public void runWhenReady(Runnable r) { }
}
