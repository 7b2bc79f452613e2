// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nuix.profile.ImagingProfile;

/**
 * A production set numbering its items in the order they are added. Numbering options:
 * "prefix" with either "documentId" {startAt, minWidth} (components PREFIX, DOCUMENT_ID) or
 * "page" {from, to, startAt, minWidth} with optional "folder" and "box" cycles joined by
 * "delimiter" after the prefix (components PREFIX, BOX, FOLDER, PAGE; one page per document), or "imported",
 * where each item's number is its "Item Number" custom metadata.
 */
public class StandInProductionSet implements ProductionSet, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String[] CYCLES = {"box", "folder", "page"};

    transient StandInCase owner;
    final String name;
    private final String guid = UUID.randomUUID().toString().replace("-", "");
    private HashMap<String, Object> numberingOptions = new HashMap<>();
    private final HashMap<String, Long> counters = new HashMap<>();
    final List<Entry> entries = new ArrayList<>();
    private boolean frozen;

    StandInProductionSet(StandInCase owner, String name) {
        this.owner = owner;
        this.name = name;
        Map<String, Object> documentId = new HashMap<>();
        documentId.put("startAt", 1);
        documentId.put("minWidth", 8);
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("prefix", "DOC");
        defaults.put("documentId", documentId);
        setNumberingOptions(defaults);
    }

    class Entry implements ProductionSetItem, Serializable {
        private static final long serialVersionUID = 1L;
        final String guid;
        final Number number;

        Entry(String guid, Number number) {
            this.guid = guid;
            this.number = number;
        }

        @Override
        public Item getItem() {
            return owner.item(guid);
        }

        @Override
        public String getProductionSetGuid() {
            return StandInProductionSet.this.guid;
        }

        @Override
        public DocumentNumber getDocumentNumber() {
            return number;
        }
    }

    static class Number implements DocumentNumber, Serializable {
        private static final long serialVersionUID = 1L;
        final LinkedHashMap<String, Object> components = new LinkedHashMap<>();
        String text;

        @Override
        public Object getComponent(String componentName) {
            return components.get(componentName);
        }

        @Override
        public Collection<String> getComponentNames() {
            return components.keySet();
        }

        @Override
        public String toString() {
            return text;
        }
    }

    ProductionSetItem find(StandInItem item) {
        for (Entry entry : entries) {
            if (entry.guid.equals(item.guid)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public List<Item> getItems() {
        List<Item> items = new ArrayList<>();
        for (Entry entry : entries) {
            items.add(entry.getItem());
        }
        return items;
    }

    @Override
    public List<ProductionSetItem> getProductionSetItems() {
        return new ArrayList<>(entries);
    }

    @Override
    public void addItems(Collection<Item> items, Map<?, ?> options) {
        ItemEventCallback progress = (ItemEventCallback) options.get("progress");
        long count = 0;
        for (Item item : items) {
            if (find((StandInItem) item) != null) {
                continue;
            }
            Number number;
            if (numberingOptions.containsKey("imported")) {
                number = new Number();
                number.text = String.valueOf(item.getCustomMetadata().get("Item Number"));
                number.components.put("DOCUMENT_ID", number.text);
            } else {
                number = next();
                advance();
            }
            entries.add(new Entry(item.getGuid(), number));
            count++;
            if (progress != null) {
                progress.itemProcessed(new StandInExporter.Event(item, "numbering", count, null));
            }
        }
    }

    @Override
    public Map<String, Object> getNumberingOptions() {
        return numberingOptions;
    }

    /** Replaces the options and restarts each counter at its "startAt". */
    @Override
    public void setNumberingOptions(Map<?, ?> options) {
        numberingOptions = new HashMap<>();
        for (Map.Entry<?, ?> entry : options.entrySet()) {
            numberingOptions.put(entry.getKey().toString(), entry.getValue());
        }
        counters.clear();
        counters.put("documentId", option("documentId", "startAt", 1));
        for (String cycle : CYCLES) {
            counters.put(cycle, option(cycle, "startAt", option(cycle, "from", 1)));
        }
    }

    private long option(String group, String key, long defaultValue) {
        Object options = numberingOptions.get(group);
        Object value = options instanceof Map ? ((Map<?, ?>) options).get(key) : null;
        return value == null ? defaultValue : Long.parseLong(value.toString());
    }

    private String pad(String group, long value) {
        return String.format("%0" + Math.max(1, option(group, "minWidth", 1)) + "d", value);
    }

    private Number next() {
        Number number = new Number();
        String prefix = numberingOptions.get("prefix") == null ? "" : numberingOptions.get("prefix").toString();
        number.components.put("PREFIX", prefix);
        StringBuilder text = new StringBuilder(prefix);
        if (numberingOptions.containsKey("page")) {
            String delimiter = numberingOptions.get("delimiter") == null ? "" : numberingOptions.get("delimiter").toString();
            for (String cycle : CYCLES) {
                if (numberingOptions.containsKey(cycle)) {
                    number.components.put(cycle.toUpperCase(), counters.get(cycle).intValue());
                    text.append(delimiter).append(pad(cycle, counters.get(cycle)));
                }
            }
        } else {
            number.components.put("DOCUMENT_ID", counters.get("documentId"));
            text.append(pad("documentId", counters.get("documentId")));
        }
        number.text = text.toString();
        return number;
    }

    /** Moves to the next number: the page cycle wraps into the folder cycle, which wraps into the box cycle. */
    private void advance() {
        counters.merge("documentId", 1L, Long::sum);
        for (int i = CYCLES.length - 1; i >= 0; i--) {
            String cycle = CYCLES[i];
            if (!numberingOptions.containsKey(cycle)) {
                continue;
            }
            long value = counters.get(cycle) + 1;
            if (value <= option(cycle, "to", Long.MAX_VALUE)) {
                counters.put(cycle, value);
                return;
            }
            counters.put(cycle, option(cycle, "from", 1));
        }
    }

    @Override
    public DocumentNumber getFirstDocumentNumber() {
        return entries.isEmpty() ? null : entries.get(0).number;
    }

    @Override
    public DocumentNumber getNextDocumentNumber() {
        return numberingOptions.containsKey("imported") ? null : next();
    }

    @Override
    public boolean isFrozen() {
        return frozen;
    }

    @Override
    public void freeze() {
        // Unlike Nuix, where a frozen production set no longer accepts added or removed items,
        // this stub only records the flag, and addItems never reads it.
        frozen = true;
    }

    @Override
    public void delete() {
        owner.data.productionSets.remove(this);
    }

    /** Imaging and production profiles shape printed images, which the stand-in does not render. */
    @Override
    public void setImagingProfileObject(ImagingProfile profile) {
    }

    /**
     * This stub ignores the profile name, while Nuix applies the named production profile to the
     * set.
     */
    @Override
    public void setProductionProfile(String profileName) {
    }

    @Override
    public void setProductionSettingsSource(String source) {
    }
}
