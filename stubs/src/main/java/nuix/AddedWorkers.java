// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.net.InetAddress;

public interface AddedWorkers {
    int getCount();
    InetAddress getAddress();
}
