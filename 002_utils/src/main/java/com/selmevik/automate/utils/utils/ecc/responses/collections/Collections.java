package com.selmevik.automate.utils.utils.ecc.responses.collections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * The collections of an ECC case.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Collections {

    private List<CollectionResponse> collections;

    public List<CollectionResponse> getCollections() {
        return collections;
    }

    public void setCollections(List<CollectionResponse> collections) {
        this.collections = collections;
    }
}
