/*
 * Collects the items of one email thread and indexes them by attachment MD5, so items sharing an
 * attachment can be found by hash. Both getters return the live collections, so changes through
 * them alter the thread.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class EmailThread {
    private Set<ThreadItem> threadItems;
    private Map<String, Set<ThreadItem>> attachmentsMd5ToThreadItems;

    EmailThread() {
        threadItems = new HashSet<>();
        attachmentsMd5ToThreadItems = new HashMap<>();
    }

    Set<ThreadItem> getThreadItems() {
        return threadItems;
    }

    Map<String, Set<ThreadItem>> getAttachmentsMd5ToThreadItems() {
        return attachmentsMd5ToThreadItems;
    }


    /**
     * Creates the set for a hash on first use; adding the same item twice under one hash leaves a
     * single entry.
     */
    void addAttachment(String attachmentHash, ThreadItem threadItem) {
        if (!attachmentsMd5ToThreadItems.containsKey(attachmentHash)) {
            attachmentsMd5ToThreadItems.put(attachmentHash, new HashSet<>());
        }

        attachmentsMd5ToThreadItems.get(attachmentHash).add(threadItem);
    }
}
