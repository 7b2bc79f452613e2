package com.selmevik.automate.utils.models.api.user;

import com.selmevik.automate.utils.api.configuration.Setting;
import java.util.HashMap;

/**
 * Settings of one user, by category.
 */
public class UserSettings extends HashMap<String, Setting> {


}
