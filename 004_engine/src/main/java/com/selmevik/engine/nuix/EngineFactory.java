/*
 * Builds Nuix engines from one shared global container, either unlicensed or licensed from a
 * dongle, a cloud server or a network licence server. Each create method first writes process-wide
 * system properties (library directory, log4j file, caller flags) and then asks the container for
 * a new engine, so a later call overwrites values set by an earlier one. The licensed variants
 * register credential and certificate-trust callbacks where needed, then ask the licensor for
 * available licences, skip those that fail the server, filter or worker checks, and acquire the
 * first one that passes. Every engine created is kept in a list so close() can shut them all down.
 * Failures reach the caller as IOException or NuixLicenseException.
 */
package com.selmevik.engine.nuix;

import com.selmevik.automate.utils.models.api.nuixlicensesource.RelayType;
import com.selmevik.automate.utils.models.api.nuixlicensesource.SourceType;
import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.NameResolver;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.engine.EngineConfiguration;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.DatatypeConverter;

import nuix.engine.AvailableLicence;
import nuix.engine.CertificateTrustCallbackInfo;
import nuix.engine.CredentialsCallback;
import nuix.engine.CredentialsCallbackInfo;
import nuix.engine.Engine;
import nuix.engine.GlobalContainer;
import nuix.engine.GlobalContainerFactory;
import nuix.engine.Licensor;

/**
 * Closeable owner of the engines it creates; getInstance hands out one lazily built shared
 * factory, but the public constructor still lets callers build separate factories, each with its
 * own container and engine list.
 */
public class EngineFactory implements Closeable {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EngineFactory.class);
    /**
     * Message bundle used for the localized texts placed in thrown exceptions and certificate
     * errors.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance(
            "SchedulerText");

    /**
     * Created once per factory instance when the field is initialised; every engine this factory
     * makes comes from this container.
     */
    private GlobalContainer container = GlobalContainerFactory.newContainer();
    private static EngineFactory instance = null;
    private EngineConfiguration configuration;

    /**
     * Synchronized so concurrent first calls build one instance; the configuration passed on the
     * first call is kept, and the arguments of every later call are ignored.
     */
    public static synchronized EngineFactory getInstance(EngineConfiguration configuration) {
        if ( instance == null ) {
            instance = new EngineFactory( configuration );
        }

        return instance;
    }

    /**
     * Resolves socket addresses to sets of names within the configured timeout; the network path
     * uses it to compare the requested licence server with the server that actually answers.
     */
    private NameResolver nameResolver;

    /**
     * Gets each engine right after newEngine succeeds, before any licence is sought, so engines
     * whose licensing later fails are still closed by close().
     */
    private List<Engine> engines;

    public EngineFactory(EngineConfiguration configuration) {
        this.configuration = configuration;
        nameResolver = new NameResolver( configuration.getNameResolutionTimeout() );
        engines = new ArrayList<Engine>();
    }

    /**
     * Creates an engine with no "user" entry and no licensor step. nuixFlags must not be null
     * because it is iterated, and the log4j path is turned into an absolute file URI, so a
     * relative path resolves against the working directory.
     */
    public Engine createUnlicensedEngine(String engineUserDataDir, String log4jConfigurationFile, String nuixLibPath, Map<String, String> nuixFlags) {
        Engine engine 			= null;
        // These properties are set before newEngine so they are already in place when the
        // container builds the engine.
        System.setProperty("nuix.libdir", nuixLibPath);

        System.setProperty("log4j.configuration", new File(log4jConfigurationFile).toURI().toString());

        Iterator<Map.Entry<String, String>> it = nuixFlags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            System.setProperty(pair.getKey(), pair.getValue());
        }

        Map<Object, Object> engineConfiguration = new HashMap<Object, Object>();
        // A semicolon-separated list becomes paths, e.g. "C:\a;;D:\b" gives [C:\a, D:\b].
        engineConfiguration.put("userDataDirs", getPathsFromString( engineUserDataDir ));
        engine = container.newEngine(engineConfiguration);

        engines.add(engine);

        return engine;
    }

    /**
     * Licenses from a dongle. Unlike the cloud and network variants, the worker check runs before
     * the filter, the filter also matches the licence's toString(), and the acquisition arguments
     * stay empty, so no worker count is requested.
     */
    public Engine createEngineWithDongleLicence(
            String engineName,
            Version nuixVersion,
            String filter,
            String engineUserName,
            String engineUserDataDir,
            String log4jConfigurationFile,
            int nuixWorkers,
            int minWorkers,
            String nuixLibPath,
            Map<String, String> nuixFlags) throws IOException, NuixLicenseException {

        Engine					engine 			= null;
        List<String>			errorMessages 	= new ArrayList<String>();

        try {
            System.setProperty("nuix.libdir", nuixLibPath);

            System.setProperty("log4j.configuration", new File(log4jConfigurationFile).toURI().toString());

            // Caller flags are applied before the licensor config is built, so a flag named
            // nuix.licence.handlers is picked up by setLicenseSourceFromFlag below.
            Iterator<Map.Entry<String, String>> it = nuixFlags.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                System.setProperty(pair.getKey(), pair.getValue());
            }
            Map<Object, Object> engineConfiguration = new HashMap<Object, Object>();
            engineConfiguration.put("user", engineUserName);
            engineConfiguration.put("userDataDirs", getPathsFromString( engineUserDataDir ));

            engine = this.container.newEngine(engineConfiguration);

            engines.add(engine);

            Licensor licensor =  engine.getLicensor();

            Map<Object, Object> licensorConfiguration = new HashMap<Object, Object>();

            // Default source; setLicenseSourceFromFlag replaces it when the nuix.licence.handlers
            // property is set.
            licensorConfiguration.put("sources", "dongle");

            setLicenseSourceFromFlag(licensorConfiguration);

            LOGGER.info("Engine " + engineName + " scanning for licenses");

            Iterable<AvailableLicence> availableLicenses = null;
            availableLicenses = licensor.findAvailableLicences(licensorConfiguration);

            if ( availableLicenses != null ) {
                for(AvailableLicence availableLicense : availableLicenses ) {

                    LOGGER.info("Engine " + engineName + " discovered licence " + availableLicense);

                    Map<Object, Object> licenseAcquisitionArgs = new HashMap<Object, Object>();

                    Integer availableWorkers = availableLicense.getWorkers();

                    // A licence reporting no worker count counts as insufficient; with minWorkers
                    // 4 a licence offering 2 is skipped.
                    if ( availableWorkers == null || availableWorkers < minWorkers ) {
                        LOGGER.info( "Licence does not have sufficient workers, required " + minWorkers + ", available " + availableWorkers );
                        continue;
                    }

                    // A null or empty filter accepts every licence; otherwise a case-insensitive
                    // substring match on any one field is enough, e.g. filter "ABC" matches short
                    // name "abc-workstation".
                    if ( filter != null && filter.length() > 0 ) {
                        if ( !availableLicense.toString().toLowerCase().contains( filter.toLowerCase() ) &&
                                !availableLicense.getShortName().toLowerCase().contains( filter.toLowerCase() ) &&
                                !availableLicense.getDescription().toLowerCase().contains( filter.toLowerCase() ) ) {
                            LOGGER.info( "Licence " + availableLicense.toString() + " / " + availableLicense.getShortName() + " / " + availableLicense.getDescription() + " does not match filter " + filter );
                            continue;
                        }
                    }

                    // The first licence that passes is acquired and the engine is returned at
                    // once; later licences are not examined.
                    availableLicense.acquire(licenseAcquisitionArgs);

                    LOGGER.info( "Engine " + engineName + " acquired license " + availableLicense );

                    return engine;
                }
            }

            if ( errorMessages.size() > 0 ) {
                throw new IOException( String.join(", ", errorMessages.get(0) ));
            }

            // Reached when no licence passed the checks or the licensor returned null.
            throw new NuixLicenseException();
        } catch( IOException e ) {
            throw e;
        } catch( NuixLicenseException e ) {
            throw e;
        } catch (Throwable t) {
            NuixLicenseException e = new NuixLicenseException( t );
            throw e;
        }
    }

    /**
     * Turns a semicolon-separated string into paths: null becomes an empty list, and empty
     * segments from leading, trailing or doubled separators are dropped. Paths.get can throw
     * InvalidPathException on a bad segment; in the licensed methods the catch-all wraps that in
     * NuixLicenseException.
     */
    private List<Path> getPathsFromString( String engineUserDataDir ) {
        if ( engineUserDataDir == null ) {
            engineUserDataDir = "";
        }

        String[]   engineUserDataDirs    = engineUserDataDir.split( ";" );

        List<Path> userDataDirs = new ArrayList<Path>();
        for( String path : engineUserDataDirs ) {
            if ( path.length() > 0 ) {
                userDataDirs.add( Paths.get( path ) );
            }
        }

        return userDataDirs;
    }

    /**
     * Public entry for cloud licensing: it takes the flag for clearing cached credentials from the
     * configuration. Being synchronized on the factory, it runs one at a time with the network
     * variant.
     */
    public synchronized Engine createEngineWithCloudLicence(
            String engineName,
            String filter,
            String engineUserName,
            String engineUserDataDir,
            String log4jConfigurationFile,
            String licenceUserName,
            String licencePassword,
            Integer nuixWorkers,
            Integer minWorkers,
            String nuixLibPath,
            Map<String, String> nuixFlags) throws IOException, NuixLicenseException {
        return createEngineWithCloudLicence(engineName, filter, engineUserName, engineUserDataDir, log4jConfigurationFile, licenceUserName, licencePassword, nuixWorkers, minWorkers, nuixLibPath, nuixFlags, this.configuration.shouldDeleteCachedClsCredentials());
    }

    /**
     * Replaces the "sources" entry with the nuix.licence.handlers property when set; otherwise the
     * method-specific default stays.
     */
    private void setLicenseSourceFromFlag(Map<Object, Object> licensorConfiguration){
        String licenseHandlers = System.getProperty("nuix.licence.handlers");
        if(licenseHandlers!=null){
            LOGGER.info("Setting Engine nuix.licence.handlers: " + licenseHandlers);
            licensorConfiguration.put("sources", licenseHandlers);
        }
    }

    /**
     * Cloud licensing worker. When deleteCachedClsCredentials is true it clears cookies (only if
     * the configuration allows it) and deletes the secret stores, then calls itself once with
     * false, so the cleanup runs at most once per request.
     */
    private Engine createEngineWithCloudLicence(
            String engineName,
            String filter,
            String engineUserName,
            String engineUserDataDir,
            String log4jConfigurationFile,
            String licenceUserName,
            String licencePassword,
            Integer nuixWorkers,
            Integer minWorkers,
            String nuixLibPath,
            Map<String, String> nuixFlags,
            boolean deleteCachedClsCredentials) throws IOException, NuixLicenseException {
        Engine					engine 			= null;
        List<String>			errorMessages 	= new ArrayList<String>();

        if ( deleteCachedClsCredentials ) {
            clearCookies();
            deleteSecretStore();
            return createEngineWithCloudLicence(engineName, filter, engineUserName, engineUserDataDir, log4jConfigurationFile, licenceUserName, licencePassword, nuixWorkers, minWorkers, nuixLibPath, nuixFlags, false);
        }

        try {
            System.setProperty("nuix.libdir", nuixLibPath);

            System.setProperty("log4j.configuration", new File(log4jConfigurationFile).toURI().toString());

            Iterator<Map.Entry<String, String>> it = nuixFlags.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                System.setProperty(pair.getKey(), pair.getValue());
            }

            Map<Object, Object> engineConfiguration = new HashMap<Object, Object>();
            engineConfiguration.put("user", engineUserName);
            engineConfiguration.put("userDataDirs", getPathsFromString( engineUserDataDir ));

            engine = this.container.newEngine(engineConfiguration);

            engines.add(engine);

            // Answers each credential request with the licence user name and password; the asking
            // server's address is only logged.
            engine.whenAskedForCredentials(new CredentialsCallback() {
                @Override
                public void execute(CredentialsCallbackInfo credentialsCallbackInfo) {
                    LOGGER.info("Engine " + engineName + " NMS " + credentialsCallbackInfo.getAddress().toString() + " asked for credentials");

                    credentialsCallbackInfo.setUsername(licenceUserName);
                    credentialsCallbackInfo.setPassword(licencePassword);
                }
            });

            // Every certificate-trust request is refused and a localized message is recorded. If
            // no licence is acquired, that message later becomes an IOException.
            engine.whenAskedForCertificateTrust((CertificateTrustCallbackInfo certificateTrustCallbackInfo) -> {
                errorMessages.add(iu.getString("EngineFactory.NmsCertificateNotTrusted"));
                certificateTrustCallbackInfo.setTrusted(false);
            });

            Licensor licensor =  engine.getLicensor();

            Map<Object, Object> licensorConfiguration = new HashMap<Object, Object>();

            licensorConfiguration.put("sources", "cloud-server");

            setLicenseSourceFromFlag(licensorConfiguration);

            LOGGER.info("Engine " + engineName + " scanning for licenses");

            Iterable<AvailableLicence> availableLicenses = null;
            // Ends up holding the most recent worker-shortage warning if there was one, otherwise
            // the first filter-mismatch warning.
            String lastWarning = null;
            availableLicenses = licensor.findAvailableLicences(licensorConfiguration);

            if ( availableLicenses != null ) {

                for(AvailableLicence availableLicense : availableLicenses ) {
                    LOGGER.info("Engine " + engineName + " discovered licence " + availableLicense);

                    Map<Object, Object> licenseAcquisitionArgs = new HashMap<Object, Object>();

                    Integer availableWorkers = availableLicense.getWorkers();

                    // Filtering here checks only short name and description, and it runs before
                    // the worker check.
                    if ( filter != null && filter.length() > 0 ) {
                        if ( !availableLicense.getShortName().toLowerCase().contains( filter.toLowerCase() ) &&
                                !availableLicense.getDescription().toLowerCase().contains( filter.toLowerCase() ) ) {
                            // Only the first filter mismatch is recorded, so a later
                            // worker-shortage warning can still replace it.
                            if ( lastWarning == null ) {
                                lastWarning = iu.getFormattedString( "EngineFactory.LicenceDoesNotMatchFilter", filter );
                            }
                            LOGGER.info( "Licence does not match filter " + filter );
                            continue;
                        }
                    }

                    // minWorkers is unboxed here and nuixWorkers just below; a null value raises
                    // NullPointerException, which the catch-all wraps in NuixLicenseException.
                    if ( availableWorkers == null || availableWorkers < minWorkers ) {
                        lastWarning = iu.getFormattedString( "EngineFactory.RequiredAvailableWorkers", new Object[] {minWorkers, availableWorkers} );
                        LOGGER.info( "Licence does not have sufficient workers: required " + minWorkers +  " / available " + availableWorkers  );
                        continue;
                    }

                    // Asks for no more workers than the licence offers, e.g. 8 available and 4
                    // requested gives 4, and 3 available and 4 requested gives 3.
                    if ( availableLicense.canChooseWorkers() ) {
                        licenseAcquisitionArgs.put("workerCount", Math.min( availableWorkers, nuixWorkers) );
                    }

                    availableLicense.acquire(licenseAcquisitionArgs);

                    LOGGER.info("Engine " + engineName + " acquired license " + availableLicense);

                    return engine;
                }
            }

            // A refused certificate takes precedence over licence warnings, and only the first
            // recorded message is used.
            if ( errorMessages.size() > 0 ) {
                throw new IOException( String.join(", ", errorMessages.get(0) ));
            }

            if ( lastWarning != null ) {
                throw new NuixLicenseException( lastWarning );
            }

            throw new NuixLicenseException();
        } catch( IOException e ) {
            throw e;
        } catch( NuixLicenseException e ) {
            throw e;
        } catch (Throwable t) {
            NuixLicenseException e = new NuixLicenseException( t );
            throw e;
        }
    }

    /**
     * Runs only when the configuration is present and enables cookie deletion. The TreeSet removes
     * duplicate paths, for instance when two locations resolve to the same folder. If an
     * environment variable is unset, getenv returns null and the path starts with "null", which
     * normally does not exist and is skipped.
     */
    private void clearCookies() {
        if ( this.configuration != null && this.configuration.getDeleteCookiesWhenInitializingEngine() ) {
            Set<Path> cookieFolders = new TreeSet<Path>();

            cookieFolders.add( Paths.get( System.getenv("APPDATA") + "\\Nuix\\Cookies2" ) );
            cookieFolders.add( Paths.get( System.getenv("PROGRAMDATA") + "\\Nuix\\Cookies2" ) );
            cookieFolders.add( Paths.get( System.getProperty("user.home") + "/.nuix/Cookies2" ) );

            for( Path cookieFolder : cookieFolders ) {
                if ( cookieFolder.toFile().exists() ) {
                    LOGGER.info("Deleting contents of " + cookieFolder.toFile().getAbsolutePath());
                    // Only entries directly inside the folder are deleted; File.delete does not
                    // recurse, so a non-empty subfolder stays.
                    File[] cookieFiles = cookieFolder.toFile().listFiles();
                    if ( cookieFiles != null ) {
                        for( File cookieFile : cookieFiles ) {
                            try {
                                LOGGER.info("Deleting " + cookieFile.getAbsolutePath());
                                // File.delete reports failure by returning false, which is not
                                // checked; the catch only handles thrown errors such as
                                // SecurityException.
                                cookieFile.delete();
                            } catch (Throwable t) {
                                LOGGER.error("Cannot delete file", t);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Deletes the default_v2.jks secret store in the three locations whenever it is called,
     * without the configuration check that clearCookies makes. The message is logged before the
     * delete runs.
     */
    private void deleteSecretStore() {
        Set<Path> secretStores = new TreeSet<Path>();

        secretStores.add( Paths.get( System.getenv("APPDATA") + "\\Nuix\\SecretStore\\default_v2.jks" ) );
        secretStores.add( Paths.get( System.getenv("PROGRAMDATA") + "\\Nuix\\SecretStore\\default_v2.jks" ) );
        secretStores.add( Paths.get( System.getProperty("user.home") + "/.nuix/SecretStore/default_v2.jks" ) );

        for( Path secretStorePath : secretStores ) {
            if ( secretStorePath.toFile().exists() ) {
                try {
                    LOGGER.info("The SecretStore " + secretStorePath.toFile().getAbsolutePath() + " was deleted");
                    secretStorePath.toFile().delete();
                } catch (Throwable t) {
                    LOGGER.error("Cannot delete " + secretStorePath.toFile().getAbsolutePath(), t);
                }
            }
        }
    }

    /**
     * Licenses from a licence server, directly or through a local relay. Cookies are cleared
     * first, the password must be non-empty, and the requested server's names are resolved once.
     * Those names are then used both to gate credential answers and to accept only licences whose
     * source resolves to the same server.
     */
    public synchronized Engine createEngineWithNetworkLicence(
            String engineName,
            Version nuixVersion,
            RelayType relayType,
            String filter,
            String nuixLicenceServerName,
            Integer nuixLicenceServerPort,
            String engineUserName,
            String engineUserDataDir,
            String log4jConfigurationFile,
            String licenceUserName,
            String licencePassword,
            Integer nuixWorkers,
            Integer minWorkers,
            String nuixLibPath,
            Map<String, String> nuixFlags,
            SourceType sourceType,
            Set<String> whitelistedCertificates) throws IOException, NuixLicenseException {

        clearCookies();

        Engine					engine 			= null;
        List<String>			errorMessages 	= new ArrayList<String>();

        try {

            // Checked inside the try so the IOException passes through the first catch unchanged.
            if ( licencePassword == null || licencePassword.length() == 0 ) {
                throw new IOException( iu.getString( "EngineFactory.NuixLicenceSourcePasswordInvalid" ) );
            }

            // A null port makes the text end in ":null" here, and intValue() below then throws
            // NullPointerException, which is wrapped.
            System.setProperty("nuix.registry.servers", nuixLicenceServerName + ":" + nuixLicenceServerPort);
            System.setProperty("nuix.libdir",nuixLibPath);

            System.setProperty("log4j.configuration", new File(log4jConfigurationFile).toURI().toString());

            InetSocketAddress nmsRequestedAddress = new InetSocketAddress(nuixLicenceServerName, nuixLicenceServerPort.intValue() );
            Set<String> nmsRequestedNames = nameResolver.resolveName( nmsRequestedAddress );

            // Caller flags are applied after nuix.registry.servers and nuix.libdir, so a flag with
            // the same key replaces those values.
            Iterator<Map.Entry<String, String>> it = nuixFlags.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                System.setProperty(pair.getKey(), pair.getValue());
            }

            Map<Object, Object> engineConfiguration = new HashMap<Object, Object>();
            engineConfiguration.put("user", engineUserName);
            engineConfiguration.put("userDataDirs", getPathsFromString( engineUserDataDir ));

            engine = this.container.newEngine(engineConfiguration);

            engines.add(engine);

            // Credentials are only supplied when the asking server's resolved names are
            // network-equivalent to the requested ones; otherwise the callback leaves the username
            // and password unset.
            engine.whenAskedForCredentials(new CredentialsCallback() {
                @Override
                public void execute(CredentialsCallbackInfo credentialsCallbackInfo) {
                    Set<String> nmsObtainedNames = nameResolver.resolveName( credentialsCallbackInfo.getAddress() );

                    LOGGER.info("Engine " + engineName + " NMS " + String.join("/",nmsObtainedNames) + " asked for credentials, expected " + String.join("/",nmsRequestedNames));

                    if ( nameResolver.namesNetworkEquivalent(nmsObtainedNames, nmsRequestedNames) ) {
                        LOGGER.info("Engine " + engineName + " NMS " + credentialsCallbackInfo.getAddress().toString() + " authenticating as " + licenceUserName);
                        credentialsCallbackInfo.setUsername(licenceUserName);
                        credentialsCallbackInfo.setPassword(licencePassword);
                    } else {
                        LOGGER.info("Engine " + engineName + " NMS mismatched server name/IP, skipping");
                    }
                }
            });

            // Trusts a certificate only if the SHA-256 of the DER encoding of the last certificate
            // in the chain, as lowercase hex, is in the whitelist. Whitelist entries therefore
            // need to be 64 lowercase hex characters without separators. An empty chain or a
            // hashing failure leaves the fingerprint null, and the certificate is then refused
            // with a message that has no fingerprint.
            engine.whenAskedForCertificateTrust((CertificateTrustCallbackInfo certificateTrustCallbackInfo) -> {

                String fingerprint = null;

                if ( certificateTrustCallbackInfo.getCertificateChain().size() > 0 ) {
                    X509Certificate certificate = (X509Certificate) certificateTrustCallbackInfo.getCertificateChain().get( certificateTrustCallbackInfo.getCertificateChain().size() - 1 );
                    try {
                        fingerprint = DatatypeConverter.printHexBinary(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())).toLowerCase();
                    } catch (NoSuchAlgorithmException e) {
                        LOGGER.error( "Unexpected error", e );
                    } catch (CertificateEncodingException e) {
                        LOGGER.error( "Unexpected error", e );
                    }
                }

                if ( fingerprint != null ) {

                    if ( whitelistedCertificates != null && whitelistedCertificates.contains( fingerprint ) ) {
                        certificateTrustCallbackInfo.setTrusted(true);
                        return;
                    }
                }

                if ( fingerprint != null ) {
                    // Includes the fingerprint in the message so the user can add it to the
                    // whitelist.
                    errorMessages.add( iu.getFormattedString("EngineFactory.NmsCertificateNotTrustedPleaseWhitelist", fingerprint ) );
                } else {
                    errorMessages.add( iu.getString("EngineFactory.NMSCertificateNotTrustedNullFingerprint") );
                }

                certificateTrustCallbackInfo.setTrusted(false);

            });

            boolean usingRelay = false;

            Licensor licensor =  engine.getLicensor();

            Map<Object, Object> licensorConfiguration = new HashMap<Object, Object>();

            // RELAY_CLS_AUTH and RELAY_NMS_AUTH select relay sources and switch on URL parsing of
            // locations; null or NONE selects "server". Any other RelayType leaves "sources" unset
            // unless the nuix.licence.handlers property provides it.
            if ( relayType != null && !RelayType.NONE.equals( relayType ) ) {
                if ( RelayType.RELAY_CLS_AUTH.equals( relayType ) ) {
                    usingRelay = true;
                    licensorConfiguration.put("sources", "local-relay-server-cls-users");
                } else if ( RelayType.RELAY_NMS_AUTH.equals(relayType) ){
                    usingRelay = true;
                    licensorConfiguration.put("sources", "local-relay-server-local-users");
                }
            } else {
                licensorConfiguration.put("sources", "server");
            }

            setLicenseSourceFromFlag(licensorConfiguration);

            LOGGER.info("Engine " + engineName + " scanning for licenses");

            Iterable<AvailableLicence> availableLicenses = null;
            String lastWarning = null;
            availableLicenses = licensor.findAvailableLicences(licensorConfiguration);

            if ( availableLicenses != null ) {
                for(AvailableLicence availableLicense : availableLicenses ) {
                    LOGGER.info("Engine " + engineName + " discovered licence " + availableLicense + " from " + availableLicense.getSource().getLocation() );

                    String location = null;
                    if ( usingRelay ) {
                        // Relay sources report a URL; keep only the host:port part
                        location = availableLicense.getSource().getLocation();
                        location = location.toLowerCase().replace("https://", "");
                        location = location.split("/")[0];
                    } else {
                        // Non-relay sources are used as reported, for example "host:27443".
                        location = availableLicense.getSource().getLocation();
                    }

                    String[] 		locationSplits 		= location.split(":");
                    InetSocketAddress obtainedAddress     = null;

                    // A location without a port (index out of bounds) or with a non-numeric port
                    // falls back to the whole unstripped location with port 27443, e.g. "licsrv"
                    // becomes ("licsrv", 27443).
                    try {
                        obtainedAddress = new InetSocketAddress(locationSplits[0], Integer.parseInt( locationSplits[1] ) );
                    } catch( Exception e ) {
                        LOGGER.warn("Cannot parse address " + availableLicense.getSource().getLocation(), e);
                        obtainedAddress = new InetSocketAddress( availableLicense.getSource().getLocation(), 27443);
                    }

                    Set<String> nmsObtainedNames = nameResolver.resolveName(obtainedAddress);

                    // Licences offered by a server other than the requested one are skipped before
                    // the filter and worker checks.
                    if ( !nameResolver.namesNetworkEquivalent(nmsObtainedNames, nmsRequestedNames) ) {
                        LOGGER.info("Engine " + engineName + " license source invalid " + String.join("/", nmsObtainedNames)  + ", expected " + String.join("/",nmsRequestedNames) );
                        continue;
                    }

                    LOGGER.info("Engine " + engineName + " license source OK " + String.join("/", nmsObtainedNames)  + ", expected " + String.join("/",nmsRequestedNames) );

                    Map<Object, Object> licenseAcquisitionArgs = new HashMap<Object, Object>();

                    Integer availableWorkers = availableLicense.getWorkers();

                    if ( filter != null && filter.length() > 0 ) {
                        if ( !availableLicense.getShortName().toLowerCase().contains( filter.toLowerCase() ) &&
                                !availableLicense.getDescription().toLowerCase().contains( filter.toLowerCase() ) ) {
                            if ( lastWarning == null ) {
                                lastWarning = iu.getFormattedString("EngineFactory.LicenceDoesNotMatchFilter", filter );
                            }
                            LOGGER.info( "Licence does not match filter " + filter );
                            continue;
                        }
                    }

                    if ( availableWorkers == null || availableWorkers < minWorkers ) {
                        lastWarning = iu.getFormattedString("EngineFactory.RequiredAvailableWorkers", new Object[] {minWorkers, availableWorkers} );
                        LOGGER.info( "Engine " + engineName + " Licence does not have sufficient workers: required " + minWorkers +  " / available " + availableWorkers  );
                        continue;
                    }

                    if (availableLicense.canChooseWorkers()) {
                        licenseAcquisitionArgs.put("workerCount", Math.min( availableWorkers, nuixWorkers) );
                    }

                    availableLicense.acquire(licenseAcquisitionArgs);

                    LOGGER.info( "Engine " + engineName + " acquired license " + availableLicense );

                    return engine;
                }
            }

            // Logged before the exceptions below; lastWarning may be null here.
            LOGGER.warn( "Could not acquire Nuix license. Last warning: " + lastWarning  );

            if ( errorMessages.size() > 0 ) {
                throw new IOException( String.join(", ", errorMessages.get(0) ));
            }

            if ( lastWarning != null ) {
                throw new NuixLicenseException(lastWarning);
            }

            throw new NuixLicenseException();
        } catch( IOException e ) {
            throw e;
        } catch( NuixLicenseException e ) {
            throw e;
        } catch (Throwable t) {
            NuixLicenseException e = new NuixLicenseException( t );
            throw e;
        }
    }

    /**
     * Closes every recorded engine, logging and skipping any that fail. The list is not cleared,
     * so a second close() calls close on the same engines again.
     */
    @Override
    public void close() {
        if ( engines != null ) {
            for(Engine engine : engines) {
                if ( engine != null ) {
                    try {
                        LOGGER.info("Closing engine");
                        engine.close();
                    } catch( Exception e ) {
                        LOGGER.info("Cannot close engine," + ExceptionUtils.getExceptionPrintableMessage(e));
                    }
                }
            }
        }
    }
}
