/*
 * Talks to Azure Blob Storage over HTTP through a JAX-RS client. It can open one blob as a stream,
 * list every blob in a container by following the listing's continuation markers, and check the
 * expiry of a shared access signature (SAS) token. Both requests go through callGetApi and
 * callApi, which turn any status other than the expected one into an exception via
 * throwResponseError. The caller passes the container URL and SAS token on each call. The token is
 * concatenated straight after the path with no separator added, so it has to supply its own
 * leading query character.
 */
package com.selmevik.automate.utils.utils.azure;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AzureStorageClient
{
    /**
     * Static logger shared by all instances; it records debug traces and every failed request.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AzureStorageClient.class);

    /**
     * Localized message bundle, used only to build the token validation messages.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Created once in the constructor and reused by every request this instance makes.
     */
    private final Client client;

    public AzureStorageClient() {
        this.client = ClientBuilder.newClient();
    }

    public static void throwResponseError(Response response, String errorMessagePrefix) throws IOException {
        String error = response.readEntity(String.class);

        String errorMessage = errorMessagePrefix
            + " "
            + "HTTP/" + response.getStatus()
            + " " + error;

        if (response.getStatus() == Response.Status.FORBIDDEN.getStatusCode()) {
            throw new ForbiddenException(errorMessage);
        }

        throw new IOException(errorMessage);
    }

    /**
     * The response is not closed here, so the returned stream stays readable; reading and closing
     * it is left to the caller.
     */
    public InputStream getAzureBlobInputStream(String containerUrl, String storageAccountSasToken, String blobName) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting inputStream for blob");
        }

        String blobUrl = containerUrl
            + "/" + encodeBlobName(blobName)
            + storageAccountSasToken;

        Response response = callGetApi(blobUrl);

        return response.readEntity(InputStream.class);
    }

    /**
     * Splitting with limit -1 keeps empty segments, so leading, trailing or doubled slashes
     * survive, and slashes stay literal as path separators. URLEncoder does form encoding, which
     * writes a space as "+", so that is turned into "%20". Example: "my dir/a b.txt" becomes
     * "my%20dir/a%20b.txt".
     */
    private static String encodeBlobName(String blobName) throws UnsupportedEncodingException {
        String[] segments = blobName.split("/", -1);
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                encoded.append('/');
            }
            encoded.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
        }
        return encoded.toString();
    }

    /**
     * Pages through the container listing, adding each page's blobs until the response has no
     * usable NextMarker, and returns them in listing order.
     */
    public List<AzureBlob> getAzureContainerBlobs(String containerUrl, String storageAccountSasToken) throws IOException, ParserConfigurationException, SAXException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Listing blobs for container");
        }

        List<AzureBlob> azureBlobs = new ArrayList<>();

        String listContainerBlobsUrl = containerUrl
            + storageAccountSasToken
            + "&restype=container&comp=list";

        // A null marker means the first page is requested without a marker parameter.
        String marker = null;

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // The listing response is remote XML; DTDs and external entities are not needed
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        documentBuilderFactory.setExpandEntityReferences(false);
        // One parser is built up front and reused for every page.
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

        do {
            // Each page starts again from the base URL, so markers from earlier pages do not pile
            // up.
            String tempListContainerBlobsUrl = listContainerBlobsUrl;

            if (marker != null) {
                tempListContainerBlobsUrl += "&marker=" + marker;
            }

            Response response = callGetApi(tempListContainerBlobsUrl);

            Document xmlDocument;
            try {
                InputStream responseBodyInputStream = response.readEntity(InputStream.class);

                xmlDocument = documentBuilder.parse(responseBodyInputStream);
            } finally {
                response.close();
            }
            azureBlobs.addAll(parseXmlAzureBlobs(xmlDocument));

            // If the element is missing, the marker resets to null. An empty or whitespace-only
            // marker also ends the loop through the while condition.
            Node nextMarkerNode = xmlDocument.getElementsByTagName("NextMarker").item(0);

            if (nextMarkerNode != null) {
                marker = nextMarkerNode.getTextContent();
            } else {
                marker = null;
            }
        } while (marker != null && marker.trim().length() > 0);

        return azureBlobs;
    }

    /**
     * Returns null when the token is usable, or a localized error message otherwise. A null or
     * blank token gets the "required" message. The whole token is URL-decoded, then split on "&"
     * and "=" to find the "se" key, matched case-insensitively, whose value is parsed as an
     * ISO-8601 instant. If no "se" key is present, the result is null.
     */
    public String validateStorageAccountSasToken(String storageAccountSasToken) throws UnsupportedEncodingException
    {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Validating storage account SAS Token");
        }

        if (storageAccountSasToken != null && storageAccountSasToken.trim().length() != 0) {
            String[] keyValuePairs = URLDecoder.decode(storageAccountSasToken, "UTF-8").split("&");

            for (String keyValuePair : keyValuePairs) {
                String[] pairSplit = keyValuePair.split("=");

                if (!pairSplit[0].equalsIgnoreCase("se")) {
                    continue;
                }

                long expiryMillis = Instant.parse(pairSplit[1]).toEpochMilli();
                long currentMillis = new DateTime(DateTimeZone.UTC).getMillis();

                // Treat the token as expired 30 minutes before its expiry time
                if (currentMillis > expiryMillis - (30 * 60 * 1000)) {
                    return iu.getFormattedString("AzureContainerDownloadOperation.Exception.StorageAccountSasTokenExpired", FormattingUtils.dateTimeToInternationalDateTimeString(new DateTime(expiryMillis)));
                }

                // Only the first "se" pair is evaluated.
                break;
            }

            return null;
        }

        return iu.getString("AzureContainerDownloadOperation.Exception.StorageAccountSasTokenRequired");
    }

    /**
     * Scans every Blob element in document order. A child named "Name" sets the blob name. The
     * children of "Properties" are copied into a fresh map, keyed by node name with the text
     * content as value. If a Blob has no Properties child, setProperties is never called for it.
     */
    private List<AzureBlob> parseXmlAzureBlobs(Document xmlDocument) {
        List<AzureBlob> azureBlobs = new ArrayList<>();

        NodeList blobNodes = xmlDocument.getElementsByTagName("Blob");

        for (int i = 0; i < blobNodes.getLength(); i++) {
            NodeList blobFields = blobNodes.item(i).getChildNodes();

            AzureBlob azureBlob = new AzureBlob();

            for (int j = 0; j < blobFields.getLength(); j++) {
                Node blobFieldNode = blobFields.item(j);

                if (blobFieldNode.getNodeName().equalsIgnoreCase("name")) {
                    azureBlob.setName(blobFieldNode.getTextContent());
                } else if (blobFieldNode.getNodeName().equalsIgnoreCase("properties")) {
                    NodeList propertiesFields = blobFieldNode.getChildNodes();

                    azureBlob.setProperties(new HashMap<>());

                    for (int k = 0; k < propertiesFields.getLength(); k++) {
                        Node propertyFieldNode = propertiesFields.item(k);

                        azureBlob.getProperties().put(propertyFieldNode.getNodeName(), propertyFieldNode.getTextContent());
                    }
                }
            }

            azureBlobs.add(azureBlob);
        }

        return azureBlobs;
    }

    /**
     * Only a 200 response counts as success.
     */
    private Response callGetApi(String url) throws IOException {
        return callApi(url, "GET", Response.Status.OK.getStatusCode(), null);
    }

    /**
     * The request asks for a JSON response. GET and DELETE ignore the body. An unsupported method
     * throws IllegalArgumentException, which the catch also logs. Every failure, including status
     * mismatches, is logged and then rethrown unchanged. Because the rethrow is precise, the
     * method still declares only IOException.
     */
    private <RequestType> Response callApi(String url, String method, int expectedStatus, Entity<RequestType> body) throws IOException {
        try {
            Invocation.Builder builder = client
                .target(url)
                .request(MediaType.APPLICATION_JSON);

            Response response;

            switch (method) {
                case "GET":
                    response = builder.get();
                    break;
                case "POST":
                    response = builder.post(body);
                    break;
                case "PUT":
                    response = builder.put(body);
                    break;
                case "PATCH":
                    response = builder.method("PATCH", body);
                    break;
                case "DELETE":
                    response = builder.delete();
                    break;
                default:
                    throw new IllegalArgumentException("HTTP Method: " + method + " not implemented for " + this.getClass().getSimpleName());
            }

            if (response.getStatus() != expectedStatus) {
                // Leave the query string (SAS token) out of the error message, which gets logged
                int queryStart = url.indexOf('?');
                String urlWithoutQuery = queryStart >= 0 ? url.substring(0, queryStart) : url;
                throwResponseError(response, method + " " + urlWithoutQuery);
            }

            return response;
        } catch (Exception e) {
            LOGGER.error("Error making request to Azure Storage", e);
            throw e;
        }
    }
}
