// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import org.joda.time.DateTime;

public interface ItemSetBatch {
    String getName();
    DateTime getCreated();
    ItemSet getItemSet();
}
