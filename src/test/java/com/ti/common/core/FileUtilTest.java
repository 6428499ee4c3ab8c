/*
 * Exercises FileUtil on a real temporary tree. copyDirectory is expected to overwrite existing
 * files, keep modification times and POSIX permissions, and recreate symbolic links as links.
 * copyFile takes path strings. delete must remove a tree without following a link out of it.
 */
package com.ti.common.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    @TempDir
    Path dir;

    @Test
    void copiesATreeWithAttributesAndLinksAndDeletesIt() throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/sub"));
        // src is the sub folder here, so a.txt is written at the top of the source tree, where the
        // relative link "a.txt" points.
        Path a = Files.writeString(src.resolve("../a.txt"), "new");
        Files.setLastModifiedTime(a, FileTime.fromMillis(1000000000000L));
        Files.setPosixFilePermissions(a, PosixFilePermissions.fromString("rwx------"));
        Files.writeString(src.resolve("b.txt"), "b");
        Files.createSymbolicLink(dir.resolve("src/link"), Path.of("a.txt"));
        Path dest = Files.createDirectories(dir.resolve("dest"));
        // The "old" content already in dest shows that copying overwrites an existing file.
        Files.writeString(dest.resolve("a.txt"), "old");

        FileUtil.copyDirectory(dir.resolve("src").toFile(), dest.toFile());

        Path copy = dest.resolve("a.txt");
        assertEquals("new", Files.readString(copy));
        assertEquals(Files.getLastModifiedTime(a), Files.getLastModifiedTime(copy));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(copy)));
        assertEquals("b", Files.readString(dest.resolve("sub/b.txt")));
        // The link must come across with its relative target, not as a copy of the file it points
        // to.
        assertEquals(Path.of("a.txt"), Files.readSymbolicLink(dest.resolve("link")));

        FileUtil.copyFile(copy.toString(), dir.resolve("single").toString());
        assertEquals("new", Files.readString(dir.resolve("single")));

        Path outside = Files.createDirectories(dir.resolve("outside"));
        Files.writeString(outside.resolve("kept.txt"), "k");
        // A link from inside dest to a folder outside it: delete must drop the link but keep
        // kept.txt, and must not touch the source a.txt.
        Files.createSymbolicLink(dest.resolve("sub/outside"), outside);
        FileUtil.delete(dest.toFile());
        assertFalse(Files.exists(dest));
        assertTrue(Files.exists(a));
        assertTrue(Files.exists(outside.resolve("kept.txt")));
    }
}
