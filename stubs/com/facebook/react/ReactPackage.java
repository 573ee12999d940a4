/*
 * Stand-in for React Native's com.facebook.react.ReactPackage: what the host asks for the app's
 * native modules.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage {

    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
