// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public interface Item {
    String getGuid();
    String getName();
    ItemType getType();
    ItemKind getKind();
    Item getParent();
    List<Item> getChildren();
    List<Item> getDescendants();
    List<Item> getPath();
    List<String> getPathNames();
    ItemPosition getPosition();
    Item getTopLevelItem();
    boolean isTopLevel();
    List<Item> getFamily();
    List<Item> getDuplicates();
    Collection<Item> getNearDuplicates(float resemblanceThreshold);
    Map<String, Object> getProperties();
    ItemCustomMetadataMap getCustomMetadata();
    Map<String, Object> getEvidenceMetadata();
    Set<String> getTags();
    String getCustodian();
    String getExclusion();
    Set<ItemSet> getItemSets();
    Set<ItemSet> getItemSetsAsOriginal();
    Set<ItemSet> getItemSetsAsDuplicate();
    String getCaseName();
    String getOriginalExtension();
    String getCorrectedExtension();
    String getItemCategory();
    String getLanguage();
    DateTime getDate();
    DateTime getTopLevelItemDate();
    Communication getCommunication();
    DigestCollection getDigests();
    Text getTextObject();
    Binary getBinary();
    MutablePrintedImage getPrintedImage();
    Set<ProductionSetItem> getProductionSetItems();
    BatchLoadDetails getBatchLoadDetails();
    Long getFileSize();
    Long getAuditedSize();
    boolean isAudited();
    boolean isEncrypted();
    boolean isExcluded();
    boolean isFileData();
    boolean isPhysicalFile();
    void modify(ItemModifierCallback callback) throws IOException;
    void removeItemAndDescendants() throws IOException;
}
