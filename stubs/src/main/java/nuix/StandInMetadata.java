// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.nuix.common.ByteSize;
import com.nuix.util.expression.MultiValue;

/**
 * Metadata profiles: "Default" (Name, GUID, Path Name, Item Date, File Type, Mime Type, Kind,
 * MD5 Digest, File Size, Tags, Custodian) and the "*.profile" files in the user data folders'
 * "Metadata Profiles", whose elements with a "name" attribute are the fields. Other field names
 * read the item's custom metadata, then its properties.
 */
class StandInMetadata implements MetadataProfileStore {
    private static final List<String> DEFAULT_FIELDS = Arrays.asList("Name", "GUID", "Path Name", "Item Date", "File Type",
            "Mime Type", "Kind", "MD5 Digest", "File Size", "Tags", "Custodian");

    private final List<File> folders = new ArrayList<>();

    /** The profiles of each user data folder given (a case's, then the engine's). */
    StandInMetadata(File... userData) {
        for (File folder : userData) {
            if (folder != null) {
                folders.add(new File(folder, "Metadata Profiles"));
            }
        }
    }

    @Override
    public List<MetadataProfile> getMetadataProfiles() {
        List<MetadataProfile> profiles = new ArrayList<>();
        profiles.add(profile("Default", DEFAULT_FIELDS));
        for (File folder : folders) {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(".profile"));
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    profiles.add(profile(file.getName().substring(0, file.getName().length() - ".profile".length()), fields(file)));
                }
            }
        }
        return profiles;
    }

    @Override
    public MetadataProfile getMetadataProfile(String name) {
        for (MetadataProfile profile : getMetadataProfiles()) {
            if (profile.getName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    private static List<String> fields(File file) {
        List<String> fields = new ArrayList<>();
        try {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                String name = ((Element) elements.item(i)).getAttribute("name");
                if (!name.isEmpty()) {
                    fields.add(name);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read metadata profile " + file, e);
        }
        return fields;
    }

    private static MetadataProfile profile(String name, List<String> fields) {
        List<MetadataItem> items = new ArrayList<>();
        for (String field : fields) {
            items.add(new Field(field));
        }
        return new MetadataProfile() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public List<MetadataItem> getMetadata() {
                return items;
            }
        };
    }

    private static class Field implements MetadataItem {
        private final String name;

        Field(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getLocalisedName() {
            return name;
        }

        @Override
        public String evaluate(Item item) {
            Object value = evaluateUnformatted(item);
            return value == null ? "" : value.toString();
        }

        @Override
        public Object evaluateUnformatted(Item item) {
            switch (name) {
                case "Name":
                    return item.getName();
                case "GUID":
                    return item.getGuid();
                case "Path Name":
                    List<String> path = item.getPathNames();
                    return String.join("/", path.subList(0, path.size() - 1));
                case "Item Date":
                    return item.getDate();
                case "File Type":
                    return item.getType().getLocalisedName();
                case "Mime Type":
                    return item.getType().getName();
                case "Kind":
                    return item.getKind().getName();
                case "MD5 Digest":
                    return item.getDigests().getMd5();
                case "File Size":
                    return item.getFileSize() == null ? null : new ByteSize(item.getFileSize());
                case "Tags":
                    return item.getTags().isEmpty() ? null : new MultiValue(new ArrayList<>(item.getTags()));
                case "Custodian":
                    return item.getCustodian();
                default:
                    Object value = item.getCustomMetadata().get(name);
                    return value != null ? value : item.getProperties().get(name);
            }
        }
    }
}
