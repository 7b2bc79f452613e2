/*
 * Value type for one licensed module: a ModuleType, a WorkerClass and an Edition, all fixed at
 * construction. getCode renders it as the three-letter code that Licence stores and looks up, and
 * compareTo supplies the order used by Licence's TreeSet. equals and hashCode use only type and
 * edition, while compareTo also weighs the worker class.
 */
package com.selmevik.automate.utils.licence;

import com.selmevik.automate.utils.licence.services.Edition;

import org.jetbrains.annotations.NotNull;

public class Module implements Comparable {

    private ModuleType moduleType;
    private Edition edition;
    private WorkerClass workerClass;

    public Module(ModuleType moduleType, WorkerClass workerClass, Edition edition) {
        this.moduleType = moduleType;
        this.edition = edition;
        this.workerClass = workerClass;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public Edition getEdition() {
        return edition;
    }

    public WorkerClass getWorkerClass() {
        return workerClass;
    }

    @Override
    public int compareTo(@NotNull Object obj) {
        if (obj == this) {
            return 0;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return -1;
        }

        Module m = (Module) obj;

        int code = this.moduleType.compareTo(m.moduleType);
        code = (code * 10) + this.workerClass.compareTo(m.workerClass);
        code = (code * 10) + this.edition.compareTo(m.edition);
        return code;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        Module m = (Module) obj;
        // The worker class is left out, so WORKFLOW ANY BUSINESS equals WORKFLOW EDISCOVERY
        // BUSINESS here. hashCode uses the same two fields, which keeps it consistent with this
        // method.
        return moduleType == m.moduleType && edition == m.edition;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 7;
        result = prime * result + ((moduleType == null) ? 0 : moduleType.hashCode());
        result = prime * result + ((edition == null) ? 0 : edition.hashCode());

        return result;
    }

    public String toString() {
        // ANY adds nothing to the text, so WORKFLOW ANY BUSINESS prints as "WORKFLOW BUSINESS".
        if (workerClass.equals(WorkerClass.ANY)) {
            return moduleType + " " + edition;
        }

        return moduleType + " " + workerClass + " " + edition;
    }

    /**
     * Takes the first letter of each constant's name. For example, WORKFLOW, EDISCOVERY and
     * BUSINESS give "WEB".
     */
    public String getCode() {
        return moduleType.name().substring(0, 1) +
            workerClass.name().substring(0, 1) +
            edition.name().substring(0, 1);
    }
}
