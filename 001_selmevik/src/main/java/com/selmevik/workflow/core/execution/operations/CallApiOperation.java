/*
 * Holds the settings for one HTTP call: verb, URL, query parameters, headers, authentication, body
 * and certificate fingerprint. The getDisplay methods show or hide fields depending on authType
 * and bodyType. The constructor fills in working defaults, and getPrerequisites checks the licence
 * and the URL before a run.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.callapi.AuthType;
import com.selmevik.workflow.core.execution.options.callapi.BodyFormat;
import com.selmevik.workflow.core.execution.options.callapi.BodyType;
import com.selmevik.workflow.core.execution.options.callapi.Verb;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallApiOperation extends Operation {

    public Verb verb;

    public String url;

    @ExcludeFromPrintableOptions
    public List<Object[]> parameters;

    @ExcludeFromPrintableOptions
	public String certificateFingerprint;

    public AuthType authType;

    @ExcludeFromPrintableOptions
    public String authKey;

    @ExcludeFromPrintableOptions
    public String authSecret;

    /**
     * Each entry is a three-element array of name, value and description, as in the default header
     * added by the constructor.
     */
    @ExcludeFromPrintableOptions
    public List<Object[]> headers;

    public BodyType bodyType;

    @ExcludeFromPrintableOptions
    public List<Object[]> bodyFormData;

    @ExcludeFromPrintableOptions
    public BodyFormat bodyFormat;

    @ExcludeFromPrintableOptions
    public String bodyRaw;

    @ExcludeFromPrintableOptions
    public String bodyFilelocation;

    /**
     * The key field is shown for every auth type except NO_AUTH.
     */
    public boolean getDisplayAuthKey() {
        return authType != AuthType.NO_AUTH;
    }

    public boolean getDisplayAuthSecret() {
        return false;
    }

    /**
     * Form data, the raw body and the file path each show only for their matching bodyType.
     */
    public boolean getDisplayBodyFormData() {
        return bodyType.equals(BodyType.FORM_DATA);
    }

    public boolean getBodyFormat() {
        return bodyType.equals(BodyType.RAW);
    }

    public boolean getDisplayBodyRaw() {
        return bodyType.equals(BodyType.RAW);
    }

    public boolean getDisplayBodyFilePath() {
        return bodyType.equals(BodyType.BINARY);
    }

    /**
     * Creates a new instance
     */
    public CallApiOperation() {
        super();

        requiresCase = false;

        verb = Verb.POST;
        url = "https://localhost";

        authType = AuthType.NO_AUTH;
        authKey = "";
        authSecret = "";

        headers = new ArrayList<>();

        // The default header asks for JSON responses, in line with the JSON body format set below.
        Object[] defaultHeaderEntry = new Object[] { "Accept", "application/json", "Request the response in JSON format" };
        headers.add(defaultHeaderEntry);

        parameters = new ArrayList<>();

        bodyType = BodyType.RAW;

        bodyRaw = "{\n\t\"id\":\"1\",\n\t\"message\":\"Hello World\"\n}";
        bodyFormat = BodyFormat.JSON;

        bodyFormData = new ArrayList<>();
		certificateFingerprint = "";
    }

    @Override
    public String getName() { return iu.getString("CallApiOperation.Property.Name"); }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // The licence is checked only for interactive or unattended runs, so other activities can
        // report prerequisites without the module.
        if ((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) && !getModuleLicensed(ModuleType.API_ADVANCED)) {
            prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));
        }
        // A URL of only whitespace trims to empty and counts as missing.
        if (url == null || url.trim().length() == 0) {
            prerequisites.add(iu.getString("CallApiOperation.Error.MissingUrl"));
        }

        return prerequisites;
    }

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returns a new empty set on each call, so this operation requires no features.
		Set<Feature> features = new HashSet<>();

		return features;
	}
}
