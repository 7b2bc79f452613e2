package com.selmevik.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * A Document element: its Tags (the metadata) and Files (the exported file names).
 */
public class Document {
    @XStreamAlias("Tags")
    private List<Tag> tags;

    @XStreamAlias("Files")
    private List<File> files;

    public List<Tag> getTags() {
        return tags;
    }

    public List<File> getFiles() {
        return files;
    }
}
