package com.selmevik.workflowfornuix.ui;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import nuix.Case;
import nuix.Utilities;
import nuix.Window;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

/**
 * Example of the host's part. Inside Nuix Workstation a script creates the workstation entry
 * MainUi with the host's current case, main window and utilities; that host is not here, so this
 * class plays it with the Nuix stand-in: it starts a licensed stand-in engine, opens (or creates)
 * the case in the given folder, and passes a window that prints what the UI asks of it.
 * Arguments: caseFolder mode [quickRunOperation]; mode 0 designer, 1 execution, 2 quick run (with
 * an operation name), 3 licence, 4 unattended (-Dselmevik.workflow.file=...; the process ends with the run).
 */
public class WorkstationExample
{
	public static void main(String[] args) throws Exception
	{
		Engine engine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
		engine.getLicensor().findAvailableLicences(new HashMap<>()).iterator().next().acquire(new HashMap<>());
		Utilities utilities = engine.getUtilities();

		File caseFolder = new File(args[0]);
		Map<String, Object> caseOptions = new HashMap<>();
		caseOptions.put("name", caseFolder.getName());
		Case nuixCase = caseFolder.isDirectory() ? utilities.getCaseFactory().open(caseFolder) : utilities.getCaseFactory().create(caseFolder, caseOptions);

		Window window = new Window()
		{
			@Override
			public void closeAllTabs()
			{
				System.out.println("Workstation: close all tabs");
			}

			@Override
			public void openTab(String tabType, Map<?, ?> options)
			{
				System.out.println("Workstation: open tab " + tabType + " " + options);
			}
		};

		int mode = Integer.parseInt(args[1]);
		if (args.length > 2)
			new MainUi(nuixCase, window, utilities, engine.getVersion(), mode, args[2]);
		else
			new MainUi(nuixCase, window, utilities, engine.getVersion(), mode);
		// A console host ends its process once the script returns; the unattended run is over here.
		if (mode == 4)
			System.exit(0);
	}
}
