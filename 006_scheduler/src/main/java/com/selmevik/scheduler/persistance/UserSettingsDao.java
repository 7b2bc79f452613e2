/*
 * JDBI SQL-object interface for per-user settings stored as string values grouped by category. In
 * the current table, the primary key (username, category, settingKey) allows one value per key per
 * category per user. The two create statements differ only in the value column type for MSSQL and
 * SQLite. The legacy layout uses a column named key and is read through getLegacySettings; because
 * dropLegacySettingsTable removes that table, its contents have to be read before the drop and the
 * create.
 */
package com.selmevik.scheduler.persistance;

import com.selmevik.automate.utils.api.internal.configuration.UserSettingLineModel;
import com.selmevik.automate.utils.persistance.ValueTypeMapper;

import java.util.List;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterColumnMapper;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.helpers.MapResultAsBean;

public interface UserSettingsDao
{
	/**
	 * A single round trip that fails if the database cannot be reached.
	 */
	@SqlQuery("select 1")
    int checkConnection();
	
    @SqlQuery("select distinct username from userSettings")
    @MapResultAsBean
    List<String> getUsernames();

    /**
     * This reads the old layout, where the setting name column is key rather than settingKey.
     */
    @SqlQuery("select username, category, key, value from userSettings where username=:username")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    List<UserSettingLineModel> getLegacySettings(@Bind("username") String username);

    @SqlUpdate("drop table userSettings")
    void dropLegacySettingsTable();

    @SqlUpdate("create table userSettings (username varchar(256), category varchar(256), settingKey varchar(256), value nvarchar(max), PRIMARY KEY (username, category, settingKey))")
    void createUserSettingsTableMssql();

    @SqlUpdate("create table userSettings (username varchar(256), category varchar(256), settingKey varchar(256), value text, PRIMARY KEY (username, category, settingKey))")
    void createUserSettingsTableSqlite();

    @SqlQuery("select username, category, settingKey, value from userSettings where username=:username")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @RegisterMapper(UserSettingLineMapper.class)
    List<UserSettingLineModel> getSettings(@Bind("username")String username);
    

    /**
     * The primary key limits this to at most one matching row.
     */
    @SqlQuery("select value from userSettings where username=:username AND category = :category AND settingKey = :settingKey")
    @RegisterColumnMapper(ValueTypeMapper.class)
    @MapResultAsBean
    String getCategorySettingKeyValue(@Bind("username") String username, @Bind("category") String category, @Bind("settingKey") String settingKey);

    /**
     * This is a plain insert, so an existing (username, category, settingKey) violates the primary
     * key.
     */
    @SqlUpdate("insert into userSettings (username, category, settingKey, value) values (:username, :category, :settingKey, :value)")
    void addSetting(
    	@Bind("username") String username,
    	@Bind("category") String category, 	
    	@Bind("settingKey") String key, 
    	@Bind("value") String value);
    
    /**
     * Returns the number of rows changed, which is 0 when the setting does not yet exist, so a
     * caller can fall back to addSetting.
     */
    @SqlUpdate("update userSettings set value = :value where username = :username AND category = :category AND settingKey = :settingKey")
    int updateSetting(
        	@Bind("username") String username,
        	@Bind("category") String category, 	
        	@Bind("settingKey") String key, 
        	@Bind("value") String value);
    
    @SqlUpdate("delete from userSettings where username = :username and category = :category and settingKey = :settingKey")
    void deleteUserSetting(
		@Bind("username") String username, 
		@Bind("category") String category, 
		@Bind("settingKey") String key);
    
    /**
     * Removes every key in one category for the user, and leaves other categories in place.
     */
    @SqlUpdate("delete from userSettings where username = :username and category = :category")
    void deleteUserCategorySettings(
		@Bind("username") String username, 
		@Bind("category") String category);
    
    @SqlUpdate("delete from userSettings where username = :username")
    void deleteAllUserSettings(
		@Bind("username") String username);
}
