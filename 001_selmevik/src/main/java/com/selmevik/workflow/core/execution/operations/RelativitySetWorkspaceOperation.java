/*
 * Describes one workflow step that picks a workspace by identifier and, when cloneIfNotExists is
 * set, can create it from a template with optional resource pool, database location, file
 * repository, cache location, status and SQL full-text language settings. The getDisplay methods
 * decide which of these options are shown, each gated on cloneIfNotExists and, for a value and its
 * identifier type, also on its own enable flag. The constructor gives every option a non-null
 * default. getPrerequisites checks the workflow's earlier operations, the identifier and, when
 * cloning at run time, the module licence.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativitySetWorkspaceOperation extends Operation
{	
	/**
	 * Paired with workspaceIdentifier; the constructor defaults it to NAME.
	 */
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType workspaceIdentifierType;
	/**
	 * Must be non-empty for getPrerequisites to pass; the constructor sets "" so a new operation
	 * reports it missing until a value is supplied.
	 */
	public String workspaceIdentifier;
	
	public String folderPath;
	@ExcludeFromPrintableOptions
	public Boolean createPathIfNotExists;
	/**
	 * Drives most of the class: every display getter requires it, and getPrerequisites only adds
	 * the matter and licence checks when it is true.
	 */
	public Boolean cloneIfNotExists;
	
	@ExcludeFromPrintableOptions
	public String clonedWorkspaceName;
	@ExcludeFromPrintableOptions
	public String workspaceTemplate;
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType workspaceTemplateIdentifierType;
	/**
	 * Each enable flag is paired with a value and an identifier type below, and both of those are
	 * displayed only when the flag and cloneIfNotExists are true.
	 */
	@ExcludeFromPrintableOptions
	public Boolean enableResourcePool;
	@ExcludeFromPrintableOptions
	public String resourcePool;
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType resourcePoolIdentifierType;
	
	@ExcludeFromPrintableOptions
	public Boolean enableDatabaseLocation;
	@ExcludeFromPrintableOptions
	public String databaseLocation;
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType databaseLocationIdentifierType;
	@ExcludeFromPrintableOptions
	public Boolean enableDefaultFileRepository;
	@ExcludeFromPrintableOptions
	public String defaultFileRepository;
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType defaultFileRepositoryIdentifierType;
	@ExcludeFromPrintableOptions
	public Boolean enableDefaultCacheLocation;
	@ExcludeFromPrintableOptions
	public String defaultCacheLocation;
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType defaultCacheLocationIdentifierType;
	
	@ExcludeFromPrintableOptions
	public Boolean enableStatus;
	@ExcludeFromPrintableOptions
	public String workspaceStatus;

	@ExcludeFromPrintableOptions
	public Boolean enableSqlFullTextLanguage;
	/**
	 * Belongs to the status option, not the SQL full-text language:
	 * getDisplayWorkspaceStatusIdentifierType gates it on enableStatus.
	 */
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType workspaceStatusIdentifierType;
	@ExcludeFromPrintableOptions
	public String workspaceSqlFullTextLanguage;
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType workspaceSqlFullTextLanguageIdentifierType;
	
	/*
	 * Display control
	 */
	
	public boolean getDisplayClonedWorkspaceName()
	{
		// Boolean.TRUE.equals makes a null flag count as false, so an unset Boolean hides the
		// option instead of failing.
		return Boolean.TRUE.equals(cloneIfNotExists);
	}
	
	public boolean getDisplayWorkspaceTemplate()
	{
		return Boolean.TRUE.equals(cloneIfNotExists);
	}
	
	public boolean getDisplayWorkspaceTemplateIdentifierType()
	{
		return Boolean.TRUE.equals(cloneIfNotExists);
	}
	
	public boolean getDisplayEnableResourcePool()
	{
		return Boolean.TRUE.equals(cloneIfNotExists);
	}
	
	public boolean getDisplayResourcePool()
	{
		// For example, cloneIfNotExists true and enableResourcePool null gives false, so the pool
		// stays hidden until its flag is explicitly true.
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableResourcePool);
	}

	public boolean getDisplayResourcePoolIdentifierType()
	{
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableResourcePool);
	}
	
	public boolean getDisplayEnableDatabaseLocation()
	{
		return Boolean.TRUE.equals(cloneIfNotExists);
	}
	
	public boolean getDisplayDatabaseLocation()
	{
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDatabaseLocation);
	}
	
	public boolean getDisplayDatabaseLocationIdentifierType()
	{
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDatabaseLocation);
	}

	public boolean getDisplayEnableDefaultFileRepository()
	{
		return Boolean.TRUE.equals(cloneIfNotExists);
	}
	
	public boolean getDisplayDefaultFileRepository()
	{
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDefaultFileRepository);
	}
	
	public boolean getDisplayDefaultFileRepositoryIdentifierType()
	{
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDefaultFileRepository);
	}

	public boolean getDisplayEnableDefaultCacheLocation()
	{
		return Boolean.TRUE.equals(cloneIfNotExists);
	}
		
	public boolean getDisplayDefaultCacheLocation()
	{
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDefaultCacheLocation);
	}
	
	public boolean getDisplayDefaultCacheLocationIdentifierType()
	{
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableDefaultCacheLocation);
	}
	
	public boolean getDisplayEnableStatus()
	{
		return Boolean.TRUE.equals(cloneIfNotExists);
	}
	
	public boolean getDisplayWorkspaceStatus()
	{
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableStatus);
	}
	
	public boolean getDisplayEnableSqlFullTextLanguage()
	{
		return Boolean.TRUE.equals(cloneIfNotExists);
	}
	
	public boolean getDisplayWorkspaceStatusIdentifierType()
	{
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableStatus);
	}
	
	public boolean getDisplayWorkspaceSqlFullTextLanguage()
	{
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableSqlFullTextLanguage);
	}
	
	public boolean getDisplayWorkspaceSqlFullTextLanguageIdentifierType()
	{
		return Boolean.TRUE.equals(cloneIfNotExists) && Boolean.TRUE.equals(enableSqlFullTextLanguage);
	}

	public RelativitySetWorkspaceOperation()
	{
		// Lets this operation run without a case being open.
		requiresCase = false;
		
		clonedWorkspaceName = "";
		
		workspaceIdentifier = "";
		workspaceIdentifierType = RelativityIdentifierType.NAME;
		
		folderPath = "";
	
		// Defaults to true, unlike the other flags, which all start false so a new operation only
		// selects an existing workspace.
		createPathIfNotExists = true;
		cloneIfNotExists = false;

		enableResourcePool = false;
		enableDatabaseLocation = false;
		enableDefaultFileRepository = false;
		enableDefaultCacheLocation = false;
		enableSqlFullTextLanguage = false;
		enableStatus = false;
		
		workspaceTemplate = "";
		workspaceTemplateIdentifierType = RelativityIdentifierType.NAME;

		resourcePool = "";
		resourcePoolIdentifierType = RelativityIdentifierType.NAME;
		
		databaseLocation = "";
		databaseLocationIdentifierType = RelativityIdentifierType.NAME;
		
		defaultFileRepository = "";
		defaultFileRepositoryIdentifierType = RelativityIdentifierType.NAME;
		
		defaultCacheLocation = "";
		defaultCacheLocationIdentifierType = RelativityIdentifierType.NAME;
		
		workspaceStatus = "";
		workspaceStatusIdentifierType = RelativityIdentifierType.NAME;
		
		// The only option with a non-empty default; it is still hidden until
		// enableSqlFullTextLanguage and cloneIfNotExists are both true.
		workspaceSqlFullTextLanguage = "English";
		workspaceSqlFullTextLanguageIdentifierType = RelativityIdentifierType.NAME;
	}
	
	@Override
	public String getName()
	{
		return iu.getString("RelativitySetWorkspaceOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = new ArrayList<String>();
		
		boolean detectedSetRelativityMatterOperation = false;
		boolean detectedConfigureRelativityConnectionOperation = false;
		// Walks the workflow in order and stops on reaching this operation, so only steps placed
		// before it count. For example, a connection step placed after this one leaves the flag
		// false and the missing-connection message is reported.
		for (int i=0;i<executionContext.workflowExecution.getWorkflow().operations.size(); i++)
		{
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
			if (o instanceof ConfigureRelativityConnectionOperation)
			{
				detectedConfigureRelativityConnectionOperation = true;
			}
			if (o instanceof RelativitySetMatterOperation)
			{
				detectedSetRelativityMatterOperation = true;
			}
			if (o == this)
			{
				break;
			}
		}
		
		if (!detectedConfigureRelativityConnectionOperation)
		{
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}

		// A matter step is only required when cloning, since a workspace that already exists is
		// just selected.
		if (cloneIfNotExists && !detectedSetRelativityMatterOperation)
		{
			prerequisites.add(iu.getString("Relativity.Prerequisites.MissingMatter"));
		}
		
		if (workspaceIdentifier == null || workspaceIdentifier.length() == 0)
		{
			prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.WorkspaceIdentifierMissing"));
		}
		
		// The licence check runs only for the two run activities; any other PrerequisitesActivity
		// value skips it, so a workflow can be built without the licence and is stopped only when
		// run.
		if (cloneIfNotExists && (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED))
		{
			if (!getModuleLicensed(ModuleType.REVIEW_ADVANCED))
			{
				prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));
			}
		}
		
		return prerequisites;
	}
	
	@Override
	public Set<Feature> getRequiredFeatures()
	{
		// Returns a new empty set, so this operation declares no required features.
		Set<Feature> features = new HashSet<Feature>();
		return features;
	}
}
