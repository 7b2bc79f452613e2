// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.Set;

public interface ItemTypeUtility {
    Set<ItemKind> getAllKinds();
    Set<ItemType> getAllTypes();
}
