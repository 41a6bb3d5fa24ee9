// Stand-in for Capacitor's bridge (not served by Maven Central): one call of the web page, over its
// JSON data, and the outcome the plugin gave it.
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {

    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    /** The value only when it is a JSON string. */
    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    /** The value only when it is a JSON integer. */
    public Integer getInt(String key) {
        Object v = data.opt(key);
        return v instanceof Integer ? (Integer) v : null;
    }

    /** Any JSON number. */
    public Double getDouble(String key) {
        Object v = data.opt(key);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    public JSONArray getArray(String key) {
        return data.optJSONArray(key);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        this.error = message;
    }

    /** What the plugin resolved, or null. */
    public JSObject getResult() {
        return result;
    }

    /** What the plugin rejected, or null. */
    public String getError() {
        return error;
    }
}
