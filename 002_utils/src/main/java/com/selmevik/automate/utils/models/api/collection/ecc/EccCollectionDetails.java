/*
 * Holds the state of one ECC collection run as the ECC subtype of CollectionDetails, pairing the
 * matter, case, profile and configuration identifiers with the targeted computers and their
 * progress. Per-computer state lives in the computers list of EccComputerDetails, and getFinished
 * derives completion from their statuses rather than from the stored finished flag. addLog appends
 * timestamped entries through getCollectionLog, which creates the list on first use, so the log is
 * never seen as null. clone gives the copy its own computers list while the computer objects
 * themselves stay shared.
 */
package com.selmevik.automate.utils.models.api.collection.ecc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.utils.ecc.responses.CollectionType;
import com.selmevik.automate.utils.utils.ecc.responses.configurations.Configuration;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class EccCollectionDetails extends CollectionDetails implements Cloneable
{
	@Schema(description = "ECC Collection ID", example = "11111111-1111-1111-1111-111111111111")
	private String											collectionId;

	@Schema(description = "Matter ID", example = "11111111-1111-1111-1111-111111111111")
	private String											matterId;

	/**
	 * Primitive int, so a case that was never set reads as 0 rather than null.
	 */
	@Schema(description = "ECC Case ID", example = "1")
	private int												caseId				= 0;

	@Schema(description = "ECC Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String											profileId;

	@Schema(description = "ECC Profile Name", example = "Sample name")
	private String											profileName;

	@Schema(description = "ECC Configuration ID", example = "1")
	private String											configurationId;
	private String											configurationName;

	@Schema(description = "ECC Configuration Name", example = "Sample name")
	private Configuration									configuration;

	@Schema(description = "ECC Configuration", example = "Sample name")
	private Set<String>										computerIds;

	@Schema(description = "ECC Computer Names")
	private Set<String>										computerNames;

	@Schema(description = "ECC Computers")
	private List<EccComputerDetails>						computers;

	@Schema(description = "ECC Base Folder")
	private String											eccBaseFolder;

	@Schema(description = "ECC Collection Target Type")
	private EccCollectionTargetType							eccCollectionTargetType;

	@Schema(description = "ECC Collection Type (Internal)")
	private CollectionType									collectionType;

	@Schema(description = "ECC Log Strategy")
	private LogStrategy										logStrategy;

	@Schema(description = "ECC Collection Progress", example = "10.75")
	private Double											progress;

	@Schema(description = "ECC Job Status")
	private JobStatus										status;

	/**
	 * Stored flag written by setFinished and read by isFinished; getFinished ignores it and
	 * recomputes from the computers.
	 */
	@Schema(description = "Is ECC Collection Finished?", example = "false")
	private boolean											finished;

	/**
	 * Read by getNextCollectionPart to number the part suffix.
	 */
	@Schema(description = "ECC Collection Count", example = "5")
	private int												collectionCount;

	/**
	 * May stay null until getCollectionLog or addLog first runs.
	 */
	@Schema(description = "ECC Collection Log")
	private List<String>									collectionLog;

	@Override
	public EccCollectionDetails clone()
	{
		EccCollectionDetails clonedObject = null;

		try
		{
			// Object-level copy: every field, including computerIds, computerNames, configuration
			// and collectionLog, still refers to the same objects as this instance.
			clonedObject = (EccCollectionDetails) super.clone();

			// A fresh list, so adding or removing computers on the copy leaves the original
			// untouched; the EccComputerDetails elements are still the same instances, and a null
			// list on the original becomes an empty one on the copy.
			clonedObject.computers = new ArrayList<>();
			if( this.computers != null )
			{
				clonedObject.computers.addAll(this.computers);
			}
		}
		catch( CloneNotSupportedException cnse )
		{ /* Will not throw since this class implements cloneable */ }

		return clonedObject;
	}

	public String getCollectionId()
	{
		return collectionId;
	}

	public void setCollectionId( String collectionId )
	{
		this.collectionId = collectionId;
	}

	public String getMatterId()
	{
		return matterId;
	}

	public void setMatterId( String matterId )
	{
		this.matterId = matterId;
	}

	public int getCaseId()
	{
		return caseId;
	}

	public void setCaseId( int caseId )
	{
		this.caseId = caseId;
	}

	public List<EccComputerDetails> getComputers()
	{
		return computers;
	}

	public void setComputers( List<EccComputerDetails> computers )
	{
		this.computers = computers;
	}

	public String getProfileId()
	{
		return profileId;
	}

	public void setProfileId( String profileId )
	{
		this.profileId = profileId;
	}

	public String getProfileName()
	{
		return profileName;
	}

	public void setProfileName( String profileName )
	{
		this.profileName = profileName;
	}

	public String getConfigurationId()
	{
		return configurationId;
	}

	public void setConfigurationId( String configurationId )
	{
		this.configurationId = configurationId;
	}

	public String getConfigurationName()
	{
		return configurationName;
	}

	public void setConfigurationName( String configurationName )
	{
		this.configurationName = configurationName;
	}

	public Configuration getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration( Configuration configuration )
	{
		this.configuration = configuration;
	}

	public Set<String> getComputerIds()
	{
		return computerIds;
	}

	public void setComputerIds( Set<String> computerIds )
	{
		this.computerIds = computerIds;
	}

	public Set<String> getComputerNames()
	{
		return computerNames;
	}

	public void setComputerNames( Set<String> computerNames )
	{
		this.computerNames = computerNames;
	}

	public LogStrategy getLogStrategy()
	{
		return logStrategy;
	}

	public void setLogStrategy( LogStrategy logStrategy )
	{
		this.logStrategy = logStrategy;
	}

	public String getEccBaseFolder()
	{
		return eccBaseFolder;
	}

	public void setEccBaseFolder( String eccBaseFolder )
	{
		this.eccBaseFolder = eccBaseFolder;
	}

	public Double getProgress()
	{
		return progress;
	}

	public void setProgress( Double progress )
	{
		this.progress = progress;
	}

	public JobStatus getStatus()
	{
		return status;
	}

	public void setStatus( JobStatus status )
	{
		this.status = status;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public void setFinished( boolean finished )
	{
		this.finished = finished;
	}

	public CollectionType getCollectionType()
	{
		return collectionType;
	}

	public void setCollectionType( CollectionType collectionType )
	{
		this.collectionType = collectionType;
	}

	public int getCollectionCount()
	{
		return collectionCount;
	}

	public void setCollectionCount( int collectionCount )
	{
		this.collectionCount = collectionCount;
	}

	public EccCollectionTargetType getEccCollectionTargetType()
	{
		return eccCollectionTargetType;
	}

	public void setEccCollectionTargetType( EccCollectionTargetType eccCollectionTargetType )
	{
		this.eccCollectionTargetType = eccCollectionTargetType;
	}

	public List<String> getCollectionLog()
	{
		// Creating the list here lets addLog and callers append without a null check;
		// setCollectionLog(null) just returns the field to this lazy state.
		if( collectionLog == null )
		{
			collectionLog = new ArrayList<>();
		}

		return collectionLog;
	}

	public void setCollectionLog( List<String> collectionLog )
	{
		this.collectionLog = collectionLog;
	}

	@JsonIgnore
	public void addLog( String log )
	{
		// Joda DateTime.toString gives the current time in ISO 8601 form in the default zone, so a
		// message "started" is stored as that timestamp, a colon, a space, then "started".
		String formattedLog = String.format("%s: %s", new DateTime().toString(), log);
		getCollectionLog().add(formattedLog);
	}

	@JsonIgnore
	public String getNextCollectionPart()
	{
		// computerIds must be non-null here. With exactly one id no suffix is added; with any
		// other size, including zero, a collectionCount of 3 yields " - Part 3".
		if( computerIds.size() == 1 )
		{
			return "";
		}
		return " - Part " + collectionCount;
	}

	@JsonIgnore
	public boolean getFinished()
	{
		// Starts true and any unfinished computer turns it false; the loop has no early exit, so
		// every computer is visited.
		boolean finished = true;

		// A null list counts as not finished, but an empty list leaves the result true because the
		// loop never runs.
		if( computers != null )
		{
			for( EccComputerDetails computer : computers )
			{
				if( computer.getStatus() != null )
				{
					JobStatus computerStatus = computer.getStatus();
					// FINISHED, FAILED and CANCELLED all count as ended, so a failed computer
					// still lets the collection finish: statuses FINISHED and CANCELLED give true,
					// while FINISHED plus any status outside these three gives false.
					if( !(EnumSet.of(JobStatus.FINISHED, JobStatus.FAILED, JobStatus.CANCELLED).contains(computerStatus)) )
					{
						finished = false;
					}
				}
				else
				{
					// A computer with no status yet counts as still running.
					finished = false;
				}
			}
		}
		else
		{
			finished = false;
		}

		return finished;
	}
}
