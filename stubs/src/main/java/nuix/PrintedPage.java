// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;

public interface PrintedPage {
    BufferedImage getPageImage(Map<String, Object> options) throws IOException;
}
