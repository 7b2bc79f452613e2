/*
 * Converts the EDRM load-file classes to and from XML through one lazily created, shared XStream
 * instance. The constructor registers aliases and annotation mappings for Batch, Document,
 * ExternalFile, File and Root. serialize turns an object into XML, reindents it with formatXml and
 * either returns it or writes it to a file as UTF-8; deserialize parses a string, a file or a URL
 * back into the mapped objects.
 */
package com.selmevik.workflow.core.nuix.loadfile.edrm;

import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

public class Serializer {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Serializer.class);
	
	
	private XStream xstream;
	private static Serializer _instance; 
	
	/**
	 * Synchronized so concurrent first calls cannot build two instances; every later call returns
	 * the same Serializer.
	 */
	public static synchronized Serializer instance() {
		if (_instance == null) {
			_instance = new Serializer(); 
		}
		
		return _instance;
	}
	
	private Serializer() {
		LOGGER.info("Initializing XStream");
		
		xstream = new XStream(new PureJavaReflectionProvider());
		// Elements with no matching field are skipped instead of failing the read, so input with
		// extra elements still loads.
		xstream.ignoreUnknownElements();
		// Deserialization accepts only types under com.selmevik packages.
		xstream.allowTypesByWildcard(new String[] { "com.selmevik.**" });
        xstream.alias("Batch", Batch.class);
        xstream.alias("Document", Document.class);
        xstream.alias("ExternalFile", ExternalFile.class);
        xstream.alias("File", File.class);
        
        xstream.alias("Root", Root.class);
        
        // Applies the XStreamAlias and XStreamAsAttribute annotations on the fields, such as
        // FileType becoming an attribute of File.
        xstream.processAnnotations(Batch.class);
        xstream.processAnnotations(Document.class);
        xstream.processAnnotations(ExternalFile.class);
        xstream.processAnnotations(File.class);
        xstream.processAnnotations(Root.class);
 	}
	
	public static String formatXml(String xml) {
		try {
			// Reindents by passing the XML through an identity transformer with indenting on and a
			// two-space indent amount; input is encoded and output decoded as UTF-8.
			Transformer serializer = SAXTransformerFactory.newInstance().newTransformer();
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			Source xmlSource = new SAXSource(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
			StreamResult res = new StreamResult(new ByteArrayOutputStream());
			serializer.transform(xmlSource, res);
			return new String(((ByteArrayOutputStream) res.getOutputStream()).toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any parse or transform failure returns the input unchanged, so serialization still
			// yields the unformatted XML.
			return xml;
		}
	}
	
	
    public void serialize(Object o, java.io.File file) throws IOException {
    			String xmlText = xstream.toXML(o);
    			xmlText = formatXml(xmlText);
    			// Files.newOutputStream creates the file or truncates an existing one, and
    			// try-with-resources closes the writer even when the write fails.
    			try (BufferedWriter bufferedWriter = new BufferedWriter(
    					new OutputStreamWriter(
    							Files.newOutputStream(file.toPath()),
    							StandardCharsets.UTF_8)
    					)
    					) {
    				bufferedWriter.write(xmlText);
    			}
    }
    
    public String serialize(Object o) throws IOException {
		String xmlText = xstream.toXML(o);
		xmlText = formatXml(xmlText);
		return xmlText;
    }
    
    public Object deserialize(java.io.File file) throws IOException {
    		// The file's encoding is detected by FileUtils before parsing, rather than assumed to
    		// be UTF-8.
    		String xml = FileUtils.readFileWithAutodetectEncoding(file);
    		return deserialize(xml);
    }
    public Object deserialize(String xml) throws IOException {
		return xstream.fromXML(xml);
    }
    
    public Object deserialize(URL url) throws IOException {
    		// XStream opens and reads the URL itself, without the encoding detection used for
    		// files.
    		return xstream.fromXML(url);
    }

}
