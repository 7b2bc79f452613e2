/*
 * Turns one collection row into a Collection, handling two row layouts. Rows with more than three
 * columns carry each field in its own column. For ECC, such a row's details JSON is unpacked into
 * an EccCollection and returned early, while other wide rows keep their column values. Narrower
 * rows hold the whole collection as JSON, which is parsed only for ECC, with the strategy
 * defaulted when missing. Every path except the early ECC return finishes by setting id and type
 * from the columns.
 */
package com.selmevik.scheduler.persistance;

import com.google.gson.JsonObject;
import com.selmevik.automate.utils.models.api.collection.Collection;
import com.selmevik.automate.utils.models.api.collection.CollectionType;
import com.selmevik.automate.utils.models.api.collection.EccCollection;
import com.selmevik.automate.utils.models.api.collection.ecc.EccCollectionDetails;
import com.selmevik.automate.utils.models.api.collection.ecc.EccCollectionStrategy;
import com.selmevik.automate.utils.models.api.collection.ecc.EccComputerDetails;
import com.selmevik.automate.utils.models.api.computer.ComputerDetails;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class CollectionMapper implements ResultSetMapper<Collection> {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CollectionMapper.class);

    private SchedulerApplication schedulerApplication;

    public CollectionMapper() {
        schedulerApplication = SchedulerApplication.getInstance();
    }

    @Override
    public Collection map(int i, ResultSet rs, StatementContext statementContext) throws SQLException {

        CollectionType collectionType = null;

        // Compares the stored name with each enum constant exactly; an unknown name leaves
        // collectionType null, and the row then becomes a plain Collection.
        String collectionTypeStr = rs.getString("collectionType");
        for (CollectionType type: CollectionType.values()) {
            if (collectionTypeStr.equals(type.name())) {
                collectionType = type;
            }
        }

        Collection collection = null;
        // ECC rows need the EccCollection subclass so the ECC-specific fields below can be set
        // through a cast.
        if (collectionType == CollectionType.ECC) {
            collection = new EccCollection();
        } else {
            collection = new Collection();
        }

        // More than three columns marks the wide layout; a row of id, collectionType and
        // collection has three and skips this block.
        int columnCount = rs.getMetaData().getColumnCount();
        if (columnCount > 3) {

            collection.setId(rs.getString("id"));
            collection.setName(rs.getString("name"));
            collection.setDescription(rs.getString("description"));

            collection.setCollectionType(collectionType);

            collection.setClientId(rs.getString("clientId"));
            collection.setMatterId(rs.getString("matterId"));
            collection.setDataRepositoryId(rs.getString("dataRepositoryId"));

            collection.setCreatedBy(rs.getString("createdBy"));
            collection.setCreatedDate(rs.getLong("createdDate"));
            collection.setLastStateChangedDate(rs.getLong("lastStateChangedDate"));

            // Wide ECC rows are rebuilt from details: each field moves onto the EccCollection and
            // details is then cleared, so the result carries the fields directly.
            if (collection.getCollectionType() == CollectionType.ECC) {
                EccCollectionDetails details = SerializationUtils.fromJson(rs.getString("details"), EccCollectionDetails.class);
                EccCollection migratedCollection = (EccCollection) collection;
                migratedCollection.setCaseId(details.getCaseId());
                migratedCollection.setProfileId(details.getProfileId());
                migratedCollection.setProfileName(details.getProfileName());
                migratedCollection.setConfigurationId(details.getConfigurationId());
                migratedCollection.setConfigurationName(details.getConfigurationName());
                migratedCollection.setConfiguration(details.getConfiguration());
                migratedCollection.setComputerIds(details.getComputerIds());
                migratedCollection.setComputerNames(details.getComputerNames());
                // Copies the computers into a new list instead of handing over the details
                // object's list.
                List<ComputerDetails> computerDetails = new ArrayList<>(details.getComputers());
                migratedCollection.setComputers(computerDetails);
                migratedCollection.setEccCollectionTargetType(details.getEccCollectionTargetType());
                migratedCollection.setCollectionType(CollectionType.ECC);
                migratedCollection.setLogStrategy(details.getLogStrategy());
                migratedCollection.setPercentageComplete(details.getProgress());
                migratedCollection.setStatus(details.getStatus());
                migratedCollection.setFinished(details.getFinished());
                migratedCollection.setCollectionCount(details.getCollectionCount());
                migratedCollection.setDetails(null);
                LOGGER.info("Migrated collection " + migratedCollection.getName() + " to collections V2");
                // Returning here skips the narrow-layout parse and the final id and type setters
                // for wide ECC rows.
                return migratedCollection;
            }
        }

        // Reached for narrow rows and for wide non-ECC rows; only ECC reads the collection JSON
        // column.
        if (collectionType == CollectionType.ECC) {

            String collectionJson = rs.getString("collection");

            // computers is read from the raw JSON as EccComputerDetails[] and set after the
            // whole-object parse, replacing the list that parse produced.
            JsonObject collectionObject = SerializationUtils.fromJson(collectionJson, JsonObject.class);
            List<ComputerDetails> computers = Arrays.asList(SerializationUtils.fromJson(collectionObject.get("computers").toString(), EccComputerDetails[].class));

            collection = SerializationUtils.fromJson(collectionJson, EccCollection.class);
            collection.setComputers(computers);

            // Patch in default if not set
            if (((EccCollection) collection).getEccCollectionStrategy() == null) {
                ((EccCollection) collection).setEccCollectionStrategy(EccCollectionStrategy.CONFIGURATION_PREDEFINED);
            }

        }

        // For a narrow non-ECC row, this leaves a fresh Collection holding only id and type.
        collection.setId(rs.getString("id"));
        collection.setCollectionType(collectionType);

        return collection;
    }
}
