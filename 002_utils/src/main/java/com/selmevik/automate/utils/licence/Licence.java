/*
 * Holds a licence record for JAXB: id, validity dates, bound system ids, two signature strings, an
 * info string and a comma-separated list of product codes. The code list in software drives
 * everything else. getModules splits it, upper-cases each code and maps it through the
 * productCodes table to Module values, and hasModule, hasModuleType, hasEdition and
 * toFormattedString all read that set. addModule appends a module's three-letter code to the same
 * list. The code table is transient and is rebuilt when missing, and the derived getters marked
 * @JsonIgnore are left out of Jackson output.
 */
package com.selmevik.automate.utils.licence;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Licence implements Serializable, Cloneable {
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(Licence.class);

    /**
     * Text source for the three lines built by toFormattedString. Being transient, it is not part
     * of the serialized form.
     */
    private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Maps each product code to its Module. setupProductCodes builds it in the constructor.
     */
    private transient Map<String, Module> productCodes;

    @XmlElement
    public String id = null;
    @XmlElement
    public Date startDate = null;
    @XmlElement
    public Date endDate = null;
    /**
     * Raw comma-separated product codes such as "WAE,SAE". There is no plain setter:
     * setLegacySoftware replaces the whole string and addModule appends to it.
     */
    @XmlElement
    private String software = null;
    /**
     * System ids the licence is bound to. clone copies them into a TreeSet, and the text forms
     * join them with commas.
     */
    @XmlElement
    public Set<String> sysId = null;
    @XmlElement
    public String signature = null;
    @XmlElement
    public String signatureV2 = null;

    @XmlElement
    public String licenseInfo = null;

    @Override
    public Licence clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly. sysId is therefore replaced with a new TreeSet
        // holding the same ids, so changes to the clone's set leave the original untouched. A null
        // sysId becomes an empty set in the clone.
        Licence clonedObject = (Licence) super.clone();
        clonedObject.sysId = new TreeSet<>();
        if (sysId != null) {
            clonedObject.sysId.addAll(sysId);
        }
        return clonedObject;
    }

    /**
     * Replaces the whole code list with the given string, which getSoftwareModuleCodes later
     * splits on commas.
     */
    public void setLegacySoftware(String software) {
        this.software = software;
    }

    /**
     * Appends the module's three-letter code, adding a comma only when the list is not empty. From
     * null, adding WORKFLOW ANY ENTERPRISE gives "WAE", and then SCHEDULER ANY ENTERPRISE gives
     * "WAE,SAE". A code already present is appended again, and getSoftwareModuleCodes collapses
     * the repeat.
     */
    public void addModule(Module m) {
        if (software == null) {
            software = "";
        }

        if (software.length() > 0) {
            software += ",";
        }

        software += m.getCode();
    }

    public String getSoftware() {
        return this.software;
    }

    // Default constructor needed for JAXB creation
    public Licence() {
        setupProductCodes();
    }

    /**
     * Fills the code table. Keys such as "WAE" spell the first letters of module type, worker
     * class and edition, matching Module.getCode, so a code written by addModule is found whenever
     * its combination appears here. Keys such as "RFN" and "SFN-UR" use their own form.
     */
    private void setupProductCodes() {
        productCodes = new HashMap<>();

        // Different keys can map to equal modules: RFN and WFN both give WORKFLOW ANY BUSINESS, so
        // a licence listing both yields a single entry from getModules.
        productCodes.put("RFN", new Module(ModuleType.WORKFLOW, WorkerClass.ANY, Edition.BUSINESS));
        productCodes.put("WFN", new Module(ModuleType.WORKFLOW, WorkerClass.ANY, Edition.BUSINESS));

        productCodes.put("SFN", new Module(ModuleType.SCHEDULER, WorkerClass.ANY, Edition.BUSINESS));
        productCodes.put("SFN-UR",  new Module(ModuleType.DASHBOARD, WorkerClass.ANY, Edition.BUSINESS));
        productCodes.put("SFN-CL", new Module(ModuleType.CLOUD, WorkerClass.ANY, Edition.BUSINESS));

        productCodes.put("WAC", new Module(ModuleType.WORKFLOW, WorkerClass.ANY, Edition.CORPORATE));
        productCodes.put("SAC", new Module(ModuleType.SCHEDULER, WorkerClass.ANY, Edition.CORPORATE));
        productCodes.put("DAC", new Module(ModuleType.DASHBOARD, WorkerClass.ANY, Edition.CORPORATE));
        productCodes.put("CAC", new Module(ModuleType.CLOUD, WorkerClass.ANY, Edition.CORPORATE));

        productCodes.put("WEC", new Module(ModuleType.WORKFLOW, WorkerClass.EDISCOVERY, Edition.CORPORATE));
        productCodes.put("SEC", new Module(ModuleType.SCHEDULER, WorkerClass.EDISCOVERY, Edition.CORPORATE));
        productCodes.put("DEC", new Module(ModuleType.DASHBOARD, WorkerClass.EDISCOVERY, Edition.CORPORATE));
        productCodes.put("CEC", new Module(ModuleType.CLOUD, WorkerClass.EDISCOVERY, Edition.CORPORATE));

        productCodes.put("WAE", new Module(ModuleType.WORKFLOW, WorkerClass.ANY, Edition.ENTERPRISE));
        productCodes.put("SAE", new Module(ModuleType.SCHEDULER, WorkerClass.ANY, Edition.ENTERPRISE));
        productCodes.put("DAE", new Module(ModuleType.DASHBOARD, WorkerClass.ANY, Edition.ENTERPRISE));
        productCodes.put("CAE", new Module(ModuleType.CLOUD, WorkerClass.ANY, Edition.ENTERPRISE));

        productCodes.put("WEP", new Module(ModuleType.WORKFLOW, WorkerClass.EDISCOVERY, Edition.PREMIUM));
        productCodes.put("SEP", new Module(ModuleType.SCHEDULER, WorkerClass.EDISCOVERY, Edition.PREMIUM));
        productCodes.put("DEP", new Module(ModuleType.DASHBOARD, WorkerClass.EDISCOVERY, Edition.PREMIUM));
        productCodes.put("CEP", new Module(ModuleType.CLOUD, WorkerClass.EDISCOVERY, Edition.PREMIUM));

        productCodes.put("WEE", new Module(ModuleType.WORKFLOW, WorkerClass.EDISCOVERY, Edition.ENTERPRISE));
        productCodes.put("SEE", new Module(ModuleType.SCHEDULER, WorkerClass.EDISCOVERY, Edition.ENTERPRISE));
        productCodes.put("DEE", new Module(ModuleType.DASHBOARD, WorkerClass.EDISCOVERY, Edition.ENTERPRISE));
        productCodes.put("CEE", new Module(ModuleType.CLOUD, WorkerClass.EDISCOVERY, Edition.ENTERPRISE));

        productCodes.put("WEB", new Module(ModuleType.WORKFLOW, WorkerClass.EDISCOVERY, Edition.BUSINESS));
        productCodes.put("SEB", new Module(ModuleType.SCHEDULER, WorkerClass.EDISCOVERY, Edition.BUSINESS));
        productCodes.put("DEB", new Module(ModuleType.DASHBOARD, WorkerClass.EDISCOVERY, Edition.BUSINESS));
        productCodes.put("CEB", new Module(ModuleType.CLOUD, WorkerClass.EDISCOVERY, Edition.BUSINESS));
        productCodes.put("JEB", new Module(ModuleType.JSS, WorkerClass.EDISCOVERY, Edition.BUSINESS));
        productCodes.put("REB", new Module(ModuleType.REVIEW_ADVANCED, WorkerClass.EDISCOVERY, Edition.BUSINESS));

        productCodes.put("WEL", new Module(ModuleType.WORKFLOW, WorkerClass.EDISCOVERY, Edition.LAB));
        productCodes.put("SEL", new Module(ModuleType.SCHEDULER, WorkerClass.EDISCOVERY, Edition.LAB));
        productCodes.put("DEL", new Module(ModuleType.DASHBOARD, WorkerClass.EDISCOVERY, Edition.LAB));

        productCodes.put("WIB", new Module(ModuleType.WORKFLOW, WorkerClass.INVESTIGATOR, Edition.BUSINESS));
        productCodes.put("SIB", new Module(ModuleType.SCHEDULER, WorkerClass.INVESTIGATOR, Edition.BUSINESS));
        productCodes.put("DIB", new Module(ModuleType.DASHBOARD, WorkerClass.INVESTIGATOR, Edition.BUSINESS));
        productCodes.put("CIB", new Module(ModuleType.CLOUD, WorkerClass.INVESTIGATOR, Edition.BUSINESS));
        productCodes.put("JIB", new Module(ModuleType.JSS, WorkerClass.EDISCOVERY, Edition.BUSINESS));

        productCodes.put("WIL", new Module(ModuleType.WORKFLOW, WorkerClass.INVESTIGATOR, Edition.LAB));
        productCodes.put("SIL", new Module(ModuleType.SCHEDULER, WorkerClass.INVESTIGATOR, Edition.LAB));
        productCodes.put("DIL", new Module(ModuleType.DASHBOARD, WorkerClass.INVESTIGATOR, Edition.LAB));
    }

    /**
     * Rebuilds the Module set from the current code list on every call, so it reflects any later
     * addModule or setLegacySoftware call. Codes with no table entry are dropped without error.
     */
    @JsonIgnore
    public Set<Module> getModules() {
        // The transient map is missing after deserialization
        if (productCodes == null) setupProductCodes();

        // The TreeSet orders and de-duplicates by Module.compareTo, so modules come out grouped by
        // module type in ModuleType order.
        Set<Module> modules = new TreeSet<>();
        for (String product : getSoftwareModuleCodes()) {
            // Upper-casing lets "wae" match "WAE". Surrounding spaces are not trimmed, so a code
            // stored as " SAE" finds nothing.
            Module module = productCodes.get(product.toUpperCase());
            if (module != null) {
                modules.add(module);
            }
        }
        return modules;
    }

    /**
     * TreeSet.contains uses compareTo, so the worker class must match as well, not just the type
     * and edition that Module.equals checks.
     */
    public boolean hasModule(Module module) {
        return getModules().contains(module);
    }

    /**
     * True as soon as any licensed module has the given type, whatever its worker class or
     * edition.
     */
    public boolean hasModuleType(ModuleType moduleType) {
        for (Module module : getModules()) {
            if (module.getModuleType().equals(moduleType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasModuleType, but matching on edition instead of type.
     */
    public boolean hasEdition(Edition edition) {
        for (Module module : getModules()) {
            if (module.getEdition().equals(edition)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty set when software is null. The HashSet drops repeated codes and does not
     * keep their order.
     */
    @JsonIgnore
    public Set<String> getSoftwareModuleCodes() {
        Set<String> licenceProducts = new HashSet<>();
        if (software == null) {
            return licenceProducts;
        }
        // An empty string splits into one empty code, which matches no table key, so getModules
        // then returns an empty set.
        licenceProducts.addAll(Arrays.asList(software.split(",")));
        return licenceProducts;
    }

    /**
     * Joins sysId with commas. With sorted set, a sorted copy is joined so the output is stable,
     * for example {"b","a"} gives "a,b", and sysId itself keeps its own order.
     */
    @JsonIgnore
    public String getSysIdRepresentation(boolean sorted) {
        if (sorted) {
            List<String> sortedSysIds = new ArrayList<>();
            sortedSysIds.addAll(sysId);
            sortedSysIds.sort(String::compareTo);
            return String.join(",", sortedSysIds);
        }
        // Unsorted output follows the set's own iteration order.
        return String.join(",", sysId);
    }

    public String toString() {
        return toFormattedString();
    }

    /**
     * Builds three localized lines joined by newlines: the id with its validity dates, the module
     * list, and the sorted system ids.
     */
    public String toFormattedString() {
        // Modules are joined with ", " in getModules order and the raw code list follows in
        // brackets. For example, "WAE,SAE" gives "WORKFLOW ENTERPRISE, SCHEDULER ENTERPRISE
        // (WAE,SAE)".
        StringBuilder modulesText = new StringBuilder();
        for (Module module : getModules()) {
            if (modulesText.length() > 0) {
                modulesText.append(", ");
            }
            modulesText.append(module.toString());
        }

        modulesText.append(" (").append(software).append(")");

        return iu.getFormattedString("Licence.Format.NameAndValidityPeriod", id, startDate, endDate) +
            "\n" +
            iu.getFormattedString("Licence.Format.Modules", modulesText.toString()) +
            "\n" +
            iu.getFormattedString("Licence.Format.Id", getSysIdRepresentation(true));
    }

    /**
     * Plain, non-localized text listing id, dates, software and system ids. The sorted flag is
     * passed on to getSysIdRepresentation.
     */
    public String toValidationString(boolean sorted) {
        SimpleDateFormat utcDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting in UTC makes the date text the same regardless of the host's default time
        // zone. For example, an end date at 00:30 UTC never prints as the previous day on a host
        // west of UTC.
        utcDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        String representation = "ID: " + id + ", ";
        representation += "Start Date: " + utcDateFormatter.format(startDate) + ", ";
        representation += "Expiry Date: " + utcDateFormatter.format(endDate) + " ,";
        representation += "Software: " + software + ", ";
        representation += getSysIdRepresentation(sorted);
        return representation;
    }
}
