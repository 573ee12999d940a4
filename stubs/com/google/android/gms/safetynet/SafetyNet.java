/*
 * Stand-in for Google's SafetyNet attestation API (not served, and its service cannot be
 * reached): the entry point to the client.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public class SafetyNet {

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
