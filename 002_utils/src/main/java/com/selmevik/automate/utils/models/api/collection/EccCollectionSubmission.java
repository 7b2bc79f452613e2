/*
 * Extends the base collection request with ECC settings covering profile, configuration,
 * targeting, logging and storage. All of these are plain properties with no defaults or checks, so
 * a target type left out of the submission stays null rather than taking the USERS default that
 * the EccCollection template constructor sets.
 */
package com.selmevik.automate.utils.models.api.collection;

import com.selmevik.automate.utils.models.api.collection.ecc.EccCollectionStrategy;
import com.selmevik.automate.utils.models.api.collection.ecc.EccCollectionTargetType;
import com.selmevik.automate.utils.models.api.collection.ecc.LogStrategy;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Set;

/**
 * Represents an ECC Collection submission.
 */
public class EccCollectionSubmission extends CollectionSubmission implements Cloneable {
	
	@Schema(description="ECC Profile ID", example="11111111-1111-1111-1111-111111111111")
	private String profileId;

	@Schema(description="ECC Configuration ID", example="1")
	private String configurationId;

	/**
	 * A Set, so a computer ID submitted twice is kept only once; the schema example lists the IDs
	 * as numeric strings.
	 */
	@Schema(description="ECC Computer IDs", example="[\"101\", \"102\"]")
	private Set<String> computerIds;
	
	@Schema(description="ECC Collection Target Type")
	private EccCollectionTargetType eccCollectionTargetType;

	@Schema(description="ECC Log Strategy")
	private LogStrategy logStrategy;

	/**
	 * Holds log lines as an ordered list; the getter returns the list itself, so appending through
	 * it changes this submission.
	 */
	@Schema(description="Running Collection Log")
	private List<String> collectionLog;
	
	@Schema(description="ECC Collection Strategy")
	private EccCollectionStrategy eccCollectionStrategy;

	/**
	 * The custom path is stored as a raw string, as given, with no path validation here.
	 */
	@Schema(description="ECC Custom Path")
	private String eccCustomPath;

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getConfigurationId() {
		return configurationId;
	}

	public void setConfigurationId(String configurationId) {
		this.configurationId = configurationId;
	}
	
	public Set<String> getComputerIds() {
		return computerIds;
	}

	public void setComputerIds(Set<String> computerIds) {
		this.computerIds = computerIds;
	}

	public EccCollectionTargetType getEccCollectionTargetType() {
		return eccCollectionTargetType;
	}
	
	public void setEccCollectionTargetType(EccCollectionTargetType eccCollectionTargetType) {
		this.eccCollectionTargetType = eccCollectionTargetType;
	}

	public LogStrategy getLogStrategy() {
		return logStrategy;
	}

	public void setLogStrategy(LogStrategy logStrategy) {
		this.logStrategy = logStrategy;
	}

	public List<String> getCollectionLog() {
		return collectionLog;
	}

	public void setCollectionLog(List<String> collectionLog) {
		this.collectionLog = collectionLog;
	}

	public EccCollectionStrategy getEccCollectionStrategy() {
		return eccCollectionStrategy;
	}

	public void setEccCollectionStrategy(EccCollectionStrategy eccCollectionStrategy) {
		this.eccCollectionStrategy = eccCollectionStrategy;
	}

	public String getEccCustomPath() {
		return eccCustomPath;
	}

	public void setEccCustomPath(String eccCustomPath) {
		this.eccCustomPath = eccCustomPath;
	}
}
