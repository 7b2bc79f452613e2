/*
 * Loads, stores and checks product licences in two forms: a signed Licence file read through
 * Serializer, and a LicenceInfo fetched from a server with stored Credentials and cached on disk.
 * Files are found by probing an ordered list of per-platform directories, and for the licence file
 * a Windows registry value is tried first. Deploying one form deletes the other form's files, so
 * only one is on disk at a time. Validity comes from a DSA signature check followed by an ordered
 * chain of tests; the first failing test becomes a localized message, and null means valid.
 * convert reshapes an offline Licence into a LicenceInfo so both forms can be handled alike.
 */
package com.selmevik.licence;

import com.google.gson.Gson;
import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.licence.Module;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.WorkerClass;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.NuixLicense;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.Format;
import com.selmevik.automate.utils.utils.security.Encryptor;
import com.selmevik.automate.utils.utils.server.license.ServerRestClient;
import com.selmevik.licence.services.SerializerUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.GenericType;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Shared through getInstance, but the constructor is public, so separate instances with their own
 * path list and required module can also exist.
 */
public class LicenceFactory {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LicenceFactory.class);
	/**
	 * Resolves the localized "Licence.Error.*" and "License.IncorrectEdition" messages returned or
	 * thrown by the methods below.
	 */
	private transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private static LicenceFactory instance = null;
	/**
	 * Candidate directories, probed in list order by getLicenceLocation and getLocation.
	 */
	List<String> licenseDefaultPaths;
	public static final String LICENSE_FILENAME = "licence.bin";
	public static final String CREDENTIALS_FILENAME = "credentials";
	public static final String LICENSE_INFO_FILENAME = "licenseInfo";
	public static final String EVENTS_FOLDERNAME = "cache";
	private static final int PING_INTERVAL = 60000;
	/**
	 * Last licence read by readLicenceFromFile; a failed read leaves the previous value here but
	 * returns null.
	 */
	private Licence licence = null;
	private SerializerUtils serializerUtils;
	private Encryptor encryptor;	
	/**
	 * Module a LicenceInfo must list to pass getLicenceErrorMessage(LicenceInfo); null turns that
	 * check off.
	 */
	private ModuleType requiredModule;

	/**
	 * Builds the per-platform path list and picks WORKFLOW as the default required module.
	 */
	public LicenceFactory() {
		super();
		licenseDefaultPaths = new ArrayList<>();
		// The order of licenseDefaultPaths matters. Location lookups take the first match, so
		// /etc/selmevik wins over the home directory.
		if (System.getProperty("os.name").contains("Windows")) {  
			licenseDefaultPaths.add(System.getenv("PROGRAMDATA") + "\\Rampiva\\Licence");  
		} else {		
			licenseDefaultPaths.add("/etc/selmevik");  
			licenseDefaultPaths.add(System.getProperty("user.home") + "/.selmevik");  
		} 
		serializerUtils = new SerializerUtils();		
		encryptor = Encryptor.getSystemInstance();
		requiredModule = ModuleType.WORKFLOW;
	}
	
	/**
	 * Only the LicenceInfo error chain reads this value; the Licence chain always checks WORKFLOW.
	 */
	public void setRequiredModule(ModuleType requiredModule) {
		this.requiredModule = requiredModule;
	}

	/**
	 * Returns null when the credentials file is missing or cannot be deserialized. The key is
	 * stored encrypted (see setDeployedCredentials) and decrypted here; if decryption fails, the
	 * other fields are still returned with a null key.
	 */
	public Credentials getCredentials() {
		String credentialsFileName = getLocation(CREDENTIALS_FILENAME);
		Credentials credentials = null; 
		File credentialsFile = new File(credentialsFileName);
		if (credentialsFile.exists() && !credentialsFile.isDirectory()){
			try {
				credentials = serializerUtils.deserialize(Paths.get(credentialsFile.getAbsolutePath()), new GenericType<Credentials>(){});
				try{
					credentials.setLicenseKey(encryptor.decrypt(credentials.getLicenseKey()));
				} catch (Exception e){
					LOGGER.error("Cannot decrypt credentials", e);
					credentials.setLicenseKey(null);					
				}
			} catch (IOException e) {
	            LOGGER.error("Cannot read credentials file " + credentialsFile, e);
	            LOGGER.error("Unexpected error", e);
			}
		} else {
            LOGGER.error("Credentials file " + credentialsFile + " does not exist");
		}
		return credentials;
	}
	
	/**
	 * Lazy singleton; creation is guarded by the class lock, so concurrent first calls still
	 * produce one instance.
	 */
	public static LicenceFactory getInstance() {
		synchronized (LicenceFactory.class) {
			if (instance == null) {
				instance = new LicenceFactory();
			}
		}
		return instance;
	}

	public static void main(String args[]){
	}
	
	private boolean sysIdFormatCorrect(String sysId){
		Pattern p = Pattern.compile("sysid[^\\n]*");
		Matcher m = p.matcher(sysId);
		return m.matches();
	}

	/*
	 * license validation stuff
	 */
	public boolean isSignatureValid(Licence licence) {
		if (licence == null || licence.startDate == null || licence.endDate == null || licence.id == null || licence.sysId == null || licence.signature == null)
			return false;

		try {
			byte[] signatureToVerify;
			// When signatureV2 is present, the V2 signature and the V2 form of the validation
			// string (toValidationString(true)) are used together; otherwise the legacy pair is
			// used.
			if (licence.signatureV2 != null){
				signatureToVerify = DatatypeConverter.parseHexBinary(licence.signatureV2);
			} else {
				signatureToVerify = DatatypeConverter.parseHexBinary(licence.signature);
			}
			// Hex of an X.509-encoded DSA public key; the LicenceInfo overload embeds the same
			// text, so both overloads verify against one key.
			String publicKeyString = "308203433082023506072a8648ce3804013082022802820101008f7935d9b9aae9bfabed887acf4951b6f32ec59e3baf3718e8eac4961f3efd3606e74351a9c4183339b809e7c2ae1c539ba7475b85d011adb8b47987754984695cac0e8f14b3360828a22ffa27110a3d62a993453409a0fe696c4658f84bdd20819c3709a01057b195adcd00233dba5484b6291f9d648ef883448677979cec04b434a6ac2e75e9985de23db0292fc1118c9ffa9d8181e7338db792b730d7b9e349592f68099872153915ea3d6b8b4653c633458f803b32a4c2e0f27290256e4e3f8a3b0838a1c450e4e18c1a29a37ddf5ea143de4b66ff04903ed5cf1623e158d487c608e97f211cd81dca23cb6e380765f822e342be484c05763939601cd667021d00baf696a68578f7dfdee7fa67c977c785ef32b233bae580c0bcd5695d0282010016a65c58204850704e7502a39757040d34da3a3478c154d4e4a5c02d242ee04f96e61e4bd0904abdac8f37eeb1e09f3182d23c9043cb642f88004160edf9ca09b32076a79c32a627f2473e91879ba2c4e744bd2081544cb55b802c368d1fa83ed489e94e0fa0688e32428a5c78c478c68d0527b71c9a3abb0b0be12c44689639e7d3ce74db101a65aa2b87f64c6826db3ec72f4b5599834bb4edb02f7c90e9a496d3a55d535bebfc45d4f619f63f3dedbb873925c2f224e07731296da887ec1e4748f87efb5fdeb75484316b2232dee553ddaf02112b0d1f02da30973224fe27aeda8b9d4b2922d9ba8be39ed9e103a63c52810bc688b7e2ed4316e1ef17dbde03820106000282010100804a0040cd1593a31ce9f581946f574d28f3a86b6b887d2db9d19ef8ba8b4b95020eb2dc928933f528d891a39b20b63141095527ece0fb8376fa5a82f0daa9932d1364d96903510e88f4cf252b1cf9cc57553d2a545d83aa30f09123385654c78a5817f3ed1830eb599fb7e8c2be8349ab6d8afb039f1bd1d88687bdc5d803c8fd17f2eab02a6f01963c20ffeeb199d7d54fabfe37ea076267070a32748831048cc04348ed2bd13f43dfae84efc1bfbed435d46f7f9edc47adf92d24c76a4c490fc7d09df0211e6bd86a1a70f65c5920f5c1546f7f049b07b611c6cdb208fda295791a4f7202f251c0aa60031e7eba2fb1bd203ec091f73da423c4effacc815f";
			byte[] publicKeyBytes = DatatypeConverter.parseHexBinary(publicKeyString);
			KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
			byte[] inputData = licence.toValidationString(licence.signatureV2 != null).getBytes("UTF8");
			// The signature is checked as SHA256withDSA over the UTF-8 bytes of the validation
			// string, using the SUN provider.
			Signature dsa = Signature.getInstance("SHA256withDSA", "SUN");
			dsa.initVerify(publicKey);
			dsa.update(inputData, 0, inputData.length);
			boolean result = dsa.verify(signatureToVerify);
			return result;
		} catch (Exception e) {
			LOGGER.error("Error encountered while attempting to verify licence signature.", e);
			return false;
		}
	}
	
	/**
	 * Same verification as the Licence overload, over LicenceInfo.toValidationString(); a null
	 * signature, such as the one convert leaves, always yields false.
	 */
	public boolean isSignatureValid(LicenceInfo licenceInfo) {
		if (licenceInfo == null || licenceInfo.getSignature() == null)
			return false;

		try {
			byte[] signatureToVerify;
			signatureToVerify = DatatypeConverter.parseHexBinary(licenceInfo.getSignature());
			String publicKeyString = "308203433082023506072a8648ce3804013082022802820101008f7935d9b9aae9bfabed887acf4951b6f32ec59e3baf3718e8eac4961f3efd3606e74351a9c4183339b809e7c2ae1c539ba7475b85d011adb8b47987754984695cac0e8f14b3360828a22ffa27110a3d62a993453409a0fe696c4658f84bdd20819c3709a01057b195adcd00233dba5484b6291f9d648ef883448677979cec04b434a6ac2e75e9985de23db0292fc1118c9ffa9d8181e7338db792b730d7b9e349592f68099872153915ea3d6b8b4653c633458f803b32a4c2e0f27290256e4e3f8a3b0838a1c450e4e18c1a29a37ddf5ea143de4b66ff04903ed5cf1623e158d487c608e97f211cd81dca23cb6e380765f822e342be484c05763939601cd667021d00baf696a68578f7dfdee7fa67c977c785ef32b233bae580c0bcd5695d0282010016a65c58204850704e7502a39757040d34da3a3478c154d4e4a5c02d242ee04f96e61e4bd0904abdac8f37eeb1e09f3182d23c9043cb642f88004160edf9ca09b32076a79c32a627f2473e91879ba2c4e744bd2081544cb55b802c368d1fa83ed489e94e0fa0688e32428a5c78c478c68d0527b71c9a3abb0b0be12c44689639e7d3ce74db101a65aa2b87f64c6826db3ec72f4b5599834bb4edb02f7c90e9a496d3a55d535bebfc45d4f619f63f3dedbb873925c2f224e07731296da887ec1e4748f87efb5fdeb75484316b2232dee553ddaf02112b0d1f02da30973224fe27aeda8b9d4b2922d9ba8be39ed9e103a63c52810bc688b7e2ed4316e1ef17dbde03820106000282010100804a0040cd1593a31ce9f581946f574d28f3a86b6b887d2db9d19ef8ba8b4b95020eb2dc928933f528d891a39b20b63141095527ece0fb8376fa5a82f0daa9932d1364d96903510e88f4cf252b1cf9cc57553d2a545d83aa30f09123385654c78a5817f3ed1830eb599fb7e8c2be8349ab6d8afb039f1bd1d88687bdc5d803c8fd17f2eab02a6f01963c20ffeeb199d7d54fabfe37ea076267070a32748831048cc04348ed2bd13f43dfae84efc1bfbed435d46f7f9edc47adf92d24c76a4c490fc7d09df0211e6bd86a1a70f65c5920f5c1546f7f049b07b611c6cdb208fda295791a4f7202f251c0aa60031e7eba2fb1bd203ec091f73da423c4effacc815f";
			byte[] publicKeyBytes = DatatypeConverter.parseHexBinary(publicKeyString);
			KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
			PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
			byte[] inputData = licenceInfo.toValidationString().getBytes("UTF8");
			Signature dsa = Signature.getInstance("SHA256withDSA", "SUN");
			dsa.initVerify(publicKey);
			dsa.update(inputData, 0, inputData.length);
			boolean result = dsa.verify(signatureToVerify);
			return result;
		} catch (Exception e) {
			LOGGER.error("Error encountered while attempting to verify licence signature.", e);
			return false;
		}
	}
	
	/**
	 * Returns true while endDate is still after the current instant;
	 * getLicenceErrorMessage(Licence, String) reports expiry when this returns false.
	 */
	public boolean isLicenceExpired(Licence licence) {
		return licence.endDate.compareTo(DateTime.now(DateTimeZone.UTC).toDate()) > 0;
	}
	
	/**
	 * Dates in LicenceInfo are epoch milliseconds; true once the end instant lies in the past.
	 */
	public boolean isLicenceExpired(LicenceInfo licence) {
		return new Date(licence.getEndDate()).compareTo(DateTime.now(DateTimeZone.UTC).toDate()) < 0;
	}
	
	/**
	 * A missing cache validity date counts as stale, so a LicenceInfo that never had one set
	 * always fails the staleness check.
	 */
	public boolean isLicenceStale(LicenceInfo licence) {		
		if (licence.getCacheValidityDate() == null){
			return true;
		}		
		return new Date(licence.getCacheValidityDate()).compareTo(DateTime.now(DateTimeZone.UTC).toDate()) < 0;
	}

	public boolean isLicenceNotValidYet(Licence licence) {
		return licence.startDate.compareTo(DateTime.now(DateTimeZone.UTC).toDate()) > 0;
	}
	
	public boolean isLicenceNotValidYet(LicenceInfo licence) {
		return new Date(licence.getStartDate()).compareTo(DateTime.now(DateTimeZone.UTC).toDate()) > 0;
	}

	/**
	 * getLicenceErrorMessage(Licence, true) matches this value against the licence's sysId
	 * entries, so with "n/a" a licence passes only if it lists "n/a" or "*".
	 */
	public String getSoftwareSysId(){
		return "n/a";
	}

	public String getSoftwareDetails(){
		return getSoftwareDetails(Format.TEXT);
	}	
	
	public String getSoftwareDetails(Format format){
		return "n/a";
	}
		
	/**
	 * Prefers the offline licence file; only when that yields null does it fall back to the cached
	 * LicenceInfo. A read error on the cache maps to the not-found message, and a null result
	 * means the deployed licence is usable.
	 */
	public String getLicenceErrorMessage() {
		Licence deployedLicense = getDeployedLicence();
		if (deployedLicense != null){
			return getLicenceErrorMessage(deployedLicense);
		} else {
			try {
				LicenceInfo deployedLicenceInfo = getDeployedLicenceInfo();
				String errorMessage = getLicenceErrorMessage(deployedLicenceInfo);
				return errorMessage;
			} catch (IOException e) {
				return iu.getString("Licence.Error.NoLicenceFound");
			}
		}
	}
	
	public String getLicenceErrorMessage(Licence licence) {
		return getLicenceErrorMessage(licence, true);
	}

	/**
	 * With enforceSysid false, the sysId match is skipped entirely, because a null expected id
	 * satisfies the match.
	 */
	public String getLicenceErrorMessage(Licence licence, boolean enforceSysid) {
		String softwareErrorMessage;
		if (enforceSysid){
			softwareErrorMessage = getLicenceErrorMessage(licence, getSoftwareSysId());
		} else {
			softwareErrorMessage = getLicenceErrorMessage(licence, null);
		}
		return softwareErrorMessage;
	}
	
	
	/**
	 * The checks run in a fixed order and the first failure wins. For example, a licence that is
	 * past its end date and also stale reports Expired, never Stale.
	 */
	public String getLicenceErrorMessage(LicenceInfo licenceInfo) {
		String errorMessage = null;
		if (licenceInfo == null) {
			errorMessage = iu.getString("Licence.Error.NoLicenceFound");
		} else if (!isSignatureValid(licenceInfo)) {
			errorMessage = iu.getString("Licence.Error.InvalidSignature");
		} else if (!licenceInfo.getEnabled()) {
			errorMessage = iu.getString("Licence.Error.NotEnabled");
		} else if(requiredModule != null && !licenceInfo.getModules().contains(requiredModule)) {
			errorMessage = iu.getFormattedString("Licence.Error.MissingModule",requiredModule.toLocalizedString());
		} else if (isLicenceExpired(licenceInfo)) {
		    errorMessage = iu.getFormattedString("Licence.Error.Expired", new java.util.Date(licenceInfo.getEndDate()));
		} else if (isLicenceStale(licenceInfo)) {
		    errorMessage = iu.getString("Licence.Error.Stale");
		} else if (isLicenceNotValidYet(licenceInfo)) {
		    errorMessage = iu.getFormattedString("Licence.Error.NotValidYet", new java.util.Date(licenceInfo.getStartDate()));
		}
		return errorMessage;
	}

	/**
	 * Returns null if the licence passes every check. sysId is treated as a collection, and a "*"
	 * entry matches any expected id.
	 */
	private String getLicenceErrorMessage(Licence licence, String expectedSysId) {
		String errorMessage = null;
		DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

		if (licence == null) {
			errorMessage = iu.getString("Licence.Error.NoLicenceFound");
		} else if (!isSignatureValid(licence)) {
			errorMessage = iu.getString("Licence.Error.InvalidSignature");
		} else {
			boolean matchExpectedSysId = expectedSysId == null || licence.sysId.contains(expectedSysId) || licence.sysId.contains("*");
			if (!matchExpectedSysId) {
				errorMessage = iu.getString("Licence.Error.InvalidIdentifier");
			} else if (!licence.hasModuleType(ModuleType.WORKFLOW)) {
				errorMessage = iu.getString("Licence.Error.InvalidProductWorkflow");
			} else if (!isLicenceExpired(licence)) {
			    errorMessage = iu.getFormattedString("Licence.Error.Expired", licence.endDate);
			} else if (isLicenceNotValidYet(licence)) {
			    errorMessage = iu.getFormattedString("Licence.Error.NotValidYet", licence.startDate);
			}
		}
		return errorMessage;
	}

	/**
	 * Returns null for a missing path, a directory, or a JAXB failure. On success the result is
	 * also stored in the licence field.
	 */
	public Licence readLicenceFromFile(File licenceFile) {
		if (licenceFile.exists() && !licenceFile.isDirectory()){
			try {
				licence = Serializer.deserializeLicence(licenceFile);
			} catch (JAXBException e) {
	            LOGGER.error("Cannot read licence file " + licenceFile, e);
	            LOGGER.error("Unexpected error", e);
	            return null;
			}
		} else {
            LOGGER.error("Licence file " + licenceFile + " does not exist");
            return null;
		}
		return licence;
	}

	/**
	 * Resolution order: the registry value under HKEY_LOCAL_MACHINE, then an existing licence file
	 * in the default paths, then the first existing default directory, then the first directory
	 * that can be created. On Linux, when /etc/selmevik exists but only the home directory holds
	 * licence.bin, the second step returns the home file.
	 */
	public synchronized String getLicenceLocation() {
		String licenceFile = null;
		String registryKey = "SOFTWARE\\Selmevik\\Workflow for Nuix";
		WinReg.HKEY registryHive = null;

		// Try to read from registry
		try {
			registryHive = WinReg.HKEY_LOCAL_MACHINE;
			licenceFile = Advapi32Util.registryGetStringValue(registryHive, registryKey, "LicenceFile");
		} catch (Throwable e) {
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug("Cannot read " + registryKey + " - LicenceFile");
			}
			try {
				licenceFile = Advapi32Util.registryGetStringValue(registryHive, registryKey, "LicenseFile");
			} catch (Throwable e2) {
				if (LOGGER.isDebugEnabled()){
					LOGGER.debug("Cannot read " + registryKey + " - LicenseFile");
				}
			}
		}

		// Try to read from default location
		if (licenceFile == null) {
			for (String licenseDefaultPath : licenseDefaultPaths) {
				String licenceCandidate = licenseDefaultPath + "/" + LICENSE_FILENAME;
				if (Files.exists(Paths.get(licenceCandidate))) {
					licenceFile = licenceCandidate;
					break;
				}
			}
		}
						
		// Try to read from default directory
		if (licenceFile == null) {
			// No file exists anywhere, so the first existing directory is chosen; the caller may
			// create the file there later.
			for (String licenseDefaultPath : licenseDefaultPaths) {
				if (Files.exists(Paths.get(licenseDefaultPath))) {
					licenceFile = licenseDefaultPath + "/" + LICENSE_FILENAME;
					break;
				}
			}
		}
		
		// Try to create default directory
		if (licenceFile == null) {
			for (String licenseDefaultPath : licenseDefaultPaths) {
				try{
					// mkdirs reports failure through its ignored return value, so this loop stops
					// at the first path unless mkdirs throws; the catch only handles a thrown
					// error.
					new File(licenseDefaultPath).mkdirs();	
					licenceFile = licenseDefaultPath + "/" + LICENSE_FILENAME;
					break;
				} catch (Throwable e) {
					if (Files.exists(Paths.get(licenseDefaultPath))) {
						licenceFile = licenseDefaultPath + "/" + LICENSE_FILENAME;
						break;
					} else {
						if (LOGGER.isDebugEnabled()){
							LOGGER.debug("Cannot create directory " + licenseDefaultPath);
						}
					}
				}
			}
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Licence file location: " + licenceFile);
		}		

		return licenceFile;
		
	}
	
	/**
	 * Same three-step search as getLicenceLocation, without the registry lookup. It is used for
	 * the credentials and licenseInfo files, so they resolve into the same directory preference.
	 */
	public synchronized String getLocation(String fileName) {
		String filePath = null;
		// Try to read from default location
		if (filePath == null) {
			for (String licenseDefaultPath : licenseDefaultPaths) {
				String licenceCandidate = licenseDefaultPath + "/" + fileName;
				if (Files.exists(Paths.get(licenceCandidate))) {
					filePath = licenceCandidate;
					break;
				}
			}
		}
						
		// Try to read from default directory
		if (filePath == null) {
			for (String licenseDefaultPath : licenseDefaultPaths) {
				if (Files.exists(Paths.get(licenseDefaultPath))) {
					filePath = licenseDefaultPath + "/" + fileName;
					break;
				}
			}
		}
		
		// Try to create default directory
		if (filePath == null) {
			for (String licenseDefaultPath : licenseDefaultPaths) {
				try{
					new File(licenseDefaultPath).mkdirs();	
					filePath = licenseDefaultPath + "/" + fileName;
					break;
				} catch (Throwable e) {
					if (Files.exists(Paths.get(licenseDefaultPath))) {
						filePath = licenseDefaultPath + "/" + fileName;
						break;
					} else {
						if (LOGGER.isDebugEnabled()){
							LOGGER.debug("Cannot create directory " + licenseDefaultPath);
						}
					}
				}
			}
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("File location: " + filePath);
		}		

		return filePath;
		
	}

	/**
	 * A missing licence makes getDeployedLicence return null; the resulting exception from
	 * toString is caught and logged as no licence.
	 */
	public void logLicense() {
		try {
			LOGGER.info("Licence file location: " + getLicenceLocation());
			LOGGER.info(getDeployedLicence().toString());
		} catch (Exception e) {
			LOGGER.info("No license detected");
		}
	}
	
	public Licence getDeployedLicence() {
		return readLicenceFromFile(new File(getLicenceLocation()));
	}

	/**
	 * Reads the LicenceInfo cached by cacheLicenseInfo; an unreadable or missing file surfaces as
	 * IOException.
	 */
	public LicenceInfo getDeployedLicenceInfo() throws IOException {
		LicenceInfo deployedLicenceInfo = serializerUtils.deserialize(Paths.get(getLocation(LICENSE_INFO_FILENAME)), new GenericType<LicenceInfo>(){});
		return deployedLicenceInfo;
	}
	
	/**
	 * Writes the offline licence and then removes the credentials and cached LicenceInfo, so the
	 * offline file becomes the only deployed licence source.
	 */
	public void setDeployedLicence(Licence licence) throws IOException, JAXBException {
		File licenceFile = new File(getLicenceLocation());
		File licensePathFile = licenceFile.getParentFile();
		if (!licensePathFile.exists()){
			licensePathFile.mkdirs();
		}
		if (licenceFile.exists()) {
			licenceFile.delete();
		}
		Serializer.serializeLicence(licence, licenceFile);
		clearDeployedCredentials();
	}

	/**
	 * The key is encrypted on a clone, so the caller's Credentials keeps its plaintext key. After
	 * writing, the offline licence file is deleted so that server-based licensing takes over.
	 */
	public void setDeployedCredentials(Credentials credentials) throws IOException, JAXBException {
		File credentialsFile = new File(getLocation(CREDENTIALS_FILENAME));
		File licensePathFile = credentialsFile.getParentFile();
		if (!licensePathFile.exists()){
			licensePathFile.mkdirs();
		}
		if (credentialsFile.exists()) {
			credentialsFile.delete();
		}
		SerializerUtils serializerUtils = new SerializerUtils();
		Credentials clonedCredentials = credentials.clone();
		
		clonedCredentials.setLicenseKey(encryptor.encrypt(credentials.getLicenseKey()));
		serializerUtils.serialize(clonedCredentials, Paths.get(credentialsFile.getAbsolutePath()));
		clearDeployedLicense();	
	}
	private void clearDeployedLicense(){
		File licenceFile = new File(getLicenceLocation());
		if (licenceFile.exists()) {
			licenceFile.delete();
		}
	}
	
	/**
	 * Removes both server-side artifacts, the credentials and the cached LicenceInfo, because they
	 * would be stale against a newly deployed offline licence.
	 */
	private void clearDeployedCredentials(){
		File credentialsFile = new File(getLocation(CREDENTIALS_FILENAME));
		if (credentialsFile.exists()) {
			credentialsFile.delete();
		}
		File licenseInfoFile = new File(getLocation(LICENSE_INFO_FILENAME));
		if (licenseInfoFile.exists()) {
			licenseInfoFile.delete();
		}
	}

	public LicenceInfo getServerLicenseInfo(Credentials credentials, DiagnosticLevel diagnosticLevel, Set<Edition> allowedEditions) throws IOException {
		ServerRestClient updatedServerRestClient = null;
		if (credentials.getLicenseId().contains(":")){
	        String [] splits = credentials.getLicenseId().split(":");
	        updatedServerRestClient = new ServerRestClient("https://"+splits[0], splits[1], credentials.getLicenseKey(), "", diagnosticLevel);
		} else {
			updatedServerRestClient = new ServerRestClient(credentials.getLicenseId(), credentials.getLicenseKey(), "", diagnosticLevel);			
		}
		LicenceInfo licenceInfo = updatedServerRestClient.getLicenseInfo();
		updatedServerRestClient.close();

		String edition = "N/A";
		if (licenceInfo != null && allowedEditions.contains(licenceInfo.getEdition())){
			return licenceInfo;
		} else {
			if (licenceInfo != null) edition = licenceInfo.getEdition().toLocalizedString();
			throw new IOException(iu.getFormattedString( "License.IncorrectEdition", edition));
		}
	}
	
	/**
	 * Takes the diagnostic level from the global Options.
	 */
	public LicenceInfo getServerLicenseInfo(Credentials credentials, Set<Edition> allowedEditions) throws IOException {
		return getServerLicenseInfo(credentials, Options.getInstance().getDiagnosticLevel(), allowedEditions);
	}	
	
	public LicenceInfo getServerLicenseInfo(SelmevikLicenceModel selmevikLicenceModel, Set<Edition> allowedEditions) throws IOException {
		return getServerLicenseInfo(selmevikLicenceModel.getCredentials(), selmevikLicenceModel.getDiagnosticLevel(), allowedEditions);
	}
	
	/**
	 * Stores the server result where getDeployedLicenceInfo and the error-message fallback will
	 * read it.
	 */
	public void cacheLicenseInfo(LicenceInfo licenceInfo) throws IOException{
		serializerUtils.serialize(licenceInfo, Paths.get(getLocation(LICENSE_INFO_FILENAME)));
	}

	/**
	 * Builds a stable UUID from the licence. The high 64 bits are the first 8 bytes of "|" + id
	 * padded with spaces; for id "AB12" the text is "|AB12" plus three spaces. The low 64 bits
	 * come from the last 16 hex digits (8 bytes) of the signature. A signature shorter than 16
	 * characters throws, which convert catches.
	 */
	private String getIdFromLicence(Licence licence){
		String uuidText = "|" + licence.id + "        ";
		uuidText = uuidText.substring(0, 8);
		ByteBuffer byteBuffer = ByteBuffer.wrap(uuidText.getBytes());
		long mostSigBits = byteBuffer.getLong();

		String signature;
		// Unlike isSignatureValid, an empty signatureV2 also falls back to the legacy signature
		// here.
		if (licence.signatureV2 != null && licence.signatureV2.length() != 0){
			signature = licence.signatureV2;
		} else {
			signature = licence.signature;
		}
		byte[] bytes = DatatypeConverter.parseHexBinary(signature.substring(signature.length() - 16));
		byteBuffer = ByteBuffer.wrap(bytes);
		long leastSigBits = byteBuffer.getLong();
		UUID uuid = new UUID(mostSigBits, leastSigBits);
		return uuid.toString();
	}	

	/**
	 * Uses the embedded licenseInfo JSON when it parses and its own signature verifies; otherwise
	 * it synthesizes an offline LicenceInfo from the Licence fields. Either way the returned
	 * object has a null signature, so it will fail isSignatureValid(LicenceInfo).
	 */
	public LicenceInfo convert(Licence licence){
		LicenceInfo licenceInfo = null;
        if (licence.licenseInfo != null){
            Gson gson = new Gson();
            licenceInfo = gson.fromJson(licence.licenseInfo, LicenceInfo.class);
            if (licenceInfo != null){
            	// Set before verification; this assumes the cache validity date is not part of the
            	// LicenceInfo validation string.
            	licenceInfo.setCacheValidityDate(licence.endDate.getTime());
            	if(!LicenceFactory.getInstance().isSignatureValid(licenceInfo)){
            		licenceInfo = null;
            	} 
            }
        }  
        // Fallback path: the entry is always offline and enabled, its cache validity equals the
        // end date, and its name is the licence id.
        if(licenceInfo == null){        	
        	licenceInfo = new LicenceInfo();
        	licenceInfo.setStartDate(licence.startDate.getTime());
        	licenceInfo.setEndDate(licence.endDate.getTime());        	
        	licenceInfo.setCacheValidityDate(licence.endDate.getTime());        	
        	licenceInfo.setDescription("");
        	licenceInfo.setOffline(true);
    		String id;
    		// If a derived id cannot be made, a random one is used instead, so the id then differs
    		// on every conversion.
    		try {
        		id = getIdFromLicence(licence);
			} catch (Exception e) {
				LOGGER.warn("Cannot get UUID from signature", e);
				id = UUID.randomUUID().toString();
			}
        	licenceInfo.setId(id);
        	Set<ModuleType> moduleTypes = new HashSet<>();
        	WorkerClass workerClass = null;
        	// Each module overwrites the edition and worker class, so the last module with a
        	// name-compatible value decides both. Module types accumulate in a set, which drops
        	// duplicates.
        	for (Module module : licence.getModules()) {
				try {			        	
					licenceInfo.setEdition(Edition.valueOf(module.getEdition().name()));
				} catch (IllegalArgumentException e) {
					LOGGER.warn("Cannot get edition from " + module.getEdition(), e);
				}  
        		moduleTypes.add(module.getModuleType());
        		
				try {			
					workerClass = WorkerClass.valueOf(module.getWorkerClass().name());
				} catch (IllegalArgumentException e) {
					LOGGER.warn("Cannot get worker class from " + module.getWorkerClass(), e);
				}          		
			}
        	Set<NuixLicense> nuixLicenses = new HashSet<>();
        	// One NuixLicense per sysId entry, all sharing the single worker class chosen above
        	// and leaving count and description unset.
        	for (String sysId : licence.sysId) {
        		NuixLicense nuixLicense = new NuixLicense();
        		nuixLicense.setSysId(sysId);
        		nuixLicense.setWorkerClass(workerClass);
        		nuixLicense.setWorkerCount(null);
        		nuixLicense.setDescription(null);
        		nuixLicenses.add(nuixLicense);
			}
        	licenceInfo.setNuixLicenses(nuixLicenses);
        	licenceInfo.setModules(moduleTypes);
        	licenceInfo.setEnabled(true);
        	licenceInfo.setName(licence.id);      	
        }
        licenceInfo.setSignature(null);
        return licenceInfo;
	}
	
	
}
