package com.selmevik.workflow.core.execution.options.associategooglevaultmetadata;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A lazily created singleton that holds one configured XStream instance.
 */
public class Serializer {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Serializer.class);

    private XStream xstream = new XStream(new PureJavaReflectionProvider());

    // Singleton
    private static Serializer _instance;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized Serializer instance() {
        if (_instance == null) {
            _instance = new Serializer();
        }
        return _instance;
    }

    private Serializer() {
        LOGGER.info("Initializing XStream");

        // Configure the parser
        xstream.ignoreUnknownElements();
        xstream.allowTypesByWildcard(new String[] {
            "com.selmevik.workflow.core.execution.options.associategooglevaultmetadata.*"
        });

        // These map XML element names to classes. processAnnotations then applies the
        // @XStreamAlias names declared on the fields.
        xstream.alias("Batch", Batch.class);
        xstream.alias("Document", Document.class);
        xstream.alias("Tag", Tag.class);
        xstream.alias("Root", Root.class);
        xstream.alias("File", File.class);
        xstream.alias("ExternalFile", ExternalFile.class);
        xstream.processAnnotations(Batch.class);
        xstream.processAnnotations(Document.class);
        xstream.processAnnotations(Tag.class);
        xstream.processAnnotations(Root.class);
        xstream.processAnnotations(File.class);
        xstream.processAnnotations(ExternalFile.class);
    }

    /**
     * Deserializes an XML string
     * @param xml The XML string to be deserialized
     * @return The deserialized object
     */
    public Object deserialize(String xml) throws IOException {
        // Returns whatever root type the XML names, so callers must cast the result to the class
        // they expect, such as Root or Batch.
        return xstream.fromXML(xml);
    }

    /**
     * Similar to `deserialize(String)` but reads the data from an InputStream
     * @param inputStream The InputStream to be deserialized
     * @return The deserialized object
     */
    public Object deserialize(InputStream inputStream) {
        return xstream.fromXML(inputStream);
    }

    /**
     * Deserializes from a URL
     * @param url The URL to read the XML from
     * @return The deserialized object
     * @throws IOException
     */
    public Object deserialize(URL url) throws IOException {
        return xstream.fromXML(url);
    }
}
