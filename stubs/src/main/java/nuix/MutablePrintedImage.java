// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.util.List;

public interface MutablePrintedImage {
    PrintedImageInfo getInfo();
    int getPageCount();
    List<? extends PrintedPage> getPages() throws IOException;
    void generate() throws IOException;
}
