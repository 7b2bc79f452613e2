/*
 * Extends the shared MainUi without adding any behaviour of its own. Each constructor passes its
 * arguments unchanged to the matching superclass constructor, so this type offers the same three
 * ways to build the interface: from a case, window, utilities, version and mode, with an optional
 * quick-run operation, or from an execution context and mode.
 */
package com.selmevik.workflowfornuix.ui;

import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.ui.InterfaceMode;

import nuix.Case;
import nuix.Utilities;
import nuix.Window;

public class MainUi extends com.selmevik.workflow.ui.MainUi
{
	public MainUi(Case nuixCase, Window nuixWindow, Utilities nuixUtilities, String nuixVersion, int mode)
	// ----------------------------------------------------------------------------------------------------------------
	{
		super(nuixCase, nuixWindow, nuixUtilities, nuixVersion, mode);
	}
	
	/**
	 * Declares throws Exception because the superclass constructor that takes a quick-run
	 * operation can throw it.
	 */
	public MainUi(Case nuixCase, Window nuixWindow, Utilities nuixUtilities, String nuixVersion, int mode, String quickRunOperation)
	// ------------------------------------------------------------------------------------------------------------------------------------
	throws Exception
	{
		super(nuixCase, nuixWindow, nuixUtilities, nuixVersion, mode, quickRunOperation);
	}
	
	public MainUi(ExecutionContext executionContext, InterfaceMode mode)
	{
		super(executionContext, mode);
	}
	
}
