package com.selmevik.automate.utils.utils.ecc.responses.computers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * A page of ECC computers, with the link to the next page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Computers {

    private List<Computer> computers;

    private String next;

    public List<Computer> getComputers() {
        return computers;
    }

    public void setComputers(List<Computer> computers) {
        this.computers = computers;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }
}
