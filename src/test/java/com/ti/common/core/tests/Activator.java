/*
 * Prints, while the test bundle starts, what assertNotInScopeOfPluginStartMethod answers inside a
 * start method; RuntimeTest expects false here and the message in the log.
 */
package com.ti.common.core.tests;

import com.ti.common.core.BaseTIPlugin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        System.out.println("probe.inStartScope=" + BaseTIPlugin.assertNotInScopeOfPluginStartMethod("test bundle start scope"));
    }

    @Override
    public void stop(BundleContext context) {
    }
}
