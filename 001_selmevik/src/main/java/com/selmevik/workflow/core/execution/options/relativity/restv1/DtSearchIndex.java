/*
 * Gson model of a search index record whose public fields map to capitalized JSON keys through
 * @SerializedName. Besides plain accessors it offers a copy constructor that takes all nineteen
 * fields from another instance, and merge, which overlays only the non-null fields of another
 * instance onto this one and never touches id. Together they let a caller hold a full record and
 * apply a sparse update: copy the original, then merge an object whose unset fields are still
 * null.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DtSearchIndex implements Serializable
{
	/**
	 * Fields are public as well as having getters and setters, so code may bypass the accessors;
	 * Gson reads and writes the fields directly either way. The id is the one field merge never
	 * changes, so it only moves through the copy constructor, setId or direct assignment.
	 */
	@SerializedName("ID")
	public Integer id;

	@SerializedName("Name")
	public String name;

	@SerializedName("SearchableSearchID")
	public Integer searchableSearchID;

	@SerializedName("RelativitySearchProviderID")
	public Integer relativitySearchProviderID;

	/**
	 * Boolean flags are boxed so null can mean not given, which merge treats as leave unchanged;
	 * with primitives a sparse update would carry false and overwrite the stored value.
	 */
	@SerializedName("RecognizeDates")
	public Boolean recognizeDates;

	@SerializedName("SkipNumericValues")
	public Boolean skipNumericValues;

	@SerializedName("AccentSensitive")
	public Boolean accentSensitive;

	@SerializedName("IndexShareCodeArtifactID")
	public Integer indexShareCodeArtifactID;

	@SerializedName("EmailAddress")
	public String emailAddress;

	@SerializedName("NoiseWords")
	public String noiseWords;

	@SerializedName("AlphabetText")
	public String alphabetText;

	@SerializedName("LastBuildError")
	public String lastBuildError;

	@SerializedName("Status")
	public String status;

	@SerializedName("SubIndexSize")
	public Integer subIndexSize;

	@SerializedName("DirtySettings")
	public String dirtySettings;

	/**
	 * The three timestamp fields hold the raw JSON strings; nothing in this class parses them, so
	 * any ordering or arithmetic needs the caller to parse first.
	 */
	@SerializedName("LastBuildStartTime")
	public String lastBuildStartTime;

	@SerializedName("LastBuildEndTime")
	public String lastBuildEndTime;

	@SerializedName("LastIndexStartTime")
	public String lastIndexStartTime;

	@SerializedName("FragmentationThreshold")
	public Integer fragmentationThreshold;

	/**
	 * Leaves every field null, so an instance built this way and filled in only a few fields acts
	 * as a sparse update for merge.
	 */
	public DtSearchIndex()
	{

	}

	/**
	 * Copies all nineteen fields one by one, id included; the copy is shallow, but every field is
	 * a String or boxed value, both immutable, so the two objects share no state that can change.
	 * A null argument throws NullPointerException on the first read, and any new field has to be
	 * added here as well as in merge.
	 */
	public DtSearchIndex(final DtSearchIndex o)
	{
		this.id = o.id;
		this.name = o.name;
		this.searchableSearchID = o.searchableSearchID;
		this.relativitySearchProviderID = o.relativitySearchProviderID;
		this.recognizeDates = o.recognizeDates;
		this.skipNumericValues = o.skipNumericValues;
		this.accentSensitive = o.accentSensitive;
		this.indexShareCodeArtifactID = o.indexShareCodeArtifactID;
		this.emailAddress = o.emailAddress;
		this.noiseWords = o.noiseWords;
		this.alphabetText = o.alphabetText;
		this.lastBuildError = o.lastBuildError;
		this.status = o.status;
		this.subIndexSize = o.subIndexSize;
		this.dirtySettings = o.dirtySettings;
		this.lastBuildStartTime = o.lastBuildStartTime;
		this.lastBuildEndTime = o.lastBuildEndTime;
		this.lastIndexStartTime = o.lastIndexStartTime;
		this.fragmentationThreshold = o.fragmentationThreshold;
	}

	/**
	 * Overlays o onto this: for each field except id, a non-null value in o replaces the current
	 * one, and a null in o keeps it, so merge can never clear a field. Example: this has name "A"
	 * and status "Built", o has name "B" and status null; afterwards name is "B" and status stays
	 * "Built". A null o throws NullPointerException on the first check.
	 */
	public void merge(final DtSearchIndex o)
	{
		// The equals call is made on o's value, known to be non-null here, so a null in this
		// object is handled without an exception; the equality test only skips assigning an equal
		// value, giving the same result as replacing outright.
		if (o.name != null)
			if (!o.name.equals(this.name))
				this.name = o.name;
		if (o.searchableSearchID != null)
			if (!o.searchableSearchID.equals(this.searchableSearchID))
				this.searchableSearchID = o.searchableSearchID;
		if (o.relativitySearchProviderID != null)
			if (!o.relativitySearchProviderID.equals(this.relativitySearchProviderID))
				this.relativitySearchProviderID = o.relativitySearchProviderID;
		// Boxed equals compares values, so when this holds null and o holds false, equals returns
		// false and the false is copied in.
		if (o.recognizeDates != null)
			if (!o.recognizeDates.equals(this.recognizeDates))
				this.recognizeDates = o.recognizeDates;
		if (o.skipNumericValues != null)
			if (!o.skipNumericValues.equals(this.skipNumericValues))
				this.skipNumericValues = o.skipNumericValues;
		if (o.accentSensitive != null)
			if (!o.accentSensitive.equals(this.accentSensitive))
				this.accentSensitive = o.accentSensitive;
		if (o.indexShareCodeArtifactID != null)
			if (!o.indexShareCodeArtifactID.equals(this.indexShareCodeArtifactID))
				this.indexShareCodeArtifactID = o.indexShareCodeArtifactID;
		if (o.emailAddress != null)
			if (!o.emailAddress.equals(this.emailAddress))
				this.emailAddress = o.emailAddress;
		if (o.noiseWords != null)
			if (!o.noiseWords.equals(this.noiseWords))
				this.noiseWords = o.noiseWords;
		if (o.alphabetText != null)
			if (!o.alphabetText.equals(this.alphabetText))
				this.alphabetText = o.alphabetText;
		if (o.lastBuildError != null)
			if (!o.lastBuildError.equals(this.lastBuildError))
				this.lastBuildError = o.lastBuildError;
		if (o.status != null)
			if (!o.status.equals(this.status))
				this.status = o.status;
		if (o.subIndexSize != null)
			if (!o.subIndexSize.equals(this.subIndexSize))
				this.subIndexSize = o.subIndexSize;
		if (o.dirtySettings != null)
			if (!o.dirtySettings.equals(this.dirtySettings))
				this.dirtySettings = o.dirtySettings;
		if (o.lastBuildStartTime != null)
			if (!o.lastBuildStartTime.equals(this.lastBuildStartTime))
				this.lastBuildStartTime = o.lastBuildStartTime;
		if (o.lastBuildEndTime != null)
			if (!o.lastBuildEndTime.equals(this.lastBuildEndTime))
				this.lastBuildEndTime = o.lastBuildEndTime;
		if (o.lastIndexStartTime != null)
			if (!o.lastIndexStartTime.equals(this.lastIndexStartTime))
				this.lastIndexStartTime = o.lastIndexStartTime;
		if (o.fragmentationThreshold != null)
			if (!o.fragmentationThreshold.equals(this.fragmentationThreshold))
				this.fragmentationThreshold = o.fragmentationThreshold;
	}

	/**
	 * Accessors mirror the public fields one to one and add no validation; a setter may store
	 * null, which any later merge whose source has a value will overwrite.
	 */
	public Integer getId()
	{
		return id;
	}

	public void setId(final Integer id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public Integer getSearchableSearchID()
	{
		return searchableSearchID;
	}

	public void setSearchableSearchID(final Integer searchableSearchID)
	{
		this.searchableSearchID = searchableSearchID;
	}

	public Integer getRelativitySearchProviderID()
	{
		return relativitySearchProviderID;
	}

	public void setRelativitySearchProviderID(final Integer relativitySearchProviderID)
	{
		this.relativitySearchProviderID = relativitySearchProviderID;
	}

	public Boolean getRecognizeDates()
	{
		return recognizeDates;
	}

	public void setRecognizeDates(final Boolean recognizeDates)
	{
		this.recognizeDates = recognizeDates;
	}

	public Boolean getSkipNumericValues()
	{
		return skipNumericValues;
	}

	public void setSkipNumericValues(final Boolean skipNumericValues)
	{
		this.skipNumericValues = skipNumericValues;
	}

	public Boolean getAccentSensitive()
	{
		return accentSensitive;
	}

	public void setAccentSensitive(final Boolean accentSensitive)
	{
		this.accentSensitive = accentSensitive;
	}

	public Integer getIndexShareCodeArtifactID()
	{
		return indexShareCodeArtifactID;
	}

	public void setIndexShareCodeArtifactID(final Integer indexShareCodeArtifactID)
	{
		this.indexShareCodeArtifactID = indexShareCodeArtifactID;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(final String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public String getNoiseWords()
	{
		return noiseWords;
	}

	public void setNoiseWords(final String noiseWords)
	{
		this.noiseWords = noiseWords;
	}

	public String getAlphabetText()
	{
		return alphabetText;
	}

	public void setAlphabetText(final String alphabetText)
	{
		this.alphabetText = alphabetText;
	}

	public String getLastBuildError()
	{
		return lastBuildError;
	}

	public void setLastBuildError(final String lastBuildError)
	{
		this.lastBuildError = lastBuildError;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(final String status)
	{
		this.status = status;
	}

	public Integer getSubIndexSize()
	{
		return subIndexSize;
	}

	public void setSubIndexSize(final Integer subIndexSize)
	{
		this.subIndexSize = subIndexSize;
	}

	public String getDirtySettings()
	{
		return dirtySettings;
	}

	public void setDirtySettings(final String dirtySettings)
	{
		this.dirtySettings = dirtySettings;
	}

	public String getLastBuildStartTime()
	{
		return lastBuildStartTime;
	}

	public void setLastBuildStartTime(final String lastBuildStartTime)
	{
		this.lastBuildStartTime = lastBuildStartTime;
	}

	public String getLastBuildEndTime()
	{
		return lastBuildEndTime;
	}

	public void setLastBuildEndTime(final String lastBuildEndTime)
	{
		this.lastBuildEndTime = lastBuildEndTime;
	}

	public String getLastIndexStartTime()
	{
		return lastIndexStartTime;
	}

	public void setLastIndexStartTime(final String lastIndexStartTime)
	{
		this.lastIndexStartTime = lastIndexStartTime;
	}

	public Integer getFragmentationThreshold()
	{
		return fragmentationThreshold;
	}

	public void setFragmentationThreshold(final Integer fragmentationThreshold)
	{
		this.fragmentationThreshold = fragmentationThreshold;
	}

	/**
	 * Lists every field in declaration order, wrapping String values in single quotes, so a null
	 * String prints as 'null' and reads the same as the literal text null, while null numbers and
	 * flags print bare.
	 */
	@Override
	public String toString()
	{
		return "DtSearchIndex{" + "id=" + id + ", name='" + name + '\'' + ", searchableSearchID=" + searchableSearchID + ", relativitySearchProviderID=" + relativitySearchProviderID + ", recognizeDates="
				+ recognizeDates + ", skipNumericValues=" + skipNumericValues + ", accentSensitive=" + accentSensitive + ", indexShareCodeArtifactID=" + indexShareCodeArtifactID + ", emailAddress='"
				+ emailAddress + '\'' + ", noiseWords='" + noiseWords + '\'' + ", alphabetText='" + alphabetText + '\'' + ", lastBuildError='" + lastBuildError + '\'' + ", status='" + status + '\''
				+ ", subIndexSize=" + subIndexSize + ", dirtySettings='" + dirtySettings + '\'' + ", lastBuildStartTime='" + lastBuildStartTime + '\'' + ", lastBuildEndTime='" + lastBuildEndTime
				+ '\'' + ", lastIndexStartTime='" + lastIndexStartTime + '\'' + ", fragmentationThreshold=" + fragmentationThreshold + '}';
	}
}
