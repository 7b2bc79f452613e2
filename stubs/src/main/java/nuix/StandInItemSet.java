// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * An item set: items added in named batches, deduplicated by the set's method ("None", "MD5",
 * "MD5 Per Custodian", "MD5 Ranked Custodian" or "Scripted" with the batch's "expression") either
 * per item or per family ("deduplicateBy" FAMILY: an item follows its top-level item).
 */
public class StandInItemSet implements ItemSet, Serializable {
    private static final long serialVersionUID = 1L;

    transient StandInCase owner;
    final String name;
    private String description;
    private final HashMap<String, Object> settings = new HashMap<>();
    final Map<String, Long> batches = new LinkedHashMap<>();
    /** Item GUID to batch name. */
    final Map<String, String> originals = new LinkedHashMap<>();
    final Map<String, String> duplicates = new LinkedHashMap<>();
    /** Deduplication key to the GUID of its original; rebuilt from the originals after the case is reopened. */
    private transient Map<Object, String> keys;

    StandInItemSet(StandInCase owner, String name, Map<?, ?> settings) {
        this.owner = owner;
        this.name = name;
        for (Map.Entry<?, ?> entry : settings.entrySet()) {
            this.settings.put(entry.getKey().toString(), entry.getValue());
        }
        description = settings.get("description") == null ? "" : settings.get("description").toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getSettings() {
        return settings;
    }

    @Override
    public Collection<ItemSetBatch> getBatches() {
        List<ItemSetBatch> result = new ArrayList<>();
        for (Map.Entry<String, Long> batch : batches.entrySet()) {
            result.add(new ItemSetBatch() {
                @Override
                public String getName() {
                    return batch.getKey();
                }

                @Override
                public DateTime getCreated() {
                    return new DateTime(batch.getValue());
                }

                @Override
                public ItemSet getItemSet() {
                    return StandInItemSet.this;
                }
            });
        }
        return result;
    }

    @Override
    public Collection<Item> getItems(String batchName) {
        List<Item> result = new ArrayList<>();
        for (StandInItem item : owner.data.items) {
            if (batchName.equals(originals.get(item.guid)) || batchName.equals(duplicates.get(item.guid))) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public void addItems(Collection<Item> items, Map<?, ?> options) {
        String batch = options.get("batch") == null ? "Batch " + (batches.size() + 1) : options.get("batch").toString();
        batches.putIfAbsent(batch, System.currentTimeMillis());
        ItemEventCallback progress = (ItemEventCallback) options.get("progress");
        ItemExpression<?> expression = (ItemExpression<?>) options.get("expression");
        boolean byFamily = "FAMILY".equals(settings.get("deduplicateBy"));
        String method = String.valueOf(settings.get("deduplication"));
        long count = 0;
        for (Item item : items) {
            Item keyItem = byFamily && item.getTopLevelItem() != null ? item.getTopLevelItem() : item;
            Object key = key(keyItem, method, expression);
            String original = key == null ? null : keys(method).putIfAbsent(key, keyItem.getGuid());
            if (original == null || original.equals(keyItem.getGuid())) {
                originals.put(item.getGuid(), batch);
            } else {
                duplicates.put(item.getGuid(), batch);
            }
            count++;
            if (progress != null) {
                progress.itemProcessed(new StandInExporter.Event(item, "adding", count, null));
            }
        }
    }

    private Map<Object, String> keys(String method) {
        if (keys == null) {
            keys = new HashMap<>();
            for (String guid : originals.keySet()) {
                StandInItem item = owner.item(guid);
                Object key = item == null ? null : key(item, method, null);
                if (key != null) {
                    keys.putIfAbsent(key, guid);
                }
            }
        }
        return keys;
    }

    private static Object key(Item item, String method, ItemExpression<?> expression) {
        switch (method) {
            case "MD5":
            // "MD5 Ranked Custodian" is keyed here by MD5 alone, and no custodian ranking is read,
            // so whichever item with a given MD5 is added first stays the original. In Nuix, the
            // set's custodian ranking decides which copy is the original.
            case "MD5 Ranked Custodian":
                return item.getDigests().getMd5();
            case "MD5 Per Custodian":
                return item.getDigests().getMd5() == null ? null : item.getCustodian() + "/" + item.getDigests().getMd5();
            case "Scripted":
                return expression == null ? null : expression.evaluate(item);
            default:
                return null;
        }
    }

    @Override
    public void removeItems(Collection<Item> items, Map<?, ?> options) {
        for (Item item : items) {
            originals.remove(item.getGuid());
            if (keys != null) {
                keys.values().remove(item.getGuid());
            }
            if (Boolean.TRUE.equals(options.get("removeDuplicates"))) {
                duplicates.remove(item.getGuid());
            }
        }
    }
}
