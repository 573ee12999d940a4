/*
 * Stand-in for Google's SafetyNetApi: only the attestation response.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class AttestationResponse {

        private final String jwsResult;

        AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
