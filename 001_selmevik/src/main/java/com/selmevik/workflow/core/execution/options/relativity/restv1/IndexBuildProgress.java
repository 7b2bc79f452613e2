/*
 * Gson model of the progress of an index build job, with private fields mapped to capitalized JSON
 * keys by @SerializedName and exposed only through getters and setters. It carries the job's type,
 * status, stage, counts of indexed and errored items, percentage, formatted durations, an error
 * message and whether the index can be activated. Nothing here derives or checks values; each
 * field holds exactly what the JSON gave.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Every field is boxed, so a key missing from the JSON leaves null; unboxing getJobStage,
 * getTotalIndexed or getProgressPercentage into a primitive then throws NullPointerException, so
 * callers should test for null first.
 */
public class IndexBuildProgress implements Serializable
{
	@SerializedName("IndexName")
	private String indexName;

	@SerializedName("JobType")
	private String jobType;

	@SerializedName("JobStatus")
	private String jobStatus;

	/**
	 * The stage stays a raw integer; no mapping to named stages exists in this class.
	 */
	@SerializedName("JobStage")
	private Integer jobStage;

	/**
	 * The accessors keep the is prefix as getIsStageInError and setIsStageInError, so bean
	 * introspection sees a property named isStageInError rather than stageInError.
	 */
	@SerializedName("IsStageInError")
	private Boolean isStageInError;

	@SerializedName("TotalIndexed")
	private Integer totalIndexed;

	@SerializedName("TotalErrored")
	private Integer totalErrored;

	/**
	 * Stored as received; nothing here clamps it to a range or converts between fraction and
	 * percent.
	 */
	@SerializedName("ProgressPercentage")
	private Double progressPercentage;

	/**
	 * Both durations are kept as preformatted text and are not parsed into numbers, so they can be
	 * shown but not compared.
	 */
	@SerializedName("JobDurationString")
	private String jobDurationString;

	@SerializedName("IndexBuildDurationString")
	private String indexBuildDurationString;

	@SerializedName("ErrorMessage")
	private String errorMessage;

	@SerializedName("CanActivate")
	private Boolean canActivate;

	public String getIndexName()
	{
		return indexName;
	}

	public void setIndexName(final String indexName)
	{
		this.indexName = indexName;
	}

	public String getJobType()
	{
		return jobType;
	}

	public void setJobType(final String jobType)
	{
		this.jobType = jobType;
	}

	public String getJobStatus()
	{
		return jobStatus;
	}

	public void setJobStatus(final String jobStatus)
	{
		this.jobStatus = jobStatus;
	}

	public Integer getJobStage()
	{
		return jobStage;
	}

	public void setJobStage(final Integer jobStage)
	{
		this.jobStage = jobStage;
	}

	public Boolean getIsStageInError()
	{
		return isStageInError;
	}

	public void setIsStageInError(final Boolean isStageInError)
	{
		this.isStageInError = isStageInError;
	}

	public Integer getTotalIndexed()
	{
		return totalIndexed;
	}

	public void setTotalIndexed(final Integer totalIndexed)
	{
		this.totalIndexed = totalIndexed;
	}

	public Integer getTotalErrored()
	{
		return totalErrored;
	}

	public void setTotalErrored(final Integer totalErrored)
	{
		this.totalErrored = totalErrored;
	}

	public Double getProgressPercentage()
	{
		return progressPercentage;
	}

	public void setProgressPercentage(final Double progressPercentage)
	{
		this.progressPercentage = progressPercentage;
	}

	public String getJobDurationString()
	{
		return jobDurationString;
	}

	public void setJobDurationString(final String jobDurationString)
	{
		this.jobDurationString = jobDurationString;
	}

	public String getIndexBuildDurationString()
	{
		return indexBuildDurationString;
	}

	public void setIndexBuildDurationString(final String indexBuildDurationString)
	{
		this.indexBuildDurationString = indexBuildDurationString;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(final String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public Boolean getCanActivate()
	{
		return canActivate;
	}

	public void setCanActivate(final Boolean canActivate)
	{
		this.canActivate = canActivate;
	}
}
