/*
 * Reads the payload of a compact JWS string into an AttestationStatement with the Jackson JSON
 * factory. It returns null when parsing or conversion throws any exception.
 */
package com.galberia.services;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.galberia.models.AttestationStatement;

/**
 * Parses a JWS attestation result into its payload.
 */
class JWSParser {

    AttestationStatement parse(String compactSerialization) {
        try {
            JsonWebSignature.Parser parser = JsonWebSignature.parser(JacksonFactory.getDefaultInstance());
            parser.setPayloadClass(AttestationStatement.class);

            JsonWebSignature jws = parser.parse(compactSerialization);

            // The payload class set above makes getPayload produce an AttestationStatement, so
            // this cast holds.
            return (AttestationStatement) jws.getPayload();
        } catch (Exception exception) {
            return null;
        }
    }
}
