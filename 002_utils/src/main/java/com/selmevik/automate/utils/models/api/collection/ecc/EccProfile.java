/*
 * Represents one ECC server profile: connection details, accepted certificate fingerprints, Active
 * Directory sync and scope settings, and the commands and options for deploying and removing the
 * ECC agent around a collection. It extends UserPermissionModel and is either built empty or
 * filled field by field from an internal EccProfileModel. getStatus creates a Status on first
 * read, so callers receive one even when the model supplied none.
 */
package com.selmevik.automate.utils.models.api.collection.ecc;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

public class EccProfile extends UserPermissionModel implements Serializable, Cloneable
{
	private static final LoggerWrapper								LOGGER	= LogManagerUtils.getLogger(EccProfile.class);

	@Schema(description = "ECC Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String													id;

	@Schema(description = "ECC Profile Name", example = "Internal ECC Server")
	private String													name;

	@Schema(description = "ECC Server URL", example = "https://ecc.local")
	private String													serverUrl;

	@Schema(description = "ECC Profile Username", example = "administrator")
	private String													username;

	@Schema(description = "ECC Profile Name", example = "Internal ECC Server")
	private String													description;

	@Schema(description = "ECC Profile Status")
	private Status													status;

	@Schema(description = "ECC Server Version")
	private String													version;

	/**
	 * SHA-512 per the schema description; the constructor stores the model's own set, so changes
	 * made through either object are seen by both.
	 */
	@Schema(description = "ECC Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
	private Set<String>												whitelistedCertFingerprints;

	/**
	 * The Boolean flags in this class are boxed, so each can be null when unset, as the no-arg
	 * constructor leaves them; unboxing a null throws.
	 */
	@Schema(description = "Is Sync with AD Enabled?", example = "true")
	private Boolean													syncWithAd;

	@Schema(description = "ECC Scope")
	private EccScope												eccScope;

	@Schema(description = "Deploy ECC Agent Prior to Starting Collection?", example = "true")
	private Boolean													deployBeforeCollection;

	/**
	 * The schema example shows a {computername} placeholder inside the command text, as does the
	 * uninstall command.
	 */
	@Schema(description = "ECC Agent Deployment Command", example = "powershell -command write 'Installing on {computername}'")
	private String													eccInstallCommand;

	@Schema(description = "Remove ECC Agent After Collection Completes?", example = "true")
	private Boolean													removeAfterCollection;

	@Schema(description = "ECC Agent Removal Command", example = "powershell -command write 'Uninstalling from {computername}'")
	private String													eccUninstallCommand;

	@Schema(description = "ECC Agent Deployment Method")
	private EccRemoteAgentDeploymentMethod							remoteAgentDeploymentMethod;

	@Schema(description = "Should ECC Agent Deployment Retry on Failure?", example = "true")
	private Boolean													retryCommand;

	/**
	 * Minutes per the schema description, unlike the millisecond values in EccComputerDetails.
	 */
	@Schema(description = "ECC Agent Deployment Timeout (Minutes)", example = "5")
	private Integer													timeout;


	/**
	 * Leaves every field null; getStatus fills in a Status on first read.
	 */
	public EccProfile()
	{

	}


	/**
	 * profile must be non-null. Fields are copied by plain assignment, so objects such as the
	 * fingerprint set, scope and status are the same instances as in the model.
	 */
	public EccProfile( EccProfileModel profile )
	{
		this.id = profile.getId();
		this.name = profile.getName();
		this.serverUrl = profile.getServerUrl();
		this.username = profile.getUsername();
		this.description = profile.getDescription();
		this.status = profile.getStatus();
		this.version = profile.getVersion();
		this.whitelistedCertFingerprints = profile.getWhitelistedCertFingerprints();
		this.syncWithAd = profile.getSyncWithAd();
		this.eccScope = profile.getEccScope();
		this.deployBeforeCollection = profile.getDeployBeforeCollection();
		this.eccInstallCommand = profile.getEccInstallCommand();
		this.removeAfterCollection = profile.getRemoveAfterCollection();
		this.eccUninstallCommand = profile.getEccUninstallCommand();
		this.remoteAgentDeploymentMethod = profile.getRemoteAgentDeploymentMethod();
		this.retryCommand = profile.getRetryCommand();
		this.timeout = profile.getTimeout();
	}


	@Override
	public EccProfile clone()
	{
		// Delegates to the parent clone and casts; this method does no copying of its own fields,
		// so any sharing of the fingerprint set, scope or status follows from what the parent
		// clone does.
		return (EccProfile) super.clone();
	}


	public String getId()
	{
		return id;
	}


	public void setId( String id )
	{
		this.id = id;
	}


	public String getName()
	{
		return name;
	}


	public void setName( String name )
	{
		this.name = name;
	}


	public String getServerUrl()
	{
		return serverUrl;
	}


	public void setServerUrl( String serverUrl )
	{
		this.serverUrl = serverUrl;
	}


	public String getUsername()
	{
		return username;
	}


	public void setUsername( String username )
	{
		this.username = username;
	}


	public String getDescription()
	{
		return description;
	}


	public void setDescription( String description )
	{
		this.description = description;
	}


	public String getVersion()
	{
		return version;
	}


	public void setVersion( String version )
	{
		this.version = version;
	}


	public Set<String> getWhitelistedCertFingerprints()
	{
		return whitelistedCertFingerprints;
	}


	public void setWhitelistedCertFingerprints( Set<String> whitelistedCertFingerprints )
	{
		this.whitelistedCertFingerprints = whitelistedCertFingerprints;
	}


	public Boolean getSyncWithAd()
	{
		return syncWithAd;
	}


	public void setSyncWithAd( Boolean syncWithAd )
	{
		this.syncWithAd = syncWithAd;
	}


	public EccScope getEccScope()
	{
		return eccScope;
	}


	public void setEccScope( EccScope eccScope )
	{
		this.eccScope = eccScope;
	}


	public Boolean getDeployBeforeCollection()
	{
		return deployBeforeCollection;
	}


	public void setDeployBeforeCollection( Boolean deployBeforeCollection )
	{
		this.deployBeforeCollection = deployBeforeCollection;
	}


	public String getEccInstallCommand()
	{
		return eccInstallCommand;
	}


	public void setEccInstallCommand( String eccInstallCommand )
	{
		this.eccInstallCommand = eccInstallCommand;
	}


	public Boolean getRemoveAfterCollection()
	{
		return removeAfterCollection;
	}


	public void setRemoveAfterCollection( Boolean removeAfterCollection )
	{
		this.removeAfterCollection = removeAfterCollection;
	}


	public String getEccUninstallCommand()
	{
		return eccUninstallCommand;
	}


	public void setEccUninstallCommand( String eccUninstallCommand )
	{
		this.eccUninstallCommand = eccUninstallCommand;
	}


	public EccRemoteAgentDeploymentMethod getRemoteAgentDeploymentMethod()
	{
		return remoteAgentDeploymentMethod;
	}


	public void setRemoteAgentDeploymentMethod( EccRemoteAgentDeploymentMethod remoteAgentDeploymentMethod )
	{
		this.remoteAgentDeploymentMethod = remoteAgentDeploymentMethod;
	}


	public Boolean getRetryCommand()
	{
		return retryCommand;
	}


	public void setRetryCommand( Boolean retryCommand )
	{
		this.retryCommand = retryCommand;
	}


	public Integer getTimeout()
	{
		return timeout;
	}


	public void setTimeout( Integer timeout )
	{
		this.timeout = timeout;
	}


	public Status getStatus()
	{
		// Creating the status here means a profile left empty, or built from a model with no
		// status, still returns a usable Status; the new object is stored, so later reads see the
		// same instance.
		if( status == null )
		{
			status = new Status();
		}

		return status;
	}


	/**
	 * Passing null returns the field to the lazy state, and the next getStatus call creates a
	 * fresh Status.
	 */
	public void setStatus( Status status )
	{
		this.status = status;
	}

}
