// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.Collection;
import java.util.Set;

public interface ItemUtility {
    Set<Item> union(Collection<Item> a, Collection<Item> b);
    Set<Item> intersection(Collection<Item> a, Collection<Item> b);
    Set<Item> difference(Collection<Item> a, Collection<Item> b);
    Set<Item> findFamilies(Collection<Item> items);
    Set<Item> findTopLevelItems(Collection<Item> items);
    Set<Item> findDescendants(Collection<Item> items);
    Set<Item> findItemsAndDescendants(Collection<Item> items);
}
