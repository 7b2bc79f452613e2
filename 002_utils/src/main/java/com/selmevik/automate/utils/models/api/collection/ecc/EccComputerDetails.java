/*
 * Extends the shared ComputerDetails with the ECC-side identity of one computer in a collection,
 * its Active Directory counterparts, agent command timing and the list of ECC jobs run on it.
 * buildJobFilter turns the ECC collection and computer ids into a FilterRequest for querying those
 * jobs, and getJobIndex finds a job's position in eccJobs by id. clone copies the parent part
 * through super.clone, then sets this class's fields on the copy and gives it its own jobs list.
 */
package com.selmevik.automate.utils.models.api.collection.ecc;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.models.api.computer.ComputerDetails;
import com.selmevik.automate.utils.utils.ecc.responses.filter.Filter;
import com.selmevik.automate.utils.utils.ecc.responses.filter.FilterRequest;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.Job;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EccComputerDetails extends ComputerDetails implements Serializable, Cloneable
{
	@Schema(description = "ECC Internal Collection ID", example = "5")
	private Integer				eccCollectionId;

	@Schema(description = "ECC Jobs")
	private List<Job>			eccJobs;

	@Schema(description = "ECC Internal Computer Name", example = "COMPUTER1")
	private String				eccComputerName;

	@Schema(description = "ECC Internal Computer UUID", example = "11111111-1111-1111-1111-111111111111")
	private String				eccComputerUUID;

	@Schema(description = "ECC Internal Computer ID", example = "5")
	private Integer				eccComputerId;

	@Schema(description = "AD Computer ID", example = "11111111-1111-1111-1111-111111111111")
	private String				adComputerId;

	@Schema(description = "AD User ID", example = "11111111-1111-1111-1111-111111111111")
	private String				adUserId;

	@Schema(description = "AD Computer Name", example = "COMPUTER1")
	private String				adComputerName;

	@Schema(description = "AD User", example = "jsmith@example.com")
	private String				adUser;

	@Schema(description = "Using FileSafe?", example = "false")
	private boolean				fileSafe;

	/**
	 * Epoch milliseconds per the schema example; commandTimeout beside it is also in milliseconds.
	 */
	@Schema(description = "Command Start Time (Epoch)", example = "1641034800000")
	private long				commandStartTime;

	@Schema(description = "Command Timeout (Milliseconds)", example = "1000")
	private long				commandTimeout;

	@Override
	public EccComputerDetails clone()
	{
		// Parent-level copy first; the assignments below then set each field of this class on the
		// copy explicitly.
		EccComputerDetails clonedObject = (EccComputerDetails) super.clone();

		clonedObject.eccCollectionId = this.eccCollectionId;

		// A new list, so job changes on the copy do not alter this instance's list, though the Job
		// elements are shared; a null list becomes an empty one.
		clonedObject.eccJobs = new ArrayList<>();
		if( this.eccJobs != null )
		{
			clonedObject.eccJobs.addAll(this.eccJobs);
		}

		clonedObject.eccComputerName = this.eccComputerName;
		clonedObject.eccComputerUUID = this.eccComputerUUID;
		clonedObject.eccComputerId = this.eccComputerId;

		clonedObject.adComputerId = this.adComputerId;
		clonedObject.adComputerName = this.adComputerName;
		clonedObject.adUserId = this.adUserId;
		clonedObject.adUser = this.adUser;

		clonedObject.fileSafe = this.fileSafe;

		clonedObject.commandStartTime = this.commandStartTime;
		clonedObject.commandTimeout = this.commandTimeout;

		return clonedObject;
	}

	public Integer getEccCollectionId()
	{
		return eccCollectionId;
	}

	public void setEccCollectionId( Integer eccCollectionId )
	{
		this.eccCollectionId = eccCollectionId;
	}

	public String getEccComputerName()
	{
		return eccComputerName;
	}

	public void setEccComputerName( String eccComputerName )
	{
		this.eccComputerName = eccComputerName;
	}

	public String getEccComputerUUID()
	{
		return eccComputerUUID;
	}

	public void setEccComputerUUID( String eccComputerUUID )
	{
		this.eccComputerUUID = eccComputerUUID;
	}

	public List<Job> getEccJobs()
	{
		return eccJobs;
	}

	public void setEccJobs( List<Job> eccJobs )
	{
		this.eccJobs = eccJobs;
	}

	public Integer getEccComputerId()
	{
		return eccComputerId;
	}

	public void setEccComputerId( Integer eccComputerId )
	{
		this.eccComputerId = eccComputerId;
	}

	public boolean getFileSafe()
	{
		return fileSafe;
	}

	public void setFileSafe( boolean fileSafe )
	{
		this.fileSafe = fileSafe;
	}

	public String getAdComputerId()
	{
		return adComputerId;
	}

	public void setAdComputerId( String adComputerId )
	{
		this.adComputerId = adComputerId;
	}

	public String getAdUserId()
	{
		return adUserId;
	}

	public void setAdUserId( String adUserId )
	{
		this.adUserId = adUserId;
	}

	public String getAdComputerName()
	{
		return adComputerName;
	}

	public void setAdComputerName( String adComputerName )
	{
		this.adComputerName = adComputerName;
	}

	public String getAdUser()
	{
		return adUser;
	}

	public void setAdUser( String adUser )
	{
		this.adUser = adUser;
	}

	public long getCommandStartTime()
	{
		return commandStartTime;
	}

	public void setCommandStartTime( long commandStartTime )
	{
		this.commandStartTime = commandStartTime;
	}

	public long getCommandTimeout()
	{
		return commandTimeout;
	}

	public void setCommandTimeout( long commandTimeout )
	{
		this.commandTimeout = commandTimeout;
	}

	@JsonIgnore
	public FilterRequest buildJobFilter()
	{
		FilterRequest filters = new FilterRequest();
		// Two filters, CollectionID matched to eccCollectionId and ComputerID to eccComputerId;
		// both are passed as Integer values and are null if never set.
		filters.addFilters(new Filter("CollectionID", eccCollectionId), new Filter("ComputerID", eccComputerId));
		return filters;
	}

	@JsonIgnore
	public int getJobIndex( Integer jobId )
	{
		// Linear scan that returns the first match; eccJobs must be non-null. With job ids 7 and
		// 9, jobId 9 returns 1 and jobId 4 returns -1.
		for( int i = 0; i < eccJobs.size(); i++ )
		{
			// Calling equals on jobId compares by value, and a null jobId throws here.
			if( jobId.equals(eccJobs.get(i).getId()) )
			{
				return i;
			}
		}

		return -1;
	}
}
