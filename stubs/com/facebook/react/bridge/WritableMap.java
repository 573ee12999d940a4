/*
 * Stand-in for React Native's com.facebook.react.bridge.WritableMap: a map that modules fill for
 * JS, read back by the host with toHashMap.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class WritableMap {

    final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putMap(String key, WritableMap value) {
        values.put(key, value);
    }

    /**
     * @return the values, nested maps as HashMaps, as JS would see them
     */
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey(), value instanceof WritableMap ? ((WritableMap) value).toHashMap() : value);
        }
        return result;
    }
}
