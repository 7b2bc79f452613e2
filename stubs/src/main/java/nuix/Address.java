// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

public interface Address {
    String getAddress();
    String getPersonal();
    String getInternetAddress();
    String toDisplayString();
}
