/*
 * Fixed answers let RuntimeTest spot this class's entries: label "class" with the relative href
 * "class.html", and the resource XML "/class.xml" with changed content.
 */
package com.ti.common.core.tests;

import com.ti.common.core.resource.explorer.CTIHighlightsProvider;
import com.ti.common.core.resource.explorer.CTIResourceContentProvider;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/** A class contribution to both kinds of provider. */
public class Highlight implements CTIHighlightsProvider, CTIResourceContentProvider {
    @Override public String getLabel() { return "class"; }
    @Override public String getHref() { return "class.html"; }
    @Override public String getDescription() { return "d"; }
    @Override public IPath getResourceXMLPath() { return new Path("/class.xml"); }
    @Override public boolean contentChanged() { return true; }
}
