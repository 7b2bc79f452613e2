// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.Collection;
import java.util.List;

public interface ItemSorter {
    List<Item> sortItems(Collection<Item> items, ItemExpression<?> expression);
}
