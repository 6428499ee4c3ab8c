package com.ti.common.core.internal;

import org.eclipse.core.runtime.IPath;

/**
 * The folders that {@link com.ti.common.core.CoreUtils} offers; a core utils provider that also
 * implements this interface supplies the user home folder too.
 */
public interface ICoreUtils2 {

    IPath getTemporaryFileDir();

    IPath getGlobalFileDir();

    IPath getSharedTemporaryFileDir();

    IPath getUserHomeDir();

}
