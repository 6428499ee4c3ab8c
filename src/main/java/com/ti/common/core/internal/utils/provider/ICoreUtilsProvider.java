package com.ti.common.core.internal.utils.provider;

import org.eclipse.core.runtime.IPath;

/**
 * Contributed through the <code>com.ti.common.core.coreUtilsProvider</code> extension point; the
 * contribution with the highest priority answers for {@link com.ti.common.core.CoreUtils}.
 */
public interface ICoreUtilsProvider {

    void setInstallDir(String installDir);

    IPath getTemporaryFileDir();

    IPath getGlobalFileDir();

    IPath getSharedTemporaryFileDir();

}
