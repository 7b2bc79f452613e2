// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

public interface ItemType {
    String getName();
    String getLocalisedName();
    String getPreferredExtension();
    ItemKind getKind();
}
