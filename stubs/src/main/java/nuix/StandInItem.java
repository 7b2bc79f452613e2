// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;

import com.nuix.filetype.MimeType;

/**
 * An item of a stand-in case: an evidence container, a folder or a file added as evidence. Its
 * type comes from the file extension, its text from the file when the type is text, and tags,
 * custodian, exclusion, custom metadata and printed pages are kept on the item.
 */
public class StandInItem implements Item, Serializable {
    private static final long serialVersionUID = 1L;

    transient StandInCase owner;
    final String guid;
    final String name;
    final MimeType type;
    final StandInItem parent;
    final List<StandInItem> children = new ArrayList<>();
    String sourcePath;
    Long size;
    String md5;
    String text;
    Long date;
    String custodian;
    String exclusion;
    final Set<String> tags = new TreeSet<>();
    final CustomMetadata customMetadata = new CustomMetadata();
    final Map<String, Object> properties = new LinkedHashMap<>();
    Map<String, Object> evidenceMetadata = new HashMap<>();
    StandInCase.BatchLoad batchLoad;
    int printedPages;

    StandInItem(StandInCase owner, String guid, String name, MimeType type, StandInItem parent) {
        this.owner = owner;
        this.guid = guid;
        this.name = name;
        this.type = type;
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
            evidenceMetadata = parent.evidenceMetadata;
            custodian = parent.custodian;
            batchLoad = parent.batchLoad;
        }
    }

    static class CustomMetadata extends HashMap<String, Object> implements ItemCustomMetadataMap {
        private static final long serialVersionUID = 1L;
    }

    boolean isContainer() {
        return type == MimeType.EVIDENCE || type == MimeType.DIRECTORY;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ItemType getType() {
        return type;
    }

    @Override
    public ItemKind getKind() {
        return type.getKind();
    }

    @Override
    public Item getParent() {
        return parent;
    }

    @Override
    public List<Item> getChildren() {
        return new ArrayList<>(children);
    }

    @Override
    public List<Item> getDescendants() {
        List<Item> result = new ArrayList<>();
        for (StandInItem child : children) {
            result.add(child);
            result.addAll(child.getDescendants());
        }
        return result;
    }

    @Override
    public List<Item> getPath() {
        List<Item> path = new ArrayList<>();
        for (StandInItem item = this; item != null; item = item.parent) {
            path.add(0, item);
        }
        return path;
    }

    @Override
    public List<String> getPathNames() {
        List<String> names = new ArrayList<>();
        for (Item item : getPath()) {
            names.add(item.getName());
        }
        return names;
    }

    @Override
    public ItemPosition getPosition() {
        List<Item> path = getPath();
        int[] indexes = new int[path.size()];
        for (int i = 0; i < path.size(); i++) {
            StandInItem item = (StandInItem) path.get(i);
            indexes[i] = item.parent == null ? owner.data.roots.indexOf(item) : item.parent.children.indexOf(item);
        }
        return new ItemPosition(indexes);
    }

    /** The first file below the containers on the path: a loose file is its own top-level item. */
    @Override
    public Item getTopLevelItem() {
        for (Item item : getPath()) {
            if (!((StandInItem) item).isContainer()) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean isTopLevel() {
        return getTopLevelItem() == this;
    }

    @Override
    public List<Item> getFamily() {
        Item top = getTopLevelItem();
        if (top == null) {
            return Collections.emptyList();
        }
        List<Item> family = new ArrayList<>();
        family.add(top);
        family.addAll(top.getDescendants());
        return family;
    }

    @Override
    public List<Item> getDuplicates() {
        List<Item> duplicates = new ArrayList<>();
        if (md5 != null) {
            for (StandInItem item : owner.data.items) {
                if (item != this && md5.equals(item.md5)) {
                    duplicates.add(item);
                }
            }
        }
        return duplicates;
    }

    /** Items whose word sets overlap this item's by at least the threshold (Jaccard index). */
    @Override
    public Collection<Item> getNearDuplicates(float resemblanceThreshold) {
        List<Item> result = new ArrayList<>();
        Set<String> words = words(text);
        if (words.isEmpty()) {
            return result;
        }
        for (StandInItem item : owner.data.items) {
            if (item == this) {
                continue;
            }
            Set<String> other = words(item.text);
            Set<String> common = new HashSet<>(words);
            common.retainAll(other);
            Set<String> all = new HashSet<>(words);
            all.addAll(other);
            if (!other.isEmpty() && (float) common.size() / all.size() >= resemblanceThreshold) {
                result.add(item);
            }
        }
        return result;
    }

    static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        if (text != null) {
            for (String word : text.toLowerCase().split("\\W+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> result = new LinkedHashMap<>(properties);
        if (printedPages > 0) {
            result.put("Page Count", printedPages);
        }
        return result;
    }

    @Override
    public ItemCustomMetadataMap getCustomMetadata() {
        return customMetadata;
    }

    @Override
    public Map<String, Object> getEvidenceMetadata() {
        return evidenceMetadata;
    }

    @Override
    public Set<String> getTags() {
        return new TreeSet<>(tags);
    }

    @Override
    public String getCustodian() {
        return custodian;
    }

    @Override
    public String getExclusion() {
        return exclusion;
    }

    @Override
    public Set<ItemSet> getItemSets() {
        Set<ItemSet> result = new HashSet<>(getItemSetsAsOriginal());
        result.addAll(getItemSetsAsDuplicate());
        return result;
    }

    @Override
    public Set<ItemSet> getItemSetsAsOriginal() {
        Set<ItemSet> result = new HashSet<>();
        for (StandInItemSet itemSet : owner.data.itemSets) {
            if (itemSet.originals.containsKey(guid)) {
                result.add(itemSet);
            }
        }
        return result;
    }

    @Override
    public Set<ItemSet> getItemSetsAsDuplicate() {
        Set<ItemSet> result = new HashSet<>();
        for (StandInItemSet itemSet : owner.data.itemSets) {
            if (itemSet.duplicates.containsKey(guid)) {
                result.add(itemSet);
            }
        }
        return result;
    }

    @Override
    public String getCaseName() {
        return owner.getName();
    }

    @Override
    public String getOriginalExtension() {
        int dot = name.lastIndexOf('.');
        return isContainer() || dot < 0 ? null : name.substring(dot + 1);
    }

    /** The type's preferred extension when the file's own extension is not one of the type's, else "". */
    @Override
    public String getCorrectedExtension() {
        String original = getOriginalExtension();
        return type.d() == null || (original != null && type.e().contains(original.toLowerCase())) ? "" : type.d();
    }

    @Override
    public String getItemCategory() {
        if (isContainer()) {
            return "Container";
        }
        return isTopLevel() ? "Loose File" : "Embedded Item";
    }

    /** The stand-in detects no languages. */
    @Override
    public String getLanguage() {
        return null;
    }

    @Override
    public DateTime getDate() {
        return date == null ? null : new DateTime(date);
    }

    @Override
    public DateTime getTopLevelItemDate() {
        Item top = getTopLevelItem();
        return top == null ? null : top.getDate();
    }

    /** Emails (.eml) give their From, To, Cc, Bcc and Date headers. */
    @Override
    public Communication getCommunication() {
        if (type != MimeType.EML || text == null) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return new Communication() {
            @Override
            public DateTime getDateTime() {
                return getDate();
            }

            @Override
            public List<Address> getFrom() {
                return addresses(headers.get("from"));
            }

            @Override
            public List<Address> getTo() {
                return addresses(headers.get("to"));
            }

            @Override
            public List<Address> getCc() {
                return addresses(headers.get("cc"));
            }

            @Override
            public List<Address> getBcc() {
                return addresses(headers.get("bcc"));
            }
        };
    }

    private static List<Address> addresses(String header) {
        List<Address> result = new ArrayList<>();
        if (header == null) {
            return result;
        }
        for (String part : header.split(",")) {
            String value = part.trim();
            if (value.isEmpty()) {
                continue;
            }
            int lt = value.indexOf('<');
            String address = lt >= 0 ? value.substring(lt + 1, value.indexOf('>') > lt ? value.indexOf('>') : value.length()) : value;
            String personal = lt > 0 ? value.substring(0, lt).trim().replace("\"", "") : null;
            result.add(new Address() {
                @Override
                public String getAddress() {
                    return address;
                }

                @Override
                public String getPersonal() {
                    return personal;
                }

                @Override
                public String getInternetAddress() {
                    return personal == null ? address : "\"" + personal + "\" <" + address + ">";
                }

                @Override
                public String toDisplayString() {
                    return personal == null ? address : personal + " <" + address + ">";
                }
            });
        }
        return result;
    }

    @Override
    public DigestCollection getDigests() {
        return new DigestCollection() {
            @Override
            public String getMd5() {
                return md5;
            }

            @Override
            public Long getInputSize() {
                return md5 == null ? null : size;
            }
        };
    }

    @Override
    public Text getTextObject() {
        String current = text;
        return new Text() {
            @Override
            public boolean isAvailable() {
                return current != null;
            }

            @Override
            public boolean isStored() {
                return false;
            }

            @Override
            public Path getStoredPath() {
                return null;
            }

            @Override
            public Reader getReader() {
                return new StringReader(toString());
            }

            @Override
            public <T> T usingText(TextCallback<T> callback) throws IOException {
                try (Reader reader = getReader()) {
                    return callback.call(reader);
                }
            }

            @Override
            public int length() {
                return toString().length();
            }

            @Override
            public char charAt(int index) {
                return toString().charAt(index);
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return toString().subSequence(start, end);
            }

            @Override
            public String toString() {
                return current == null ? "" : current;
            }
        };
    }

    /** The item's copy in the case's binary store, written when natives are exported with "regenerateStored". */
    File storedBinary() {
        return new File(owner.location, "Stores/Binary Store/" + guid);
    }

    /** The binary store's copy if there is one, else the source file. */
    private Path binaryPath() {
        return storedBinary().isFile() ? storedBinary().toPath() : sourcePath == null ? null : Paths.get(sourcePath);
    }

    @Override
    public Binary getBinary() {
        return new Binary() {
            @Override
            public boolean isStored() {
                return binaryPath() != null && binaryPath().toFile().isFile();
            }

            @Override
            public Path getStoredPath() {
                return binaryPath();
            }

            @Override
            public BinaryData getBinaryData() {
                return new BinaryData() {
                    @Override
                    public InputStream getInputStream() throws IOException {
                        return Files.newInputStream(binaryPath());
                    }

                    @Override
                    public void copyTo(Path target) throws IOException {
                        Files.copy(binaryPath(), target, StandardCopyOption.REPLACE_EXISTING);
                    }
                };
            }
        };
    }

    /** Printing is recorded on the item (one blank page per printed document), no image is rendered. */
    @Override
    public MutablePrintedImage getPrintedImage() {
        return new MutablePrintedImage() {
            @Override
            public PrintedImageInfo getInfo() {
                return () -> printedPages > 0;
            }

            @Override
            public int getPageCount() {
                return printedPages;
            }

            @Override
            public List<? extends PrintedPage> getPages() {
                List<PrintedPage> pages = new ArrayList<>();
                for (int i = 0; i < printedPages; i++) {
                    pages.add(options -> {
                        BufferedImage image = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
                        Graphics2D graphics = image.createGraphics();
                        graphics.setColor(Color.WHITE);
                        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                        graphics.dispose();
                        return image;
                    });
                }
                return pages;
            }

            @Override
            public void generate() {
                print();
            }
        };
    }

    void print() {
        if (printedPages == 0) {
            printedPages = 1;
        }
    }

    @Override
    public Set<ProductionSetItem> getProductionSetItems() {
        Set<ProductionSetItem> result = new HashSet<>();
        for (StandInProductionSet productionSet : owner.data.productionSets) {
            ProductionSetItem productionSetItem = productionSet.find(this);
            if (productionSetItem != null) {
                result.add(productionSetItem);
            }
        }
        return result;
    }

    @Override
    public BatchLoadDetails getBatchLoadDetails() {
        return batchLoad;
    }

    @Override
    public Long getFileSize() {
        return sourcePath != null && !isContainer() ? size : null;
    }

    @Override
    public Long getAuditedSize() {
        return isAudited() ? size : null;
    }

    /** Files count towards the audited size; evidence containers and folders do not. */
    @Override
    public boolean isAudited() {
        return !isContainer();
    }

    /**
     * Every item reports unencrypted in this stub, whatever its file holds, unlike Nuix, which
     * reports the encryption it detects.
     */
    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public boolean isExcluded() {
        return exclusion != null;
    }

    @Override
    public boolean isFileData() {
        return !isContainer() && sourcePath != null;
    }

    @Override
    public boolean isPhysicalFile() {
        return isFileData();
    }

    @Override
    public void modify(ItemModifierCallback callback) {
        callback.execute(new ItemModifier() {
            @Override
            public void replaceText(String newText) {
                text = newText;
            }

            @Override
            public void replaceTextFromFile(File file, Charset charset) throws IOException {
                text = new String(Files.readAllBytes(file.toPath()), charset);
            }
        });
    }

    @Override
    public void removeItemAndDescendants() {
        owner.remove(this);
    }

    /** Reads name-based facts, size, MD5, dates and (for text types) the text of the source file. */
    void readSource(File file, Charset charset) throws IOException {
        sourcePath = file.getAbsolutePath();
        properties.put("File Modified", new DateTime(file.lastModified()));
        properties.put("File Created", new DateTime(Files.readAttributes(file.toPath(),
                java.nio.file.attribute.BasicFileAttributes.class).creationTime().toMillis()));
        date = file.lastModified();
        if (file.isDirectory()) {
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        size = (long) bytes.length;
        try {
            md5 = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("MD5").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        if (type.isText()) {
            text = new String(bytes, charset);
            if (type == MimeType.EML) {
                for (String line : text.split("\r?\n")) {
                    if (line.isEmpty()) {
                        break;
                    }
                    if (line.toLowerCase().startsWith("message-id:")) {
                        properties.put("Message-ID", line.substring(11).trim());
                    }
                }
            }
        }
        if (type.getKind() == com.nuix.filetype.MimeTypeKind.IMAGE) {
            BufferedImage image = javax.imageio.ImageIO.read(file);
            if (image != null) {
                properties.put("Width", image.getWidth());
                properties.put("Height", image.getHeight());
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItem && ((StandInItem) other).guid.equals(guid);
    }

    @Override
    public int hashCode() {
        return guid.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + guid + ")";
    }
}
