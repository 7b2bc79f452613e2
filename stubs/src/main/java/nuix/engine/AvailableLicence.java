// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.engine;

import java.io.IOException;
import java.util.Map;

import nuix.Licence;

public interface AvailableLicence extends Licence {
    LicenceSource getSource();
    boolean canChooseWorkers();
    void acquire(Map<?, ?> options) throws IOException;
}
