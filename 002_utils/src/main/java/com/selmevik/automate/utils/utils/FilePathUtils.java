/*
 * Splits a relative path into its normalized name components, ordered from the top folder down to
 * the file name.
 */
package com.selmevik.automate.utils.utils;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilePathUtils {

	public static String[] getRelativePathSplit(String relativePath) {
		Path path = Paths.get(relativePath).normalize(); //extract parent folders
		List<String> fileNames = new ArrayList<>();
		fileNames.add(path.getFileName().toString());
		Path parentPath = path;
		// The loop climbs parents until none is left or a root without a name is reached. For
		// example, "a/./b/../c.txt" normalizes to "a/c.txt" and yields ["a", "c.txt"].
		while ((parentPath = parentPath.getParent()) != null && parentPath.getFileName() != null) {
			fileNames.add(parentPath.getFileName().toString());
		}
		Collections.reverse(fileNames);
		return fileNames.toArray(new String[0]);
	}
}
