package com.ti.common.core.resource.explorer;

import org.eclipse.core.runtime.IPath;

/**
 * Provides the XML file that describes a product's resource explorer content.
 */
public interface CTIResourceContentProvider {

    IPath getResourceXMLPath();

    boolean contentChanged();

}
