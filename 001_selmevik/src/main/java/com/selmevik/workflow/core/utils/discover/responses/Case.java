/*
 * Plain bean for one case in a Discover response, filled and read through its getters and setters.
 */
package com.selmevik.workflow.core.utils.discover.responses;

public class Case {
    private int id;
    private String name;
    /**
     * A Boolean rather than a boolean, so it stays null when the response leaves it out.
     */
    private Boolean active;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
