// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

public interface Licence {
    String getShortName();
    String getDescription();
    Integer getWorkers();
    boolean isAudited();
}
