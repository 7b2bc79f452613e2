/*
 * Computes usage figures for operations that act on case items chosen by a search query, which
 * each subclass supplies through getUtilizationScopeQuery. getMimeTypeVolumes walks every item
 * kind and mime type known to the item type utility and counts matching items in the open case.
 * For each type with hits it records physical and audited counts and sizes, an optional digest
 * size and, for OCR and printed-image operations, a page count. getVolume reports the audited size
 * of the whole scope. Both methods read the case and utilities from executionContext, and two
 * system properties turn the breakdown off or add digest sizes.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.MimeType;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nuix.CaseStatistics;
import nuix.Item;
import nuix.ItemKind;
import nuix.ItemType;
import nuix.ItemTypeUtility;
import nuix.MutablePrintedImage;
import nuix.Utilities;

import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public abstract class NuixQueryMimeTypeVolumesUtilizationOperation extends MimeTypeVolumesUtilizationOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixQueryMimeTypeVolumesUtilizationOperation.class);

    public abstract String getUtilizationScopeQuery();

    @Override
    public List<MimeTypeVolume> getMimeTypeVolumes() {
        List<MimeTypeVolume> volumes = new ArrayList<>();

        // Only whether the property is set matters, not its value. Even an empty value turns off
        // the whole breakdown, and an empty list is returned.
        String disableAllMimeTypesAllProperty = System.getProperty("selmevik.utilization.disableMimeTypes.all");
        boolean disableAllMimeTypesAll = disableAllMimeTypesAllProperty != null;

        // Likewise, setting this property at all adds a digest size to each mime type volume.
        String enabledMimeTypesDigestProperty = System.getProperty("selmevik.utilization.enableMimeTypes.digest");
        boolean enableAllMimeTypesDigest = enabledMimeTypesDigestProperty != null;

        if (disableAllMimeTypesAll) {
            LOGGER.info("Mimetype utilization disabled");
        } else {
            if (enableAllMimeTypesDigest) {
                LOGGER.info("Mimetype utilization digest enabled");
            }
            String utilizationScopeQuery = getUtilizationScopeQuery();
            // Any exception stops the remaining loop. It is logged, and the volumes collected so
            // far are returned.
            try {
                LOGGER.info("Setting utilization from query " + utilizationScopeQuery);

                CaseStatistics caseStatistics = executionContext.nuixCase.getStatistics();
                ItemTypeUtility itemTypeUtility = executionContext.nuixUtilities.getItemTypeUtility();
                Set<ItemKind> allKinds = itemTypeUtility.getAllKinds();
                // Counting per kind first lets a kind with no matches skip all its types. A kind
                // with twenty types and zero hits costs one query instead of twenty.
                for (ItemKind itemKind : allKinds) {

                    // NuixUtils.addAndQuery combines the scope query with the kind term, so only
                    // in-scope items of this kind are counted.
                    String kindCountQuery = NuixUtils.addAndQuery(utilizationScopeQuery, "kind:" + itemKind.getName());

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Get count: " + kindCountQuery);
                    }
                    long kindCount = executionContext.nuixCase.count(kindCountQuery);
                    if (kindCount > 0) {
                        for (ItemType itemType : itemKind.getTypes()) {
                            // The type count combines the scope with the type's mime name. Only
                            // types with at least one hit produce a volume entry.
                            String countQuery = NuixUtils.addAndQuery(utilizationScopeQuery, "mime-type:" + itemType.getName());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Get count: " + countQuery);
                            }

                            long count = executionContext.nuixCase.count(countQuery);

                            if (count > 0) {
                                MimeTypeVolume mimeTypeVolume = new MimeTypeVolume();
                                mimeTypeVolume.setItemsCount(count);
                                mimeTypeVolume.setMimeTypeId(itemType.getName());

                                // The physical and audited figures narrow the same type query by a
                                // flag. Each size lookup runs only when its count is above zero,
                                // and otherwise the size stays 0.
                                String physicalQuery = NuixUtils.addAndQuery(countQuery, "flag:physical_file");
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Get count: " + physicalQuery);
                                }
                                long physicalCount = executionContext.nuixCase.count(physicalQuery);
                                long physicalSize = 0;
                                if (physicalCount > 0) {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("Get file size: " + physicalQuery);
                                    }
                                    physicalSize = caseStatistics.getFileSize(physicalQuery);
                                }

                                mimeTypeVolume.setPhysicalCount(physicalCount);
                                mimeTypeVolume.setPhysicalSize(physicalSize);

                                String auditedQuery = NuixUtils.addAndQuery(countQuery, "flag:audited");
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Get count: " + auditedQuery);
                                }

                                long auditedCount = executionContext.nuixCase.count(auditedQuery);
                                long auditedSize = 0;
                                if (auditedCount > 0) {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug("Get audited size: " + auditedQuery);
                                    }
                                    auditedSize = caseStatistics.getAuditSize(auditedQuery);
                                }
                                mimeTypeVolume.setAuditedCount(auditedCount);
                                mimeTypeVolume.setAuditedSize(auditedSize);

                                if (enableAllMimeTypesDigest) {
                                    // The digest size is computed over the type query only when
                                    // the digest property is set.
                                    mimeTypeVolume.setDigestSize(NuixUtils.getDigestSize(executionContext.nuixCase, countQuery));
                                }

                                // Page counts are gathered only for these three operation classes.
                                // Other subclasses leave the page count untouched.
                                if (this instanceof OcrOperation || this instanceof NativeOcrItemsOperation || this instanceof GeneratePrintedImagesOperation) {
                                    Set<Item> itemsInScope = executionContext.nuixCase.searchUnsorted(countQuery);
                                    // Matching items are split into chunks of up to 1000, which
                                    // are handed to parallel workers. For example, 2500 items form
                                    // chunks of 1000, 1000 and 500. Every worker adds to the same
                                    // mimeTypeVolume.
                                    Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(itemsInScope, 1000);
                                    Parallel.forEachPartitioned(partitioner, (Iterator<Item> it) -> {
                                        while (it.hasNext()) {
                                            Item item = it.next();
                                            Integer itemPages = null;
                                            try {
                                                // The property is parsed from its string form. A
                                                // failure is logged and the item falls back to its
                                                // printed image, then to one page.
                                                Object pageCount = item.getProperties().get("Page Count");
                                                if (pageCount != null) {
                                                    itemPages = Integer.parseInt(pageCount.toString());
                                                }
                                            } catch (Exception e) {
                                                LOGGER.error("Cannot get pages", e);
                                            }
                                            // An item without a usable page count takes the pages
                                            // of its printed image, or else counts as one page; for
                                            // example, unprinted items with 5, no value and "x"
                                            // add 7.
                                            try {
                                                if (itemPages == null) {
                                                    MutablePrintedImage printedImage = item.getPrintedImage();
                                                    if (printedImage != null && printedImage.getPageCount() > 0) {
                                                        itemPages = printedImage.getPageCount();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                LOGGER.error("Cannot get pages", e);
                                            }
                                            if (itemPages == null) {
                                                itemPages = 1;
                                            }
                                            mimeTypeVolume.addPagesCount((long) itemPages);
                                        }
                                    });
                                }
                                volumes.add(mimeTypeVolume);
                            }
                        }
                    }
                }
                LOGGER.info("Finished computing utilization");
            } catch (Exception e) {
                LOGGER.error("Cannot get utilization", e);
            }
        }
        return volumes;
    }

    /**
     * Builds a list of every item type with its id, localized type and kind names, and preferred
     * extension. It returns an empty list when there is no execution context or no utilities.
     */
    private List<MimeType> getMimeTypes() {
        List<MimeType> mimeTypes = new ArrayList<>();
        if (executionContext != null) {
            Utilities nuixUtilities = executionContext.nuixUtilities;
            if (nuixUtilities != null) {
                ItemTypeUtility itemTypeUtility = nuixUtilities.getItemTypeUtility();
                for (ItemType itemType : itemTypeUtility.getAllTypes()) {
                    MimeType mimeTypeModel = new MimeType();
                    mimeTypeModel.setMimeTypeId(itemType.getName());
                    mimeTypeModel.setFileType(itemType.getLocalisedName());
                    mimeTypeModel.setFileKind(itemType.getKind().getLocalisedName());
                    mimeTypeModel.setFilePreferredExtension(itemType.getPreferredExtension());
                    mimeTypes.add(mimeTypeModel);
                }
            }
        }
        return mimeTypes;
    }

    @Override
    public long getVolume(WorkflowExecution workflowExecution) {
        // Audited size of the scope query over the whole case. Any failure is logged as a warning
        // and 0 is returned.
        long volumeBytes = 0;
        try {
            volumeBytes = workflowExecution.getExecutionContext().nuixCase.getStatistics().getAuditSize(getUtilizationScopeQuery());
        } catch (Exception e) {
          LOGGER.warn("Cannot get operation utilization volume", e);
        }

        return volumeBytes;
    }
}
