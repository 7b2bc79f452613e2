/*
 * A SecurityPolicyUtil that sets no per-user limits. Every id-set query returns null whatever the
 * user or date range, and both resource checks return true. The DAO and application are handed
 * straight to the parent class.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.persistance.SecurityDao;

import java.util.Set;

public class AllowAllUtilizationSecurityPolicyUtil extends SecurityPolicyUtil {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AllowAllUtilizationSecurityPolicyUtil.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	private SchedulerApplication schedulerApplication;

	public AllowAllUtilizationSecurityPolicyUtil(SecurityDao securityDao, SchedulerApplication schedulerApplication) {
		super(securityDao, schedulerApplication);
	}

	/**
	 * Each Set query in this class returns null, not an empty set, for any user and any dates;
	 * null and empty are different results to a caller.
	 */
	@Override
	public Set<String> getUserAllowedUtilizationOperationIds(BearerUser user, long afterDate, long beforeDate) {
		return null;
	}

	@Override
	public Set<String> getUserAllowedUtilizationSessionIds(BearerUser user, long afterDate, long beforeDate) {
		return null;
	}

	@Override
	public Set<String> getUserAllowedUtilizationJobIds(BearerUser user) {
		return null;
	}

	@Override
	public Set<String> getUserAllowedUtilizationMatterIds(BearerUser user) {
		return null;
	}

	@Override
	public Set<String> getUserAllowedDataSetIds(BearerUser user) {
		return null;
	}

	@Override
	public Set<String> getUserAllowedLegalHoldIds(BearerUser user) {
		return null;
	}

	@Override
	public Set<String> getUserAllowedCollectionIds(BearerUser user) {
		return null;
	}

	@Override
	public Set<String> getUserAllowedTransferIds(BearerUser user) {
		return null;
	}

	@Override
	public Set<String> getUserAllowedUtilizationClientIds(BearerUser user) {
		return null;
	}

	/**
	 * True for any user and any pool id, null included.
	 */
	@Override
	public boolean isUserAllowedResourcePoolId(BearerUser user, String resourcePoolId) {
		return true;
	}

	@Override
	public boolean isUserAllowedResources(BearerUser user) {
		return true;
	}
}
