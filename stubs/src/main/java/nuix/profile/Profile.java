// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.profile;

public interface Profile {
    String getName();
}
