package com.ti.common.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;

public class FileUtil {

	/**
	 * Deletes depth first so a folder is empty before its own delete. A failed delete is only
	 * printed to stderr and never thrown. A symbolic link is deleted itself and never followed.
	 */
	public static void delete(File f) {
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
			for (File c : f.listFiles())
				delete(c);
		}
		if (!f.delete())
			System.err.println("Failed to delete file: " + f.getAbsolutePath());
	}
	
	public static void copy (File src, File dest) throws IOException {
		if (src.isDirectory()) {
			if (!dest.exists())
				dest.mkdirs();
			for (String child : src.list()) {
				File srcChild = new File(src, child);
				File destChild = new File(dest, child);
				copy(srcChild, destChild);
			}
		} else if (src.isFile()) {
			// Existing targets are replaced, attributes are kept, and a symbolic link is copied as
			// a link. A source that is neither file nor folder copies nothing.
			Files.copy(src.toPath(), 
					   dest.toPath(),
					   StandardCopyOption.REPLACE_EXISTING,
					   StandardCopyOption.COPY_ATTRIBUTES,
					   LinkOption.NOFOLLOW_LINKS);
		}
	}

	public static void copyDirectory(File src, File dest) throws IOException {
		copy(src, dest);
	}

	public static void copyFile(String srcPath, String destPath) throws IOException {
		copy(new File(srcPath), new File(destPath));
	}
}
