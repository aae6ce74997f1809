package org.alnovel.mobile.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the plugin's arguments and results
 */
public class Util {

    /**
     * The arguments of one cordova.exec call
     */
    public static class PluginArguments {

        private final JSONArray args;

        private PluginArguments(JSONArray args) {
            this.args = args;
        }

        /**
         * A JSON null, or a missing position, gives null.
         */
        public String getString(int index) throws JSONException {
            return args.isNull(index) ? null : args.getString(index);
        }

        public boolean getBoolean(int index) throws JSONException {
            return args.getBoolean(index);
        }
    }

    public static PluginArguments getPluginArguments(JSONArray args) {
        return new PluginArguments(args);
    }

    /**
     * The JSON sent to the page for a card error: {code, message}
     */
    public static JSONObject createError(int code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
        } catch (JSONException e) {
            // Not thrown for these keys and values
        }
        return error;
    }

}
