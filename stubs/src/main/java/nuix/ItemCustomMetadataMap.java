// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.Map;

public interface ItemCustomMetadataMap extends Map<String, Object> {
}
