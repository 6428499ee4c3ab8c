/*
 * Checks two properties readers. BaseTIPlugin.storeProperties and loadProperties must round-trip a
 * file. ExternalReferenceParser's lookup of one key in a reference file must skip malformed lines
 * and answer "" when nothing is found.
 */
package com.ti.common.core;

import static org.junit.jupiter.api.Assertions.*;

import com.ti.common.core.internal.ExternalReferenceParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesFilesTest {

    @TempDir
    Path dir;

    @Test
    void storedPropertiesReadBackAndAMissingFileGivesNone() {
        Properties properties = new Properties();
        properties.setProperty("ccs_buildid", "12.8.0");
        org.eclipse.core.runtime.Path file = new org.eclipse.core.runtime.Path(dir.resolve("ccs.properties").toString());
        BaseTIPlugin.storeProperties(file, properties);
        assertEquals(properties, BaseTIPlugin.loadProperties(file));
        // A path below a plain file cannot exist, so loading it is expected to give an empty
        // Properties rather than fail.
        assertTrue(BaseTIPlugin.loadProperties(file.append("missing")).isEmpty());
    }

    @Test
    void referenceFilePropertyIsTheFirstLineOfExactlyTwoTokens() throws Exception {
        File file = Files.writeString(dir.resolve("tool_1_0_0_a"),
                "path=a=b\npath=\n path=spaced\npath=first\npath=second\n").toFile();
        // "path=a=b" splits into three tokens and "path=" into one, so both are skipped and
        // "path=first" wins. The key " path", with its leading space, only matches the spaced
        // line. A missing key or missing file gives "".
        assertEquals("first", ExternalReferenceParser.getReferenceFilePropertyValue(file, "path"));
        assertEquals("spaced", ExternalReferenceParser.getReferenceFilePropertyValue(file, " path"));
        assertEquals("", ExternalReferenceParser.getReferenceFilePropertyValue(file, "product.min.ver"));
        assertEquals("", ExternalReferenceParser.getReferenceFilePropertyValue(new File(file, "missing"), "path"));
    }
}
