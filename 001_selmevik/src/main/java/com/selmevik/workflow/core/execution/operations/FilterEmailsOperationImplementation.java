/*
 * Runs the email filter on a background thread: it searches the case for the scope query,
 * normalizes the configured list, then checks each communication item in a parallel stream. For
 * each item it counts how many of its distinct addresses pass the contains test and whether that
 * count meets every enabled count condition. Matching items gather in a concurrent set and are
 * tagged in one bulk call afterwards. The worker writes stageId, stageItems and stageTotalItems,
 * which the progress methods read, and polls executionState per item so a stop request skips
 * remaining items and the tagging stage.
 */
package com.selmevik.workflow.core.execution.operations;

import com.google.common.collect.Sets;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.filteremails.AddressType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nuix.Address;
import nuix.BulkAnnotater;
import nuix.Communication;
import nuix.Item;

public class FilterEmailsOperationImplementation extends FilterEmailsOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FilterEmailsOperation.class);

    /**
     * Progress state written by the worker and read by the progress methods; transient keeps it
     * out of Java serialization.
     */
    private transient String stageName;
    private transient long stageItems;
    private transient long stageTotalItems;
    private transient int stageId;
    /**
     * Compiled only when addressType is DOMAIN_NAME; getAddressDomain depends on that.
     */
    private transient Pattern domainPattern;

    /**
     * Keys by display string, so an address present in both To and Cc with the same display string
     * is kept once and counted once.
     */
    private void addAddressesToDictionary(List<Address> addresses, Map<String, Address> dictionary) {
        for (Address address: addresses) {
            String key=address.toDisplayString();
            dictionary.put(key, address);
        }
    }

    /**
     * Function used to extract domain from email address.
     */
    private String getAddressDomain(String address) {
        Matcher domainMatcher = domainPattern.matcher(address);
        if (domainMatcher.find()) {
            return domainMatcher.group(1);
        }
        return "";
    }

    @Override
    public void startTriggered() throws Exception {
        // The scope is evaluated on the calling thread, so a parameter error here is thrown to the
        // caller before any worker starts.
        this.scope = executionContext.evalParameters(this.scope, this);

        this.startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                addExecutionLog(this.getPrintableSelect());
                addExecutionLog(iu.getFormattedString("FilterEmailsOperation.Log.ScopeQuery", this.scope));

                LOGGER.info("Searching for " + this.scope);
                // searchUnsorted returns a Set, so each item is visited once.
                Set<Item> items = executionContext.nuixCase.searchUnsorted(this.scope);

                // Concurrent set because the parallel stream adds to it from several threads.
                Set<Item> itemsToTag = Sets.newConcurrentHashSet();

                LOGGER.info(this.getOptionsPrintableText());

                //Scope definition
                stageTotalItems = items.size();
                LOGGER.info("Got " + stageTotalItems + " items");
                addExecutionLog(iu.getNumeralString("FilterEmailsOperation.Log.ScopeCount", stageTotalItems));

                // Processing
                stageId = 0;

                // The pattern is built before the stream starts so all workers share one compiled
                // Pattern, which supports concurrent matching.
                if (addressType == AddressType.DOMAIN_NAME) {
                    String domainRegexString = "@([^@^ ^<^\\[^\\(^>^\\]^\\)]+)";
                    this.domainPattern = Pattern.compile(domainRegexString);
                }

                //Normalize addresses list to lower case, trimmed, remove empty option
                Set<String> lowerCaseAddressesList = new HashSet<>();
                LOGGER.info("Normalizing addresses");
                // Each entry is lowercased and trimmed before parameter evaluation; if evaluation
                // fails a warning is recorded and the lowercased text is kept. The evaluated
                // result is not lowercased again. Empty results are dropped and duplicates
                // collapse in the set, so " Foo.com " and "foo.com" become one entry.
                for (String s:addressesList) {
                    String normalizedString = s.toLowerCase().trim();
                    try {
                        normalizedString = executionContext.evalParameters(normalizedString, this);
                    } catch (ParameterException e) {
                        this.addWarning(e.getLocalizedMessage());
                    }
                    if (normalizedString.length() > 0) {
                        lowerCaseAddressesList.add(normalizedString);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Normalized -" + s + "- to -" + normalizedString + "-");
                        }
                    }
                }
                // The list field is replaced before the stream, which only reads it afterwards;
                // its order follows the HashSet, not the configuration.
                addressesList = new ArrayList<>(lowerCaseAddressesList);

                items.parallelStream().forEach(item -> {
                    // A stop request marks the state STOPPED and skips this item without counting
                    // it in stageItems.
                    if ((executionState == ExecutionState.STOPPING) || (executionState == ExecutionState.STOPPED)) {
                        executionState = ExecutionState.STOPPED;
                        return;
                    }

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("---Processing item " + item.getGuid());
                    }

                    // Per-item dictionary and set, so no matching state is shared between items.
                    Map<String, Address> addressDictionary = new Hashtable<>();

                    // Distinct list entries found in this item, used for the
                    // criteriaContainsAtLeastValue test.
                    Set<String> listItemsContained = new HashSet<>();

                    Communication communication = item.getCommunication();

                    // Items with no communication are never tagged but still count as processed
                    // below.
                    if (communication != null) {
                        if (fieldFrom) {
                            addAddressesToDictionary(communication.getFrom(), addressDictionary);
                        }
                        if (fieldTo) {
                            addAddressesToDictionary(communication.getTo(), addressDictionary);
                        }
                        if (fieldCc) {
                            addAddressesToDictionary(communication.getCc(), addressDictionary);
                        }
                        if (fieldBcc) {
                            addAddressesToDictionary(communication.getBcc(), addressDictionary);
                        }

                        int matches = 0;

                        for (Address address: addressDictionary.values()) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(" Testing address: " + address.toDisplayString());
                            }

                            String addressRepresentation = null;

                            // If reading the chosen address part throws, the representation stays
                            // null and is then treated as empty.
                            try {
                            switch (addressType) {
                                case EMAIL_ADDRESS:
                                    addressRepresentation = address.getAddress();
                                    break;
                                case DOMAIN_NAME:
                                        addressRepresentation = getAddressDomain(address.getAddress());
                                    break;
                                case DISPLAY_NAME:
                                    addressRepresentation = address.getPersonal();
                                    break;
                                case FULL_ADDRESS:
                                    addressRepresentation = address.toDisplayString();
                                    break;
                            }
                            } catch (Exception e) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("  Cannot get normalized address", e);
                                }
                            }

                            if (addressRepresentation == null) {
                                addressRepresentation = "";
                            }

                            //Normalize the representation to lower case
                            addressRepresentation = addressRepresentation.toLowerCase();

                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("  Normalized address: " + addressRepresentation);
                            }

                            //If criteriaContains (default base match value) is TRUE -> default is FALSE = NOT match
                            //Else (If criteriaContains  is FALSE) -> default is TRUE = match AND test other addresses
                            boolean match = !criteriaContains;

                            // Substring test, not equality: list entry acme.com matches domain
                            // sales.acme.com under contains, and makes that address fail under
                            // does-not-contain.
                            if (addressRepresentation.length() != 0) {
                                //Don't test if Address string is empty
                                for (String listString: addressesList) {
                                    if (criteriaContains) { //We are looking for just one match
                                        if (addressRepresentation.contains(listString)) {
                                            match = true;
                                            // Only the first list entry that matches this address
                                            // is recorded, because of the break.
                                            listItemsContained.add(listString);
                                            if (LOGGER.isDebugEnabled()) {
                                                LOGGER.debug("  Contains in " + listString + " -> match");
                                            }
                                            break;
                                        }
                                    } else { //If We are looking to NOT match any
                                        if (addressRepresentation.contains(listString)) {
                                            if (LOGGER.isDebugEnabled()) {
                                                LOGGER.debug("  Contains in " + listString + " -> NOT match");
                                            }
                                            match = false;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                //IF address is empty
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("  Address is empty");
                                }

                                // Without listOrEmpty an empty representation keeps its starting
                                // value: unmatched under contains, matched under does-not-contain.
                                if (listOrEmpty) {
                                    //If we "also" look for empty strings
                                    if (criteriaContains) {
                                        match = true;
                                        // The empty string is recorded as a found entry, so it
                                        // counts toward criteriaContainsAtLeastValue.
                                        listItemsContained.add("");
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("  Or is empty -> match");
                                        }
                                    } else {
                                        //In this case we are looking to NOT match
                                        match = false;
                                        if (LOGGER.isDebugEnabled()) {
                                            LOGGER.debug("  And is not empty -> NOT match");
                                        }
                                    }
                                }
                            }

                            if (match) {
                                matches ++;
                            }
                        }

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(" Matches: " + matches);
                        }

                        // Every enabled condition below must hold; any one failing clears
                        // matchInRange.
                        boolean matchInRange = true;


                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(" Testing number of matches vs. requirements");
                        }

                        if ((criteriaContains) && (! this.criteriaContainsAny)) {
                            if (listItemsContained.size() < this.criteriaContainsAtLeastValue) {
                                matchInRange = false;
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("  Matches FAILED criteriaContainsAtLeastValue " + this.criteriaContainsAtLeastValue + " vs. obtained " + listItemsContained.size());
                                }
                            }
                        }

                        // Compares against distinct addresses in the chosen fields; an item with
                        // no addresses there has 0 of 0 and passes.
                        if (countAll) {
                            if (matches != addressDictionary.size()) {
                                matchInRange = false;
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("  Matches FAILED countAll " + addressDictionary.size());
                                }
                            }
                        }

                        // Example: with the default at least 1, an item whose three addresses
                        // yield one match passes, and one with none fails.
                        if (countAtLeast) {
                            if (matches < countAtLeastValue) {
                                matchInRange = false;
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("  Matches FAILED countAtLeast " + countAtLeastValue);
                                }
                            }
                        }

                        if (countExactly) {
                            if (matches != countExactlyValue) {
                                matchInRange = false;
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("  Matches FAILED countExactly " + countExactlyValue);
                                }
                            }
                        }

                        if (countAtMost) {
                            if (matches > countAtMostValue) {
                                matchInRange = false;
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("  Matches FAILED countAtMost " + countAtMostValue);
                                }
                            }
                        }

                        // Passes only items where every address failed the per-address test.
                        if (countNo) {
                            if (matches != 0) {
                                matchInRange = false;
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("  Matches FAILED countNo");
                                }
                            }
                        }

                        // Matching items are only collected here; tagging happens after all items
                        // are checked.
                        if (matchInRange) {
                            //There is a final match!
                            itemsToTag.add(item);
                        }

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(" Items to tag:" + itemsToTag.size());
                        }
                    }

                    // Synchronized because stageItems is a long incremented from several stream
                    // threads; it counts every item reached, matched or not.
                    synchronized (this) {
                        stageItems++;
                    }
                });

                // A stop during the stream ends the run here, before any tags are written.
                if ((this.executionState == ExecutionState.STOPPING) || (this.executionState == ExecutionState.STOPPED)) {
                    this.executionState = ExecutionState.STOPPED;
                    return;
                }

                // Item tagging
                stageId = 1; // Assigning tags stage
                addExecutionLog(iu.getFormattedString("FilterEmailsOperation.Log.ItemMatchingCriteria", itemsToTag.size()));

                try {
                    // If the tag name fails to evaluate, a warning is kept and the unevaluated
                    // name is used.
                    this.tagPredefinedName = executionContext.evalParameters(this.tagPredefinedName, this);
                } catch (ParameterException e) {
                    this.addWarning(e.getLocalizedMessage());
                }

                // No bulk call is made when nothing matched.
                if (itemsToTag.size() > 0) {
                    BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Tagging " + itemsToTag.size() + " items with tag -" + tagPredefinedName + "-");
                    }
                    bulkAnnotater.addTag(tagPredefinedName, itemsToTag);
                }

                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        // Named after the operation so the worker can be told apart from other threads; start
        // returns at once while the work continues.
        this.startTriggerThread.setName("Selmevik - Operation " + getName());
        this.startTriggerThread.start();
    }

    /**
     * Maps the item stage to 0 to 90 percent and holds the tag stage at a flat 90 percent; for
     * example 300 of 1000 items processed gives 0.27. Unless finished the value is capped at
     * 0.9999, and once started it is at least 0.0001, so a running step never shows 0 or 100
     * percent.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete;

        // With an empty scope this is 0.0/0.0, which is NaN in Java; Math.min and Math.max return
        // NaN when given NaN, so it passes through the clamps.
        double stageProgress = ((double)stageItems)/((double)stageTotalItems);

        if (stageId == 0) { // Processing stage
            percentageComplete = 0.9 * stageProgress;
            // stageName is set here as a side effect and read by getPrintablePercentageComplete.
            stageName = iu.getString("FilterEmailsOperation.Stage.ProcessingItems");
        } else { // Assigning tags stage
            percentageComplete = 0.9; // This is not really a progress report
            stageName = iu.getString("FilterEmailsOperation.Stage.AssigningTags");
        }

        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        if ((stageName != null) && (stageName.length() > 0)) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName;
        }

        if ((stageId == 0) && (stageTotalItems > 0)) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += iu.getNumeralString("FilterEmailsOperation.Progress.ItemsProcessed", stageItems);
        }
        return result;
    }

    /**
     * Builds the readable sentence logged at the start of a run from localized fragments: enabled
     * count conditions joined with " and ", the address kind, the selected fields, the contains
     * wording, the list and the empty-address clause.
     */
    private String getPrintableSelect() {
        List<String> countLogic = new ArrayList<String>();
        if (countAll) {
            countLogic.add(iu.getString("FilterEmailsOperation.Count.All"));
        }

        if (countAtLeast) {
            countLogic.add(iu.getFormattedString("FilterEmailsOperation.Count.AtLeast", countAtLeastValue));
        }

        if (countExactly) {
            countLogic.add(iu.getFormattedString("FilterEmailsOperation.Count.Exactly", countExactlyValue));
        }

        if (countAtMost) {
            countLogic.add(iu.getFormattedString("FilterEmailsOperation.Count.AtMost", countAtMostValue));
        }

        if (countNo) {
            countLogic.add(iu.getString("FilterEmailsOperation.Count.No"));
        }

        String result = iu.getFormattedString("FilterEmailsOperation.Result.SelectEmailsWhere", String.join(" and ", countLogic));

        // Singular or plural wording follows getCountSingular, so the last enabled count condition
        // decides; field wording follows getFieldsSingular independently.
        boolean countSingular = this.getCountSingular();

        if (countSingular) {
            switch (this.addressType) {
                case EMAIL_ADDRESS:
                    result += " " + iu.getString("FilterEmailsOperation.Address.EmailAddress");
                    break;
                case DOMAIN_NAME:
                    result += " " + iu.getString("FilterEmailsOperation.Address.DomainName");
                    break;
                case DISPLAY_NAME:
                    result += " " + iu.getString("FilterEmailsOperation.Address.DisplayName");
                    break;
                case FULL_ADDRESS:
                    result += " " + iu.getString("FilterEmailsOperation.Address.FullAddress");
                    break;
            }
        } else {
            switch (this.addressType) {
                case EMAIL_ADDRESS:
                    result += " " + iu.getString("FilterEmailsOperation.Address.EmailAddresses");
                    break;
                case DOMAIN_NAME:
                    result += " " + iu.getString("FilterEmailsOperation.Address.DomainNames");
                    break;
                case DISPLAY_NAME:
                    result += " " + iu.getString("FilterEmailsOperation.Address.DisplayNames");
                    break;
                case FULL_ADDRESS:
                    result += " " + iu.getString("FilterEmailsOperation.Address.FullAddresses");
                    break;
            }
        }

        result += " " + iu.getString("FilterEmailsOperation.Result.FromThe");

        List<String> fieldsRepresentation = new ArrayList<String>();
        // Fields are listed in the fixed order From, To, CC, BCC.
        if (this.fieldFrom) {
            fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.From"));
        }
        if (this.fieldTo) {
            fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.To"));
        }
        if (this.fieldCc) {
            fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.CC"));
        }
        if (this.fieldBcc) {
            fieldsRepresentation.add(iu.getString("FilterEmailsOperation.Email.BCC"));
        }
        result += String.join(", ", fieldsRepresentation);

        boolean fieldsSingular = this.getFieldsSingular();
        if (fieldsSingular) {
            result += " " + iu.getString("FilterEmailsOperation.Email.Field");
        } else {
            result += " " + iu.getString("FilterEmailsOperation.Email.Fields");
        }

        if (countSingular) {
            if (this.criteriaContains) {
                result += " " + iu.getString("FilterEmailsOperation.Printable.Contains");

                if (this.criteriaContainsAny) {
                    result += " " + iu.getString("FilterEmailsOperation.Printable.AnyOf");
                } else {
                    result += " " + iu.getFormattedString("FilterEmailsOperation.Printable.AtLeast", this.criteriaContainsAtLeastValue);
                }
            } else {
                result += " " + iu.getString("FilterEmailsOperation.Printable.DoesNotContainAnyOf");
            }
        } else {
            //Plural
            if (this.criteriaContains) {
                result += " " + iu.getString("FilterEmailsOperation.Printable.Contain");

                if (this.criteriaContainsAny) {
                    result += " " + iu.getString("FilterEmailsOperation.Printable.AnyOf");
                } else {
                    result += " " + iu.getFormattedString("FilterEmailsOperation.Printable.AtLeast", this.criteriaContainsAtLeastValue);;
                }
            } else {
                result += " " + iu.getString("FilterEmailsOperation.Printable.DoesNotContainAnyOf");
            }
        }

        // startTriggered calls this before normalizing the list, so the list is printed as
        // configured.
        result += " " + iu.getFormattedString("FilterEmailsOperation.Result.AddressList", String.join(", ", addressesList));

        // The clause mirrors the matching rule: contains adds an or-empty phrase, does-not-contain
        // an and-not-empty phrase.
        if (this.listOrEmpty) {
            if (countSingular) {
                if (this.criteriaContains) {
                    result += " " + iu.getString("FilterEmailsOperation.Printable.OrIsEmpty");
                } else {
                    result += " " + iu.getString("FilterEmailsOperation.Printable.AndIsNotEmpty");
                }
            } else {
                if (this.criteriaContains) {
                    result += " " + iu.getString("FilterEmailsOperation.Printable.OrAreEmpty");
                } else {
                    result += " " + iu.getString("FilterEmailsOperation.Printable.AndAreNotEmpty");
                }
            }
        }

        return result;
    }
}
