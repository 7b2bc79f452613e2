package com.selmevik.automate.utils.utils.ecc.responses.cases;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * The ECC cases.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cases {

    private List<Case> cases;

    public List<Case> getCases() {
        return cases;
    }

    public void setCases(List<Case> cases) {
        this.cases = cases;
    }
}
