/*
 * The top level of a collection response: the collection's ID and the computers it involved. It is
 * read from JSON with unknown properties ignored. toString nests each computer's toString.
 */
package com.selmevik.automate.utils.utils.ecc.responses.collections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionResponse {

    private int collectionId;
    private List<CollectionComputer> computers;

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public List<CollectionComputer> getComputers() {
        return computers;
    }

    public void setComputers(List<CollectionComputer> computers) {
        this.computers = computers;
    }

    @Override
    public String toString() {
        return "CollectionResponse{" +
            "collectionId=" + collectionId +
            ", computers=" + computers +
            '}';
    }
}
