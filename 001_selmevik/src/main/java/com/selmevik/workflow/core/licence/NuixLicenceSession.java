/*
 * Builds the session start event by copying the base event's properties into a new map, adding
 * licence details, the Nuix version, worker count, short name, fingerprint, id and owner, and
 * writing the map back. The details come from the shared NuixLicenceFactory, while workers, short
 * name, fingerprint, id and owner come from the licence given to this session, so the two sources
 * can differ when the factory holds another licence.
 */
package com.selmevik.workflow.core.licence;

import com.google.gson.Gson;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Key;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.Format;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.workflow.core.utils.nuix.NuixLicenceUtils;

import java.util.HashMap;
import java.util.Map;

import nuix.Licence;

/**
 * Nuix specific licensing session, which adds Nuix licence details to the
 * session start event.
 */
public abstract class NuixLicenceSession extends LicenceSession
{

   private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceSession.class);

   /** The Nuix License. */
   private Licence nuixLicence;

   /**
    * Kept only to be copied into the start event as nuixVersion.
    */
   private String nuixVersion;

   public NuixLicenceSession(Credentials credentials, LicenceInfo licenceInfo, Licence nuixLicence, Product product, String productVersion,
         String nuixVersion, Key currentKey, DiagnosticLevel diagnosticLevel)
   {

      super(credentials, licenceInfo, product, productVersion, currentKey, diagnosticLevel);
      this.nuixLicence = nuixLicence;
      this.nuixVersion = nuixVersion;
   }

   @Override
   public EventInfo getSessionStartEvent()
   {
      EventInfo eventInfo = super.getSessionStartEvent();

      // A copy is edited, so the base event's own map is untouched until setProperties replaces
      // it.
      Map<String, Object> properties = new HashMap<>(eventInfo.getProperties());

      // Summary
      try
      {
         Gson gson = new Gson();
         @SuppressWarnings("unchecked")
         Map<String, Object> nuixLicenceDetails = gson.fromJson(NuixLicenceFactory.getInstance().getSoftwareDetails(Format.JSON), Map.class);
         properties.put("nuixLicenseDetails", nuixLicenceDetails);
      }
      catch (Exception e)
      {
         LOGGER.warn("Cannot parse Nuix license details");
         // If parsing fails for any reason, the same key gets the text-format details as a plain
         // string.
         properties.put("nuixLicenseDetails", NuixLicenceFactory.getInstance().getSoftwareDetails());
      }
      properties.put("nuixVersion", nuixVersion);

      // Worker count and licence short name
      if (nuixLicence != null)
      {
         // Both calls share one try, so if getShortName throws, nuixWorkersCount is already set;
         // if getWorkers throws, neither key is set and the exception text goes under
         // nuixLicenseException.
         try
         {
            properties.put("nuixWorkersCount", nuixLicence.getWorkers());
            properties.put("nuixLicenseShortName", nuixLicence.getShortName());
         }
         catch (Exception e)
         {
            properties.put("nuixLicenseException", ExceptionUtils.getExceptionPrintableMessage(e));
         }
      }

      // Called even when no licence is held.
      properties.put("nuixLicenseFingerprint", NuixLicenceUtils.getLicenceFingerprint(nuixLicence));

      // Added last, so any key it returns overwrites an entry of the same name set above.
      properties.putAll(NuixLicenceUtils.getLicenseIdAndOwner(nuixLicence));

      eventInfo.setProperties(properties);

      return eventInfo;
   }
}
