package com.galberia.delegate;

/**
 * Receives the result of {@link com.galberia.services.DeviceRootDetector}'s device verification.
 */
public interface RootResultCallBack {

    void onRootVerificationPassed();

    /**
     * @param isCancelable false when the device itself failed the check, true when the check
     *                     could not be completed
     */
    void onRootVerificationFailed(String message, boolean isCancelable);

    void sendRootVerificationFailedEvent(String key, String message);

    void onInternetConnectivityFailed();
}
