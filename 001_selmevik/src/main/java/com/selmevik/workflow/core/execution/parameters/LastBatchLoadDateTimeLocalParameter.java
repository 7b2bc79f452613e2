/*
 * Supplies the load time of the case's latest batch, formatted by
 * FormattingUtils.dateTimeToLocalString after conversion into the case's investigation time zone.
 * The base class's getLastBatchLoadDetails chooses which batch is used.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.exceptions.ParameterNotDefinedException;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LastBatchLoadDateTimeLocalParameter extends LastBatchLoadParameter {

	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");


	public LastBatchLoadDateTimeLocalParameter(String name, String description, ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	
	@Override
	public String getProtectedValue() throws ParameterException {
		// The investigation time zone is read from the case before the base class checks it. This
		// early check turns a missing case into ParameterNotDefinedException rather than a
		// NullPointerException.
		if (executionContext.nuixCase == null) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		}	
		
		DateTimeZone caseDateTimeZone = DateTimeZone.forID(executionContext.nuixCase.getInvestigationTimeZone());
		// The result shows the same moment in the case's zone. For example, 22:00 UTC in a UTC+3
		// case reads 01:00 the next day.
		DateTime localBatchLoadDateTime = new DateTime(getLastBatchLoadDetails().getLoaded(), caseDateTimeZone);
		
		return FormattingUtils.dateTimeToLocalString(localBatchLoadDateTime);
	}

}
