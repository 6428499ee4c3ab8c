/*
 * Finds the install folder and picks one core-utils provider from the
 * com.ti.common.core.coreUtilsProvider extension point, then answers directory queries through it.
 * The one shared instance is built by instance(), which runs the install-folder lookup, the
 * extension scan and the provider setup in that order. Each getter checks for a provider and, when
 * there is none, returns the JVM temporary directory instead.
 */
package com.ti.common.core;

import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.core.internal.ICoreUtils2;
import com.ti.common.core.internal.utils.provider.ICoreUtilsProvider;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * TI specific core utilities, delegating to the highest priority
 * core utils provider contribution when there is one.
 */
public class CoreUtils implements ICoreUtils2
{
    // ----------------------------------------------------------------------------------------
    //              Statics
    // ----------------------------------------------------------------------------------------
    private static CoreUtils sInstance = null;


    // Extension Point Contributions
    private ICoreUtilsProvider provider = null;

    /**
     * Lazily creates the shared instance; synchronized for thread safety.
     *
     * @return static instance of the class
     */
    public static synchronized CoreUtils instance()
    {
        // Lazy creation happens under the class lock, so concurrent first calls still build and
        // scan only once.
        if (sInstance == null)
        {
            // The instance is stored before the install lookup. If the folder is not found, the
            // instance keeps a null provider and is still returned on every later call, without a
            // retry.
            sInstance = new CoreUtils();
            String installDir = getInstallDir();

            if (installDir == null)
            {
                CommonCorePlugin.log("Cannot indentify the install folder!", null); //$NON-NLS-1$
            }
            else
            {
                // The extension point is scanned only when an install folder exists. Otherwise the
                // provider stays null and every getter falls back to the temp directory.
                sInstance.readExtensionPoints();

                if (sInstance.provider == null)
                {
                    CommonCorePlugin.log("There is no BaseUtilProvider contributions!", null); //$NON-NLS-1$
                }
                else
                {
                    // The provider receives the install folder before any getter can delegate to
                    // it, because instance() finishes this step before returning.
                    sInstance.provider.setInstallDir(installDir);
                }
            }
        }

        return sInstance;
    }

    /**
     * Picks the contribution with the highest priority as the provider.
     */
    private void readExtensionPoints()
    {
        IExtensionRegistry registry = Platform.getExtensionRegistry();

        IExtensionPoint ep = registry.getExtensionPoint("com.ti.common.core.coreUtilsProvider"); //$NON-NLS-1$

        // An absent extension point leaves the provider null, which is the same as having no
        // contributions.
        if (ep == null)
        {
        	// If the extension point isn't available, don't error.. just return w/o action
            return;
        }

        IExtension[] extensions = ep.getExtensions();

        IConfigurationElement topElement = null;
        // topPriority only matters once topElement is set. The null check below makes the first
        // element win regardless of its priority, even a negative one.
        int topPriority = 0;

        for (IExtension extension : extensions)
        {
            IConfigurationElement[] configurationElements = extension.getConfigurationElements();

            for (IConfigurationElement element : configurationElements)
            {
                int priority = getPriority(element);

                // Only a strictly greater priority replaces the current choice, so ties keep the
                // earliest element seen. Example: priorities 5, 10, 10 select the first element
                // with 10.
                if ((topElement == null) || (priority > topPriority))
                {
                    topElement = element;
                    topPriority = priority;
                }
            }
        }
        if (topElement == null)
        {
            return;
        }
        try
        {
            // Only the winning element is instantiated. If the object is not an
            // ICoreUtilsProvider, it is dropped silently and no lower-priority element is tried.
            Object obj = topElement.createExecutableExtension("class"); //$NON-NLS-1$
            if (obj instanceof ICoreUtilsProvider)
            {
                this.provider = (ICoreUtilsProvider)obj;
            }
        }
        catch (CoreException e)
        {
            CommonCorePlugin.log(e);
        }
    }

    private int getPriority(IConfigurationElement element)
    {
        int ret = 0;

        // A missing or non-numeric priority attribute counts as 0.
        String attr = element.getAttribute("priority"); //$NON-NLS-1$

        if (attr != null)
        {
            try
            {
                ret = Integer.parseInt(attr);
            }
            catch (NumberFormatException e)
            {
                // ignore
            }
        }

        return ret;
    }

    private static String getInstallDir()
    {
        IPath path = null;

        try
        {
            Location Loc = Platform.getInstallLocation();
            URL installURL = FileLocator.toFileURL(Loc.getURL());
            String installPath = installURL.getPath();

            path = new Path(installPath);
            String useEclipsePath = System.getProperty("UseEclipsePath"); //$NON-NLS-1$

            // Unless the system property UseEclipsePath is exactly "true", the install location is
            // moved up two folders. Example: /opt/x/a/b becomes /opt/x.
            if (!"true".equals(useEclipsePath)) //$NON-NLS-1$
            {
                path = path.removeLastSegments(2);
            }
        }
        catch (IOException e)
        {
            CommonCorePlugin.log(e);
            return null;
        }

        File f = path.toFile();

        // A computed folder that does not exist yields null, which makes instance() log and skip
        // the provider.
        if (f.exists())
        {
            return(path.toOSString());
        }

        return null;
    }

    private IPath getTempIfNoContributions()
    {
        return(new Path(System.getProperty("java.io.tmpdir"))); //$NON-NLS-1$
    }

    @Override
    public IPath getTemporaryFileDir()
    {
        if (provider == null) return getTempIfNoContributions();
        return provider.getTemporaryFileDir();
    }

    @Override
    public IPath getGlobalFileDir()
    {
        if (provider == null) return getTempIfNoContributions();
        return(provider.getGlobalFileDir());
    }

    @Override
    public IPath getSharedTemporaryFileDir()
    {
        if (provider == null) return getTempIfNoContributions();
        return(provider.getSharedTemporaryFileDir());
    }

	@Override
	public IPath getUserHomeDir()
	{
		 // Delegates only to providers that also implement ICoreUtils2. Any other provider gets
		 // the temp directory rather than a home directory.
		 if (provider == null)
			 return getTempIfNoContributions();
		 else if (provider instanceof ICoreUtils2)
			 return ((ICoreUtils2) provider).getUserHomeDir();
		 else
		     return getTempIfNoContributions();
	}

}
