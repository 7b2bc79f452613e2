// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import nuix.profile.ImagingProfile;

public interface ProductionSet {
    String getName();
    String getGuid();
    List<Item> getItems();
    List<ProductionSetItem> getProductionSetItems();
    void addItems(Collection<Item> items, Map<?, ?> options) throws IOException;
    Map<String, Object> getNumberingOptions();
    void setNumberingOptions(Map<?, ?> options);
    DocumentNumber getFirstDocumentNumber();
    DocumentNumber getNextDocumentNumber();
    boolean isFrozen();
    void freeze() throws IOException;
    void delete();
    void setImagingProfileObject(ImagingProfile profile);
    void setProductionProfile(String profileName);
    void setProductionSettingsSource(String source);
}
