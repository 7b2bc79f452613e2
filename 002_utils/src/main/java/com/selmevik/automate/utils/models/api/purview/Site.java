/*
 * Extends MicrosoftGraphObject with the site's web URL as a plain string, null until set; nothing
 * here parses or checks it.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.models.internal.purview.MicrosoftGraphObject;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A SharePoint site.
 */
public class Site extends MicrosoftGraphObject {

    @Schema(description = "Web Url")
    private String webUrl;

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }
}
