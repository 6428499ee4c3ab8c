package com.ti.common.core.internal;

import com.ti.common.core.CoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Finds external reference files in the user, legacy user and all-users directories. For each
 * product it keeps the newest version that fits the product version range and whose target path
 * exists.
 */
public class ExternalReferenceParser {

    public static final String CCS_REF_DIR_NAME = "CCSExternalReferences";
    
    /**
     * Filled on first use and never refreshed afterwards.
     */
    private static Set<IPath> directories;
    
    /**
     * Gets external reference files, including those in the user directory.
     */
    public static File[] getReferenceFiles(Version productVersion) {

        // If there is no product version, then just return nothing.
        if (productVersion == null)
            return new File[0];

        List<File> result = new ArrayList<File>();
        
        // Check if extref dir exists...
        Set<IPath> refPaths = getExtRefDirectories();
        for (IPath refPath : refPaths) {
            File refDir = refPath.toFile();
            if (refDir == null || !refDir.exists() || !refDir.isDirectory())
                continue;

            // Get the newer version of a product
            class MyVersion extends Version {
                File file;
                MyVersion(int major, int minor, int micro, String qualifier, File file) {
                    super(major, minor, micro, qualifier);
                    this.file = file;
                }
            }
            Map<String, MyVersion> latestVersions = new HashMap<String, MyVersion>();
            
            // Scan the list of external reference files..
            File refFiles[] = refDir.listFiles(); 
            if (refFiles != null) {
                for (File refFile : refFiles) {
                    try {
                        StringTokenizer st = new StringTokenizer(refFile.getName(), "_");
                        // The name must split on "_" into at least five tokens: the product name,
                        // which may itself contain underscores, then major, minor, micro and
                        // qualifier. For example, "my_tool_1_2_3_beta" gives product "my_tool" and
                        // version 1.2.3.beta.
                        if (st.countTokens() < 5)
                            continue;
                        
                        // Check for min version
                        String min = getReferenceFilePropertyValue(refFile, "product.min.ver");
                        // "product." keys take precedence over "ccs." keys, and an empty result
                        // means the key was not found. Both bounds are inclusive.
                        if (min.length() <= 0 )
                            min = getReferenceFilePropertyValue(refFile, "ccs.min.ver");
                        if (min.length() > 0) {
                            Version requiredVer = new Version(min); 
                            if (productVersion.compareTo(requiredVer) < 0)
                                continue;
                        }

                        // Check for max version
                        String max = getReferenceFilePropertyValue(refFile, "product.max.ver");
                        if (max.length() <= 0)
                            max = getReferenceFilePropertyValue(refFile, "ccs.max.ver");
                        if (max.length() > 0) {
                            Version requiredVer = new Version(max); 
                            if (productVersion.compareTo(requiredVer) > 0) {
                                continue;
                            }
                        }
                        
                        // Get latest version of the product
                        String product = "";
                        while (st.countTokens() >= 5) {
                            product += (product.length() > 0 ? "_" + st.nextToken() : st.nextToken());
                        }
                        // Non-numeric version parts throw, and the catch below logs the file and
                        // skips it.
                        int major = Integer.valueOf(st.nextToken());
                        int minor = Integer.valueOf(st.nextToken());
                        int micro = Integer.valueOf(st.nextToken());
                        String qualifier = st.nextToken();
                        MyVersion myVersion = new MyVersion(major, minor, micro, qualifier, refFile);
                        MyVersion latestVersion = latestVersions.get(product);
                        // A newer version replaces the current one only if its "path" property
                        // names an existing file. Otherwise the older version stays selected.
                        if (latestVersion == null || myVersion.compareTo(latestVersion) > 0) {
                            String path = getReferenceFilePropertyValue(myVersion.file, "path");
                            if (new File(path).exists())
                                latestVersions.put(product, myVersion);
                        }
                    }
                    catch (Exception e) {
                        CommonCorePlugin.log(e);
                    }
                }
            }

            // Add in the latest versions..
            for (MyVersion myVersion : latestVersions.values().toArray(new MyVersion[0])) {
                boolean exist = false;
                String name = myVersion.file.getName();
                for (File file : result.toArray(new File[0])) {
                    if (file.getName().equals(name)) {
                        exist = true;
                        break;
                    } 
                }
                if (!exist) {
                    result.add(myVersion.file);
                }
            }
        }
        
        return result.toArray(new File[0]);
    }
    
    /**
     * Gets external reference files, including those in the user directory.
     */
    public static File[] getReferenceFiles() {
        
        // Get current product version
        IProduct product = Platform.getProduct();
        Bundle bundle = product == null ? null : product.getDefiningBundle();
        // Without a product or its defining bundle there is no version to check ranges against.
        if (bundle == null)
            return new File[0];
        
        // Version of the current product is used to validate external references 
        return getReferenceFiles(bundle.getVersion());
    }
    
    /* 
     * Get the directories to search for external reference files:
     * 
     * o User settings directory: {user.home}/ti/CCSExternalReferences
     * o User settings directory: {user.dir}/CCSExternalReferences
     * o All Users settings directory: {common.settings}/CCSExternalReferences
     *   (only if non-empty)
     */
    private static Set<IPath> getExtRefDirectories() {
        if (directories == null) {
            // A HashSet merges sources that resolve to the same path. Sources that fail return
            // null and are left out.
            directories = new HashSet<IPath>();
            IPath dir = getUserExtRefDir();
            if (dir != null){
                directories.add(dir);
            }
            dir = getLegacyUserExtRefDir();
            if (dir != null) {
                directories.add(dir);
            }
            dir = getAllUsersExtRefDir();
            if (dir != null){
                directories.add(dir);
            }
        }
        return directories;
    }
    
    /*
     * Returns {user.home}/ti/CCSExternalReferences. If result is null, an exception
     * occurred.
     */
    public static IPath getUserExtRefDir() {
        try {
            IPath path = CoreUtils.instance().getUserHomeDir();
            path = path.append("ti");
            return path.append(CCS_REF_DIR_NAME);
        } catch (Exception e) {
            return null;
        }
    }
    
    /*
     * Returns the "legacy" directory in the user directory where external references
     * could be found (ex. {user.dir}/CCSExternalReferences). If result is null, an exception
     * occurred.
     */
    private static IPath getLegacyUserExtRefDir() {
        try {
            Location userLocation = Platform.getUserLocation();
            URL fileURL = FileLocator.toFileURL(userLocation.getURL());
            return new Path(fileURL.getPath()).append(CCS_REF_DIR_NAME);
        } catch (Exception e) {
            return null;
        }
    }

    /*
     * Returns the All Users settings directory. If result is null, no All Users
     * settings directory is used or an exception occurred.
     */
    private static IPath getAllUsersExtRefDir() {
        try {
            IPath path = CoreUtils.instance().getGlobalFileDir();
            // With no all-users directory configured, that location is not searched.
            if (path == null || path.isEmpty())
                return null;
            return path.append(CCS_REF_DIR_NAME);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Reads "name=value" lines, and the first matching line wins. A line must split on "=" into
     * exactly two tokens, so values containing "=" and lines with empty values are ignored.
     * Nothing is trimmed. Returns "" when the property is missing or the file cannot be read, and
     * callers treat that as absent.
     */
    public static String getReferenceFilePropertyValue(File file, String property) {
        BufferedReader reader = null; 
        try {
            reader = new BufferedReader(new FileReader(file)); 
            for (String line = null; (line = reader.readLine()) != null; ) {
                StringTokenizer st = new StringTokenizer(line, "=");
                if (st.countTokens() != 2)
                    continue;
                String name = st.nextToken(); 
                String value = st.nextToken();
                if (property.equals(name)) {
                    // Setting reader to null here stops the finally block from closing it a second
                    // time.
                    reader.close();
                    reader = null;
                    return value;
                }
            }
        }
        catch (Exception e) {
            // Otherwise, skip it... 
        }
        finally {
            try { 
                if (reader != null) 
                    reader.close();
            } catch(Exception ee) {
            }
        }
        return "";
    }
}
