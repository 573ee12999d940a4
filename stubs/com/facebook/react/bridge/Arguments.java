/*
 * Stand-in for React Native's com.facebook.react.bridge.Arguments: its runtime cannot run on a
 * JVM. Builds the maps that modules hand to JS.
 */
package com.facebook.react.bridge;

import android.os.Bundle;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap();
    }

    /**
     * Copies the bundle's values into a new map; nested bundles become nested maps.
     */
    public static WritableMap fromBundle(Bundle bundle) {
        WritableMap map = new WritableMap();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            map.values.put(key, value instanceof Bundle ? fromBundle((Bundle) value) : value);
        }
        return map;
    }
}
