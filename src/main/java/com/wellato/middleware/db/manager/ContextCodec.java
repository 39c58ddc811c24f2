/*
 * Turns stored content into gzip-compressed, AES-GCM-encrypted Base64 text and back, with a
 * 256-bit key hashed once from a configured secret. Each encryption draws a fresh random IV and
 * puts it before the ciphertext, so decryption needs nothing but the same secret.
 */
package com.wellato.middleware.db.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Codec of stored workflow contexts and events: gzip, then AES-GCM with a key derived from the
 * configured secret, written as Base64 text; and the exact reverse.
 */
public class ContextCodec {

    /** Configuration key of the secret the encryption key is derived from. */
    public static final String SECRET_PROPERTY = "WORKFLOW_CONTEXT_SECRET";

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;

    /**
     * Package-private, so instances come from DatabaseManager; a null or empty secret fails here
     * at construction rather than at first use.
     */
    ContextCodec(String secret) {
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException("No secret configured under " + SECRET_PROPERTY);
        }
        try {
            // SHA-256 turns a secret of any length into the 32 bytes an AES-256 key needs.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public InputStream compressAndEncrypt(InputStream input) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
            // The gzip stream is closed before the buffer is read so that its trailer is written;
            // the caller's input stays open.
            input.transferTo(gzip);
        }
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV is drawn for each call, since GCM must never reuse an IV under one key.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(compressed.toByteArray());
        // The layout is the IV, then the ciphertext with its 16-byte tag: 100 compressed bytes
        // give 12 + 100 + 16 = 128 bytes, or 172 Base64 characters.
        byte[] out = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
        return new ByteArrayInputStream(Base64.getEncoder().encode(out));
    }

    /**
     * Reverses {@link #compressAndEncrypt}; the decrypted bytes are gunzipped when the content
     * type is gzipdata.
     */
    public InputStream uncompressAndDecrypt(InputStream input, String contentType)
            throws IOException, GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(input.readAllBytes());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        // doFinal checks the tag, so altered data or a different secret throws AEADBadTagException
        // instead of returning bytes.
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        InputStream decrypted = new ByteArrayInputStream(plain);
        return DatabaseManager.GZIP_CONTENT_TYPE.equalsIgnoreCase(contentType) ? new GZIPInputStream(decrypted)
                : decrypted;
    }
}
