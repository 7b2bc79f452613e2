// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import nuix.Licence;
import nuix.StandInUtilities;
import nuix.Utilities;

/**
 * A stand-in engine. Its licensor offers one licence, "enterprise-workstation" with as many
 * workers as the machine has processors, from each source asked for ("sources": dongle,
 * cloud-server, server...; located at localhost, a "server" source at the nuix.registry.servers
 * host:port). Acquiring it licenses the engine; before that
 * {@link #getLicence()} is null. Profiles are read from the first of the configured
 * "userDataDirs".
 */
public class StandInEngine implements Engine, Licensor {
    static final String LICENCE = "enterprise-workstation";

    private final StandInUtilities utilities;
    private Licence licence;

    StandInEngine(Map<?, ?> configuration) {
        Object dirs = configuration.get("userDataDirs");
        File userData = null;
        if (dirs instanceof Collection && !((Collection<?>) dirs).isEmpty()) {
            userData = new File(((Collection<?>) dirs).iterator().next().toString());
        } else if (dirs != null && !(dirs instanceof Collection)) {
            userData = new File(dirs.toString());
        }
        utilities = new StandInUtilities(() -> licence, userData);
    }

    @Override
    public String getVersion() {
        return StandInUtilities.VERSION;
    }

    @Override
    public Licensor getLicensor() {
        return this;
    }

    @Override
    public Licence getLicence() {
        return licence;
    }

    @Override
    public Utilities getUtilities() {
        return utilities;
    }

    /** The stand-in's licences come from no licence server, so it never asks for credentials. */
    @Override
    public void whenAskedForCredentials(CredentialsCallback callback) {
    }

    @Override
    public void whenAskedForCertificateTrust(CertificateTrustCallback callback) {
    }

    @Override
    public void close() {
        licence = null;
    }

    @Override
    public Iterable<AvailableLicence> findAvailableLicences(Map<?, ?> configuration) {
        List<AvailableLicence> licences = new ArrayList<>();
        Object sources = configuration.get("sources");
        for (String source : String.valueOf(sources == null ? "dongle" : sources).split(",")) {
            licences.add(new Offer(source.trim()));
        }
        return licences;
    }

    private class Offer implements AvailableLicence {
        private final String source;
        private int workers = Runtime.getRuntime().availableProcessors();

        Offer(String source) {
            this.source = source;
        }

        @Override
        public String getShortName() {
            return LICENCE;
        }

        @Override
        public String getDescription() {
            return "Stand-in engine licence (" + source + ")";
        }

        @Override
        public Integer getWorkers() {
            return workers;
        }

        @Override
        public boolean isAudited() {
            return false;
        }

        @Override
        public LicenceSource getSource() {
            // A licence server source is located where the engine was pointed (host:port).
            return () -> source.equals("server") ? System.getProperty("nuix.registry.servers", "localhost") : "localhost";
        }

        @Override
        public boolean canChooseWorkers() {
            return true;
        }

        @Override
        public void acquire(Map<?, ?> options) {
            Object count = options.get("workerCount");
            if (count != null) {
                workers = Math.min(workers, Integer.parseInt(count.toString()));
            }
            licence = this;
        }

        @Override
        public String toString() {
            return LICENCE + " from " + source;
        }
    }
}
