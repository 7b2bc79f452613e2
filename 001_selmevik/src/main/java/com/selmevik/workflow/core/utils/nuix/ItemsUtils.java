/*
 * Static helpers over case items. They copy an item's text, or its properties when no text is
 * available, into a size-capped buffer. They also render an email header, expand item sets to
 * their descendants, map items to production document numbers and to deduplication keys, and sum
 * audited sizes. The bulk methods split their input into chunks of 1000 and process the chunks in
 * parallel, writing into concurrent maps or sets. Three of them share the volatile stopRequested
 * flag: each resets it to false on entry and stopBackgroundTask sets it, so a stop only affects
 * the run in progress and a new call clears an earlier stop. A few family-path and size helpers
 * are instance methods reached through getInstance.
 */
package com.selmevik.workflow.core.utils.nuix;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.nuix.CustomDeduplicationField;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Address;
import nuix.Case;
import nuix.Communication;
import nuix.Item;
import nuix.ProductionSetItem;

import org.deeplearning4j.parallelism.ConcurrentHashSet;
import org.joda.time.DateTime;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class ItemsUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ItemsUtils.class);
    /**
     * Names tried in this order by getItemKeyOrGuid for MESSAGE_ID; the first one present with a
     * non-empty value wins.
     */
    private static final String[] messageIdPropertyNames = {"Message-ID", "Mapi-Smtp-Message-Id", "X-Message-ID", "X-Mapi-Smtp-Message-Id", "Mapi-X-Message-Id", "Mapi-X-Smtp-Message-Id", "$MessageID"};
    /**
     * Names tried in this order by getItemKeyOrGuid for MAPI_SEARCH_KEY, with the same
     * first-non-empty rule.
     */
    private static final String[] mapiSearchKeyPropertyNames = {"Mapi-Search-Key", "X-Mapi-Search-Key"};

    private static ItemsUtils instance = null;
    /**
     * Volatile so a stop set on one thread is seen by the worker threads; it is checked only at
     * production-set or chunk starts (per item in getItemsCustomDuplicates), so work already
     * inside a chunk may run on.
     */
    private static volatile boolean stopRequested;

    /**
     * Lazily creates the single shared instance; synchronized so concurrent first calls get the
     * same object. The instance holds no state of its own.
     */
    public static synchronized ItemsUtils getInstance() {
        if (instance == null) {
            instance = new ItemsUtils();
        }

        return instance;
    }

    /**
     * Appends at most maxSize chars from the reader in reads of up to 1,048,576 chars. Returns
     * true if the reader reached end of stream within the limit, or false if the text was cut, in
     * which case suffixTrim follows the cut. Example: with maxSize 1,500,000 and a longer text,
     * the first read adds 1,048,576; the second would reach 2,097,152, so it is cut to 451,424,
     * the loop ends and the suffix is added.
     */
    private static boolean copyItemText(Reader reader, StringBuilder sb, long maxSize, String suffixTrim) throws IOException {
        char[] buffer = new char[1048576];

        long totalReadSize = 0;
        boolean trimmed = false;
        do {
            int readSize = reader.read(buffer);
            if (readSize == -1) {
                return true;
            }

            // When a read would pass the limit, only the remainder up to maxSize is kept; a text
            // exactly maxSize long still returns true because the next read reports end of stream.
            if (readSize + totalReadSize > maxSize) {
                readSize = (int) (maxSize - totalReadSize);
                trimmed = true;
            }
            sb.append(buffer, 0, readSize);
            totalReadSize += readSize;

        } while (!trimmed);

        sb.append(suffixTrim);
        return false;
    }

    /**
     * Fallback text with one "name:\tvalue\n" line per property; a null value renders as "null"
     * through the string concatenation. The line that crosses maxSize is cut to the remaining
     * space, suffixTrim is appended and the loop stops; returns true only if every line fit.
     * Example: maxSize 10 and a first line "Author:\tBo\n" (11 chars) keeps 10 chars plus the
     * suffix and returns false.
     */
    public static boolean getItemPropertiesToString(Item item, StringBuilder sb, long maxSize, String suffixTrim) {
        long length = 0;
        boolean overflow = false;
        for (Map.Entry<String, Object> entry : item.getProperties().entrySet()) {
            String propertyName = entry.getKey();
            String propertyValue = ""+entry.getValue();
            String line = propertyName + ":\t" + propertyValue + "\n";
            long remainingCharacters = maxSize - length;
            if (line.length() > remainingCharacters) {
                line = line.substring(0, (int)remainingCharacters);
                overflow = true;
            }

            sb.append(line);
            length += line.length();

            if (overflow) {
                sb.append(suffixTrim);
                break;
            }
        }
        
        return !overflow;
    }
    
    /**
     * Streams the item's text if it has any, otherwise lists its properties, and returns whether
     * nothing was cut. The AtomicBoolean only carries the result out of the usingText lambda,
     * which cannot assign a local variable.
     */
    public static boolean copyItemText(Item item, StringBuilder sb, long maxSize, String suffixTrim) throws IOException {
        try {
            AtomicBoolean atomicBoolean = new AtomicBoolean(true);
            if (item.getTextObject().isAvailable()) {
                item.getTextObject().usingText(textReader -> {
                    atomicBoolean.set(copyItemText(textReader, sb, maxSize, suffixTrim));
                    return null;
                });
            } else {
                atomicBoolean.set(getItemPropertiesToString(item, sb, maxSize, suffixTrim));
            }
            
            return atomicBoolean.get();
        } catch (IOException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get text for item " + item.getGuid(), e);
            }
            throw e;
        } catch (Throwable t) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get text for item " + item.getGuid() + " with usingText()", t);
            }
            if (item.getTextObject().isAvailable()) {
                try (Reader reader = item.getTextObject().getReader()) {
                    return copyItemText(reader, sb, maxSize, suffixTrim);
                }
            } else {
                return getItemPropertiesToString(item, sb, maxSize, suffixTrim);
            }
        }
    }
    
    /**
     * Builds a plain-text block of From, Sent, To, Cc and Bcc lines, each ending in a newline; a
     * participant line with no addresses and the Sent line without a date are left out.
     */
    public static String getCommunicationHeader(Item item) {
        Communication communication = item.getCommunication();
        StringBuilder stringBuilder = new StringBuilder();
        appendCommunicationParticipant(stringBuilder, "From", communication.getFrom());

        DateTime communicationDate = communication.getDateTime();

        if (communicationDate != null) {
            stringBuilder.append("Sent: " + FormattingUtils.dateTimeToEmailDateTimeString(communication.getDateTime()) + "\n");
        }

        appendCommunicationParticipant(stringBuilder,"To", communication.getTo());
        appendCommunicationParticipant(stringBuilder,"Cc", communication.getCc());
        appendCommunicationParticipant(stringBuilder,"Bcc", communication.getBcc());
        return stringBuilder.toString();
    }

    /**
     * Writes "name: a; b; c\n" from each address's display string, or nothing at all for an empty
     * list.
     */
    private static void appendCommunicationParticipant(StringBuilder stringBuilder, String name, List<Address> addresses) {
        if (addresses.size() > 0) {
            boolean firstAddress = true;
            for (Address address : addresses) {
                if (firstAddress) {
                    stringBuilder.append(name + ": ");
                    firstAddress = false;
                } else {
                    stringBuilder.append("; ");
                }
                stringBuilder.append(address.toDisplayString());
            }
            stringBuilder.append("\n");
        }
    }

    /**
     * Only sets the flag; running loops notice it at their next check and return early with
     * partial results.
     */
    public static void stopBackgroundTask() {
        stopRequested = true;
    }

    /**
     * Maps the GUID of each given item to the sorted set of document numbers it has across all
     * production sets of the case. Every requested GUID is entered first with an empty set, so
     * items never produced still appear with no numbers, and production-set items outside the
     * request are skipped by the containsKey test. A stop leaves some sets incomplete.
     */
    public static Map<String, Set<String>> getItemGuidToDocIdsDictionary(Case nuixCase, Set<Item> items) throws IOException {
        stopRequested = false;
        Map<String, Set<String>> result = new ConcurrentHashMap<>(items.size());

        Partitioner<Item> itemsPartitioner = new FixedSizeChunkPartitioner(items, 1000);
        Parallel.forEachPartitioned(itemsPartitioner, iterator -> {
            while (iterator.hasNext()) {
                Item item = iterator.next();
                String guid = item.getGuid();
                result.put(guid, new TreeSet<>());
            }
        });

        // Production sets are walked one after another; only the items inside each set are split
        // into parallel chunks.
        nuixCase.getProductionSets().forEach(productionSet -> {
            if (stopRequested) {
                return;
            }

            List<ProductionSetItem> productionSetItems = productionSet.getProductionSetItems();
            Partitioner<ProductionSetItem> partitioner = new FixedSizeChunkPartitioner(productionSetItems, 1000);
            Parallel.forEachPartitioned(partitioner, iterator -> {
                if (stopRequested) {
                    return;
                }
                while (iterator.hasNext()) {
                    ProductionSetItem productionSetItem = iterator.next();
                    String guid = productionSetItem.getItem().getGuid();
                    if (result.containsKey(guid)) {
                        String docId = productionSetItem.getDocumentNumber().toString();
                        Set<String> docIds = result.get(guid);
                        docIds.add(docId);
                    }
                }
            });
        });

        return result;
    }

    /**
     * Joins all path names but the last with backslashes behind a leading backslash; names
     * [Evidence1, Mail.pst, Inbox, Msg] give "\Evidence1\Mail.pst\Inbox".
     */
    public static String getItemPath(Item item) {
        List<String> pathNames = item.getPathNames();
        return "\\" + String.join("\\", pathNames.subList(0, pathNames.size() -1));
    }

    /**
     * Like getItemPath but also drops the first name: [Evidence1, Mail.pst, Msg] gives
     * "\Mail.pst", and paths of one or two names give just "\".
     */
    public static String getItemPathWithoutEvidenceName(Item item) {
        List<String> pathNames = item.getPathNames();
        if (pathNames.size() > 1) {
            return "\\" + String.join("\\", pathNames.subList(1, pathNames.size() - 1));
        } else {
            return "\\";
        }
    }

    /**
     * Expands the input to the items plus all their descendants, keeps only audited ones and
     * splits them by isTopLevel. The returned list holds the top-level set at index 0 and the
     * non-top-level set at index 1, both empty for empty input.
     */
    public static List<Set<Item>> findItemsAndMaterialDescendantsTopLevelVsNonTopLevel(Collection<Item> itemSet) {
        HashSet<Item> topLevelItems = new HashSet<>();
        HashSet<Item> nonTopLevelItems = new HashSet<>();

        if (!itemSet.isEmpty()) {
            HashSet<String> guidsProcessed = new HashSet<>();

            // guidsProcessed records every GUID already seen as input or descendant, so an input
            // item reached through an earlier ancestor is skipped whole, because its descendants
            // were listed with that ancestor's.
            for (Item item : itemSet) {
                String itemGuid = item.getGuid();
                if (guidsProcessed.contains(itemGuid)) {
                    continue;
                }

                if (item.isAudited()) {
                    if (item.isTopLevel()) {
                        topLevelItems.add(item);
                    } else {
                        nonTopLevelItems.add(item);
                    }
                }

                for (Item descendant : item.getDescendants()) {
                    String descendantGuid = descendant.getGuid();
                    if (!guidsProcessed.contains(descendantGuid)) {
                        if (descendant.isAudited()) {
                            if (descendant.isTopLevel()) {
                                topLevelItems.add(descendant);
                            } else {
                                nonTopLevelItems.add(descendant);
                            }
                        }
                    }
                    guidsProcessed.add(descendantGuid);
                }

                guidsProcessed.add(itemGuid);
            }
        }

        List<Set<Item>> result = new ArrayList<Set<Item>>();
        result.add(topLevelItems);
        result.add(nonTopLevelItems);

        return result;
    }

    /**
     * Returns the inputs plus all their descendants, audited or not; an empty input gives an
     * immutable empty set, otherwise a new mutable HashSet.
     */
    public static Set<Item> findItemsAndDescendants(Collection<Item> itemSet) {
        if (itemSet.isEmpty()) {
            return Collections.emptySet();
        } else {
            HashSet<Item> result = new HashSet<>();

            for (Item item : itemSet) {
                // add returns false when the item was already collected as an earlier input or as
                // a descendant; either way its descendants are already in the result, so
                // getDescendants is not called again.
                boolean isNewItem = result.add(item);
                if (isNewItem) {
                    result.addAll(item.getDescendants());
                }
            }

            return result;
        }
    }

    /**
     * Same walk as findItemsAndMaterialDescendantsTopLevelVsNonTopLevel, keeping the audited items
     * in one set without the top-level split.
     */
    public static Set<Item> findItemsAndMaterialDescendants(Collection<Item> itemSet) {
        if (itemSet.isEmpty()) {
            return Collections.emptySet();
        } else {
            HashSet<Item> result = new HashSet<>();
            HashSet<String> guidsProcessed = new HashSet<>();

            for (Item item : itemSet) {
                String itemGuid = item.getGuid();
                if (guidsProcessed.contains(itemGuid)) {
                    continue;
                }

                if (item.isAudited()) {
                    result.add(item);
                }

                for (Item descendant : item.getDescendants()) {
                    String descendantGuid = descendant.getGuid();
                    if (!guidsProcessed.contains(descendantGuid)) {
                        if (descendant.isAudited()) {
                            result.add(descendant);
                        }
                    }
                    guidsProcessed.add(descendantGuid);
                }

                guidsProcessed.add(itemGuid);
            }

            return result;
        }
    }

    /**
     * Returns the deduplication key of an item: the first non-empty value among the property names
     * for the chosen field, or the item's GUID when none has one. For a field other than
     * MESSAGE_ID and MAPI_SEARCH_KEY it logs an error and returns null.
     */
    public static String getItemKeyOrGuid(Item item, CustomDeduplicationField customDeduplicationField) {
        Map itemProperties = item.getProperties();
        String[] propertyNames;
        if (customDeduplicationField == CustomDeduplicationField.MESSAGE_ID) {
            propertyNames = messageIdPropertyNames;
        } else if (customDeduplicationField == CustomDeduplicationField.MAPI_SEARCH_KEY) {
            propertyNames = mapiSearchKeyPropertyNames;
        } else {
            LOGGER.error("Unimplemented custom deduplication field " + customDeduplicationField);
            return null;
        }

        for (String propertyName : propertyNames) {
            if (itemProperties.containsKey(propertyName)) {
                Object itemKey = itemProperties.get(propertyName);
                String itemKeyRepresentation;
                // byte[] values are decoded with the platform default charset; any other value
                // uses its toString.
                if (itemKey instanceof byte[]) {
                    // Transform binary data to string
                    itemKeyRepresentation = new String((byte[]) itemKey);
                } else {
                    itemKeyRepresentation = itemProperties.get(propertyName).toString();
                }

                // An empty value does not count, so the next name is tried; an empty "Message-ID"
                // falls through to "Mapi-Smtp-Message-Id".
                if (itemKeyRepresentation.length() > 0)
                    return itemKeyRepresentation;
            }
        }

        return item.getGuid();
    }

    /**
     * Maps each item GUID to its key from getItemKeyOrGuid. itemsProcessed is reset to zero and
     * incremented once per item, so a caller on another thread can read progress; after a stop,
     * chunks that had not started are missing from the map.
     */
    public static Map<String, String> guidToKey(Collection<Item> items, CustomDeduplicationField customDeduplicationField, AtomicLong itemsProcessed) {
        stopRequested = false;
        itemsProcessed.set(0);
        Map<String, String> guidToKey = new ConcurrentHashMap<>();
        Partitioner<Item> partitioner = new FixedSizeChunkPartitioner(items, 1000);
        Parallel.forEachPartitioned(partitioner, iterator -> {
            if (stopRequested) {
                return;
            }

            while (iterator.hasNext()) {
                Item item = iterator.next();
                String guid = item.getGuid();
                String key = getItemKeyOrGuid(item, customDeduplicationField);
                guidToKey.put(guid, key);
                itemsProcessed.incrementAndGet();
            }
        });

        return guidToKey;
    }

    /**
     * Returns the members of items that are not in originals but share a key with some original.
     * Example: originals {A} with Message-ID "m1" and items {A, B, C}, where B also has "m1" and C
     * has "m2", give only B, since A is itself an original. An item with no key falls back to its
     * GUID, so it matches only an original whose key is that GUID.
     */
    public static Set<Item> getItemsCustomDuplicates(Set<Item> originals, Set<Item> items, CustomDeduplicationField customDeduplicationField) {
        stopRequested = false;

        // Get set of keys for originals
        Set<String> originalKeys = new ConcurrentHashSet<>();
        Partitioner<Item> partitioner = new FixedSizeChunkPartitioner(originals, 1000);
        Parallel.forEachPartitioned(partitioner, iterator -> {
            while (iterator.hasNext()) {
                if (stopRequested) {
                    return;
                }
                Item item = iterator.next();

                String itemKey = getItemKeyOrGuid(item, customDeduplicationField);
                originalKeys.add(itemKey);
            }
        });

        // Filter items which have keys also among originals
        Set<Item> duplicates = new ConcurrentHashSet<>();
        partitioner = new FixedSizeChunkPartitioner(items, 1000);
        Parallel.forEachPartitioned(partitioner, iterator -> {
            while (iterator.hasNext()) {
                if (stopRequested) {
                    return;
                }

                Item item = iterator.next();
                String itemKey = getItemKeyOrGuid(item, customDeduplicationField);
                if (originalKeys.contains(itemKey)) {
                    if (!originals.contains(item)) {
                        duplicates.add(item);
                    }
                }
            }
        });

        return duplicates;
    }

    /**
     * Collects names from the item up through its parents, stopping before the first top-level
     * ancestor, so the list runs child-first and leaves out the top-level name; a top-level item
     * gives an empty list.
     */
    public List<String> getPathNamesInsideFamily(Item item) {
        List<String> pathNamesInsideFamily = new ArrayList<>();
        Item pathItem = item;
        while(pathItem != null && !pathItem.isTopLevel()) {
            pathNamesInsideFamily.add(pathItem.getName());
            pathItem = pathItem.getParent();
        }

        return pathNamesInsideFamily;
    }

    /**
     * Checks that customPathNames, in the child-first order built by getPathNamesInsideFamily,
     * match the item and its successive parents, and that the next ancestor is top-level. Example:
     * for grandchild C of child B of top-level A, [C, B] returns true, while [C] returns false
     * because B is not top-level.
     */
    public boolean hasPathNamesInsideFamily(Item item, List<String> customPathNames) {
        Item pathItem = item;
        for (String customPathName : customPathNames) {
            if (pathItem != null) {
                String name = pathItem.getName();
                if (name != null && name.equals(customPathName)) {
                    pathItem = pathItem.getParent();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        return pathItem != null && pathItem.isTopLevel();
    }

    /**
     * A failure reading the size is logged at debug level and counts as 0, so one bad item does
     * not stop the sum.
     */
    private long getItemAuditedSize(Item item) {
        long size = 0;
        try {
            size = item.getAuditedSize();
        } catch (Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get audited size of item " + item.getGuid(), e);
            }
        }
        return size;
    }

    /**
     * Sums audited sizes over parallel chunks in an AtomicLong; an exception escaping the parallel
     * loop is logged as a warning and the total gathered so far is returned. This method does not
     * check stopRequested.
     */
    public long getItemsAuditedSize(Collection<Item> items) {
        LOGGER.info("Getting audited size for " + items.size() + " items");
        Partitioner<Item> partitioner = new FixedSizeChunkPartitioner(items, 1000);
        AtomicLong auditedSize = new AtomicLong();
        try {
            Parallel.forEachPartitioned(partitioner, iterator -> {
                while (iterator.hasNext()) {
                    Item item = iterator.next();
                    auditedSize.addAndGet(getItemAuditedSize(item));
                }
            });
        } catch (Exception e) {
            LOGGER.warn("Exception thrown while processing items", e);
        }

        return auditedSize.get();
    }
}
