/*
 * Static helpers that look up a Nuix item's data set metadata through its "Data Set ID" evidence
 * metadata value, and turn an item's path names into a normalized relative path.
 * getRelativePathSplit goes the other way, splitting such a path back into its name components in
 * root-to-leaf order.
 */
package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.automate.utils.workflow.DatasetMetadata;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nuix.Item;

public class DatasetUtils {

	/**
	 * Returns null when the item has no data set ID or when the ID is not a key in the map.
	 */
	public static DatasetMetadata getFileDataSet(Map<String, DatasetMetadata> datasetsMetadata, Item item) {
		DatasetMetadata dataSetMetadata = null;
		String datasetId = (String) item.getEvidenceMetadata().get("Data Set ID");
		if (datasetId != null) {
			dataSetMetadata = datasetsMetadata.get(datasetId);
		}
		return dataSetMetadata;
	}

	public static String getRelativePathForDatasetItem(Item datasetItem) {
		String[] pathNames = datasetItem.getPathNames().toArray(new String[0]);
		if (pathNames.length > 1) {
			// Skips the first path name and joins the rest, so names [a, b, c, d] give b/c/d with
			// the platform separator. An item with one name or none gives null.
			return Paths.get(pathNames[1], Arrays.copyOfRange(pathNames, 2, pathNames.length)).normalize().toString();
		} else {
			return null;
		}
	}

	public static String[] getRelativePathSplit(String relativePath) {
		Path path = Paths.get(relativePath).normalize();
		List<String> fileNames = new ArrayList<>();
		fileNames.add(path.getFileName().toString());
		Path parentPath = path;
		// Collects names while walking up through the parents and stops at the root or at a parent
		// with no file name. The list is built leaf first, so the reverse turns x/y/z into [x, y,
		// z].
		while ((parentPath = parentPath.getParent()) != null && parentPath.getFileName() != null) {
			fileNames.add(parentPath.getFileName().toString());
		}
		Collections.reverse(fileNames);
		return fileNames.toArray(new String[0]);
	}
}
