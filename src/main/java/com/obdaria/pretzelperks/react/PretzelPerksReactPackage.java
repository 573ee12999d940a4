/*
 * Hands React Native the app's two native modules, GalberiaNativeBridge and OloRNBridge.
 */
package com.obdaria.pretzelperks.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the app's native modules with the React Native host.
 */
public class PretzelPerksReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Order matters to callers that index the list: the push token test takes element 0 and
        // casts it to GalberiaNativeBridge.
        return Arrays.asList(new GalberiaNativeBridge(reactContext), new OloRNBridge(reactContext));
    }
}
