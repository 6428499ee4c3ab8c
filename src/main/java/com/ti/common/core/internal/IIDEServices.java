/*
 * Declares IDE-wide services on top of the settings contract: version, install, utility and
 * package repository locations, project handling, and deferred runnables.
 */
package com.ti.common.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Version;

public interface IIDEServices extends IIDESettings {

    Version getVersion();

    IPath getInstallLocation();

    IPath getUtilsLocation();

    IPath getBasePackageRepository();

    boolean handlesProject(IProject project);

    void runWhenReady(Runnable r);

}
