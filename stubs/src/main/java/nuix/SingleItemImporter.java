// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.File;
import java.io.IOException;

public interface SingleItemImporter {
    void importItem(Item item, File file) throws IOException;
}
