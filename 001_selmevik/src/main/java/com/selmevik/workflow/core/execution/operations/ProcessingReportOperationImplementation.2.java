package com.selmevik.workflow.core.execution.operations;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import nuix.Case;
import nuix.Item;

import org.apache.commons.io.FileUtils;

public class ProcessingReportOperationImplementation extends ProcessingReportOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils
			.getLogger(ProcessingReportOperation.class);

	private transient String stageName;
	private transient ConcurrentHashMap<String, Long> largeTextFilesSize;
	private transient List<Case> cases;

	public synchronized void itemProcessed(Item processedItem, String stageName) {
		String mimeType = "unknown";
		String pathName = "N/A";
			// A null item is counted under the "unknown" type.
			if (processedItem != null) {
				mimeType = processedItem.getType().getName();
			}

			trackItemProcessedRegular(mimeType, stageName + "_asis");
	}

	public synchronized void itemProcessed(String stageName) {
		trackItemProcessedStage(stageName + "_asis");
	}

	private void closeAdditionalCases() {
		// Leaves the execution's own case open; a close failure is logged and the remaining cases
		// still close.
		for (Case currentCase : cases)
			if (currentCase != executionContext.nuixCase)
				try {
					LOGGER.info("Closing case " + currentCase.getLocation());
					this.stageName = iu.getFormattedString(
							"ProcessingReportOperation.Stage.ClosingCase", currentCase.getName());
					currentCase.close();
				}
				catch (Throwable e) {
					LOGGER.error("Cannot close case.", e);
				}
	}

	// Text size is cached per item GUID; falls back to the audited size when the text is too large to load
	private long getItemTextSize(Item item) {
		long size = 0;
			try {
				Long fileSize = largeTextFilesSize.get(item.getGuid());
				if (fileSize != null)
					size = fileSize;
				else {
					try {
						if (item.getTextObject().isStored())
							size = FileUtils.sizeOf(item.getTextObject().getStoredPath().toFile());
					}
					catch (Throwable e) {
						if (LOGGER.isDebugEnabled())
							LOGGER.debug("Cannot get text size from stored path");
					}

					// A stored text file of zero bytes, or one that could not be read, falls back
					// to the loaded text length.
					if (size == 0)
						size = item.getTextObject().length();
				}
			}
			catch (Exception e) {
				LOGGER.warn("Cannot get file size of item " + item.getGuid(), e);
			}
			catch (OutOfMemoryError e) {
				LOGGER.warn("Cannot get file size of item " + item.getGuid(), e);
				// Loading the text ran out of memory, so the audited size is used instead.
				size = getItemAuditedSize(item);
			}

			// Runs even after a failure, so a 0 or partial size is cached too and that GUID is not
			// measured again.
			largeTextFilesSize.put(item.getGuid(), size);

 		return size;
	}

	private long getItemAuditedSize(Item item) {
		long size = 0;

		try {
			size = item.getAuditedSize();
		} catch (Throwable e) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Cannot get audited size of item " + item.getGuid(), e);
		}

		return size;
 	}

	// Counts the audited email or calendar ancestors up to and including the top-level item
	private long getIsItemNonEmbeddedAttachment(Item item) {
		if (item.isTopLevel())
			return 0;

		long count = 0;

		Item parent = (Item) item.getParent();
		while (parent != null) {
			if (parent.isAudited()) {
				String kind = parent.getKind().getName();

				if (kind.equals("email") || kind.equals("calendar"))
					++count;
			}

			// Stops at the top-level ancestor so items above it are never counted.
			if (parent.isTopLevel())
				break;

			parent = (Item) parent.getParent();
		}

		return count;
 	}

	private long getItemFileSize(Item item) {
		long size = 0;
			try {
				size = item.getFileSize();
			} catch (Throwable e) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Cannot get file size of item " + item.getGuid(), e);
			}

 		return size;
	}

	String getExtension(Item item) {
		String value = "";

		if (item.getType().toString().equals("application/vnd.ms-ole2")) {
			// A name with no dot yields the whole name as the extension.
			String[] splits = item.getName().split("\\.");
			value = splits[splits.length -1];
		} else {
			value = item.getCorrectedExtension();
			if (value.length() == 0)
				value = item.getOriginalExtension();
		}

		if (value == null || value.length() == 0)
			value = "[n/a]";
		else {
			// Splits on the literal sequence ";?=&" and keeps what comes before it.
			String[] splits = value.split(";\\?=&");
			value = splits[0];
		}

		// Keeps at most 20 characters; a 25-character extension becomes 20 characters plus "...",
		// 23 in all.
		if (value.length() > 20)
			value = value.substring(0, 20) + "...";

		return value;
	}

}
