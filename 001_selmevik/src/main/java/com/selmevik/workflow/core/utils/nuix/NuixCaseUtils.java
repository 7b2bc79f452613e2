/*
 * Reads the case.fbi2 XML file inside a case directory and takes two values from its metadata
 * element: the creation date as epoch milliseconds, and a major.minor version string built from
 * the saved-by-product element. The two methods parse the file separately with the same parser
 * settings and share no state. Each logs any failure and returns a fixed fallback: 0 for the date,
 * null for the version.
 */
package com.selmevik.workflow.core.utils.nuix;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NuixCaseUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixCaseUtils.class);

    /**
     * location is the case directory. The method returns 0 when the file is missing or the XML
     * will not parse. It also returns 0 when the metadata or creation-date element is absent,
     * because item(0) yields null and the next call throws. A date that Joda's ISO parser rejects
     * gives 0 as well.
     */
    public static long getNuixCaseCreationTime(String location) {
        try {
            Path fbiFile = Paths.get(location).resolve("case.fbi2");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // These settings make the parser skip external entities and external DTDs, so it reads
            // only the file's own content.
            dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fbiFile.toFile());
            doc.getDocumentElement().normalize();
            Node metadataNode = doc.getElementsByTagName("metadata").item(0);
            Element metadataElement = (Element) metadataNode;
            String creationDateString = metadataElement.getElementsByTagName("creation-date").item(0).getTextContent();
            // Any offset written in the date text is taken into account, and getMillis gives
            // milliseconds since the epoch.
            return DateTime.parse(creationDateString).getMillis();
        } catch (Exception e) {
            LOGGER.error("Cannot get case creation date", e);
            return 0L;
        }
    }

    /**
     * Returns null on any failure, including a product name other than the one checked below or a
     * version that Version marks as null, so callers must handle null.
     */
    public static String getNuixCaseVersion(String location) {
        try {
            Path fbiFile = Paths.get(location).resolve("case.fbi2");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(fbiFile.toFile());
            doc.getDocumentElement().normalize();
            Node metadataNode = doc.getElementsByTagName("metadata").item(0);
            Element metadataElement = (Element) metadataNode;
            Element savedByProductElement = (Element) metadataElement.getElementsByTagName("saved-by-product").item(0);
            String savedByName = savedByProductElement.getAttribute("name");
            String savedByVersion = savedByProductElement.getAttribute("version");
            if (!savedByName.equals("Nuix")) {
                throw new IOException("Invalid product name " + savedByName);
            }
            Version version =  new Version(savedByVersion);
            if (version.isNull()) {
                throw new IOException("Invalid version " + savedByVersion);
            }

            //
            // Odd minor versions round up to the next even one; minor 9 rolls over to the next major
            //
            int major = version.getMajor();
            int minor = version.getMinor();
            // Minor 9 is tested before the odd check because 9 is odd and would otherwise become
            // 10. For example, 7.9 gives 8.0, 7.3 gives 7.4 and 7.4 stays 7.4. Only the major and
            // minor parts reach the result.
            if (minor == 9) {
                minor = 0;
                major += 1;
            } else if (minor % 2 == 1) {
                minor += 1;
            }

            return major + "." + minor;
        } catch (Exception e) {
            LOGGER.error("Cannot get case version", e);
            return null;
        }
    }
}
