/*
 * Rewrites fully qualified class names inside XML text from the workflowfornuix packages to the
 * current automate packages, so XML naming the former resolves to the latter. Each pattern ends
 * with '>', so a name is only replaced where a closing angle bracket directly follows it, as in an
 * element tag. Two source names map onto each target class.
 */
package com.selmevik.scheduler.persistance;

public class MapperUtils {

	/**
	 * A null xml throws on the first replace. No target string matches a later source pattern, so
	 * the order of the replacements does not change the result.
	 */
	public static String updateClassNames(String xml) {
		// OperationStatusModel => OperationStatus
		xml = xml.replace("com.selmevik.workflowfornuix.scheduler.models.OperationStatusModel>",
				"com.selmevik.automate.utils.models.api.processingjob.OperationStatus>");
		xml = xml.replace("com.selmevik.workflowfornuix.scheduler.models.api.response.OperationStatus>",
				"com.selmevik.automate.utils.models.api.processingjob.OperationStatus>");
		//ParameterModel => Parameter
		xml = xml.replace("com.selmevik.workflowfornuix.scheduler.models.ParameterModel>",
				"com.selmevik.automate.utils.models.api.processingjob.Parameter>");
		xml = xml.replace("com.selmevik.workflowfornuix.scheduler.models.api.response.Parameter>",
				"com.selmevik.automate.utils.models.api.processingjob.Parameter>");
		// JobDetailsModel => JobDetailsModel
		xml = xml.replace("com.selmevik.workflowfornuix.scheduler.models.JobDetailsModel>",
				"com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel>");
		xml = xml.replace("com.selmevik.workflowfornuix.scheduler.models.internal.JobDetailsModel>",
				"com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel>");
		return xml;
	}
}
