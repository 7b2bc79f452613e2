/*
 * Collection specialised for ECC, adding case, profile, configuration, target type, storage
 * strategy and progress tracking on top of Collection. A constructor seeds it from a template,
 * clone copies its ECC state, and two derived methods read the computer list inherited from
 * Collection. One builds a zero-padded part number from collectionCount, and the other reports
 * whether every computer and each of its ECC jobs has reached an end state. setDefaults fills a
 * missing name and description.
 */
package com.selmevik.automate.utils.models.api.collection;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.models.api.collection.ecc.EccCollectionStrategy;
import com.selmevik.automate.utils.models.api.collection.ecc.EccCollectionTargetType;
import com.selmevik.automate.utils.models.api.collection.ecc.EccComputerDetails;
import com.selmevik.automate.utils.models.api.computer.ComputerDetails;
import com.selmevik.automate.utils.models.internal.collection.CollectionTemplateDetailsModel;
import com.selmevik.automate.utils.utils.ecc.responses.configurations.Configuration;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.Job;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class EccCollection extends Collection implements Cloneable {
	
	/**
	 * A primitive int initialised to 0, so a collection without a case reports 0 rather than null.
	 */
	@Schema(description="Case ID", example="1")
	private int caseId = 0;
	
	@Schema(description="ECC Profile ID", example="11111111-1111-1111-1111-111111111111")
	private String profileId;

	@Schema(description="ECC Profile Name")
	private String profileName;
	
	@Schema(description="ECC Configuration ID", example="1")
	private String configurationId;

	@Schema(description="ECC Configuration Name")
	private String configurationName;
	
	@Schema(description="ECC Configuration")
	private Configuration configuration;

	@Schema(description="ECC Collection Target Type")
	private EccCollectionTargetType eccCollectionTargetType;
	
	@Schema(description="Collection Finished?", example="false")
	private boolean finished;

	/**
	 * Feeds getNextCollectionPart, which renders it as a zero-padded string.
	 */
	@Schema(description="Collection Count", example="1")
	private int collectionCount;
	
	@Schema(description="ECC Base Folder")
	private String eccBaseFolder;
	
	@Schema(description="ECC Collection Strategy")
	private EccCollectionStrategy eccCollectionStrategy;
	
	@Schema(description="ECC Custom Path")
	private String eccCustomPath;
	
	public EccCollection() {

	}

	/**
	 * The target type always starts as USERS, and the profile and configuration IDs are copied
	 * from the template's collection template; the other ECC fields stay null, false or zero until
	 * set. The super(template) call runs first, as Java requires.
	 */
	public EccCollection(CollectionTemplateDetailsModel template) {
		super(template);
		
		this.eccCollectionTargetType = EccCollectionTargetType.USERS;
		this.profileId = template.getCollectionTemplate().getEccProfileId();
		this.configurationId = template.getCollectionTemplate().getEccConfigurationId();
	}
	
	/**
	 * Assigns each listed ECC field after the superclass copy. The fields are assigned by
	 * reference, so the clone and the original share the same Configuration object.
	 */
	@Override
	public EccCollection clone() {
		EccCollection cloned = (EccCollection)super.clone();
		
		cloned.profileId = profileId;
		cloned.profileName = profileName;
		cloned.configurationId = configurationId;
		cloned.configurationName = configurationName;
		cloned.configuration = configuration;
		cloned.eccCollectionTargetType =  eccCollectionTargetType;
		cloned.finished = finished;
		cloned.collectionCount = collectionCount;
		cloned.eccBaseFolder = eccBaseFolder;
		cloned.eccCollectionStrategy = eccCollectionStrategy;
		cloned.eccCustomPath = eccCustomPath;
		
		return cloned;
	}

	public int getCaseId() {
		return caseId;
	}

	public void setCaseId(int caseId) {
		this.caseId = caseId;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getConfigurationId() {
		return configurationId;
	}

	public void setConfigurationId(String configurationId) {
		this.configurationId = configurationId;
	}

	public String getConfigurationName() {
		return configurationName;
	}

	public void setConfigurationName(String configurationName) {
		this.configurationName = configurationName;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	public EccCollectionTargetType getEccCollectionTargetType() {
		return eccCollectionTargetType;
	}
	
	public void setEccCollectionTargetType(EccCollectionTargetType eccCollectionTargetType) {
		this.eccCollectionTargetType = eccCollectionTargetType;
	}
	
	/**
	 * The getter is named get rather than is for a boolean, so the annotation pins the JSON
	 * property name to "finished".
	 */
	public @JsonProperty("finished") boolean getFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public int getCollectionCount() {
		return collectionCount;
	}

	public void setCollectionCount(int collectionCount) {
		this.collectionCount = collectionCount;
	}

	public String getEccBaseFolder() {
		return eccBaseFolder;
	}

	public void setEccBaseFolder(String eccBaseFolder) {
		this.eccBaseFolder = eccBaseFolder;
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

	/**
	 * Padding is one more than the digit count of the computer list size. For example, 12
	 * computers give a width of 3, so a collectionCount of 5 becomes "005", while a count already
	 * at or beyond the width, such as 1234, is returned unpadded. The computer list must be
	 * non-null here, or size() throws a NullPointerException. JsonIgnore keeps the value out of
	 * JSON.
	 */
	@JsonIgnore
	public String getNextCollectionPart() {
		int padding = String.valueOf(getComputers().size()).length() + 1;
		return StringUtils.leftPad("" + collectionCount, padding, "0");
	}

	/**
	 * The end states are FINISHED, FAILED and CANCELLED. A null computer list, or a computer with
	 * a null job list, yields false, while an empty computer list yields true. Every element must
	 * be an EccComputerDetails, or the cast throws a ClassCastException.
	 */
	@JsonIgnore
	public boolean areAllComputersFinished() {
		List<ComputerDetails> computers = getComputers();
		
		if (computers == null) {
			return false;
		}
		
		for (ComputerDetails computerDetails : computers) {
			EccComputerDetails computer = (EccComputerDetails)computerDetails;
			if (computer.getStatus() != JobStatus.FINISHED && computer.getStatus() != JobStatus.FAILED && computer.getStatus() != JobStatus.CANCELLED) {
				return false;
			}
			
			if (computer.getEccJobs() != null) {
				for (Job job : computer.getEccJobs()) {
					if (job.getStatus() != JobStatus.FINISHED && job.getStatus() != JobStatus.FAILED && job.getStatus() != JobStatus.CANCELLED) {
						return false;
					}
				}
			} else {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Fills only absent values. With an id of abc and no name, the name becomes "Collection abc";
	 * a null id gives "Collection null" through string concatenation. A null description becomes
	 * the empty string.
	 */
	public void setDefaults() {
		if (getName() == null) {
			setName("Collection " + getId());
		}
		
		if (getDescription() == null) {
			setDescription("");
		}
	}
}
