/*
 * Gives core utility folders as subfolders of one directory, built by setInitializationData from
 * the workspace instance location and the extension data. That call must come first, since every
 * other method reads dir.
 */
package com.ti.common.core.tests;

import com.ti.common.core.internal.ICoreUtils2;
import com.ti.common.core.internal.utils.provider.ICoreUtilsProvider;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/** A core utils provider whose folders lie in the workspace under the contribution's name. */
public class Provider implements ICoreUtilsProvider, IExecutableExtension {

    protected IPath dir;

    @Override
    public void setInitializationData(IConfigurationElement config, String property, Object name) {
        // The data object is cast to String, so a non-string value throws ClassCastException; data
        // "a" gives the instance location path plus "/a".
        dir = new Path(Platform.getInstanceLocation().getURL().getPath()).append((String) name);
    }

    @Override
    public void setInstallDir(String installDir) {
        // Prints a key=value line to standard output whose key ends with the name appended to dir.
        System.out.println("probe.installDirOf." + dir.lastSegment() + "=" + installDir);
    }

    /**
     * Each getter appends a fixed segment, giving separate tmp, global and shared folders under
     * dir.
     */
    @Override public IPath getTemporaryFileDir() { return dir.append("tmp"); }
    @Override public IPath getGlobalFileDir() { return dir.append("global"); }
    @Override public IPath getSharedTemporaryFileDir() { return dir.append("shared"); }

    /** A provider that also gives the user home folder. */
    public static class Home extends Provider implements ICoreUtils2 {
        @Override public IPath getUserHomeDir() { return dir.append("home"); }
    }
}
