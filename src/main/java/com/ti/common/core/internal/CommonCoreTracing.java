package com.ti.common.core.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

/**
 * Startup tracing of TI plugins: with the debug option
 * <code>com.ti.common.core/debug/pluginStartup</code> set to true, the end of each plugin start
 * prints the plugin's bundle and the milliseconds since its activator was constructed.
 */
public class CommonCoreTracing {

    private static final String OPTION_PLUGIN_STARTUP = "com.ti.common.core/debug/pluginStartup"; //$NON-NLS-1$

    private static final Map<Plugin, Long> startTimes = new ConcurrentHashMap<Plugin, Long>();

    public static void enterPluginStartup(Plugin plugin) {
        startTimes.put(plugin, System.currentTimeMillis());
    }

    public static void exitPluginStartup(Plugin plugin) {
        Long start = startTimes.remove(plugin);
        if (start != null && "true".equalsIgnoreCase(Platform.getDebugOption(OPTION_PLUGIN_STARTUP))) { //$NON-NLS-1$
            System.out.println("Plugin startup: " + plugin.getBundle().getSymbolicName() + " took " //$NON-NLS-1$ //$NON-NLS-2$
                    + (System.currentTimeMillis() - start) + " ms"); //$NON-NLS-1$
        }
    }
}
