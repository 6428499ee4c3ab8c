/*
 * Acts as the bundle's plugin object. A static instance is set and cleared through the base
 * class's singleton hooks, which lets static helpers reach logging and the bundle context.
 * Extension registry contributions are read lazily in synchronized methods and cached in instance
 * fields: IDE services, headless initialization participants, and per-product highlights and
 * resource explorer providers. Launch mode flags are derived from OSGi environment properties and
 * cached in static fields. getCurrentP2Context looks up the p2 agent service, retries reading the
 * running profile, and returns the profile together with its registry.
 */
package com.ti.common.core.internal;

import com.ti.common.core.BaseTIPlugin;
import com.ti.common.core.internal.headless.IHeadlessInitializationParticipant;
import com.ti.common.core.resource.explorer.CTIHighlightsProvider;
import com.ti.common.core.resource.explorer.CTIResourceContentProvider;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class CommonCorePlugin extends BaseTIPlugin {

    public static final String PLUGIN_ID = "com.ti.common.core"; //$NON-NLS-1$
    
    /*
     * Singleton access
     */
    private static CommonCorePlugin plugin; 
    
    /**
     * Set by getIDEServices on its first successful lookup; while it is still null, doStop skips
     * persisting settings.
     */
    private IIDEServices ideServices;
    
    /**
     * Created on the first call to getHeadlessInitializationParticipants and kept from then on.
     */
    private Set<IHeadlessInitializationParticipant> headlessInitializationParticipants;

    /**
     * Cache keyed by product bundle ID; any entry, even an empty set, stops the registry being
     * read again for that ID.
     */
    private Map<String, Set<CTIHighlightsProvider>> productHightlightsProviders = new HashMap<String, Set<CTIHighlightsProvider>>(); 

	private Map<String, Set<CTIResourceContentProvider>> resourceExplorerProviders = new HashMap<String, Set<CTIResourceContentProvider>>();
    
    /**
     * @see BaseTIPlugin#singletonInit
     */
    protected void singletonInit() {
        // Makes getDefault usable for the static log, status and mode helpers that go through it;
        // before this runs, getDefault returns null.
        plugin = this;
    }
    
    /**
     * @see BaseTIPlugin#singletonDispose()
     */
    protected void singletonDispose() {
        // After disposal getDefault returns null, so the static helpers that call it can no longer
        // be used.
        plugin = null;
    }
    
    public static CommonCorePlugin getDefault() {
        return plugin;
    }
    
    /*
     * Start and stop overrides
     */
    
    protected void doStop(BundleContext context) throws Exception {
        // The finally block makes sure the base class stop runs even if persisting settings
        // throws; that exception still propagates afterwards.
        try {
            // Settings are persisted only if getIDEServices created the object earlier; stopping
            // never triggers the extension lookup itself.
            if (ideServices != null) {
                ideServices.persistSettings();
            }
        } finally {
            super.doStop(context);
        }
    }
    
    /**
     * P2Context that holds profile and registry.
     */
    public class P2Context {
        public final IProfile profile;
        public final IProfileRegistry profileRegistry;
        
        /**
         * Private, so instances come only from getCurrentP2Context; as an inner class, each one
         * also holds a reference to the plugin instance.
         */
        private P2Context(IProfile profile, IProfileRegistry profileRegistry) {
            this.profile = profile;
            this.profileRegistry = profileRegistry;
        }
    }

    /**
     * Get the current P2 context (profile and profile registry) for 
     * the current product. Reading the profile is retried up to 20 times
     * if it fails.
     */
    public synchronized P2Context getCurrentP2Context() {

        BundleContext ctx = getBundle().getBundleContext();
        ServiceReference<?> srAgent = ctx.getServiceReference(IProvisioningAgent.SERVICE_NAME);
        // No registered provisioning agent means no p2 context, so callers must handle a null
        // result.
        if (srAgent == null)
            return null;
        IProvisioningAgent p2Agent = (IProvisioningAgent)ctx.getService(srAgent);
        IProfileRegistry p2ProfileRegistry = (IProfileRegistry)p2Agent.getService(IProfileRegistry.SERVICE_NAME);
        
        boolean hasAttemptFailedAtLeastOnce = false;
        IProfile p2Profile = null; 
        // Up to 20 attempts with a 500 ms pause after each failure, so the loop waits about 10
        // seconds in the worst case.
        for (int i = 0; i < 20; ++i) {
            try {
                p2Profile = p2ProfileRegistry.getProfile(IProfileRegistry.SELF);
                // The result is not used; the call only tests whether the registry can check the
                // profile, and a throw here counts as a failed attempt.
                p2ProfileRegistry.isCurrent(p2Profile);
                break;
            } catch (Exception x) {
                hasAttemptFailedAtLeastOnce = true;
                log(getClass().getSimpleName() + " - failed attempt to get p2 context: " + x.getMessage(), null);
                try {
                    // An interrupt during the pause is ignored and the next attempt follows.
                    Thread.sleep(500L);
                }
                catch (InterruptedException ix) {
                }
            }
        }
        // The profile is read once more whether or not the loop succeeded; if this read throws,
        // the exception reaches the caller instead of being logged.
        p2Profile = p2ProfileRegistry.getProfile(IProfileRegistry.SELF);
        // The recovery message is logged only when at least one attempt failed, so it pairs with
        // the earlier failure messages.
        if (hasAttemptFailedAtLeastOnce) {
            log(getClass().getSimpleName() + " - got p2 context..." , null);
        }
        return new P2Context(p2Profile, p2ProfileRegistry);
    }

    /*
     * Access to IIDEServices service
     */
    
    /**
     * Returns the current registered IDE services obtained from the
     * extension point on demand; may be <code>null</code> if there is none.
     */
    public synchronized IIDEServices getIDEServices() {
        // The registry is scanned again on every call while no object has been created, including
        // when the extension point has no contributions.
        if (ideServices == null) {
            IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
                    .getExtensionPoint("com.ti.common.core.ideServices");
            for (IExtension ext : extensionPoint.getExtensions()) {
                for (IConfigurationElement element : ext.getConfigurationElements()) {
                    try {
                        // Each successful creation replaces the previous one, so with several
                        // contributions the last one read is kept; a failed creation is logged and
                        // the scan goes on.
                        ideServices =
                                (IIDEServices)element.createExecutableExtension("class");
                    }
                    catch (CoreException cx) {
                        log(cx);
                    }
                }
            }
        }
        return ideServices;
    }
    
    public synchronized Set<IHeadlessInitializationParticipant> getHeadlessInitializationParticipants() {
        if( headlessInitializationParticipants == null ) {
            // The set is created before the scan and stored even if it stays empty, so the
            // registry is read once. LinkedHashSet keeps registry order, and the cached set itself
            // is returned to callers.
            headlessInitializationParticipants = new LinkedHashSet<IHeadlessInitializationParticipant>();

            IExtensionPoint extensionPoint = Platform.getExtensionRegistry()
            .getExtensionPoint("com.ti.common.core.headlessInitializationParticipants");
            for (IExtension ext : extensionPoint.getExtensions()) {
                for (IConfigurationElement element : ext.getConfigurationElements()) {
                    try {
                        headlessInitializationParticipants.add( (IHeadlessInitializationParticipant)element.createExecutableExtension("class") );
                    }
                    catch (CoreException cx) {
                        log(cx);
                    }
                }
            }
        }
        return headlessInitializationParticipants;
    }

    private static boolean isRemoteProtocol(String url) {
        if (url.startsWith("http:/") || url.startsWith("https:/") || url.startsWith("www.")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the product specific highlights providers.
     * 
     * @param bundleId The product bundle ID
     * @return Highlights providers
     */
    public synchronized Set<CTIHighlightsProvider> getProductHighlightsProviders(
            String bundleId) {

        // Providers are cached per bundle ID, and an empty result is cached too, so contributions
        // that appear in the registry later are not seen for that ID.
        Set<CTIHighlightsProvider> providers = productHightlightsProviders
                .get(bundleId);
        if (providers == null) {

            providers = new HashSet<CTIHighlightsProvider>();
            // First source: <bundleId>.highlightsProvider entries name a provider class. A missing
            // extension point is skipped, and a class that fails to load is logged and left out.
            IExtensionPoint ep = Platform.getExtensionRegistry()
                    .getExtensionPoint(bundleId + ".highlightsProvider");
            if (ep != null) {
                for (IExtension extension : ep.getExtensions()) {
                    for (IConfigurationElement element : extension
                            .getConfigurationElements()) {
                        try {
                            CTIHighlightsProvider provider = (CTIHighlightsProvider) element
                                    .createExecutableExtension("class");
                            providers.add(provider);
                        } catch (CoreException e) {
                            log(e);
                        }
                    }
                }
            }

            // Second source: <bundleId>.highlightsProvider2 entries are declarative; their label,
            // description, bundle and href attributes are wrapped in an anonymous provider instead
            // of loading a class.
            ep = Platform.getExtensionRegistry().getExtensionPoint(bundleId + ".highlightsProvider2");
            if (ep != null)
            {
                for (IExtension extension : ep.getExtensions())
                {
                    for (IConfigurationElement element : extension.getConfigurationElements())
                    {
                        try
                        {
                            final String label = element.getAttribute("label");
                            final String desc = element.getAttribute("description");
                            String pluginId = element.getAttribute("bundle");
                            String href = element.getAttribute("href");
                            // Hrefs starting with "liveaction:", absolute paths and remote URLs
                            // are kept as given; every other href is treated as a path inside a
                            // bundle. A missing href throws here and is caught below, so that
                            // element is skipped.
                            if (!(href.startsWith("liveaction:") || new Path(href).isAbsolute() || isRemoteProtocol(href)))
                            {
                                IPath hrefPath = null;
                                // With no bundle attribute, the href is resolved against the
                                // bundle that contributed the extension.
                                if (pluginId == null || pluginId.length() == 0)
                                    pluginId = element.getNamespaceIdentifier();
                                Bundle bundle = Platform.getBundle(pluginId);
                                if (bundle != null)
                                {
                                    URL url = bundle.getEntry(href);
                                    if (url != null)
                                    {
                                        // An entry found in the bundle is converted to a local
                                        // file URL so its path can be checked on disk.
                                        url = FileLocator.toFileURL(url);
                                        hrefPath = new Path(url.getPath());
                                    }
                                    else
                                    {
                                        // When the bundle has no such entry, the href is appended
                                        // to the bundle root's file path; for example, root
                                        // /opt/app/plugins/p/ and href docs/start.html give
                                        // /opt/app/plugins/p/docs/start.html.
                                        String bundlePath =
                                                FileLocator
                                                        .toFileURL(bundle.getEntry(""))
                                                        .getPath();
                                        hrefPath = new Path(bundlePath).append(href);
                                    }
                                    if (hrefPath != null && hrefPath.toFile().exists())
                                    {
                                        href = "file://" + hrefPath.toOSString();
                                    }
                                    else
                                    {
                                        log(new StringBuilder(
                                                "HightlightProvider2 - Invalid href ")
                                                .append(hrefPath.toOSString())
                                                .toString(), null);
                                        continue;
                                    }
                                }
                                else
                                {
                                    // An unknown bundle ID is logged and the element is skipped.
                                    log(new StringBuilder(
                                            "HightlightProvider2 - Invalid bundleId ")
                                            .append(pluginId).toString(), null);
                                    continue;
                                }
                            }
                            // A separate final copy is needed because href was reassigned above,
                            // and the anonymous class can capture only effectively final locals.
                            final String finalHref = href;
                            CTIHighlightsProvider provider = new CTIHighlightsProvider()
                            {
                                public String getLabel()
                                {
                                    return label;
                                }

                                public String getHref()
                                {
                                    return finalHref;
                                }

                                public String getDescription()
                                {
                                    return desc;
                                }
                            };
                            providers.add(provider);
                        }
                        catch (Exception e)
                        {
                            // Any exception from one element is logged and only that element is
                            // dropped; the scan continues with the next one.
                            log(e);
                        }
                    }
                }
            }

            productHightlightsProviders.put(bundleId, providers);
        }

        return providers;
    }

    /**
     * Returns the product specific resource content providers
     * 
     * @param bundleId The product bundle ID
     * @return Resource content providers
     */
    public synchronized Set<CTIResourceContentProvider> getResourceExplorerProviders(
            String bundleId) {

        Set<CTIResourceContentProvider> providers =
                resourceExplorerProviders.get(bundleId);
        // A cached set, even an empty one, is returned without reading the registry again.
        if (providers != null)
            return providers;

        providers = new HashSet<CTIResourceContentProvider>();

        IExtensionPoint ep;
        // First source: <bundleId>.resourceContentProvider entries name a provider class to
        // instantiate.
        ep = Platform.getExtensionRegistry().getExtensionPoint(
                bundleId + ".resourceContentProvider");
        if (ep != null) {
            IExtension[] extension = ep.getExtensions();

            for (IExtension e : extension) {
                for (IConfigurationElement element : e.getConfigurationElements()) {
                    try {
                        CTIResourceContentProvider provider = (CTIResourceContentProvider) element
                                .createExecutableExtension("class");
                        providers.add(provider);
                    } catch (CoreException x) {
                        log(x);
                    }
                }
            }
        }

        // Second source: <bundleId>.resourceContentProvider2 entries give a bundle and a path to
        // an explorer XML file, which is wrapped in a fixed provider.
        IExtensionPoint ep2 =
                Platform.getExtensionRegistry().getExtensionPoint(
                        bundleId + ".resourceContentProvider2");
        if (ep2 != null) {
            IExtension[] es = ep2.getExtensions();
            for (IExtension e : es) {
                for (IConfigurationElement element : e.getConfigurationElements()) {
                    String pluginId = element.getAttribute("bundle");
                    String explorerxml = element.getAttribute("path");
                    try {
                        // As with highlights, an empty or missing bundle attribute falls back to
                        // the contributing bundle.
                        if (pluginId == null || pluginId.length() == 0)
                            pluginId = element.getNamespaceIdentifier();
                        final Bundle bundle = Platform.getBundle(pluginId);
                        // An unknown bundle skips the element without writing a log entry.
                        if (bundle != null) {
                            URL url = bundle.getEntry(explorerxml);
                            // There is no fallback to the bundle root here; any exception while
                            // resolving the path is logged below and the element is skipped.
                            url = FileLocator.toFileURL(url);
                            final Path explorerFile = new Path(url.getPath());
                            CTIResourceContentProvider provider =
                                    new CTIResourceContentProvider() {
                                        public IPath getResourceXMLPath() {
                                            return explorerFile;
                                        }

                                        // Reports no change on every call; the XML path is fixed
                                        // when the provider is built.
                                        public boolean contentChanged() {
                                            return false;
                                        }
                                    };
                            providers.add(provider);
                        }
                    } catch (Exception x) {
                        log(x);
                    }
                }
            }
        }
        resourceExplorerProviders.put(bundleId, providers);
        return providers;
    }

    /**
     * Checks whether the file name is associated with the given content type.
     * Files with a "C" or "c" extension never count as C++ sources.
     */
    public static boolean isFileOfContentType(final String fileName, final String contentTypeID) {
        if (fileName == null)
            return false;
        // For the C++ source type, extensions C and c are rejected before the association check:
        // main.C and main.c give false, while main.cpp goes on to the content type manager.
        if ("org.eclipse.cdt.core.cxxSource".equals(contentTypeID)) {
            final String ext = Path.fromOSString(fileName).getFileExtension();
            if ("C".equals(ext))
                return false;
            if ("c".equals(ext))
                return false;
        }

        // Other content types, and C++ files with other extensions, depend on the file
        // associations registered for that content type.
        return Platform.getContentTypeManager().getContentType(contentTypeID)
                .isAssociatedWith(fileName);
    }

    /*
     * Environment info access
     */
    
    private static Boolean inInitializeMode;
    /**
     * Each flag is null until its method first runs and then holds the cached answer;
     * singletonDispose does not reset these static fields.
     */
    private static Boolean inHeadlessMode;
    private static Boolean inTestMode;
    private static Boolean inDebugMode;
    private static Boolean inCleanMode;
    private static Boolean inP2AppMode;
    
    public static boolean inInitializeMode() {
        if (inInitializeMode == null) {
            // The value is set to false before the lookup. If the lookup throws, false stays cached
            // and later calls return it without retrying. A missing application property gives
            // false.
            inInitializeMode = false;
            BundleContext bc = CommonCorePlugin.getDefault().getBundle().getBundleContext();
            ServiceReference<?> srEnvInfo = bc.getServiceReference(EnvironmentInfo.class);
            EnvironmentInfo ei = (EnvironmentInfo)bc.getService(srEnvInfo);
            String applicationId = ei.getProperty("eclipse.application");
            inInitializeMode = "com.ti.common.core.initialize".equals(applicationId);
        }
        return inInitializeMode;
    }    

    public static boolean inHeadlessMode() {
        if (inHeadlessMode == null) {
            inHeadlessMode = false;
            BundleContext bc = CommonCorePlugin.getDefault().getBundle().getBundleContext();
            ServiceReference<?> srEnvInfo = bc.getServiceReference(EnvironmentInfo.class);
            EnvironmentInfo ei = (EnvironmentInfo)bc.getService(srEnvInfo);
            String applicationId = ei.getProperty("eclipse.application");
            // Covers any application ID under com.ti.ccstudio.apps. plus the initialize
            // application, so whenever both lookups succeed, inInitializeMode being true implies
            // inHeadlessMode is true.
            inHeadlessMode = (applicationId != null && applicationId.startsWith("com.ti.ccstudio.apps.")) || "com.ti.common.core.initialize".equals(applicationId);
        }
        return inHeadlessMode;
    }    

    public static boolean inDevelopmentMode() {
        // Not cached; the platform is asked on every call.
        return Platform.inDevelopmentMode();
    }
    
    public static boolean inTestMode() {
        if (inTestMode == null) {
            inTestMode = false;
            BundleContext bc = CommonCorePlugin.getDefault().getBundle().getBundleContext();
            ServiceReference<?> srEnvInfo = bc.getServiceReference(EnvironmentInfo.class);
            EnvironmentInfo ei = (EnvironmentInfo)bc.getService(srEnvInfo);
            String applicationId = ei.getProperty("eclipse.application");
            // True for the Ant runner and the three listed test application IDs; any other ID, or
            // none, gives false.
            inTestMode = "org.eclipse.ant.core.antRunner".equals(applicationId) || 
                         "org.eclipse.test.uitestapplication".equals(applicationId) ||  
                         "org.eclipse.pde.junit.runtime.nonuithreadtestapplication".equals(applicationId) ||
                         "org.eclipse.pde.junit.runtime.uitestapplication".equals(applicationId);
        }
        return inTestMode;
    }    


    public static boolean inDebugMode() {
        if (inDebugMode == null) {
            inDebugMode = false;
            BundleContext bc = CommonCorePlugin.getDefault().getBundle().getBundleContext();
            ServiceReference<?> srEnvInfo = bc.getServiceReference(EnvironmentInfo.class);
            EnvironmentInfo ei = (EnvironmentInfo)bc.getService(srEnvInfo);
            // Any osgi.debug value counts; only an absent property gives false.
            inDebugMode = ei.getProperty("osgi.debug") != null;
        }
        return inDebugMode;
    }

    public static boolean inCleanMode() {
        if (inCleanMode == null) {
            inCleanMode = false;
            BundleContext bc = CommonCorePlugin.getDefault().getBundle().getBundleContext();
            ServiceReference<?> srEnvInfo = bc.getServiceReference(EnvironmentInfo.class);
            EnvironmentInfo ei = (EnvironmentInfo)bc.getService(srEnvInfo);
            // Boolean.valueOf is true only for "true", ignoring case; an absent property or any
            // other text gives false.
            inCleanMode = Boolean.valueOf(ei.getProperty("osgi.clean"));
        }
        return inCleanMode;
    }

    public static boolean inP2AppMode() {
        if (inP2AppMode == null) {
            inP2AppMode = false;
            BundleContext bc = CommonCorePlugin.getDefault().getBundle().getBundleContext();
            ServiceReference<?> srEnvInfo = bc.getServiceReference(EnvironmentInfo.class);
            EnvironmentInfo ei = (EnvironmentInfo)bc.getService(srEnvInfo);
            String applicationId = ei.getProperty("eclipse.application");
            // Only an exact match on the p2 application ID counts.
            inP2AppMode = "com.ti.ccstudio.p2app".equals(applicationId);
        }
        return inP2AppMode;
    }
    
    /*
     * Logging and status convenience methods 
     */
    
    public static IStatus createStatus(int severity, int code, String msg, Throwable t) {
        // These status and log helpers all go through getDefault, so they work only between
        // singletonInit and singletonDispose.
        return getDefault().doCreateStatus(severity, code, msg, t);
    }

    public static void log(IStatus status) {
        getDefault().doLog(status);
    }
    
    public static void log(Throwable t) {
        getDefault().doLog(t);
    }
    
    public static void log(String message, Throwable t) {
        getDefault().doLog(message, t);
    }
}
