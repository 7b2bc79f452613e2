package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldTaskState;
import com.selmevik.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.workers.LegalHoldWorker;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * REST resource for legal holds. Keeps the legal holds in memory together with their
 * implicit administrator and custodian security policies.
 */
@Path("/v1/scheduler/legalHold")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LegalHoldResource {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger( LegalHoldResource.class );
  private final InternationalizationUtils iu = InternationalizationUtils.getInstance( "SchedulerText" );

  private final SchedulerApplication schedulerApplication;
  private final LegalHoldWorker legalHoldWorker;

  private final Map<String, LegalHold> legalHolds;
  private final Map<String, SecurityPolicy> implicitAdministratorPolicies;
  private final Map<String, SecurityPolicy> implicitCustodianPolicies;

  public LegalHoldResource( SchedulerApplication schedulerApplication ) {
    this.schedulerApplication = schedulerApplication;
    this.legalHoldWorker = new LegalHoldWorker( schedulerApplication );
    this.legalHolds = new HashMap<>();
    this.implicitAdministratorPolicies = new HashMap<>();
    this.implicitCustodianPolicies = new HashMap<>();
  }

  public void initializeLegalHoldsFromStore() {
    LOGGER.info( "Initializing Legal Holds from store" );
    List<LegalHold> legalHolds = schedulerApplication.getSchedulerConfigurationDao().getLegalHolds();
    for ( LegalHold legalHold : legalHolds ) {
      // The hold must be in the map before its policies are updated, because that update looks the
      // hold up by id and builds nothing for an unknown id.
      this.legalHolds.put(legalHold.getId(), legalHold);

      // A missing Task State becomes "Done"; any task not in the "Done" or "Error" state is marked as interrupted.
      if (legalHold.getTaskState() == null) {
        legalHold.setTaskDone();
      } else if (!( legalHold.getTaskState() == LegalHoldTaskState.DONE
              || legalHold.getTaskState() == LegalHoldTaskState.ERROR ) ) {
        legalHold.setTaskError(iu.getFormattedString( "LegalHoldWorker.TaskInterrupted",
                legalHold.getTaskState().getLocalizedString() ));
      }

      updateLegalHoldImplicitPolicies(legalHold.getId());
    }
  }

  public void updateLegalHoldImplicitPolicies( String legalHoldId ) {
    updateLegalHoldImplicitPolicies(legalHoldId, null);
  }

  public void updateLegalHoldImplicitPolicies( String legalHoldId, List<LegalHoldParticipation> legalHoldParticipations ) {
    // Both policies are dropped first, so a hold that is gone, has left the manage states, or has
    // no administrators or custodians left ends up with no implicit policy.
    implicitAdministratorPolicies.remove(legalHoldId);
    implicitCustodianPolicies.remove(legalHoldId);

    LegalHold legalHold = legalHolds.get(legalHoldId);

    if (legalHold != null
            && LegalHold.manageStates.contains(legalHold.getState())) {
      List<LegalHoldParticipation> administrators = new ArrayList<>();
      List<LegalHoldParticipation> custodians = new ArrayList<>();

      // A null list means the participations are read from the store; callers that already hold
      // the list pass it to skip that read. An empty list builds no policies.
      if ( legalHoldParticipations == null ) {
        legalHoldParticipations = schedulerApplication.getSchedulerConfigurationDao()
                .getLegalHoldParticipations(legalHold.getId());
      }

      // Participations with any other role are ignored.
      for (LegalHoldParticipation legalHoldParticipation : legalHoldParticipations) {
        if (legalHoldParticipation.getRole() == LegalHoldRole.ADMINISTRATOR) {
          administrators.add(legalHoldParticipation);
        } else if (legalHoldParticipation.getRole() == LegalHoldRole.CUSTODIAN) {
          custodians.add(legalHoldParticipation);
        }
      }

      // Only add implicit Administrator policy if there is at least one Administrator
      if (administrators.size() > 0) {
        SecurityPolicy administratorPolicy = schedulerApplication.getLegalHoldUtils()
                .buildAdministratorImplicitPolicy(legalHold, administrators);
        implicitAdministratorPolicies.put(legalHold.getId(), administratorPolicy);
      }

      // Only add implicit Custodian policy if there is at least one Custodian and the legal hold is in a reply state
      if (custodians.size() > 0 && LegalHold.replyStates.contains(legalHold.getState())) {
        SecurityPolicy custodianPolicy = schedulerApplication.getLegalHoldUtils()
                .buildCustodianImplicitPolicy(legalHold);
        implicitCustodianPolicies.put(legalHold.getId(), custodianPolicy);
      }
    }

    // Reset the entire SECURITY_POLICIES cache.
    ResponseCache.getInstance().resetKeyId(CacheKey.SECURITY_POLICIES, "");
  }

  public LegalHold getLegalHold( String legalHoldId ) {
    return legalHolds.get(legalHoldId);
  }

  public Collection<LegalHold> getLegalHolds() {
    // This is a live view of the map's values, so later puts and removes show through it.
    return legalHolds.values();
  }

  public List<SecurityPolicy> getLegalHoldImplicitPolicies() {
    // Returns a new list, administrator policies first and custodian policies after, so changing
    // it leaves the stored policies untouched.
    List<SecurityPolicy> implicitPolicies = new ArrayList<>(implicitAdministratorPolicies.values());
    implicitPolicies.addAll(implicitCustodianPolicies.values());

    return implicitPolicies;
  }

  private boolean isLegalHoldCommandInProgress( LegalHold existingLegalHold ) {
    // A command counts as in progress if the hold is flagged or the worker still has work queued
    // for this hold's id.
    return existingLegalHold.getCommandInProgress() ||
            legalHoldWorker.containsWorkForLegalHold( existingLegalHold.getId() );
  }
}
