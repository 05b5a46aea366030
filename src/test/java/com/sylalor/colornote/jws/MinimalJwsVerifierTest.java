/*
 * Checks MinimalJwsVerifier with a freshly generated 2048-bit RSA key pair. A token signed with
 * RS256 verifies and returns its payload, a changed payload under the old signature raises
 * SignatureException, and a token whose header names HS256 is refused with InvalidJwsException
 * even though it was signed with the same RSA key.
 */
package com.sylalor.colornote.jws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

@RunWith(RobolectricTestRunner.class)
public class MinimalJwsVerifierTest {
    /**
     * Base64url without padding or line breaks, the form each token segment uses.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String sign(PrivateKey key, String header, String payload) throws Exception {
        // The signature covers the encoded header and payload joined by a dot, taken as ASCII
        // bytes.
        String input = b64(header) + "." + b64(payload);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(key);
        sig.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + Base64.encodeToString(sig.sign(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Test
    public void acceptsSignedTokenAndRefusesTamperedPayload() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        MinimalJwsVerifier verifier = new MinimalJwsVerifier(pair.getPublic());
        String payload = "{\"sub\":\"premium\",\"exp\":1900000000}";

        String jws = sign(pair.getPrivate(), "{\"alg\":\"RS256\"}", payload);
        assertEquals(payload, verifier.verify(jws));

        String[] parts = jws.split("\\.");
        // Keeps the original header and signature, so only the payload segment differs from what
        // was signed.
        String tampered = parts[0] + "." + b64(payload.replace("premium", "free")) + "." + parts[2];
        assertThrows(SignatureException.class, () -> verifier.verify(tampered));

        String otherAlg = sign(pair.getPrivate(), "{\"alg\":\"HS256\"}", payload);
        assertThrows(com.sylalor.colornote.jws.error.InvalidJwsException.class, () -> verifier.verify(otherAlg));
    }
}
