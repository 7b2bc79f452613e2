/*
 * Thrown when a licence's edition is too low for a feature. The message comes from a localized
 * template filled with the required edition's display name, and that edition is kept so callers
 * can read it back.
 */
package com.selmevik.automate.utils.licence.exceptions;

import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

@SuppressWarnings("WeakerAccess")
public class FeatureRequiredEditionException extends LicenceValidationException {

    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private Edition edition;

    public FeatureRequiredEditionException(Edition edition) {
        super(iu.getFormattedString("Licence.Error.FeatureRequiredEdition", edition.toLocalizedString()));
        this.edition = edition;
    }

    public Edition getEdition() {
        return edition;
    }
}
