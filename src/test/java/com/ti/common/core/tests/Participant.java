/*
 * A headless initialization participant contributed several times, each contribution named by its
 * initialization data. Each call prints the participant's name and inputs. Its own "-NAME.KEY
 * [VALUE]" application arguments decide whether it claims the discovery path, probes, adds
 * repositories, throws, or which code run returns.
 */
package com.ti.common.core.tests;

import com.ti.common.core.internal.headless.IHeadlessInitializationParticipant;

import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/** A participant named by its contribution; the arguments "-NAME.KEY [VALUE]" steer it. */
public class Participant extends IHeadlessInitializationParticipant.Impl implements IExecutableExtension {

    private String name;

    @Override
    public void setInitializationData(IConfigurationElement config, String property, Object data) {
        // The text after the colon in the contribution's class attribute, such as "first"; arg
        // depends on it to find "-first.KEY".
        name = (String) data;
    }

    private String arg(String key) {
        List<String> args = Arrays.asList(Platform.getApplicationArgs());
        int i = args.indexOf("-" + name + "." + key);
        // The next argument, "" when the key comes last, or null when the key is absent; flags
        // such as -first.probe only need a non-null answer.
        return i < 0 ? null : i + 1 < args.size() ? args.get(i + 1) : "";
    }

    @Override
    public Set<IPath> getLegacyProductDiscoveryPathArgument(String[] args) {
        System.out.println(name + " legacy");
        String path = arg("legacy");
        return path == null ? null : Collections.singleton(new Path(path));
    }

    @Override
    public boolean processProductDiscoveryPathArgument(Set<IPath> paths, boolean replace, boolean restore,
            boolean reset, Set<IPath> out, Map<IPath, FileFilter> filters) {
        System.out.println(name + " process " + paths + " " + replace + " " + restore + " " + reset);
        if (paths != null) {
            out.addAll(paths);
        }
        // Answering true claims the path, so the host asks no later participant.
        return arg("handles") != null;
    }

    @Override
    public Integer run(Set<IPath> paths, Map<IPath, FileFilter> filters, boolean incremental, String tag,
            String[] args) throws CoreException {
        System.out.println(name + " run " + paths + " " + incremental + " " + tag);
        if (arg("probe") != null) {
            Probe.run();
        }
        if (arg("add") != null) {
            Probe.addRepositories(arg("add"));
        }
        if (arg("throw") != null) {
            // The message "thrown by NAME" is what RuntimeTest looks for in the log.
            throw new CoreException(Status.error("thrown by " + name));
        }
        // For "-first.code 3" this returns 3; a value that is not a number would throw
        // NumberFormatException.
        return arg("code") == null ? EXIT_OK : Integer.valueOf(arg("code"));
    }
}
