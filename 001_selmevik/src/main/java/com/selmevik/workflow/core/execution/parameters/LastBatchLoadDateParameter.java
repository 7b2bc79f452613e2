/*
 * Supplies the date of the case's most recently loaded batch as a parameter value. The base class
 * picks the batch with the latest load time. This class re-expresses that time in the case's
 * investigation time zone and formats it as an international date string.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.exceptions.ParameterNotDefinedException;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LastBatchLoadDateParameter extends LastBatchLoadParameter {

	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");


	public LastBatchLoadDateParameter(String name, String description, ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	
	@Override
	public String getProtectedValue() throws ParameterException {
		// The time zone lookup below runs before getLastBatchLoadDetails checks for a case, so
		// without this check a missing case would fail with a NullPointerException instead of
		// ParameterNotDefinedException.
		if (executionContext.nuixCase == null) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		}	
		
		DateTimeZone caseDateTimeZone = DateTimeZone.forID(executionContext.nuixCase.getInvestigationTimeZone());
		// Only the zone changes. For example, a load at 23:30 UTC in a case set to UTC+2 becomes
		// 01:30 on the following day, and that later date is what gets formatted.
		DateTime localBatchLoadDateTime = new DateTime(getLastBatchLoadDetails().getLoaded(), caseDateTimeZone);
		
		return FormattingUtils.dateTimeToInternationalDateString(localBatchLoadDateTime);
	}

}
