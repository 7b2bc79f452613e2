package com.selmevik.scheduler.security.oidc.microsoft;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps Microsoft Graph JSON onto directory objects.
 */
public class JSONHelper {

    private JSONHelper() {
    }

    /**
     * @return the "value" array of a Graph collection response
     */
    public static JSONArray fetchDirectoryObjectJSONArray(JSONObject response) {
        JSONArray value = response.optJSONArray("value");
        return value == null ? new JSONArray() : value;
    }

    /**
     * @return the single object of a Graph entity response (the response itself)
     */
    public static JSONObject fetchDirectoryObjectJSONObject(JSONObject response) {
        return response;
    }

    /**
     * Copies each string property of the JSON object to the directory object's setter of the same name.
     */
    public static void convertJSONObjectToDirectoryObject(JSONObject jsonObject, DirectoryObject directoryObject) throws Exception {
        for (Method method : directoryObject.getClass().getMethods()) {
            String name = method.getName();
            if (name.startsWith("set") && name.length() > 3 && method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class) {
                String key = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                if (jsonObject.has(key) && !jsonObject.isNull(key)) {
                    method.invoke(directoryObject, String.valueOf(jsonObject.get(key)));
                }
            }
        }
        if (jsonObject.has("@odata.type")) {
            directoryObject.setObjectType(jsonObject.optString("@odata.type"));
        }
    }
}
