// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.Set;

public interface ItemKind {
    String getName();
    String getLocalisedName();
    Set<ItemType> getTypes();
}
