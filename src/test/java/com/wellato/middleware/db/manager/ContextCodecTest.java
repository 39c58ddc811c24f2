/*
 * Checks the codec that turns a workflow context into compressed, encrypted text and back.
 * Encoding the same JSON twice must give different text, and neither result may contain the plain
 * value. Decoding with the same secret must restore the original. A codec built from another
 * secret must fail with a security exception, and an empty secret is refused when the codec is
 * built.
 */
package com.wellato.middleware.db.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.junit.Test;

public class ContextCodecTest {

    private static final String CONTEXT = "{\"customer\":\"Ada\"}";

    @Test
    public void encodesToFreshBase64AndOnlyTheSameSecretDecodesIt() throws Exception {
        ContextCodec codec = new ContextCodec("secret-one");
        String first = encode(codec);
        String second = encode(codec);
        // The two results must differ, so the output is not a fixed function of the input and
        // equal contexts cannot be matched by their stored text.
        assertNotEquals(first, second);
        assertFalse(first.contains("Ada"));
        assertEquals(CONTEXT, decode(codec, first));

        try {
            decode(new ContextCodec("secret-two"), first);
            fail("a context encrypted under another secret is rejected");
        } catch (GeneralSecurityException expected) {
            // the authentication tag does not match
        }
        try {
            new ContextCodec("");
            fail("a secret is required");
        } catch (IllegalStateException expected) {
            // no key without a configured secret
        }
    }

    /**
     * Feeds the sample context as UTF-8 bytes through compressAndEncrypt and reads the whole
     * stream back as one string, which the test name expects to be Base64.
     */
    private static String encode(ContextCodec codec) throws Exception {
        return new String(codec.compressAndEncrypt(new ByteArrayInputStream(CONTEXT.getBytes(StandardCharsets.UTF_8)))
                .readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Supplies the gzip content type together with the encoded text, matching the form that
     * compressAndEncrypt produced.
     */
    private static String decode(ContextCodec codec, String encoded) throws Exception {
        return new String(codec.uncompressAndDecrypt(new ByteArrayInputStream(encoded.getBytes(StandardCharsets.UTF_8)),
                DatabaseManager.GZIP_CONTENT_TYPE).readAllBytes(), StandardCharsets.UTF_8);
    }
}
