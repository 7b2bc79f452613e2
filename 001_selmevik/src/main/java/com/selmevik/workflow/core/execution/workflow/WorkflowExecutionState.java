/*
 * Takes a snapshot of a running workflow execution, holding its name, log, position, start time,
 * case folders, whether a case was open before pausing, its custom and built-in parameters and one
 * state per operation. The converting constructor copies these values from a WorkflowExecution.
 * Protected or masked parameter values are replaced on the way, and so are those inside each
 * configuration operation's serialized original state. Depending on a flag, each such value
 * becomes its encrypted protected value or a fixed mask. The no-argument constructor and the
 * setters let the fields be filled one at a time instead.
 */
package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.Encryptor;
import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.utils.general.SerializerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WorkflowExecutionState
{

   private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionState.class);

   private String workflowName;

   private String executionLog;

   /**
    * Index reached in the workflow, taken from getWorkflowExecutionPosition.
    */
   private int executionPosition;

   private List<OperationExecutionState> operationExecutionStates;

   private Set<String> caseFolders;

   /**
    * Taken from getCaseOpenedBeforePausing, so it tells whether a case was open when the execution
    * paused, not whether one is open now.
    */
   private boolean caseOpened;

   private List<StaticParameter> executionCustomParameters;

   /**
    * Holds only parameters whose class is exactly StaticParameter; the constructor skips every
    * other built-in parameter.
    */
   private List<StaticParameter> executionBuiltInparameters;

   private long startEpoch;

   /**
    * Leaves every field at its default: references null, position and start epoch zero, caseOpened
    * false.
    */
   public WorkflowExecutionState()
   {

   }

   public boolean getCaseOpened()
   {
      return caseOpened;
   }

   public WorkflowExecutionState(WorkflowExecution workflowExecution)
   {
      // Defaults to encrypting protected and masked values rather than masking them.
      this(workflowExecution, true);
   }

   /**
    * With encryptParameters false, each protected or masked value becomes ten asterisks, so the
    * real value cannot be got back from this state; with true it is encrypted by the user
    * encryptor.
    */
   public WorkflowExecutionState(WorkflowExecution workflowExecution, boolean encryptParameters)
   {
      startEpoch = workflowExecution.getStartEpoch();
      executionLog = workflowExecution.getExecutionLog();
      executionPosition = workflowExecution.getWorkflowExecutionPosition();
      workflowName = workflowExecution.getWorkflow().name;

      caseFolders = workflowExecution.getCaseFolders();
      caseOpened = workflowExecution.getCaseOpenedBeforePausing();

      executionCustomParameters = new ArrayList<>();
      // One encryptor instance serves all three masking passes below.
      Encryptor encryptor = Encryptor.getUserInstance();
      Iterator<Parameter> iterator = workflowExecution.getExecutionContext()
            .getExecutionCustomParameters()
            .getParameters()
            .iterator();
      while (iterator.hasNext())
      {
         Parameter parameter = iterator.next();
         try
         {
            String parameterValue = parameter.getValue();
            // A parameter that is neither protected nor masked keeps the plain value from
            // getValue.
            if (parameter.isProtected() || parameter.isMasked())
            {
               if (encryptParameters)
               {
                  // Encrypts the value from getProtectedValue, not the one read just above.
                  parameterValue = encryptor.encrypt(parameter.getProtectedValue());
               }
               else
               {
                  parameterValue = "**********";
               }
            }
            executionCustomParameters.add(new StaticParameter(parameter.getName(), parameterValue));
         }
         catch (ParameterException e)
         {
            // On failure the parameter is still added with a null value, so the list keeps one
            // entry per source parameter in the same order.
            LOGGER.error("Cannot serialize parameter " + parameter.getName());
            executionCustomParameters.add(new StaticParameter(parameter.getName(), null));
         }
         catch (IOException e)
         {
            LOGGER.error("Cannot encrypt parameter " + parameter.getName());
            executionCustomParameters.add(new StaticParameter(parameter.getName(), null));
         }
      }

      executionBuiltInparameters = new ArrayList<>();
      for (Parameter parameter : workflowExecution.getExecutionContext().getExecutionBuiltInParameters().getParameters())
      {
         // Compares classes exactly, so a subclass of StaticParameter is skipped as well as any
         // other parameter type.
         if (!parameter.getClass().equals(StaticParameter.class))
         {
            continue;
         }
         try
         {
            String parameterValue = parameter.getValue();
            if (parameter.isProtected() || parameter.isMasked())
            {
               if (encryptParameters)
               {
                  parameterValue = encryptor.encrypt(parameter.getProtectedValue());
               }
               else
               {
                  parameterValue = "**********";
               }
            }
            // Built-in values follow the same rule as custom ones: plain if unprotected, encrypted
            // or masked otherwise, null when reading or encrypting fails.
            executionBuiltInparameters.add(new StaticParameter(parameter.getName(), parameterValue));
         }
         catch (ParameterException e)
         {
            LOGGER.error("Cannot serialize parameter " + parameter.getName());
            executionBuiltInparameters.add(new StaticParameter(parameter.getName(), null));
         }
         catch (IOException e)
         {
            LOGGER.error("Cannot encrypt parameter " + parameter.getName());
            executionBuiltInparameters.add(new StaticParameter(parameter.getName(), null));
         }
      }

      // One state per workflow operation, in the workflow's operation order.
      operationExecutionStates = new ArrayList<>();
      for (Operation operation : workflowExecution.getWorkflow().operations)
      {
         operationExecutionStates.add(new OperationExecutionState(operation));
      }

      // Encrypt or mask protected operation parameters
      for (OperationExecutionState operationExecutionState : operationExecutionStates)
      {
         Operation operation = operationExecutionState.getOperation();
         if (operation instanceof ConfigurationOperation)
         {
            ConfigurationOperation configurationOperation = (ConfigurationOperation) operation;
            // Unlike the parameter lists above, these values are overwritten in place on the
            // parameters of the operation held by the state, not copied into new objects.
            for (StaticParameter parameter : configurationOperation.parameters)
            {
               try
               {
                  if (parameter.isProtected() || parameter.isMasked())
                  {
                     if (encryptParameters)
                     {
                        parameter.setValue(encryptor.encrypt(parameter.getProtectedValue()));
                     }
                     else
                     {
                        parameter.setValue("**********");
                     }
                  }
               }
               catch (IOException e)
               {
                  LOGGER.error("Cannot encrypt parameter " + parameter.getName());

                  // A failed encryption sets the value to null instead of leaving the value it
                  // had.
                  parameter.setValue(null);
               }
            }

            // Also encrypt original state
            String originalState = configurationOperation.getOriginalState();
            if (originalState != null)
            {
               try
               {
                  // Only IOException is caught below, so a failure of any other type here leaves
                  // the constructor.
                  ConfigurationOperation originalStateOperation = (ConfigurationOperation) SerializerFactory.getSerializer()
                        .deserialize(originalState);
                  for (StaticParameter parameter : originalStateOperation.parameters)
                  {
                     try
                     {
                        if (parameter.isProtected() || parameter.isMasked())
                        {
                           if (encryptParameters)
                           {
                              parameter.setValue(encryptor.encrypt(parameter.getProtectedValue()));
                           }
                           else
                           {
                              parameter.setValue("**********");
                           }
                        }
                     }
                     catch (IOException e)
                     {
                        LOGGER.error("Cannot encrypt parameter " + parameter.getName());

                        parameter.setValue(null);
                     }
                  }
                  originalState = SerializerFactory.getSerializer().serialize(originalStateOperation);
                  operationExecutionState.setOriginalState(originalState);
                  operation.setOriginalState(originalState);
               }
               catch (IOException e)
               {
                  // If deserializing or serializing fails, neither setOriginalState call runs and
                  // the original state stays as it was.
                  LOGGER.error("Cannot serialize original state", e);
               }
            }
         }
      }
   }

   public List<StaticParameter> getExecutionBuiltInparameters()
   {
      return executionBuiltInparameters;
   }

   public void setExecutionBuiltInparameters(List<StaticParameter> executionBuiltInparameters)
   {
      this.executionBuiltInparameters = executionBuiltInparameters;
   }

   public Set<String> getCaseFolders()
   {
      return caseFolders;
   }

   public void setCaseFolders(Set<String> caseFolders)
   {
      this.caseFolders = caseFolders;
   }

   public List<StaticParameter> getExecutionCustomParameters()
   {
      return executionCustomParameters;
   }

   public void setExecutionCustomParameters(List<StaticParameter> executionCustomParameters)
   {
      this.executionCustomParameters = executionCustomParameters;
   }

   public String getWorkflowName()
   {
      return workflowName;
   }

   public void setWorkflowName(String workflowName)
   {
      this.workflowName = workflowName;
   }

   public String getExecutionLog()
   {
      return executionLog;
   }

   public void setExecutionLog(String executionLog)
   {
      this.executionLog = executionLog;
   }

   public int getExecutionPosition()
   {
      return executionPosition;
   }

   public void setExecutionPosition(int executionPosition)
   {
      this.executionPosition = executionPosition;
   }

   public List<OperationExecutionState> getOperationExecutionStates()
   {
      return operationExecutionStates;
   }

   public void setOperationExecutionStates(List<OperationExecutionState> operationExecutionStates)
   {
      this.operationExecutionStates = operationExecutionStates;
   }

   public long getStartEpoch()
   {
      return this.startEpoch;
   }

   public void setStartEpoch(long startEpoch)
   {
      this.startEpoch = startEpoch;
   }
}
