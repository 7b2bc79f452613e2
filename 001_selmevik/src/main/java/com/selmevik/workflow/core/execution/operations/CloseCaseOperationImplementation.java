/*
 * Closes the open case on a background thread and reports progress through the progress and
 * stageName fields, which the progress getters read. startTriggered first asks the workflow
 * execution to close a case the workflow opened itself. If that returns false, it searches every
 * AWT window for a JMenu named "File" and fires the action of that menu's item named "CloseCase",
 * then clears the workstation case reference. When closeExecutionLog is set and a case was open,
 * it then removes the log file in that case's folder. A Throwable inside the thread becomes the
 * operation's exception and sets the ERROR state.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Operation to close the Nuix workstation case.
 */

public class CloseCaseOperationImplementation extends CloseCaseOperation {

	/**
	 * Written by the worker thread and read by the progress getters; transient keeps them out of
	 * Java serialization.
	 */
	private transient double progress;
	private transient String stageName;
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CloseCaseOperation.class);
	

	/**
	 * Handles the container itself first and then recurses into its children, so menus nested at
	 * any depth are reached.
	 */
	private void handleContainer(Container container) {
		handleComponent(container);
		for (Component component : container.getComponents())
			if (component instanceof Container) {
				handleContainer((Container) component);
			} else {
				handleComponent(component);
			}
	}
	
	private void handleComponent(Component component) {
		// Matches on the component name, not on its visible label.
		if (component instanceof JMenu && "File".equals(component.getName())) {
			LOGGER.info("Detected File menu");
			JMenu fileMenu = (JMenu) component;
			for (int i = 0; i < fileMenu.getItemCount(); i++)
			{
				LOGGER.info("Menu item name " + fileMenu.getItem(i));
				// JMenu.getItem returns null for entries that are not menu items, such as
				// separators.
				if (fileMenu.getItem(i) != null) {
					JMenuItem menuItem = fileMenu.getItem(i);
					if (LOGGER.isDebugEnabled())
						LOGGER.debug(" Menu item " + i + ":" + fileMenu.getItemCount() + " " + menuItem.getName());
					if (menuItem.getName() != null && menuItem.getName().equals("CloseCase")) {
						LOGGER.info("Detected File->Close Case menu item, triggering action");
						try {
							// The item's Action is invoked directly with a synthetic event rather
							// than by a simulated click; if the item has no Action, the resulting
							// exception is caught below.
							ActionEvent actionEvent = new ActionEvent(menuItem, java.awt.event.ActionEvent.ACTION_PERFORMED, null);
							menuItem.getAction().actionPerformed(actionEvent);																    							
						} catch(Exception e) {
							LOGGER.error("Cannot trigger Close case action", e);
						}
					}				
				}
			}
		}
	}


	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {		
				// Tabs are closed before the case is touched.
				executionContext.closeAllTabs();
				
				String caseFolder = null;
				
				progress = 0.1;
				stageName = iu.getString("CloseCaseOperation.Stage.ClosingNuixCase");
				addExecutionLog(iu.getString("CloseCaseOperation.Log.ClosingNuixCase"));
				
				// With no case open, caseFolder stays null, so the log-removal step further down
				// is skipped.
				if (executionContext.nuixCase != null) {
					// The folder path is captured before closing, because it is still needed
					// afterwards for the log removal.
					caseFolder = executionContext.nuixCase.getLocation().getAbsolutePath();
					// A true result means the workflow closed its own case, and the workstation
					// menu fallback is skipped.
					boolean closedCaseOpenedByWorkflowCase = executionContext.workflowExecution.closeCaseOpenedByWorkflow();
					
					try {
						if (!closedCaseOpenedByWorkflowCase) {
							stageName = iu.getString("CloseCaseOperation.Stage.ClosingWorkstationCase");
							addExecutionLog(iu.getString("CloseCaseOperation.Log.CaseWasNotOpenedByWorkflow"));
							addWarning(iu.getString("CloseCaseOperation.Warning.CaseWasNotOpenedByWorkflowClosedWorkstationCaseInstead"));
											
							Window[] windows = Window.getWindows();
							
							if (LOGGER.isDebugEnabled())
								LOGGER.debug("Detected " + windows.length + " windows");
						
							for (Window window : windows)
								try {
									// A failure in one window is logged, and the remaining windows
									// are still scanned.
									handleContainer(window);
								} catch (RuntimeException e) {
									LOGGER.warn("Cannot handle window", e);
								}
		
							// Cleared whether or not a Close Case item was found and fired.
							executionContext.workstationCase = null;
						}
					} catch (Throwable e) {
						LOGGER.warn("Cannot close case", e);
						addWarning(ExceptionUtils.getExceptionPrintableMessage(e));
					}
						
				} else {
					addWarning(iu.getString("CloseCaseOperation.Warning.ThereIsNoOpenCaseToClose"));
				}
					
				addExecutionLog(iu.getString("CloseCaseOperation.Log.CaseClosed"));
				progress = 1.0;
				
				// Requires both the flag and a case that was open when the operation started.
				if (closeExecutionLog && caseFolder != null) {
					addExecutionLog(iu.getString("CloseCaseOperation.Log.ClosingExecutionLog"));
					executionContext.workflowExecution.removeLogFileInFolder(caseFolder);							
				}
			
				// Reached only when nothing threw, so an error run never reports finished.
				trackFinished();
				
			} catch (Throwable t) {
				LOGGER.error("Operation unchecked exception", t);
				exception = t;
				executionState = ExecutionState.ERROR;
				addWarning(t.getLocalizedMessage());
				LOGGER.info("Done processing error");
			} 
		});
		
		// The "Selmevik" prefix lets the Close Nuix operation count this thread while it waits for
		// operation threads to end.
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}
	
	/**
	 * Example: a normalized value of 0.1 with a stage name S gives "10.00% / S". A NaN value gives
	 * " / S" on its own.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1.0;
		percentageComplete = this.getNormalizedPercentageComplete();
			
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100.0);
		if (stageName != null && stageName.length() > 0)
			result += " / " + stageName;
		return result;
	}

	
	@Override
	protected double getPercentageComplete() {
		// Raw value of 0.1 while working and 1.0 when done; the inherited normalization turns it
		// into the displayed fraction.
		return progress;
	}

}
