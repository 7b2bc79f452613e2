/*
 * Collects counts, sizes, dates and path identity for one entry of a tree report. initialize
 * zeroes the counters and derives the display path, depth, unique path and dates from an item;
 * merge folds in another entry that has the same display path. Counters are AtomicLong, so each
 * addAndGet is atomic, and the dates survive a merge only when both sides agree.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.joda.time.DateTime;

class TreeCountSizeReportItemStats {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TreeCountSizeReportItemStats.class);

	public AtomicLong itemsCount;
	public AtomicLong containersCount;
	public AtomicLong totalSize;
	public AtomicLong imediateDescendantsSize;
	public AtomicLong imediateDescendantsCount;
	public DateTime createdTime;
	public DateTime lastModifiedTime;
	public String path;
	public String uniquePath;
	public int depth;
	public String guid;

	/**
	 * Both entries must have been initialized, since the counters are dereferenced; an entry with
	 * a different display path makes it throw.
	 */
	public void merge(final TreeCountSizeReportItemStats deltaItemStats) throws Exception {
		itemsCount.addAndGet(deltaItemStats.itemsCount.get());
		containersCount.addAndGet(deltaItemStats.containersCount.get());
		totalSize.addAndGet(deltaItemStats.totalSize.get());
		imediateDescendantsSize.addAndGet(deltaItemStats.imediateDescendantsSize.get());
		imediateDescendantsCount.addAndGet(deltaItemStats.imediateDescendantsCount.get());

		// A date is kept only if both sides have one and they are the same instant; any difference
		// or missing value leaves null, and null then stays null.
		if (createdTime == null || deltaItemStats.createdTime == null || !createdTime.isEqual(deltaItemStats.createdTime)) {
			createdTime = null;
		}

		if (lastModifiedTime == null || deltaItemStats.lastModifiedTime == null || !lastModifiedTime.isEqual(deltaItemStats.lastModifiedTime)) {
			lastModifiedTime = null;
		}

		if (!path.equals(deltaItemStats.path)) {
			throw new Exception("Cannot merge guid " + guid + " with " + deltaItemStats.guid + " due to incompatible path. Expected: " + path + ", Got: " + deltaItemStats.path);
		}

		// merged items keep a reference to all its source
		if (!guid.contains(deltaItemStats.guid)) {
			guid += "; " + deltaItemStats.guid;
		}
	}

	/**
	 * omitPathPrefixes must lie between 0 and the item's path length, or subList and the positions
	 * lookup throw.
	 */
	public void initialize(final Item item, final int omitPathPrefixes) {
		itemsCount = new AtomicLong(0);
		containersCount = new AtomicLong(0);
		totalSize = new AtomicLong(0);
		imediateDescendantsSize = new AtomicLong(0);
		imediateDescendantsCount = new AtomicLong(0);
		guid = item.getGuid();
		
		// Assemble user friendly path
		List<String> pathNames = item.getPathNames();
		// The display path drops the first omitPathPrefixes names and joins the rest with
		// backslashes; depth counts the names that remain.
		pathNames = pathNames.subList(omitPathPrefixes, pathNames.size());
		path = String.join("\\", pathNames);
		depth = pathNames.size();

		// Assemble unique path
		pathNames = item.getPathNames();
		
		StringBuilder sortPathBuilder = new StringBuilder();
		// Positions are read by the same index as the path names.
		int[] positions = item.getPosition().toArray();
		StringBuilder omittedPathIds = new StringBuilder();
		// Positions of the omitted prefixes are attached after the first kept name, e.g. omitting
		// 1 with names [A,B,C] and positions [3,0,2] gives "B-3-0\C-2".
		for (int i = 0; i < omitPathPrefixes; i++) {
			omittedPathIds.append(positions[i]);
			omittedPathIds.append("-");
		}
		for (int i = omitPathPrefixes; i < pathNames.size(); i++) {
			if (i == omitPathPrefixes) {
				sortPathBuilder.append(pathNames.get(i));
				sortPathBuilder.append("-");
				sortPathBuilder.append(omittedPathIds);
			} else {
				sortPathBuilder.append(pathNames.get(i));
				sortPathBuilder.append("-");
			}
			sortPathBuilder.append(positions[i]);
			
			if (i < pathNames.size() - 1) {
				sortPathBuilder.append("\\");
			}
		}
		uniquePath = sortPathBuilder.toString();

		// A property value that is not a DateTime makes the cast throw; the date is then left null
		// and the raw value logged.
		try {
			item.getProperties().get("File Created");
			createdTime = (DateTime) item.getProperties().get("File Created");
		} catch (Exception e) {
			createdTime = null;
			LOGGER.error("Cannot convert object " + item.getProperties().get("File Created"), e);
		}

		try {
			lastModifiedTime = (DateTime) item.getProperties().get("File Modified");
		} catch (Exception e) {
			lastModifiedTime = null;
			LOGGER.error("Cannot convert object " + item.getProperties().get("File Modified"), e);
		}
	}

}
