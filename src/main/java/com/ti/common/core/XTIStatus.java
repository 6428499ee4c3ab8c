package com.ti.common.core;

import org.eclipse.core.runtime.Status;

/**
 * The status type created by {@link BaseTIPlugin#doCreateStatus(int, int, String, Throwable)}.
 */
public class XTIStatus extends Status
{
    public XTIStatus(int severity, String pluginId, int code, String message, Throwable exception)
    {
        super(severity, pluginId, code, message, exception);
    }
}
