/*
 * Stand-in for Google's SafetyNetClient: attests this device itself instead of asking Google's
 * service. The result is a compact JWS, signed with a key made for this client, whose payload
 * holds the nonce, the package name, the time and the device's integrity, which a build signed
 * with test keys fails.
 */
package com.google.android.gms.safetynet;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

public class SafetyNetClient {

    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (TextUtils.isEmpty(apiKey)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "API key missing")));
        }
        try {
            boolean integrity = Build.TAGS == null || !Build.TAGS.contains("test-keys");
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.getEncoder().encodeToString(nonce))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", context.getPackageName())
                    .put("ctsProfileMatch", integrity)
                    .put("basicIntegrity", integrity);
            String signed = encode("{\"alg\":\"RS256\"}") + "." + encode(payload.toString());
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            PrivateKey key = generator.generateKeyPair().getPrivate();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(signed.getBytes(StandardCharsets.US_ASCII));
            String jws = signed + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
            return Tasks.forResult(new SafetyNetApi.AttestationResponse(jws));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
