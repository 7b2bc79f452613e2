/*
 * Starts and switches the workflow application's windows, or runs a workflow headless. Every
 * constructor funnels into the first MainUi ever built, held statically, whose initializeMainUi
 * asks any visible previous window through safeClose whether it may close, then either runs
 * unattended or starts the UI. The UI path shows the licence form on the first start only. Once
 * the licence reports no error, it launches a background update check and opens the designer,
 * execution or QuickRun window. switchToExecution and switchToDesigner swap between the two main
 * forms at the same screen position, and activeWindow records which form a later start must close
 * first.
 */
package com.selmevik.workflow.ui;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.ui.UiMode;
import com.selmevik.automate.utils.utils.IconUtils;
import com.selmevik.automate.utils.utils.MimeTypeInfo;
import com.selmevik.automate.utils.utils.MimeTypeUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.workflow.UserCancelledException;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionEvent;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.selmevik.workflow.core.licence.NuixLicenceFactory;
import com.selmevik.workflow.core.licence.WorkflowExecutionLicenceSession;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.ProductInfoUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.ui.InterfaceMode.Mode;
import com.selmevik.workflow.ui.general.DarkModeUtils;
import com.selmevik.workflow.ui.general.LicenceForm;
import com.selmevik.workflow.ui.general.QuickRunForm;
import com.selmevik.workflow.ui.general.WorkflowDesigner;
import com.selmevik.workflow.ui.general.WorkflowDesignerForm;
import com.selmevik.workflow.ui.general.WorkflowExecutionForm;
import com.selmevik.workflow.ui.update.Updater;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import nuix.Case;
import nuix.Utilities;
import nuix.Window;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MainUi {
	// Logger
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MainUi.class);

	// Internationalization
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	// Variables
	private static boolean firstExecution = true;
	/**
	 * Singleton set by the first constructed MainUi; every later construction, plus getInstance
	 * and getWorkflowDesigner, goes through it, and setInstance can replace it.
	 */
	private static MainUi instance;
	public WorkflowDesigner workflowDesigner;
	public WorkflowExecution workflowExecution;
	WorkflowDesignerForm workflowDesignerForm;
	WorkflowExecutionForm workflowExecutionForm;
	/**
	 * The form currently shown; initializeMainUi asks it to close before a new start, and the
	 * start and switch methods reassign it.
	 */
	private JFrame activeWindow;
	private ExecutionContext executionContext;
	private String lastWorkflowPath;
	/**
	 * Assigned in startUi before the licence form opens, because licenseWindowClosed reads it;
	 * startUnattended uses a local factory instead.
	 */
	private NuixLicenceFactory licenceFactory;
	/**
	 * The unattended listener callbacks read this field when they fire, so replacing it through
	 * setLicenceSession changes which session they start and close.
	 */
	private LicenceSession licenceSession;

	/**
	 * Constructor
	 * 
	 */
	public MainUi(Case nuixCase, Window nuixWindow, Utilities nuixUtilities, String nuixVersion, int mode) {
		// Getting interface mode
		InterfaceMode interfaceMode = new InterfaceMode(mode);

		// Creating workflow session
		boolean runningFromWorkstation = interfaceMode.getMode() == Mode.DESIGNER
				|| interfaceMode.getMode() == Mode.EXECUTION;
		// The object built here does no setup itself: the nested constructor registers or reuses
		// the singleton and initializes it. Only designer and execution modes count as running
		// from the workstation.
		new MainUi(new ExecutionContext(null, nuixCase, nuixWindow, nuixUtilities, nuixVersion, runningFromWorkstation),
				interfaceMode);
	}

	/**
	 * Constructor
	 * 
	 */
	public MainUi(Case nuixCase, Window nuixWindow, Utilities nuixUtilities, String nuixVersion, int mode,
			String quickRunOperation) throws Exception {
		// Checking interface mode
		if (mode != Mode.QUICKRUN.toInt()) {
			// A QuickRun operation is only meaningful in QuickRun mode, so any other code is
			// rejected before a context is created.
			throw new Exception(
					"Mode must be set to " + Mode.QUICKRUN.toInt() + " when specifying quickRunOperation");
		}

		// Creating workflow session
		new MainUi(new ExecutionContext(nuixCase, nuixCase, nuixWindow, nuixUtilities, nuixVersion, true),
				new InterfaceMode(quickRunOperation));
	}

	/**
	 * Constructor
	 * 
	 * New instance of MainUi class.
	 * 
	 */
	public MainUi(ExecutionContext executionContext, InterfaceMode mode) {
		// Initializing data
		if (instance == null) {
			// Only the first construction becomes the singleton; later ones forward their context
			// and mode to it, so all window state stays on that one object.
			instance = this;
		}

		// Initializing
		instance.initializeMainUi(executionContext, mode);
	}

	/**
	 * Get instance
	 */
	public static MainUi getInstance() {
		return instance;
	}

	/**
	 * Main executable
	 */
	public static void main(String args[]) throws Exception {
		// Initializing log
		Logger.getRootLogger().setLevel(Level.INFO);
		try {
			// Each generation step in main writes into fixed local folders and only logs its own
			// failure, so the interface still starts when any of them fails.
			ProductInfoUtils.generateOperationsOptions(Paths.get("c:\\temp\\operations.csv"));
		} catch (Exception e1) {
			LOGGER.info("Cannot generate operation options", e1);
		}
		try {
			NuixUtils.exportMimeTypes(Paths.get("c:\\temp\\mimeTypes.json"));
		} catch (IOException e1) {
			LOGGER.info("Cannot generate mime types ", e1);
		}
		try {
			// Collects each MIME type's preferred extension in lower case, plus the
			// pseudo-extension directory; the set drops duplicates so each icon is written once
			// per size.
			Set<String> knownExtensions = new HashSet<String>();
			for (MimeTypeInfo mimeTypeInfo : MimeTypeUtils.getInstance().getAllMimeTypes()) {
				String extension = mimeTypeInfo.getPreferredExtension();
				if (extension != null && extension.length() > 0) {
					knownExtensions.add(extension.toLowerCase());
				}
			}
			knownExtensions.add("directory");

			Path iconsPath = Paths.get("C:\\temp\\icons");
			// Icons are exported only when the icons folder already exists; its small and large
			// subfolders are created on demand, and each extension gets one png in each, drawn
			// with the second argument false and true respectively.
			if (Files.exists(iconsPath)) {
				Path smallPath = iconsPath.resolve("small");
				if (!Files.exists(smallPath)) {
					Files.createDirectories(smallPath);
				}
				Path largePath = iconsPath.resolve("large");
				if (!Files.exists(largePath)) {
					Files.createDirectories(largePath);
				}

				for (String knownExtension : knownExtensions) {
					ImageIO.write(IconUtils.getImageIcon(knownExtension, false), "png",
							smallPath.resolve(knownExtension + ".png").toFile());
					ImageIO.write(IconUtils.getImageIcon(knownExtension, true), "png",
							largePath.resolve(knownExtension + ".png").toFile());
				}
			}
		} catch (Exception e1) {
			LOGGER.error("Cannot generate icons", e1);
		}
		try {
			// If the system look and feel cannot be applied, the error is logged and Swing keeps
			// its default.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | IllegalAccessException | UnsupportedLookAndFeelException
				| InstantiationException e) {
			LOGGER.error("Unexpected error", e);
		}

		// Starting user interface
		new MainUi(new ExecutionContext(null, null, null, null, "1.2.3.400", false), new InterfaceMode(0));
	}

	// Getters and setters

	/**
	 * Getter for session
	 */
	public LicenceSession getLicenceSession() {
		return licenceSession;
	}

	/**
	 * Setter for session
	 */
	public void setLicenceSession(LicenceSession licenceSession) {
		this.licenceSession = licenceSession;
	}

	// Methods

	/**
	 * Main function
	 * 
	 */
	void initializeMainUi(ExecutionContext executionContext, InterfaceMode mode) {
		// Logged on every start, including restarts forwarded from later constructors.
		LOGGER.info("Started Acme Workflow version " + executionContext.getVersion().toString());
		// Stays true when no window exists or the previous one is already hidden, so the new start
		// proceeds without asking anything.
		boolean isOnlyActiveWindow = true;
		if (activeWindow != null) {
			// Closing previous window
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("--- Active Window" + instance.activeWindow.getClass());
			if (activeWindow.isVisible()) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("instance.activeWindow.class:" + activeWindow.getClass());

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("-> " + mode.getMode());

				// Prompting to close the previous window
				isOnlyActiveWindow = false;
				// Each form type decides through safeClose whether it may close; a false answer
				// keeps it open and aborts the new start.
				if (activeWindow instanceof WorkflowDesignerForm) {
					// The designer is asked through its controller rather than through the form
					// itself.
					isOnlyActiveWindow = instance.workflowDesigner.safeClose();
				} else if (activeWindow instanceof WorkflowExecutionForm) {
					WorkflowExecutionForm previousWorkflowExecutionForm = (WorkflowExecutionForm) activeWindow;
					isOnlyActiveWindow = previousWorkflowExecutionForm.safeClose();
				} else if (activeWindow instanceof QuickRunForm) {
					QuickRunForm previousQuickRunForm = (QuickRunForm) activeWindow;
					isOnlyActiveWindow = previousQuickRunForm.safeClose();
				}
			}
		}

		// Do nothing
		if (!isOnlyActiveWindow) {
			LOGGER.info("Other instance still running");
			return;
		}
		// The context is replaced only after the previous window agreed to close, so a refused
		// start leaves the running window with its original context.
		this.executionContext = executionContext;

		// UNATTENDED skips all windows; every other mode, including a null one, goes to startUi.
		if (mode.getMode() == Mode.UNATTENDED) {
			startUnattended(executionContext);
		} else {
			startUi(executionContext, mode);
		}
	}

	/**
	 * Run a workflow unattended, without a user interface
	 * 
	 * @param executionContext
	 */
	void startUnattended(ExecutionContext executionContext) {
		try {
			// Unattended runs need the scheduler module in the deployed licence; its absence is
			// raised as an IOException so it shares the lookup failure's log-and-return path.
			if (!NuixLicenceFactory.getInstance().getDeployedLicenceInfo().getModules()
					.contains(ModuleType.SCHEDULER)) {
				throw new IOException("Mode is incompatible with license");
			}
		} catch (IOException e) {
			LOGGER.error("Unexpected error", e);
			return;
		}

		System.out.println("Started Acme Workflow version " + executionContext.getVersion().toString());

		// Initialize licence
		NuixLicenceFactory.getInstance(executionContext);
		// The call with the context initializes the factory for it; any non-null licence error
		// message then stops the run before the workflow is opened.
		String licenceErrorMessage = NuixLicenceFactory.getInstance().getLicenceErrorMessage();
		if (licenceErrorMessage != null) {
			System.err.println(iu.getFormattedString("Licence.Format.Invalid", licenceErrorMessage));
			LOGGER.error("Acme Licence is invalid, " + licenceErrorMessage);
			return;
		}
		// The workflow comes only from the selmevik.workflow.file system property.
		String workflowfile = System.getProperty("selmevik.workflow.file");
		if (workflowfile == null) {
			LOGGER.error(
					"No workflow specified, please use command line argument -Dselmevik.workflow.file to specify the workflow file to use");
			return;
		}
		WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);
		try {
			System.out.println("Running workflow " + workflowfile);
			// An opening failure prints to standard error and returns, so no licence session is
			// created.
			workflowExecution.openWorkflow(new File(workflowfile));
		} catch (IOException e2) {
			System.err.print("Cannot open workflow, " + e2.getMessage());
			return;
		}

		// Adding execution parameter values
		String propertyParameterPrefix = "selmevik.parameter.";
		Properties properties = System.getProperties();
		// Each system property selmevik.parameter.NAME becomes a session parameter. For example,
		// "selmevik.parameter.{x}" minus the 18-character prefix gives "{x}".
		for (String propertyName : properties.stringPropertyNames()) {
			// Check on parameter
			if (propertyName.startsWith(propertyParameterPrefix)) {
				// Removing property standard name
				String parameterName = propertyName.substring(propertyParameterPrefix.length());

				// Rejecting parameter names that do not respect the correct format
				String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
				// A name is accepted when normalizing leaves it unchanged or only wraps it in
				// braces, and the normalized form is what gets stored; for example, if x
				// normalizes to {x}, both -Dselmevik.parameter.x and -Dselmevik.parameter.{x} set
				// parameter {x}. The first rejected name ends the whole run before anything
				// executes.
				if (!normalizedParameterName.equals(parameterName)
						&& !normalizedParameterName.equals("{" + parameterName + "}")) {
					System.err.println("Parameter name " + parameterName + " is invalid. Please use "
							+ normalizedParameterName + " instead");
					return;
				}

				// Filling parameter
				StaticParameter parameter = new StaticParameter();
				parameter.setName(normalizedParameterName);
				parameter.setValue(properties.getProperty(propertyName));
				// Parameters go into the shared context's session configuration, so they are in
				// place before the workflow runs.
				executionContext.getSessionConfigParameters().put(parameter);
			}
		}

		// Creating session
		NuixLicenceFactory licenceFactory = NuixLicenceFactory.getInstance(executionContext);
		Credentials credentials = licenceFactory.getCredentials();
		LicenceInfo licenceInfo = null;
		// Cached licence info is tried only when credentials exist; with no credentials, or when
		// the cache read fails, it is built by converting the deployed licence.
		if (credentials != null)
			try {
				licenceInfo = licenceFactory.getDeployedLicenceInfo();
			} catch (IOException e1) {
				LOGGER.warn("Cannot get license info from cache", e1);
			}
		if (licenceInfo == null) {
			licenceInfo = NuixLicenceFactory.getInstance().convert(licenceFactory.getDeployedLicence());
		}
		// Built before the listener is added, because the listener callbacks close this session.
		licenceSession = new WorkflowExecutionLicenceSession(workflowExecution, executionContext, credentials,
				licenceInfo, licenceFactory.getNuixLicence(), Product.WORKFLOW,
				executionContext.getVersion().toString(), executionContext.nuixVersion.toString(),
				Options.getInstance().getKey(), Options.getInstance().getDiagnosticLevel());
		this.setLicenceSession(licenceSession);

		// Creating semaphore
		Semaphore executionFinishedSemaphore = new Semaphore(0);

		// Starting with zero permits makes the acquire below block until the state-change callback
		// releases one; callbacks use the local workflowExecution but the licenceSession field.
		workflowExecution.addWorkflowExecutionListener(new WorkflowExecutionListener() {
			@Override
			public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
			}

			@Override
			public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
				// Starts the licence session schedule whenever the execution reports
				// initialization.
				licenceSession.startSchedule();
			}

			@Override
			public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent,
					ExecutionState executionState) {
				// Checking if it's still running
				if (!workflowExecution.isWorkflowRunning()) {
					// Every state change seen while nothing is running releases a permit; extra
					// permits do not matter because the waiting thread acquires only one.
					executionFinishedSemaphore.release();
				}
			}

			@Override
			public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent,
					int operationWithProgressPosition) {
			}

			@Override
			public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent,
					String errorTitle, String errorMessage, String detailedHtmlErrorMessage, Exception e) {
				System.out.println("ERROR: " + errorMessage);
				// A prerequisite error prints its message and closes the licence session at once.
				licenceSession.close();
			}

			@Override
			public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage,
					LogLevel logLevel) {
				// Execution messages go to standard output unlabelled, both error levels go to
				// standard error labelled ERROR, and any other level is printed with its own name
				// as prefix.
				if (logLevel == LogLevel.EXECUTION) {
					System.out.println(logMessage);
				} else if (logLevel == LogLevel.ERROR || logLevel == LogLevel.NON_CRITICAL_ERROR) {
					System.err.println(LogLevel.ERROR + ": " + logMessage);
				} else {
					System.out.println(logLevel + ": " + logMessage);
				}
			}

			@Override
			public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void afterOperationSkipped(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation,
					boolean operationIsLast) {
			}

			@Override
			public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void onOperationWarning(WorkflowExecutionEvent workflowExecutionEvent, Operation operation,
					String message) {
			}

			@Override
			public void onConfigurationPrompt(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void onUseCasePrompt(WorkflowExecutionEvent workflowExecutionEvent, ExecutionContext context,
					Operation operation) throws UserCancelledException {
			}
		});

		// Running workflow. The workflow was initialized when it was opened, before the listener
		// below existed, so the session is started here.
		licenceSession.startSchedule();
		workflowExecution.runWorkflow(true);
		try {
			// Blocks the calling thread until the workflow has stopped, then closes the session;
			// if the wait is interrupted, only a message is printed and the method returns.
			executionFinishedSemaphore.acquire();
			licenceSession.close();
		} catch (InterruptedException e1) {
			System.err.println("Execution interrupted");
		}
	}

	/**
	 * Create and show licence window
	 */
	void createAndShowLicenceWindow(InterfaceMode mode) {
		LicenceForm licenceForm = null;
		// Initializing form according to execution context
		licenceForm = new LicenceForm(executionContext, this);

		// Telling form that it can be automatically closed if no problems with
		// credentials
		licenceForm.setAutoClose(true);
		// The handler always passes true as firstExecution, so a licence still in error after this
		// form closes neither reopens it nor starts a main window.
		licenceForm.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				licenseWindowClosed(true, e, mode);
			}
		});
		licenceForm.setVisible(true);
	}

	/**
	 * Licence window closed
	 */
	void licenseWindowClosed(boolean firstExecution, WindowEvent e, InterfaceMode mode) {
		// Run UI if licenseFactory reports no error
		if (licenceFactory.getLicenceErrorMessage() == null) {
			// The parameter shadows the static field of the same name. With no licence error the
			// UI starts; with an error the licence form reopens only for a later start (false),
			// while a close from the first form (true) ends here.
			runUi(mode);
		} else if (!firstExecution) {
			// Otherwise create and show licence window if not first
			// execution
			createAndShowLicenceWindow(mode);
		}
	}

	void showTranslationDisclaimer() {
		// Shown only for locales whose language is not English, with a single Continue button; the
		// modal dialog blocks until dismissed, before the licence form appears.
		if (!iu.getLocale().getLanguage().equals("en")) {
			LOGGER.info("Showing translation warning for language " + iu.getLocale().getLanguage());
			String[] options = { iu.getString("General.Dialogs.Continue") };
			JOptionPane.showOptionDialog(null,
					iu.getString("General.Disclaimer.AutomatedTranslation1") + "\n"
							+ iu.getString("General.Disclaimer.AutomatedTranslation2"),
					iu.getString("ConfigurationPanel.Dialogs.Warning"), JOptionPane.DEFAULT_OPTION,
					JOptionPane.WARNING_MESSAGE, null, options, options[0]);
		}
	}

	/**
	 * Start the user interface
	 * 
	 * @param executionContext
	 */
	void startUi(ExecutionContext executionContext, InterfaceMode mode) {
		// Displaying dark mode (if necessary)
		if (Options.getInstance().getUiMode().equals(UiMode.DARK)) {
			// Dark mode is applied only when the saved option is DARK.
			DarkModeUtils.display(Options.getInstance().getUiMode());
		}

		// Showing translation disclaimer
		if (firstExecution) {
			// This check and the one below read the static flag shared by every MainUi, so the
			// disclaimer and licence form appear once across all starts.
			showTranslationDisclaimer();
		}

		LicenceForm licenceForm = null;
		// Assigned before either branch, since licenseWindowClosed reads the factory in both.
		licenceFactory = NuixLicenceFactory.getInstance(executionContext);
		if (firstExecution) {
			// Cleared before the licence form opens, so a restart while it is still open goes
			// straight to the licence check.
			firstExecution = false;
			createAndShowLicenceWindow(mode);
		} else {
			licenseWindowClosed(false, null, mode);
		}
	}

	/**
	 * Run UI if license is working (and download updates if necessary)
	 */
	void runUi(InterfaceMode mode) {
		// The update check runs on its own named thread so opening the window does not wait for
		// it; it passes the factory's software id and the auto-update option.
		Thread t = new Thread(() -> {
			Updater.getInstance(executionContext).checkForUpdates(false, licenceFactory.getSoftwareSysId(),
					Options.getInstance().getAutoUpdate(), executionContext.getVersion());
		});
		t.setName("Acme - Updater");
		t.start();

		// LICENCE and UNATTENDED have no case here, so they open no window.
		switch (mode.getMode()) {
		case DESIGNER:
			startNewDesigner();
			break;
		case EXECUTION:
			startNewExecution(true);
			break;
		case QUICKRUN:
			startNewQuickRun(mode.getQuickRunOperation());
			break;
		}
	}

	/**
	 * Get Workflow Designer
	 */
	public WorkflowDesigner getWorkflowDesigner() {
		// Reads through the singleton, so it returns the registered instance's designer even when
		// called on another MainUi.
		return instance.workflowDesigner;
	}

	/**
	 * Get Workflow Execution
	 */
	public WorkflowExecution getWorkflowExecution() {
		// Returns this object's execution, which startNewExecution and startNewQuickRun replace on
		// every start.
		return workflowExecution;
	}

	// New QuickRun

	/**
	 * (Re)start new QuickRun
	 * 
	 * @param operationName
	 */
	private void startNewQuickRun(String operationName) {
		// Create Workflow Execution
		workflowExecution = new WorkflowExecution(executionContext);

		// Create QuickRun form
		SwingUtilities.invokeLater(() -> {
			// The form is built later on the Swing event thread, so activeWindow changes only
			// after this method has returned, while the execution above exists at once.
			QuickRunForm quickRunForm = new QuickRunForm(operationName, executionContext, this);
			activeWindow = quickRunForm;
			quickRunForm.setVisible(true);
		});
	}

	// New Designer

	/**
	 * (Re)start new designer
	 * 
	 */
	private void startNewDesigner() {
		// Create Workflow Designer form
		workflowDesignerForm = new WorkflowDesignerForm();
		// The form exists before the designer because the designer is given the form; the form's
		// controller is then pointed back at the designer.
		activeWindow = workflowDesignerForm;

		// Create Workflow Designer
		workflowDesigner = new WorkflowDesigner(workflowDesignerForm, executionContext, this);
		workflowDesignerForm.controller = workflowDesigner;

		// Show designer
		workflowDesignerForm.setSize(new Dimension(1294, 775));
		// Fixed 1294 by 775 size, centred on screen because the relative component is null.
		workflowDesignerForm.setLocationRelativeTo(null);
		workflowDesignerForm.setVisible(true);
		// The blank workflow is set only after the form is visible and focused.
		workflowDesignerForm.requestFocus();

		// Start new workflow
		workflowDesigner.setNewWorkflow();
	}

	// New execution

	/**
	 * Start new workflow execution
	 * 
	 * @param promptOpenWorkflowFromFile
	 */
	private void startNewExecution(boolean promptOpenWorkflowFromFile) {
		// Create Workflow Execution
		workflowExecution = new WorkflowExecution(executionContext);

		// Create Workflow Execution form
		workflowExecutionForm = new WorkflowExecutionForm(workflowExecution, this);
		activeWindow = workflowExecutionForm;

		// Same wiring as the designer, but the form receives the execution in its constructor and
		// its controller field is set afterwards.
		workflowExecutionForm.controller = workflowExecution;

		// Show execution
		workflowExecutionForm.setSize(new Dimension(1294, 775));
		workflowExecutionForm.setLocationRelativeTo(null);
		workflowExecutionForm.setVisible(true);
		workflowExecutionForm.requestFocus();

		// Start new workflow
		workflowExecution.setNewWorkflow();
		// runUi passes true to prompt for a workflow file; switchToExecution passes false because
		// it opens its own file next.
		if (promptOpenWorkflowFromFile) {
			workflowExecutionForm.openWorkflow();
		}
	}

	/**
	 * Execute current workflow
	 * 
	 * @param workflowFile
	 */
	public void switchToExecution(String workflowFile) {
		// Hide designer
		Point windowLocation = workflowDesignerForm.getLocation();
		// Needs an existing designer form: its location is read first so the execution window can
		// take the same place, then it is disposed and cleared so switchToDesigner builds a fresh
		// one.
		workflowDesignerForm.dispose();
		workflowDesignerForm = null;

		// Create / show execution window if missing
		if (workflowExecutionForm == null || workflowExecution == null) {
			// Normally runs, because switchToDesigner clears workflowExecutionForm; the new
			// execution does not prompt, since the file is opened below.
			startNewExecution(false);
		}

		// Move execution to designer location
		workflowExecutionForm.setLocation(windowLocation);

		// Open file
		try {
			workflowExecutionForm.openWorkflow(new File(workflowFile));
		} catch (Exception e) {
			// Any failure opening the file falls back to a blank workflow and the open-file
			// prompt.
			workflowExecution.setNewWorkflow();
			workflowExecutionForm.openWorkflow();
		}
		activeWindow = instance.workflowExecutionForm;
	}

	/**
	 * Create/edit current workflow
	 * 
	 * @param workflowFile
	 */
	public void switchToDesigner(String workflowFile) {
		// Hide execution
		Point windowLocation = workflowExecutionForm.getLocation();
		// Mirror of switchToExecution: the execution form's location is kept, then the form is
		// disposed and cleared, so the next switch back creates a new one.
		workflowExecutionForm.dispose();
		workflowExecutionForm = null;

		// Create / show designer window if missing
		if (workflowDesignerForm == null || workflowDesigner == null) {
			// Normally runs, since switchToExecution clears workflowDesignerForm, and the new
			// designer starts with a blank workflow before the file is opened.
			startNewDesigner();
		}

		// Move designer to execution location
		workflowDesignerForm.setLocation(windowLocation);

		// Open file
		try {
			workflowDesigner.openWorkflow(new File(workflowFile));
		} catch (Exception e) {
			// Unlike the execution side, a failed open only logs and leaves a blank workflow, with
			// no prompt.
			LOGGER.warn("Could not open existing workflow", e);
			workflowDesigner.setNewWorkflow();
		}
		activeWindow = workflowDesignerForm;
	}

	// Getters and setters

	/**
	 * Get last workflow folder
	 * 
	 * @return the workflow folder
	 */
	public String getLastWorkflowPath() {
		// A null or empty path is recomputed on each call from the case location, or becomes empty
		// with no context or case; a non-empty result stays until setLastWorkflowPath changes it.
		if (lastWorkflowPath == null || lastWorkflowPath.length() == 0) {
			if (executionContext != null && executionContext.nuixCase != null)
				lastWorkflowPath = executionContext.nuixCase.getLocation().getAbsolutePath();
			else
				lastWorkflowPath = "";
		}
		return lastWorkflowPath;
	}

	/**
	 * Set last workflow folder
	 */
	public void setLastWorkflowPath(String lastWorkflowPath) {
		this.lastWorkflowPath = lastWorkflowPath;
	}

	/**
	 * Setter for instance
	 */
	public void setInstance(MainUi instance) {
		// Replaces the static singleton, which getInstance and all later constructions then use.
		MainUi.instance = instance;
	}

	/**
	 * Workflow designer form getter
	 * 
	 * @return the workflow designer form
	 */
	public WorkflowDesignerForm getWorkflowDesignerForm() {
		return workflowDesignerForm;
	}
}
