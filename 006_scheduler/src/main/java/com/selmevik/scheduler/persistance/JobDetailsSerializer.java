package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.IOException;

/**
 * Reads job details stored in the legacy XML form (XStream, elements named after the classes).
 * Newer rows hold JSON and never come here.
 */
public class JobDetailsSerializer {

    private final XStream xstream = new XStream();

    JobDetailsSerializer() {
        xstream.ignoreUnknownElements();
        xstream.allowTypesByWildcard(new String[] {"com.selmevik.**"});
    }

    public JobDetailsModel deserialize(String xml) throws IOException {
        try {
            return (JobDetailsModel) xstream.fromXML(xml);
        } catch (XStreamException | ClassCastException e) {
            throw new IOException("Cannot read job details XML", e);
        }
    }
}
