package com.ti.common.core;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.core.internal.CommonCoreTracing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.MessageFormat;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.internal.framework.BundleContextImpl;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * This class can be used as the base class to simplify implementing bundle
 * activators for TI plugins.
 * <p>
 * Subclasses are suggested to override the following methods:
 * <ul>
 * <li> {@link #internalStart(BundleContext)}
 * <li> {@link #doStart(BundleContext)}
 * <li> {@link #doStop(BundleContext)}
 * <li> {@link #singletonInit()}
 * <li> {@link #singletonDispose()}
 * </ul>
 * @see #start(BundleContext)
 * @see #stop(BundleContext)
 */
public abstract class BaseTIPlugin extends Plugin
{

    // Constants
    
    private static final String DEBUG_SERVER_FOLDER = "ccs.debugServerDir"; //$NON-NLS-1$

    // Static Objects
    
    private static Version ccsVersion = null;
    private static IPath installDir = null;

    // Objects

    private IEclipsePreferences preferences;
    private IPath configLocation;
    
    // Constructor
    
    protected BaseTIPlugin()
    {
        // NOTE: For tracing support
        CommonCoreTracing.enterPluginStartup(this);
    }
    
    // Lifecycle Methods
    
    @Override
    public final void start(BundleContext context) throws Exception
    {
        // The base Plugin is started before any subclass hook runs, so the bundle and log are
        // usable inside singletonInit, internalStart and doStart.
        super.start(context);
        try
        {
            // Order is singletonInit, then internalStart, then doStart; a hook that throws skips
            // the later ones.
            singletonInit();
            internalStart(context);
            doStart(context);
        }
        finally
        {
            // NOTE: For tracing support
            CommonCoreTracing.exitPluginStartup(this);
        }
    }
    
    /**
     * Unlike start, the base Plugin is stopped first and the subclass doStop runs afterwards.
     */
    @Override
    public final void stop(BundleContext context) throws Exception
    {
        super.stop(context);
        try
        {
            doStop(context);
        }
        finally
        {
            // Runs even when doStop throws, so singleton state is always released and preferences
            // still get flushed.
            singletonDispose();
            
            if (preferences != null)
            {
                // Persists pending preference changes; clearing the field makes a later
                // getPreferences fetch the node again.
                preferences.flush();
                preferences = null;
            }
        }
    }

    /**
     * Intended to be overridden for "internal" plugin initialization that
     * should remain unaffected in case we move around code in the subclass.
     * <p>
     * The default implementation of this method does nothing.
     * </p>
     * @param context the current bundle context
     * @throws Exception in case of problems during class initialization
     */
    protected void internalStart(BundleContext context) throws Exception
    {
        // Do nothing by default
    }
    
    /**
     * This is the custom start method provided for subclasses.
     * <p>
     * The default implementation of this method does nothing.
     * </p>
     * @param context the current bundle context
     * @throws Exception in case of problems during class initialization
     */
    protected void doStart(BundleContext context) throws Exception
    {
        // Do nothing by default
    }

    /**
     * This is the custom stop method provided for subclasses.
     * <p>
     * The default implementation of this method does nothing.
     * </p>
     * @param context the current bundle context
     * @throws Exception in case of problems during plugin shutdown
     */
    protected void doStop(BundleContext context) throws Exception
    {
        // Do nothing by default
    }
    
    /**
     * Provides custom initialization for singleton implementations.
     */
    protected abstract void singletonInit();
    
    /**
     * Provides custom disposal for singleton implementations.
     */
    protected abstract void singletonDispose();

    /**
     * Returns the instance-scope preferences node of this plugin, keyed by
     * the bundle symbolic name.
     * @return the preferences node of the plugin
     */
    public synchronized IEclipsePreferences getPreferences()
    {
        if (preferences == null)
        {
            // Only logs with a stack trace when called during a bundle start; the node is still
            // fetched and returned either way.
            assertNotInScopeOfPluginStartMethod("Preferences accessed in the scope of Plugin.start()!");
            preferences = InstanceScope.INSTANCE.getNode(getBundle().getSymbolicName());
        }
        return preferences;
    }

    /**
     * Walks the current call stack for the framework's BundleContextImpl.start frame. Returns
     * false and logs when one is found, true otherwise. A null message suppresses the log entry.
     */
    public static boolean assertNotInScopeOfPluginStartMethod(String logMessage)
    {
        // Created only to capture the stack; it is also passed to the log so the entry shows the
        // calling path.
        Exception context = new Exception();

        StackTraceElement[] stackTrace = context.getStackTrace();

        for(StackTraceElement caller : stackTrace)
        {
            // A better way would be getting the bundle by bundle ID from the supplied context!
            if (caller.getMethodName().equals("start") &&
                caller.getClassName().equals(BundleContextImpl.class.getName())) //$NON-NLS-1$
            {
                // Within the scope of start method

                if (logMessage != null)
                {
                    CommonCorePlugin.log(logMessage, context);
                }

                return false;
            }
        }

        // Not in the scope of method
        return true;
    }
    
    
    // Status handling ----------------------------------------------------------------------------
    
    /**
     * Factory method for {@link XTIStatus} instances.
     * @param severity the severity of the status
     * @param code the status code
     * @param message the message to use for the status
     * @param t the throwable to associate with status
     * @return the newly created status instance
     */
    protected XTIStatus doCreateStatus(int severity, int code, String message, Throwable t)
    {
        return new XTIStatus(severity, getBundle().getSymbolicName(), code, message, t);
    }

    /**
     * Prints the given status to the log file.
     * @param status the status to log
     */
    protected void doLog(IStatus status)
    {
        getLog().log(status);
    }
    
    /**
     * Logs the given throwable to the log file.
     * <p>
     * There are 2 cases:
     * <ul>
     *   <li> If the specified exception is a {@link CoreException}, it extracts
     *        the status from it and passes it to {@link #doLog(IStatus)}    
     *   <li> Otherwise it creates an IStatus via {@link #doCreateStatus(int, int, String, Throwable)}
     * and passes it to {@link #doLog(IStatus)}
     * </ul>
     * @param t the throwable to log
     */
    protected void doLog(Throwable t)
    {
        if (t instanceof CoreException)
        {
            CoreException c = (CoreException)t;
            doLog(c.getStatus());
        }
        else
        {
            // The cast picks the message overload; a null message is replaced with a default
            // naming this bundle.
            doLog((String)null, t);
        }
    }
    
    /**
     * Logs the given message and throwable to the log file.
     * @param message the message to log
     * @param t the throwable to log
     */
    protected void doLog(String message, Throwable t)
    {
        if (message == null)
        {
            message = MessageFormat.
            format("An internal error was logged by ''{0}''.", getBundle().getSymbolicName());  //$NON-NLS-1$
        }
        
        // Severity follows the throwable: ERROR when one is given, INFO for a message alone. The
        // code is always 0.
        IStatus status = doCreateStatus(t != null ? IStatus.ERROR : IStatus.INFO, 0, message, t);
        doLog(status);
    }
    
    // Miscellaneous other utility methods of the plugin ------------------------------------------

    public synchronized IPath getConfigurationLocation()
    {
        // Cached per plugin instance, so the directory check and creation run only on the first
        // call.
        if (configLocation == null)
            configLocation = getConfigurationLocation(getBundle());
        return configLocation;
    }

    /**
     * Returns a per-bundle subfolder of the platform configuration area, creating it on first use.
     * Example: configuration "/ws/.config/" with bundle "a.b" gives "/ws/.config/a.b".
     */
    public static IPath getConfigurationLocation(Bundle bundle)
    {
        IPath configLocation = Path.fromOSString(Platform.getConfigurationLocation().getURL().getPath());
        configLocation = configLocation.append(bundle.getSymbolicName());

        File configDir = configLocation.toFile();
        if (!configDir.exists())
        {
            configDir.mkdirs();
        }
        return configLocation;
    }

    /**
     * Determines the Debug Server directory of the install.
     * Also sets the system property value.
     * 
     * @return the Debug Server directory
     */
    public static String setDSEnvironmentVariable()
    {
        // get path override
        // if path override is used, return path override

        // find debug server plugin, read properties file
        // if properties file has DEBUGSERVERPATH property defined
        // Resolve to IPath

        // post process
        // if platform is OSX
        // segment count is 4 else segment count is 1
        // test if ipath is absolute path, if not
        // Get CCS install directory
        // remove n number of last segments to get toplevel location
        // append IPath to install directory, if it exists, return ipath
        // find install location DebugServer folder
        // if it exists return  ipath

        String debugServerDir_override = System.getProperty(DEBUG_SERVER_FOLDER);

        // A non-blank system property wins and is returned as is, untrimmed. The value stored
        // below takes this path on every later call.
        if (debugServerDir_override != null && debugServerDir_override.trim().length() != 0)
        {
            return debugServerDir_override;
        }

        // Number of trailing segments dropped from the install location to reach the top-level
        // install folder. Example elsewhere: "/opt/ccs/eclipse/" minus 1 gives "/opt/ccs/".
        int segmentsToRemove = "macosx".equals(Platform.getOS()) ? 4 : 1; //$NON-NLS-1$

        try
        {

            IPath debugServerDir = null;
            
            // The ccstudio.base properties file may hold the debug server location,
            // either absolute or relative to the install.
            URL nativePluginUrl = null;
            Bundle bundle = Platform.getBundle("com.ti.ccstudio.base"); //$NON-NLS-1$
            if(bundle != null) {
                URL tmp = bundle.getEntry("/properties"); //$NON-NLS-1$
                if (tmp != null) {
                    nativePluginUrl = FileLocator.resolve(tmp);
                }
            }
            
            // Get Debug Server Dir from properties file
            if (nativePluginUrl != null)
            {
                Properties defaultProps = new Properties();
                FileInputStream in = new FileInputStream(nativePluginUrl.getPath());
                defaultProps.load(in);
                in.close();
                // "debugserverpath" takes precedence; "path" is read only when the first key is
                // absent.
                String propString = defaultProps.getProperty("debugserverpath"); //$NON-NLS-1$

                if (propString == null) {
                    propString = defaultProps.getProperty("path"); //$NON-NLS-1$
                }

                if (propString != null && propString.length() > 0) {
                    CommonCorePlugin.log("path=" + propString, null); //$NON-NLS-1$
                    debugServerDir = new Path(propString);

                    // A relative value is kept unchanged if it does not resolve to an existing
                    // folder, and the default lookup below is then skipped.
                    if (!debugServerDir.isAbsolute()) {
                        // Determine the path to debug server in the CCS install
                        String installPath = FileLocator.toFileURL(Platform.getInstallLocation().getURL()).getPath();
                        IPath path = new Path(installPath).removeLastSegments(segmentsToRemove).append(propString);
                        if (path.toFile().exists()) {
                            debugServerDir = path;
                        }
                    }
                }
            }

            // Fall back to the default location in the install
            if (debugServerDir == null)
            {
                // Determine the path to debug server from CCS install location
                Location Loc = Platform.getInstallLocation();
                URL installURL = FileLocator.toFileURL(Loc.getURL());
                String installPath = installURL.getPath();
                // Default layout, e.g. "/opt/ccs/eclipse/" becomes
                // "/opt/ccs/ccs_base/DebugServer".
                IPath path = new Path(installPath).removeLastSegments(segmentsToRemove)
                                                  .append("ccs_base") //$NON-NLS-1$
                                                  .append("DebugServer"); //$NON-NLS-1$
                
                if (path.toFile().exists()) {
                    debugServerDir = path;
                }
            }

            // Neither the properties file nor the default layout produced a folder; callers get an
            // unchecked exception instead of null.
            if (debugServerDir == null) {
                Exception e = new Exception("Debug Server cannot be found in this install!");
                throw new RuntimeException(e);
            }
            CommonCorePlugin.log("debugServerDir=" + debugServerDir, null);

            // Stored as a system property, so the lookup above runs at most once per process
            // unless that property is cleared.
            String ret = debugServerDir.toOSString();
            // Save the value for future lookups
            System.setProperty(DEBUG_SERVER_FOLDER, ret);
            return ret;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Always returns a Properties object: empty when the file is missing, and holding whatever was
     * read before a failure, because errors are swallowed.
     */
    public static Properties loadProperties(IPath propertiesFilePath)
    {
        Properties properties = new Properties();

        File file = propertiesFilePath.toFile();

        if (file.exists())
        {
            InputStream in = null;

            try
            {
                FileInputStream fis = new FileInputStream(file);
                in = new BufferedInputStream(fis);
                FileChannel fc = fis.getChannel();
                // Shared lock over the whole file lets readers overlap while excluding a writer
                // that holds the exclusive lock in storeProperties.
                FileLock fl = fc.lock(0, Long.MAX_VALUE, true);
                try
                {
                    properties.load(in);
                }
                finally
                {
                    fl.release();
                }
            }
            catch(Exception e)
            {
                //ok
            }
            finally
            {
                if (in != null) {
                    try {in.close();} catch (Exception e) {}
                }

            }
        }

        return properties;
    }

    /**
     * Failures to open, lock or write are ignored; callers get no signal that nothing was stored.
     */
    public static void storeProperties(IPath propertiesFilePath, Properties properties)
    {
        OutputStream out = null;
        try
        {
            File file = propertiesFilePath.toFile();

            // Opened without truncating; the file is emptied only once the lock is held.
            FileOutputStream fos = new FileOutputStream(file, true);
            out = new BufferedOutputStream(fos);

            FileChannel fc = fos.getChannel();
            // Exclusive lock so that readers taking the shared lock in loadProperties do not read
            // the file while it is being written.
            FileLock fl = fc.lock();
            fc.truncate(0);

            try
            {
                properties.store(out, null);
            }
            finally
            {
                fl.release();
            }
        }
        catch(Exception e)
        {
            //ok
        }
        finally
        {
            if (out != null) {
                try {out.close();} catch (Exception e) {}
            }
        }
    }

    /**
     * Read once from ccs.properties in the install location and cached for the life of the
     * process.
     */
    public static synchronized Version getCCSVersion()
    {
        if (ccsVersion == null)
        {
            Location Loc = Platform.getInstallLocation();
            URL url = Loc.getURL();

            IPath path = new Path(url.getPath()).append("ccs.properties");  //$NON-NLS-1$
            Properties properties = loadProperties(path);
            ccsVersion = new Version(properties.getProperty("ccs_buildid")); //$NON-NLS-1$
        }

        return ccsVersion;
    }

    /**
     * Read once from the "installdir" entry of ccs.properties and cached for the life of the
     * process.
     */
    public static synchronized IPath getInstallDir()
    {
        if (installDir == null)
        {
            Location Loc = Platform.getInstallLocation();
            URL url = Loc.getURL();

            IPath path = new Path(url.getPath()).append("ccs.properties");  //$NON-NLS-1$
            Properties properties = loadProperties(path);
            installDir = new Path(properties.getProperty("installdir")); //$NON-NLS-1$
        }

        return installDir;
    }
}
