// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

public interface ItemEventInfo {
    Item getItem();
    String getStage();
    long getStageCount();
    Throwable getFailure();
}
