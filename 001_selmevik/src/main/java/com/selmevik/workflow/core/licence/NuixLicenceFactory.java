/*
 * Holds one shared factory that gives the licence base class a software fingerprint and details
 * text built from a Nuix licence. The licence comes from the first execution context that offers
 * Nuix utilities, or from setNuixLicence. The fingerprint and the details for each format are
 * computed on first request and cached. setNuixLicence clears both caches, so the next request
 * computes them again from the new licence.
 */
package com.selmevik.workflow.core.licence;

import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.Format;
import com.selmevik.licence.LicenceFactory;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.nuix.NuixLicenceUtils;

import java.util.HashMap;
import java.util.Map;

import nuix.Licence;

public class NuixLicenceFactory extends LicenceFactory
{

   private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixLicenceFactory.class);

   private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

   private static NuixLicenceFactory instance;

   private Licence nuixLicence;

   private String softwareSysId = null;

   private Map<Format, String> softwareDetails = null;

   public NuixLicenceFactory()
   {
      softwareDetails = new HashMap<Format, String>();
   }

   public static NuixLicenceFactory getInstance()
   {
      return getInstance(null);
   }

   /**
    * Only creating the instance is synchronized; filling the licence happens outside the lock. A
    * licence is taken only while none is held, so later contexts do not replace it and a null
    * context just returns the instance.
    */
   public static NuixLicenceFactory getInstance(ExecutionContext executionContext)
   {
      synchronized (NuixLicenceFactory.class)
      {
         if (instance == null)
         {
            instance = new NuixLicenceFactory();
         }
      }
      if (executionContext != null)
      {
         if (instance.nuixLicence == null && executionContext.nuixUtilities != null)
         {
            instance.nuixLicence = executionContext.nuixUtilities.getLicence();
         }
      }
      return instance;
   }

   @Override
   public String getSoftwareSysId()
   {
      // The first result is kept until setNuixLicence resets it, so asking before any licence is
      // set caches a fingerprint computed with a null licence.
      if (softwareSysId == null)
      {
         softwareSysId = NuixLicenceUtils.getLicenceFingerprint(nuixLicence);
         LOGGER.info("Software ID: " + softwareSysId);
      }
      return softwareSysId;
   }

   @Override
   public String getSoftwareDetails()
   {
      return getSoftwareDetails(Format.TEXT);
   }

   public String getSoftwareDetails(Format format)
   {
      // A stored null counts as absent, so a format whose details come back null is computed again
      // on every call.
      if (softwareDetails.get(format) == null)
      {
         softwareDetails.put(format, NuixLicenceUtils.getLicenceDetails(nuixLicence, format));
         LOGGER.info("Software details: " + softwareDetails);
      }
      return softwareDetails.get(format);
   }

   public void setNuixLicence(Licence nuixLicence)
   {
      this.nuixLicence = nuixLicence;
      // Clearing both caches makes the fingerprint and details follow the new licence on their
      // next request.
      this.softwareSysId = null;
      this.softwareDetails.clear();
   }

   public Licence getNuixLicence()
   {
      return nuixLicence;
   }
}
