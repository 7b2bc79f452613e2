package com.selmevik.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * An ExternalFile element; its FileName attribute is the key that links an item to its tags.
 */
public class ExternalFile {
    @XStreamAsAttribute
    @XStreamAlias("FileName")
    private String filename;

    public String getFilename() {
        return filename;
    }
}
