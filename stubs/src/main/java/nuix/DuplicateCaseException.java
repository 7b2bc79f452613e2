// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

/** Thrown when a case is added to a compound case that already holds it. */
public class DuplicateCaseException extends RuntimeException {
    public DuplicateCaseException(String message) {
        super(message);
    }
}
