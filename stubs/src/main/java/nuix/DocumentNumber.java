// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.Collection;

public interface DocumentNumber {
    Object getComponent(String name);
    Collection<String> getComponentNames();
}
