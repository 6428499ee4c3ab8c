/*
 * Runs as a headless Equinox application. It parses the command line and gets a product discovery
 * path, falling back to a legacy form from the participants. The first participant that accepts
 * the discovery options fills a shared path set and filter map, and then every participant runs
 * with them. After that it tags the current p2 profile, removes listed p2 repositories, drops
 * non-Eclipse artifacts from the p2 cache and waits for profile save jobs. The workspace is saved
 * last, and the highest exit code seen is returned.
 */
package com.ti.common.core.internal.headless;

import com.ti.common.core.internal.CommonCorePlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.internal.p2.engine.ProfilePreferences;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.repository.artifact.ArtifactKeyQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Initialize implements IApplication {

    /**
     * processArguments matches this with startsWith, so the :replace, :restore and :reset variants
     * below also consume a following path list.
     */
    public static final String ARG__PRODUCT_DISCOVERY_PATH = "-ccs.productDiscoveryPath";
    public static final String ARG__PRODUCT_DISCOVERY_PATH__REPLACE = "-ccs.productDiscoveryPath:replace";
    public static final String ARG__PRODUCT_DISCOVERY_PATH__RESTORE = "-ccs.productDiscoveryPath:restore";
    public static final String ARG__PRODUCT_DISCOVERY_PATH__RESET = "-ccs.productDiscoveryPath:reset";
    public static final String ARG__INCREMENTAL_MODE = "-ccs.incremental";
    public static final String ARG__PROFILE_TAG = "-ccs.profileTag";
    public static final String ARG__REMOVE_P2_REPOSITORIES = "-ccs.removeP2Repositories";

    public static final Integer EXIT_ERROR = new Integer(1);

    /**
     * Stays null when no discovery path was given, which makes run ask participants for a legacy
     * argument.
     */
    private Set<IPath> arg_productDiscoveryPath;
    private boolean arg_productDiscoveryPath_replace;
    private boolean arg_productDiscoveryPath_restore;
    private boolean arg_productDiscoveryPath_reset;
    private boolean arg_incrementalMode;
    private String arg_profileTag;
    private Set<String> arg_removeP2Repositories;

    /**
     * Holds the highest code from participants and failed steps; it starts at EXIT_OK.
     */
    private Integer resultCode = IApplication.EXIT_OK;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        // Arguments arrive under "application.args"; any other shape ends the application with
        // EXIT_OK and no work done.
        Object argsObj = context.getArguments().get("application.args"); //$NON-NLS-1$
        if (!(argsObj instanceof String[])) {
            return IApplication.EXIT_OK;
        }

        // Clear any exit data reported to the launcher.
        System.setProperty("eclipse.exitdata", "");

        String[] args = (String[]) argsObj;
        IWorkspace w = ResourcesPlugin.getWorkspace();
        // The workspace is saved in finally, so it happens even if run throws; a failed save is
        // only logged and does not change the exit code.
        try {
            run(args);
        } finally {
            IStatus saveStatus = w.save(true, null);
            if (!saveStatus.isOK()) {
                CommonCorePlugin.log(saveStatus);
            }
        }
        return this.resultCode;
    }

    /**
     * The steps run in a fixed order: arguments, discovery path, participants, profile tag,
     * repository removal, cache cleanup, then waiting on save jobs. Later steps run even when
     * earlier ones fail.
     */
    public void run(String[] args) {
        processArguments(args);

        Set<IHeadlessInitializationParticipant> participants = CommonCorePlugin
                .getDefault().getHeadlessInitializationParticipants();

        Set<IPath> productDiscoveryPath = new LinkedHashSet<IPath>();
        Map<IPath, FileFilter> productDiscoveryFilters = new HashMap<IPath, FileFilter>();

        if (this.arg_productDiscoveryPath == null) {
            // Fall back to a legacy product discovery path argument.
            for (IHeadlessInitializationParticipant participant : participants) {
                // The first non-null legacy answer wins; if every participant returns null the
                // field stays null.
                this.arg_productDiscoveryPath = participant
                        .getLegacyProductDiscoveryPathArgument(args);
                if (this.arg_productDiscoveryPath != null) {
                    break;
                }
            }
        }

        for (IHeadlessInitializationParticipant participant : participants) {
            // Returning true stops the loop, so later participants never see the discovery
            // options, though all of them get the same set and map in run.
            if (participant.processProductDiscoveryPathArgument(
                    this.arg_productDiscoveryPath,
                    this.arg_productDiscoveryPath_replace,
                    this.arg_productDiscoveryPath_restore,
                    this.arg_productDiscoveryPath_reset, productDiscoveryPath,
                    productDiscoveryFilters)) {
                break;
            }
        }

        for (IHeadlessInitializationParticipant participant : participants) {
            try {
                // Every participant runs even after another fails. An exception counts as
                // EXIT_ERROR, and only the highest code is kept, so codes 0, 1, 0 give 1.
                setResultCode(participant.run(productDiscoveryPath,
                        productDiscoveryFilters, this.arg_incrementalMode,
                        this.arg_profileTag, args));
            } catch (Exception x) {
                CommonCorePlugin.log(x);
                setResultCode(EXIT_ERROR);
            }
        }

        // The tag is stored as a p2 state property on the current profile timestamp; without a p2
        // context it is skipped.
        if (this.arg_profileTag != null) {
            CommonCorePlugin.P2Context p2Context = CommonCorePlugin.getDefault()
                    .getCurrentP2Context();
            if (p2Context != null) {
                p2Context.profileRegistry.setProfileStateProperty(
                        p2Context.profile.getProfileId(),
                        p2Context.profile.getTimestamp(),
                        "org.eclipse.equinox.p2.state.tag", this.arg_profileTag);
            }
        }

        //1: Use the p2 service to get the repository managers.
        BundleContext bundleContext = CommonCorePlugin.getDefault().getBundle()
                .getBundleContext();
        ServiceReference reference = bundleContext
                .getServiceReference(IProvisioningAgent.SERVICE_NAME);
        IProvisioningAgent p2Agent = (IProvisioningAgent) bundleContext
                .getService(reference);
        IMetadataRepositoryManager metadataRepositoryManager = (IMetadataRepositoryManager) p2Agent
                .getService(IMetadataRepositoryManager.SERVICE_NAME);
        IArtifactRepositoryManager artifactRepositoryManager = (IArtifactRepositoryManager) p2Agent
                .getService(IArtifactRepositoryManager.SERVICE_NAME);
        // One malformed URI makes URI.create throw IllegalArgumentException, which ends the whole
        // removal step here with EXIT_ERROR. The cache cleanup below still runs.
        try {
            if (arg_removeP2Repositories != null) {
                System.out.println("\nRemoving p2 repositories:");
                Set<URI> repositoryURIsToRemove = null;

                //1.1: Try to treat it as filename.
                if (this.arg_removeP2Repositories.size() == 1) {
                    // A single entry may name a file of URIs, one per line. It is tried as given,
                    // then relative to Platform.getLocation(), so "repos.txt" missing from the
                    // working directory is looked up under that location.
                    String firstEntry = this.arg_removeP2Repositories
                            .iterator().next();
                    File argFile = new File(firstEntry);
                    if (!argFile.isFile()) {
                        argFile = Platform.getLocation()
                                .append(firstEntry)
                                .toFile();
                    }
                    if (argFile.isFile()) {
                        // The set is created before reading. A file that exists but fails to read
                        // keeps whatever was read and sets EXIT_ERROR, and the per-entry fallback
                        // below is not used.
                        repositoryURIsToRemove = new LinkedHashSet<URI>();
                        BufferedReader in = null;
                        try {
                            in = new BufferedReader(new FileReader(argFile));
                            String line = in.readLine();
                            while (line != null) {
                                // An invalid line throws IllegalArgumentException rather than
                                // IOException. It escapes this catch and stops the removal step.
                                repositoryURIsToRemove.add(URI.create(line));
                                line = in.readLine();
                            }
                        } catch (IOException ex) {
                            CommonCorePlugin.log(ex);
                            setResultCode(EXIT_ERROR);
                        } finally {
                            try {
                                if (in != null) {
                                    // Errors while closing are ignored, because the contents have
                                    // already been read.
                                    in.close();
                                }
                            } catch (IOException ex) {
                            }
                        }
                    }
                }
                //1.2: If not a filename, treat each entry as a URI
                if (repositoryURIsToRemove == null) {

                    // Reached for several entries or a single entry that is no file, so
                    // "-ccs.removeP2Repositories a;b" removes the URIs a and b.
                    repositoryURIsToRemove = new LinkedHashSet<URI>();
                    for (String entry : this.arg_removeP2Repositories) {
                        repositoryURIsToRemove.add(URI.create(entry));
                    }
                }

                //2: Do the removal itself.
                for (URI repositoryURIToRemove : repositoryURIsToRemove) {
                    // Each URI has its own try, so one failed removal does not stop the rest.
                    // %1$-55s pads the URI to 55 columns so the results line up.
                    try {
                        System.out.format("\t%1$-55s... ",
                                repositoryURIToRemove.toString());
                        metadataRepositoryManager
                                .removeRepository(repositoryURIToRemove);
                        artifactRepositoryManager
                                .removeRepository(repositoryURIToRemove);
                        System.out.println("done!");
                    } catch (Exception x) {
                        System.out.println("failed! See log for errors...");
                        CommonCorePlugin.log(x);
                        setResultCode(EXIT_ERROR);
                    }
                }
            }

        } catch (Exception x) {
            CommonCorePlugin.log(x);
            setResultCode(EXIT_ERROR);
        }
        // The cache cleanup sits in a separate try, so it runs whatever happened above. The cache
        // repository is the "cache/" folder under the p2 core data area, and it is touched only if
        // the artifact manager already knows it.
        try {
            IAgentLocation agentLocation = (IAgentLocation) p2Agent
                    .getService(IAgentLocation.SERVICE_NAME);
            URI cacheRepositoryURI = URIUtil.append(
                    agentLocation.getDataArea("org.eclipse.equinox.p2.core"),
                    "cache/");
            if (artifactRepositoryManager.contains(cacheRepositoryURI)) {
                IArtifactRepository artifactRepository = artifactRepositoryManager
                        .refreshRepository(cacheRepositoryURI,
                                new NullProgressMonitor());

                // refreshRepository reloads the repository before the query, and all keys are then
                // filtered by id prefix.
                Set<IArtifactKey> keys = artifactRepository
                        .query(ArtifactKeyQuery.ALL_KEYS,
                                new NullProgressMonitor())
                        .toSet();
                Set<IArtifactKey> keysToRemove = new LinkedHashSet<IArtifactKey>();
                for (IArtifactKey key : keys) {
                    // An id such as "foo.bar" is removed, while "org.eclipse.core.runtime" is
                    // kept.
                    if (!key.getId().startsWith("org.eclipse.")) {
                        keysToRemove.add(key);
                    }
                }
                // The removal call is skipped when nothing matched.
                if (!keysToRemove.isEmpty()) {
                    artifactRepository.removeDescriptors(
                            keysToRemove.toArray(new IArtifactKey[keysToRemove
                                    .size()]), new NullProgressMonitor());
                }
            }
        } catch (Exception x) {
            CommonCorePlugin.log(x);
            setResultCode(EXIT_ERROR);
        }

        try {
            // Blocks until jobs in the p2 profile save family finish; a failure is logged but
            // leaves the exit code unchanged.
            Job.getJobManager().join(ProfilePreferences.PROFILE_SAVE_JOB_FAMILY,
                    null);
        } catch (Exception x) {
            CommonCorePlugin.log(x);
        }
    }

    @Override
    public void stop() {
    }

    private void setResultCode(Integer result) {
        // Same max rule as the participants' helper; a null code would throw NullPointerException
        // on unboxing.
        if (result > this.resultCode) {
            this.resultCode = result;
        }
    }

    /**
     * Unknown arguments are skipped, and a repeated option overwrites the earlier value. A value
     * is consumed by advancing i, so it is never read as an option.
     */
    private void processArguments(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith(ARG__PRODUCT_DISCOVERY_PATH)) {
                if (isParameterAvailable(args, i)) {
                    this.arg_productDiscoveryPath = new LinkedHashSet<IPath>();
                    // The list is split on ";" and empty segments are dropped without trimming, so
                    // "a;;b" gives two paths.
                    for (String s : args[++i].split(";")) {
                        IPath path = Path.fromOSString(s);
                        if (!path.isEmpty()) {
                            this.arg_productDiscoveryPath.add(path);
                        }
                    }
                }
                // The variant flag is set even when no value follows, so a lone
                // "-ccs.productDiscoveryPath:reset" leaves the path null but reset true.
                if (arg.equals(ARG__PRODUCT_DISCOVERY_PATH__REPLACE)) {
                    this.arg_productDiscoveryPath_replace = true;
                } else if (arg.equals(ARG__PRODUCT_DISCOVERY_PATH__RESTORE)) {
                    this.arg_productDiscoveryPath_restore = true;
                } else if (arg.equals(ARG__PRODUCT_DISCOVERY_PATH__RESET)) {
                    this.arg_productDiscoveryPath_reset = true;
                }
            } else if (ARG__INCREMENTAL_MODE.equals(arg)) {
                this.arg_incrementalMode = true;
            } else if (ARG__PROFILE_TAG.equals(arg)) {
                if (isParameterAvailable(args, i)) {
                    this.arg_profileTag = args[++i];
                }
            } else if (ARG__REMOVE_P2_REPOSITORIES.equals(arg)) {
                if (isParameterAvailable(args, i)) {
                    this.arg_removeP2Repositories = new LinkedHashSet<String>();
                    // Entries are trimmed and blanks dropped, so "a ; ;b" gives {"a", "b"}.
                    for (String s : args[++i].split(";")) {
                        s = s.trim();
                        if (!s.isEmpty()) {
                            this.arg_removeP2Repositories.add(s);
                        }
                    }
                }
            }
        }
    }

    /**
     * A value that starts with "-" is not consumed, so the option is then ignored.
     */
    private static boolean isParameterAvailable(String[] args, int i) {
        return i < args.length - 1 && !args[i + 1].startsWith("-");
    }

}
