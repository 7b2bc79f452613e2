/*
 * Holds one licence record: identity, validity timestamps, environment, edition, modules and
 * worker entries, plus organization data and free-form properties. Besides plain accessors it
 * checks that the held edition meets a required tier, builds a tab-separated text from selected
 * fields, and renders a localized multi-line summary. clone returns a copy whose module and worker
 * sets are new sorted sets, so either object's sets can change without touching the other's.
 */
package com.selmevik.automate.utils.licence.services;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.exceptions.FeatureRequiredEditionException;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class LicenceInfo implements
        Serializable, Cloneable
{
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(LicenceInfo.class);

    /**
     * Marked transient, so it is left out of the serialized form.
     */
    private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private String id;
    private String name;
    private String description;
    private boolean enabled;
    /**
     * Start and end are millisecond timestamps, since toFormattedString wraps them in Date. They
     * must be set before that method runs, because it unboxes them.
     */
    private Long startDate;
    private Long endDate;
    private Long cacheValidityDate;
    private Environment environment;
    private Edition edition;
    private Set<ModuleType> modules;
    private Set<NuixLicense> nuixLicenses;
    /**
     * Signature, organization fields, properties and offline flag are not part of
     * toValidationString's output.
     */
    private String signature;
    private String organizationId;
    private String organizationName;
    private Map<String, Object> properties;
    private boolean offline;

    /**
     * Object.clone gives a shallow copy, so the properties map and the set elements stay shared.
     * Only the two sets are replaced with TreeSets: a null set in the original becomes an empty
     * set in the copy, and the elements come out in natural order. As Cloneable is implemented,
     * the catch branch is not expected to run; if it did, the method would return null.
     */
    @Override
    public LicenceInfo clone() {
        LicenceInfo clonedObject = null;
        try {
            clonedObject = (LicenceInfo)super.clone();
        } catch (CloneNotSupportedException e) {
            return clonedObject;
        }
        clonedObject.modules = new TreeSet<>();
        if (modules != null) clonedObject.modules.addAll(modules);

        clonedObject.nuixLicenses = new TreeSet<>();
        if (nuixLicenses != null) clonedObject.nuixLicenses.addAll(nuixLicenses);
        return clonedObject;
    }

    /**
     * Tiers rise from BUSINESS through PREMIUM and CORPORATE to ENTERPRISE, and a request passes
     * for the named edition or any higher one. LAB, BASELINE and ENTERPRISE accept only
     * themselves. For example, requiring PREMIUM passes when the held edition is CORPORATE but
     * throws the 403 exception for BUSINESS. A null held edition always fails, and a null argument
     * makes the switch throw a NullPointerException.
     */
    public void assertEditionOrHigher(Edition assertEdition) {
        Set<Edition> allowedEditions = new HashSet<>();
        allowedEditions.add(assertEdition);

        switch (assertEdition) {
            case ENTERPRISE:
                break;
            case CORPORATE:
                allowedEditions.add(Edition.ENTERPRISE);
                break;
            case PREMIUM:
                allowedEditions.add(Edition.ENTERPRISE);
                allowedEditions.add(Edition.CORPORATE);
                break;
            case BUSINESS:
                allowedEditions.add(Edition.ENTERPRISE);
                allowedEditions.add(Edition.CORPORATE);
                allowedEditions.add(Edition.PREMIUM);
                break;
            case LAB:
                break;
            case BASELINE:
                break;
        }

        if (!allowedEditions.contains(edition)) throw new FeatureRequiredEditionException(assertEdition);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Joins the fields with tabs in a fixed order, and a null field appears as the text null.
     * environment and edition must be non-null, because name() is called on them.
     */
    public String toValidationString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(id);
        stringBuilder.append("\t");
        stringBuilder.append(name);
        stringBuilder.append("\t");
        stringBuilder.append(description);
        stringBuilder.append("\t");
        stringBuilder.append(enabled);
        stringBuilder.append("\t");
        stringBuilder.append(startDate);
        stringBuilder.append("\t");
        stringBuilder.append(endDate);
        stringBuilder.append("\t");
        stringBuilder.append(cacheValidityDate);
        stringBuilder.append("\t");
        stringBuilder.append(environment.name());
        stringBuilder.append("\t");
        stringBuilder.append(edition.name());
        stringBuilder.append("\t");

        // Module names go through a TreeSet so the output does not depend on the set's iteration
        // order. One extra tab is added per module, so with two modules the edition name is
        // followed by three tabs and then the sorted names in brackets.
        TreeSet<String> modulesText = new TreeSet<>();
        if (modules != null) {
            for (ModuleType moduleType : modules) {
                modulesText.add(moduleType.name());
                stringBuilder.append("\t");
            }
        }
        stringBuilder.append(modulesText);

        TreeSet<String> nuixLicensesText = new TreeSet<>();
        if (nuixLicenses != null) {
            for (NuixLicense nuixLicense : nuixLicenses) {
                modulesText.add(nuixLicense.getSysId() + nuixLicense.getWorkerClass().name() + nuixLicense.getWorkerCount());
                stringBuilder.append("\t");
            }
        }
        stringBuilder.append(nuixLicensesText);
        return stringBuilder.toString();
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Edition getEdition() {
        return edition;
    }

    public void setEdition(Edition edition) {
        this.edition = edition;
    }

    public Set<ModuleType> getModules() {
        return modules;
    }

    public void setModules(Set<ModuleType> modules) {
        this.modules = modules;
    }

    public Set<NuixLicense> getNuixLicenses() {
        return nuixLicenses;
    }

    public void setNuixLicenses(Set<NuixLicense> nuixLicenses) {
        this.nuixLicenses = nuixLicenses;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Both sets are iterated directly, so they must be non-null. Modules are joined with commas
     * using their display names.
     */
    public String toFormattedString() {
        StringBuilder modulesText = new StringBuilder();
        for (ModuleType module : this.getModules()) {
            if (modulesText.length() > 0)
                modulesText.append(", ");
            modulesText.append(module.toLocalizedString());
        }

        String workersText = "";
        // Each worker entry shows count and class display name, joined by a slash. sysId must be
        // non-null, because its length is read.
        for (NuixLicense nuixLicense : this.getNuixLicenses()) {
            if (workersText.length() > 0)
                workersText += ", ";
            workersText += nuixLicense.getWorkerCount() + "/" + nuixLicense.getWorkerClass().toLocalizedString();
            // A system id is appended only when it has more than one character. With count 4,
            // sysId AB gives 4/class/AB, while sysId A gives only 4/class.
            if (nuixLicense.getSysId().length() > 1)
                workersText += "/" + nuixLicense.getSysId();
        }

        // Four lines are built, each from its own localized template, and joined with newlines:
        // name and validity period, modules, edition, and workers.
        return
            iu.getFormattedString("Licence.Format.NameAndValidityPeriod", getName(), new Date(startDate), new Date(endDate)) + "\n" +
            iu.getFormattedString("Licence.Format.Modules", modulesText.toString()) + "\n" +
            iu.getFormattedString("Licence.Format.Edition", edition.toLocalizedString()) + "\n" +
            iu.getFormattedString("Licence.Format.NuixWorkers", workersText);
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCacheValidityDate() {
        return cacheValidityDate;
    }

    public void setCacheValidityDate(Long cacheValidityDate) {
        this.cacheValidityDate = cacheValidityDate;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public boolean getOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
