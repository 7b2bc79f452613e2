/*
 * Collects the choices for a legal hold export: the export flags pick which overviews, responses
 * and notice HTML documents to write, the include flags add icons, comments, admin notes and
 * dataset files, and noticeIds names the notices concerned. All flags are primitive booleans, so
 * any flag absent from incoming JSON reads false. Each value is carried by a plain getter and
 * setter pair with no checks between them.
 */
package com.selmevik.automate.utils.models.api.legalhold;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashSet;
import java.util.Set;

public class LegalHoldExportOptions {
    @Schema(description = "Export Custodians Overview?", example = "true")
    private boolean exportCustodiansOverview;
    @Schema(description = "Export Dataset Overview?", example = "true")
    private boolean exportDatasetsOverview;
    @Schema(description = "Export Notice Overview?", example = "true")
    private boolean exportNoticesOverview;
    @Schema(description = "Export Notice Responses?", example = "true")
    private boolean exportNoticeResponses;
    @Schema(description = "Export Notice HTML Documents?", example = "true")
    private boolean exportUserNoticeHtml;
    @Schema(description = "Include Icons in Export?", example = "true")
    private boolean includeIcons;
    @Schema(description = "Include Comments?", example = "true")
    private boolean includeComments;
    @Schema(description = "Include Admin Notes?", example = "true")
    private boolean includeAdminNotes;
    @Schema(description = "Include Dataset Files?", example = "true")
    private boolean includeDatasetFiles;
    /**
     * Stays null until set or first read; the Schema example shows the JSON form, an array of id
     * strings.
     */
    @Schema(description = "Notice IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private Set<String> noticeIds;

    public boolean getExportCustodiansOverview() {
        return exportCustodiansOverview;
    }

    public void setExportCustodiansOverview(boolean exportCustodiansOverview) {
        this.exportCustodiansOverview = exportCustodiansOverview;
    }

    public boolean getExportDatasetsOverview() {
        return exportDatasetsOverview;
    }

    public void setExportDatasetsOverview(boolean exportDatasetsOverview) {
        this.exportDatasetsOverview = exportDatasetsOverview;
    }

    public boolean getExportNoticesOverview() {
        return exportNoticesOverview;
    }

    public void setExportNoticesOverview(boolean exportNoticesOverview) {
        this.exportNoticesOverview = exportNoticesOverview;
    }

    public boolean getExportNoticeResponses() {
        return exportNoticeResponses;
    }

    public void setExportNoticeResponses(boolean exportNoticeResponses) {
        this.exportNoticeResponses = exportNoticeResponses;
    }

    public boolean getExportUserNoticeHtml() {
        return exportUserNoticeHtml;
    }

    public void setExportUserNoticeHtml(boolean exportUserNoticeHtml) {
        this.exportUserNoticeHtml = exportUserNoticeHtml;
    }

    public boolean getIncludeIcons() {
        return includeIcons;
    }

    public void setIncludeIcons(boolean includeIcons) {
        this.includeIcons = includeIcons;
    }

    public boolean getIncludeComments() {
        return includeComments;
    }

    public void setIncludeComments(boolean includeComments) {
        this.includeComments = includeComments;
    }

    public boolean getIncludeAdminNotes() {
        return includeAdminNotes;
    }

    public void setIncludeAdminNotes(boolean includeAdminNotes) {
        this.includeAdminNotes = includeAdminNotes;
    }

    public boolean getIncludeDatasetFiles() {
        return includeDatasetFiles;
    }

    public void setIncludeDatasetFiles(boolean includeDatasetFiles) {
        this.includeDatasetFiles = includeDatasetFiles;
    }

    /**
     * Never returns null: the first read stores a new empty HashSet, so ids a caller adds to the
     * returned set are kept on these options. Being a set, a repeated notice id is held only once.
     */
    public Set<String> getNoticeIds() {
        if (noticeIds == null) {
            noticeIds = new HashSet<>();
        }
        return noticeIds;
    }

    /**
     * Stores null or any Set as given; a null here is replaced again by the next getNoticeIds
     * call.
     */
    public void setNoticeIds(Set<String> noticeIds) {
        this.noticeIds = noticeIds;
    }
}
