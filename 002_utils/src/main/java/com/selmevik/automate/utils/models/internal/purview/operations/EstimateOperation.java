/*
 * Case operation model for an estimate run. It adds item counts and sizes for indexed and
 * unindexed content, plus mailbox and site counts. Each value is a nullable wrapper set on its
 * own, and all six join the inherited fields in equals and hashCode.
 */
package com.selmevik.automate.utils.models.internal.purview.operations;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Estimate results. Each count or size stays null until it is reported. Counts are held as
 * Integer and sizes, which pass two gigabytes, as Long.
 */
public class EstimateOperation extends CaseOperation {
    @Schema(description = "Estimate Indexed Item Count", example = "9999")
    private Integer indexedItemCount;
    @Schema(description = "Estimate Indexed Items Size", example = "999999")
    private Long indexedItemsSize;
    @Schema(description = "Estimate Unindexed Item Count", example = "9999")
    private Integer unindexedItemCount;
    @Schema(description = "Estimate Unindexed Items Size", example = "999999")
    private Long unindexedItemsSize;
    /**
     * Null and zero differ here: null means no count was set, while zero is a reported count.
     */
    @Schema(description = "Estimate Mailbox Count", example = "99")
    private Integer mailboxCount;
    @Schema(description = "Estimate Site Count", example = "9")
    private Integer siteCount;

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof EstimateOperation)) {
            return false;
        }

        EstimateOperation other = (EstimateOperation) o;

        // Two estimates are equal only if the inherited operation fields match as well, so the
        // same counts under a different status or percent are unequal.
        return super.equals(other)
                && Objects.equals(indexedItemCount, other.indexedItemCount)
                && Objects.equals(indexedItemsSize, other.indexedItemsSize)
                && Objects.equals(unindexedItemCount, other.unindexedItemCount)
                && Objects.equals(unindexedItemsSize, other.unindexedItemsSize)
                && Objects.equals(mailboxCount, other.mailboxCount)
                && Objects.equals(siteCount, other.siteCount);
    }

    @Override
    public int hashCode() {
        // Seeds the hash with the parent hash, so the inherited fields and the six estimate values
        // all count, in step with equals.
        return Objects.hash(super.hashCode(), indexedItemCount, indexedItemsSize, unindexedItemCount, unindexedItemsSize, mailboxCount, siteCount);
    }

    public Integer getIndexedItemCount() {
        return indexedItemCount;
    }

    public void setIndexedItemCount(Integer indexedItemCount) {
        this.indexedItemCount = indexedItemCount;
    }

    public Long getIndexedItemsSize() {
        return indexedItemsSize;
    }

    public void setIndexedItemsSize(Long indexedItemsSize) {
        this.indexedItemsSize = indexedItemsSize;
    }

    public Integer getUnindexedItemCount() {
        return unindexedItemCount;
    }

    public void setUnindexedItemCount(Integer unindexedItemCount) {
        this.unindexedItemCount = unindexedItemCount;
    }

    public Long getUnindexedItemsSize() {
        return unindexedItemsSize;
    }

    public void setUnindexedItemsSize(Long unindexedItemsSize) {
        this.unindexedItemsSize = unindexedItemsSize;
    }

    public Integer getMailboxCount() {
        return mailboxCount;
    }

    public void setMailboxCount(Integer mailboxCount) {
        this.mailboxCount = mailboxCount;
    }

    public Integer getSiteCount() {
        return siteCount;
    }

    public void setSiteCount(Integer siteCount) {
        this.siteCount = siteCount;
    }
}
