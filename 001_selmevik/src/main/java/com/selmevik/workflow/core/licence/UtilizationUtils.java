/*
 * Reports the data volume of a workflow operation to a licence session as a usage metric. Only
 * MimeTypeVolumesUtilizationOperation instances that name an activity are reported; any other
 * operation is ignored.
 */
package com.selmevik.workflow.core.licence;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.operations.MimeTypeVolumesUtilizationOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionEvent;

public class UtilizationUtils
{
   private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilizationUtils.class);

   /**
    * Nothing is sent when the operation has another type or its activity is null.
    */
   public static void trackSessionVolumes(LicenceSession licenceSession, WorkflowExecution workflowExecution,
         WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean operationIsLast)
   {
      if (operation instanceof MimeTypeVolumesUtilizationOperation)
      {
         try
         {
            MimeTypeVolumesUtilizationOperation mimeTypeVolumesUtilizationOperation = (MimeTypeVolumesUtilizationOperation) operation;
            Activity activity = mimeTypeVolumesUtilizationOperation.getActivity();
            if (activity != null)
            {
               long volumeBytes = mimeTypeVolumesUtilizationOperation.getVolume(workflowExecution);
               // Sends the byte count for the activity through the session's asynchronous tracking
               // call.
               licenceSession.trackMetricsAsync(activity, volumeBytes);
            }
         }
         catch (Exception e)
         {
            LOGGER.error("Cannot handle operation utilization", e);
         }
      }
   }
}
