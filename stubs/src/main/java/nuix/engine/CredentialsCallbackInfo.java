// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.engine;

import java.net.InetSocketAddress;

public interface CredentialsCallbackInfo {
    InetSocketAddress getAddress();
    void setUsername(String username);
    void setPassword(String password);
}
