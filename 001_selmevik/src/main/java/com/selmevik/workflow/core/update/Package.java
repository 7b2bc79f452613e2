package com.selmevik.workflow.core.update;

/**
 * One downloadable package of the update library (XStream alias "package").
 */
public class Package {
    public String name;
    public String version;
    public String url;
}
