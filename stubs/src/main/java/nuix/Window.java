// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.util.Map;

public interface Window {
    void closeAllTabs();
    void openTab(String tabType, Map<?, ?> options);
}
