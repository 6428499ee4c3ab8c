package com.ti.common.core;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Starts the initialize application in the runtime of target/runtime as ./initialize does, with
 * its own configuration, p2 data area and workspace in a folder, and the test bundle installed.
 */
public final class Launch {

    public final Path dir;
    public String out;
    public int code;
    /** Whether run leaves out -application, so that the product names the application. */
    public boolean byProduct;

    /**
     * @param coreUtilsProviders the coreUtilsProvider contributions of a second test bundle, or null
     * @param withBaseBundle whether the stand-in base bundle (and product) is installed
     */
    public Launch(Path dir, String coreUtilsProviders, boolean withBaseBundle) throws Exception {
        this.dir = dir;
        Properties config = new Properties();
        try (FileReader in = new FileReader("target/runtime/configuration/config.ini")) {
            config.load(in);
        }
        String bundles = config.getProperty("osgi.bundles") + ",reference:file:" + absolute("target/test-classes");
        if (!withBaseBundle) {
            bundles = bundles.replace(",reference:file:../../../stubs/com.ti.ccstudio.base", "");
        }
        if (coreUtilsProviders != null) {
            Path extra = dir.resolve("providers");
            Files.createDirectories(extra.resolve("META-INF"));
            Files.writeString(extra.resolve("META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
                    + "Bundle-SymbolicName: providers;singleton:=true\nBundle-Version: 1.0.0\n");
            Files.writeString(extra.resolve("plugin.xml"), "<?xml version=\"1.0\"?><plugin><extension point="
                    + "\"com.ti.common.core.coreUtilsProvider\">" + coreUtilsProviders + "</extension></plugin>");
            bundles += ",reference:file:" + extra;
        }
        config.setProperty("osgi.bundles", bundles);
        Files.createDirectories(dir.resolve("configuration"));
        try (FileWriter out = new FileWriter(dir.resolve("configuration/config.ini").toFile())) {
            config.store(out, null);
        }
        FileUtil.copy(new File("stubs/p2"), dir.resolve("p2").toFile());
    }

    /** Runs the application with these arguments, and the install folder given or the stand-in's. */
    public Launch run(Path install, String... args) throws Exception {
        List<String> command = new ArrayList<>(byProduct
                ? Arrays.asList("bash", "-c", "sed 's/ -application [^ ]*//' initialize | bash -s -- \"$@\"", "initialize")
                : Arrays.asList("bash", "initialize"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        env.put("SKIP_BUILD", "1");
        env.put("CONFIGURATION", dir.resolve("configuration").toString());
        env.put("WORKSPACE", workspace().toString());
        if (install != null) {
            env.put("INSTALL", install.toString());
        }
        Process process = builder.start();
        out = new String(process.getInputStream().readAllBytes());
        code = process.waitFor();
        return this;
    }

    public Path workspace() {
        return dir.resolve("ws");
    }

    /** The value of a "probe.KEY=" line that the test bundle printed. */
    public String probe(String key) {
        String prefix = "probe." + key + "=";
        for (String line : out.split("\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    public String log() throws Exception {
        return Files.readString(workspace().resolve(".metadata/.log"));
    }

    /** A file of the p2 data area, "" where there is none. */
    public String p2(String file) throws Exception {
        Path path = dir.resolve("p2").resolve(file);
        return Files.exists(path) ? Files.readString(path) : "";
    }

    static Path absolute(String path) {
        return Paths.get(path).toAbsolutePath();
    }
}
