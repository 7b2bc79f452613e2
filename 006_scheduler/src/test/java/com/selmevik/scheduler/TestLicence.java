/*
 * Builds a licence holding the enterprise edition, every module and the enabled flag. It writes
 * that licence by reflection into the application's private licenceUtils field, replacing what the
 * application held. The anonymous subclass fixes its licence at construction. setLicenceInfo then
 * does nothing. The module and edition checks call the parent with validation turned off. So later
 * calls cannot replace the licence, and the checks do not re-validate it.
 */
package com.selmevik.scheduler;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.licence.LicenceUtils;
import com.selmevik.licence.exceptions.FeatureNotCompatibleWithEditionException;

import java.lang.reflect.Field;
import java.util.EnumSet;

/**
 * Test code only: hands a running scheduler a licence state (every module, the highest edition,
 * not re-validated), so the tests of the jobs begin behind the licence check.
 */
final class TestLicence {

    private TestLicence() {
    }

    static void give(SchedulerApplication application) throws ReflectiveOperationException {
        Field field = SchedulerApplication.class.getDeclaredField("licenceUtils");
        field.setAccessible(true);
        field.set(application, licenceUtils());
    }

    static LicenceUtils licenceUtils() {
        LicenceInfo licenceInfo = new LicenceInfo();
        licenceInfo.setEdition(Edition.ENTERPRISE);
        licenceInfo.setModules(EnumSet.allOf(ModuleType.class));
        licenceInfo.setEnabled(true);
        return new LicenceUtils() {
            {
                // Goes to the parent directly, because this class's own setLicenceInfo ignores its
                // argument.
                super.setLicenceInfo(licenceInfo);
            }

            @Override
            public void setLicenceInfo(LicenceInfo ignored) {
            }

            @Override
            public void assertModuleLicensed(ModuleType moduleType, boolean validateLicense) {
                super.assertModuleLicensed(moduleType, false);
            }

            @Override
            public void assertEditionOrHigher(Edition edition, boolean validateLicense) {
                super.assertEditionOrHigher(edition, false);
            }

            @Override
            public void assertNotEdition(Edition edition) {
                // Compares with the fixed edition, so it throws only when asked to exclude
                // ENTERPRISE.
                if (licenceInfo.getEdition().equals(edition))
                    throw new FeatureNotCompatibleWithEditionException(edition);
            }
        };
    }
}
