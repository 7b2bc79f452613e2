// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface MultipleItemExporter {
    void whenItemEventOccurs(ItemEventCallback callback);
    void exportItems(Collection<Item> items, String exportFolder, Map<?, ?> options) throws IOException;
}
