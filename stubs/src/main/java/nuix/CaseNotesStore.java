// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

public interface CaseNotesStore {
    void addNote(String name, String owner, String text);
}
