// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public interface ItemModifier {
    void replaceText(String text) throws IOException;
    void replaceTextFromFile(File file, Charset charset) throws IOException;
}
