// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface ItemSet {
    String getName();
    String getDescription();
    void setDescription(String description);
    Map<String, Object> getSettings();
    Collection<ItemSetBatch> getBatches();
    Collection<Item> getItems(String batchName);
    void addItems(Collection<Item> items, Map<?, ?> options) throws IOException;
    void removeItems(Collection<Item> items, Map<?, ?> options) throws IOException;
}
