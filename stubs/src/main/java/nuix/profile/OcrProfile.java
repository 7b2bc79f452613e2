// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.profile;

public interface OcrProfile extends Profile {
    String getOutputDirectory();
    boolean isUseOutputDirectory();
}
