/*
 * Tests that licence checks reject a signature that does not verify and reject a missing licence.
 * The file test serializes a licence carrying a foreign signature, reads it back through
 * LicenceFactory, installs it in LicenceUtils and expects LicenceNotValidException with the
 * invalid-signature text. The conversion test expects the same text from getLicenceErrorMessage,
 * and the last test expects NoLicenceFoundException when no licence was set.
 */
package com.selmevik.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.licence.Module;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.WorkerClass;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.licence.exceptions.LicenceNotValidException;
import com.selmevik.licence.exceptions.NoLicenceFoundException;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceCheckTest {

    /**
     * One day in milliseconds, 86,400,000; the test licence runs from one day before now to one
     * day after.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * The expected text comes from the WorkflowText bundle, so the assertions follow its current
     * wording and locale.
     */
    private final String invalidSignature = InternationalizationUtils.getInstance("WorkflowText").getString("Licence.Error.InvalidSignature");

    /**
     * A licence that passes every check but the signature: a well-formed DSA signature (DER
     * sequence of two 20-byte integers) that was not made with the product's key.
     */
    private Licence licenceWithForeignSignature() {
        Licence licence = new Licence();
        licence.id = "test-licence";
        licence.startDate = new Date(System.currentTimeMillis() - DAY);
        licence.endDate = new Date(System.currentTimeMillis() + DAY);
        licence.sysId = new HashSet<>(Set.of("*"));
        licence.addModule(new Module(ModuleType.WORKFLOW, WorkerClass.ANY, Edition.ENTERPRISE));
        licence.signature = "302c0214" + "11".repeat(20) + "0214" + "22".repeat(20);
        return licence;
    }

    @Test
    void licenceFileWhoseSignatureDoesNotVerifyIsRefused(@TempDir Path folder) throws Exception {
        File licenceFile = folder.resolve(LicenceFactory.LICENSE_FILENAME).toFile();
        // Written and read back as a file, so the check runs on what LicenceFactory parses rather
        // than on the object built above.
        Serializer.serializeLicence(licenceWithForeignSignature(), licenceFile);

        Licence readLicence = LicenceFactory.getInstance().readLicenceFromFile(licenceFile);
        LicenceUtils licenceUtils = new LicenceUtils();
        licenceUtils.setLegacyLicence(readLicence);

        LicenceNotValidException refused = assertThrows(LicenceNotValidException.class,
                () -> licenceUtils.assertModuleLicensed(ModuleType.WORKFLOW));
        assertEquals(invalidSignature, refused.getMessage());
        // A bad signature fails the edition check as well, not only the module check.
        assertThrows(LicenceNotValidException.class, () -> licenceUtils.assertEditionOrHigher(Edition.BUSINESS));
    }

    @Test
    void licenceInfoConvertedFromALicenceCarriesNoSignatureAndIsRefused() {
        LicenceFactory licenceFactory = LicenceFactory.getInstance();

        // The LicenceInfo made by convert is judged by the factory's own error message check.
        assertEquals(invalidSignature, licenceFactory.getLicenceErrorMessage(licenceFactory.convert(licenceWithForeignSignature())));
    }

    @Test
    void withoutLicenceEveryCheckFails() {
        LicenceUtils licenceUtils = new LicenceUtils();

        assertThrows(NoLicenceFoundException.class, () -> licenceUtils.assertModuleLicensed(ModuleType.SCHEDULER));
        assertThrows(NoLicenceFoundException.class, () -> licenceUtils.assertEditionOrHigher(Edition.BUSINESS));
    }
}
