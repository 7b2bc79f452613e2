package com.selmevik.workflow.core.execution.options.relativity.restv1;

/**
 * A user as listed by the user query: artifact ID, full name and e-mail address.
 */
public class RelativityBasicUser {
    private long artifactId;
    private String fullName;
    private String email;

    public long getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(long artifactId) {
        this.artifactId = artifactId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
