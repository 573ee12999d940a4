/*
 * Decides whether the device passes a SafetyNet integrity check and reports the outcome through
 * RootResultCallBack. The constructor starts the check at once. Without Google Play Services it
 * fails immediately, and emulators in non-release builds pass without attestation. Otherwise an
 * attestation request is sent with a fresh nonce: the asynchronous success listener parses the
 * returned JWS with JWSParser and judges basic integrity, and the failure listener maps exceptions
 * to messages. Each failure path first sends a failure event and then calls
 * onRootVerificationFailed.
 */
package com.galberia.services;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.delegate.RootResultCallBack;
import com.galberia.models.AttestationStatement;
import com.galberia.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Runs SafetyNet device verification and reports the result to the callback.
 */
public class DeviceRootDetector {

    /**
     * Kept as fields because the attestation listeners use them after the constructor has
     * returned.
     */
    private Context context;
    private RootResultCallBack rootResultCallBack;

    /**
     * Verification starts inside the constructor, so the callback must be ready before this object
     * is built. In the Play Services and emulator cases the callback runs before the constructor
     * returns.
     */
    public DeviceRootDetector(Context context, RootResultCallBack resultDelegate) {
        this.rootResultCallBack = resultDelegate;
        this.context = context;
        deviceVerification();
    }


    private void deviceVerification() {
        // execute if the device has Google Play Services installed
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            // emulators pass without attestation in non-release builds
            if (isEmulator() && !GalberiaApplication.getApplication().isRelease()) {
                // Passing here makes no network call and sends no failure event.
                rootResultCallBack.onRootVerificationPassed();
            } else {
                startVerification(context);
            }
        } else {
            rootResultCallBack.sendRootVerificationFailedEvent(context.getString(R.string.str_root_detection_key), context.getString(R.string.str_play_services_not_avail));
            rootResultCallBack.onRootVerificationFailed(context.getString(R.string.str_play_services_not_avail), true);
        }
    }

    private void startVerification(Context context) {
        // Without internet access only onInternetConnectivityFailed is called, and no attestation
        // is attempted.
        if (Utility.hasInternetAccess(context)) {
            byte[] requestNonce = getRequestNonce();

            // When the nonce could not be built, no request is sent and no callback fires.
            if (requestNonce != null) {
                SafetyNet.getClient(context).attest(requestNonce, context.getString(R.string.device_verification_key)).addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
                        String jwsResult = attestationResponse.getJwsResult();
                        AttestationStatement attestationStatement = new JWSParser().parse(jwsResult);

                        // A null statement means the JWS could not be parsed into a payload, and
                        // this is reported as an invalid signature.
                        if (attestationStatement != null) {
                            displayResults(attestationStatement);
                        } else {
                            rootResultCallBack.sendRootVerificationFailedEvent(context.getString(R.string.str_root_detection_key), context.getString(R.string.str_invalid_signature));
                            rootResultCallBack.onRootVerificationFailed(context.getString(R.string.str_invalid_signature), true);
                        }
                    }
                })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // API errors use the fixed API-failure text. Other exceptions use
                                // their localized message, or the same fixed text when that
                                // message is empty.
                                if (e instanceof ApiException) {
                                    rootResultCallBack.sendRootVerificationFailedEvent(context.getString(R.string.str_root_detection_key), context.getString(R.string.str_api_failure));
                                    rootResultCallBack.onRootVerificationFailed(context.getString(R.string.str_api_failure), true);
                                } else {
                                    String errorMsg = !TextUtils.isEmpty(e.getLocalizedMessage()) ? e.getLocalizedMessage() : context.getString(R.string.str_api_failure);
                                    rootResultCallBack.sendRootVerificationFailedEvent(context.getString(R.string.str_root_detection_key), errorMsg);
                                    rootResultCallBack.onRootVerificationFailed(errorMsg, true);
                                }
                            }
                        });
            }
        } else {
            rootResultCallBack.onInternetConnectivityFailed();
        }
    }

    /**
     * Only basic integrity decides the result. This is the one failure path that passes false as
     * the second argument; every other failure passes true.
     */
    private void displayResults(AttestationStatement attestationStatement) {
        if (attestationStatement.hasBasicIntegrity()) {
            rootResultCallBack.onRootVerificationPassed();
        } else {
            rootResultCallBack.sendRootVerificationFailedEvent(context.getString(R.string.str_root_detection_key), context.getString(R.string.str_root_failed_event_message));
            rootResultCallBack.onRootVerificationFailed(context.getString(R.string.str_device_verification_failed), false);
        }
    }

    /**
     * Builds the attestation nonce from 24 random bytes followed by the current time.
     */
    private static byte[] getRequestNonce() {
        String TimeInMills = String.valueOf(System.currentTimeMillis());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        try {
            bytes.write(nonce);
            // The time is appended as decimal digits in the platform charset, so a 13-digit
            // millisecond value gives a 37-byte nonce.
            bytes.write(TimeInMills.getBytes());
        } catch (IOException e) {
            // A write failure yields a null nonce, and startVerification then sends no request.
            return null;
        }

        return bytes.toByteArray();
    }

    /**
     * Returns true when any single one of these build-property patterns matches, such as a
     * fingerprint starting with "generic" or the Genymotion manufacturer.
     */
    private boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }
}
