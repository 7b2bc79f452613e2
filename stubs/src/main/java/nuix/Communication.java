// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.List;

import org.joda.time.DateTime;

public interface Communication {
    DateTime getDateTime();
    List<Address> getFrom();
    List<Address> getTo();
    List<Address> getCc();
    List<Address> getBcc();
}
