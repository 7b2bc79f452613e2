// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

public interface ProcessingJob {
    String getJobGuid();
    boolean hasFinished();
    boolean hasPaused();
    void pause();
    void resume();
    void stop();
    void abort();
    void waitUntilFinished() throws InterruptedException;
    AddedWorkers addWorkers(int count);
}
