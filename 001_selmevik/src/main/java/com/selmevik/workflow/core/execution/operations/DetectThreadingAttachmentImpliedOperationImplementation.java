/*
 * Tags emails whose attachments all sit on another, superseding email of the same thread. The
 * worker thread finds the cluster run by name and builds one EmailThread per cluster id from the
 * run's items in scope. Each counted attachment is recorded on its ThreadItem and, under its MD5,
 * in the thread. Then, for each thread, it intersects the holders of each attachment MD5 and asks
 * implies whether another holder supersedes the email. Tags are grouped by name and applied in
 * bulk after all threads are done.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.ClusterRun;
import nuix.ClusterRunItem;
import nuix.Item;

/**
 * Groups the items of a cluster run by cluster (one email thread each) and tags the emails whose
 * attachments all come again, by MD5, with another email of the same thread that has more
 * attachments, or as many and a later date. Such an email adds no attachment to its thread.
 */
public class DetectThreadingAttachmentImpliedOperationImplementation extends DetectThreadingAttachmentImpliedOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DetectThreadingAttachmentImpliedOperation.class);

	private transient long threadsCount;
	private transient long threadsProcessed;

	/** True when other holds every attachment of threadItem and supersedes it. */
	private static boolean implies(ThreadItem other, ThreadItem threadItem) {
		// Attachment counts decide first: a holder with 3 attachments implies an email with 2,
		// never the reverse. Counts include duplicate children, so two copies of one file count as
		// two.
		int sizeDifference = other.getAttachments().size() - threadItem.getAttachments().size();
		if (sizeDifference != 0) {
			return sizeDifference > 0;
		}
		Item item = threadItem.getItem();
		Item otherItem = other.getItem();
		if (item.getDate() != null && otherItem.getDate() != null && !item.getDate().isEqual(otherItem.getDate())) {
			// With equal counts the later date wins. A missing date on either side falls through
			// to the GUID comparison.
			return otherItem.getDate().isAfter(item.getDate());
		}
		// Identical emails: only one of them is kept as the one that implies the others.
		return otherItem.getGuid().compareTo(item.getGuid()) > 0;
	}

	@Override
	protected void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		clusterRunName = executionContext.evalParameters(clusterRunName, this);
		executionContext.closeAllTabs();

		startTriggerThread = new Thread(() -> {
			try {
				addExecutionLog(iu.getFormattedString("DetectThreadingAttachmentImpliedOperation.Log.ScopeQuery", scope));
				Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				ClusterRun clusterRun = null;
				for (ClusterRun candidate : executionContext.nuixCase.getClusterRuns()) {
					if (candidate.getName().equals(clusterRunName)) {
						// Runs are matched by exact name; if several share the name, the last one
						// listed is used.
						clusterRun = candidate;
					}
				}
				if (clusterRun == null) {
					throw new Exception(iu.getFormattedString("AddItemsToClusterRunOperation.Exception.ClusterRunDoesNotExist", clusterRunName));
				}

				Map<String, EmailThread> threads = new HashMap<>();
				for (ClusterRunItem clusterRunItem : clusterRun.getItems()) {
					Item item = clusterRunItem.getItem();
					// Cluster run items outside the scope take no part, neither as implied emails
					// nor as holders.
					if (!scopeItems.contains(item)) {
						continue;
					}
					EmailThread thread = threads.computeIfAbsent(clusterRunItem.getClusterId(), k -> new EmailThread());
					ThreadItem threadItem = new ThreadItem(item, clusterRunItem.getEndpointStatus());
					thread.getThreadItems().add(threadItem);
					for (Item attachment : item.getChildren()) {
						// Attachments with no MD5 are skipped, and with
						// ignoreImmaterialFamilyItems so are those that are not audited.
						String md5 = attachment.getDigests().getMd5();
						// Immaterial family items are not audited.
						if (md5 == null || (ignoreImmaterialFamilyItems && !attachment.isAudited())) {
							continue;
						}
						threadItem.getAttachments().add(attachment);
						// This registers the email under the attachment's MD5, which
						// getAttachmentsMd5ToThreadItems returns below for the holder lookup.
						thread.addAttachment(md5, threadItem);
					}
				}
				threadsCount = threads.size();
				addExecutionLog(iu.getNumeralString("DetectThreadingAttachmentImpliedOperation.Log.ThreadsCount", threadsCount));

				Map<String, Set<Item>> tagToItems = new HashMap<>();
				String tagName = iu.getString("DetectThreadingAttachmentImpliedOperation.Tag.AttachmentImplied");
				for (EmailThread thread : threads.values()) {
					// Stopping here applies none of the tags collected so far.
					if (stopRequested) {
						trackStopped();
						return;
					}
					for (ThreadItem threadItem : thread.getThreadItems()) {
						// Emails with no counted attachments are never tagged.
						if (threadItem.getAttachments().isEmpty()) {
							continue;
						}
						Set<ThreadItem> holders = null;
						for (Item attachment : threadItem.getAttachments()) {
							Set<ThreadItem> attachmentHolders = thread.getAttachmentsMd5ToThreadItems().get(attachment.getDigests().getMd5());
							if (holders == null) {
								holders = new HashSet<>(attachmentHolders);
							} else {
								// The intersection over all attachment MD5s leaves only the emails
								// holding every one. Example: X holds a and b, Y holds a, b and c,
								// and Z holds a. The holders of a are X, Y and Z; after b only X
								// and Y remain, and removing X leaves Y, which implies X through
								// its 3 attachments.
								holders.retainAll(attachmentHolders);
							}
						}
						holders.remove(threadItem);
						for (ThreadItem holder : holders) {
							if (implies(holder, threadItem)) {
								String status = threadItem.getStatus();
								// A non-empty endpoint status becomes a sub-tag, as tagName, "|"
								// and the status.
								String tag = status == null || status.isEmpty() ? tagName : tagName + "|" + status;
								tagToItems.computeIfAbsent(tag, k -> new HashSet<>()).add(threadItem.getItem());
								// One implying holder is enough, and break keeps the email from
								// being checked against the rest.
								break;
							}
						}
					}
					threadsProcessed++;
				}

				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				long impliedCount = 0;
				for (Map.Entry<String, Set<Item>> entry : tagToItems.entrySet()) {
					bulkAnnotater.addTag(entry.getKey(), entry.getValue());
					impliedCount += entry.getValue().size();
				}
				addExecutionLog(iu.getNumeralString("DetectThreadingAttachmentImpliedOperation.Log.ImpliedItems", impliedCount));
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		// Progress counts threads. Tags are applied after the loop, so the value stays capped at
		// 0.9999 until the state is FINISHED.
		double percentageComplete = threadsCount > 0 ? threadsProcessed / (double) threadsCount : 0.0;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		return percentageComplete;
	}
}
