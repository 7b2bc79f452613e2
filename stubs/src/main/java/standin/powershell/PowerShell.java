// Plain stand-in for powershell.exe (no PowerShell is served for this machine): takes the two forms the powerShell
// operation runs, `-file <script> <arguments>` and `-EncodedCommand <base64 UTF-16LE code>`, writes what it was
// given to its output and exits 0. It runs no script.
package standin.powershell;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PowerShell {

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-EncodedCommand") && i + 1 < args.length) {
                System.out.println("-EncodedCommand " + new String(Base64.getDecoder().decode(args[++i]), StandardCharsets.UTF_16LE));
            } else {
                System.out.println(args[i]);
            }
        }
    }
}
