/*
 * Runs inside the launched runtime when a participant gets "-NAME.probe", and prints one
 * "probe.KEY=VALUE" line per check of the common core plug-in's services, which Launch.probe reads
 * back. Each check is wrapped so a throw prints "!" plus the throwable and later checks still run.
 * Order matters: debugServerOverride sets the property that debugServer reads first, and lifeCycle
 * stops and restarts the plug-in last.
 */
package com.ti.common.core.tests;

import static com.ti.common.core.CommonCoreConstants.*;
import static com.ti.common.core.internal.CommonCorePlugin.*;

import com.ti.common.core.BaseTIPlugin;
import com.ti.common.core.CoreUtils;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.core.internal.ExternalReferenceParser;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/** Calls the plug-in's services inside the runtime and prints "probe.KEY=VALUE" lines. */
final class Probe {

    static final String ID = "com.ti.common.core.tests";

    static void p(String key, Callable<Object> value) {
        Object v;
        try {
            v = value.call();
        } catch (Throwable t) {
            // The "!" prefix marks a failure; RuntimeTest compares this whole text for the bare
            // run's debugServer.
            v = "!" + t;
        }
        System.out.println("probe." + key + "=" + v);
    }

    static void run() {
        // Fetched once, before lifeCycle restarts the bundle.
        CommonCorePlugin core = getDefault();
        p("modes", () -> Arrays.asList(inInitializeMode(), inHeadlessMode(), inTestMode(), inP2AppMode(),
                inDebugMode(), inCleanMode(), inDevelopmentMode()));
        p("ccsVersion", BaseTIPlugin::getCCSVersion);
        p("installDir", BaseTIPlugin::getInstallDir);
        // Prints the returned folder and the system property next to each other so the test can
        // compare them.
        p("debugServer", () -> BaseTIPlugin.setDSEnvironmentVariable() + " " + System.getProperty("ccs.debugServerDir"));
        p("debugServerOverride", () -> {
            // The spaces are deliberate: the test expects the value back untouched inside the
            // brackets.
            System.setProperty("ccs.debugServerDir", " /override ");
            return "[" + BaseTIPlugin.setDSEnvironmentVariable() + "]";
        });
        p("coreUtils", () -> {
            CoreUtils u = CoreUtils.instance();
            return Arrays.asList(u.getTemporaryFileDir(), u.getGlobalFileDir(), u.getSharedTemporaryFileDir(), u.getUserHomeDir());
        });
        p("refFiles", () -> Arrays.stream(ExternalReferenceParser.getReferenceFiles()).map(File::getName).sorted()
                .collect(Collectors.toList()));
        // "m.c" and "m.C" are also asked as CPP and expected false, while "m.c" as C is true.
        p("contentTypes", () -> Arrays.asList(isFileOfContentType("a.cmd", CONTENT_TYPE__CMD),
                isFileOfContentType("m.cpp", CONTENT_TYPE__CPP), isFileOfContentType("system.xml", CONTENT_TYPE__SYSTEM_XML),
                isFileOfContentType("m.c", CONTENT_TYPE__CPP), isFileOfContentType("m.C", CONTENT_TYPE__CPP),
                isFileOfContentType("m.c", CONTENT_TYPE__C), isFileOfContentType("a.out", CONTENT_TYPE__OUT)));
        p("ideServices", () -> core.getIDEServices().getClass().getSimpleName());
        p("p2", () -> core.getCurrentP2Context().profile.getProfileId());
        p("highlights", () -> core.getProductHighlightsProviders(ID).stream()
                .map(h -> h.getLabel() + "|" + h.getHref() + "|" + h.getDescription()).sorted().collect(Collectors.toList()));
        p("resources", () -> core.getResourceExplorerProviders(ID).stream()
                .map(r -> r.getResourceXMLPath() + "|" + r.contentChanged()).sorted().collect(Collectors.toList()));
        p("noProviders", () -> core.getProductHighlightsProviders("no.such").size() + core.getResourceExplorerProviders("no.such").size());
        p("status", () -> {
            // No exception is given; the test expects an XTIStatus carrying the core plug-in's id,
            // warning severity and code 7.
            IStatus s = createStatus(IStatus.WARNING, 7, "m", null);
            return s.getClass().getSimpleName() + " " + s.getPlugin() + " " + s.getSeverity() + " " + s.getCode();
        });
        log("probe info", null);
        log("probe error", new Exception("x"));
        // Logs the exception's own status, so the entry keeps this bundle's id, warning severity
        // and code 5 instead of the core plug-in's.
        log(new CoreException(new Status(IStatus.WARNING, ID, 5, "probe core", null)));
        p("prefsNode", () -> core.getPreferences().absolutePath());
        p("startScope", () -> BaseTIPlugin.assertNotInScopeOfPluginStartMethod("not in start"));
        p("configLocation", () -> {
            IPath l = BaseTIPlugin.getConfigurationLocation(Platform.getBundle(ID));
            return l + " " + l.toFile().isDirectory();
        });
        p("lifeCycle", () -> {
            Bundle bundle = core.getBundle();
            // Written before stop so that the flush done on stopping can be seen in the .prefs
            // file.
            core.getPreferences().put("probe", "1");
            bundle.stop();
            Object stopped = getDefault();
            // The settings file sits under the instance location's .metadata; finding "probe=1"
            // there proves the preferences were written out.
            boolean flushed = Files.readString(Paths.get(Platform.getInstanceLocation().getURL().getPath(),
                    ".metadata/.plugins/org.eclipse.core.runtime/.settings/com.ti.common.core.prefs")).contains("probe=1");
            // Restarted so that getDefault is set again and later runs find the plug-in active.
            bundle.start();
            return stopped + " " + flushed + " " + (getDefault() != null);
        });
    }

    /** Makes the given repositories known to both p2 managers, and puts two descriptors in the cache repository. */
    static void addRepositories(String uris) throws CoreException {
        // The provisioning agent comes from the OSGi service registry through this bundle's
        // context.
        BundleContext ctx = FrameworkUtil.getBundle(Probe.class).getBundleContext();
        IProvisioningAgent agent = ctx.getService(ctx.getServiceReference(IProvisioningAgent.class));
        IArtifactRepositoryManager artifacts = agent.getService(IArtifactRepositoryManager.class);
        for (String uri : uris.split(";")) {
            agent.getService(IMetadataRepositoryManager.class).addRepository(URI.create(uri));
            artifacts.addRepository(URI.create(uri));
        }
        // The cache repository lives under the p2 core data area. One descriptor is meant to be
        // kept and one pruned when repositories are removed.
        URI cache = URIUtil.append(agent.getService(IAgentLocation.class).getDataArea("org.eclipse.equinox.p2.core"), "cache/");
        IArtifactRepository repository = artifacts.loadRepository(cache, null);
        for (String id : List.of("org.eclipse.keep", "com.ti.prune")) {
            repository.addDescriptor(repository.createArtifactDescriptor(
                    repository.createArtifactKey("osgi.bundle", id, Version.create("1.0.0"))), null);
        }
    }
}
