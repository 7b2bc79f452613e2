package com.selmevik.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;
import java.util.List;

/**
 * One page of a Microsoft Graph list response: the values and the link to the next page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListValueResponse<T> implements Serializable {

    private List<T> value;

    @JsonProperty("@odata.nextLink")
    private String nextLink;

    public List<T> getValue() {
        return value;
    }

    public void setValue(List<T> value) {
        this.value = value;
    }

    public String getNextLink() {
        return nextLink;
    }

    public void setNextLink(String nextLink) {
        this.nextLink = nextLink;
    }
}
