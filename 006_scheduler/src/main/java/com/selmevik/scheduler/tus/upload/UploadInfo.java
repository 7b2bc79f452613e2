/*
 * Extends the library's upload record with dataset placement, state, hash settings and origin
 * details, and converts it to and from JSON. Jackson, through the @JsonValue method, and Gson,
 * through the nested adapter, both write a flat Fields copy instead of the object, so the
 * library's timestamps survive the round trip. Readers rebuild an instance with fromFields, which
 * writes those timestamps by reflection. Metadata helpers derive the file name, the path inside
 * the dataset and whether the file sits at the dataset's top.
 */
package com.selmevik.scheduler.tus.upload;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.selmevik.automate.utils.models.internal.dataset.UploadInfoState;

import org.apache.commons.lang3.reflect.FieldUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A tus upload into a dataset. Besides the protocol state it records the dataset it goes to
 * (location identifier), the dataset folder holding its InProgress data (location), the hash
 * algorithms to compute and where the upload came from.
 * <p>
 * The proxy and the scheduler exchange it as JSON, written by Jackson and read by Gson, so both
 * go through {@link Fields}; the running digests never leave the process.
 */
@JsonAdapter(UploadInfo.GsonAdapter.class)
public class UploadInfo extends me.desair.tus.server.upload.UploadInfo implements Cloneable {

    private static final long serialVersionUID = 1L;

    private String locationIdentifier;
    private String location;
    private UploadInfoState state;
    private String hashAlgorithms;
    private String uploadUri;
    private String clientIpAddresses;
    private String serverIpAddress;
    private String serverName;
    private String serverRole;
    /**
     * Transient for Java serialization and absent from Fields, so any copy read back from JSON has
     * null digests until they are set again.
     */
    private transient Map<String, MessageDigest> digests;

    public UploadInfo() {
    }

    public UploadInfo(HttpServletRequest request) {
        // Lets the library fill its own fields from the incoming request.
        super(request);
    }

    public String getLocationIdentifier() {
        return locationIdentifier;
    }

    public void setLocationIdentifier(String locationIdentifier) {
        this.locationIdentifier = locationIdentifier;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * ACTIVE while bytes are being written, null otherwise.
     */
    public UploadInfoState getState() {
        return state;
    }

    public void setState(UploadInfoState state) {
        this.state = state;
    }

    public String getHashAlgorithms() {
        return hashAlgorithms;
    }

    public void setHashAlgorithms(String hashAlgorithms) {
        this.hashAlgorithms = hashAlgorithms;
    }

    public String getUploadUri() {
        return uploadUri;
    }

    public void setUploadUri(String uploadUri) {
        this.uploadUri = uploadUri;
    }

    public String getClientIpAddresses() {
        return clientIpAddresses;
    }

    public void setClientIpAddresses(String clientIpAddresses) {
        this.clientIpAddresses = clientIpAddresses;
    }

    public String getServerIpAddress() {
        return serverIpAddress;
    }

    public void setServerIpAddress(String serverIpAddress) {
        this.serverIpAddress = serverIpAddress;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerRole() {
        return serverRole;
    }

    public void setServerRole(String serverRole) {
        this.serverRole = serverRole;
    }

    public Map<String, MessageDigest> getDigests() {
        return digests;
    }

    public void setDigests(Map<String, MessageDigest> digests) {
        this.digests = digests;
    }

    /**
     * The file name from the metadata: "filename", else "name".
     */
    public String getFileName(Map<String, String> metadata) {
        // Returns null when neither key is present; the metadata map itself must not be null.
        String fileName = metadata.get("filename");
        return fileName != null ? fileName : metadata.get("name");
    }

    /**
     * The path inside the dataset from the metadata: "relativePath", else the file name.
     */
    public String getRelativePath(Map<String, String> metadata) {
        String relativePath = metadata.get("relativePath");
        // Backslashes become forward slashes, so a/b\c.txt reads as a/b/c.txt; an empty
        // relativePath counts as missing and falls back to the file name.
        return relativePath != null && !relativePath.isEmpty() ? relativePath.replace('\\', '/') : getFileName(metadata);
    }

    public String getRelativePath() {
        return getRelativePath(getMetadata());
    }

    /**
     * True for a file at the top of the dataset, false for one inside an uploaded folder.
     */
    public boolean isRoot() {
        String relativePath = getRelativePath();
        // A null path counts as root, as does any path without a slash: report.pdf is root,
        // docs/report.pdf is not.
        return relativePath == null || relativePath.indexOf('/') < 0;
    }

    @Override
    public UploadInfo clone() {
        try {
            // This class implements Cloneable, so the checked exception is not expected and is
            // rethrown unchecked.
            return (UploadInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Jackson writes the returned Fields in place of this object, giving the same JSON shape the
     * Gson adapter writes.
     */
    @JsonValue
    Fields toFields() {
        Fields fields = new Fields();
        // A null ID stays null instead of failing on toString.
        fields.id = getId() == null ? null : getId().toString();
        fields.offset = getOffset();
        fields.length = getLength();
        fields.encodedMetadata = getEncodedMetadata();
        fields.ownerKey = getOwnerKey();
        fields.creationTimestamp = getCreationTimestamp();
        fields.expirationTimestamp = getExpirationTimestamp();
        fields.locationIdentifier = locationIdentifier;
        fields.location = location;
        fields.state = state;
        fields.hashAlgorithms = hashAlgorithms;
        fields.uploadUri = uploadUri;
        fields.clientIpAddresses = clientIpAddresses;
        fields.serverIpAddress = serverIpAddress;
        fields.serverName = serverName;
        fields.serverRole = serverRole;
        return fields;
    }

    /**
     * Rebuilds an upload from its JSON form; the digests are not restored.
     */
    static UploadInfo fromFields(Fields fields) {
        UploadInfo uploadInfo = new UploadInfo();
        // The ID is wrapped in this package's UploadId subclass.
        uploadInfo.setId(fields.id == null ? null : new UploadId(fields.id));
        uploadInfo.setOffset(fields.offset);
        uploadInfo.setLength(fields.length);
        uploadInfo.setEncodedMetadata(fields.encodedMetadata);
        uploadInfo.setOwnerKey(fields.ownerKey);
        // writeField with forceAccess true reaches the library's private fields by name; a field
        // it cannot find raises IllegalArgumentException, which this catch does not handle.
        try {
            // The library sets both timestamps only from its clock, so they are written into its fields.
            FieldUtils.writeField(uploadInfo, "creationTimestamp", fields.creationTimestamp, true);
            FieldUtils.writeField(uploadInfo, "expirationTimestamp", fields.expirationTimestamp, true);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        uploadInfo.locationIdentifier = fields.locationIdentifier;
        uploadInfo.location = fields.location;
        uploadInfo.state = fields.state;
        uploadInfo.hashAlgorithms = fields.hashAlgorithms;
        uploadInfo.uploadUri = fields.uploadUri;
        uploadInfo.clientIpAddresses = fields.clientIpAddresses;
        uploadInfo.serverIpAddress = fields.serverIpAddress;
        uploadInfo.serverName = fields.serverName;
        uploadInfo.serverRole = fields.serverRole;
        return uploadInfo;
    }

    /**
     * The JSON form of an upload info.
     */
    static class Fields {
        /**
         * Public fields let Gson and Jackson bind by name without accessors; a new UploadInfo
         * field needs a slot here and lines in both toFields and fromFields.
         */
        public String id;
        public Long offset;
        public Long length;
        public String encodedMetadata;
        public String ownerKey;
        public Long creationTimestamp;
        public Long expirationTimestamp;
        public String locationIdentifier;
        public String location;
        public UploadInfoState state;
        public String hashAlgorithms;
        public String uploadUri;
        public String clientIpAddresses;
        public String serverIpAddress;
        public String serverName;
        public String serverRole;
    }

    static class GsonAdapter extends TypeAdapter<UploadInfo> {
        private final Gson gson = new Gson();

        @Override
        public void write(JsonWriter out, UploadInfo uploadInfo) throws IOException {
            // A null upload is written as JSON null; otherwise its Fields copy is written under
            // the declared Fields class.
            gson.toJson(uploadInfo == null ? null : uploadInfo.toFields(), Fields.class, out);
        }

        @Override
        public UploadInfo read(JsonReader in) throws IOException {
            Fields fields = gson.fromJson(in, Fields.class);
            // A JSON null reads back as a null upload instead of an empty one.
            return fields == null ? null : fromFields(fields);
        }
    }
}
