// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

public interface ClusterRun {
    String getName();
    java.util.Set<ClusterRunItem> getItems();
}
