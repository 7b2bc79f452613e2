// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface HistoryEvent {
    String getTypeString();
    DateTime getStartDate();
    DateTime getEndDate();
    User getUser();
    Map<String, Object> getDetails();
    Set<Item> getAffectedItems();
}
