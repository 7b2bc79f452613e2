package com.selmevik.workflow.core.update;

import java.util.List;

/**
 * The update library read from the update address (XStream alias "library"): the packages on offer.
 */
public class Library {
    public List<Package> packages;
}
