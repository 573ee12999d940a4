/*
 * Stand-in for React Native's com.facebook.react.bridge.ReactContext: its JS runtime cannot run
 * on a JVM. It keeps the current activity that the host resumes, and every event that is
 * emitted to JS, for the host to read.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {

    private final List<Map.Entry<String, Object>> emittedEvents = new ArrayList<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) ->
                emittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
        return jsInterface.cast(emitter);
    }

    /**
     * @return each event emitted to JS so far, as its name and payload
     */
    public List<Map.Entry<String, Object>> getEmittedEvents() {
        return emittedEvents;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
