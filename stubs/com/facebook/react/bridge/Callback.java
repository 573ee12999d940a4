/*
 * Stand-in for React Native's com.facebook.react.bridge.Callback: a JS callback that a module
 * method answers through.
 */
package com.facebook.react.bridge;

public interface Callback {

    void invoke(Object... args);
}
