/*
 * Holds one Tag element read by XStream, with its name, value and data type all mapped from XML
 * attributes named by XStreamAlias; setters let callers build or adjust tags in code.
 */
package com.selmevik.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A Tag element: name, value and data type (Text, DateTime...) as attributes.
 */
public class Tag {
    @XStreamAsAttribute
    @XStreamAlias("TagName")
    private String tagName;

    @XStreamAsAttribute
    @XStreamAlias("TagValue")
    private String tagValue;

    /**
     * The data type is kept as the raw string read from the XML and is not parsed here.
     */
    @XStreamAsAttribute
    @XStreamAlias("TagDataType")
    private String tagDataType;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    public String getTagDataType() {
        return tagDataType;
    }

    public void setTagDataType(String tagDataType) {
        this.tagDataType = tagDataType;
    }
}
