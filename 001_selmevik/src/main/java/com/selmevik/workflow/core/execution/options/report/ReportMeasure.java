/*
 * Running totals for one report cell: an item count and several size sums, each an AtomicLong so
 * several threads can add to it without locking.
 */
package com.selmevik.workflow.core.execution.options.report;

import java.util.concurrent.atomic.AtomicLong;

public class ReportMeasure {

    public AtomicLong auditedSize = new AtomicLong(0);
    public AtomicLong fileSize = new AtomicLong(0);
    public AtomicLong textSize = new AtomicLong(0);
    public AtomicLong digestSize = new AtomicLong(0);
    public AtomicLong attachmentsAuditedSize = new AtomicLong(0);
    public AtomicLong count = new AtomicLong(0);
}
