package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.addevidencerepository.CustodianMode;
import com.selmevik.workflow.core.execution.options.addevidencerepository.EvidenceNameMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adds an evidence repository
 *
 */
public class AddEvidenceRepositoryOperation extends Operation {

	/**
	 * Field defaults are captured when the object is constructed. The prefix text comes from the
	 * localized resources, timeZoneId from the shared Options, and the language and country from
	 * the JVM default locale.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddEvidenceRepositoryOperation.class);
	/**
	 * The data path of the repository
	 */
	public String source = ""; //$NON-NLS-1$

	/**
	 * The custodian mode
	 */
	@ExcludeFromPrintableOptions
	public CustodianMode custodianMode = CustodianMode.NO_CUSTODIANS;

	/**
	 * The folder name level to pick the custodian name
	 */
	@ExcludeFromPrintableOptions
	public int custodianLevel = 2;

	/**
	 * The name mode for the evidence
	 */
	public EvidenceNameMode evidenceNameMode = EvidenceNameMode.FROM_CONTENT;

	/**
	 * A flag, whether we must use the evidence prefix for the evidence names
	 */
	public boolean evidenceNameUsePrefix = false;

	/**
	 * Fixed evidence name prefix if {@link #evidenceNameUsePrefix} is specified
	 */
	public String evidenceNamePrefix = iu.getString("AddEvidenceRepositoryOperation.Property.Evidence"); //$NON-NLS-1$

	/**
	 * The Time zone to use
	 */
	public String timeZoneId = Options.getInstance().getTimeZoneId();

	/**
	 * The encoding name of the source (See {@link java.nio.charset.Charset}) Default is UTF-8
	 */
	public String sourceEncoding = "UTF-8"; //$NON-NLS-1$

	/**
	 * The language to use
	 */
	public String sourceLanguageLocale = Locale.getDefault().getLanguage();

	/**
	 * The country to use
	 */
	public String sourceLocalCountry = Locale.getDefault().getCountry();

	@Override
	public String getName() {
		return iu.getString("AddEvidenceRepositoryOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();
		// Only source is validated, and null is treated the same as blank. A valid source yields
		// an empty list.
		if (source == null || source.trim().length() == 0) {
			prerequisites.add(iu.getString("AddEvidenceRepositoryOperation.Prerequisites.RepositoryPathMustBeSpecified"));
		}
		return prerequisites;
	}
}
