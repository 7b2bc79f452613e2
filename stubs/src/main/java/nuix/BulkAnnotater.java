// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.util.Collection;

public interface BulkAnnotater {
    void addTag(String tag, Collection<Item> items) throws IOException;
    void addTag(String tag, Collection<Item> items, ItemEventCallback callback) throws IOException;
    void removeTag(String tag, Collection<Item> items) throws IOException;
    void exclude(String reason, Collection<Item> items) throws IOException;
    void exclude(String reason, Collection<Item> items, ItemEventCallback callback) throws IOException;
    void include(Collection<Item> items) throws IOException;
    void assignCustodian(String custodian, Collection<Item> items) throws IOException;
    void putCustomMetadata(String field, Object value, Collection<Item> items, ItemEventCallback callback) throws IOException;
    void removeCustomMetadata(String field, Collection<Item> items, ItemEventCallback callback) throws IOException;
}
