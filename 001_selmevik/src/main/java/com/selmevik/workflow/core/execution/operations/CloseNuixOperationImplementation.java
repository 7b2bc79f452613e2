/*
 * Shuts down the workstation and, optionally, the Selmevik UI from a background thread.
 * startTriggered closes tabs and sets the first stage on the calling thread, then starts a worker.
 * When closeNuixWorkstation is set, the worker counts down while checking stopRequested, closes
 * any case the workflow opened, and scans every AWT window for the "Exit" item of a "File" menu,
 * firing it at most once. When closeSelmevikWorkflow is set, a second countdown is followed by
 * forcing the finished state, closing the UI and waiting until this is the last "Selmevik"-named
 * thread. progress and stageName feed the progress getters.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Operation to close the Nuix Workstation.
 */

public class CloseNuixOperationImplementation extends CloseNuixOperation {

	/**
	 * Set once the Exit action has been fired; it blocks a second trigger and decides between the
	 * warning and the success log entry.
	 */
	private transient boolean closedNuix;
	private transient String stageName;
	private transient double progress = 0.0;
	
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CloseNuixOperation.class);
	
	private void handleComponent(String prefix, Component component) {		
		String locationOnScreen = "n/a";
		try {
			// getLocationOnScreen throws for a component that is not showing; the exception is
			// swallowed and "n/a" is logged instead.
			locationOnScreen = component.getLocationOnScreen().toString();
		} catch (Exception e) {
			
		}
		if (LOGGER.isDebugEnabled())
			LOGGER.debug(prefix + component.getClass() + "\t" + component.getName() + "\t" + locationOnScreen + "\t" + component.getLocation() + "\t" + component.getSize());
		if (component instanceof JMenu && "File".equals(component.getName())) {
			LOGGER.info("Detected File menu");
			JMenu fileMenu = (JMenu) component;
			for (int i = 0; i < fileMenu.getItemCount(); i++) {
				// The instanceof test also rejects the null that getItem returns for separators.
				if (fileMenu.getItem(i) instanceof JMenuItem) {
				    JMenuItem menuItem = fileMenu.getItem(i);
				    
				    if (LOGGER.isDebugEnabled())
				    	LOGGER.debug(" Menu item " + i + ":" + fileMenu.getItemCount() + " " + menuItem.getName());
					if (menuItem.getName() != null && menuItem.getName().equals("Exit")) {
						// Several windows may each carry a File menu; only the first Exit item
						// found is fired.
						if (!closedNuix) {
						    stageName = iu.getString("CloseNuixOperation.Stage.ClosingNuix");
						    LOGGER.info("Detected File->Exit menu item, triggering action");
							try {
								ActionEvent actionEvent = new ActionEvent(menuItem, java.awt.event.ActionEvent.ACTION_PERFORMED, null);
								menuItem.getAction().actionPerformed(actionEvent);																    							
								closedNuix = true;
							} catch(Exception e) {
								LOGGER.error("Cannot trigger Exit action", e);
							}
						} else
							LOGGER.info("Detected additional instance for File->Exit menu item, skipping");
					}				
				}
			}
		}
	}

	private void handleContainer(String prefix, Container container) {
		handleComponent(prefix, container);
		for (Component component : container.getComponents())
			try {
				Container componentContainer = (Container) component;
				handleContainer(prefix + " ", componentContainer);
			} catch (Exception e) {
				handleComponent(prefix + " ", component);
			}
	}


	@Override
	public void startTriggered() throws Exception	{
			// These steps run on the caller's thread, so the first stage is visible before the
			// worker starts.
			LOGGER.info("Starting execution");
		    executionContext.closeAllTabs();

			stageName = iu.getString("CloseNuixOperation.Stage.DetectingNuixWindow");
			progress = 0.1;
			
			startTriggerThread = new Thread (() -> {
				try {			
					// Count down before closing Nuix, stopping early if requested
					if (closeNuixWorkstation) {
						// The loop counts from 10 down to 0 inclusive, which is 11 ticks of about
						// 1 s, so about 11 s pass before the shutdown.
						for (int i=10; i>=0; i--) {
							// A stop request returns before trackFinished runs at the end.
							if (stopRequested) {
								trackStopped();
								return;
							}
							
							stageName = iu.getNumeralString("CloseNuixOperation.Stage.ClosingNuixIn", i);

							LOGGER.info(stageName);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								LOGGER.warn("Cannot sleep",e);
								// The rethrow reaches the outer catch, which records the interrupt
								// as an error.
								throw(e);
							}
						}
					    // The return value is ignored; the workflow's own case is closed before
					    // Exit fires.
					    executionContext.workflowExecution.closeCaseOpenedByWorkflow();
						Window[] windows = Window.getWindows();
						
						if (LOGGER.isDebugEnabled())
							LOGGER.debug("Detected " + windows.length + " windows");
					
						for (Window window : windows)
							try {
								handleContainer("", window);
							} catch (RuntimeException e) {
								LOGGER.warn("Cannot handle window", e);
							}
						
						// When no Exit item was fired, the run still continues, with a warning.
						if (!closedNuix) {
						    addWarning(iu.getString("CloseNuixOperation.Warning.CouldNotCloseNuixWindow"));
						} else 
						    addExecutionLog(iu.getString("CloseNuixOperation.Log.ClosedNuixWorkstation"));

					}
					
					// Reached even when closeNuixWorkstation is false.
					progress = 0.5;

					if (closeSelmevikWorkflow) {
						// From 5 down to 0 inclusive is 6 ticks, about 6 s.
						for (int i=5; i>=0; i--) {
							if (stopRequested) {
								trackStopped();
								return;
							}
						
							stageName = iu.getNumeralString("CloseNuixOperation.Stage.ClosingSelmevikWorkflowIn", i);

							LOGGER.info(stageName);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								LOGGER.warn("Cannot sleep",e);
								throw(e);
							}
						}						
						
						try {
						    executionContext.workflowExecution.forceFinishedState();
							executionContext.workflowExecution.closeUi();
							trackFinished();
						} catch (Exception e) {
						    addWarning(iu.getString("CloseNuixOperation.Warning.CannotCloseSelmevikWindow"));
						}

						// Blocks this thread until no other "Selmevik"-named thread remains.
						monitorRunningThreads();
					}

				} catch (Throwable t) {
					LOGGER.error("Operation unchecked exception", t);
					exception = t;
					executionState = ExecutionState.ERROR;
					addWarning(t.getLocalizedMessage());
					LOGGER.info("Done processing error");
					// Returning here skips the trackFinished below.
					return;
				} 
				
				trackFinished();
			});
			
			startTriggerThread.setName("Selmevik - Operation " + getName());
			startTriggerThread.start();
	}

	/**
	 * Puts each stack frame on its own line; the text is used only to search for "com.nuix"
	 * frames.
	 */
	private String threadStackTraceToString(Thread t) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : t.getStackTrace()) {
			sb.append(e.toString());
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Polls once a second with no time limit. The operation's own thread carries the "Selmevik"
	 * prefix, so a count of 1 means only it is left. An interrupt only cuts one sleep short and
	 * does not end the wait.
	 */
	private void monitorRunningThreads() {
		while (true) {
			Set<Thread> selmevikThreads = new HashSet<Thread>();

			// Takes a snapshot of the threads alive at that moment.
			Set<Thread> allThreads = Thread.getAllStackTraces().keySet();
			for (Thread thread : allThreads) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("   " + thread.getName() + "\t" + thread + "\t\t" + thread.getId() + "\t" + thread.getStackTrace());
				if (thread.getName().startsWith("Selmevik")) 
					selmevikThreads.add(thread);
			}

			LOGGER.info("Detected " + selmevikThreads.size() + " Selmevik thread(s):");			
			LOGGER.info("Triggering GC");
			System.gc();
			Runtime runtime = Runtime.getRuntime();
			runtime.gc();
			runtime.freeMemory();
			 
			// This worker is itself named "Selmevik - Operation ...", so a count of 1 means it
			// alone remains. For example, a count of 2 means one other thread is still running,
			// and the loop sleeps and polls again.
			if (selmevikThreads.size() <= 1)
				break;
			
			LOGGER.info("Active Selmevik threads:");			
			for (Thread t : selmevikThreads)
				LOGGER.info("   " + t.getName() + "\t" + t + "\t\t" + t.getId());	
			LOGGER.info("Sleeping 1s ...");			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LOGGER.warn("Cannot sleep", e);
			}
		}

		LOGGER.info("Only remaining Selmevik thread is for this operation");
		LOGGER.info("Sleeping 1s ...");			
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOGGER.warn("Cannot sleep", e);
		}

		LOGGER.info("Remaining com.nuix threads:");			

		// After the wait, logs each live thread that has a frame from a com.nuix class anywhere in
		// its stack.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			String threadStackTrace = threadStackTraceToString(t);
			if (threadStackTrace.contains("com.nuix"))
				LOGGER.info("   " + t.getName() + "\t" + t + "\t" + "ThreadId: " + t.getId() + "\n" + threadStackTrace);	
		}
		LOGGER.info("Stopping monitoring");
	}
	
	/**
	 * This getter uses the same format as the Close Case operation, for example "50.00% / S".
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
		// Moves through 0.0, 0.1 and 0.5 only.
		return progress;
	}

}
