// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

/** Thrown when the engine's licence does not allow an action. */
public class LicenceException extends RuntimeException {
    public LicenceException(String message) {
        super(message);
    }
}
