/*
 * XStream-mapped holder for one child element: the alias on its field maps the ExternalFile
 * element to externalFile when XML is read.
 */
package com.selmevik.workflow.core.execution.options.associategooglevaultmetadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

public class File {

    @XStreamAlias("ExternalFile")
    private ExternalFile externalFile;

    // Getters and setters --------------------------------------------------------------------------------------------

    public ExternalFile getExternalFile() {
        return externalFile;
    }

    public void setExternalFile(ExternalFile externalFile) {
        this.externalFile = externalFile;
    }
}
