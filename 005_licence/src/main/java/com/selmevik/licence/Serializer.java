/*
 * Converts a Licence to and from XML with JAXB: one method writes an indented XML file, and two
 * read a Licence back, from a file or from an XML string. Each call builds a new JAXBContext for
 * Licence, so the methods share no state besides the logger. The file reader lets JAXBException
 * propagate, while the string reader logs any failure and returns null.
 */
package com.selmevik.licence;

import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * The class <code>Serializer</code> will serialize and de-serialize the licence
 *
 */
public class Serializer {
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Serializer.class);

	public static void serializeLicence(Licence licence, File file) throws JAXBException {
		// Create JAXB Context
		JAXBContext jaxbContext = JAXBContext.newInstance(Licence.class);

		// Create Marshaller
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

		// Indented output keeps the saved licence file readable by hand.
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		
		jaxbMarshaller.marshal(licence, file);
		
		LOGGER.info("Saved licence to file " + file.getAbsolutePath());
	}

	public static Licence deserializeLicence(File file) throws JAXBException {

		JAXBContext jaxbContext = JAXBContext.newInstance(Licence.class);

		Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		Licence licence = (Licence) jaxbUnmarshaller.unmarshal(file);
		if (LOGGER.isDebugEnabled())
			LOGGER.debug("Read licence from file " + file.getAbsolutePath());

		// Guarded so toString is only built when debug logging is on.
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(licence.toString());
		return licence;
	}
	
	public static Licence deserializeLicence(String licenceXml) {
		Licence licence = null;
		try {
			ByteArrayInputStream licenceStream = new ByteArrayInputStream(licenceXml.getBytes());

			JAXBContext jaxbContext = JAXBContext.newInstance(Licence.class);

			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			licence = (Licence) jaxbUnmarshaller.unmarshal(licenceStream);
			LOGGER.info("Read licence from base64 encoded XML");

			LOGGER.info(licence.toString());
		} catch (Exception e) {
			// Catching Exception also covers a null argument, whose getBytes call fails before
			// parsing; the full input is logged.
			LOGGER.error("Cannot deserialize licence from string: " + licenceXml, e);
		}
		return licence;
	}
}
