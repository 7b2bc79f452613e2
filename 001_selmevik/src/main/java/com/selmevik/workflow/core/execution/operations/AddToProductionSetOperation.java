/*
 * Holds the settings for adding items to a production set, including the document ID numbering
 * schemes, the sorting and whether to freeze the set. The getDisplay methods derive from the
 * current field values which other settings apply. Every one of them requires
 * createIfNotExistsOrFrozen, and the box, folder and page fields also need one of the three prefix
 * numbering flags. The plain prefix-and-digits fields instead need all of those flags and filename
 * numbering switched off. getPrerequisites checks the numbering choices against the running
 * version and the activity, and getRequiredFeatures picks the one feature the run needs.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.productionset.InclusionStrategy;
import com.selmevik.workflow.core.execution.options.sorting.SortOrder;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AddToProductionSetOperation extends Operation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToProductionSetOperation.class);

    public String scope;
    public String productionSetName;

    @ExcludeFromPrintableOptions
    public InclusionStrategy inclusionStrategy;

    public SortOrder sortOrder;

    @ExcludeFromPrintableOptions
    public boolean createIfNotExistsOrFrozen;
    /**
     * Initialized here to an empty string; every other default is set in the constructor.
     */
    public String productionSetDescription = "";

    @ExcludeFromPrintableOptions
    public boolean prefixPageNumbering;

    @ExcludeFromPrintableOptions
    public boolean prefixFolderPageNumbering;

    @ExcludeFromPrintableOptions
    public boolean prefixBoxFolderPageNumbering;

    @ExcludeFromPrintableOptions
    public int documentIdBoxStart;

    @ExcludeFromPrintableOptions
    public int documentIdBoxCycleFrom;

    @ExcludeFromPrintableOptions
    public int documentIdBoxCycleTo;

    @ExcludeFromPrintableOptions
    public int documentIdFolderStart;

    @ExcludeFromPrintableOptions
    public int documentIdFolderCycleFrom;

    @ExcludeFromPrintableOptions
    public int documentIdFolderCycleTo;

    @ExcludeFromPrintableOptions
    public int documentIdPageStart;

    @ExcludeFromPrintableOptions
    public int documentIdPageCycleFrom;

    @ExcludeFromPrintableOptions
    public int documentIdPageCycleTo;

    @ExcludeFromPrintableOptions
    public String pageDelimiter;

    @ExcludeFromPrintableOptions
    public boolean familyNumbering;

    public boolean promptForNumberingAtExecution;

    @ExcludeFromPrintableOptions
    public String documentIdPrefix;

    @ExcludeFromPrintableOptions
    public int documentIdDigits;

    @ExcludeFromPrintableOptions
    public String familySeparator;

    @ExcludeFromPrintableOptions
    public int familyDigits;

    @ExcludeFromPrintableOptions
    public boolean filenameNumbering;

    public boolean continuedNumbering;

    @ExcludeFromPrintableOptions
    public int startNumberingAt;

    public boolean freezeProductionSet;

    /**
     * This field has no default, so it stays null until it is set, and it only applies when
     * sortOrder is CUSTOM.
     */
    @ExcludeFromPrintableOptions
    public List<Object[]> sortFields;

    /**
     * With the constructor defaults (createIfNotExistsOrFrozen true, all prefix flags false), this
     * getter and the others that depend only on createIfNotExistsOrFrozen return true.
     */
    public boolean getDisplayProductionSetDescription() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayPrefixPageNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayPrefixFolderPageNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayPrefixBoxFolderPageNumbering() {
        return createIfNotExistsOrFrozen;
    }

    /**
     * The box, folder and page counters and the page delimiter apply when any one of the three
     * prefix numbering modes is on. With the defaults, all ten of these methods return false.
     */
    public boolean getDisplayDocumentIdBoxStart() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdBoxCycleFrom() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdBoxCycleTo() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdFolderStart() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdFolderCycleFrom() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdFolderCycleTo() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdPageStart() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdPageCycleFrom() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayDocumentIdPageCycleTo() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayPageDelimiter() {
        return createIfNotExistsOrFrozen && (prefixPageNumbering || prefixFolderPageNumbering || prefixBoxFolderPageNumbering);
    }

    public boolean getDisplayFamilyNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayPromptForNumberingAtExecution() {
        return createIfNotExistsOrFrozen;
    }

    /**
     * Prefix, digit count, continued numbering and start number form the other scheme. They apply
     * only when no prefix mode and no filename numbering is on, so switching on any one of those
     * four flags hides all four settings.
     */
    public boolean getDisplayDocumentIdPrefix() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    public boolean getDisplayDocumentIdDigits() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    /**
     * The family separator and digit count apply only with familyNumbering on, which is false by
     * default.
     */
    public boolean getDisplayFamilySeparator() {
        return createIfNotExistsOrFrozen && familyNumbering;
    }

    public boolean getDisplayFamilyDigits() {
        return createIfNotExistsOrFrozen && familyNumbering;
    }

    public boolean getDisplayFilenameNumbering() {
        return createIfNotExistsOrFrozen;
    }

    public boolean getDisplayContinuedNumbering() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    public boolean getDisplayStartNumberingAt() {
        return createIfNotExistsOrFrozen && !prefixPageNumbering && !prefixFolderPageNumbering && !prefixBoxFolderPageNumbering && !filenameNumbering;
    }

    public boolean getDisplayFreezeProductionSet() {
        return createIfNotExistsOrFrozen;
    }

    /**
     * Custom sort fields apply only when sortOrder is SortOrder.CUSTOM. Calling CUSTOM.equals
     * keeps a null sortOrder from throwing.
     */
    public boolean getDisplaySortFields() {
        return createIfNotExistsOrFrozen && SortOrder.CUSTOM.equals(sortOrder);
    }

    /**
     * Defaults give seven-digit IDs after the {case_prefix} placeholder, continued numbering from
     * 1, box and folder ranges of 1 to 999, and a page range of 1 to 9000.
     */
    public AddToProductionSetOperation() {
        inclusionStrategy = InclusionStrategy.SELECTED_ITEMS;
        sortOrder = SortOrder.TOP_LEVEL_ITEM_DATE;
        createIfNotExistsOrFrozen = true;
        documentIdPrefix = "{case_prefix}";
        continuedNumbering = true;
        startNumberingAt = 1;
        familyNumbering = false;
        documentIdDigits = 7;
        familySeparator = ".";
        familyDigits = 3;
        promptForNumberingAtExecution = false;
        freezeProductionSet = false;
        prefixPageNumbering = false;
        prefixBoxFolderPageNumbering = false;
        prefixFolderPageNumbering = false;
        documentIdBoxStart = 1;
        documentIdBoxCycleFrom = 1;
        documentIdBoxCycleTo = 999;
        documentIdFolderStart = 1;
        documentIdFolderCycleFrom = 1;
        documentIdFolderCycleTo = 999;
        documentIdPageStart = 1;
        documentIdPageCycleFrom = 1;
        documentIdPageCycleTo = 9000;
        pageDelimiter = ".";
        scope = "path-guid:{last_evidence_guid} AND flag:audited";
        productionSetName = "Production {date_time}";
    }

    @Override
    public String getName() {
        return iu.getString("AddToProductionSetOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<String>();

        // Family numbering needs version 7.4 or later. For example, 6.9 fails the major check and
        // 7.2 fails the minor check, while 7.4 and 8.0 pass.
        if (familyNumbering) {
            if (executionContext.nuixVersion.getMajor() < 7 || (executionContext.nuixVersion.getMajor() == 7 && executionContext.nuixVersion.getMinor() < 4)) {
                prerequisites.add(iu.getString("AddToProductionSetOperation.Prerequisites.FamilyDocumentIDNumberingRequires"));
            }

            // Family numbering combined with continued numbering is reported as unsupported.
            // Because continuedNumbering defaults to true, switching on familyNumbering alone
            // produces this message.
            if (continuedNumbering) {
                prerequisites.add(iu.getString("AddToProductionSetOperation.Prerequisites.FamilyDocumentIDNumberingNotSupported"));
            }
        }

        // Prompting for numbering at execution is rejected only for the two unattended activities;
        // every other activity accepts it.
        if ((activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.SUBMIT_UNATTENDED) && promptForNumberingAtExecution) {
            prerequisites.add(iu.getString("AddToProductionSetOperation.Prerequisites.CannotUsePrompt"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<Feature>();

        // Exactly one feature is returned: NUIX_WORKSTATION when prompting, otherwise NUIX.
        if (promptForNumberingAtExecution) {
            features.add(Feature.NUIX_WORKSTATION);
        } else {
            features.add(Feature.NUIX);
        }

        return features;
    }
}
