/*
 * Holds shared constant values: string content-type ids for the source, object, executable and
 * tool files the core plugin deals with, plus one reusable URI instance.
 */
package com.ti.common.core;

import java.net.URI;

/**
 * Small collection of constants used throughout the core plugin.
 */
@SuppressWarnings({"nls", "javadoc"})
public abstract class CommonCoreConstants
{

    // The first seven ids are Eclipse CDT content-type ids. The ids prefixed with
    // com.ti.common.core share this package's name. Code that compares content types needs these
    // strings to match exactly.
    public static final String CONTENT_TYPE__C = "org.eclipse.cdt.core.cSource";
    public static final String CONTENT_TYPE__H = "org.eclipse.cdt.core.cHeader";
    public static final String CONTENT_TYPE__CPP = "org.eclipse.cdt.core.cxxSource";
    public static final String CONTENT_TYPE__HPP = "org.eclipse.cdt.core.cxxHeader";
    public static final String CONTENT_TYPE__ASM = "org.eclipse.cdt.core.asmSource";
    public static final String CONTENT_TYPE__OBJ = "org.eclipse.cdt.managedbuilder.core.compiledObjectFile";
    public static final String CONTENT_TYPE__OUT = "org.eclipse.cdt.managedbuilder.core.executableFile";
    public static final String CONTENT_TYPE__CMD = "com.ti.common.core.linkerCommandFile";
    public static final String CONTENT_TYPE__OPT = "com.ti.common.core.commandOptionFile";
    public static final String CONTENT_TYPE__SYSCONFIG = "com.ti.common.core.sysConfigScript";
    public static final String CONTENT_TYPE__SYSTEM_XML = "com.ti.common.core.systemProjectConfiguration";
    
    public static final URI EMPTY_URI = URI.create("");
}
