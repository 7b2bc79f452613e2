/*
 * Holds the settings for an operation that builds domain and recipient fields from communication
 * items and writes them to a CSV file, to custom metadata, or to both. getPrerequisites checks
 * these settings and returns one message for each problem it finds. An empty list means the
 * operation can run.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class GenerateDomainFieldsOperation extends Operation {
    @Override
    public String getName() { return iu.getString("GenerateDomainFieldsOperation.Property.Name"); }

    public String searchScope = "has-communication:1";

    public boolean fieldDomainsAll = true;
    public boolean fieldDomainsFrom = true;
    public boolean fieldDomainsTo = true;
    public boolean fieldDomainsCc = true;
    public boolean fieldDomainsBcc = true;
    public boolean fieldRecipientsCount = false;

    public String separator = "; ";
    /**
     * Must be positive; getPrerequisites reports zero or negative values.
     */
    public int maxFieldsLength = 10000;

    public boolean resultsOutputCustomMetadata = false;
    public boolean resultsOutputCsv = true;
    public String resultsCsvPath = "{case_folder}/Export/Domain Fields {date_time}.csv";
    public boolean appendToPreviousMetadata = false;

    public boolean originalFieldGuid = true;
    public boolean originalFieldDocIds = true;

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        if (!this.resultsOutputCsv && !this.resultsOutputCustomMetadata) {
            prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.NoOutputMethodSelected"));
        }

        // The path is trimmed first, so a path made only of whitespace counts as missing.
        if (this.resultsOutputCsv && this.resultsCsvPath.trim().length() == 0) {
            prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.OutputCSVFileMustBeSpecified"));
        }

        // The DocIds output needs version 7.4.0 or later; a compareTo result below zero means the
        // running version is older.
        if (this.originalFieldDocIds && this.executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0) {
            prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.PleaseUpdateNuixVersion"));
        }

        if (this.maxFieldsLength <= 0) {
            prerequisites.add(iu.getString("GenerateDomainFieldsOperation.Prerequisites.MaxFieldsLengthMustBeGreaterThanZero"));
        }

        return prerequisites;
    }
}
