/*
 * Wraps one Case value, stored in aCase but exposed as getCase and setCase.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class CaseClone {

    private Case aCase;

    public Case getCase() {
        return aCase;
    }

    public void setCase(Case aCase) {
        this.aCase = aCase;
    }

}
