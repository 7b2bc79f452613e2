// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;

public interface LogicalImageExporter {
    void addItem(Item item) throws IOException;
    void close() throws IOException;
}
