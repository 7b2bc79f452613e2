// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

public interface MetadataItem {
    String getName();
    String getLocalisedName();
    String evaluate(Item item);
    Object evaluateUnformatted(Item item);
}
