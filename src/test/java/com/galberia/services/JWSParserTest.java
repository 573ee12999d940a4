/*
 * Checks that JWSParser reads the payload part of a JWS into an AttestationStatement, and that it
 * returns null for text that is not a JWS.
 */
package com.galberia.services;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/** The attestation result's parser. */
public class JWSParserTest {

    private static String part(String json) {
        // JWS parts are unpadded base64url, so the header and the payload are built that way from
        // their JSON.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void parsesTheStatementOfAJwsAndGivesNullForOtherText() {
        String jws = part("{\"alg\":\"RS256\"}") + "." + part("{\"nonce\":\"bm9uY2U=\",\"basicIntegrity\":true}") + ".c2ln";
        assertTrue(new JWSParser().parse(jws).hasBasicIntegrity());
        assertNull(new JWSParser().parse("not a signature"));
    }
}
