// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.util.List;

public interface CompoundCase extends Case {
    List<Case> getChildCases();
    void addChildCase(Case childCase) throws IOException;
}
