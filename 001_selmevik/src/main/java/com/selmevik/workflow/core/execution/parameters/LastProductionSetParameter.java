/*
 * Abstract base for parameters that resolve to the production set with the latest creation time in
 * the current case. getLastProductionSet walks the case's production sets in reverse order and
 * logs a warning when two sets share a creation time. After any such tie, it prefers the set named
 * by the selmevik_add_to_production_set parameter, provided that name matches an existing set.
 * Errors reading creation times or evaluating parameters are reported as
 * ParameterNotDefinedException.
 */
package com.selmevik.workflow.core.execution.parameters;

import com.google.common.collect.Lists;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.exceptions.ParameterNotDefinedException;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.nuix.ProductionSetUtils;

import java.io.IOException;
import java.util.List;

import nuix.ProductionSet;

import org.joda.time.Instant;

public abstract class LastProductionSetParameter extends LastBatchLoadParameter {
	private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(LastProductionSetParameter.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	public LastProductionSetParameter(final String name, final String description,
			final ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	public ProductionSet getLastProductionSet() throws ParameterNotDefinedException {
		if (executionContext.nuixCase == null) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		}
		boolean multipleProductionSetsWithSameDate = false;
		try {
			ProductionSet lastProductionSet = null;
			Instant lastProductionSetCreated = null;
			List<ProductionSet> caseProductionSets = executionContext.nuixCase.getProductionSets();
			// Reversed so that on equal creation times the set listed last in the case wins
			caseProductionSets = Lists.reverse(caseProductionSets);
			for (final ProductionSet productionSet : caseProductionSets) {
				final Instant productionSetCreated = ProductionSetUtils.getProductionSetCreation(productionSet);
				// A tie is detected only against the current best set. Equal times between sets
				// that never lead are therefore not flagged.
				if ((lastProductionSet != null) && (lastProductionSetCreated != null)
						&& (lastProductionSetCreated.equals(productionSetCreated))) {
					LOGGER.warn("Production sets \"" + productionSet.getName() + "\" and \"" + lastProductionSet.getName()
							+ "\" have the same creation: " + productionSetCreated);
					multipleProductionSetsWithSameDate = true;
				}
				// A set with a null creation time never replaces a best set that has a known time,
				// but a best set with a null time is replaced by the next set. Example: reversed
				// times null, 3, 7 select 3 and then 7, so the result is 7.
				if ((lastProductionSet == null) || (lastProductionSetCreated == null)
						|| ((productionSetCreated != null) && productionSetCreated.isAfter(lastProductionSetCreated))) {
					lastProductionSet = productionSet;
					lastProductionSetCreated = productionSetCreated;
				}
			}
			// A tie anywhere gives priority to the production set named by
			// {selmevik_add_to_production_set}. If the text comes back unchanged, the parameter is
			// treated as unset.
			if (multipleProductionSetsWithSameDate) {

				final String parameterName = "{selmevik_add_to_production_set}";
				final String result = executionContext.evalParameters(parameterName, null);
				// The name is matched exactly against the unreversed list. If no set has that
				// name, control falls through to the latest set found above.
				if (!result.equals(parameterName)) {
					for (ProductionSet caseProductionSet : executionContext.nuixCase.getProductionSets()) {
						if (caseProductionSet.getName().equals(result)) {
							return caseProductionSet;
						}
					}
				}
			}
			if (lastProductionSet == null) {
				throw new ParameterNotDefinedException(
						iu.getFormattedString("Parameters.Log.NoProductionSets", getName()));
			}
			return lastProductionSet;
		} catch (IOException | ParameterException e) {
			// Any IOException or ParameterException raised in the try block is rethrown as
			// ParameterNotDefinedException with the NoRootItems message.
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoRootItems", getName()));
		}
	}

}
